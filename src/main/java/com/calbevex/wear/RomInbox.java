/*
 * Runs a small HTTP server on the watch and keeps it matched to the current address. start begins
 * a poll on the main thread every 2 s, and the hotspot's address wins over the Wi-Fi one. Each
 * connection is served on its own thread. Uploads go through accept, which appends to a file in a
 * per-batch folder and answers retry with the stored length after any gap or cut. After the
 * batch's last file, finish sets busy, RomInboxConfig.install runs, and the folder is deleted.
 * RomLink calls accept with bt set and gets a pending answer while the install runs on a thread.
 * Worker threads reach the listener only through post.
 */
package com.calbevex.wear;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Receives disc images: an HTTP server on the watch's Wi-Fi (or its own hotspot) serving
 * {@link Page}, and the phone app through {@link RomLink}. Files of a batch are stored in a
 * folder of their own and installed by {@link RomInboxConfig#install} after the last one.
 */
public final class RomInbox {

    private static final String TAG = "RomInbox";
    /**
     * Preferred port; openServer falls back to any free port when this one is taken, so addresses
     * are built with port().
     */
    private static final int PORT = 8080;
    /**
     * Matched in onRequestPermissionsResult to recognise the hotspot permission request.
     */
    private static final int REQ_HOTSPOT = 4711;
    /**
     * Interval between checkAddress polls.
     */
    private static final long WATCH_MS = 2000;

    /** What the screen is told; every call arrives on the main thread. */
    public interface Listener {
        /**
         * qr is null when encoding fails.
         */
        void onServerReady(String url, boolean[][] qr);
        void onServerLost();
        void onProgress(int percent);
        void onStatus(String msg);
        void onError(String msg);
        void onFileReceived(File file);
        void onHotspot(String ssid, String pass, boolean[][] qr);
        void onHotspotOff();
    }

    interface Progress {
        void update(int percent);
    }

    /** A refusal, carrying its {@link Page} key. */
    static final class Refused extends Exception {
        final String key;

        Refused(String key) {
            super(key);
            this.key = key;
        }
    }

    /** The answer to one file: ok (next, or installed), retry from have, or pending (Bluetooth). */
    static final class Result {
        /**
         * pending is set, always together with ok, only by finish for a Bluetooth upload; json
         * does not write it.
         */
        boolean ok, retry, pending;
        long have;
        String msg = "";

        /**
         * A retry answer carries have. Otherwise "next":true is added only when ok comes with an
         * empty msg, which is a non-last file; the last file's answer carries the "received"
         * sentence instead. Example: a middle file gives {"ok":true,"next":true,"msg":""}.
         */
        String json() {
            if (retry) {
                return "{\"ok\":false,\"retry\":true,\"have\":" + have + ",\"msg\":\"" + jesc(msg) + "\"}";
            }
            return "{\"ok\":" + ok + (ok && msg.isEmpty() ? ",\"next\":true" : "")
                    + ",\"msg\":\"" + jesc(msg) + "\"}";
        }
    }

    /** The device language, for every sentence the inbox sends or shows. */
    final String lang = Locale.getDefault().getLanguage();

    private final Activity activity;
    private final File discDir;
    private final Listener listener;
    /**
     * Main-thread handler; it carries every listener call from worker threads and the checkAddress
     * poll.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final RomLink link;
    /**
     * A single Runnable instance, so removeCallbacks can cancel the pending poll.
     */
    private final Runnable watch = this::checkAddress;

    /**
     * Set by finish on an HTTP or install thread and read by accept on other threads, hence
     * volatile; while it is true, uploads are refused with "busy".
     */
    private volatile boolean busy;
    /**
     * Null while no server is reachable; otherwise the page address last reported to the listener.
     */
    private volatile String url;
    private ServerSocket server;
    /**
     * Kept so hotspotAddress can skip the interface that holds the Wi-Fi address.
     */
    private String wifiIp;
    private String hotspotIp;
    private WifiManager.LocalOnlyHotspotReservation hotspot;
    /**
     * Makes a second start a no-op and stops checkAddress and a late hotspot start after stop.
     */
    private boolean running;

    public RomInbox(Activity activity, File discDir, Listener listener) {
        this.activity = activity;
        this.discDir = discDir;
        this.listener = listener;
        this.link = new RomLink(activity, this);
    }

    public void start() {
        if (running) return;
        running = true;
        link.start();
        // Checks at once; checkAddress then schedules its own next run.
        checkAddress();
    }

    public void stop() {
        running = false;
        // Drops the queued poll so no check runs after teardown.
        main.removeCallbacks(watch);
        link.stop();
        if (hotspot != null) {
            hotspot.close();
            hotspot = null;
            hotspotIp = null;
        }
        closeServer();
        url = null;
    }

    String url() { return url; }

    boolean isBusy() { return busy; }

    // ---- Addresses ----

    /** Follows the Wi-Fi address: the server is up while there is one (or the hotspot's). */
    private void checkAddress() {
        if (!running) return;
        wifiIp = wifiAddress();
        // The hotspot's address is preferred over the Wi-Fi one.
        String ip = hotspotIp != null ? hotspotIp : wifiIp;
        // If opening fails, server stays null, want below becomes null, and the next poll tries
        // again.
        if (ip != null && server == null) openServer();
        String want = ip == null || server == null ? null : "http://" + ip + ":" + port() + "/";
        if (want == null ? url != null : !want.equals(url)) {
            url = want;
            Log.i(TAG, "url " + want);
            if (want == null) {
                // Closing the server on loss means the next address gets a freshly opened socket.
                closeServer();
                listener.onServerLost();
            } else {
                listener.onServerReady(want, qr(want));
            }
            link.announce();
        }
        // Removing before posting keeps a single queued poll, even when checkAddress is called
        // directly from the hotspot code.
        main.removeCallbacks(watch);
        main.postDelayed(watch, WATCH_MS);
    }

    private String wifiAddress() {
        try {
            WifiManager wifi = (WifiManager) activity.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifi == null || !wifi.isWifiEnabled() || wifi.getConnectionInfo() == null) return null;
            // The int holds the IPv4 octets low byte first; 0x0501A8C0 gives 192.168.1.5.
            int ip = wifi.getConnectionInfo().getIpAddress();
            // Zero means there is no connection address.
            if (ip == 0) return null;
            // The unsigned shift keeps the top octet in 0..255 even when the int is negative.
            return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
        } catch (RuntimeException e) {
            Log.w(TAG, "wifi address", e);
            return null;
        }
    }

    /**
     * Before a server exists this is PORT; afterwards it is the port actually bound, which differs
     * after the fallback.
     */
    private int port() { return server == null ? PORT : server.getLocalPort(); }

    private void openServer() {
        ServerSocket socket;
        try {
            socket = new ServerSocket(PORT);
        } catch (IOException busyPort) {
            try {
                // Port 0 lets the system pick any free port.
                socket = new ServerSocket(0);
            } catch (IOException e) {
                Log.w(TAG, "server", e);
                return;
            }
        }
        server = socket;
        // The loop watches this socket, not the server field, which closeServer nulls and a later
        // openServer replaces.
        final ServerSocket accepting = socket;
        new Thread(() -> {
            while (!accepting.isClosed()) {
                try {
                    Socket client = accepting.accept();
                    // Each client gets its own thread, so a long upload does not hold up the page
                    // or another request.
                    new Thread(() -> serve(client), "RomInbox-Http").start();
                } catch (IOException e) {
                    // closed by closeServer
                }
            }
        }, "RomInbox-Server").start();
    }

    private void closeServer() {
        if (server != null) {
            try {
                // Closing makes the blocked accept throw, which ends the accepting loop once
                // isClosed is true.
                server.close();
            } catch (IOException ignored) {}
            server = null;
        }
    }

    // ---- HTTP ----

    private void serve(Socket socket) {
        try (Socket s = socket) {
            // A 30 s read timeout ends a stalled client. A timeout during a body is caught in
            // accept, and the bytes already written are kept.
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String request = line(in);
            if (request == null) return;
            long length = 0;
            // Reads headers up to the blank line and keeps only Content-Length; without it length
            // stays 0, which is what the page's empty probe sends.
            for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                if (colon > 0 && h.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    length = Long.parseLong(h.substring(colon + 1).trim());
                }
            }
            String[] parts = request.split(" ");
            // A request line without a target is treated as "/".
            String path = parts.length > 1 ? parts[1] : "/";
            OutputStream out = s.getOutputStream();
            // number turns missing or bad values into 0, and only "1" counts as last. Page batches
            // get the "web-" prefix in their folder name.
            if (parts[0].equals("POST") && path.startsWith("/upload")) {
                Result r = accept(in, length, number(queryParam(path, "size")),
                        number(queryParam(path, "pos")), queryParam(path, "name"),
                        "web-" + queryParam(path, "batch"), "1".equals(queryParam(path, "last")),
                        number(queryParam(path, "offset")), number(queryParam(path, "total")), false);
                // accept answers refusals too, so every upload gets a 200 with JSON, and the page
                // reads ok and retry from the body.
                reply(out, "200 OK", "application/json", r.json());
            } else if (parts[0].equals("GET") && (path.equals("/") || path.startsWith("/?"))) {
                reply(out, "200 OK", "text/html; charset=utf-8", Page.html(lang, RomInboxConfig.GAME));
            } else {
                reply(out, "404 Not Found", "text/plain", "");
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "http", e);
        }
    }

    /**
     * Reads one byte per char up to LF and drops CR. It returns null only at end of stream with
     * nothing read, and a blank line gives "", which ends the header loop.
     */
    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') b.append((char) c);
        }
        return c == -1 && b.length() == 0 ? null : b.toString();
    }

    /**
     * Connection: close makes each connection carry one request. Content-Length counts the UTF-8
     * bytes, not the chars.
     */
    private static void reply(OutputStream out, String status, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + bytes.length + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    /**
     * A null or non-numeric value gives 0, since parseLong throws NumberFormatException for both.
     */
    private static long number(String value) {
        try {
            return Long.parseLong(value);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // ---- Receiving ----

    /**
     * Takes length bytes of the file name (size bytes in all) from pos on. A cut keeps what
     * came and answers retry with have; after the last file of the batch, the batch is
     * installed (answered pending over Bluetooth, whose result goes out through RomLink).
     */
    Result accept(InputStream in, long length, long size, long pos, String name, String batch,
                  boolean last, long offset, long total, boolean bt) {
        // Both the batch and the file name pass through safe, so each batch lives in its own
        // folder under discDir/inbox.
        File dir = new File(new File(discDir, "inbox"), safe(batch));
        File file = new File(dir, safe(name));
        try {
            // busy is checked first, so nothing is written while an install runs.
            if (busy) throw new Refused("busy");
            if (size > RomInboxConfig.MAX_UPLOAD) throw new Refused("tooBig");
            if (!RomInboxConfig.wants(name, size)) {
                throw new Refused(RomInboxConfig.refuseKey(name, size));
            }
            dir.mkdirs();
            // have is what is already stored; for a new file it is 0.
            long have = file.length();
            // room is the bytes still to come plus extraSpace; for example size 1000, have 400 and
            // extraSpace 0 need 600 usable bytes.
            long room = size - have + RomInboxConfig.extraSpace(name, size);
            if (dir.getUsableSpace() < room) throw new Refused("noSpace");
            // A probe (pos 0, no body) on a file holding 400 bytes gets a silent retry with have
            // 400, and the page resends from there. A gap with a body tells the screen.
            if (pos != have) return retry(have, length > 0);
            long got = 0;
            // Capping at size - pos keeps extra body bytes out of the file.
            long want = Math.min(length, size - pos);
            int shown = -1;
            // Append mode adds to the partial file kept from earlier tries.
            try (OutputStream out = new FileOutputStream(file, true)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                // Each read is capped at want - got, so it never takes bytes beyond this file. The
                // loop also ends when read returns end of stream.
                while (got < want && (n = in.read(buf, 0, (int) Math.min(buf.length, want - got))) > 0) {
                    out.write(buf, 0, n);
                    got += n;
                    // Over the whole batch when total is known, else over this file; offset 300,
                    // pos 0, got 50 and total 1000 give 35.
                    int percent = (int) (total > 0 ? (offset + pos + got) * 100 / total
                            : (pos + got) * 100 / size);
                    // Only a changed percentage is posted, which keeps the main thread from
                    // flooding.
                    if (percent != shown) {
                        shown = percent;
                        post(() -> listener.onProgress(percent));
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "cut " + name, e);
            }
            // A probe on an empty file reaches here with got 0 and gets retry(0). A file already
            // complete at have equal to size passes on to finish or ok.
            if (pos + got < size) return retry(file.length(), length > 0);
            if (last) return finish(dir, bt);
            Result r = new Result();
            r.ok = true;
            return r;
        } catch (Refused e) {
            Result r = new Result();
            r.msg = Page.t(lang, e.key);
            String msg = r.msg;
            post(() -> listener.onError(msg));
            return r;
        }
    }

    /** Answers retry from have; the screen hears of it only when bytes were on their way. */
    private Result retry(long have, boolean tell) {
        Result r = new Result();
        r.retry = true;
        r.have = have;
        r.msg = Page.t(lang, "cut");
        if (tell) post(() -> listener.onError(r.msg));
        return r;
    }

    /**
     * busy is set before the install, so new uploads are refused until install's finally clears
     * it.
     */
    private Result finish(File dir, boolean bt) {
        busy = true;
        link.announce();
        post(() -> listener.onStatus(Page.t(lang, "installing")));
        // For the page, the install runs on the HTTP thread, and the reply waits for its result.
        if (!bt) return install(dir);
        // Over Bluetooth the install runs on its own thread, and its outcome goes out through
        // link.result; the caller gets ok with pending at once.
        new Thread(() -> {
            Result r = install(dir);
            link.result(r.ok, r.msg);
        }, "RomInbox-Install").start();
        Result r = new Result();
        r.ok = true;
        r.pending = true;
        return r;
    }

    private Result install(File dir) {
        Result r = new Result();
        try {
            File[] files = dir.listFiles();
            // A folder that cannot be listed gives an empty batch.
            List<File> batch = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
            // Sorts by path, so the batch order does not depend on listFiles order; for example
            // disc1.bin comes before disc1.cue.
            Collections.sort(batch);
            File rom = RomInboxConfig.install(batch, discDir, percent -> post(() ->
                    listener.onStatus(Page.t(lang, "installing") + " " + percent + "%")));
            r.ok = true;
            r.msg = Page.t(lang, "received");
            post(() -> listener.onFileReceived(rom));
        } catch (Refused e) {
            r.msg = Page.t(lang, e.key);
            post(() -> listener.onError(r.msg));
        } finally {
            delete(dir);
            busy = false;
            link.announce();
        }
        return r;
    }

    /**
     * Depth-first, so a folder is empty by the time it is deleted.
     */
    private static void delete(File file) {
        File[] inside = file.listFiles();
        if (inside != null) for (File f : inside) delete(f);
        file.delete();
    }

    private void post(Runnable r) { main.post(r); }

    // ---- Hotspot ----

    /** Starts the watch's own network, asking first for the permission it needs; or stops it. */
    public void toggleHotspot() {
        if (hotspot != null) {
            hotspot.close();
            hotspot = null;
            hotspotIp = null;
            listener.onHotspotOff();
            // Rechecks so the URL moves back to the Wi-Fi address, or to none.
            checkAddress();
            return;
        }
        String permission = hotspotPermission();
        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            // startHotspot follows from onRequestPermissionsResult once the user grants the
            // permission.
            activity.requestPermissions(new String[]{permission}, REQ_HOTSPOT);
            return;
        }
        startHotspot();
    }

    private static String hotspotPermission() {
        // From Android 13 (TIRAMISU) on, the local hotspot needs NEARBY_WIFI_DEVICES; earlier
        // releases need fine location.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.NEARBY_WIFI_DEVICES : Manifest.permission.ACCESS_FINE_LOCATION;
    }

    /**
     * The activity must forward its permission result here. Other request codes are ignored, and
     * an empty result counts as denied.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQ_HOTSPOT) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startHotspot();
        } else {
            listener.onError(Page.t(lang, "hotspotDenied"));
        }
    }

    @SuppressWarnings("MissingPermission")
    private void startHotspot() {
        WifiManager wifi = (WifiManager) activity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        try {
            // The callbacks run on the main handler, the same thread as checkAddress.
            wifi.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                    // If the inbox was stopped while the hotspot was starting, the reservation is
                    // released at once.
                    if (!running) {
                        reservation.close();
                        return;
                    }
                    hotspot = reservation;
                    SoftApConfiguration config = reservation.getSoftApConfiguration();
                    String ssid = config.getSsid();
                    String pass = config.getPassphrase();
                    // The QR holds the standard Wi-Fi join text, so a phone camera can join the
                    // watch's network.
                    listener.onHotspot(ssid, pass, qr("WIFI:T:WPA;S:" + wifiEsc(ssid) + ";P:"
                            + wifiEsc(pass) + ";;"));
                    // The hotspot's address is looked up only after it has started; checkAddress
                    // then moves the server URL onto it.
                    hotspotIp = hotspotAddress();
                    checkAddress();
                }

                @Override
                public void onStopped() {
                    hotspot = null;
                    hotspotIp = null;
                    listener.onHotspotOff();
                    checkAddress();
                }

                @Override
                public void onFailed(int reason) {
                    listener.onError(Page.t(lang, "hotspotFail"));
                }
            }, main);
        } catch (RuntimeException e) {
            Log.w(TAG, "hotspot", e);
            listener.onError(Page.t(lang, "hotspotFail"));
        }
    }

    /**
     * The IPv4 address of the hotspot's interface: the one named by the setting
     * "rominbox.hotspot", else the first up interface called ap*, swlan*, softap* or wlan*
     * that does not hold the Wi-Fi address.
     */
    private String hotspotAddress() {
        String named = System.getProperty("rominbox.hotspot");
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String n = nif.getName();
                boolean fits = named != null ? n.equals(named) : n.startsWith("ap")
                        || n.startsWith("swlan") || n.startsWith("softap") || n.startsWith("wlan");
                if (!fits || !nif.isUp()) continue;
                for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                    // Skipping the Wi-Fi address keeps the station's own wlan interface from being
                    // picked.
                    if (a instanceof Inet4Address && !a.getHostAddress().equals(wifiIp)) {
                        return a.getHostAddress();
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "hotspot address", e);
        }
        return null;
    }

    private static String wifiEsc(String s) {
        // Puts a backslash before \ ; , : and ", as the join text needs; "a;b" becomes "a\;b", and
        // null becomes "".
        return s == null ? "" : s.replaceAll("([\\\\;,:\"])", "\\\\$1");
    }

    // ---- Helpers ----

    /** The QR code of text as modules, true for dark. */
    static boolean[][] qr(String text) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // A one-module quiet zone around the code.
            hints.put(EncodeHintType.MARGIN, 1);
            // Width and height 0 give the smallest matrix, one cell per module.
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
            boolean[][] cells = new boolean[m.getHeight()][m.getWidth()];
            for (int y = 0; y < cells.length; y++) {
                // BitMatrix is read as (x, y) and stored as [y][x], so rows come first.
                for (int x = 0; x < cells[y].length; x++) cells[y][x] = m.get(x, y);
            }
            return cells;
        } catch (Exception e) {
            Log.w(TAG, "qr", e);
            return null;
        }
    }

    /** Escapes a string for a JSON string literal. */
    static String jesc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        return b.toString();
    }

    /** The decoded value of key in the path's query, null when absent. */
    static String queryParam(String path, String key) {
        if (path == null) return null;
        int q = path.indexOf('?');
        if (q < 0) return null;
        for (String pair : path.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            // A key without "=" matches with the value "".
            String k = eq < 0 ? pair : pair.substring(0, eq);
            if (k.equals(key)) {
                try {
                    // Returns the first match. URLDecoder also turns "+" into a space;
                    // "name=a%20b.bin" gives "a b.bin".
                    return URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), "UTF-8");
                } catch (IOException | IllegalArgumentException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** The name a received file is stored under: no folders, only plain characters. */
    static String safe(String name) {
        // Keeps only the part after the last / or \; "../x/Disc 1.bin" becomes "Disc 1.bin".
        String base = name == null ? "" : name.substring(Math.max(name.lastIndexOf('/'),
                name.lastIndexOf('\\')) + 1);
        // Other chars become "_" and leading dots and spaces are dropped; "a:b.cue" becomes
        // "a_b.cue", and ".." becomes empty and is then stored as "file".
        String clean = base.replaceAll("[^A-Za-z0-9 ._()\\-\\[\\]]", "_").replaceAll("^[. ]+", "");
        return clean.isEmpty() ? "file" : clean;
    }
}
