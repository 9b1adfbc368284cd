package com.calbevex.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.List;

/** The game screen as the launcher starts it, on a round watch, with the engine stand-in's log. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
public class GameTest {
    private static final int TRIANGLE = WearMGSTouchOverlay.BTN_MASK_TRIANGLE;
    private static final int SQUARE = WearMGSTouchOverlay.BTN_MASK_SQUARE;

    /**
     * Replaced by start(), so tests that restart the activity work with the new one and its
     * overlay.
     */
    private ActivityController<WearMGSActivity> game;
    private WearMGSTouchOverlay overlay;
    /**
     * Half the overlay width after layout: both the centre and the unit radius for at(). If the
     * overlay were 454 px wide, m would be 227 and at(0.8f) would be 408.6.
     */
    private float m;

    @Before
    public void up() {
        Context app = RuntimeEnvironment.getApplication();
        // The activity reads this feature when it starts, as the phone test shows by turning it
        // off and restarting.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The shadow sensor manager has no sensors of its own; these give the activity a gyroscope
        // and an accelerometer to find.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start();
        // The engine stand-in keeps its state between tests: start each one from nothing.
        WearMGSTouchOverlay.nativeSetTouchButtons(0);
        WearMGSTouchOverlay.nativeSetScreenMode(0);
        ShadowLog.clear();
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible, so the overlay is
        // laid out before m is read.
        game = Robolectric.buildActivity(WearMGSActivity.class, new Intent()).setup();
        ViewGroup content = game.get().findViewById(android.R.id.content);
        // The overlay is the content view's last child, drawn over the rest.
        overlay = (WearMGSTouchOverlay) content.getChildAt(content.getChildCount() - 1);
        m = overlay.getWidth() / 2f;
    }

    /** The last value the engine stand-in logged for what (buttons, analog, walk, look, mode). */
    private static String engine(String what) {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("calbevex")) {
            // Messages look like "analog 1 127 0"; the name and its space are cut off, and the
            // last match wins.
            if (item.msg.startsWith(what + " ")) last = item.msg.substring(what.length() + 1);
        }
        return last;
    }

    private static int buttons() {
        String b = engine("buttons");
        // No buttons message yet counts as nothing pressed.
        return b == null ? 0 : Integer.parseInt(b);
    }

    private void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
        // Pointer ids follow the order of the pairs: 0 for the first pair, 1 for the second.
        for (int i = 0; i < n; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same; for POINTER_DOWN and POINTER_UP the action itself
        // carries the pointer index.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, p, c, 0, 0, 1f, 1f, 0, 0, 0, 0));
    }

    /** A point of the round layout, in units of the half-size from the centre. */
    private float at(float f) { return m + f * m; }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void gameStartsPortraitAwakeRoundWithTheOverlay() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.get().getRequestedOrientation());
        assertTrue((game.get().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The wake lock is held only while the activity is resumed: pause releases it and resume
        // takes it again.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        game.pause();
        assertFalse(lock.isHeld());
        game.resume();
        assertTrue(lock.isHeld());
        ShadowLog.clear();
        start();
        assertEquals("1", engine("round"));
        // Two children: the overlay on top of one other view.
        assertEquals(2, ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void aPhoneTurnsSidewaysAndOpensTheMenuWithItsButton() {
        // With the watch feature off, a restart makes the activity treat the device as a phone.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_WATCH, false);
        start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.get().getRequestedOrientation());
        float w = overlay.getWidth(), h = overlay.getHeight();
        // The tap goes to the horizontal centre, 2% of the shorter side plus 1.6 radii down; the
        // radius is 4.5% of the smaller of the height and a 16:9 width. For a 320 × 240 overlay,
        // min(240, 180) × 0.045 = 8.1, so y = 4.8 + 12.96 = 17.76.
        float menuR = Math.min(h, 9f * w / 16f) * 0.075f * 0.6f;
        tap(w / 2f, Math.min(w, h) * 0.02f + menuR * 1.6f);
        assertEquals(true, field("menuOpen"));
    }

    @Test
    public void buttonsAndStickReachTheEngine() {
        // Positions are in half-size units: circle is 0.8 right of the centre and 0.17 below it.
        float[] circle = {at(0.80f), at(0.17f)}, cross = {at(0.57f), at(0.55f)};
        touch(MotionEvent.ACTION_DOWN, circle);
        assertEquals(WearMGSTouchOverlay.BTN_MASK_CIRCLE, buttons());
        // Sliding the same finger onto cross swaps circle for cross without a lift.
        touch(MotionEvent.ACTION_MOVE, cross);
        assertEquals(WearMGSTouchOverlay.BTN_MASK_CROSS, buttons());
        touch(MotionEvent.ACTION_UP, cross);
        assertEquals(0, buttons());
        // L2, R2, START and SELECT are each pressed alone and released before the next one.
        float[][] others = {{at(-0.58f), at(-0.58f)}, {at(0.58f), at(-0.58f)}, {at(0.2f), at(-0.8f)},
                {at(-0.2f), at(-0.8f)}};
        int[] bits = {WearMGSTouchOverlay.BTN_MASK_L2, WearMGSTouchOverlay.BTN_MASK_R2,
                WearMGSTouchOverlay.BTN_MASK_START, WearMGSTouchOverlay.BTN_MASK_SELECT};
        for (int i = 0; i < others.length; i++) {
            touch(MotionEvent.ACTION_DOWN, others[i]);
            assertEquals(bits[i], buttons());
            touch(MotionEvent.ACTION_UP, others[i]);
        }
        // A finger on the left becomes the stick: one whole unit right of where it landed gives
        // full deflection, 127 on x.
        touch(MotionEvent.ACTION_DOWN, at(-0.6f), at(0.1f));
        touch(MotionEvent.ACTION_MOVE, at(0.4f), at(0.1f));
        assertEquals("1 127 0", engine("analog"));
        // Measured from where the finger landed, 0.15 half-sizes down logs 64 on y.
        touch(MotionEvent.ACTION_MOVE, at(-0.6f), at(0.1f) + 0.15f * m);
        assertEquals("1 0 64", engine("analog"));
        touch(MotionEvent.ACTION_UP, at(-0.6f), at(0.1f));
        assertEquals("0 0 0", engine("analog"));
        // The system cancels a gesture of two fingers: both let go.
        touch(MotionEvent.ACTION_DOWN, circle);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                circle[0], circle[1], at(-0.6f), at(0.1f));
        // The cancel lists both pointers, and both buttons and stick must come back to rest.
        touch(MotionEvent.ACTION_CANCEL, circle[0], circle[1], at(-0.6f), at(0.1f));
        assertEquals(0, buttons());
        assertEquals("0 0 0", engine("analog"));
    }

    @Test
    public void twoFingerTripleTapPulsesStart() {
        // Each round puts a second finger down beside the first and then lifts; the third
        // two-finger tap sets START.
        for (int i = 0; i < 3; i++) {
            touch(MotionEvent.ACTION_DOWN, at(0.3f), at(0.2f));
            touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    at(0.3f), at(0.2f), at(0.3f), at(0f));
            touch(MotionEvent.ACTION_UP, at(0.3f), at(0.2f));
        }
        assertEquals(WearMGSTouchOverlay.BTN_MASK_START, buttons());
        // START is only a pulse: 300 ms of idling releases it.
        Discs.idle(300);
        assertEquals(0, buttons());
    }

    @Test
    public void triangleTogglesFirstPersonWalkAndLook() {
        float[] triangle = {at(0f), at(0.70f)}, square = {at(0.78f), at(-0.21f)};
        // A tap on triangle latches it: TRIANGLE stays set after the lift and turns first-person
        // mode on.
        tap(triangle[0], triangle[1]);
        assertEquals(TRIANGLE, buttons());
        touch(MotionEvent.ACTION_DOWN, square);
        // Square replaces triangle while held, and triangle comes back on release.
        assertEquals(SQUARE, buttons());
        touch(MotionEvent.ACTION_UP, square);
        assertEquals(TRIANGLE, buttons());
        touch(MotionEvent.ACTION_DOWN, at(-0.6f), at(0f));
        // In this mode the left finger walks: 0.3 half-sizes up logs x 0.00 and y -1.00.
        touch(MotionEvent.ACTION_MOVE, at(-0.6f), at(-0.3f));
        assertEquals("0.00 -1.00", engine("walk"));
        touch(MotionEvent.ACTION_UP, at(-0.6f), at(-0.3f));
        touch(MotionEvent.ACTION_DOWN, at(0.3f), at(0f));
        // Sleeping moves the clock 20 ms, so the move is later than its down; the right finger
        // then drives the stick, with 0.2 units right giving 127.
        SystemClock.sleep(20);
        touch(MotionEvent.ACTION_MOVE, at(0.5f), at(0f));
        assertEquals("1 127 0", engine("analog"));
        touch(MotionEvent.ACTION_UP, at(0.5f), at(0f));
        // A second tap on triangle leaves first-person mode and clears the buttons.
        tap(triangle[0], triangle[1]);
        assertEquals(0, buttons());
        assertFalse(overlay.isFpsModeToggled());
    }

    @Test
    public void firstPersonTurnsOffWhenTheGameLeavesIt() {
        tap(at(0f), at(0.70f));
        Discs.idle(1200);
        WearMGSTouchOverlay.nativeSetTouchButtons(0); // the game left first person
        Discs.idle(700);
        assertFalse(overlay.isFpsModeToggled());
        assertEquals(0, buttons());
    }

    private Object field(String name) {
        try {
            return Discs.shown(overlay, name);
        } catch (Exception e) {
            // Turns a reflection failure into a test failure, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    private void menuRow(int i) {
        // Four rows of 0.24 half-sizes with three gaps of 0.05 make a 1.11 block centred on m; row
        // i's centre is the block's top plus i strides of 0.29 plus half a row. Row 0 sits at
        // 0.565 m, row 3 at 1.435 m.
        float rowH = m * 0.24f, gap = m * 0.05f, block = 4 * rowH + 3 * gap;
        float y = m - block / 2f + i * (rowH + gap) + rowH / 2f;
        tap(m, y);
    }

    private void swipeUp() {
        // A drag up from near the bottom edge, from 0.92 to 0.5, opens the menu before any lift.
        touch(MotionEvent.ACTION_DOWN, at(0f), at(0.92f));
        touch(MotionEvent.ACTION_MOVE, at(0f), at(0.5f));
        assertEquals(true, field("menuOpen"));
    }

    @Test
    public void menuSetsPictureAndGyroAndRemembersThem() {
        swipeUp();
        // Row 0 sets screen mode 1, row 1 turns the gyro off and row 3 closes the menu.
        menuRow(0);
        assertEquals("1", engine("mode"));
        menuRow(1);
        assertFalse(game.get().gyroEnabled());
        menuRow(3);
        assertEquals(false, field("menuOpen"));
        game.pause().stop().destroy();
        WearMGSTouchOverlay.nativeSetScreenMode(0);
        start();
        assertEquals(1, WearMGSTouchOverlay.nativeGetScreenMode());
        assertFalse(game.get().gyroEnabled());
        swipeUp();
        menuRow(1);
        assertTrue(game.get().gyroEnabled());
        // Row 2 also closes the menu, and 150 ms later START is down.
        menuRow(2);
        assertEquals(false, field("menuOpen"));
        Discs.idle(150);
        assertEquals(WearMGSTouchOverlay.BTN_MASK_START, buttons());
    }

    private void gyro(float rate, int samples) {
        Sensor g = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        for (int i = 1; i <= samples; i++) {
            // Timestamps step by 10,000,000 ns, 10 ms a sample, and only the z value turns, at
            // rate.
            game.get().onSensorChanged(SensorEventBuilder.newBuilder().setSensor(g)
                    .setValues(new float[]{0f, 0f, rate}).setTimestamp(i * 10_000_000L).build());
        }
    }

    @Test
    public void gyroAimsInFirstPersonOnlyWhenOn() {
        tap(at(0f), at(0.70f));
        // A look finger that a two-finger tap joins no longer holds the aim once both let go.
        touch(MotionEvent.ACTION_DOWN, at(0.3f), at(0f));
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                at(0.3f), at(0f), at(0.3f), at(0.3f));
        touch(MotionEvent.ACTION_POINTER_UP, at(0.3f), at(0f), at(0.3f), at(0.3f));
        touch(MotionEvent.ACTION_UP, at(0.3f), at(0.3f));
        // Clearing the log here leaves only what the gyro samples cause.
        ShadowLog.clear();
        gyro(2f, 20);
        String aim = engine("analog");
        // Twenty samples at rate 2 on z push the aim to full deflection, x = -127.
        assertTrue(aim, aim != null && aim.startsWith("1 -127"));
        // With the gyro off, the same samples log no analog value at all.
        game.get().setGyroEnabled(false);
        ShadowLog.clear();
        gyro(2f, 20);
        assertEquals(null, engine("analog"));
    }

    @Test
    public void crownAndBackPulseButtons() {
        // The crown's direction picks the mask: -1 gives 32 and +1 gives 128, each released by 100
        // ms of idling before the next.
        game.get().onGenericMotionEvent(Crown.scroll(-1f));
        assertEquals(32, buttons());
        Discs.idle(100);
        game.get().onGenericMotionEvent(Crown.scroll(1f));
        assertEquals(128, buttons());
        Discs.idle(100);
        // A back key press and release pulses 8, onBackPressed does not finish the activity, and
        // 250 ms of idling releases everything.
        game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(8, buttons());
        game.get().onBackPressed();
        assertFalse(game.get().isFinishing());
        Discs.idle(250);
        assertEquals(0, buttons());
    }
}
