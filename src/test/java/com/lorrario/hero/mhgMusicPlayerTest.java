/*
 * Plays a registered 1000 ms song through mhgMusicPlayer under Robolectric's media player and
 * paused main looper. play(ms) advances simulated time, and stops() counts the engine's
 * notifyStoped entries. The cases cover starting position, volume, stop and release, repeat counts
 * and pausing. The player is released before the activity is torn down.
 */
package com.lorrario.hero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beldetix.hero.Engine;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class mhgMusicPlayerTest {
	private static final String SONG = "/sdcard/theme.ogg";
	private ActivityController<com.beldetix.hero.MainActivity> app;
	private mhgMusicPlayer music;

	@Before
	public void start() {
		app = Robolectric.buildActivity(com.beldetix.hero.MainActivity.class).setup();
		// MediaInfo(1000, 0) makes the song last 1000 ms and prepare with no delay; a path without
		// registered info, like missing.ogg below, fails to play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(1000, 0));
		music = new mhgMusicPlayer();
	}

	@After
	public void stop() {
		music.mhgMusicRelease();
		app.pause().stop().destroy();
	}

	private static void play(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static int stops() {
		return Engine.calls("mhgMusicPlayer.notifyStoped").size();
	}

	@Test
	public void playsPathFromPositionAndTellsEngineOnStop() {
		assertTrue(music.mhgMusicPlayFile(SONG, 1, 300));
		play(0);
		assertTrue(music.mhgMusicIsPlaying());
		assertEquals(300, music.mhgMusicGetCurrentPosition());
		music.mhgMusicSetVolume(0.5);
		assertEquals(0.5, music.mhgMusicGetVolume(), 0);
		assertTrue(music.mhgMusicStop());
		assertTrue(music.mhgMusicIsStopped());
		// A stopped player reports position -1, and an explicit stop notifies the engine once.
		assertEquals(-1, music.mhgMusicGetCurrentPosition());
		assertEquals(1, stops());
		assertFalse(music.mhgMusicPlayFile("/sdcard/missing.ogg", 1, 0));
		assertTrue(music.mhgMusicIsStopped());
		music.mhgMusicRelease();
		assertFalse(music.mhgMusicPlayFile(SONG, 1, 0));
	}

	@Test
	public void repeatCountPlaysThatManyTimesZeroNoneMinusTenForever() {
		assertTrue(music.mhgMusicPlayFile(SONG, 0, 0));
		play(0);
		assertTrue(music.mhgMusicIsStopped());
		// Repeat 2 of the 1000 ms song ends only after 2000 ms, so it is still playing at 1000 ms
		// and stopped at 2000 ms with one notification; repeat 0 above stopped at once without
		// notifying.
		music.mhgMusicPlayFile(SONG, 2, 0);
		play(1000);
		assertTrue(music.mhgMusicIsPlaying());
		assertEquals(0, stops());
		play(1000);
		assertTrue(music.mhgMusicIsStopped());
		assertEquals(1, stops());
		music.mhgMusicPlayFile(SONG, -10, 0);
		play(5000);
		assertTrue(music.mhgMusicIsPlaying());
		assertEquals(1, stops());
	}

	@Test
	public void pauseHoldsPlaybackAlsoWhilePreparing() {
		music.mhgMusicPlayFile(SONG, 1, 0);
		// Pausing before play(0) runs the queued preparation tests the preparing state; playback
		// must stay held until resume.
		assertTrue(music.mhgMusicPause());
		play(0);
		assertFalse(music.mhgMusicIsPlaying());
		assertTrue(music.mhgMusicResume());
		assertTrue(music.mhgMusicIsPlaying());
		play(400);
		assertTrue(music.mhgMusicPause());
		play(2000);
		assertTrue(music.mhgMusicIsPaused());
		assertEquals(400, music.mhgMusicGetCurrentPosition());
		assertEquals(0, stops());
		assertTrue(music.mhgMusicResume());
		play(600);
		assertTrue(music.mhgMusicIsStopped());
		assertEquals(1, stops());
	}
}
