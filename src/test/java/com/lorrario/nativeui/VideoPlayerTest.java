/*
 * Drives VideoPlayer under Robolectric with a registered 1000 ms clip, media players whose frame
 * size the test sets, and a surface whose created and destroyed callbacks the test fires by hand.
 * Each case starts a video at a rectangle, lets simulated time pass, then checks the surface view,
 * the players created and the engine's native_onVideoStopped entries. A finished video leaves no
 * surface view and one more stop entry.
 */
package com.lorrario.nativeui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.beldetix.hero.Engine;
import com.beldetix.hero.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
	private static final String CLIP = "/sdcard/intro.mp4";
	private ActivityController<MainActivity> app;
	private final VideoPlayer video = new VideoPlayer();
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	/**
	 * Frame width and height given to each new media player; zero makes the video end as soon as
	 * it is shown.
	 */
	private int size = 64;

	@Before
	public void start() {
		app = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The file's frame size, which the media player stand-in has no setting for.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			ReflectionHelpers.setField(shadow, "videoWidth", size);
			ReflectionHelpers.setField(shadow, "videoHeight", size);
			players.add(shadow);
		});
	}

	@After
	public void stop() {
		// Idling after terminate lets any work it queued on the main looper run before the
		// activity is destroyed.
		video.terminate();
		play(0);
		app.pause().stop().destroy();
	}

	private static void play(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static int stops() {
		return Engine.calls("VideoPlayer.native_onVideoStopped").size();
	}

	private SurfaceView surface() {
		// Looks for the video's SurfaceView among the children of the content view's first child;
		// null means the video view has been taken away.
		ViewGroup sdl = (ViewGroup) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < sdl.getChildCount(); i++) {
			if (sdl.getChildAt(i) instanceof SurfaceView) return (SurfaceView) sdl.getChildAt(i);
		}
		return null;
	}

	/** The window system creating or taking away the video's surface. */
	private void surface(boolean created) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface()).getFakeSurfaceHolder();
		// Iterates over a copy, so callbacks added or removed while one runs cannot disturb the
		// loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			if (created) callback.surfaceCreated(holder); else callback.surfaceDestroyed(holder);
		}
		play(0);
	}

	private void startShown(String file) {
		assertTrue(video.startFileVideo(file, 10, 20, 300, 200));
		play(0);
		surface(true);
	}

	@Test
	public void playsFileAtRectangleOverSdlLayoutAndReportsItsEnd() {
		startShown(CLIP);
		RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) surface().getLayoutParams();
		assertEquals(Arrays.asList(10, 20, 300, 200), Arrays.asList(at.leftMargin, at.topMargin, at.width, at.height));
		assertTrue(video.isPlaying());
		video.setVolume(50);
		// Volume is given on a 0 to 100 scale: 50 becomes 0.5 on the media player.
		assertEquals(0.5f, players.get(0).getLeftVolume(), 0);
		play(1000);
		assertFalse(video.isPlaying());
		ended(1);
	}

	@Test
	public void oneVideoAtATimeUntilTheStopIsReported() throws Exception {
		startShown(CLIP);
		assertFalse(video.startAssetVideo("other.mp4", 0, 0, 10, 10));
		assertTrue(video.stopCurrentVideo());
		// The stop request alone does not free the player: a new start fails until the stop is
		// reported, which the next line waits up to 10 s for.
		assertFalse(video.startFileVideo(CLIP, 0, 0, 10, 10));
		OffUiThread.idleUntil(() -> stops() == 1);
		ended(1);
		assertFalse(video.stopCurrentVideo());
		assertTrue(video.startFileVideo(CLIP, 0, 0, 10, 10));
		// After terminate the started video ends with a second stop entry, and later starts are
		// refused.
		video.terminate();
		surface(true);
		ended(2);
		assertFalse(video.startFileVideo(CLIP, 0, 0, 10, 10));
	}

	@Test
	public void surfaceLossKeepsPositionAndPlaybackGoesOnFromIt() {
		startShown(CLIP);
		play(400);
		surface(false);
		// Losing the surface releases the first player, yet the video still counts as playing. The
		// new player made on the next surface resumes at 400 ms, so 600 ms more reach the 1000 ms
		// end.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertTrue(video.isPlaying());
		play(2000);
		surface(true);
		assertEquals(400, players.get(1).getCurrentPositionRaw());
		assertEquals(0, stops());
		play(600);
		assertEquals(1, stops());
	}

	private void ended(int count) {
		assertNull(surface());
		assertEquals(count, stops());
	}

	@Test
	public void missingFileErrorAndZeroSizeEachEndTheVideo() {
		// Only /sdcard/intro.mp4 has media info, so the asset of the same name cannot play and
		// ends the video.
		assertTrue(video.startAssetVideo("intro.mp4", 0, 0, 10, 10));
		play(0);
		surface(true);
		ended(1);
		startShown(CLIP);
		players.get(players.size() - 1).invokeErrorListener(1, 0);
		play(0);
		ended(2);
		size = 0;
		startShown(CLIP);
		ended(3);
	}
}
