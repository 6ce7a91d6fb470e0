/*
 * Holds one contact parsed from a JSON object: fromJson fills every field once, and label picks
 * the text to show from those fields.
 */
package com.obvimex.chat;

import org.json.JSONObject;

final class NativeContact {
    String displayName;
    String phone;
    String email;
    String identity;
    String about;
    String profilePrivacy;
    String profilePhotoUrl;
    String statusType;
    String statusText;
    String statusUrl;
    String statusName;
    long statusAt;
    String sourceName;
    String source;
    String lastSeen;

    /**
     * Keys missing from the object fall back to an empty string or to the given default, such as
     * "contacts" for privacy, "text" for status type, "server" for source and 0 for statusAt.
     */
    static NativeContact fromJson(JSONObject item) {
        NativeContact contact = new NativeContact();
        contact.displayName = item.optString("display_name", "");
        contact.phone = item.optString("phone");
        contact.email = item.optString("email");
        contact.identity = item.optString("identity");
        contact.about = item.optString("about");
        contact.profilePrivacy = item.optString("profile_privacy", "contacts");
        contact.profilePhotoUrl = item.optString("profile_photo_url");
        contact.statusType = item.optString("status_type", "text");
        contact.statusText = item.optString("status_text");
        contact.statusUrl = item.optString("status_url");
        contact.statusName = item.optString("status_name");
        contact.statusAt = item.optLong("status_at", 0);
        contact.sourceName = item.optString("source_name");
        contact.source = item.optString("source", "server");
        contact.lastSeen = item.optString("last_seen");
        return contact;
    }

    /**
     * Returns the first non-empty value among sourceName, displayName, phone and email, in that
     * order, else a fixed placeholder. Example: empty sourceName and displayName with a phone set
     * returns the phone.
     */
    String label() {
        if (sourceName != null && sourceName.length() > 0) {
            return sourceName;
        }
        if (displayName != null && displayName.length() > 0) {
            return displayName;
        }
        if (phone != null && phone.length() > 0) {
            return phone;
        }
        if (email != null && email.length() > 0) {
            return email;
        }
        return "ObviMex User";
    }
}
