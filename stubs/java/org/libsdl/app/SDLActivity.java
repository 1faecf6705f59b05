/*
 * Stand-in for SDL's org.libsdl.app.SDLActivity: only the members this app calls. The activity's
 * content view is a RelativeLayout that layout operations are run on; SDL's surface and renderer
 * are not rebuilt.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    protected static SDLActivity mSingleton;
    protected static RelativeLayout mLayout;

    public interface LayoutOperation {
        void handleLayout(ViewGroup layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Real SDLActivity also loads native libraries and adds its surface here.
        super.onCreate(savedInstanceState);
        mSingleton = this;
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
    }

    public static Context getContext() {
        return mSingleton;
    }

    public static void postLayoutOperation(final LayoutOperation operation) {
        final SDLActivity activity = mSingleton;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                operation.handleLayout(mLayout);
            }
        });
    }
}
