/*
 * Plays the phone side of the Data Layer link against a launcher that has no disc. hello must
 * return the watch's state JSON. Files then go over channels that carry their place in a batch,
 * and the watch answers each one with a result message. One test sends a cue and a bin as one
 * batch and sees the game start; the other resends a cut channel from the byte count the watch
 * reports and has a disc for another game refused.
 */
package com.calbevex.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PhoneLinkTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<MgsLauncherActivity> launcher;
    private PhoneApp phone;

    @Before
    public void up() throws Exception {
        launcher = Robolectric.buildActivity(MgsLauncherActivity.class).setup();
        // PhoneApp's constructor drains any messages an earlier test left unread.
        phone = new PhoneApp();
    }

    @After
    public void down() {
        launcher.pause().stop().destroy();
    }

    @Test
    public void phoneSendsABatchAndTheGameStarts() throws Exception {
        // The state gives url null, busy false and multi true, with the accept list and the
        // escaped English hint from RomInboxConfig.
        assertEquals("{\"game\":\"" + RomInboxConfig.GAME + "\",\"url\":null,\"busy\":false,\"multi\":true,"
                + "\"accept\":\"" + RomInboxConfig.ACCEPT + "\",\"hint\":\"" + RomInbox.jesc(RomInboxConfig.hint("en"))
                + "\"}", phone.hello());
        File bin = Discs.raw(tmp.newFile("Disc 1.bin"), RomInboxConfig.DISC1_EXE, 24);
        File cue = Discs.cue(tmp.newFile("Disc 1.cue"), bin.getName());

        // A file that is not last in the batch is answered with next true and an empty message;
        // the cue goes at offset 0, and total covers both files.
        assertEquals("{\"ok\":true,\"next\":true,\"msg\":\"\"}",
                phone.channel(cue, 0, cue.length(), "p", false, 0, cue.length() + bin.length()));
        // The bin is last, at offset cue.length(), and its answer carries the received text.
        assertEquals("{\"ok\":true,\"msg\":\"" + Page.t("en", "received") + "\"}",
                phone.channel(bin, 0, bin.length(), "p", true, cue.length(), cue.length() + bin.length()));

        Discs.idle(100);
        RomTransferView screen = (RomTransferView) ((ViewGroup) launcher.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(RomTransferView.okText(), Discs.shown(screen, "status"));
        // The game starts after a delay, and a second of idling lets it happen.
        Discs.idle(1000);
        assertEquals(WearMGSActivity.class.getName(),
                shadowOf(launcher.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aShortChannelIsRetriedFromHaveAndAnotherGameIsRefused() throws Exception {
        phone.hello();
        File bin = Discs.raw(tmp.newFile("mgs1.bin"), RomInboxConfig.DISC1_EXE, 24);
        // A channel that ends after half the file is answered with retry and a have equal to that
        // half: 24 × 2352 / 2 = 28224 bytes.
        long half = bin.length() / 2;
        assertEquals("{\"ok\":false,\"retry\":true,\"have\":" + half + ",\"msg\":\"" + Page.t("en", "cut") + "\"}",
                phone.channel(bin, 0, half, "r", true, 0, bin.length()));
        // Sending the rest from half completes the file, and the installed copy has the full
        // length.
        assertTrue(phone.channel(bin, half, bin.length(), "r", true, 0, bin.length()).startsWith("{\"ok\":true"));
        File installed = new File(MgsLauncherActivity.discDir(launcher.get()), "mgs1.bin");
        assertEquals(bin.length(), Files.size(installed.toPath()));

        // An image that boots another executable is refused as the wrong game.
        File other = Discs.raw(tmp.newFile("other.bin"), "SLUS_000.01", 24);
        assertEquals("{\"ok\":false,\"msg\":\"" + Page.t("en", "wrongGame") + "\"}", phone.send(other));
    }
}
