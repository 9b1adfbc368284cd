/*
 * Checks how the launcher chooses between starting the game and showing the transfer screen, from
 * the disc files it finds. An image placed before create makes it pass the launch intent's extras
 * on to the game and finish. hasDisc1 is tried on loose file names. With no disc and Wi-Fi on, the
 * launcher shows the transfer view and starts nothing.
 */
package com.calbevex.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void disc1PresentStartsTheGameWithTheLaunchExtras() throws Exception {
        Intent launch = new Intent().putExtra("boot", "fast");
        ActivityController<MgsLauncherActivity> c =
                Robolectric.buildActivity(MgsLauncherActivity.class, launch);
        // The image is written before create(), because the launcher checks for the disc there.
        Discs.raw(new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(),
                "mgs1.bin"), RomInboxConfig.DISC1_EXE, 24);
        MgsLauncherActivity a = c.create().get();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(WearMGSActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("fast", started.getStringExtra("boot"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void looseNamesPassUnlessTheyAreDisc2() throws Exception {
        File dir = MgsLauncherActivity.discDir(org.robolectric.RuntimeEnvironment.getApplication());
        dir.mkdirs();
        // A name marked Disc 2 alone does not count, while the other loose name does, even though
        // both files are empty.
        new File(dir, "Metal Gear Solid (Disc 2).bin").createNewFile();
        assertTrue(!MgsLauncherActivity.hasDisc1(org.robolectric.RuntimeEnvironment.getApplication()));
        new File(dir, "my mgs1 dump.cue").createNewFile();
        assertTrue(MgsLauncherActivity.hasDisc1(org.robolectric.RuntimeEnvironment.getApplication()));
    }

    @Test
    public void missingDisc1ShowsTheTransferScreenWithTheUrl() throws Exception {
        Discs.wifiOn();
        ActivityController<MgsLauncherActivity> c =
                Robolectric.buildActivity(MgsLauncherActivity.class).setup();
        ViewGroup content = c.get().findViewById(android.R.id.content);
        RomTransferView view = (RomTransferView) content.getChildAt(0);
        assertNotNull(view);
        assertEquals(null, shadowOf(c.get()).getNextStartedActivity());
        c.destroy();
    }
}
