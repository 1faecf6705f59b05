/*
 * Runs under Robolectric with the game activity set up before the case and paused, stopped and
 * destroyed after it. It expects each path a new Fs reports to match the path the activity or
 * Environment gives, and each directory it names to exist on disk.
 */
package com.lorrario.hero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FsTest {
	private ActivityController<com.beldetix.hero.MainActivity> app;

	@Before
	public void start() {
		app = Robolectric.buildActivity(com.beldetix.hero.MainActivity.class).setup();
	}

	@After
	public void stop() {
		app.pause().stop().destroy();
	}

	@Test
	public void pathsOfTheApp() {
		Activity a = app.get();
		Fs fs = new Fs();
		assertEquals(a.getPackageResourcePath(), fs.getAssetPath());
		assertEquals(a.getFilesDir().getAbsolutePath(), fs.getFilesPath());
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// Deleting Downloads first makes the isDirectory check below depend on getSDCardPath
		// bringing the folder back.
		downloads.delete();
		assertEquals(downloads.getAbsolutePath(), fs.getSDCardPath());
		assertTrue(downloads.isDirectory());
		fs.createDirectory(fs.getFilesPath() + "/saves");
		assertTrue(new File(a.getFilesDir(), "saves").isDirectory());
	}
}
