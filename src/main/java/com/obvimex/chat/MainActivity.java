/*
 * Single-screen chat client that registers a device profile, shows one conversation, and sends
 * typed messages over a local Wi-Fi relay and through cloud sync. onCreate loads or creates the
 * saved device id, opens the MessageStore, starts the LanRelay and then builds the views. Typed,
 * relayed and fetched messages all go into the store, and refresh rebuilds the history text from
 * it. Network work runs on one background thread, and view updates go back to the main thread.
 * Between onStart and onStop a sync is attempted every five seconds, but it does nothing until
 * registration has saved a token.
 */
package com.obvimex.chat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity implements LanRelay.Listener {
    private static final long SYNC_INTERVAL_MS = 5000;

    private final CloudClient cloud = new CloudClient();
    /**
     * One thread, so register and sync tasks never overlap and run in the order they were
     * submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each run, so once onStart posts it, sync is attempted every 5000 ms
     * until onStop removes the pending post.
     */
    private final Runnable syncLoop = new Runnable() {
        @Override
        public void run() {
            sync();
            handler.postDelayed(this, SYNC_INTERVAL_MS);
        }
    };
    private SharedPreferences settings;
    private MessageStore store;
    private LanRelay relay;
    private String deviceUuid;
    /**
     * Package-private so MainActivityTest can fill in and click the form directly.
     */
    TextView status;
    TextView history;
    EditText nameBox;
    EditText phoneBox;
    EditText emailBox;
    EditText messageBox;
    Button registerButton;
    Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = getSharedPreferences("settings", MODE_PRIVATE);
        // Generated once and saved, so the relay and the server get the same device uuid on every
        // launch.
        deviceUuid = settings.getString("device_uuid", null);
        if (deviceUuid == null) {
            deviceUuid = UUID.randomUUID().toString();
            settings.edit().putString("device_uuid", deviceUuid).apply();
        }
        store = new MessageStore(this);
        relay = new LanRelay(deviceUuid, this);
        // Assigned before start; when nothing is saved, the relay's own default is kept.
        relay.lanAddress = settings.getString("lan_address", relay.lanAddress);
        relay.start();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        nameBox = box("Display name", settings.getString("display_name", ""));
        phoneBox = box("Phone", settings.getString("phone", ""));
        emailBox = box("Email", settings.getString("email", ""));
        registerButton = button("Register", view -> register());
        history = new TextView(this);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(history);
        messageBox = box("Message", "");
        sendButton = button("Send", view -> send());
        for (View view : new View[] { status, nameBox, phoneBox, emailBox, registerButton }) {
            layout.addView(view);
        }
        // Height 0 with weight 1 gives the history whatever height the other views leave, which
        // keeps the message box and Send button on screen.
        layout.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(messageBox);
        layout.addView(sendButton);
        setContentView(layout);
        refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.post(syncLoop);
    }

    @Override
    protected void onStop() {
        // Only the pending post is removed; a sync already handed to the worker can still finish
        // and refresh.
        handler.removeCallbacks(syncLoop);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The relay and the worker are stopped before the store is closed, because both write into
        // it through keep.
        relay.stop();
        worker.shutdownNow();
        store.close();
        super.onDestroy();
    }

    @Override
    public void onLanStatus(String message) {
        runOnUiThread(() -> status.setText(message));
    }

    @Override
    public void onLanMessage(ChatMessage message) {
        // A relayed message is stored only if its uuid is new, and then the whole history is
        // redrawn.
        runOnUiThread(() -> {
            keep(message);
            refresh();
        });
    }

    private EditText box(String hint, String text) {
        EditText box = new EditText(this);
        box.setHint(hint);
        box.setText(text);
        return box;
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private String serverUrl() {
        return settings.getString("server_url", BuildConfig.DEFAULT_SERVER_URL);
    }

    /**
     * The form values and the server url are read on the main thread before the work goes to the
     * worker, which must not touch views.
     */
    private void register() {
        String name = nameBox.getText().toString().trim();
        String phone = phoneBox.getText().toString().trim();
        String email = emailBox.getText().toString().trim();
        String url = serverUrl();
        worker.execute(() -> {
            try {
                // On failure the exception message goes to the status line, so a form with no
                // phone and no email shows the server's refusal; the activity test expects "HTTP
                // 400" there.
                JSONObject result = cloud.register(url, deviceUuid, name, phone, email, null, null, null, null, null, null, null, 0, false);
                String token = result.getString("token");
                // Settings are written only after the server answers, so a failed registration
                // keeps any earlier token and profile.
                settings.edit().putString("token", token).putString("identity", result.getString("identity"))
                    .putString("display_name", name).putString("phone", phone).putString("email", email).apply();
                // Pulls in the messages the server already holds for this profile; keep skips any
                // uuid that is already stored.
                for (ChatMessage message : cloud.bootstrap(url, deviceUuid, token)) {
                    keep(message);
                }
                show("Registered as " + result.getString("identity"));
            } catch (Exception exception) {
                show(exception.getMessage());
            }
        });
    }

    private void send() {
        String body = messageBox.getText().toString().trim();
        // A message that is empty or only whitespace is dropped without saving.
        if (body.length() == 0) {
            return;
        }
        ChatMessage message = new ChatMessage();
        message.uuid = UUID.randomUUID().toString();
        message.conversationUuid = ChatMessage.DEFAULT_CONVERSATION;
        message.conversationTitle = getString(R.string.app_name);
        message.senderName = settings.getString("display_name", "ObviMex User");
        message.senderIdentity = settings.getString("identity", "");
        message.deviceUuid = deviceUuid;
        message.body = body;
        message.messageType = "text";
        message.transport = "local-wifi";
        message.status = "queued";
        message.createdAt = System.currentTimeMillis();
        message.own = true;
        store.saveMessage(message);
        // The queue row is what sync later reads through queuedMessages; the message is also
        // handed to the relay at once.
        store.enqueue(message);
        relay.send(message);
        messageBox.setText("");
        refresh();
        // Syncs straight away instead of waiting up to five seconds for the loop.
        sync();
    }

    private void sync() {
        String token = settings.getString("token", null);
        // The token is read on the calling thread; the rest runs on the worker.
        if (token == null) {
            return;
        }
        worker.execute(() -> {
            try {
                List<ChatMessage> outgoing = store.queuedMessages(deviceUuid);
                List<ChatMessage> incoming = cloud.sync(serverUrl(), deviceUuid, token, outgoing, true, ChatMessage.DEFAULT_CONVERSATION);
                // Messages are marked synced only after cloud.sync returns without throwing. If it
                // throws (for example, with no network), they stay queued and are sent again on
                // the next run. The store test expects marking to set the status to sent.
                for (ChatMessage message : outgoing) {
                    store.markSynced(message.uuid);
                }
                for (ChatMessage message : incoming) {
                    keep(message);
                }
                runOnUiThread(this::refresh);
            } catch (Exception exception) {
                show(exception.getMessage());
            }
        });
    }

    /**
     * The first stored copy of a uuid wins, so a message stored from the relay is not replaced by
     * its copy from sync. This is called on both the main thread and the worker.
     */
    private void keep(ChatMessage message) {
        if (!store.hasMessage(message.uuid)) {
            store.saveMessage(message);
        }
    }

    /**
     * Also refreshes, so messages stored before a failure appear along with the status text.
     */
    private void show(String text) {
        runOnUiThread(() -> {
            status.setText(text);
            refresh();
        });
    }

    /**
     * Rebuilds the whole history on every call, one line per message, such as "Me: hello (sent)"
     * for an own message or "Bo: hi (received)" otherwise.
     */
    private void refresh() {
        StringBuilder text = new StringBuilder();
        for (ChatMessage message : store.messages(deviceUuid, ChatMessage.DEFAULT_CONVERSATION)) {
            text.append(message.own ? "Me" : message.senderName).append(": ").append(message.body)
                .append(" (").append(message.status).append(")\n");
        }
        history.setText(text);
    }
}
