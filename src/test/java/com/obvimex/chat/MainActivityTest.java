/*
 * Drives the real MainActivity under Robolectric against the ChatServer stub. The settings are
 * seeded before the activity is created, so onCreate reads this server's url and a loopback relay
 * address. Registration and sync run on the activity's worker thread and post back to the main
 * looper, so waitFor polls while idling that looper.
 */
package com.obvimex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import chatserver.ChatServer;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final CloudClient client = new CloudClient();
    private ChatServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        server = new ChatServer(0);
        // commit writes synchronously, so the values are in place before setup runs onCreate.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("server_url", server.url()).putString("lan_address", "127.0.0.1").commit();
        // setup takes the activity through create, start and resume, so onStart has posted the
        // sync loop.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        // Stopping removes the sync loop, and destroying stops the relay, the worker and the store
        // before the server goes away.
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Up to 400 rounds of 25 ms, about 10 s. Each round runs the main-thread posts made by
     * runOnUiThread, since Robolectric does not run them on its own.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void registerThroughForm(String phone) throws InterruptedException {
        activity.nameBox.setText("Ana");
        activity.phoneBox.setText(phone);
        activity.registerButton.performClick();
        // "+1 555 0100" and "15550100" both reduce to the identity phone:15550100.
        waitFor(() -> activity.status.getText().toString().contains("Registered as phone:15550100"));
    }

    private String registerPeer() throws Exception {
        return client.register(server.url(), "device-b", "Bo", "222", null, null, null, null, null, null, null, null, 0, false).getString("token");
    }

    @Test
    public void registersThroughTheFormAndShowsAFailure() throws Exception {
        // The empty form has no phone or email, so the server's 400 should show in the status
        // line.
        activity.registerButton.performClick();
        waitFor(() -> activity.status.getText().toString().contains("HTTP 400"));
        registerThroughForm("+1 555 0100");
        assertEquals("phone:15550100", activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("identity", null));
    }

    @Test
    public void typedMessageReachesTheServerAndShowsAsSent() throws Exception {
        registerThroughForm("15550100");
        activity.messageBox.setText("hello from Ana");
        activity.sendButton.performClick();
        // "(sent)" appears only after the immediate sync has marked the queued message.
        waitFor(() -> activity.history.getText().toString().contains("Me: hello from Ana (sent)"));

        String token = registerPeer();
        List<ChatMessage> received = client.sync(server.url(), "device-b", token, Collections.emptyList(), false, null);
        assertEquals(1, received.size());
        assertEquals("hello from Ana", received.get(0).body);

        // The box was cleared by the first send, so this click adds nothing and the history keeps
        // one line.
        activity.sendButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.history.getText().toString().split("\n").length);
    }

    @Test
    public void otherDevicesMessageArrivesBySync() throws Exception {
        registerThroughForm("15550100");
        String token = registerPeer();
        ChatMessage message = ChatMessage.fromJson(new JSONObject().put("uuid", "b1").put("device_uuid", "device-b")
            .put("sender_name", "Bo").put("body", "hi from Bo"), "device-b");
        client.sync(server.url(), "device-b", token, Collections.singletonList(message), false, null);

        // Advances the main looper's clock by five seconds so the sync loop's delayed post fires;
        // waitFor then lets the worker's result reach the history.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> activity.history.getText().toString().contains("Bo: hi from Bo"));
    }
}
