/*
 * Stand-in for the Data Layer's MessageClient: messages from a phone reach the listeners
 * added here; what the watch sends goes to that phone's queue.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageClient {
    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent event);
    }

    final List<OnMessageReceivedListener> listeners = new CopyOnWriteArrayList<>();

    MessageClient() {}

    public Task<Void> addListener(OnMessageReceivedListener listener) {
        listeners.add(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        return Tasks.forResult(listeners.remove(listener));
    }

    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        Phone.inbox(nodeId).add(new MessageEvent("watch", path, data));
        return Tasks.forResult(0);
    }
}
