/*
 * Covers the .chd path end to end. The first test converts a raw image to .chd with the external
 * chdman tool, uploads it to a running launcher's inbox, and checks that the installed mgs1.bin
 * matches the source byte for byte. The second test hands a zero-filled .chd straight to
 * RomInboxConfig.install. It expects a "chdFail" refusal, no .bin left behind and no progress
 * reported.
 */
package com.calbevex.wear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChdTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aChdUploadInstallsTheRawImage() throws Exception {
        File bin = Discs.raw(tmp.newFile("disc1.bin"), RomInboxConfig.DISC1_EXE, 100);
        File cue = Discs.cue(tmp.newFile("disc1.cue"), bin.getName());
        File chd = new File(tmp.getRoot(), "disc1.chd");
        // chdman must be on the PATH; its output goes to the test log, and a non-zero exit fails
        // the test.
        Process p = new ProcessBuilder("chdman", "createcd", "-i", cue.getPath(), "-o", chd.getPath())
                .redirectErrorStream(true).start();
        p.getInputStream().transferTo(System.out);
        assertEquals(0, p.waitFor());
        // Wi-Fi must report an address, or checkAddress opens no server for Discs.url to reach.
        Discs.wifiOn();
        ActivityController<MgsLauncherActivity> launcher =
                Robolectric.buildActivity(MgsLauncherActivity.class).setup();

        String answer = Discs.send(Discs.url(), "chd", chd);

        // A single-file upload is also the last one, so the answer carries the "received" sentence
        // and no "next".
        assertEquals("{\"ok\":true,\"msg\":\"" + Page.t("en", "received") + "\"}", answer);
        File mgs1 = new File(MgsLauncherActivity.discDir(launcher.get()), "mgs1.bin");
        assertArrayEquals(Files.readAllBytes(bin.toPath()), Files.readAllBytes(mgs1.toPath()));
        launcher.destroy();
    }

    @Test
    public void aDamagedChdIsRefusedAndLeavesNoBin() throws Exception {
        File chd = tmp.newFile("broken.chd");
        // 50,000 zero bytes, which RomInboxConfig.install must reject.
        Files.write(chd.toPath(), new byte[50_000]);
        List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
        try {
            RomInboxConfig.install(List.of(chd), tmp.newFolder("discs"), progress::add);
            throw new AssertionError("installed");
        } catch (RomInbox.Refused e) {
            assertEquals("chdFail", e.key);
        }
        assertFalse(new File(tmp.getRoot(), "broken.bin").exists());
        // The refusal comes before any progress is reported.
        assertTrue(progress.isEmpty());
    }
}
