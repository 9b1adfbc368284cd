package com.calbevex.wear;

import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.Collections;

import org.libsdl.app.SDLActivity;

/**
 * SDLActivity do Metal Gear Solid (motor nativo): orienta\u00e7\u00e3o fixa, coroa rotativa e
 * mira por girosc\u00f3pio.
 *
 * ROTACAO DO APP: vertical FIXO no relogio; no celular, horizontal seguindo o sensor.
 */
public class WearMGSActivity extends SDLActivity implements SensorEventListener, WearMGSTouchOverlay.Host {

    private static final String TAG = "WearMGSActivity";

    private SensorManager sensorManager;
    private Sensor gyroscope, accelerometer;
    private PowerManager.WakeLock wakeLock;
    private WearMGSTouchOverlay touchOverlay;

    private static final float ROTARY_STEP = 1.0f; // Sensibilidade da roda
    private float rotaryAccum = 0;
    private final GyroAim gyroAim = new GyroAim();
    private float[] gravity = {0, 0, 9.8f};
    private boolean gyroEnabled = true;

    @Override
    public void setOrientationBis(int initialX, int initialY, boolean resizable, String aspect) {
        // SDL's requested orientation is ignored and the fixed one is applied.
        setRequestedOrientation(fixedOrientation());
    }

    @Override
    public void setRequestedOrientation(final int requestedOrientation) {
        // Every caller, SDL included, gets the fixed orientation whatever value it passes.
        super.setRequestedOrientation(fixedOrientation());
    }

    /** Relogio: vertical FIXO. Celular: horizontal seguindo o sensor. */
    private int fixedOrientation() {
        return isWatchDevice() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    /** Feature de watch do sistema. */
    private boolean isWatchDevice() {
        return getPackageManager().hasSystemFeature(android.content.pm.PackageManager
            .FEATURE_WATCH);
    }

    @Override
    protected String[] getLibraries() {
        return new String[]{"SDL3", "calbevex"};
    }

    // True após super.onCreate() ter carregado as libs nativas (SDL3 + calbevex).
    // Necessário porque onSensorChanged pode disparar antes de touchOverlay existir.
    private volatile boolean mLibsLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ROTACAO: fixa ANTES de tudo.
        setRequestedOrientation(fixedOrientation());
        super.onCreate(savedInstanceState);
        mLibsLoaded = true;

        // Informa ao nativo se a tela é redonda ou quadrada.
        try { WearMGSTouchOverlay.nativeSetScreenRound(getResources().getConfiguration().isScreenRound()); }
        catch (Throwable t) { Log.w(TAG, "Could not report screen shape to native", t); }

        // Orientação fixa na janela e tela sempre ligada.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenOrientation = fixedOrientation();
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // WakeLock: mantém a tela ligada com o app em foreground.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            // Acquired with a timeout in onResume and released in onPause, so it is only held
            // while the activity is in the foreground.
            wakeLock = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE,
                "WearMGS:GameLock");
        }

        // Mostra sobre a tela de bloqueio e acende a tela (API 27+).
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        // Preferência de gyro (persistida).
        gyroEnabled = getSharedPreferences("mgs_controls", MODE_PRIVATE).getBoolean("gyro", true);

        // Sensores: giroscópio e acelerômetro.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        setupOverlay();

        // Android 13+: callback no-op com prioridade de overlay desativa o gesto de voltar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            android.window.OnBackInvokedDispatcher dispatcher =
                getOnBackInvokedDispatcher();
            // Consuming the back gesture here keeps it from closing the game.
            dispatcher.registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_OVERLAY,
                () -> {}  // no-op: o botão físico é tratado via KEYCODE_BACK abaixo
            );
        }

        // Android 10+: exclui a tela inteira dos gestos do sistema (swipe da borda).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Posted so the decor view already has a size. The rectangle uses the size at that
            // moment and is not updated afterwards.
            getWindow().getDecorView().post(() -> {
                android.view.View decorView = getWindow().getDecorView();
                java.util.List<android.graphics.Rect> rects =
                    Collections.singletonList(
                        new android.graphics.Rect(0, 0,
                            decorView.getWidth(), decorView.getHeight()));
                decorView.setSystemGestureExclusionRects(rects);
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Botão físico Voltar -> pulso de botão no jogo
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            if (touchOverlay != null) {
                // Back becomes a 200 ms START pulse in the game. It is consumed even when the
                // overlay is missing.
                touchOverlay.pulseButton(WearMGSTouchOverlay.BTN_MASK_START, 200);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
        // The matching key-up is consumed too, so the system's default back handling never sees
        // it.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) return true;
        return super.onKeyUp(keyCode, event);
    }

    private void setupOverlay() {
        touchOverlay = new WearMGSTouchOverlay(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(touchOverlay, params);
    }

    /** Coroa rotativa: acumula o scroll e dá um passo a cada ROTARY_STEP. */
    @Override public boolean onGenericMotionEvent(android.view.MotionEvent e) {
        if (e.getAction() == android.view.MotionEvent.ACTION_SCROLL
                && e.isFromSource(android.view.InputDevice.SOURCE_ROTARY_ENCODER)) {
            // Sinal invertido.
            float axis = -e.getAxisValue(android.view.MotionEvent.AXIS_SCROLL);
            rotaryAccum += axis;
            // At most one step per event, and the remainder is discarded. For example, an
            // accumulated 1.7 gives one step and the 0.7 is lost.
            if (Math.abs(rotaryAccum) >= ROTARY_STEP) {
                int dir = (rotaryAccum > 0) ? 1 : -1;
                rotaryAccum = 0;
                handleRotaryStep(dir);
            }
            return true;
        }
        return super.onGenericMotionEvent(e);
    }

    /** Passo da roda -> pulso de um botão conforme o sentido. */
    private void handleRotaryStep(int direction) {
        if (touchOverlay != null) {
            // A positive step pulses RIGHT and a negative step pulses LEFT, each for 90 ms.
            int btn = (direction > 0) ? WearMGSTouchOverlay.BTN_MASK_RIGHT
                    : WearMGSTouchOverlay.BTN_MASK_LEFT;
            touchOverlay.pulseButton(btn, 90);
        }
        Log.d(TAG, "Rotary Step: " + direction);
    }

    @Override public void setGyroEnabled(boolean en) {
        gyroEnabled = en;
        getSharedPreferences("mgs_controls", MODE_PRIVATE).edit().putBoolean("gyro", en).apply();
        // Resetting lets the aim start from zero after a toggle instead of carrying stale state.
        gyroAim.reset();
        if (!en && touchOverlay != null) touchOverlay.setGyroAim(false, 0, 0);
    }

    @Override public void onFpsModeToggled(boolean on) {
        gyroAim.reset();   // cada ligada começa "centrada" ONDE O JOGADOR ESTÁ
        if (!on) {  // saiu do FPS zera a câmera do jogo
            if (touchOverlay != null) touchOverlay.setGyroAim(false, 0, 0);
            try { WearMGSTouchOverlay.nativeSetFirstPersonLook(0f, 0f); } catch (Throwable ignored) {}
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Renova o WakeLock (timeout de 1h).
        if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire(3600 * 1000L);
        if (sensorManager != null) {
            if (gyroscope != null) sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME);
            if (accelerometer != null) sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        // Unregistering with the listener alone removes both sensors at once.
        if (sensorManager != null) sensorManager.unregisterListener(this);
    }

    // Prevent back button
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Drops sensor events that arrive before the native libraries and the overlay exist.
        if (!mLibsLoaded || touchOverlay == null) return;

        // Filtro passa-baixa da gravidade a partir do acelerômetro.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Low-pass filter with weight 0.1: each sample moves the estimate 10% of the way
            // toward the reading. It starts from {0, 0, 9.8}, which is the device lying flat.
            for (int i = 0; i < 3; i++) gravity[i] += 0.1f * (event.values[i] - gravity[i]);
            return;
        }
        if (event.sensor.getType() != Sensor.TYPE_GYROSCOPE) return;

        // Gyro só com o toggle ligado e no modo mira; fora disso reseta.
        if (!gyroEnabled || !touchOverlay.isFpsModeToggled()) { gyroAim.reset(); return; }
        int[] d = gyroAim.update(event.values, gravity, event.timestamp);
        if (d == null) return;   // sem amostra útil
        // Aim is reported active only when at least one delta is non-zero.
        touchOverlay.setGyroAim(d[0] != 0 || d[1] != 0, d[0], d[1]);
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override public boolean gyroEnabled() { return gyroEnabled; }
}
