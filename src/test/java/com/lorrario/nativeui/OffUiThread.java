package com.lorrario.nativeui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/** Plays the engine's own thread: its calls run in the background while the main looper idles. */
final class OffUiThread {
	private OffUiThread() {}

	static <T> FutureTask<T> call(Callable<T> call) {
		FutureTask<T> task = new FutureTask<T>(call);
		// A plain thread, so a call that waits on the main thread can't deadlock against the
		// looper being idled.
		new Thread(task).start();
		return task;
	}

	static <T> T await(FutureTask<T> task) throws Exception {
		idleUntil(task::isDone);
		return task.get();
	}

	/** Idles the main looper until done holds, for at most 10 s. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			// Sleeps so the background thread can post more work between idles.
			Thread.sleep(5);
		}
		// Fails the test on timeout instead of hanging.
		assertTrue(done.getAsBoolean());
	}
}
