/*
 * Converts one chat message between its JSON wire form and an object. toJson writes the fields
 * sent over the cloud or LAN, and fromJson reads them back, fills defaults and decides ownership
 * by device. attachmentUri and own are never serialized; own is recomputed on every parse.
 */
package com.obvimex.chat;

import org.json.JSONException;
import org.json.JSONObject;

final class ChatMessage {
    /**
     * Conversation used when a parsed message names none.
     */
    static final String DEFAULT_CONVERSATION = "obvimex-public";
    String uuid;
    String conversationUuid;
    String conversationTitle;
    String senderName;
    String senderIdentity;
    String targetIdentity;
    String deviceUuid;
    String body;
    String messageType;
    String attachmentUrl;
    String attachmentName;
    String mimeType;
    String attachmentUri;
    long createdAt;
    String transport;
    String status;
    boolean own;

    /**
     * Null attachment fields become "" and a null or empty type becomes "text", so a message with
     * messageType "" is sent as "text". Other nulls go to put unchanged.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("conversation_uuid", conversationUuid);
        json.put("conversation_title", conversationTitle);
        json.put("sender_name", senderName);
        json.put("sender_identity", senderIdentity);
        json.put("target_identity", targetIdentity);
        json.put("device_uuid", deviceUuid);
        json.put("body", body);
        json.put("message_type", messageType == null || messageType.length() == 0 ? "text" : messageType);
        json.put("attachment_url", attachmentUrl == null ? "" : attachmentUrl);
        json.put("attachment_name", attachmentName == null ? "" : attachmentName);
        json.put("mime_type", mimeType == null ? "" : mimeType);
        json.put("transport", transport);
        json.put("status", status);
        json.put("created_at", createdAt);
        return json;
    }

    /**
     * Keys without a default read as "". A missing created_at takes the parse time, so such a
     * message sorts as if it had just arrived.
     */
    static ChatMessage fromJson(JSONObject json, String ownDeviceUuid) {
        ChatMessage message = new ChatMessage();
        message.uuid = json.optString("uuid");
        message.conversationUuid = json.optString("conversation_uuid", DEFAULT_CONVERSATION);
        message.conversationTitle = json.optString("conversation_title", "ObviMex Chat");
        message.senderName = json.optString("sender_name", "ObviMex User");
        message.senderIdentity = json.optString("sender_identity");
        message.targetIdentity = json.optString("target_identity");
        message.deviceUuid = json.optString("device_uuid");
        message.body = json.optString("body");
        message.messageType = json.optString("message_type", "text");
        message.attachmentUrl = json.optString("attachment_url");
        message.attachmentName = json.optString("attachment_name");
        message.mimeType = json.optString("mime_type");
        // The local attachment path never comes from the wire and always starts empty.
        message.attachmentUri = "";
        message.transport = json.optString("transport", "cloud");
        message.status = json.optString("status", "delivered");
        message.createdAt = json.optLong("created_at", System.currentTimeMillis());
        // Ownership depends only on the device: a message sent from this device matches
        // ownDeviceUuid, and a null ownDeviceUuid marks everything foreign.
        message.own = ownDeviceUuid != null && ownDeviceUuid.equals(message.deviceUuid);
        return message;
    }
}
