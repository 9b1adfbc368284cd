/*
 * Stand-in for Google Play services' Wear Data Layer, carried in process: one watch and the
 * phones that talk to it through phone(nodeId).
 */
package com.google.android.gms.wearable;

import android.content.Context;

public final class Wearable {
    static final MessageClient MESSAGES = new MessageClient();
    static final ChannelClient CHANNELS = new ChannelClient();

    private Wearable() {}

    public static MessageClient getMessageClient(Context context) { return MESSAGES; }

    public static ChannelClient getChannelClient(Context context) { return CHANNELS; }

    /** The phone side of the link: what a paired phone app needs to reach the watch. */
    public static Phone phone(String nodeId) { return new Phone(nodeId); }
}
