package com.calbevex.wear;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Phone;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Plays the phone app over the Data Layer stand-in: HELLO, then each file on a channel. */
final class PhoneApp {
    final Phone phone = Wearable.phone("phone-1");

    PhoneApp() throws InterruptedException {
        while (phone.receive(0, TimeUnit.SECONDS) != null) {
            // what an earlier run left unread
        }
    }

    /** The watch's next reply on path, printing every message that comes. */
    String reply(String path) throws Exception {
        for (MessageEvent e; (e = phone.receive(30, TimeUnit.SECONDS)) != null; ) {
            String json = new String(e.getData(), StandardCharsets.UTF_8);
            System.out.println("phone: " + e.getPath() + " " + json);
            if (e.getPath().equals(path)) return json;
        }
        return null;
    }

    String hello() throws Exception {
        phone.sendMessage(RomLink.HELLO, new byte[0]);
        return reply(RomLink.STATE);
    }

    /** Opens a channel with bytes from..to of the file declared at pos from. */
    String channel(File f, long from, long to, String batch, boolean last, long offset, long total)
            throws Exception {
        byte[] all = Files.readAllBytes(f.toPath());
        phone.openChannel(RomLink.FILE + "?name=" + URLEncoder.encode(f.getName(), "UTF-8")
                + "&size=" + all.length + "&pos=" + from + "&batch=" + batch + "&last=" + (last ? 1 : 0)
                + "&offset=" + offset + "&total=" + total,
                new ByteArrayInputStream(Arrays.copyOfRange(all, (int) from, (int) to)));
        return reply(RomLink.RESULT);
    }

    /** Sends the files as one batch, going on from have on retry; the last reply. */
    String send(File... files) throws Exception {
        String batch = Long.toString(System.nanoTime(), 36);
        long total = 0, offset = 0;
        for (File f : files) total += f.length();
        String answer = null;
        for (int i = 0; i < files.length; i++) {
            long pos = 0;
            for (int tries = 0; tries < 10; tries++) {
                answer = channel(files[i], pos, files[i].length(), batch, i == files.length - 1, offset, total);
                if (answer == null || !answer.contains("\"retry\":true")) break;
                pos = Long.parseLong(answer.replaceAll(".*\"have\":(\\d+).*", "$1"));
            }
            if (answer == null || !answer.startsWith("{\"ok\":true")) return answer;
            offset += files[i].length();
        }
        return answer;
    }

    static void play(String[] paths) {
        new Thread(() -> {
            try {
                PhoneApp app = new PhoneApp();
                app.hello();
                File[] files = Arrays.stream(paths).map(File::new).toArray(File[]::new);
                System.out.println("phone: done " + app.send(files));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "PhoneApp").start();
    }
}
