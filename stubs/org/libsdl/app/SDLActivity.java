/*
 * Stand-in for SDL's Java activity (org.libsdl.app.SDLActivity), which no Maven registry serves and
 * whose native engine does not run on this host. It keeps only what MostWantedActivity uses: like
 * SDL it loads each library getLibraries names and sets mBrokenLibraries when one fails, but then it
 * keeps the activity running instead of closing it; mLayout holds mSurface as the content view, and
 * the mouse events meant for the engine are logged under the tag "SDL".
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    protected static View mSurface;
    protected static ViewGroup mLayout;
    public static boolean mBrokenLibraries;

    protected String[] getLibraries() {
        return new String[] {"SDL3", "main"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBrokenLibraries = false;
        for (String library : getLibraries()) {
            try {
                System.loadLibrary(library);
            } catch (UnsatisfiedLinkError | SecurityException e) {
                Log.w(TAG, "library " + library + " not loaded: " + e.getMessage());
                mBrokenLibraries = true;
            }
        }
        mSurface = new SurfaceView(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }

    /** Called by the game with the size it wants; SDL picks an orientation from it. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }

    /** Hands a mouse event to the engine: here it is only logged. */
    public static void onNativeMouse(int button, int action, float x, float y, boolean relative) {
        Log.d(TAG, "mouse button " + button + " action " + action + " at " + x + "," + y
                + (relative ? " relative" : ""));
    }
}
