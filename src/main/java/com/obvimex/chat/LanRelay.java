/*
 * Sends and receives chat messages as JSON UDP datagrams on a fixed port over the local network.
 * start() binds a listening socket on a pool thread and reports its state and every accepted
 * message through Listener, on that pool thread. send() serializes a message and sends it from a
 * fresh socket to lanAddress, which is the limited broadcast address unless changed. stop() clears
 * running, closes the socket to unblock receive, and shuts the pool down.
 */
package com.obvimex.chat;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class LanRelay {
    private static final int PORT = 45454;

    interface Listener {
        void onLanStatus(String message);
        void onLanMessage(ChatMessage message);
    }

    /**
     * The receive loop holds one thread for as long as it runs, which leaves the second thread for
     * sends. Sends therefore go out one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Listener listener;
    private final String deviceUuid;
    /**
     * Read at each send, so a change affects later sends only.
     */
    String lanAddress = "255.255.255.255";
    private volatile boolean running;
    /**
     * Volatile because start and stop run on the caller's thread while the loop reads these fields
     * on a pool thread.
     */
    private volatile DatagramSocket socket;

    LanRelay(String deviceUuid, Listener listener) {
        this.deviceUuid = deviceUuid;
        this.listener = listener;
    }

    void start() {
        running = true;
        executor.execute(() -> {
            try {
                socket = new DatagramSocket(PORT);
                socket.setBroadcast(true);
                listener.onLanStatus("Local Wi-Fi relay active");
                // The buffer is reused safely because each datagram is turned into a String before
                // the next receive. Anything longer than 8192 bytes is truncated.
                byte[] buffer = new byte[8192];
                while (running) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    String raw = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                    JSONObject json;
                    try {
                        json = new JSONObject(raw);
                    } catch (JSONException malformed) {
                        // A malformed or truncated datagram is skipped; the relay keeps listening.
                        continue;
                    }
                    ChatMessage message = ChatMessage.fromJson(json, deviceUuid);
                    // Skip our own broadcasts and empty messages
                    if (!deviceUuid.equals(message.deviceUuid) && message.body != null && message.body.length() > 0) {
                        // Received messages are always marked foreign and local, whatever the
                        // sender wrote into these fields.
                        message.own = false;
                        message.transport = "local-wifi";
                        message.status = "received";
                        listener.onLanMessage(message);
                    }
                }
            } catch (Exception exception) {
                // stop() closes the socket, which makes receive throw. Because running is already
                // false, that shutdown stays silent, and only an unexpected failure reports
                // unavailability.
                if (running) {
                    listener.onLanStatus("Local Wi-Fi relay unavailable");
                }
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        });
    }

    void send(ChatMessage message) {
        executor.execute(() -> {
            try {
                byte[] data = message.toJson().toString().getBytes(StandardCharsets.UTF_8);
                DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(lanAddress), PORT);
                try (DatagramSocket sender = new DatagramSocket()) {
                    sender.setBroadcast(true);
                    sender.send(packet);
                }
            } catch (Exception ignored) {
            }
        });
    }

    void stop() {
        running = false;
        if (socket != null) {
            socket.close();
        }
        // Sends that are still queued and not yet started are dropped.
        executor.shutdownNow();
    }
}
