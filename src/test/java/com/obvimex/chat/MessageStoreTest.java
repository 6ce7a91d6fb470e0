/*
 * Exercises MessageStore on the Robolectric application context. The tests cover the send queue,
 * history limits and ordering, deletes that must also remove queue rows, and upgrading a version-1
 * database. Each test opens its own store, and the After method closes it. The static message
 * helper is also used by the other test classes.
 */
package com.obvimex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MessageStore store;

    @After
    public void close() {
        // The store is null when a test fails before creating it.
        if (store != null) store.close();
    }

    /**
     * Builds a queued message from device-a with body "body " plus its uuid; own and messageType
     * are left unset.
     */
    static ChatMessage message(String uuid, String conversation, long createdAt) {
        ChatMessage message = new ChatMessage();
        message.uuid = uuid;
        message.conversationUuid = conversation;
        message.conversationTitle = conversation;
        message.senderName = "Ana";
        message.deviceUuid = "device-a";
        message.body = "body " + uuid;
        message.transport = "local-wifi";
        message.status = "queued";
        message.createdAt = createdAt;
        return message;
    }

    /**
     * A message counts as queued only when it is both saved and enqueued.
     */
    private void saveQueued(ChatMessage message) {
        store.saveMessage(message);
        store.enqueue(message);
    }

    @Test
    public void queuedMessageIsListedUntilMarkedSent() {
        store = new MessageStore(context);
        saveQueued(message("m1", "c1", 100));
        assertEquals("m1", store.queuedMessages("device-a").get(0).uuid);
        assertEquals(1, store.queueCount());

        // Marking removes the queue row and is expected to turn the message into sent over cloud.
        // own comes out true because its device matches the device-a passed to messages.
        store.markSynced("m1");
        assertTrue(store.queuedMessages("device-a").isEmpty());
        assertEquals(0, store.queueCount());
        ChatMessage sent = store.messages("device-a", "c1").get(0);
        assertEquals("sent", sent.status);
        assertEquals("cloud", sent.transport);
        assertTrue(sent.own);
    }

    @Test
    public void historyGivesLatestMessagesOldestFirstAndNewestConversationFirst() {
        store = new MessageStore(context);
        // Stores 301 messages with createdAt 1 to 301. Only the latest 300 are expected back,
        // oldest first, so p1 drops out and the list runs p2 to p301.
        for (int i = 1; i <= 301; i++) {
            store.saveMessage(message("p" + i, "c1", i));
        }
        // Stored newest first, so the last body for c2 must come from createdAt, giving q1 at 500
        // rather than q2.
        store.saveMessage(message("q1", "c2", 500));
        store.saveMessage(message("q2", "c2", 400));

        List<ChatMessage> messages = store.messages("device-b", "c1");
        assertEquals(300, messages.size());
        assertEquals("p2", messages.get(0).uuid);
        assertEquals("p301", messages.get(299).uuid);

        List<ConversationSummary> conversations = store.conversations("phone:1");
        assertEquals(2, conversations.size());
        assertEquals("c2", conversations.get(0).uuid);
        assertEquals("body q1", conversations.get(0).lastBody);
        assertEquals("body p301", conversations.get(1).lastBody);
    }

    @Test
    public void deletesTakeTheirQueueRows() {
        store = new MessageStore(context);
        saveQueued(message("a1", "c1", 100));
        saveQueued(message("a2", "c1", 200));
        saveQueued(message("a3", "c1", 300));
        saveQueued(message("b1", "c2", 100));
        saveQueued(message("d1", "c3", 100));

        // Five queue rows before this call; deleting d1 also removes its row, leaving 4.
        store.deleteMessage("d1");
        assertEquals(4, store.queueCount());
        // Only a1 at 100 goes; a2 at exactly 200 stays, so the cut is strictly older than the time
        // given.
        store.deleteMessagesOlderThan("c1", 200);
        assertEquals(3, store.queueCount());
        assertEquals(2, store.messages("device-a", "c1").size());
        assertTrue(store.hasMessage("a2"));
        store.deleteConversation("c2");
        assertEquals(2, store.queueCount());
        assertTrue(store.messages("device-a", "c2").isEmpty());
        // Clears both the queue and the messages, so no conversations remain.
        store.clearAll();
        assertEquals(0, store.queueCount());
        assertTrue(store.conversations("phone:1").isEmpty());
    }

    @Test
    public void versionOneDatabaseUpgradesWithItsRows() {
        // Builds a version-1 schema by hand in the file the store opens, without the messageType
        // and targetIdentity columns.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("atnversechat.db"), null);
        old.execSQL("CREATE TABLE messages (uuid TEXT PRIMARY KEY, conversation_uuid TEXT NOT NULL, " +
            "conversation_title TEXT NOT NULL, sender_name TEXT NOT NULL, device_uuid TEXT NOT NULL, " +
            "body TEXT NOT NULL, transport TEXT NOT NULL, status TEXT NOT NULL, " +
            "created_at INTEGER NOT NULL, own INTEGER NOT NULL DEFAULT 0)");
        old.execSQL("CREATE TABLE queue (uuid TEXT PRIMARY KEY, created_at INTEGER NOT NULL)");
        old.execSQL("INSERT INTO messages (uuid, conversation_uuid, conversation_title, sender_name, device_uuid, " +
            "body, transport, status, created_at) VALUES ('old', 'c1', 'Chat', 'Ana', 'device-a', 'hello', 'cloud', 'sent', 5)");
        old.setVersion(1);
        old.close();

        // Opening the store upgrades the old file to version 3. The old row is expected to keep
        // its body and to get "text" and an empty target for the new columns.
        store = new MessageStore(context);
        ChatMessage kept = store.messages("device-b", "c1").get(0);
        assertEquals("hello", kept.body);
        assertEquals("text", kept.messageType);
        assertEquals("", kept.targetIdentity);
        assertEquals(3, store.getReadableDatabase().getVersion());
    }
}
