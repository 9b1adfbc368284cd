/*
 * Draws a touch gamepad over the game and turns touches into button bits, analog stick values and
 * first-person walk and look values, which it sends to native methods. onTouchEvent handles an
 * open menu first, then two-finger gestures. Other touches go through the down, move and up
 * handlers, which give each finger one role: bottom-edge menu swipe, button, look finger or
 * floating stick. Button bits from fingers and from timed pulses are merged in syncNativeButtons.
 * The analog output is shared among the stick, touch look and gyro aim, with rules about which one
 * wins. From attach to detach, a 200 ms poll reads the native game state to refresh icons and to
 * switch first person off when the game has left it.
 */
package com.calbevex.wear;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Touch controls overlay for the watch: face buttons, shoulders, START/SELECT,
 * a floating analog stick, first-person look and an in-overlay menu.
 *
 * Anything not drawn is click-through.
 */
public class WearMGSTouchOverlay extends View {

    /**
     * Taken from the Context in the constructor only when the Context implements it; otherwise
     * host stays null and every host call is skipped.
     */
    public interface Host {
        /** Whether gyro aim is currently enabled. */
        boolean gyroEnabled();

        /** Persist the gyro aim setting. */
        void setGyroEnabled(boolean on);

        /** The first-person toggle changed. */
        void onFpsModeToggled(boolean on);
    }

    // ---- Native interop ----
    public static native void nativeSetFirstPersonLook(float hx, float vy);
    /**
     * Reached through setWalk, with each axis a fraction of stickReach in -1..1, or 0 inside the
     * WALK_DEAD zone.
     */
    public static native void nativeSetFirstPersonWalk(float hx, float vy);

    /**
     * Bits of the button word passed to nativeSetTouchButtons. Each button owns one distinct bit
     * between 0 and 15, so masks combine with | and are tested with &.
     */
    public static final int BTN_MASK_L1 = 1 << 10;
    public static final int BTN_MASK_R1 = 1 << 11;
    public static final int BTN_MASK_L2 = 1 << 8;
    public static final int BTN_MASK_R2 = 1 << 9;
    public static final int BTN_MASK_L3 = 1 << 1;
    public static final int BTN_MASK_R3 = 1 << 2;
    public static final int BTN_MASK_TRIANGLE = 1 << 12;
    public static final int BTN_MASK_CIRCLE = 1 << 13;
    public static final int BTN_MASK_CROSS = 1 << 14;
    public static final int BTN_MASK_SQUARE = 1 << 15;
    public static final int BTN_MASK_SELECT = 1;
    public static final int BTN_MASK_START = 1 << 3;
    public static final int BTN_MASK_DOWN = 1 << 6;
    public static final int BTN_MASK_LEFT = 1 << 7;
    public static final int BTN_MASK_RIGHT = 1 << 5;
    public static final int BTN_MASK_UP = 1 << 4;

    // ---- Layout ----
    private static final int C_TRIANGLE = 0;
    /**
     * Control indices into cx, cy, cr, MASKS and SYMBOL_COLOURS. The four face buttons are 0 to 3,
     * so tests like i <= C_SQUARE pick exactly them.
     */
    private static final int C_CIRCLE = 1;
    private static final int C_CROSS = 2;
    private static final int C_SQUARE = 3;
    private static final int C_L = 4;
    private static final int C_R = 5;
    private static final int C_START = 6;
    private static final int C_SELECT = 7;
    private static final int C_MENU = 8;
    /**
     * Length of the per-control arrays and the bound of the draw loop.
     */
    private static final int C_COUNT = 9;

    /**
     * Button bits by control index. The shoulder controls send L2 and R2, and C_MENU maps to 0, so
     * it never presses or lights anything. The triangle entry is never stored for a finger,
     * because tapping triangle toggles first person and sliding onto it is refused.
     */
    private static final int[] MASKS = {
            BTN_MASK_TRIANGLE, BTN_MASK_CIRCLE, BTN_MASK_CROSS, BTN_MASK_SQUARE,
            BTN_MASK_L2, BTN_MASK_R2, BTN_MASK_START, BTN_MASK_SELECT, 0,
    };

    /** Colour of the symbol drawn beside each face button. */
    private static final int[] SYMBOL_COLOURS = {
            Color.rgb(46, 213, 115),    // 0 triangle — green
            Color.rgb(255, 71, 87),     // 1 circle — red
            Color.rgb(91, 134, 229),    // 2 cross — blue
            Color.rgb(243, 104, 224),   // 3 square — pink
    };

    /**
     * Both a threshold and a pulse size on the 0..127 analog scale used by setTouchLook.
     */
    private static final int LOOK_PULSE = 80;
    /**
     * Stick deflection, as a fraction of stickReach, below which walk output is sent as zero.
     */
    private static final float WALK_DEAD = 0.15f;

    /**
     * Bits of nativeGetGameState: STATE_ARMED selects the square icon, and STATE_FIRST_PERSON is
     * watched by pollState.
     */
    private static final int STATE_ARMED = 1;
    private static final int STATE_FIRST_PERSON = 2;

    /**
     * A two-finger tap counts only if the fingers lift within 350 ms of landing, and it must come
     * within 650 ms of the previous tap for the count to carry on toward three.
     */
    private static final long TWO_FINGER_MULTI_TAP_WINDOW_MS = 650L;
    private static final long TWO_FINGER_TAP_MAX_HOLD_MS = 350L;

    // ---- State ----
    public static boolean SHOW_CONTROLS_FOR_PRINT = false;
    /**
     * Stores the screen mode under "screen_mode"; the constructor reads it and a menu tap on the
     * picture row writes it.
     */
    private final SharedPreferences prefs;

    /**
     * Centre and radius of each control, set by layoutControls. A radius of 0 marks the control
     * absent, so controlAt and onDraw skip it; onDraw also reads cr[C_SQUARE] == 0 as a sign that
     * layout has not run yet.
     */
    private final float[] cx = new float[C_COUNT];
    private final float[] cy = new float[C_COUNT];
    private final float[] cr = new float[C_COUNT];
    /**
     * True when the long side is under 1.2 times the short side. It selects the circular layout,
     * the bottom-edge menu swipe, the swipe mark and the chord-limited menu bars.
     */
    private boolean round = true;
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint icon = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared scratch path; drawIcon and drawSymbol reset it before each stroke.
     */
    private final Path path = new Path();
    private final RectF rowRect = new RectF();
    /**
     * Runs the state poll, the look-stop timer and timed button releases on the main thread, the
     * same thread as touch and draw handling, so the fields need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Vibrator vibrator;

    private Host host;

    /**
     * OR of every mask in pointerButtons, rebuilt whenever a finger gains, changes or drops a
     * button.
     */
    private int touchButtons = 0;
    /**
     * Bits held by pulseButton for a set time. They are kept apart from touchButtons, so lifting
     * or cancelling fingers never clears them.
     */
    private int pulseButtons = 0;
    private boolean fpsModeToggled = false;
    /**
     * Pointer id to the button mask that finger holds; each finger on a button has exactly one
     * entry.
     */
    private final Map<Integer, Integer> pointerButtons = new HashMap<>();
    /**
     * Pointer id to the {x, y} landing point of each finger that started in the bottom-edge swipe
     * zone.
     */
    private final Map<Integer, float[]> swipes = new HashMap<>();

    private boolean analogActive = false;
    /**
     * -1 while no finger owns the stick.
     */
    private int analogPointerId = -1;
    private float analogOriginX, analogOriginY, analogCurrentX, analogCurrentY;
    /**
     * Stick deflection from 0 to 1; crossing 0.6 changes the cross icon.
     */
    private float analogAmount = 0f;
    /**
     * Set by layoutControls. stickReach is the stick travel in pixels and stickSplit the x that
     * divides the stick side (left) from the look side (right). swipeFrom is the top of the swipe
     * zone (0 turns it off), swipeHalf its half width and swipePull the upward travel needed.
     */
    private float stickReach, stickSplit, swipeFrom, swipeHalf, swipePull;

    /**
     * Pointer id of the one finger allowed to look, or -1.
     */
    private int lookPointerId = -1;
    private float lookX, lookY;
    /**
     * System.nanoTime of the last look sample, used to turn movement into finger speed.
     */
    private long lookNs;
    /**
     * Per-axis build-up for look inputs below LOOK_PULSE; see setTouchLook.
     */
    private final float[] lookPulse = new float[2];
    /**
     * Posted 70 ms after each look move and removed by the next move, so it only runs once the
     * finger has paused that long.
     */
    private final Runnable lookStop = () -> {
        // The look finger stopped moving: stop looking.
        if (lookPointerId >= 0) {
            // Uses the same condition under which setTouchLook would act. A zero input adds
            // nothing to the pulse build-up and hands the output to the gyro or zeroes it.
            if (!analogActive || fpsModeToggled) setTouchLook(0f, 0f);
        }
    };

    /**
     * Latest gyro sample from setGyroAim; cleared whenever first person turns off.
     */
    private boolean gyroAimActive = false;
    private int gyroAimLX = 0;
    private int gyroAimLY = 0;

    /**
     * Last value from nativeGetGameState, read by iconFor.
     */
    private int gameState = 0;
    private boolean menuOpen = false;
    /**
     * Set by an ACTION_DOWN while the menu is open, so the lift of the finger that opened the menu
     * cannot pick a row.
     */
    private boolean menuDownSeen = false;
    /**
     * uptimeMillis of the last toggle; pollState waits 1000 ms after it before checking the game.
     */
    private long fpsToggledAt = 0;
    private int firstPersonLostPolls = 0; // consecutive state polls missing the flag

    /**
     * Taps counted toward the START triple tap, with the time of the last one.
     */
    private int twoFingerTapCount = 0;
    private long lastTwoFingerTapTime = 0L;
    /**
     * True from a qualifying second finger landing until the last finger lifts; every event in
     * between is consumed.
     */
    private boolean twoFingerDownActive = false;
    private long twoFingerDownTime = 0L;

    /**
     * Posted on attach and then reposts itself every 200 ms until detach removes it.
     */
    private final Runnable pollState = new Runnable() {
        @Override
        public void run() {
            int state = 0;
            // Any native failure, including a missing library, leaves state at 0 for this poll.
            try { state = nativeGetGameState(); } catch (Throwable ignored) {}
            if (state != gameState) {
                gameState = state;
                // Redraw so the square icon follows the armed bit.
                invalidate();
            }
            // If the game stays out of first person for 3 consecutive polls
            // while the toggle is on, switch the toggle back off.
            if (fpsModeToggled && (touchButtons & BTN_MASK_SQUARE) == 0
                    && SystemClock.uptimeMillis() - fpsToggledAt > 1000) {
                // Holding square pauses this check. Example: toggled on at 0 s, polls at 1.2, 1.4
                // and 1.6 s all lack the flag, so the third toggles off; one poll with the flag
                // resets the count.
                if ((state & STATE_FIRST_PERSON) == 0) {
                    if (++firstPersonLostPolls >= 3) {
                        firstPersonLostPolls = 0;
                        toggleFirstPerson();
                    }
                } else {
                    firstPersonLostPolls = 0;
                }
            } else {
                // Toggle off, square held or still inside the first second: counting starts again.
                firstPersonLostPolls = 0;
            }
            handler.postDelayed(this, 200L);
        }
    };

    public WearMGSTouchOverlay(Context context) {
        super(context);
        // Private preferences file shared by every overlay created with this Context.
        prefs = context.getSharedPreferences("mgs_controls", Context.MODE_PRIVATE);
        if (context instanceof Host) host = (Host) context;
        // Without this, a View may skip onDraw.
        setWillNotDraw(false);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        ring.setStyle(Paint.Style.STROKE);
        icon.setStyle(Paint.Style.STROKE);
        icon.setStrokeCap(Paint.Cap.ROUND);
        icon.setStrokeJoin(Paint.Join.ROUND);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        fill.setStyle(Paint.Style.FILL);
        try {
            // Sends the saved screen mode to native code at creation; any failure is ignored and
            // leaves native code with its own mode.
            nativeSetScreenMode(prefs.getInt("screen_mode", 0));
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the state poll; the matching removal is in onDetachedFromWindow.
        handler.post(pollState);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(pollState);
        super.onDetachedFromWindow();
    }

    /**
     * Gyro aim input. Only used while first-person is toggled on; it drives the
     * analog output unless a touch look is in progress.
     */
    public void setGyroAim(boolean active, int lx, int ly) {
        // Outside first person, the gyro sample is dropped and its values cleared. The output is
        // zeroed only when no stick finger is down, because a held stick owns the output.
        if (!fpsModeToggled) {
            gyroAimActive = false;
            gyroAimLX = 0;
            gyroAimLY = 0;
            if (!analogActive) {
                updateAnalogOutput(false, 0, 0);
            }
            return;
        }
        gyroAimActive = active;
        gyroAimLX = lx;
        gyroAimLY = ly;
        // An active look finger keeps priority; setTouchLook falls back to these gyro values when
        // its own output is zero.
        if (!(analogActive && !fpsModeToggled) && lookPointerId < 0) {
            updateAnalogOutput(gyroAimActive, gyroAimLX, gyroAimLY);
        }
    }

    // ---- Haptics ----

    /** Plays a predefined vibration effect; before Android Q a short pulse instead. */
    private void performHaptic(int effectId) {
        // Silently does nothing on devices without a vibrator; any exception from vibrate is
        // swallowed.
        if (vibrator == null || !vibrator.hasVibrator()) return;
        try {
            // Predefined effects need API 29; older devices get an 18 ms buzz.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                vibrator.vibrate(VibrationEffect.createPredefined(effectId));
            } else {
                vibrator.vibrate(18L);
            }
        } catch (Exception ignored) {
        }
    }

    /** Presses the given buttons for a limited time. */
    public void pulseButton(final int mask, long holdMillis) {
        // Each call schedules its own release, so two overlapping pulses of the same mask both end
        // at the earlier scheduled release.
        pulseButtons |= mask;
        syncNativeButtons();
        invalidate();
        handler.postDelayed(() -> {
            pulseButtons &= ~mask;
            syncNativeButtons();
            invalidate();
        }, holdMillis);
    }

    // ---- Layout ----

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Controls are placed again on every size change; onDraw also lays out once if this has
        // not happened yet.
        layoutControls(w, h);
    }

    private void place(int id, float x, float y, float r) {
        cx[id] = x;
        cy[id] = y;
        cr[id] = r;
    }

    private void layoutControls(float w, float h) {
        // Example: 454x454 gives a ratio of 1 and is round; 320x480 gives 1.5 and is rectangular.
        // The max with 1 avoids dividing by zero for a zero-size view.
        round = Math.max(w, h) / Math.max(1f, Math.min(w, h)) < 1.2f;
        if (round) {
            float halfW = w / 2f;
            float halfH = h / 2f;
            // m is the radius of the inscribed circle. For 454x454, m = 227, bigR ≈ 30.6,
            // shoulderR ≈ 27.6 and menuR ≈ 22.1.
            float m = Math.min(halfW, halfH);
            float bigR = m * 0.135f;
            float shoulderR = bigR * 0.9f;
            float menuR = bigR * 0.72f;

            // Offsets are fractions of m from the centre, keeping the face buttons on an arc near
            // the right and bottom rim.
            place(C_SQUARE, halfW + m * 0.78f, halfH - m * 0.21f, bigR);

            place(C_CIRCLE, halfW + m * 0.80f, halfH + m * 0.17f, bigR);
            place(C_CROSS, halfW + m * 0.57f, halfH + m * 0.55f, bigR);
            place(C_TRIANGLE, halfW, halfH + m * 0.70f, bigR);

            place(C_L, halfW - m * 0.58f, halfH - m * 0.58f, shoulderR);
            place(C_R, halfW + m * 0.58f, halfH - m * 0.58f, shoulderR);

            place(C_SELECT, halfW - m * 0.20f, halfH - m * 0.80f, menuR);
            place(C_START, halfW + m * 0.20f, halfH - m * 0.80f, menuR);
            // Round screens have no menu button; the menu opens with an upward
            // swipe from the bottom edge.
            place(C_MENU, -1e6f, -1e6f, 0);

            // For m = 227: stickReach ≈ 68, the split is about 11 px right of centre, the swipe
            // zone starts ≈ 197 px below centre, is ≈ 102 px half-wide and needs ≈ 57 px of upward
            // pull.
            stickReach = m * 0.30f;
            stickSplit = halfW + m * 0.05f;
            swipeFrom = halfH + m * 0.87f;
            swipeHalf = m * 0.45f;
            swipePull = m * 0.25f;
        } else {
            // Treats the short side as at most 9/16 of the width. For 320x480 portrait, shortSide
            // = min(480, 180) = 180, r = 13.5 and step ≈ 20.9.
            float shortSide = Math.min(h, 9f * w / 16f);
            float r = shortSide * 0.075f;
            float step = r * 1.55f;
            float pad = Math.min(w, h) * 0.02f;
            float right = w - pad;
            float down = h - pad;
            // The face diamond's centre sits one step plus 1.3 radii in from the bottom-right
            // corner, so the circle and cross buttons stay on screen.
            float face = right - step - r * 1.3f;
            float drop = down - step - r * 1.3f;
            place(C_TRIANGLE, face, drop - step, r);
            place(C_CIRCLE, face + step, drop, r);
            place(C_CROSS, face, drop + step, r);
            place(C_SQUARE, face - step, drop, r);

            float shoulderR = r * 0.95f;
            float menuR = r * 0.6f;
            // Shoulders sit a fifth of the short side below the top edge, under the
            // SELECT/MENU/START row.
            float row = pad + shoulderR * 1.4f + shortSide * 0.20f;
            place(C_L, pad + shoulderR * 1.6f, row, shoulderR);
            place(C_R, right - shoulderR * 1.6f, row, shoulderR);

            // [ SELECT ] [ MENU ] [ START ]
            float midX = w / 2f;
            float midStep = menuR * 3.0f;
            float rowY2 = pad + menuR * 1.6f;
            place(C_SELECT, midX - midStep, rowY2, menuR);
            place(C_MENU, midX, rowY2, menuR);
            place(C_START, midX + midStep, rowY2, menuR);

            // The stick side covers the left 45% of the padded width; a swipeFrom of 0 turns off
            // the bottom swipe zone.
            stickReach = shortSide * 0.13f;
            stickSplit = pad + (right - pad) * 0.45f;
            swipeFrom = 0f;
        }
    }

    /**
     * Returns the control nearest in units of its own radius, accepting up to 1.35 radii, or -1
     * when none is near. Example: for a 30 px button, a touch 40 px away scores 1.33 and hits,
     * while 45 px scores 1.5 and misses.
     */
    private int controlAt(float x, float y, boolean faceOnly) {
        int best = -1;
        float bestScore = 0f;
        int last = faceOnly ? C_SQUARE : C_MENU;
        for (int i = 0; i <= last; i++) {
            // Skips absent controls, such as the parked C_MENU on round screens.
            if (cr[i] <= 0f) continue;
            float d = (float) Math.hypot(x - cx[i], y - cy[i]);
            float score = d / cr[i];
            if (score > 1.35f) continue;
            if (best < 0 || score < bestScore) {
                best = i;
                bestScore = score;
            }
        }
        return best;
    }

    // ---- Touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stops parent views from taking over the gesture partway through.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int id = event.getPointerId(index);
        int count = event.getPointerCount();
        // Wall-clock time, used only for two-finger tap timing.
        long now = System.currentTimeMillis();

        if (menuOpen) {
            // The menu owns the screen; a completed tap picks a row.
            if (action == MotionEvent.ACTION_DOWN) menuDownSeen = true;
            // Only a full press and release inside the menu counts as a tap; every event is
            // consumed while the menu is open.
            if (action == MotionEvent.ACTION_UP && menuDownSeen) {
                menuDownSeen = false;
                menuTap(event.getX(index), event.getY(index));
            }
            return true;
        }

        // Two fingers never become game input: a look finger already down lets go. A short
        // two-finger triple tap pulses START.
        if (action == MotionEvent.ACTION_POINTER_DOWN && count == 2
                && pointerButtons.isEmpty() && !analogActive) {
            // This branch runs only when the second finger lands while no finger holds a button or
            // the stick. A look finger is released first so its output stops.
            if (lookPointerId >= 0) handleTouchUp(lookPointerId);
            twoFingerDownActive = true;
            twoFingerDownTime = now;
            // Drops any pending menu swipe by the first finger.
            swipes.clear();
            invalidate();
            return true;
        }
        // Only the final ACTION_UP (or a cancel) ends the gesture, so hold time runs from the
        // second finger landing to the last lift.
        if (twoFingerDownActive) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                twoFingerDownActive = false;
                if (now - twoFingerDownTime <= TWO_FINGER_TAP_MAX_HOLD_MS) {
                    // Example: quick taps at 0, 400 and 800 ms count 1, 2, 3 and pulse START for
                    // 220 ms. A gap of 700 ms resets the count so that tap counts as 1.
                    if (now - lastTwoFingerTapTime > TWO_FINGER_MULTI_TAP_WINDOW_MS) {
                        twoFingerTapCount = 0;
                    }
                    twoFingerTapCount++;
                    lastTwoFingerTapTime = now;
                    if (twoFingerTapCount == 3) {
                        twoFingerTapCount = 0;
                        performHaptic(VibrationEffect.EFFECT_HEAVY_CLICK);
                        pulseButton(BTN_MASK_START, 220);
                    }
                }
            }
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                handleTouchDown(id, event.getX(index), event.getY(index));
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                handleTouchDown(id, event.getX(index), event.getY(index));
                break;
            case MotionEvent.ACTION_MOVE:
                // Each pointer's position goes to handleTouchMove; once one of them opens the
                // menu, the rest of the event is dropped.
                for (int i = 0; i < count; i++) {
                    if (handleTouchMove(event.getPointerId(i), event.getX(i), event.getY(i))) {
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                handleTouchUp(id);
                break;
            case MotionEvent.ACTION_CANCEL:
                releaseAll();
                break;
        }
        // Redraws after every handled event, so pressed rings and the stick follow the fingers.
        invalidate();
        return true;
    }

    /**
     * Roles are tried in order: menu swipe zone, any control, the look side (first person only),
     * then the stick side. A finger that matches none, such as a second left-side finger while the
     * stick is held, is not tracked.
     */
    private void handleTouchDown(int id, float x, float y) {
        float w = getWidth();
        // The swipe zone is a strip below swipeFrom, within swipeHalf of the horizontal centre; it
        // exists only on round layouts.
        if (round && swipeFrom > 0f && y >= swipeFrom && Math.abs(x - w / 2f) <= swipeHalf) {
            swipes.put(id, new float[]{x, y});
            return;
        }
        int hit = controlAt(x, y, false);
        if (hit == C_MENU) {
            openMenu();
            return;
        }
        if (hit == C_TRIANGLE) {
            // The triangle button is the first-person toggle.
            toggleFirstPerson();
            return;
        }
        // The finger keeps this button until it lifts or slides onto another face button.
        if (hit >= 0) {
            pointerButtons.put(id, MASKS[hit]);
            rebuildTouchButtons();
            // Face buttons give a click; shoulders, START and SELECT give a lighter tick.
            performHaptic(hit <= C_SQUARE ? VibrationEffect.EFFECT_CLICK
                    : VibrationEffect.EFFECT_TICK);
            return;
        }
        // Only one look finger at a time; later right-side fingers fall through to the stick test
        // and are ignored there.
        if (fpsModeToggled && x >= stickSplit && lookPointerId < 0) {
            lookPointerId = id;
            lookX = x;
            lookY = y;
            lookNs = System.nanoTime();
            lookPulse[0] = lookPulse[1] = 0f;
            return;
        }
        if (x < stickSplit && !analogActive) {
            analogActive = true;
            analogPointerId = id;
            analogOriginX = analogCurrentX = x;
            analogOriginY = analogCurrentY = y;
            analogAmount = 0f;
            // In first person the stick drives walking, so the analog output is left to look and
            // gyro.
            if (fpsModeToggled) {
                setWalk(0f, 0f);
            } else {
                updateAnalogOutput(true, 0, 0);
            }
        }
    }

    /**
     * Returns true only when a swipe has opened the menu, which tells onTouchEvent to stop.
     */
    private boolean handleTouchMove(int id, float x, float y) {
        float[] swipe = swipes.get(id);
        if (swipe != null) {
            // Example: landing at y = 420 and now at 360 gives a pull of 60. That opens the menu
            // once it reaches swipePull (≈ 57 on a 454 px face) with less than 60 px of sideways
            // drift.
            float pulled = swipe[1] - y;
            if (pulled >= swipePull && Math.abs(x - swipe[0]) < pulled) {
                swipes.remove(id);
                openMenu();
                return true;
            }
            return false;
        }
        if (id == lookPointerId) {
            long now = System.nanoTime();
            // dt is at least 4 ms, so closely spaced samples do not inflate speed. Example: 10 px
            // in 16 ms on a face of 227 gives 2.75, which setTouchLook clamps to 127.
            float dt = Math.max(0.004f, (now - lookNs) * 1e-9f);
            float dx = x - lookX;
            float dy = y - lookY;
            lookX = x;
            lookY = y;
            lookNs = now;
            // A screen half-size, so look speed does not depend on the screen's pixel size.
            float face = Math.min(getWidth(), getHeight()) / 2f;
            // Finger speed in screen half-sizes per second.
            setTouchLook(dx / dt / face, dy / dt / face);
            handler.removeCallbacks(lookStop);
            // Restarts the pause timer; see lookStop.
            handler.postDelayed(lookStop, 70);
            return false;
        }
        if (id == analogPointerId && analogActive) {
            float dx = x - analogOriginX;
            float dy = y - analogOriginY;
            float dist = (float) Math.hypot(dx, dy);
            // The knob is limited to stickReach, but amount is still computed from the raw
            // distance and capped at 1.
            if (dist > stickReach) {
                dx = dx / dist * stickReach;
                dy = dy / dist * stickReach;
            }
            analogCurrentX = analogOriginX + dx;
            analogCurrentY = analogOriginY + dy;
            float amount = Math.min(dist / stickReach, 1f);
            if ((amount >= 0.6f) != (analogAmount >= 0.6f)) invalidate();
            analogAmount = amount;
            if (fpsModeToggled) {
                // Walk axes are fractions of stickReach in -1..1; both are zero while deflection
                // is under 15%.
                setWalk(
                        amount < WALK_DEAD ? 0f : dx / stickReach,
                        amount < WALK_DEAD ? 0f : dy / stickReach);
            } else {
                // Example: dx = 34 with stickReach 68 gives round(0.5 × 127) = 64. Screen y grows
                // downward, so dragging down gives a positive second value.
                updateAnalogOutput(true,
                        Math.round(dx / stickReach * 127f),
                        Math.round(dy / stickReach * 127f));
            }
            return false;
        }
        Integer held = pointerButtons.get(id);
        // Only fingers holding circle, cross or square can slide between buttons.
        if (held != null && (held & (BTN_MASK_CIRCLE | BTN_MASK_CROSS | BTN_MASK_SQUARE)) != 0) {
            // A finger holding circle, cross or square can slide onto another
            // of them (not onto triangle).
            int t = controlAt(x, y, true);
            // Ignores leaving the buttons (t < 0) and staying on the same one; it fires only on a
            // change.
            if (t >= 0 && t != C_TRIANGLE && MASKS[t] != held) {
                pointerButtons.put(id, MASKS[t]);
                rebuildTouchButtons();
                performHaptic(VibrationEffect.EFFECT_TICK);
            }
        }
        return false;
    }

    /**
     * One finger can hold at most one role, but every role is checked so the cleanup does not
     * depend on which one it was.
     */
    private void handleTouchUp(int id) {
        swipes.remove(id);
        if (id == lookPointerId) {
            lookPointerId = -1;
            handler.removeCallbacks(lookStop);
            setTouchLook(0f, 0f);
        }
        // The walk is zeroed even outside first person.
        if (id == analogPointerId) {
            analogActive = false;
            analogPointerId = -1;
            analogAmount = 0f;
            setWalk(0f, 0f);
            if (fpsModeToggled && gyroAimActive) {
                // Hand the analog output back to the gyro.
                updateAnalogOutput(true, gyroAimLX, gyroAimLY);
            } else if (!(fpsModeToggled && lookPointerId >= 0)) {
                // Zero the output unless a first-person look is in progress.
                updateAnalogOutput(false, 0, 0);
            }
        }
        // Rebuilds only when this finger actually held a button.
        if (pointerButtons.remove(id) != null) {
            rebuildTouchButtons();
        }
    }

    /**
     * First-person look. Magnitudes of LOOK_PULSE and above are sent directly;
     * smaller ones become pulses of LOOK_PULSE whose rate follows the magnitude,
     * carried over between calls in lookPulse.
     */
    private void setTouchLook(float hx, float vy) {
        // With the stick held outside first person, the stick owns the output and look is ignored.
        if (analogActive && !fpsModeToggled) return;
        float[] want = {hx, vy};
        int[] out = new int[2];
        for (int axis = 0; axis < 2; axis++) {
            // Input is in half-sizes per second; times 127, capped at 127.
            float mag = Math.min(Math.abs(want[axis]) * 127f, 127f);
            if (mag >= LOOK_PULSE) {
                out[axis] = Math.round(Math.signum(want[axis]) * mag);
                lookPulse[axis] = 0f;
            } else {
                // Example: hx = 0.25 gives mag 31.75, adding 0.397 per call. The third call
                // reaches 1.19, sends 80 once and keeps 0.19, so slow motion turns into occasional
                // full-strength steps.
                lookPulse[axis] += mag / LOOK_PULSE;
                if (lookPulse[axis] >= 1f) {
                    lookPulse[axis] -= 1f;
                    out[axis] = Math.round(Math.signum(want[axis]) * LOOK_PULSE);
                }
            }
        }
        // Includes lookStop's zero call, which returns the output to the gyro or releases it.
        if (out[0] == 0 && out[1] == 0) {
            // No look output: fall back to the gyro if it is aiming.
            if (fpsModeToggled && gyroAimActive) {
                updateAnalogOutput(true, gyroAimLX, gyroAimLY);
            } else {
                updateAnalogOutput(false, 0, 0);
            }
        } else {
            updateAnalogOutput(true, out[0], out[1]);
        }
    }

    // ---- Toolbox actions ----

    private void toggleFirstPerson() {
        // Flipping the toggle also stops any walk and restarts the one-second grace in pollState.
        fpsModeToggled = !fpsModeToggled;
        fpsToggledAt = SystemClock.uptimeMillis();
        firstPersonLostPolls = 0;
        setWalk(0f, 0f);
        // On entering first person with a stick finger down, that stick now walks; its analog
        // output is dropped unless the gyro already owns it.
        if (fpsModeToggled && analogActive && !gyroAimActive) {
            updateAnalogOutput(false, 0, 0);
        }
        if (!fpsModeToggled) {
            gyroAimActive = false;
            gyroAimLX = 0;
            gyroAimLY = 0;
            if (!analogActive) updateAnalogOutput(false, 0, 0);
        }
        if (host != null) host.onFpsModeToggled(fpsModeToggled);
        // Reapplies the button word so the triangle hold follows the toggle at once.
        syncNativeButtons();
        performHaptic(VibrationEffect.EFFECT_HEAVY_CLICK);
    }

    /**
     * Drops every finger role and zeroes walk and analog. Pulse bits, the first-person toggle and
     * two-finger tap state are left as they are.
     */
    private void releaseAll() {
        lookPointerId = -1;
        handler.removeCallbacks(lookStop);
        pointerButtons.clear();
        swipes.clear();
        analogActive = false;
        analogPointerId = -1;
        analogAmount = 0f;
        setWalk(0f, 0f);
        updateAnalogOutput(false, 0, 0);
        rebuildTouchButtons();
    }

    private void rebuildTouchButtons() {
        int mask = 0;
        // Two fingers on the same button set the same bit, so lifting one keeps it pressed through
        // the other.
        for (int bits : pointerButtons.values()) mask |= bits;
        touchButtons = mask;
        syncNativeButtons();
    }

    private void syncNativeButtons() {
        // Every button change, from fingers, pulses or the toggle, passes through here.
        int mask = touchButtons | pulseButtons;
        // In first person, triangle is held unless square is pressed.
        if (fpsModeToggled && (mask & BTN_MASK_SQUARE) == 0) mask |= BTN_MASK_TRIANGLE;
        // Only a missing native method is caught; other errors propagate.
        try { nativeSetTouchButtons(mask); } catch (UnsatisfiedLinkError ignored) {}
    }

    private void setWalk(float hx, float vy) {
        try { nativeSetFirstPersonWalk(hx, vy); } catch (UnsatisfiedLinkError ignored) {}
    }

    private void updateAnalogOutput(boolean active, int lx, int ly) {
        try { nativeSetWearAnalog(active, lx, ly); } catch (UnsatisfiedLinkError ignored) {}
    }

    // ---- Menu ----

    /** Portuguese strings when the device language is Portuguese, English otherwise. */
    private static boolean pt() {
        // Checked again on every menu build, so a language change shows up on the next draw.
        return "pt".equals(Locale.getDefault().getLanguage());
    }

    private void openMenu() {
        // Release everything held so nothing stays pressed behind the menu.
        releaseAll();
        // Tracking of the menu gesture restarts; see menuDownSeen.
        menuOpen = true;
        menuDownSeen = false;
        performHaptic(VibrationEffect.EFFECT_HEAVY_CLICK);
        invalidate();
    }

    private void closeMenu() {
        menuOpen = false;
        invalidate();
    }

    /** Menu row labels: picture mode, gyro aim, START, back. */
    private String[] menuRows() {
        // Rebuilt on every draw and every tap, so labels follow the current native mode and host
        // setting.
        boolean pt = pt();
        int modeIndex = 0;
        try { modeIndex = nativeGetScreenMode(); } catch (Throwable ignored) {}
        String fill = pt ? "Cheia" : "Fill";
        String full = pt ? "Inteira" : "Full";
        String full43 = full + " 4:3";
        // Labels ordered by native mode index; the index is clamped to 0..2.
        String[] picture = {full, full43, fill};

        boolean gyro = host != null && host.gyroEnabled();
        String gyroRow = (pt ? "Mira por giro: " : "Gyro aim: ")
                + (gyro ? (pt ? "ligada" : "on") : (pt ? "desligada" : "off"));
        return new String[]{
                (pt ? "Imagem: " : "Picture: ") + picture[Math.max(0, Math.min(2, modeIndex))],
                gyroRow,
                "START",
                pt ? "Voltar ao jogo" : "Back to game",
        };
    }

    /** Same row geometry for drawing and hit-testing. */
    private float rowTop(int index, int count, float centerY, float faceR) {
        // Example: faceR 227 and 4 rows give rowH ≈ 54.5, gap ≈ 11.4 and a 252 px block, so row 0
        // starts ≈ 126 px above centreY.
        float rowH = faceR * 0.24f;
        float gap = faceR * 0.05f;
        float block = count * rowH + (count - 1) * gap;
        return centerY - block / 2f + index * (rowH + gap);
    }

    /**
     * Hits are tested by row height only; x is ignored, and a tap in a gap or outside the block
     * does nothing.
     */
    private void menuTap(float x, float y) {
        String[] rows = menuRows();
        float halfH = getHeight() / 2f;
        float m = Math.min(getWidth(), getHeight()) / 2f;
        for (int i = 0; i < rows.length; i++) {
            float top = rowTop(i, rows.length, halfH, m);
            if (y >= top && y <= top + m * 0.24f) {
                performHaptic(VibrationEffect.EFFECT_CLICK);
                switch (i) {
                    case 0:
                        try {
                            // Native code picks the next mode and returns it, and that value is
                            // saved.
                            int mode = nativeCycleScreenMode();
                            prefs.edit().putInt("screen_mode", mode).apply();
                        } catch (Throwable ignored) {}
                        break;
                    case 1:
                        if (host != null) host.setGyroEnabled(!host.gyroEnabled());
                        break;
                    case 2:
                        // Press START shortly after the menu closes.
                        closeMenu();
                        // The 200 ms START press begins 120 ms after closing, through pulseButton.
                        handler.postDelayed(() -> pulseButton(BTN_MASK_START, 200), 120);
                        return;
                    default:
                        closeMenu();
                        return;
                }
                // Rows that leave the menu open redraw so their labels refresh.
                invalidate();
                return;
            }
        }
    }

    // ---- Icons & labels ----

    private static int alpha(int color, float a) {
        // Keeps the colour's RGB and replaces its alpha with a clamped to 0..1 and scaled to
        // 0..255.
        return Color.argb(Math.round(Math.max(0f, Math.min(1f, a)) * 255f),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /** Draws a glyph from TouchIcons (24-unit design box) centred at (cx, cy). */
    private void drawIcon(Canvas canvas, int iconId, float cx, float cy, float size, int color) {
        // Scales design units by k = size / 24 around the box centre (12, 12). Example: size 30
        // gives k = 1.25, so the design point (12, 0) lands 15 px above cy.
        final float box = 24f;
        final float c = box / 2f;
        float k = size / box;
        // Stroke width scales with size but never drops under 1.2 px.
        icon.setStrokeWidth(Math.max(1.2f, 2.0f * k));
        icon.setColor(color);
        for (float[] stroke : TouchIcons.LINES[iconId]) {
            path.reset();
            path.moveTo(cx + (stroke[0] - c) * k, cy + (stroke[1] - c) * k);
            // Each stroke is a flat list of x, y pairs; the first pair starts the path and each
            // later pair adds a line.
            for (int j = 2; j + 1 < stroke.length; j += 2) {
                path.lineTo(cx + (stroke[j] - c) * k, cy + (stroke[j + 1] - c) * k);
            }
            canvas.drawPath(path, icon);
        }
    }

    /**
     * The slot is a face control index 0..3; any other value draws nothing. The size is halved
     * into d, the half-extent of the shape.
     */
    private void drawSymbol(Canvas canvas, int slot, float cx, float cy, float size,
                            int color, float stroke) {
        float d = size * 0.5f;
        icon.setStrokeWidth(stroke);
        icon.setColor(color);
        switch (slot) {
            case 0: // triangle
                path.reset();
                path.moveTo(cx, cy - d);
                path.lineTo(cx + d * 0.95f, cy + d * 0.65f);
                path.lineTo(cx - d * 0.95f, cy + d * 0.65f);
                path.close();
                canvas.drawPath(path, icon);
                break;
            case 1: // circle — a ring, not a dot
                canvas.drawCircle(cx, cy, d * 0.9f, icon);
                break;
            case 2: // cross
                float a = d * 0.8f;
                canvas.drawLine(cx - a, cy - a, cx + a, cy + a, icon);
                canvas.drawLine(cx + a, cy - a, cx - a, cy + a, icon);
                break;
            case 3: // square
                float b = d * 0.75f;
                canvas.drawRect(cx - b, cy - b, cx + b, cy + b, icon);
                break;
            default:
                break;
        }
    }

    /**
     * Text for the controls that carry a word or letter instead of a face symbol; null means no
     * text.
     */
    private static String label(int id) {
        switch (id) {
            case C_START:
                return "START";
            case C_SELECT:
                return "SELECT";
            case C_L:
                return "L";
            case C_R:
                return "R";
            default:
                return null;
        }
    }

    /** Index into TouchIcons.LINES for each control. */
    private int iconFor(int id) {
        switch (id) {
            case C_TRIANGLE: return 3;
            case C_CIRCLE: return 1;
            case C_CROSS: return analogActive && analogAmount >= 0.6f ? 13 : 12;
            case C_SQUARE: return (gameState & STATE_ARMED) != 0 ? 11 : 0;
            case C_L: return 5;
            case C_R: return 10;
            case C_START: return 6;
            case C_SELECT: return 4;
            default: return 7;
        }
    }

    // ---- Draw ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        if (w <= 0f || h <= 0f) return;

        // Covers a draw that happens before onSizeChanged has laid anything out.
        if (cr[C_SQUARE] == 0f) layoutControls(w, h);

        float halfW = w / 2f;
        float halfH = h / 2f;
        float m = Math.min(halfW, halfH);

        // The menu replaces the whole control drawing.
        if (menuOpen) {
            drawMenu(canvas, halfW, halfH, m);
            return;
        }

        int shadow = Color.argb(140, 0, 0, 0);
        // Pulses light buttons the same way fingers do.
        int live = touchButtons | pulseButtons;

        for (int i = 0; i < C_COUNT; i++) {
            if (cr[i] <= 0f) continue;
            float bx = cx[i];
            float by = cy[i];
            // Triangle lights up while first person is toggled on; the others
            // while pressed.
            boolean on;
            if (i == C_TRIANGLE) {
                on = fpsModeToggled;
            } else {
                int mask = MASKS[i];
                on = mask != 0 && (live & mask) != 0;
            }

            // Pressed rings are drawn 1.8 times thicker.
            ring.setStrokeWidth(Math.max(1f, cr[i] * 0.045f) * (on ? 1.8f : 1f));
            // Alpha comes from 0.75 × 216.75 ≈ 163 when pressed and 0.3 × 216.75 ≈ 65 when idle.
            ring.setColor(Color.argb(Math.round((on ? 0.75f : 0.3f) * 216.75f), 255, 255, 255));
            canvas.drawCircle(bx, by, cr[i], ring);

            int slot = iconFor(i);
            float glyph = cr[i] * (i <= C_SQUARE ? 1.05f : 1f);
            // A dark copy offset by 1 px is drawn first as a drop shadow.
            drawIcon(canvas, slot, bx + 1f, by + 1f, glyph, shadow);
            drawIcon(canvas, slot, bx, by, glyph,
                    Color.argb(on ? 255 : 206, 255, 255, 255));

            // The symbol or letter corner sits 0.72 radii down and right of the centre.
            float lx = bx + cr[i] * 0.72f;
            float ly = by + cr[i] * 0.72f;
            if (i <= C_SQUARE) {
                float sr = cr[i] * 0.5f;
                float stroke = Math.max(1.2f, sr * 0.14f);
                drawSymbol(canvas, i, lx + 0.8f, ly + 0.8f, sr, shadow, stroke * 1.5f);
                drawSymbol(canvas, i, lx, ly, sr, alpha(SYMBOL_COLOURS[i], on ? 1f : 0.85f), stroke);
            } else {
                String word = label(i);
                if (word != null) {
                    // Single letters sit at the corner; words go below the button.
                    boolean letter = word.length() == 1;
                    // Single letters (L, R) are larger and sit at the corner; words are centred
                    // 1.32 radii below the button.
                    text.setTextSize(cr[i] * (letter ? 0.5f : 0.36f));
                    float tx = letter ? lx : bx;
                    float ty = letter ? ly : by + cr[i] * 1.32f;
                    Paint.FontMetrics fm = text.getFontMetrics();
                    // Moves the baseline so the text is centred vertically on ty.
                    ty -= (fm.ascent + fm.descent) / 2f;
                    text.setColor(shadow);
                    canvas.drawText(word, tx + 1f, ty + 1f, text);
                    text.setColor(alpha(Color.WHITE, 0.72f));
                    canvas.drawText(word, tx, ty, text);
                }
            }
        }

        // Small mark at the bottom edge for the menu swipe.
        if (round) {
            // ring is shared paint, so cap and width are set here and the cap is set back to BUTT
            // afterward.
            ring.setStrokeWidth(Math.max(2f, m * 0.022f));
            ring.setStrokeCap(Paint.Cap.ROUND);
            ring.setColor(Color.argb(98, 255, 255, 255));
            float barW = m * 0.08f;
            float barY = halfH + m * 0.93f;
            canvas.drawLine(halfW - barW, barY, halfW + barW, barY, ring);
            ring.setStrokeCap(Paint.Cap.BUTT);
        }

        // Draws the stick base around its origin and the knob at the finger, or at a fixed resting
        // spot when SHOW_CONTROLS_FOR_PRINT is set.
        if (analogActive || SHOW_CONTROLS_FOR_PRINT) {
            float bx = analogActive ? analogOriginX : halfW - m * 0.45f;
            float by = analogActive ? analogOriginY : halfH + m * 0.15f;
            float cxp = analogActive ? analogCurrentX : bx;
            float cyp = analogActive ? analogCurrentY : by;
            // The knob ring is 0.42 of stickReach and 1.6 times thicker than the base ring.
            float strokeW = Math.max(1f, stickReach * 0.03f);
            ring.setStrokeWidth(strokeW);
            ring.setColor(Color.argb(76, 255, 255, 255));
            canvas.drawCircle(bx, by, stickReach, ring);
            ring.setStrokeWidth(strokeW * 1.6f);
            ring.setColor(alpha(Color.WHITE, 0.68f));
            canvas.drawCircle(cxp, cyp, stickReach * 0.42f, ring);
        }
    }

    // ---- Menu drawing ----

    /** Rows as rounded bars, each as wide as the round screen allows at its height. */
    private void drawMenu(Canvas canvas, float halfW, float halfH, float m) {
        // Dims everything behind the menu.
        canvas.drawColor(Color.argb(215, 0, 0, 0));
        String[] rows = menuRows();
        text.setTextSize(m * 0.095f);

        for (int i = 0; i < rows.length; i++) {
            float top = rowTop(i, rows.length, halfH, m);
            float bottom = top + m * 0.24f;
            // Widest chord the circle allows at this row's outer edge.
            float nearY = Math.max(Math.abs(top - halfH), Math.abs(bottom - halfH));
            float chord = (float) Math.sqrt(Math.max(0f, m * m - nearY * nearY)) * 0.88f;
            // Rectangular screens also cap the half-width at 0.9 m.
            if (!round) chord = Math.min(chord, m * 0.9f);
            // The last row, back to game, is drawn in green.
            boolean confirm = i == rows.length - 1;
            rowRect.set(halfW - chord, top, halfW + chord, bottom);
            ring.setStrokeWidth(Math.max(1f, m * 0.012f));
            ring.setColor(confirm ? Color.argb(200, 150, 196, 120)
                    : Color.argb(70, 255, 255, 255));
            canvas.drawRoundRect(rowRect, m * 0.12f, m * 0.12f, ring);
            text.setColor(confirm ? Color.rgb(190, 230, 160) : Color.argb(235, 255, 255, 255));
            Paint.FontMetrics fm = text.getFontMetrics();
            float ty = (top + bottom) / 2f - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(rows[i], halfW, ty, text);
        }
    }

    // ---- JNI ----

    public static native void nativeSetScreenRound(boolean round);
    public static native void nativeSetTouchButtons(int mask);
    public static native void nativeSetWearAnalog(boolean active, int lx, int ly);
    /**
     * Returns the bits read as STATE_ARMED and STATE_FIRST_PERSON.
     */
    public static native int nativeGetGameState();
    public static native int nativeGetScreenMode();
    /**
     * Returns the new mode, which menuTap saves.
     */
    public static native int nativeCycleScreenMode();
    public static native void nativeSetScreenMode(int mode);
    public static native boolean nativeIsInCodec();
    public static native boolean nativeIsFirstPersonActive();

    /**
     * Reports the overlay's toggle, not the game's state; pollState brings the two back in line.
     */
    public boolean isFpsModeToggled() {
        return fpsModeToggled;
    }
}
