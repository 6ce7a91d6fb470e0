/*
 * Wraps the server's JSON-over-HTTP endpoints. Each method builds a payload, sends it through
 * request() to serverUrl plus a fixed path, and then either returns the reply or converts it into
 * ChatMessage, AppCallSession or NativeContact objects. register and appUpdate go without device
 * credentials. The other calls pass deviceUuid and token, which request() adds as headers. The
 * class keeps no state, so one instance serves any server URL. An HTTP status of 400 or more
 * becomes an IllegalStateException, and a reply that is not a JSON object throws JSONException.
 */
package com.obvimex.chat;

import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudClient {
    /**
     * Null about, photo URL and status text, url and name are sent as "". A null privacy becomes
     * "contacts" and a null status type becomes "text", while display name, phone and email pass
     * through as given. Build.MODEL supplies the device name. The reply is returned unparsed.
     */
    JSONObject register(String serverUrl, String deviceUuid, String displayName, String phone, String email, String about, String profilePrivacy, String profilePhotoUrl, String statusType, String statusText, String statusUrl, String statusName, long statusAt, boolean statusClear) throws Exception {
        JSONObject json = new JSONObject();
        json.put("device_uuid", deviceUuid);
        json.put("device_name", Build.MODEL);
        json.put("display_name", displayName);
        json.put("phone", phone);
        json.put("email", email);
        json.put("about", about == null ? "" : about);
        json.put("profile_privacy", profilePrivacy == null ? "contacts" : profilePrivacy);
        json.put("profile_photo_url", profilePhotoUrl == null ? "" : profilePhotoUrl);
        json.put("status_type", statusType == null ? "text" : statusType);
        json.put("status_text", statusText == null ? "" : statusText);
        json.put("status_url", statusUrl == null ? "" : statusUrl);
        json.put("status_name", statusName == null ? "" : statusName);
        json.put("status_at", statusAt);
        json.put("status_clear", statusClear);
        // The capability array is rebuilt on every call and sent as a list of strings.
        json.put("capabilities", new JSONArray().put("cloud-sync").put("local-wifi-udp").put("local-channels").put("irc-commands").put("chat-filters").put("message-actions").put("blocked-contacts").put("disappearing-messages").put("photo-attachments").put("camera-capture").put("video-attachments").put("document-attachments").put("audio-attachments").put("voice-notes").put("contact-cards").put("contact-picker-sharing").put("location-messages").put("current-live-location").put("poll-messages").put("message-reactions").put("message-edit-forward").put("forward-target-picker").put("registered-recipient-lookup").put("broadcast-recipient-picker").put("group-member-picker").put("community-member-picker").put("live-contact-discovery").put("invite-uninstalled-contacts").put("contact-scoped-calls").put("phone-alias-contact-sync").put("direct-native-voice-call").put("direct-native-video-call-intent").put("native-phone-contact-picker").put("phone-contact-screen").put("full-phonebook-contact-sync").put("chunked-contact-resolve").put("foreground-realtime-sync").put("message-notifications").put("conversation-scoped-read-receipts").put("app-to-app-call-signaling").put("incoming-call-screen").put("voice-video-call-lifecycle").put("webrtc-voice-video-media").put("webrtc-ice-candidate-exchange").put("direct-whatsapp-invite").put("persistent-chat-delete").put("profile-backup-export").put("keyboard-safe-composer").put("read-receipt-toggle").put("profile-about").put("profile-photo").put("profile-photo-persistence").put("status-photo-video-text").put("status-check").put("clear-all-chats").put("profile-delete").put("emergency-wipe"));
        return request("POST", serverUrl + "/native/register", json, null, null);
    }

    /**
     * Sends every outgoing message in one batch and returns what the server lists under
     * "messages". An empty outgoing list still makes the request, so this also pulls new messages.
     * conversation_uuid is always the default conversation whatever the messages carry, and a null
     * readConversationUuid goes as "".
     */
    List<ChatMessage> sync(String serverUrl, String deviceUuid, String token, List<ChatMessage> outgoing, boolean readReceiptsEnabled, String readConversationUuid) throws Exception {
        JSONArray messages = new JSONArray();
        for (ChatMessage message : outgoing) {
            messages.put(message.toJson());
        }
        JSONObject payload = new JSONObject();
        payload.put("messages", messages);
        payload.put("conversation_uuid", ChatMessage.DEFAULT_CONVERSATION);
        payload.put("read_receipts_enabled", readReceiptsEnabled);
        payload.put("read_conversation_uuid", readConversationUuid == null ? "" : readConversationUuid);
        JSONObject result = request("POST", serverUrl + "/native/sync", payload, deviceUuid, token);
        JSONArray remote = result.optJSONArray("messages");
        ArrayList<ChatMessage> incoming = new ArrayList<>();
        if (remote != null) {
            for (int i = 0; i < remote.length(); i++) {
                // getJSONObject throws on an element that is not an object, which aborts the whole
                // sync. pollCalls and contacts skip such elements instead.
                incoming.add(ChatMessage.fromJson(remote.getJSONObject(i), deviceUuid));
            }
        }
        return incoming;
    }

    /**
     * Same GET as bootstrapPayload, keeping only the "messages" array. A reply without that array
     * gives an empty list.
     */
    List<ChatMessage> bootstrap(String serverUrl, String deviceUuid, String token) throws Exception {
        JSONObject result = bootstrapPayload(serverUrl, deviceUuid, token);
        JSONArray remote = result.optJSONArray("messages");
        ArrayList<ChatMessage> incoming = new ArrayList<>();
        if (remote != null) {
            for (int i = 0; i < remote.length(); i++) {
                incoming.add(ChatMessage.fromJson(remote.getJSONObject(i), deviceUuid));
            }
        }
        return incoming;
    }

    /**
     * Returns the whole bootstrap reply. A "contacts" array in it can be parsed with contacts().
     */
    JSONObject bootstrapPayload(String serverUrl, String deviceUuid, String token) throws Exception {
        return request("GET", serverUrl + "/native/bootstrap", null, deviceUuid, token);
    }

    /**
     * Sent without device headers.
     */
    JSONObject appUpdate(String serverUrl) throws Exception {
        return request("GET", serverUrl + "/native/app-update", null, null, null);
    }

    /**
     * The contacts array is forwarded as given. The raw reply can be passed to contacts().
     */
    JSONObject resolveContacts(String serverUrl, String deviceUuid, String token, JSONArray contacts) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("contacts", contacts);
        return request("POST", serverUrl + "/native/resolve", payload, deviceUuid, token);
    }

    /**
     * base64Content must already be encoded. The whole file travels inside one JSON body and is
     * held in memory in full while it is sent. A null name becomes "attachment" and a null type
     * becomes "application/octet-stream".
     */
    JSONObject uploadAttachment(String serverUrl, String deviceUuid, String token, String fileName, String mimeType, String base64Content) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("file_name", fileName == null ? "attachment" : fileName);
        payload.put("mime_type", mimeType == null ? "application/octet-stream" : mimeType);
        payload.put("content_base64", base64Content);
        return request("POST", serverUrl + "/native/upload", payload, deviceUuid, token);
    }

    /**
     * The fixed confirm value is sent in the body. The reply is returned raw.
     */
    JSONObject deleteProfile(String serverUrl, String deviceUuid, String token) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("confirm", "delete-profile");
        return request("POST", serverUrl + "/native/profile-delete", payload, deviceUuid, token);
    }

    /**
     * The reply must contain a "call" object, or getJSONObject throws JSONException. Fields
     * missing from that object take AppCallSession.fromJson defaults. A null offer is sent as "".
     */
    AppCallSession startCall(String serverUrl, String deviceUuid, String token, String targetIdentity, boolean video, String offerSdp) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("target_identity", targetIdentity);
        payload.put("call_type", video ? "video" : "voice");
        payload.put("offer_sdp", offerSdp == null ? "" : offerSdp);
        return AppCallSession.fromJson(request("POST", serverUrl + "/native/calls/start", payload, deviceUuid, token).getJSONObject("call"));
    }

    /**
     * Non-object entries are skipped, and a reply without "calls" gives an empty list.
     */
    List<AppCallSession> pollCalls(String serverUrl, String deviceUuid, String token) throws Exception {
        JSONObject result = request("GET", serverUrl + "/native/calls/poll", null, deviceUuid, token);
        JSONArray remote = result.optJSONArray("calls");
        ArrayList<AppCallSession> calls = new ArrayList<>();
        if (remote != null) {
            for (int i = 0; i < remote.length(); i++) {
                JSONObject item = remote.optJSONObject(i);
                if (item != null) calls.add(AppCallSession.fromJson(item));
            }
        }
        return calls;
    }

    /**
     * The action string goes to the server unchanged. A null answer SDP is sent as "". As in
     * startCall, a reply without "call" throws.
     */
    AppCallSession respondCall(String serverUrl, String deviceUuid, String token, String callId, String action, String answerSdp) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("call_uuid", callId);
        payload.put("action", action);
        payload.put("answer_sdp", answerSdp == null ? "" : answerSdp);
        return AppCallSession.fromJson(request("POST", serverUrl + "/native/calls/respond", payload, deviceUuid, token).getJSONObject("call"));
    }

    /**
     * A null candidate is sent as an empty object instead of being omitted.
     */
    AppCallSession sendCallCandidate(String serverUrl, String deviceUuid, String token, String callId, JSONObject candidate) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("call_uuid", callId);
        payload.put("candidate", candidate == null ? new JSONObject() : candidate);
        return AppCallSession.fromJson(request("POST", serverUrl + "/native/calls/candidate", payload, deviceUuid, token).getJSONObject("call"));
    }

    /**
     * Parses a reply that has already been fetched and makes no network call. Non-object entries
     * are skipped.
     */
    List<NativeContact> contacts(JSONObject result) {
        JSONArray remote = result.optJSONArray("contacts");
        ArrayList<NativeContact> contacts = new ArrayList<>();
        if (remote != null) {
            for (int i = 0; i < remote.length(); i++) {
                JSONObject item = remote.optJSONObject(i);
                if (item != null) contacts.add(NativeContact.fromJson(item));
            }
        }
        return contacts;
    }

    /**
     * Connect waits up to 9 seconds and each read up to 12 seconds. A timeout surfaces as an
     * exception to the caller.
     */
    private JSONObject request(String method, String endpoint, JSONObject payload, String deviceUuid, String token) throws Exception {
        URL url = new URL(endpoint);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(9000);
        connection.setReadTimeout(12000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // Both values are needed. If either is null, the request goes without any device headers.
        if (deviceUuid != null && token != null) {
            connection.setRequestProperty("X-ATNVC-Device", deviceUuid);
            connection.setRequestProperty("X-ATNVC-Token", token);
        }
        // A body is written only when there is a payload. Every GET caller passes null, so GET
        // requests carry no body.
        if (payload != null) {
            connection.setDoOutput(true);
            byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
        }
        // getResponseCode sends the request and blocks for the reply. For 4xx and 5xx responses
        // getInputStream would throw, so the error stream is read instead.
        int status = connection.getResponseCode();
        InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        StringBuilder response = new StringBuilder();
        String line;
        // An error with no body has no error stream; it reads as empty and the status still shows.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(body == null ? new ByteArrayInputStream(new byte[0]) : body, StandardCharsets.UTF_8))) {
            // readLine drops line breaks. The joined text still parses, because raw newlines in
            // JSON can only be whitespace between tokens.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        }
        if (status >= 400) {
            // The message carries both status and body, for example "Server returned HTTP 401:
            // {...}".
            throw new IllegalStateException("Server returned HTTP " + status + ": " + response);
        }
        // An empty 2xx body or a reply that is not a JSON object throws JSONException here.
        return new JSONObject(response.toString());
    }
}
