/*
 * Checks the Google Plus adapter that runs over GameServices: sign-in reports of the player and
 * friends, friend verification, game request messages and connection loss. Setup fills People.me
 * and overrides the two engine callbacks to keep the user and the friend array before passing them
 * on. Tests sign in by calling GSInitialize and answering request 9001. Teardown deinitializes
 * GameServices, destroys the adapter and clears the People, Players and Requests lists.
 */
package com.lorrario.googleadapter.gs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.beldetix.hero.Engine;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.Requests;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.model.people.Person;
import com.lorrario.core.gs.GameServices;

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
public class GooglePlusAdapterTest {
	private static final String G = "GooglePlusAdapter.";

	private final ActivityController<com.beldetix.hero.MainActivity> app =
			Robolectric.buildActivity(com.beldetix.hero.MainActivity.class).setup();
	private GameServices gs;
	private GooglePlusAdapter adapter;
	private GooglePlusUser me;
	private GooglePlusUser[] friends;

	@Before
	public void start() {
		// The login report rewrites this sz=50 to sz=100.
		People.me = new Person("g1", "Ann", "Lee", "https://plus/ann", "https://img/ann.jpg?sz=50");
		gs = new GameServices();
		// What the engine receives is kept here, then logged by the engine stand-in as usual.
		adapter = new GooglePlusAdapter() {
			@Override
			public void onGooglePlusLogin(int result, GooglePlusUser user) {
				me = user;
				super.onGooglePlusLogin(result, user);
			}

			@Override
			public void onGooglePlusFriends(int result, GooglePlusUser[] list) {
				friends = list;
				super.onGooglePlusFriends(result, list);
			}
		};
	}

	@After
	public void stop() {
		gs.GSDeInitialize();
		adapter.destroy();
		app.pause().stop().destroy();
		People.me = null;
		People.connected.clear();
		People.visible.clear();
		Players.known.clear();
		Requests.inbox.clear();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent answer(int requestCode, int resultCode) {
		ShadowActivity.IntentForResult started = shadowOf(app.get()).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		shadowOf(app.get()).receiveResult(started.intent, resultCode, null);
		idle();
		return started.intent;
	}

	private void signIn() {
		gs.GSInitialize();
		answer(9001, Activity.RESULT_OK);
	}

	@Test
	public void signInReportsMeAndFriendsOverTwoPages() {
		Person bob = new Person("g2", "Bob", "Roe", "https://plus/bob", "https://img/bob.jpg");
		People.connected.add(bob);
		People.visible.addAll(Arrays.asList(new Person("g3", "Cid", "", "https://plus/cid", null),
				new Person("g4", "Dee", "Fox", "", "https://img/dee.jpg")));
		for (int i = 0; i < 100; i++)
			People.visible.add(new Person("f" + i, "F" + i, "X", "https://plus/f" + i, "https://img/f.jpg?a=1"));
		// Visible people are g3, g4, f0 to f99 and bob, 103 in all. Only bob is also connected.
		People.visible.add(bob);
		signIn();

		assertEquals(Arrays.asList(G + "onGooglePlusLogin result=0 user=g1/Ann"), Engine.calls(G + "onGooglePlusLogin"));
		assertEquals("Lee", me.lastName);
		assertEquals("https://img/ann.jpg?sz=100", me.imageUrl);
		assertEquals(Arrays.asList(G + "onGooglePlusFriends result=0 friends=102"), Engine.calls(G + "onGooglePlusFriends"));
		// g3 has no image, so its image reports as empty. g4, whose profile URL is empty, is left
		// out, so f0 follows at index 1 and the total is 102.
		assertEquals("g3/Cid///false", text(friends[0]));
		assertEquals("f0/F0/X/https://img/f.jpg?a=1/false", text(friends[1]));
		// Bob is the one app user. His bare image URL gains ?sz=100, while f0's URL keeps its own
		// query unchanged.
		assertEquals("g2/Bob/Roe/https://img/bob.jpg?sz=100/true", text(friends[101]));
	}

	private static String text(GooglePlusUser u) {
		return u.id + "/" + u.firstName + "/" + u.lastName + "/" + u.imageUrl + "/" + u.appUser;
	}

	@Test
	public void verificationLooksUpEachPlayerOnceAndStopsOnSignOut() {
		signIn();
		Players.known.addAll(Arrays.asList("p1", "p2"));
		// Known players p1 and p2 report 0 and unknown x reports 1. The second call's p2 adds no
		// report, and one finished report covers both calls.
		adapter.startVerification(new String[] {"p1", "x", "p2"});
		adapter.startVerification(new String[] {"p2"});
		idle();
		String verified = G + "onGooglePlusFriendVerified";
		assertEquals(Arrays.asList(verified + " result=0 id=p1", verified + " result=1 id=x", verified + " result=0 id=p2"),
				Engine.calls(verified));
		assertEquals(1, Engine.calls(G + "onGooglePlusVerificationFinished").size());

		adapter.startVerification(new String[] {"p1", "p2"});
		// Signing out right after starting a verification stops it, so neither the verified nor
		// the finished count grows.
		adapter.signOut();
		idle();
		assertFalse(adapter.isSignedIn());
		assertEquals(3, Engine.calls(verified).size());
		assertEquals(1, Engine.calls(G + "onGooglePlusVerificationFinished").size());
	}

	@Test
	public void messagesReportEachResultAndRequestsAreAccepted() {
		String[] to = {"p1", "p2"};
		adapter.sendMessages("Take it", to, "gift");
		signIn();
		// Neither the send before sign-in nor the empty message opens a screen; otherwise the 9001
		// answer in signIn would have failed.
		adapter.sendMessages("", to, "gift");
		assertNull(shadowOf(app.get()).getNextStartedActivityForResult());

		adapter.sendMessages("Take it", to, "gift");
		// Messages open request 2. Type 1 is gift and type 2 is help, and the players and an icon
		// travel as extras.
		Intent sent = answer(2, Activity.RESULT_OK);
		assertEquals(1, sent.getIntExtra("type", 0));
		assertEquals(Arrays.asList(to), sent.getStringArrayListExtra("players"));
		assertNotNull(sent.getParcelableExtra("icon"));
		adapter.sendMessages("Help me", to, "help");
		assertEquals(2, answer(2, Activity.RESULT_CANCELED).getIntExtra("type", 0));
		adapter.sendMessages("Beat me", to, "score_down");
		// Result code 10001 reports -1, also reports a lost connection, and leaves the adapter
		// signed out.
		answer(2, 10001);
		assertEquals(Arrays.asList(G + "onGooglePlusRequestResult result=0", G + "onGooglePlusRequestResult result=1",
				G + "onGooglePlusRequestResult result=-1"), Engine.calls(G + "onGooglePlusRequestResult"));
		assertEquals(1, Engine.calls(G + "onGoogleConnectionLost").size());
		assertFalse(adapter.isSignedIn());

		Requests.inbox.addAll(Arrays.asList(new GameRequest("r1", 1), new GameRequest("r2", 2)));
		// Accepts the two pending requests even while signed out, which empties the inbox.
		adapter.deleteAppRequests();
		idle();
		assertTrue(Requests.inbox.isEmpty());
	}

	@Test
	public void cancelledLoginAndLostConnection() {
		gs.GSInitialize();
		answer(9001, Activity.RESULT_CANCELED);
		assertEquals(Arrays.asList(G + "onGooglePlusLogin result=1 user=null"), Engine.calls(G + "onGooglePlusLogin"));

		signIn();
		assertTrue(adapter.isSignedIn());
		gs.GSShowAchievementsUI();
		answer(11111, 10001);
		assertFalse(adapter.isSignedIn());
		assertEquals(1, Engine.calls(G + "onGoogleConnectionLost").size());
		adapter.startGettingFriends();
		idle();
		// Friends requested while disconnected report result 4 and a null list. This is the second
		// friends report, after the one from sign-in.
		assertEquals(G + "onGooglePlusFriends result=4 friends=null",
				Engine.calls(G + "onGooglePlusFriends").get(1));

		gs.GSInitialize(); // signing in again: the account is remembered, so no screen this time
		idle();
		assertTrue(adapter.isSignedIn());
		adapter.sendMessages("Take it", new String[] {"p1"}, "gift");
		answer(2, Activity.RESULT_OK);
		assertEquals(Arrays.asList(G + "onGooglePlusRequestResult result=0"), Engine.calls(G + "onGooglePlusRequestResult"));
	}
}
