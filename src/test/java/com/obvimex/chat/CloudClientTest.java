/*
 * Runs CloudClient against the in-process ChatServer on a free port, under Robolectric so that
 * MessageStore gets an Android context. Before each test, a fresh server gets two devices:
 * device-a registered by phone and device-b by email. The tests then check registration, sync,
 * uploads, contact lookup, calls, profile deletion and the update check.
 */
package com.obvimex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import chatserver.ChatServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudClientTest {
    private final CloudClient client = new CloudClient();
    private ChatServer server;
    private String url;
    private String tokenA;
    private String tokenB;
    private String identityB;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and url() reports the port actually bound.
        server = new ChatServer(0);
        url = server.url();
        // The phone number is reduced to its digits, which gives the identity phone:15550100
        // asserted below.
        tokenA = register("device-a", "Ana", "+1 555-0100", null).getString("token");
        JSONObject b = register("device-b", "Bo", null, "Bo@Example.com");
        tokenB = b.getString("token");
        identityB = b.getString("identity");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private JSONObject register(String device, String name, String phone, String email) throws Exception {
        return client.register(url, device, name, phone, email, null, null, null, null, null, null, null, 0, false);
    }

    /**
     * CloudClient is expected to throw IllegalStateException whose message contains "HTTP " and
     * the status code.
     */
    private static void assertRefused(String status, ThrowingRunnable call) {
        assertTrue(assertThrows(IllegalStateException.class, call).getMessage().contains("HTTP " + status));
    }

    @Test
    public void registerGivesTokenAndIdentityAndKeepsTheProfile() throws Exception {
        assertFalse(tokenA.isEmpty());
        assertEquals("email:bo@example.com", identityB);
        JSONObject profile = client.bootstrapPayload(url, "device-a", tokenA).getJSONObject("profile");
        assertEquals("phone:15550100", profile.getString("identity"));
        assertEquals("Ana", profile.getString("display_name"));
        // A profile with neither phone nor email is refused with 400.
        assertRefused("400", () -> register("device-c", "Cy", null, null));
    }

    @Test
    public void syncedMessageReachesTheOtherDeviceOnce() throws Exception {
        ChatMessage message = MessageStoreTest.message("m1", ChatMessage.DEFAULT_CONVERSATION, 100);
        message.deviceUuid = "device-a";
        // The sender gets nothing back, because the server skips messages whose device is the
        // syncing one.
        assertTrue(client.sync(url, "device-a", tokenA, Collections.singletonList(message), false, null).isEmpty());

        List<ChatMessage> incoming = client.sync(url, "device-b", tokenB, Collections.emptyList(), false, null);
        assertEquals(1, incoming.size());
        assertEquals("body m1", incoming.get(0).body);
        assertFalse(incoming.get(0).own);
        // A second sync is empty because the server remembers which uuids each device has already
        // received.
        assertTrue(client.sync(url, "device-b", tokenB, Collections.emptyList(), false, null).isEmpty());

        // Bootstrap returns the device's own messages too, and these are expected to come back
        // flagged own.
        List<ChatMessage> own = client.bootstrap(url, "device-a", tokenA);
        assertEquals("m1", own.get(0).uuid);
        assertTrue(own.get(0).own);
    }

    @Test
    public void uploadedAttachmentIsKeptAndServedBack() throws Exception {
        byte[] content = "photo bytes".getBytes(StandardCharsets.UTF_8);
        JSONObject uploaded = client.uploadAttachment(url, "device-a", tokenA, "photo.jpg", "image/jpeg",
            Base64.getEncoder().encodeToString(content));
        // The returned URL goes through the store and is read back before it is fetched over HTTP,
        // which checks that it survives storage.
        MessageStore store = new MessageStore(RuntimeEnvironment.getApplication());
        store.saveMessage(MessageStoreTest.message("m1", "c1", 100));
        store.updateAttachmentUrl("m1", uploaded.getString("url"));
        String kept = store.messages("device-a", "c1").get(0).attachmentUrl;
        store.close();
        try (InputStream input = new URL(kept).openStream()) {
            assertEquals("photo bytes", new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void resolvedContactsAreLabelledByTheirPhoneBookName() throws Exception {
        // "Mum" matches Ana's digits 15550100, "Stranger" matches no profile, and the nameless
        // email entry matches Bo. That leaves two contacts, labelled by the phone-book name where
        // there is one and by the display name otherwise.
        JSONArray phoneBook = new JSONArray()
            .put(new JSONObject().put("name", "Mum").put("phone", "15550100"))
            .put(new JSONObject().put("name", "Stranger").put("phone", "999"))
            .put(new JSONObject().put("email", "bo@example.com"));
        List<NativeContact> contacts = client.contacts(client.resolveContacts(url, "device-a", tokenA, phoneBook));
        assertEquals(2, contacts.size());
        assertEquals("Mum", contacts.get(0).label());
        assertEquals("Bo", contacts.get(1).label());
        assertEquals(identityB, contacts.get(1).identity);
    }

    @Test
    public void callRingsIsAcceptedExchangesCandidatesAndEnds() throws Exception {
        // true asks for video, and "offer" is the offer SDP that the callee should see.
        AppCallSession call = client.startCall(url, "device-a", tokenA, identityB, true, "offer");
        assertTrue(call.isCaller());
        assertEquals("ringing", call.status);

        AppCallSession ringing = client.pollCalls(url, "device-b", tokenB).get(0);
        assertEquals(call.callUuid, ringing.callUuid);
        assertEquals("Ana", ringing.title());
        assertTrue(ringing.isVideo());
        assertEquals("offer", ringing.offerSdp);
        assertEquals("active", client.respondCall(url, "device-b", tokenB, call.callUuid, "accept", "answer").status);

        // Each side's candidate appears in the other side's remote list. The callee sees a1 in the
        // reply to its own post, and the caller sees b1 and the answer by polling.
        client.sendCallCandidate(url, "device-a", tokenA, call.callUuid, new JSONObject().put("candidate", "a1"));
        AppCallSession callee = client.sendCallCandidate(url, "device-b", tokenB, call.callUuid, new JSONObject().put("candidate", "b1"));
        assertEquals("a1", callee.remoteCandidates.get(0).getString("candidate"));
        AppCallSession caller = client.pollCalls(url, "device-a", tokenA).get(0);
        assertEquals("b1", caller.remoteCandidates.get(0).getString("candidate"));
        assertEquals("answer", caller.answerSdp);

        assertEquals("ended", client.respondCall(url, "device-a", tokenA, call.callUuid, "end", null).status);
        // Ended calls are left out of polls, so the callee's list is empty.
        assertTrue(client.pollCalls(url, "device-b", tokenB).isEmpty());
    }

    @Test
    public void deletedProfileTokenIsRefused() throws Exception {
        client.deleteProfile(url, "device-a", tokenA);
        assertRefused("401", () -> client.bootstrap(url, "device-a", tokenA));
        // The deleted profile's token is refused under its own device and also when sent with
        // another device's id.
        assertRefused("401", () -> client.bootstrap(url, "device-b", tokenA));
    }

    @Test
    public void appUpdateGivesTheLatestRelease() throws Exception {
        // The update check needs no token; the stub simply returns the release set here.
        server.setRelease(34, "0.13.18", "http://127.0.0.1/chat.apk");
        JSONObject release = client.appUpdate(url);
        assertEquals(34, release.getInt("version_code"));
        assertEquals("0.13.18", release.getString("version_name"));
    }
}
