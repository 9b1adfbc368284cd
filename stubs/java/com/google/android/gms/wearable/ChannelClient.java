/*
 * Stand-in for the Data Layer's ChannelClient: a channel that a phone opens carries one
 * stream of bytes to the callbacks registered here.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChannelClient {
    public interface Channel {
        String getNodeId();

        String getPath();
    }

    public abstract static class ChannelCallback {
        public void onChannelOpened(Channel channel) {}
    }

    final List<ChannelCallback> callbacks = new CopyOnWriteArrayList<>();

    ChannelClient() {}

    public Task<Void> registerChannelCallback(ChannelCallback callback) {
        callbacks.add(callback);
        return Tasks.forResult(null);
    }

    public Task<Boolean> unregisterChannelCallback(ChannelCallback callback) {
        return Tasks.forResult(callbacks.remove(callback));
    }

    public Task<InputStream> getInputStream(Channel channel) {
        return Tasks.forResult(((Phone.Open) channel).body);
    }

    /**
     * Here close does nothing and returns a finished task, unlike Play services, which closes the
     * channel.
     */
    public Task<Void> close(Channel channel) {
        return Tasks.forResult(null);
    }
}
