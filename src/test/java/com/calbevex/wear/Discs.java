/*
 * Builds test fixtures and drives the app from outside. raw writes a small raw CD image in
 * 2352-byte sectors carrying an ISO 9660 volume descriptor, a root directory and a SYSTEM.CNF that
 * names a boot executable, and cue writes a cue sheet to match. post and send replay the upload
 * page's HTTP protocol: an empty probe first, then a resend from the byte count a retry answer
 * reports. The remaining helpers reach into Robolectric's shadows, main looper, log and private
 * fields so tests can set up Wi-Fi and read back what the app reported.
 */
package com.calbevex.wear;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Test helpers: raw disc images, the watch's Wi-Fi, and the upload page's requests. */
final class Discs {
    private Discs() {}

    /** A raw 2352-byte-sector image whose SYSTEM.CNF boots exe. */
    static File raw(File file, String exe, int sectors) throws Exception {
        file.getParentFile().mkdirs();
        // Mode rw creates the file if needed, and setLength(0) drops anything it held, so the
        // image is exactly sectors × 2352 bytes, e.g. 24 × 2352 = 56448.
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.setLength(0);
            for (int s = 0; s < sectors; s++) {
                byte[] sector = new byte[2352];
                // Bytes 1 to 10 at 0xff between the zero bytes 0 and 11 form the 12-byte sync
                // pattern of a raw CD sector; byte 15 is the mode byte, 2.
                for (int k = 1; k <= 10; k++) sector[k] = (byte) 0xff;
                sector[15] = 2;
                // The 2048 user-data bytes from offset 24 get a filler that differs by sector and
                // position; sectors 16, 20 and 21 are overwritten afterwards.
                for (int k = 24; k < 2072; k++) sector[k] = (byte) (s * 7 + k);
                f.write(sector);
            }
            byte[] pvd = new byte[2048];
            pvd[0] = 1;
            System.arraycopy("CD001".getBytes(StandardCharsets.US_ASCII), 0, pvd, 1, 5);
            // The root directory record starts at 156 in the primary volume descriptor; its extent
            // (+2) points at sector 20 and its length (+10) is one 2048-byte block.
            le32(pvd, 156 + 2, 20);
            le32(pvd, 156 + 10, 2048);
            // ISO 9660 places the primary volume descriptor at logical sector 16.
            data(f, 16, pvd);
            byte[] root = new byte[2048];
            byte[] name = "SYSTEM.CNF;1".getBytes(StandardCharsets.US_ASCII);
            // The record length is 33 header bytes plus the 12-byte name plus one pad byte, 46, an
            // even size; the extent at +2 points the file at sector 21.
            root[0] = (byte) (33 + name.length + 1);
            le32(root, 2, 21);
            root[32] = (byte) name.length;
            System.arraycopy(name, 0, root, 33, name.length);
            data(f, 20, root);
            byte[] cnf = new byte[2048];
            byte[] text = ("BOOT = cdrom:\\" + exe + ";1\r\nTCB = 4\r\n").getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(text, 0, cnf, 0, text.length);
            data(f, 21, cnf);
        }
        return file;
    }

    /**
     * User data follows 24 bytes of sync, header and subheader, so sector 16 starts at 16 × 2352 +
     * 24 = 37656; writing past the end extends the file.
     */
    private static void data(RandomAccessFile f, int sector, byte[] bytes) throws Exception {
        f.seek(sector * 2352L + 24);
        f.write(bytes);
    }

    /**
     * Stores the four little-endian bytes of v, e.g. 2048 becomes 00 08 00 00.
     */
    private static void le32(byte[] b, int at, int v) {
        for (int k = 0; k < 4; k++) b[at + k] = (byte) (v >> (8 * k));
    }

    /**
     * The cue sheet names bin relative to itself, with one Mode 2 track of 2352-byte sectors to
     * match raw.
     */
    static File cue(File file, String bin) throws Exception {
        java.nio.file.Files.write(file.toPath(), ("FILE \"" + bin + "\" BINARY\r\n  TRACK 01 MODE2/2352\r\n"
                + "    INDEX 01 00:00:00\r\n").getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    /** Joins the watch to Wi-Fi on this machine's loopback address. */
    static void wifiOn() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
    }

    /** One request as the upload page makes it; the body is the file's bytes from pos (none for a probe). */
    static String post(String url, File file, String name, long pos, long length, String batch,
                       boolean last, long offset, long total) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + "upload?name="
                + URLEncoder.encode(name, "UTF-8") + "&size=" + file.length() + "&pos=" + pos
                + "&batch=" + batch + "&last=" + (last ? 1 : 0) + "&offset=" + offset
                + "&total=" + total).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // With length 0 this sends an empty body, which is the probe.
        c.setFixedLengthStreamingMode(length);
        try (OutputStream out = c.getOutputStream();
             RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(pos);
            // The body is read whole into memory from pos, so length must fit an int.
            byte[] buf = new byte[(int) length];
            in.readFully(buf);
            out.write(buf);
        }
        // HttpURLConnection throws here for a status of 400 or above instead of returning the
        // body.
        return read(c.getInputStream());
    }

    /** Sends each file as the page does: a probe, then the rest from have. */
    static String send(String url, String batch, File... files) throws Exception {
        // offset is the sum of the earlier files' lengths and total covers all of them: for files
        // of 100 and 200 bytes, the second goes with offset 100 of total 300.
        long total = 0, offset = 0;
        for (File f : files) total += f.length();
        String answer = null;
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            boolean last = i == files.length - 1;
            answer = post(url, f, f.getName(), 0, 0, batch, last, offset, total);
            if (answer.contains("\"retry\":true")) {
                // The regex keeps only the digits after "have":, so an answer with have 512 makes
                // the second post carry bytes 512 to the end.
                long have = Long.parseLong(answer.replaceAll(".*\"have\":(\\d+).*", "$1"));
                answer = post(url, f, f.getName(), have, f.length() - have, batch, last, offset, total);
            }
            // The first answer that is not ok ends the loop and is returned; with no files the
            // result is null.
            if (!answer.startsWith("{\"ok\":true")) return answer;
            offset += f.length();
        }
        return answer;
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        in.transferTo(b);
        return b.toString("UTF-8");
    }

    /** Lets the main looper run posted work for a while. */
    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due, so delayed posts
        // happen without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The upload URL the inbox last reported. */
    static String url() {
        String url = null;
        for (org.robolectric.shadows.ShadowLog.LogItem item
                : org.robolectric.shadows.ShadowLog.getLogsForTag("RomInbox")) {
            // The last url message wins; the result is null if the inbox logged none.
            if (item.msg.startsWith("url ")) url = item.msg.substring(4);
        }
        return url;
    }

    /** A private field of the screen, as the tests read what it shows. */
    static Object shown(Object view, String field) throws Exception {
        // getDeclaredField looks only at the view's own runtime class, not its superclasses.
        java.lang.reflect.Field f = view.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(view);
    }
}
