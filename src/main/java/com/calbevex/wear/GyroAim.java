package com.calbevex.wear;

/**
 * Gyro aim: converts the watch's rotation rates into right-stick deflection.
 *  1. One Euro style dynamic smoothing: heavy smoothing when slow, close to raw
 *     under fast motion,
 *  2. an easing curve that maps small rates to zero and grows past a threshold,
 *  3. pulse coding: small outputs are emitted as occasional full-size impulses.
 */
final class GyroAim {

    private static final float DEG = 57.29578f; // radians to degrees
    private static final float GAIN = 1.4111111f;
    private static final float MIN_CUTOFF = 1.2f; // base cutoff in Hz
    private static final float BETA = 0.004f; // cutoff increase per unit of filtered derivative
    private static final float SLOPE_CUTOFF = 1.0f;
    private static final float STILL = 1.0f; // at or below this deg/s the output is zero
    private static final float EASE = 4f; // from this deg/s on the curve is linear
    private static final float MAX_RATE = 240f; // deg/s input ceiling
    private static final int PULSE = 80; // impulse size for outputs below this magnitude

    private final float[] rate = new float[2]; // smoothed {yaw, pitch} deg/s
    private final float[] slope = new float[2]; // filtered derivative
    // pulse accumulator: small outputs add up here until a full impulse is emitted
    private final float[] pulse = new float[2];
    private long lastNs;
    private boolean primed;

    void reset() {
        primed = false;
        lastNs = 0;
        pulse[0] = pulse[1] = 0;
    }

    /**
     * @param gyro device rates (x,y,z) rad/s; accel gravity (x,y,z). Returns
     *             deflection {yaw, pitch}, or null for the first sample or
     *             a gap longer than 0.25 s.
     */
    int[] update(float[] gyro, float[] accel, long timestampNs) {
        float dt = lastNs == 0 ? 0 : (timestampNs - lastNs) * 1e-9f;
        lastNs = timestampNs;
        // A first sample gives dt 0, and a repeated or backwards timestamp gives dt <= 0. Either
        // case, or a gap over 0.25 s, restarts the filter on the next sample.
        if (dt <= 0 || dt > 0.25f) { // (re)prime after the first or a dropped sample
            primed = false;
            return null;
        }
        float gx = gyro[0], gy = gyro[1], gz = gyro[2];
        float ax = accel[0], ay = accel[1], az = accel[2];
        float gm = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // yaw is the rotation component along the gravity direction
        float ux, uy, uz;
        // With a gravity magnitude of 1 or less, dividing by it would give a meaningless
        // direction.
        if (gm > 1f) {
            ux = ax / gm; uy = ay / gm; uz = az / gm;
        } else {
            ux = 0; uy = 0; uz = 1; // no usable gravity: use the device z axis
        }
        float[] raw = {DEG * (gx * ux + gy * uy + gz * uz), DEG * gx};
        // Seeding with the raw value keeps the filter from ramping up from stale state after a
        // gap.
        if (!primed) { primed = true; rate[0] = raw[0]; rate[1] = raw[1]; slope[0] = 0; slope[1] = 0; }
        int[] out = new int[2];
        for (int a = 0; a < 2; a++) {
            // The derivative is taken against the smoothed rate from before this update.
            float s = (raw[a] - rate[a]) / dt;
            slope[a] += alpha(SLOPE_CUTOFF, dt) * (s - slope[a]);
            float cutoff = MIN_CUTOFF + BETA * Math.abs(slope[a]);
            rate[a] += alpha(cutoff, dt) * (raw[a] - rate[a]);
            // quadratic between STILL and EASE, linear (shifted by 2.5) above
            float u = Math.min(Math.abs(rate[a]), MAX_RATE);
            // Both branches give 1.5 at u = 4, so the curve is continuous. For example, u = 2
            // gives 1/6.
            float t = u >= EASE ? u - 2.5f : (u > STILL ? (u - STILL) * (u - STILL) / 6f : 0f);
            float want = -Math.signum(rate[a]) * t * GAIN;
            // For example, u = 100 gives t = 97.5 and want ≈ 137.6, which is clamped to 127.
            float wMag = Math.min(Math.abs(want), 127);
            if (wMag >= PULSE) {
                out[a] = Math.round(Math.signum(want) * wMag);
                pulse[a] = 0;
            } else {
                // For example, wMag 20 adds 0.25 per sample, so one impulse of 80 is sent every 4
                // samples, averaging 20.
                pulse[a] += wMag / PULSE;
                if (pulse[a] >= 1f) {
                    pulse[a] -= 1f;
                    out[a] = Math.round(Math.signum(want) * PULSE);
                }
            }
        }
        return out;
    }

    private static float alpha(float cutoff, float dt) {
        // For example, a cutoff of 1.2 Hz and dt 0.01 give tau ≈ 0.133 and alpha ≈ 0.070.
        float tau = 1f / (6.2831855f * cutoff);
        return 1f / (1f + tau / dt);
    }
}
