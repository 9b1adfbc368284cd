/*
 * Part of the Data Layer stand-in: a paired phone, which sends messages to the watch, opens
 * file channels to it and reads what the watch sends back.
 */
package com.google.android.gms.wearable;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Phone {
    private static final Map<String, BlockingQueue<MessageEvent>> INBOXES = new ConcurrentHashMap<>();

    private final String nodeId;

    Phone(String nodeId) { this.nodeId = nodeId; }

    static BlockingQueue<MessageEvent> inbox(String nodeId) {
        return INBOXES.computeIfAbsent(nodeId, k -> new LinkedBlockingQueue<>());
    }

    public void sendMessage(String path, byte[] data) {
        MessageEvent event = new MessageEvent(nodeId, path, data);
        for (MessageClient.OnMessageReceivedListener l : Wearable.MESSAGES.listeners) {
            l.onMessageReceived(event);
        }
    }

    public void openChannel(String path, InputStream body) {
        Open channel = new Open(nodeId, path, body);
        for (ChannelClient.ChannelCallback c : Wearable.CHANNELS.callbacks) {
            c.onChannelOpened(channel);
        }
    }

    /** The next message the watch sent this phone, or null after the timeout. */
    public MessageEvent receive(long timeout, TimeUnit unit) throws InterruptedException {
        return inbox(nodeId).poll(timeout, unit);
    }

    static final class Open implements ChannelClient.Channel {
        final String node;
        final String path;
        final InputStream body;

        Open(String node, String path, InputStream body) {
            this.node = node;
            this.path = path;
            this.body = body;
        }

        public String getNodeId() { return node; }

        public String getPath() { return path; }
    }
}
