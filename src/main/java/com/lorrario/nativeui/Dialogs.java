/*
 * Shows a one-line text prompt and blocks the calling thread until the dialog goes away, then
 * returns the entered text. The dialog is built on the UI thread through runOnUiThread while the
 * caller waits on a shared lock. The dismiss listener, or a failure while building the dialog,
 * sets a done flag and wakes the caller. Text is recorded only when the keyboard's Done action is
 * used, so any other dismissal yields null.
 */
package com.lorrario.nativeui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrario.core.MainActivity;

public class Dialogs {
    private static final String TAG = "Dialogs";

    /**
     * Must be called off the UI thread: there runOnUiThread runs the setup inline and the wait
     * below would then hold the thread the dialog needs to be dismissed.
     */
    public static String textInput (final String title) {
        Log.d(TAG, "textInput");

        final Object lock = new Object();

        // One-element arrays let the anonymous classes hand values back to this method, since the
        // locals they capture must be final.
        final String[] result = {null};
        final Boolean[] state = {false};

        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    MainActivity context = MainActivity.getInstance();
                    final EditText input = new EditText(context);
                    final Dialog dialog = new Dialog(context);
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    dialog.setContentView(input);
                    dialog.setTitle(title);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Log.i(TAG, "onDismiss dialog");
                            synchronized (lock) {
                                lock.notifyAll();
                                // The flag is set under the lock the caller waits on, so a
                                // dismissal that comes before the caller starts waiting is still
                                // seen by the loop below.
                                state[0] = true;
                            }
                        }
                    });
                    input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                // Stored before dismiss so the text is in place when the dismiss
                                // listener wakes the caller.
                                result[0] = v.getText().toString();
                                dialog.dismiss();
                                return true;
                            }
                            return false;
                        }
                    });
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                    dialog.show();
                }
                catch (Throwable e) {
                    Log.e(TAG, "", e);

                    // A failure to build or show the dialog releases the caller with a null result
                    // instead of leaving it waiting.
                    synchronized (lock) {
                        lock.notifyAll();
                        state[0] = true;
                    }
                }
            }
        });

        try {
            synchronized (lock) {
                // Rechecks the flag after each wakeup; an interrupt ends the wait through the
                // catch and returns whatever result holds.
                while (!state[0].equals(true)) {
                    lock.wait();
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }

        return result[0];
    }
}
