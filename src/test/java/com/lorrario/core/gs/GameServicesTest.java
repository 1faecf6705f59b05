/*
 * Checks the GameServices sign-in flow and the calls it gates: achievements, leaderboards and the
 * player id. Each test builds GameServices, calls GSInitialize and answers the sign-in screen,
 * request 9001, through the activity shadow. It then compares the INITIALIZATION statuses the
 * engine recorded and reads the static Players, Achievements and Leaderboards state. Teardown
 * deinitializes the wrapper and clears that static state, so one test's unlocks or scores never
 * reach the next.
 */
package com.lorrario.core.gs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.beldetix.hero.Engine;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Players;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
	private static final String INIT = "GameServices.native_INITIALIZATION nStatus=";
	/**
	 * Status 0 is reported when sign-in starts and 1 once connected. The cancelled test shows
	 * status 2 with an error message.
	 */
	private static final String STARTING = INIT + "0 sErrorMsg=null", CONNECTED = INIT + "1 sErrorMsg=null";

	private final ActivityController<com.beldetix.hero.MainActivity> app =
			Robolectric.buildActivity(com.beldetix.hero.MainActivity.class).setup();
	private GameServices gs;

	@Before
	public void player() {
		// Read as the signed-in player, so GSGetPlayerId returns "p1" after sign-in.
		Players.me = "p1";
	}

	@After
	public void stop() {
		gs.GSDeInitialize();
		app.pause().stop().destroy();
		Players.me = null;
		Games.Achievements.unlocked.clear();
		Games.Achievements.steps.clear();
		Games.Leaderboards.scores.clear();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the screen the app started last, as the user would. */
	private void answer(int requestCode, int resultCode) {
		// Takes the next activity started for a result and fails if its request code differs, so
		// each call also checks which screen the wrapper opened.
		ShadowActivity.IntentForResult started = shadowOf(app.get()).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		shadowOf(app.get()).receiveResult(started.intent, resultCode, null);
		idle();
	}

	@Test
	public void signInUnlocksAchievementAndSubmitsScore() {
		gs = new GameServices();
		assertEquals(0, gs.GSInitialize());
		answer(9001, Activity.RESULT_OK);
		gs.GSUnlockAchievement("first_win");
		gs.GSUnlockIncrementalAchievement("collector", 3, 0, 10);
		gs.GSSubmitLeaderboardScore("high", 1200);

		assertEquals(Arrays.asList(STARTING, CONNECTED), Engine.calls(INIT));
		assertTrue(gs.GSIsSignedIn());
		assertEquals("p1", gs.GSGetPlayerId());
		assertTrue(Games.Achievements.unlocked.contains("first_win"));
		assertEquals(Integer.valueOf(3), Games.Achievements.steps.get("collector"));
		assertEquals(Long.valueOf(1200), Games.Leaderboards.scores.get("high"));
	}

	@Test
	public void initializeWaitsForServiceAndSignedInPlayerReconnects() throws Exception {
		// Builds GameServices on another thread, joined for up to ten seconds. INITIALIZATION
		// stays unreported after GSInitialize until the main looper is idled.
		Thread engine = new Thread(() -> gs = new GameServices());
		engine.start();
		engine.join(10000);
		assertEquals(0, gs.GSInitialize());
		assertTrue(Engine.calls(INIT).isEmpty());
		idle();
		answer(9001, Activity.RESULT_OK);
		assertTrue(gs.GSIsSignedIn());

		gs.GSDeInitialize();
		assertFalse(gs.GSIsSignedIn());
		// A new instance after deinitialize reconnects with no sign-in screen, adding a third
		// CONNECTED status.
		gs = new GameServices();
		idle();
		assertTrue(gs.GSIsSignedIn());
		assertNull(shadowOf(app.get()).getNextStartedActivityForResult());
		assertEquals(Arrays.asList(STARTING, CONNECTED, CONNECTED), Engine.calls(INIT));
	}

	@Test
	public void cancelledSignInFailsAndCallsWhileDisconnectedAreDropped() {
		gs = new GameServices();
		gs.GSInitialize();
		answer(9001, Activity.RESULT_CANCELED);
		// A cancelled sign-in reports status 2, and every later call is dropped without opening a
		// screen or touching the static state.
		assertEquals(Arrays.asList(STARTING, INIT + "2 sErrorMsg=Unknown error"), Engine.calls(INIT));

		gs.GSUnlockAchievement("first_win");
		gs.GSUnlockIncrementalAchievement("collector", 3, 0, 10);
		gs.GSSubmitLeaderboardScore("high", 1200);
		gs.GSShowAchievementsUI();
		gs.GSShowLeaderboardUI("high");
		gs.GSShowLeaderboardsUI();
		assertFalse(gs.GSIsSignedIn());
		assertNull(shadowOf(app.get()).getNextStartedActivityForResult());
		assertTrue(Games.Achievements.unlocked.isEmpty() && Games.Achievements.steps.isEmpty());
		assertTrue(Games.Leaderboards.scores.isEmpty());
	}

	@Test
	public void signOutInGamesScreensDisconnects() {
		gs = new GameServices();
		gs.GSInitialize();
		answer(9001, Activity.RESULT_OK);
		gs.GSShowAchievementsUI();
		// Request 11111 is the achievements screen and 22222 the leaderboard screens.
		// RESULT_CANCELED keeps the connection, while result code 10001 from a leaderboard screen
		// ends it.
		answer(11111, Activity.RESULT_OK);
		gs.GSShowLeaderboardUI("high");
		answer(22222, Activity.RESULT_CANCELED);
		assertTrue(gs.GSIsSignedIn());
		gs.GSShowLeaderboardsUI();
		answer(22222, 10001);
		assertFalse(gs.GSIsSignedIn());
	}
}
