/*
 * Checks that a started LanRelay on loopback hands the listener one message from another device.
 * Its own message and a truncated packet sent to port 45454 should both be ignored. Only "here" is
 * started; "other" is used just to send. Listener callbacks go into blocking queues so the test
 * can wait with timeouts.
 */
package com.obvimex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LanRelayTest {
    private final BlockingQueue<String> statuses = new LinkedBlockingQueue<>();
    private final BlockingQueue<ChatMessage> received = new LinkedBlockingQueue<>();

    private LanRelay relay(String deviceUuid) {
        LanRelay relay = new LanRelay(deviceUuid, new LanRelay.Listener() {
            @Override
            public void onLanStatus(String message) {
                statuses.add(message);
            }

            @Override
            public void onLanMessage(ChatMessage message) {
                received.add(message);
            }
        });
        relay.lanAddress = "127.0.0.1";
        return relay;
    }

    @Test
    public void receivesAnotherDevicesMessageAndSkipsItsOwnAndMalformedOnes() throws Exception {
        LanRelay here = relay("device-a");
        LanRelay other = relay("device-b");
        here.start();
        try {
            // Waits for the active status before sending anything, so that no packet is sent
            // before the relay reports it is active.
            assertEquals("Local Wi-Fi relay active", statuses.poll(5, TimeUnit.SECONDS));
            ChatMessage own = MessageStoreTest.message("a1", ChatMessage.DEFAULT_CONVERSATION, 100);
            ChatMessage theirs = MessageStoreTest.message("b1", ChatMessage.DEFAULT_CONVERSATION, 100);
            theirs.deviceUuid = "device-b";
            try (DatagramSocket raw = new DatagramSocket()) {
                // Deliberately cut-off JSON; b1 still arriving afterwards shows that the relay
                // carried on.
                byte[] truncated = "{\"uuid\":\"c1".getBytes(StandardCharsets.UTF_8);
                raw.send(new DatagramPacket(truncated, truncated.length, InetAddress.getByName("127.0.0.1"), 45454));
            }
            // Carries device-a, the relay's own id, so it should be skipped.
            here.send(own);
            other.send(theirs);

            ChatMessage message = received.poll(5, TimeUnit.SECONDS);
            assertEquals("b1", message.uuid);
            assertFalse(message.own);
            assertEquals("local-wifi", message.transport);
            assertEquals("received", message.status);
            // A further 500 ms with nothing received shows that neither the own message nor the
            // malformed one got through.
            assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            // Both relays are stopped even when an assertion fails.
            here.stop();
            other.stop();
        }
    }
}
