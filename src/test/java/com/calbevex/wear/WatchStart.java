/*
 * Runs the launcher activity in Robolectric as a round watch and plays the user and the system
 * around it until the time limit. After setting up the watch feature, two sensors and Wi-Fi, run()
 * loops in 50 ms steps. Each step advances the main looper, swaps to the game activity when one is
 * started and answers each new permission request. It also applies newly appended lines of
 * target/watch.in through act and saves a screenshot at most every two seconds.
 */
package com.calbevex.wear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * The host's part of starting the app: a round watch on this machine's Wi-Fi (loopback), the
 * launcher, and the main looper kept running. Not run by the plain test command:
 * mvn -q test -Dtest=WatchStart [-Dseconds=N] [-Dwifi=off] [-Dpermission=deny] [-Dphone=a.cue,a.bin]
 * Lines written to target/watch.in act on the screen: tap [x y], hold [x y].
 * The screen is written to target/screen.png every two seconds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi", shadows = HotspotShadow.class)
public class WatchStart {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // Zero or a negative value makes the loop below run until the process is stopped.
        long seconds = Long.getLong("seconds", 0);
        File input = new File("target/watch.in");
        // Starting from an empty file means commands left from an earlier run are not replayed,
        // since done counts lines from zero.
        input.delete();
        input.createNewFile();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_WATCH, true);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        if (!"off".equals(System.getProperty("wifi"))) Discs.wifiOn();
        System.setProperty("rominbox.hotspot", "lo");

        Activity current = Robolectric.buildActivity(MgsLauncherActivity.class).setup().get();
        System.out.println("watch: started " + current.getClass().getSimpleName()
                + (seconds > 0 ? " for " + seconds + " s" : " until stopped"));
        String phone = System.getProperty("phone");
        if (phone != null && !phone.isEmpty()) PhoneApp.play(phone.split(","));
        long end = System.currentTimeMillis() + seconds * 1000;
        // Zero makes the first pass take a screenshot at once, because the time since shot is then
        // far over 2000 ms.
        long shot = 0;
        int done = 0;
        // This is compared by reference below, so the same request object is answered once, while
        // a later request, even for the same permission, is answered again.
        Object answered = null;
        while (seconds <= 0 || System.currentTimeMillis() < end) {
            // idleFor moves the looper's simulated clock 50 ms and runs what falls due; the sleep
            // lets the same span of wall time pass, which is what the seconds limit measures.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            // Each started intent is taken off the shadow's queue here. Only one for
            // WearMGSActivity makes a new current activity; any other is dropped.
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(WearMGSActivity.class.getName())) {
                current = Robolectric.buildActivity(WearMGSActivity.class, next).setup().get();
                System.out.println("watch: started WearMGSActivity with " + next.getExtras());
            }
            Object asked = shadowOf(current).getLastRequestedPermission();
            if (asked != null && asked != answered) {
                answered = asked;
                answerPermission(current, shadowOf(current).getLastRequestedPermission().requestedPermissions[0]);
            }
            // The whole file is reread on every pass and done skips applied lines: with three
            // lines and done at 1, lines two and three run and done ends at 3.
            List<String> lines = Files.readAllLines(input.toPath());
            for (; done < lines.size(); done++) act(current, lines.get(done).trim().split("\\s+"));
            if (System.currentTimeMillis() - shot > 2000) {
                shot = System.currentTimeMillis();
                screenshot(current, new File("target/screen.png"));
            }
        }
        screenshot(current, new File("target/screen.png"));
    }

    /** Grants (or with -Dpermission=deny refuses) what the app asked for, as a user would. */
    private static void answerPermission(Activity activity, String permission) {
        boolean grant = !"deny".equals(System.getProperty("permission"));
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        System.out.println("watch: permission " + permission + (grant ? " granted" : " refused"));
        activity.onRequestPermissionsResult(request, new String[]{permission},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /**
     * Both tap and hold send a down and then an up at one point on the decor view. Coordinates
     * count only when both are given, so "tap 10" touches the centre. A non-number throws out of
     * run, and a blank line counts as an unknown command.
     */
    private static void act(Activity activity, String[] cmd) {
        View root = activity.getWindow().getDecorView();
        float x = cmd.length > 2 ? Float.parseFloat(cmd[1]) : root.getWidth() / 2f;
        float y = cmd.length > 2 ? Float.parseFloat(cmd[2]) : root.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        switch (cmd[0]) {
            case "tap":
            case "hold":
                root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                // A hold keeps the finger down for 900 ms of looper time against 60 for a tap, so
                // delayed callbacks such as a long-press check run before the up.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(cmd[0].equals("hold") ? 900 : 60));
                root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, x, y, 0));
                break;
            default:
                System.out.println("watch: unknown " + String.join(" ", cmd));
        }
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Before the first layout the view has zero width and no bitmap can be made, so nothing is
        // written.
        if (root.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
