/*
 * Stand-in for the SDL host activity (SDL is not served by any registry here). It loads the
 * libraries that getLibraries() names, shows a plain game surface and asks once for the
 * orientation through setOrientationBis, as SDL's native side does at start.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    protected String[] getLibraries() {
        return new String[]{"SDL3", "main"};
    }

    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String lib : getLibraries()) {
            try {
                System.loadLibrary(lib);
            } catch (UnsatisfiedLinkError e) {
                Log.w(TAG, "library " + lib + " not loaded: " + e.getMessage());
            }
        }
        View surface = new View(this);
        surface.setBackgroundColor(0xFF101820);
        setContentView(surface);
        setOrientationBis(0, 0, false, "");
    }
}
