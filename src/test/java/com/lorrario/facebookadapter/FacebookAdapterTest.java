/*
 * Exercises the Facebook adapter's login, friend list, request and feed dialogs, posts and token
 * handling against the static Request.graph and Session state. Setup seeds "me" plus 30 friends
 * and 30 invitable friends, then builds the main activity. Tests answer login prompts through
 * activity results, press dialog buttons, and compare the engine call log. Teardown destroys the
 * adapter, closes and clears any active session, and empties the graph and live tokens so no token
 * or post leaks into the next test.
 */
package com.lorrario.facebookadapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.beldetix.hero.Engine;
import com.beldetix.hero.MainActivity;
import com.facebook.Request;
import com.facebook.Session;
import com.lorrario.core.SocialUser;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookAdapterTest {
	private static final String LOGIN = "FacebookAdapter.onFacebookLogin", FRIENDS = "FacebookAdapter.onFacebookFriends",
			REQUESTS = "FacebookAdapter.onRequestsResult";
	private ActivityController<MainActivity> app;
	private FacebookAdapter adapter;

	@Before
	public void start() throws Exception {
		// The gender "female" seeded here is read back as 1 from getMe in the login test.
		Request.graph.put("me", new JSONObject("{id:u1,first_name:Ann,last_name:Lee,gender:female}"));
		JSONArray friends = new JSONArray(), invitable = new JSONArray();
		for (int i = 0; i < 30; i++) {
			// Even indexes are installed, so friend 28 is an app user and friend 29 is not.
			friends.put(new JSONObject().put("id", "f" + i).put("first_name", "F" + i).put("last_name", "L").put("installed", i % 2 == 0));
			// The name has three words. The login test expects first name "Bo" and last name
			// "Ray", so the third word does not appear.
			invitable.put(new JSONObject("{id:i" + i + ",name:'Bo Ray Kay',picture:{data:{url:'http://pic/" + i + "'}}}"));
		}
		Request.graph.put("me/friends", friends);
		Request.graph.put("me/invitable_friends", invitable);
		app = Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void stop() {
		if (adapter != null)
			adapter.destroy();
		if (Session.getActiveSession() != null)
			Session.getActiveSession().closeAndClearTokenInformation();
		Session.setActiveSession(null);
		Request.graph.clear();
		Request.liveTokens.clear();
		app.pause().stop().destroy();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the pending login or permission prompt as the person would; returns what it asked. */
	private List<String> answer(int resultCode, Intent data) {
		ShadowActivity activity = shadowOf(app.get());
		ShadowActivity.IntentForResult prompt;
		do {
			prompt = activity.getNextStartedActivityForResult();
		} while (!"com.facebook.LOGIN".equals(prompt.intent.getAction()));
		activity.receiveResult(prompt.intent, resultCode, data);
		idle();
		// Returns the permissions the prompt asked for, so tests can check what was requested.
		return prompt.intent.getStringArrayListExtra("permissions");
	}

	private void login() {
		adapter.login();
		answer(Activity.RESULT_OK, null);
	}

	/** Sends with the dialog's Send (button1) or Cancel (button2) button. */
	private void send(String type, int button, String... ids) {
		// Resetting first makes getLatestDialog return the dialog this send opened, not one left
		// from an earlier send.
		ShadowDialog.reset();
		adapter.sendRequests("msg", ids, type, 7, 8);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
		idle();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void loginReportsMeAndEveryPageOfFriends() throws Exception {
		adapter = new FacebookAdapter();
		adapter.login();
		assertEquals(Arrays.asList("user_friends", "email", "publish_actions"), answer(Activity.RESULT_OK, null));
		assertTrue(adapter.isLoggedIn());
		assertEquals(Arrays.asList(LOGIN + " result=0 me=u1/Ann"), Engine.calls(LOGIN));
		assertEquals(1, adapter.getMe().gender);
		// The 60 friends are the 30 friends followed by the 30 invitable ones. Reflection reads
		// the private myfriends list to check that order.
		assertEquals(Arrays.asList(FRIENDS + " result=0 friends=60"), Engine.calls(FRIENDS));
		Field field = FacebookAdapter.class.getDeclaredField("myfriends");
		field.setAccessible(true);
		List<SocialUser> friends = (List<SocialUser>) field.get(adapter);
		assertTrue(friends.get(28).appUser);
		assertFalse(friends.get(29).appUser);
		SocialUser invited = friends.get(59);
		// Index 59 is the last invitable entry, i29. It carries the picture URL as its image, and
		// its last name is the second word.
		assertEquals("i29 Bo Ray http://pic/29", invited.id + " " + invited.firstName + " " + invited.lastName + " " + invited.imageUrl);
	}

	@Test
	public void cancelledOrFailedLoginReportsNoUserAndNoFriends() {
		adapter = new FacebookAdapter();
		// With no login yet, sendRequests reports -1 with zero friends and echoes callback 3 and
		// data 4.
		adapter.sendRequests("msg", new String[]{"f1"}, "gift", 3, 4); // before any login
		idle();
		assertEquals(Arrays.asList(REQUESTS + " result=-1 friends=0 callback=3 data=4"), Engine.calls(REQUESTS));
		adapter.login();
		answer(Activity.RESULT_CANCELED, null);
		adapter.login();
		answer(Activity.RESULT_CANCELED, new Intent().putExtra("error", "denied"));
		Request.graph.remove("me");
		login();
		// Cancel without data gives 1, and cancel with an error extra gives -1. A login whose "me"
		// lookup fails also gives -1. Each of the three also reports friends null.
		assertEquals(Arrays.asList(LOGIN + " result=1 me=null", LOGIN + " result=-1 me=null", LOGIN + " result=-1 me=null"),
				Engine.calls(LOGIN));
		assertEquals(Arrays.asList(FRIENDS + " result=-1 friends=null", FRIENDS + " result=-1 friends=null",
				FRIENDS + " result=-1 friends=null"), Engine.calls(FRIENDS));
	}

	@Test
	public void requestAndFeedDialogsReportTheirResults() throws Exception {
		adapter = new FacebookAdapter();
		login();
		send("help", android.R.id.button1, "f1", "f2");
		JSONObject request = ((JSONArray) Request.graph.get("apprequests")).getJSONObject(0);
		// Type "help" becomes an app request with the ids joined by commas and action_type askfor.
		assertEquals("f1,f2 askfor 1502613846635498", request.get("to") + " " + request.get("action_type") + " " + request.get("object_id"));
		send("score_down", android.R.id.button1, "f3");
		JSONObject post = ((JSONArray) Request.graph.get("f3/feed")).getJSONObject(0);
		// Type "score_down" posts to the recipient's feed rather than sending an app request, with
		// a link ending in the type.
		assertTrue(post.getString("link").endsWith("/score_down"));
		send("gift", android.R.id.button2, "f1");
		adapter.sendRequests("msg", new String[0], "gift", 7, 8);
		// Send reports 0 with the recipient count, and Cancel reports 1. An empty id list reports
		// -1 without opening a dialog.
		assertEquals(Arrays.asList(REQUESTS + " result=0 friends=2 callback=7 data=8", REQUESTS + " result=0 friends=1 callback=7 data=8",
				REQUESTS + " result=1 friends=0 callback=7 data=8", REQUESTS + " result=-1 friends=0 callback=7 data=8"),
				Engine.calls(REQUESTS));
	}

	@Test
	public void deadTokenIsClearedAndReportedAsError() {
		adapter = new FacebookAdapter();
		login();
		// Clearing live tokens makes the graph reject the stored token on the next call. The
		// adapter then clears it, so wasLoggedIn turns false.
		Request.liveTokens.clear();
		send("gift", android.R.id.button2, "f1");
		assertFalse(adapter.wasLoggedIn());
		login();
		Request.liveTokens.clear();
		send("help", android.R.id.button1, "f1");
		assertNull(Session.openActiveSessionFromCache(app.get()));
		adapter.sendRequests("msg", new String[]{"f1"}, "gift", 7, 8);
		// Three -1 reports with zero friends: the cancelled gift and the sent help both hit a dead
		// token, and the last send comes after the cache was cleared.
		assertEquals(3, Engine.calls(REQUESTS + " result=-1 friends=0 callback=7 data=8").size());
	}

	@Test
	public void cachedTokenRestoresSessionAtStartAndOnReconnect() throws Exception {
		adapter = new FacebookAdapter();
		login();
		adapter.destroy();
		Session.setActiveSession(null);
		((JSONArray) Request.graph.get("me/permissions")).getJSONObject(2).put("status", "declined");
		adapter = new FacebookAdapter();
		// Idling lets the new adapter restore the session from the cached token, with no login
		// prompt.
		idle();
		assertTrue(adapter.isLoggedIn());
		// publish_actions is asked once, then the dialog opens whatever the person chose
		adapter.sendRequests("msg", new String[]{"f1"}, "gift", 7, 8);
		assertEquals(Arrays.asList("publish_actions"), answer(Activity.RESULT_CANCELED, null));
		// The dialog opens even though the permission prompt was cancelled. Cancelling it is the
		// first result 1, and the Cancel button in the next send is the second.
		ShadowDialog.getLatestDialog().cancel();
		send("gift", android.R.id.button2, "f1");
		assertNull(shadowOf(app.get()).getNextStartedActivityForResult());
		adapter.close();
		assertFalse(adapter.isLoggedIn());
		ConnectivityManager cm = (ConnectivityManager) app.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Losing and regaining the network after close logs in again from cache, which gives the
		// third successful login report.
		for (NetworkInfo info : new NetworkInfo[]{null, network}) {
			shadowOf(cm).setActiveNetworkInfo(info);
			app.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			idle();
		}
		assertTrue(adapter.isLoggedIn());
		assertEquals(3, Engine.calls(LOGIN + " result=0 me=u1/Ann").size());
		assertEquals(2, Engine.calls(REQUESTS + " result=1").size());
	}

	@Test
	public void postsReachTheGraphAndLogoutForgetsTheUser() throws Exception {
		adapter = new FacebookAdapter();
		// Three pending requests, which deleteRequests must remove, as the empty array checked
		// below shows.
		Request.graph.put("me/apprequests", new JSONArray("[{id:r1},{id:r2},{id:r3}]"));
		login();
		adapter.postScore(120);
		adapter.postAchivement("http://ach");
		adapter.postStory("ns", "win", "http://obj");
		adapter.postLevelPassedStory("L1", 3, 500);
		adapter.postLeaderboard("L1", 500, new String[]{"f1", "f2"}, new int[]{5, 7});
		adapter.deleteRequests();
		idle();
		assertEquals("120", first("me/scores").get("score"));
		assertEquals("http://ach", first("me/achievements").get("achievement"));
		assertEquals("http://obj ns_win", first("me/ns").get("win") + " " + first("me/ns").get("ref"));
		assertEquals("L1 3 500", first("me/i_need_a_hero:complete").get("level") + " " + first("me/i_need_a_hero:complete").get("stars")
				+ " " + first("me/i_need_a_hero:complete").get("score"));
		JSONObject passes = first("me/games.passes");
		assertEquals(7, new JSONObject(passes.getString("passed_users")).getInt("f2"));
		// The pass names the game by the app's app_id string resource.
		assertEquals(app.get().getString(com.beldetix.hero.R.string.app_id), passes.get("game"));
		assertEquals(0, ((JSONArray) Request.graph.get("me/apprequests")).length());
		adapter.logout();
		assertFalse(adapter.wasLoggedIn());
		assertNull(adapter.getMe());
		assertNull(Session.openActiveSessionFromCache(app.get()));
	}

	private static JSONObject first(String path) throws Exception {
		return ((JSONArray) Request.graph.get(path)).getJSONObject(0);
	}
}
