/*
 * Connects a paired phone to the ROM inbox over the Wear Data Layer. A hello message records the
 * sender's node as the peer and answers with a JSON snapshot of the state; later state and result
 * messages go to that same peer. Each channel whose path starts with the file prefix is read on a
 * fresh thread, and its query parameters give the name, batch, sizes and resume position for
 * inbox.accept. start must run before anything can arrive, and stop undoes it only when start
 * completed.
 */
package com.calbevex.wear;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * The phone connection over the Wear Data Layer, in front of {@link RomInbox}: state and
 * results go as JSON messages, and file bytes arrive over channels, one file per channel,
 * each read on its own thread.
 */
final class RomLink {

    private static final String TAG = "RomLink";
    static final String HELLO = "/rominbox/hello";
    static final String STATE = "/rominbox/state";
    static final String RESULT = "/rominbox/result";
    static final String FILE = "/rominbox/file";

    private final Context context;
    private final RomInbox inbox;
    /**
     * Volatile because the message listener and receive threads write it while announce and result
     * read it from other threads.
     */
    private volatile String peer;
    /**
     * Set only after both registrations succeed, so stop does nothing when start threw part way.
     */
    private boolean started;
    private MessageClient.OnMessageReceivedListener msgListener;
    private ChannelClient.ChannelCallback channelCallback;

    RomLink(Activity activity, RomInbox inbox) {
        this.context = activity.getApplicationContext();
        this.inbox = inbox;
    }

    /** An unavailable Data Layer is only logged; this never throws. */
    void start() {
        try {
            // Kept in fields so stop can remove the very same listener and callback instances.
            msgListener = this::onMessage;
            Wearable.getMessageClient(context).addListener(msgListener);
            channelCallback = new ChannelClient.ChannelCallback() {
                @Override
                public void onChannelOpened(ChannelClient.Channel channel) {
                    if (channel.getPath().startsWith(FILE)) {
                        new Thread(() -> receive(channel), "RomLink-Receive").start();
                    }
                }
            };
            Wearable.getChannelClient(context).registerChannelCallback(channelCallback);
            started = true;
        } catch (Throwable e) {
            Log.w(TAG, "Data Layer unavailable", e);
        }
    }

    void stop() {
        if (!started) return;
        started = false;
        try {
            Wearable.getMessageClient(context).removeListener(msgListener);
        } catch (Throwable ignored) {}
        try {
            Wearable.getChannelClient(context).unregisterChannelCallback(channelCallback);
        } catch (Throwable ignored) {}
    }

    private void onMessage(MessageEvent event) {
        if (HELLO.equals(event.getPath())) {
            peer = event.getSourceNodeId();
            send(peer, STATE, stateJson());
        }
    }

    /** Sends the current state to the last phone heard from, if any. */
    void announce() {
        String node = peer;
        if (node != null) send(node, STATE, stateJson());
    }

    void result(boolean ok, String msg) {
        String node = peer;
        if (node != null) {
            send(node, RESULT, "{\"ok\":" + ok + ",\"msg\":\"" + RomInbox.jesc(msg) + "\"}");
        }
    }

    private String stateJson() {
        // A null url becomes the JSON literal null rather than a quoted string.
        String url = inbox.url();
        return "{\"game\":\"" + RomInbox.jesc(RomInboxConfig.GAME)
                + "\",\"url\":" + (url == null ? "null" : "\"" + url + "\"")
                + ",\"busy\":" + inbox.isBusy()
                + ",\"multi\":" + RomInboxConfig.MULTI
                + ",\"accept\":\"" + RomInbox.jesc(RomInboxConfig.ACCEPT) + "\""
                + ",\"hint\":\"" + RomInbox.jesc(RomInboxConfig.hint(inbox.lang)) + "\"}";
    }

    private void send(String node, String path, String json) {
        try {
            Wearable.getMessageClient(context)
                    .sendMessage(node, path, json.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable e) {
            Log.w(TAG, "sendMessage " + path, e);
        }
    }

    /** Reads one file off a channel into the inbox; runs on its own thread, so it may block. */
    private void receive(ChannelClient.Channel channel) {
        ChannelClient channels = Wearable.getChannelClient(context);
        // Whichever node opened the latest file channel becomes the peer, so every reply goes to
        // that sender.
        peer = channel.getNodeId();
        String path = channel.getPath();
        try {
            // Waits at most 20 seconds for the stream; a timeout throws and is reported below as a
            // cut transfer.
            InputStream in = Tasks.await(channels.getInputStream(channel),
                    20, TimeUnit.SECONDS);
            try {
                long declared = parse(RomInbox.queryParam(path, "size"));
                long offset = parse(RomInbox.queryParam(path, "pos"));
                // The bytes expected on this channel are size minus pos: with size=1000 and
                // pos=400, 600 bytes arrive, placed from byte 400 on. A missing pos parses to 0,
                // so the whole file is expected.
                RomInbox.Result r = inbox.accept(in, declared - offset, declared, offset,
                        RomInbox.queryParam(path, "name"),
                        "bt-" + RomInbox.queryParam(path, "batch"),
                        "1".equals(RomInbox.queryParam(path, "last")),
                        parse(RomInbox.queryParam(path, "offset")),
                        parse(RomInbox.queryParam(path, "total")), true);
                // Three replies: a retry carrying how many bytes the inbox already has, a plain
                // failure, or a request for the next file; an ok result still pending sends
                // nothing.
                if (!r.ok && r.retry) {
                    // "have" tells the phone where to resume.
                    send(peer, RESULT, "{\"ok\":false,\"retry\":true,\"have\":"
                            + r.have + ",\"msg\":\"" + RomInbox.jesc(r.msg) + "\"}");
                } else if (!r.ok) {
                    result(false, r.msg);
                } else if (!r.pending) {
                    // Asks the phone for the next file.
                    send(peer, RESULT, "{\"ok\":true,\"next\":true,\"msg\":\"\"}");
                }
            } finally {
                if (in != null) in.close();
            }
        } catch (Throwable e) {
            Log.w(TAG, "channel receive", e);
            // Any failure, including a timeout or a throw from accept, reaches the phone as the
            // translated "cut" message.
            result(false, Page.t(inbox.lang, "cut"));
        } finally {
            try {
                // Runs on every path, so the channel is released even after a failure.
                channels.close(channel);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns 0 for a null or malformed value, so absent query parameters count as zero.
     */
    private static long parse(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return 0;
        }
    }
}
