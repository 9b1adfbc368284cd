/*
 * Checks the Wi-Fi upload path end to end: each test turns Wi-Fi on, starts the launcher, takes
 * the RomTransferView it shows and posts files to the page URL through Discs. Tests compare the
 * JSON answer, the status on screen and what lands in the disc folder. They cover a cue and bin
 * install, each refusal, an oversize file in Portuguese and a resumed upload.
 */
package com.calbevex.wear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WifiUploadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<MgsLauncherActivity> launcher;
    private RomTransferView screen;
    private String url;

    @Before
    public void up() throws Exception {
        Discs.wifiOn();
        launcher = Robolectric.buildActivity(MgsLauncherActivity.class).setup();
        // Relies on the transfer view being the first child of the content frame; anything else
        // fails this cast.
        screen = (RomTransferView) ((ViewGroup) launcher.get().findViewById(android.R.id.content)).getChildAt(0);
        url = Discs.url();
    }

    @After
    public void down() {
        // The default locale is JVM-wide and one test sets Portuguese, so it is put back before
        // the next test.
        Locale.setDefault(Locale.US);
        launcher.pause().stop().destroy();
    }

    private File disc(String name, String exe) throws Exception {
        return Discs.raw(tmp.newFile(name), exe, 24);
    }

    /**
     * A refusal must reach both ends: the sender gets ok false with the English text JSON-escaped,
     * and after a short idle the watch shows the same text in the error colour.
     */
    private void refused(String key, String answer) throws Exception {
        assertEquals("{\"ok\":false,\"msg\":\"" + RomInbox.jesc(Page.t("en", key)) + "\"}", answer);
        Discs.idle(100);
        assertEquals(Page.t("en", key), Discs.shown(screen, "status"));
        assertEquals(RomTransferView.ERR, Discs.shown(screen, "statusColor"));
    }

    @Test
    public void cueAndBinInstallDisc1AndStartTheGame() throws Exception {
        String page = Discs.read(new URL(url).openStream());
        assertTrue(page.contains(RomInboxConfig.hint("en")));
        assertTrue(page.contains("accept=\"" + RomInboxConfig.ACCEPT + "\" multiple"));
        File bin = disc("Metal Gear Solid (USA) (Disc 1).bin", RomInboxConfig.DISC1_EXE);
        File cue = Discs.cue(tmp.newFile("Metal Gear Solid (USA) (Disc 1).cue"), bin.getName());

        String answer = Discs.send(url, "b1", cue, bin);

        assertEquals("{\"ok\":true,\"msg\":\"" + Page.t("en", "received") + "\"}", answer);
        Discs.idle(100);
        assertEquals(RomTransferView.okText(), Discs.shown(screen, "status"));
        // After a further second the bin has been copied byte for byte as mgs1.bin and the game
        // activity has been started.
        Discs.idle(1000);
        File mgs1 = new File(MgsLauncherActivity.discDir(launcher.get()), "mgs1.bin");
        assertArrayEquals(Files.readAllBytes(bin.toPath()), Files.readAllBytes(mgs1.toPath()));
        Intent game = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(WearMGSActivity.class.getName(), game.getComponent().getClassName());
    }

    @Test
    public void eachRefusalReachesTheSenderAndTheWatch() throws Exception {
        refused("notRom", Discs.send(url, "z", Discs.cue(tmp.newFile("disc.zip"), "x")));
        File iso = tmp.newFile("disc.iso");
        // Makes a 40-sector image of 2048-byte sectors with an ISO 9660 volume descriptor at
        // sector 16, byte 32768: a plain ISO rather than a raw disc, which must be refused as
        // isoNotRaw.
        try (RandomAccessFile f = new RandomAccessFile(iso, "rw")) {
            f.setLength(40 * 2048);
            f.seek(16 * 2048);
            f.write(new byte[]{1, 'C', 'D', '0', '0', '1'});
        }
        refused("isoNotRaw", Discs.send(url, "i", iso));
        refused("cueAlone", Discs.send(url, "c", Discs.cue(tmp.newFile("a.cue"), "a.bin")));
        refused("wrongGame", Discs.send(url, "w", disc("other.bin", "SLUS_000.01")));
        refused("needDisc1", Discs.send(url, "d", disc("mgs2.bin", RomInboxConfig.DISC2_EXE)));
        refused("notRom", Discs.send(url, "e", tmp.newFile("empty.bin")));
    }

    @Test
    public void inboxRefusesOversizeFilesAndSpeaksPortuguese() throws Exception {
        Locale.setDefault(new Locale("pt", "BR"));
        // Calls the inbox directly with an empty stream but a declared size one byte over
        // MAX_UPLOAD, so tooBig can only come from that size.
        RomInbox inbox = new RomInbox(launcher.get(), tmp.getRoot(), screen.listener(null));
        RomInbox.Result r = inbox.accept(new ByteArrayInputStream(new byte[0]), 0,
                RomInboxConfig.MAX_UPLOAD + 1, 0, "big.bin", "b", true, 0, 0, false);
        assertEquals("{\"ok\":false,\"msg\":\"" + Page.t("pt", "tooBig") + "\"}", r.json());
        assertEquals("Arquivo grande demais.", r.msg);
    }

    @Test
    public void aCutUploadResumesFromWhatTheWatchHas() throws Exception {
        File bin = disc("mgs_disc1.bin", RomInboxConfig.DISC1_EXE);
        long half = bin.length() / 2;

        // Sends only the first half while declaring the full length; the watch answers retry with
        // have equal to half, so for a 2000-byte file have is 1000.
        String cut = Discs.post(url, bin, bin.getName(), 0, half, "r", true, 0, bin.length());
        assertEquals("{\"ok\":false,\"retry\":true,\"have\":" + half + ",\"msg\":\""
                + Page.t("en", "cut") + "\"}", cut);
        // A post of no bytes from offset 0 asks again and gets the same have, showing the partial
        // copy was kept.
        String again = Discs.post(url, bin, bin.getName(), 0, 0, "r", true, 0, bin.length());
        assertTrue(again, again.contains("\"have\":" + half));
        // The rest goes from offset half; the finished disc matches the source only if both parts
        // joined in place.
        String rest = Discs.post(url, bin, bin.getName(), half, bin.length() - half, "r", true, 0,
                bin.length());

        assertEquals("{\"ok\":true,\"msg\":\"" + Page.t("en", "received") + "\"}", rest);
        File mgs1 = new File(MgsLauncherActivity.discDir(launcher.get()), "mgs1.bin");
        assertArrayEquals(Files.readAllBytes(bin.toPath()), Files.readAllBytes(mgs1.toPath()));
    }
}
