/*
 * Holds one app-to-app call as parsed from a server JSON object: fromJson fills every field,
 * substituting defaults for missing keys, and appends any ICE candidate objects to the two lists.
 * isVideo, isCaller and title derive display and branching decisions from the parsed strings.
 */
package com.obvimex.chat;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppCallSession {
    String callUuid;
    String callType;
    String status;
    String role;
    String peerIdentity;
    String peerName;
    String callerIdentity;
    String calleeIdentity;
    String offerSdp;
    String answerSdp;
    long createdAt;
    long updatedAt;
    long expiresAt;
    long endedAt;
    String reason;
    /**
     * Candidates are kept as raw JSON objects in the order the server listed them.
     */
    final ArrayList<JSONObject> remoteCandidates = new ArrayList<>();
    final ArrayList<JSONObject> localCandidates = new ArrayList<>();

    boolean isVideo() {
        return "video".equals(callType);
    }

    boolean isCaller() {
        return "caller".equals(role);
    }

    /**
     * A non-blank peerName wins after trimming. Otherwise the identity is shown with every
     * "phone:" and "email:" removed, so "phone:+15550100" becomes "+15550100".
     */
    String title() {
        if (peerName != null && peerName.trim().length() > 0) {
            return peerName.trim();
        }
        // Only a session built without fromJson reaches this branch, because fromJson stores ""
        // for a missing identity. Such a session then titles as "".
        if (peerIdentity == null) return "ObviMexChat";
        return peerIdentity.replace("phone:", "").replace("email:", "");
    }

    /**
     * Missing keys fall back to "voice", "ringing", empty strings or 0. As a result, isVideo is
     * true only when the server sent exactly "video".
     */
    static AppCallSession fromJson(JSONObject json) {
        AppCallSession session = new AppCallSession();
        session.callUuid = json.optString("call_uuid");
        session.callType = json.optString("call_type", "voice");
        session.status = json.optString("status", "ringing");
        session.role = json.optString("role", "");
        session.peerIdentity = json.optString("peer_identity", "");
        session.peerName = json.optString("peer_name", "");
        session.callerIdentity = json.optString("caller_identity", "");
        session.calleeIdentity = json.optString("callee_identity", "");
        session.offerSdp = json.optString("offer_sdp", "");
        session.answerSdp = json.optString("answer_sdp", "");
        session.createdAt = json.optLong("created_at", 0);
        session.updatedAt = json.optLong("updated_at", 0);
        session.expiresAt = json.optLong("expires_at", 0);
        session.endedAt = json.optLong("ended_at", 0);
        session.reason = json.optString("reason", "");
        copyCandidates(json.optJSONArray("remote_candidates"), session.remoteCandidates);
        copyCandidates(json.optJSONArray("local_candidates"), session.localCandidates);
        return session;
    }

    /**
     * A null array adds nothing, and non-object entries are skipped. Entries are appended, so
     * anything already in target stays.
     */
    private static void copyCandidates(JSONArray values, ArrayList<JSONObject> target) {
        if (values == null) return;
        for (int i = 0; i < values.length(); i++) {
            JSONObject candidate = values.optJSONObject(i);
            if (candidate != null) target.add(candidate);
        }
    }
}
