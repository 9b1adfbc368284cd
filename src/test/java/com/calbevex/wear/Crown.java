/*
 * Builds a one-pointer ACTION_SCROLL event from the rotary-encoder source, carrying the given
 * AXIS_SCROLL amount, for tests to feed to views.
 */
package com.calbevex.wear;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

/** A rotary crown step as the watch reports it. */
final class Crown {
    private Crown() {}

    static MotionEvent scroll(float amount) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.id = 0;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.setAxisValue(MotionEvent.AXIS_SCROLL, amount);
        long t = SystemClock.uptimeMillis();
        // Down and event time are the same current uptime, as for a single crown step.
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[]{p}, new MotionEvent.PointerCoords[]{c},
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0);
    }
}
