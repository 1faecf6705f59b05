/*
 * Connects the app's game-services interface to Google Play Games through a GameHelper. The
 * constructor builds the helper, registers this object for activity results and starts connecting.
 * initialize() either reports an existing connection or starts a sign-in and reports INITIALIZING.
 * The final result arrives later through onSignInSucceeded or onSignInFailed, which also forward
 * to the GooglePlusAdapter singleton. Achievement and leaderboard calls act only while the API
 * client is connected.
 */
package com.lorrario.googleadapter.gs;

import android.content.Intent;
import android.util.Log;

import com.lorrario.core.ActivityListener;
import com.lorrario.core.MainActivity;
import com.lorrario.core.gs.GameServices;
import com.lorrario.core.gs.Service;
import com.lorrario.core.gs.ServiceListener;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;

public class GPG extends ActivityListener implements GameHelper.GameHelperListener, Service {

	private static final String TAG = "GPG";
	/**
	 * Created once in the constructor and never reassigned, so every method below goes through the
	 * same helper and its API client.
	 */
	private GameHelper googlePlayGameServices;
	
	/**
	 * Passed to startActivityForResult so onActivityResult can tell the achievements screen from
	 * the leaderboard screens; both leaderboard screens share the second code.
	 */
	private static int REQUEST_ACHIEVEMENTS = 11111;
	private static int REQUEST_LEADERBOARDS = 22222;
	/**
	 * Receives every initialization result; deInitialize sets it to null, which is why the sign-in
	 * callbacks check it before reporting.
	 */
	private ServiceListener _listener;

	public GPG(ServiceListener listener)
	{
		Log.v(TAG, "s3eGooglePlayGames");
		this._listener = listener;
		
		// The listener is stored and setup(this) registered before onStart, so sign-in callbacks
		// triggered by the connection attempt can already report; registering as an activity
		// listener first lets sign-in activity results reach onActivityResult.
		googlePlayGameServices = new GameHelper(getActivity(), 3);
		googlePlayGameServices.enableDebugLog(true);

		googlePlayGameServices.setup(this); 
		
		MainActivity.addActivityListener(this);
		googlePlayGameServices.onStart(getActivity());
	}
	
	//ActivityListener 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is passed to the helper first, so its own sign-in resolution still works;
		// only then, for the two UI request codes, result 10001 disconnects the helper.
		googlePlayGameServices.onActivityResult(requestCode, resultCode, data); 
		if(requestCode == REQUEST_ACHIEVEMENTS || requestCode == REQUEST_LEADERBOARDS)
		{
			if(resultCode == 10001)
				googlePlayGameServices.disconnect();
		}
	}
	
	@Override
	public int initialize(){
		// Always returns 0; the real outcome goes to the listener, and in the not-connected branch
		// the final SERVICE_CONNECTED or SERVICE_FAILED comes later from the sign-in callbacks.
		Log.v(TAG, "s3eGPGInitialize called");
		
		if(googlePlayGameServices.getApiClient().isConnected())
			_listener.onInitialized(GameServices.GSInitializationResult.SERVICE_CONNECTED, null);
		else 
		{
			googlePlayGameServices.beginUserInitiatedSignIn();		
			_listener.onInitialized(GameServices.GSInitializationResult.INITIALIZING, null);
		}
		
		return 0;
	}
	
	private MainActivity getActivity()
	{
		// Returns the MainActivity singleton, or null after logging when it has not been created.
		if( MainActivity.getInstance() == null )
		{
			Log.v(TAG, "ERROR: see earlier error or com.beldetix.hero.MainActivity doesn't exist");
			return null;
		}
		else
			return MainActivity.getInstance();
	}
	
	@Override
	public void deInitialize(){
		Log.v(TAG, "s3eGPGDeInitialize called");
		// Clearing the listener first means any sign-in callback after this reports nothing; the
		// adapter singleton is also unregistered here before the helper is stopped.
		this._listener = null;
		
		MainActivity.removeActivityListener(this);		
		MainActivity.removeActivityListener(GooglePlusAdapter.getInstance());
		googlePlayGameServices.onStop();
	}
	
	@Override
	public void unlockAchievement(String id){
		Log.v(TAG, "s3eGPGUnlockAchievement called on " + id);
		
		// Calls made while disconnected are dropped silently, with no result reported; the same
		// guard is used by every achievement and leaderboard method.
		if(googlePlayGameServices.getApiClient() != null && googlePlayGameServices.getApiClient().isConnected())
			Games.Achievements.unlock(googlePlayGameServices.getApiClient(), id);
	}
	
	@Override
	public void unlockIncrementalAchievement(String id, int increment, int current, int total){
		Log.v(TAG, "s3eGPGUnlockIncrementalAchievement called on " + id);
		
		// Only increment is sent; current and total are not used.
		if(googlePlayGameServices.getApiClient() != null && googlePlayGameServices.getApiClient().isConnected())
			Games.Achievements.increment(googlePlayGameServices.getApiClient(), id, increment);
	}
	
	@Override
	public void showAchievementsUI(){
		Log.v(TAG, "s3eGPGShowAchievementsUI called");
		
		if(googlePlayGameServices.getApiClient() != null && googlePlayGameServices.getApiClient().isConnected())
		{
			Intent intent = Games.Achievements.getAchievementsIntent(googlePlayGameServices.getApiClient());
			// The screen's result comes back to onActivityResult under REQUEST_ACHIEVEMENTS.
			getActivity().startActivityForResult(intent, REQUEST_ACHIEVEMENTS);
		}
	}

	@Override
	public void submitLeaderboardScore(String categoryId, long score){
		Log.v(TAG, "s3eGPGSubmitLeaderboardScore called");
		
		if(googlePlayGameServices.getApiClient() != null && googlePlayGameServices.getApiClient().isConnected())
			Games.Leaderboards.submitScore(googlePlayGameServices.getApiClient(), categoryId, score);
	}

	@Override
	public void showLeaderboardUI(String categoryId){
		Log.v(TAG, "s3eGPGShowLeaderboardUI called");
		
		if(googlePlayGameServices.getApiClient() != null && googlePlayGameServices.getApiClient().isConnected())
		{
			Intent intent = Games.Leaderboards.getLeaderboardIntent(googlePlayGameServices.getApiClient(), categoryId);
			getActivity().startActivityForResult(intent, REQUEST_LEADERBOARDS);
		}
	}

	@Override
	public void showLeaderboardsUI(){
		Log.v(TAG, "s3eGPGShowLeaderboardsUI called");
		
		if(googlePlayGameServices.getApiClient() != null && googlePlayGameServices.getApiClient().isConnected())
		{
			Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(googlePlayGameServices.getApiClient());
			getActivity().startActivityForResult(intent, REQUEST_LEADERBOARDS);
		}
	}
	
	@Override
	public boolean isSignedIn() {
		return googlePlayGameServices.isSignedIn();
	}

	public void onSignInFailed() {
		Log.v(TAG, "onSignInFailed called");
		// The adapter is notified before the listener gets SERVICE_FAILED with a fixed message;
		// nothing is reported when the helper's API client is null.
		if(googlePlayGameServices != null && googlePlayGameServices.getApiClient() != null)
		{
			GooglePlusAdapter
				adapter = GooglePlusAdapter.getInstance();
			if(adapter != null)
				adapter.onSignInFailed();
		
			if(_listener != null)
				_listener.onInitialized(GameServices.GSInitializationResult.SERVICE_FAILED, "Unknown error");
		}
	}

	public void onSignInSucceeded() {
		Log.v(TAG, "onSignInSucceeded called");
		if(googlePlayGameServices != null)
		{
			GooglePlusAdapter
				adapter = GooglePlusAdapter.getInstance();
			if(adapter != null)
				adapter.onSignInSucceeded();
		
			if(_listener != null)
				_listener.onInitialized(GameServices.GSInitializationResult.SERVICE_CONNECTED, null);
		}
	}
	
	@Override
	public String getPlayerId() {
		// Unlike the other calls, there is no connected check here.
		return Games.Players.getCurrentPlayerId(googlePlayGameServices.getApiClient());
	}
	
	@Override
	public boolean isGuest() {
		// Always false.
		return false;
	}
}
