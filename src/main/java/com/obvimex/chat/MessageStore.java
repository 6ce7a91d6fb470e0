/*
 * Keeps chat messages in a local SQLite database with two tables: messages holds each stored
 * message, and queue holds the uuids of messages still waiting to be sent, with the time each was
 * queued. A message is written with saveMessage and, if it must go out later, also passed to
 * enqueue; markSynced then marks it sent and drops it from the queue. Reads rebuild ChatMessage
 * objects through fromCursor, which also decides whether a message counts as own. Each delete
 * clears queue rows before message rows, because the conversation and age-based queue deletes find
 * their uuids through the messages table.
 */
package com.obvimex.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

final class MessageStore extends SQLiteOpenHelper {
    private static final String DB_NAME = "atnversechat.db";
    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade on existing databases; onCreate must
     * already contain every column added there, so new and upgraded databases end with the same
     * schema.
     */
    private static final int DB_VERSION = 3;

    MessageStore(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new database gets the full version 3 schema here, and onUpgrade is not run for it.
        db.execSQL("CREATE TABLE messages (" +
            "uuid TEXT PRIMARY KEY," +
            "conversation_uuid TEXT NOT NULL," +
            "conversation_title TEXT NOT NULL," +
            "sender_name TEXT NOT NULL," +
            "sender_identity TEXT NOT NULL DEFAULT ''," +
            "target_identity TEXT NOT NULL DEFAULT ''," +
            "device_uuid TEXT NOT NULL," +
            "body TEXT NOT NULL," +
            "message_type TEXT NOT NULL DEFAULT 'text'," +
            "attachment_url TEXT NOT NULL DEFAULT ''," +
            "attachment_uri TEXT NOT NULL DEFAULT ''," +
            "attachment_name TEXT NOT NULL DEFAULT ''," +
            "mime_type TEXT NOT NULL DEFAULT ''," +
            "transport TEXT NOT NULL," +
            "status TEXT NOT NULL," +
            "created_at INTEGER NOT NULL," +
            "own INTEGER NOT NULL DEFAULT 0" +
            ")");
        // queue stores no message content, only uuids that point into messages plus the time of
        // queueing.
        db.execSQL("CREATE TABLE queue (" +
            "uuid TEXT PRIMARY KEY," +
            "created_at INTEGER NOT NULL" +
            ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative: a version 1 database runs both blocks and gains 2 identity columns
        // and then 5 attachment columns, while a version 2 database runs only the second block.
        if (oldVersion < 2) {
            addColumn(db, "messages", "sender_identity", "TEXT NOT NULL DEFAULT ''");
            addColumn(db, "messages", "target_identity", "TEXT NOT NULL DEFAULT ''");
        }
        if (oldVersion < 3) {
            addColumn(db, "messages", "message_type", "TEXT NOT NULL DEFAULT 'text'");
            addColumn(db, "messages", "attachment_url", "TEXT NOT NULL DEFAULT ''");
            addColumn(db, "messages", "attachment_uri", "TEXT NOT NULL DEFAULT ''");
            addColumn(db, "messages", "attachment_name", "TEXT NOT NULL DEFAULT ''");
            addColumn(db, "messages", "mime_type", "TEXT NOT NULL DEFAULT ''");
        }
    }

    /**
     * Insert-or-replace keyed on uuid, so saving an existing uuid overwrites the whole row, status
     * included. Optional fields that are null become empty strings for the NOT NULL columns, and a
     * null or empty messageType is stored as "text"; the remaining string fields are written as
     * given.
     */
    void saveMessage(ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("uuid", message.uuid);
        values.put("conversation_uuid", message.conversationUuid);
        values.put("conversation_title", message.conversationTitle);
        values.put("sender_name", message.senderName);
        values.put("sender_identity", message.senderIdentity == null ? "" : message.senderIdentity);
        values.put("target_identity", message.targetIdentity == null ? "" : message.targetIdentity);
        values.put("device_uuid", message.deviceUuid);
        values.put("body", message.body);
        values.put("message_type", message.messageType == null || message.messageType.length() == 0 ? "text" : message.messageType);
        values.put("attachment_url", message.attachmentUrl == null ? "" : message.attachmentUrl);
        values.put("attachment_uri", message.attachmentUri == null ? "" : message.attachmentUri);
        values.put("attachment_name", message.attachmentName == null ? "" : message.attachmentName);
        values.put("mime_type", message.mimeType == null ? "" : message.mimeType);
        values.put("transport", message.transport);
        values.put("status", message.status);
        values.put("created_at", message.createdAt);
        // Stored as 0 or 1; fromCursor reads it back as true only for exactly 1.
        values.put("own", message.own ? 1 : 0);
        getWritableDatabase().insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Queue order follows the time of enqueueing, not the message's createdAt, and enqueueing the
     * same uuid again replaces its row and moves it to the back. The message should already be
     * saved, since queuedMessages only returns uuids that have a messages row.
     */
    void enqueue(ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("uuid", message.uuid);
        values.put("created_at", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("queue", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The row is updated to sent over cloud and then removed from the queue; if the uuid has no
     * messages row, the update changes nothing but the queue row is still deleted.
     */
    void markSynced(String uuid) {
        ContentValues values = new ContentValues();
        values.put("status", "sent");
        values.put("transport", "cloud");
        getWritableDatabase().update("messages", values, "uuid = ?", new String[] { uuid });
        getWritableDatabase().delete("queue", "uuid = ?", new String[] { uuid });
    }

    /**
     * Takes the newest 300 rows of the conversation and reverses them, so the list runs oldest to
     * newest. Example: with 450 stored messages the 150 oldest are left out and the list starts at
     * the 151st oldest.
     */
    List<ChatMessage> messages(String currentDeviceUuid, String conversationUuid) {
        ArrayList<ChatMessage> result = new ArrayList<ChatMessage>();
        Cursor cursor = getReadableDatabase().query(
            "messages",
            null,
            "conversation_uuid = ?",
            new String[] { conversationUuid },
            null,
            null,
            "created_at DESC",
            "300"
        );
        // Closing in finally releases the cursor even when fromCursor throws, for example from
        // getColumnIndexOrThrow.
        try {
            while (cursor.moveToNext()) {
                result.add(fromCursor(cursor, currentDeviceUuid));
            }
        } finally {
            cursor.close();
        }
        Collections.reverse(result);
        return result;
    }

    /**
     * Returns at most 100 queued messages, oldest queue entry first; the inner join drops queue
     * rows whose uuid has no messages row, so this list can be shorter than queueCount.
     */
    List<ChatMessage> queuedMessages(String currentDeviceUuid) {
        ArrayList<ChatMessage> result = new ArrayList<ChatMessage>();
        String sql = "SELECT m.* FROM messages m INNER JOIN queue q ON m.uuid = q.uuid " +
            "ORDER BY q.created_at ASC LIMIT 100";
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                result.add(fromCursor(cursor, currentDeviceUuid));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Counts queue rows directly, without the join, so it includes entries queuedMessages would
     * skip.
     */
    int queueCount() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM queue", null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return 0;
        } finally {
            cursor.close();
        }
    }

    boolean hasMessage(String uuid) {
        // Null or empty uuid answers false without a database query.
        if (uuid == null || uuid.length() == 0) {
            return false;
        }
        Cursor cursor = getReadableDatabase().rawQuery(
            "SELECT 1 FROM messages WHERE uuid = ? LIMIT 1",
            new String[] { uuid }
        );
        try {
            // moveToFirst is true exactly when the LIMIT 1 query found a row.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * The queue delete must run first: its subquery finds uuids through messages, so after the
     * messages delete it would match nothing and leave the queue rows behind.
     */
    void deleteConversation(String conversationUuid) {
        getWritableDatabase().delete(
            "queue",
            "uuid IN (SELECT uuid FROM messages WHERE conversation_uuid = ?)",
            new String[] { conversationUuid }
        );
        getWritableDatabase().delete("messages", "conversation_uuid = ?", new String[] { conversationUuid });
    }

    /**
     * Both deletes match on uuid alone, so here the order does not change the result.
     */
    void deleteMessage(String uuid) {
        getWritableDatabase().delete("queue", "uuid = ?", new String[] { uuid });
        getWritableDatabase().delete("messages", "uuid = ?", new String[] { uuid });
    }

    /**
     * The comparison is strictly less than: with cutoff 1000 a message at 999 is deleted and one
     * at 1000 is kept. Queue rows go first for the same reason as in deleteConversation.
     */
    void deleteMessagesOlderThan(String conversationUuid, long cutoff) {
        getWritableDatabase().delete(
            "queue",
            "uuid IN (SELECT uuid FROM messages WHERE conversation_uuid = ? AND created_at < ?)",
            new String[] { conversationUuid, String.valueOf(cutoff) }
        );
        getWritableDatabase().delete(
            "messages",
            "conversation_uuid = ? AND created_at < ?",
            new String[] { conversationUuid, String.valueOf(cutoff) }
        );
    }

    /**
     * Only attachment_url changes; null is stored as an empty string as in saveMessage, and an
     * unknown uuid updates no row.
     */
    void updateAttachmentUrl(String uuid, String attachmentUrl) {
        ContentValues values = new ContentValues();
        values.put("attachment_url", attachmentUrl == null ? "" : attachmentUrl);
        getWritableDatabase().update("messages", values, "uuid = ?", new String[] { uuid });
    }

    /**
     * Empties both tables but keeps the schema and database version.
     */
    void clearAll() {
        getWritableDatabase().delete("queue", null, null);
        getWritableDatabase().delete("messages", null, null);
    }

    /**
     * Builds one summary per conversation from its newest message: rows arrive newest first and
     * the seen set skips every later row of a conversation already taken. The title, body and
     * identities therefore all come from that newest row, and the list is ordered by latest
     * activity.
     */
    List<ConversationSummary> conversations(String currentIdentity) {
        ArrayList<ConversationSummary> result = new ArrayList<ConversationSummary>();
        String sql = "SELECT conversation_uuid, conversation_title, body, created_at, " +
            "sender_identity, target_identity FROM messages ORDER BY created_at DESC";
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        HashSet<String> seen = new HashSet<String>();
        try {
            while (cursor.moveToNext()) {
                String uuid = cursor.getString(cursor.getColumnIndexOrThrow("conversation_uuid"));
                if (seen.contains(uuid)) {
                    continue;
                }
                seen.add(uuid);
                ConversationSummary summary = new ConversationSummary();
                summary.uuid = uuid;
                summary.title = cursor.getString(cursor.getColumnIndexOrThrow("conversation_title"));
                summary.lastBody = cursor.getString(cursor.getColumnIndexOrThrow("body"));
                summary.updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
                summary.senderIdentity = cursor.getString(cursor.getColumnIndexOrThrow("sender_identity"));
                summary.targetIdentity = cursor.getString(cursor.getColumnIndexOrThrow("target_identity"));
                result.add(summary);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Maps each column back to its ChatMessage field. own is true when the stored flag is 1 or
     * when the message's deviceUuid equals currentDeviceUuid, so messages saved from this device
     * with own 0 still count as own; deviceUuid comes from a NOT NULL column, and a null
     * currentDeviceUuid just makes the second test false.
     */
    private ChatMessage fromCursor(Cursor cursor, String currentDeviceUuid) {
        ChatMessage message = new ChatMessage();
        message.uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
        message.conversationUuid = cursor.getString(cursor.getColumnIndexOrThrow("conversation_uuid"));
        message.conversationTitle = cursor.getString(cursor.getColumnIndexOrThrow("conversation_title"));
        message.senderName = cursor.getString(cursor.getColumnIndexOrThrow("sender_name"));
        message.senderIdentity = cursor.getString(cursor.getColumnIndexOrThrow("sender_identity"));
        message.targetIdentity = cursor.getString(cursor.getColumnIndexOrThrow("target_identity"));
        message.deviceUuid = cursor.getString(cursor.getColumnIndexOrThrow("device_uuid"));
        message.body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
        message.messageType = cursor.getString(cursor.getColumnIndexOrThrow("message_type"));
        message.attachmentUrl = cursor.getString(cursor.getColumnIndexOrThrow("attachment_url"));
        message.attachmentUri = cursor.getString(cursor.getColumnIndexOrThrow("attachment_uri"));
        message.attachmentName = cursor.getString(cursor.getColumnIndexOrThrow("attachment_name"));
        message.mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
        message.transport = cursor.getString(cursor.getColumnIndexOrThrow("transport"));
        message.status = cursor.getString(cursor.getColumnIndexOrThrow("status"));
        message.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
        message.own = cursor.getInt(cursor.getColumnIndexOrThrow("own")) == 1 ||
            message.deviceUuid.equals(currentDeviceUuid);
        return message;
    }

    /**
     * Any exception from ALTER TABLE is swallowed, so onUpgrade goes on to the remaining columns
     * whatever the cause.
     */
    private void addColumn(SQLiteDatabase db, String table, String column, String definition) {
        try {
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        } catch (Exception ignored) {
            // The column may already exist.
        }
    }
}
