/*
 * Opens a text-input dialog from a background thread, as the engine would, and drives it from the
 * test, idling the main looper until the dialog shows. Pressing Done returns the typed text and
 * closes the dialog. Cancelling returns null even when text was typed.
 */
package com.lorrario.nativeui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.beldetix.hero.MainActivity;

import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private ActivityController<MainActivity> app;

	@Before
	public void start() {
		app = Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void stop() {
		app.pause().stop().destroy();
	}

	private static Dialog shownDialog() throws Exception {
		// Waits up to 10 s, idling the main looper, until the latest dialog exists and is showing;
		// the dialog can only appear while the main looper runs.
		OffUiThread.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void returnsTypedTextWhenUserPressesDone() throws Exception {
		FutureTask<String> input = OffUiThread.call(() -> Dialogs.textInput("Your name"));
		Dialog dialog = shownDialog();
		assertEquals("Your name", shadowOf(dialog).getTitle());
		// The input field is the first child of the dialog's content view.
		EditText field = (EditText) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		field.setText("Rider");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Rider", OffUiThread.await(input));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void returnsNullWhenDismissed() throws Exception {
		FutureTask<String> input = OffUiThread.call(() -> Dialogs.textInput("Your name"));
		Dialog dialog = shownDialog();
		((EditText) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).setText("Rider");
		dialog.cancel();
		assertNull(OffUiThread.await(input));
	}
}
