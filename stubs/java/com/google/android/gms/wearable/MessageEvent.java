/* Stand-in for the Data Layer's MessageEvent. */
package com.google.android.gms.wearable;

/**
 * In Play services MessageEvent is an interface.
 */
public final class MessageEvent {
    private final String source;
    private final String path;
    private final byte[] data;

    MessageEvent(String source, String path, byte[] data) {
        this.source = source;
        this.path = path;
        this.data = data;
    }

    public String getSourceNodeId() { return source; }

    public String getPath() { return path; }

    public byte[] getData() { return data; }
}
