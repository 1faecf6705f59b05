/*
 * Main activity of the game on top of the core activity: it loads the native "hero" library, then
 * on creation records any launch URI, resolves the store provider and sets up OpenUDID,
 * Chartboost, Flurry, AppsFlyer and the ad networks. onStart and onStop open and close Chartboost
 * and Flurry sessions and time a session that is sent to Google Analytics as a timing hit when it
 * ends. A URI from the launch or a later intent is held until getLastIntentUri reads and clears
 * it. Static accessors reach this state through getInstance.
 */
package com.lorrario.hero;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lorrario.ads.AdColonyNetwork;
import com.lorrario.ads.AdsManager;
import com.lorrario.ads.AdsNetwork;
import com.lorrario.ads.ApplovinNetwork;
import com.lorrario.ads.Unity;
import com.lorrario.ads.VungleNetwork;
import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldetix.hero.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.openudid.android.OpenUDID;

abstract public class MainActivity extends com.lorrario.core.MainActivity
{
	static
	{
		// Runs once when the class is loaded, so the native library is available before any
		// instance is created.
		System.loadLibrary("hero");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.v(TAG, "Create activity");
		setIntentUri(getIntent());
		// The provider must be set before setupAds, since getAvailableAds reads it to choose the
		// AdColony store.
		FeatureProvider.initStatic();
		setupOpenUDID();
		setupChartboost();
		setupFlurry();
		setupGA();
		setupAppsflyer();
		setupAds();
	}

	/**
	 * Builds the ad network list from manifest meta-data. Unity and AdColony are added only when
	 * both their id and default zone are present, and their zone maps may hold null values for
	 * missing keys. Vungle and AppLovin are always added, so the list is never empty.
	 */
	protected List<AdsNetwork> getAvailableAds()
	{
		List<AdsNetwork> list = new ArrayList<AdsNetwork>();
		String unityId = getMetaValue("unityads.id");
		String unityDefaultZone = getMetaValue("unityads.zone.default");
		HashMap<String, String> unityAdZones = new HashMap<String, String>();
		unityAdZones.put("helper",    getMetaValue("unityads.zone.helpers"));
		unityAdZones.put("items",     getMetaValue("unityads.zone.items"));
		unityAdZones.put("crystals",  getMetaValue("unityads.zone.crystal"));
		unityAdZones.put("food",      getMetaValue("unityads.zone.food"));
		if (unityId != null && unityDefaultZone != null) {
			list.add(new Unity(unityId, unityDefaultZone, unityAdZones));
		}

		String adcolonyId = getMetaValue("adcolony.id");
		String adcolonyDefaultZone = getMetaValue("adcolony.zone.default");
		HashMap<String, String> adcolonyZones = new HashMap<String, String>();
		adcolonyZones.put("helper",    getMetaValue("adcolony.zone.helpers"));
		adcolonyZones.put("items",     getMetaValue("adcolony.zone.items"));
		adcolonyZones.put("crystals",  getMetaValue("adcolony.zone.crystal"));
		adcolonyZones.put("food",      getMetaValue("adcolony.zone.food"));
		// Any provider other than AMAZON, including none, selects "google".
		String adcolonyStore = FeatureProvider.get() == FeatureProvider.AMAZON ? "amazon" : "google";

		if (adcolonyId != null && adcolonyDefaultZone != null) {
			list.add(new AdColonyNetwork(adcolonyId, adcolonyDefaultZone, adcolonyStore, adcolonyZones));
		}

		list.add(new VungleNetwork(this, getContext().getPackageName()));
		list.add(new ApplovinNetwork(this));
		return list;
	}

	private void setupAds() {
		List<AdsNetwork> networks = getAvailableAds();
		_ads = new AdsManager(networks);
	}

	/**
	 * Casts getInstance, so a missing instance or one of another class throws; returns null before
	 * setupAds has run.
	 */
	public static AdsManager getAdsManager() {
		MainActivity activity = (MainActivity) getInstance();
		return activity._ads;
	}

	@Override
	public void onLowMemory()
	{
		Log.e(TAG, "low memory " + Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory());
		super.onLowMemory();
	}

	@Override
	protected void onDestroy()
	{
		Log.v(TAG, "onDestroy");
		super.onDestroy();
		chartboost.onDestroy(this);
		_ads.terminate();
		Log.v(TAG, "onDestroy end");
	}

	@Override
	protected void onStart()
	{
		Log.v(TAG, "onStart");
		super.onStart();
		startSessions();	
		Log.v(TAG, "onStart end");
	}

	@Override
	protected void onStop()
	{
		Log.v(TAG, "onStop");
		super.onStop();
		endSessions();
		Log.v(TAG, "onStop end");
	}

	private void setupOpenUDID()
	{
		try
		{
			//init OpenUDID
			OpenUDID.syncContext(this);
		}
		catch (Throwable e)
		{
			Log.wtf(TAG, "OpenUDID Failure", e);
		}
	}

	private String getChartBoostId()
	{
		return getString(R.string.chartboost_id);
	}
	private String getChartBoostSig()
	{
		return getString(R.string.chartboost_sig);
	}
	private Chartboost chartboost;

	private void setupChartboost()
	{
		try
		{
			chartboost = Chartboost.sharedChartboost();
			chartboost.onCreate(this, getChartBoostId(), getChartBoostSig(), null);
			chartboost.startSession();
		}
		catch (Throwable e)
		{
			Log.e(TAG, "Exception on ChartBoost: ", e);
		}
	}

	private void setupFlurry()
	{
		try
		{
			FlurryAgent.setReportLocation(false);
			FlurryAgent.setLogEvents(true);
		}
		catch(Throwable e)
		{
			Log.e(TAG, "Exception on setting flurry properties.", e);
		}
	}

	private void setupGA()
	{
		
	}

	public final String getAppsflyerId()
	{
		return getString(R.string.appsflyer_id);
	}

	private void setupAppsflyer()
	{
		String id = getAppsflyerId();
		// An empty id skips AppsFlyer entirely, as AppsFlyerTracker also does for events.
		if(id.isEmpty())
			return;
		Log.d("APPSFLYER","Start initializing appsflyer");
		AppsFlyerLib.setAppsFlyerKey(id);
		AppsFlyerLib.sendTracking(getApplicationContext());
		Log.d("APPSFLYER","Appsflyer initialized successfully");
	}
	/**
	 * Wall-clock time of the last onStart, which endGASession subtracts to get the reported
	 * session length.
	 */
	long gaSessionStartTime;

	private String lastIntentUri = null;

	/**
	 * Consumes the pending URI: a second call returns null until a new intent sets it again.
	 */
	public static String getLastIntentUri()
	{
		if(getInstance() == null)
			return null;

		MainActivity main = (MainActivity)getInstance();
		String ret = main.lastIntentUri;
		main.lastIntentUri = null;
		return ret;
	}

	private void startSessions()
	{
		startChartboostSession();
		startFlurrySession();
		startGASession();
	}
	
	private void startChartboostSession()
	{
		try
		{
			chartboost.onStart(this);
		}
		catch (Throwable e)
		{
			Log.e(TAG, "Exception on starting ChartBoost session", e);
		}
	}

	public final String getFlurryId()
	{
		return getString(R.string.flurry_key);
	}

	private void startFlurrySession()
	{
		try
		{
			Log.v(TAG, "startFlurrySession");
			String flurryKey = getFlurryId();
			Log.v(TAG, "startFlurrySession: " + flurryKey);
			// An empty key is only logged; the session is still started with it.
			if(flurryKey.isEmpty())
				Log.e(TAG,"FLURRY KEY IS EMPTY");
			FlurryAgent.onStartSession(this, flurryKey);
		}
		catch (Throwable e)
		{
			Log.e(TAG, "Exception on starting flurry session", e);
		}
	}
	
	private void startGASession()
	{
		gaSessionStartTime = System.currentTimeMillis();
	}
	
	private void endSessions()
	{
		endChartBoostSession();
		endFlurrySession();
		endGASession();
	}
	
	private void endChartBoostSession()
	{
		try
		{
			chartboost.onStop(this);
		}
		catch (Throwable e)
		{
			Log.e(TAG, "Exception on ending ChartBoost session", e);
		}
	}
	
	private void endFlurrySession()
	{
		try
		{
			FlurryAgent.onEndSession(this);
		}
		catch (Throwable e)
		{
			Log.e(TAG, "Exception on ending flurry session", e);
		}
	}
	
	private void endGASession()
	{
		try
		{
			// Clamped at zero because wall-clock time can move backwards between onStart and
			// onStop; start 1000 and stop 61000 report 60000 ms.
			long sessionLength = System.currentTimeMillis() - gaSessionStartTime;
			if (sessionLength < 0)
				sessionLength = 0;
			
			// The tracker is created in MainApplication.onCreate; if it is null the call throws
			// and is logged below.
			Tracker t = ((MainApplication)getApplication()).getAppTracker();
			t.send(new HitBuilders.TimingBuilder()
					.setCategory("session")
					.setValue(sessionLength)
					.build());
		}
		catch (Throwable e)
		{
			Log.e(TAG, "Exception on stopping GA session", e);
		}
	}

	private static final String REQUEST_URL_KEY = "extra_launch_uri";

	@Override
	protected void onNewIntent(Intent intent)
	{
		Log.v(TAG, "onNewIntent");
		super.onNewIntent(intent);
		setIntentUri(intent);
		Log.v(TAG, "onNewIntent end");
	}

	private void setIntentUri(Intent intent)
	{
		Bundle extra = intent.getExtras();
		if(extra == null)
		{
			lastIntentUri = null;
		}
		else
		{
			Set<String> keys = extra.keySet();
			Log.d(TAG,"onNewIntent extra size "+keys.size());
			for (String key:keys) {
				Log.d(TAG, key + ": " + extra.get(key));
			}
			lastIntentUri = extra.getString(REQUEST_URL_KEY);
			if(lastIntentUri == null)
			{
				boolean isFromVK = extra.getBoolean("request", false);
				if(isFromVK)
				{
					String vkRequestKey = extra.getString("key");
					lastIntentUri = "vk://request" + (vkRequestKey == null ? "" : "?key=" + vkRequestKey);
				}
			}

		}
		Log.d(TAG,"onNewIntent "+lastIntentUri + " " + intent);
	}

	private AdsManager _ads;
	private static final String TAG = "Hero-Main-Activity";
}
