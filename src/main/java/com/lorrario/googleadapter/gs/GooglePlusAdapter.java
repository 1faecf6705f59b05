/*
 * Wraps Google+ people calls and Play Games requests for a native layer, reporting every outcome
 * through the native methods at the end. After sign-in, onSignInSucceeded reports the current user
 * and starts a two-stage friends load: loadConnectedFriends collects IDs of people using the app,
 * then loadFriends pages through visible people, marking app users, and reports one array at the
 * end. Verification checks IDs one at a time through chained loadPlayer callbacks. The single live
 * object is held in a static field that GPG reads to forward sign-in callbacks.
 */
package com.lorrario.googleadapter.gs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lorrario.core.ActivityListener;
import com.lorrario.core.MainActivity;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.GameRequestBuffer;
import com.google.android.gms.games.request.Requests;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.google.example.games.basegameutils.GameHelper;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GooglePlusAdapter extends ActivityListener {

	/**
	 * The type passed to sendMessages is compared with REQUEST_GIFT to choose the request type and
	 * is also used as the name of the drawable attached to the request.
	 */
	private static final String REQUEST_HELP 			 	= "help";
	private static final String REQUEST_GIFT 			 	= "gift";
	private static final String MESSAGE_SCORE_DOWN   		= "score_down";
	private static final String MESSAGE_PROGRESS_DOWN   	= "progress_down";

	/**
	 * Request codes compared in onActivityResult to route message and login results.
	 */
	private static final int    MESSAGE_ACTIVITY_CODE 		= 2;
	private static final int LOGIN_ACTIVITY_CODE = 9001;

	/**
	 * Set by the constructor and cleared by destroy; getInstance returns null in between.
	 */
	private static GooglePlusAdapter instance = null;

	private GameHelper helper = null;
	
	/**
	 * friends collects people across all pages of one load; connectedIDs holds IDs from
	 * loadConnected and is checked by contains for each person on each page.
	 */
	private List<GooglePlusUser> friends = new ArrayList<GooglePlusUser>();
	private List<String> friendsIDs = new ArrayList<String>();
	private List<String> connectedIDs = new ArrayList<String>();
	
	/**
	 * Page token passed to loadVisible; null asks for the first page, and it is reset to null when
	 * a load ends or fails so the next load starts over.
	 */
	private String friendsListPage = null;
	private String nextPage = null;
	/**
	 * Guards startGettingFriends against overlapping loads; cleared on success or on an error in
	 * either stage.
	 */
	private boolean friendsInProgress = false;
	private long starttime = 0;
	
	/**
	 * friendsForVerification is replaced with a new list on each start, and verificationIndex
	 * points at the ID whose lookup is pending.
	 */
	private List<String> friendsForVerification  = new ArrayList<String>();
	private int verificationIndex = 0;
	private boolean verificationInProgress = false;
	/**
	 * Set when any activity returns 10001; it makes isSignedIn false even while the helper is
	 * signed in, until onSignInSucceeded or signOut clears it.
	 */
	private boolean logoutOutsideApplication = false;


	public GooglePlusAdapter()
	{
		helper = GameHelper.getInstance();
		MainActivity.addActivityListener(this);

		if(helper == null)
			Log.v("GOOGLEPLAY","Error on initializing helper");
		else
			Log.v("GOOGLEPLAY","Helper instance get successfully");

		instance = this;
	}

	/**
	 * Besides unregistering, this clears the singleton and the helper, and stops any verification
	 * from reporting further results.
	 */
	public void destroy()
	{
		MainActivity.removeActivityListener(this);
		instance = null;
		verificationInProgress = false;
		helper = null;
	}

	public static GooglePlusAdapter getInstance()
	{
		return instance;
	}


	/**
	 * Does nothing when not signed in, and type must not be null. The chosen friends are preset as
	 * the players extra of the send intent, which carries an empty payload, and the user's answer
	 * returns under MESSAGE_ACTIVITY_CODE.
	 */
	public void sendMessages(String message, String[] friendIds, String type) {
        Log.v("GOOGLEMESSAGES","Send messages start");
        if(isSignedIn())
        {
            if(message != null && !message.equals(""))
            {
                int requestType;
                if(type.equals(REQUEST_GIFT))
                    requestType = 1;
                else
                    requestType = 2;

                Bitmap bitmap = getMessageBitmap(type);

                Intent intent = Games.Requests.getSendIntent(helper.getApiClient(), requestType, "".getBytes(), -1, bitmap, message);
                Log.v("GOOGLEMESSAGES","Friends count: " + friendIds.length);

                ArrayList<String> resultFriends = new ArrayList<String>(Arrays.asList(friendIds));
                intent.putStringArrayListExtra("players", resultFriends);

                MainActivity.getInstance().startActivityForResult(intent, MESSAGE_ACTIVITY_CODE);
                Log.v("GOOGLEMESSAGES","Sending messages...");
            }
            else
                Log.v("GOOGLEMESSAGES","Incorrect text");
        }
    }

    /**
     * Looks up a drawable named after the type in the app's own package; the cast assumes it is a
     * plain bitmap drawable.
     */
    private Bitmap getMessageBitmap(String type)
    {
        Context context = MainActivity.getInstance();
        Resources res = context.getResources();

        Drawable image = res.getDrawable(res.getIdentifier(type, "drawable", context.getPackageName()));
        Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
        Log.v("GOOGLEMESSAGE", "Bitmap: " + bitmap);
        return bitmap;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.v("GOOGLEMESSAGES","Activity result from google plus" + requestCode + " " + resultCode);

        // This check runs for any request code before the routing below, so a message or login
        // result can also report a lost connection.
        if(resultCode == 10001)
        {
        	Log.v("GOOGLEPLUS","Disconnected from google activity");
        	logoutOutsideApplication = true;
        	onGoogleConnectionLost();
        }

        if(requestCode == MESSAGE_ACTIVITY_CODE)
        {
            Log.v("GOOGLEMESSAGES","Response code: " + resultCode);

            // Sent result maps to 0, cancel to 1, and any other code to -1.
            if(resultCode == Activity.RESULT_OK)
            {
                Log.v("GOOGLEMESSAGES","Request sent successfully: ");
                onGooglePlusRequestResult(0);
            }
            else
            if(resultCode == Activity.RESULT_CANCELED)
            {
                Log.v("GOOGLEMESSAGES","Sending cancelled");
                onGooglePlusRequestResult(1);
            }
            else
            {
                Log.v("GOOGLEMESSAGES","Error on sending request");
                onGooglePlusRequestResult(-1);
            }
        }else
        if(requestCode == LOGIN_ACTIVITY_CODE){
        	// Only a cancelled login is reported here, as 1; a successful login is reported from
        	// onSignInSucceeded.
        	if(resultCode == Activity.RESULT_CANCELED )
        		onGooglePlusLogin(1, null);

        }
    }

	/**
	 * Returns null when the API has no current person; needs a non-null helper.
	 */
	public GooglePlusUser getMe() 
	{
		Log.i("GOOGLEPLUS", "getMe helper " + helper);
		Log.i("GOOGLEPLUS", "getMe helper.getApiClient " + helper.getApiClient());
		
		GooglePlusUser me = null;
		Person gPlusUser = Plus.PeopleApi.getCurrentPerson(helper.getApiClient());
		
		if(gPlusUser != null)
		{
			
			me = new GooglePlusUser();
			me.setFirstName(gPlusUser.getName().getGivenName());
			me.setLastName(gPlusUser.getName().getFamilyName());

			Log.v("GOOGLEPLUS","My id: " + gPlusUser.getId());
			me.setId(gPlusUser.getId());

			me.setImageUrl(getImageUrlString(gPlusUser.getImage().getUrl()));
		}
		
		return me;
	}
	
	/**
	 * Forces a 100-pixel avatar: photo.jpg?sz=50 becomes photo.jpg?sz=100, photo.jpg becomes
	 * photo.jpg?sz=100, and a query without sz= is left unchanged. A malformed URL is logged and
	 * returned unchanged.
	 */
	private String getImageUrlString(String stringUrl)
    {
        try {
            URL url = new URL(stringUrl);
            String query = url.getQuery();
            if (query != null) {
                if (query.contains("sz=")) {
                    stringUrl = stringUrl.replaceAll("sz=[0-9]+", "sz=100");
                }
            } else
                stringUrl = stringUrl.concat("?sz=100");
        } catch (Throwable e) {
            Log.e("GOOGLEPLUS", "Error on processing url", e);
        }
        
        return stringUrl;
    }

	public boolean isSignedIn() 
	{
		// The helper must exist, be signed in, and no activity may have reported the 10001 result
		// since the last sign-in.
		return helper != null && helper.isSignedIn() && !logoutOutsideApplication;
	}

	/**
	 * First stage of the friends load. Status 0 is treated as success, and only people with a
	 * non-empty profile URL are added to connectedIDs; on failure the status code is reported with
	 * a null array and the load is marked finished.
	 */
	private void loadConnectedFriends()
	{
		starttime = System.nanoTime();

		PendingResult<People.LoadPeopleResult> peopleResult = Plus.PeopleApi.loadConnected(helper.getApiClient());
		peopleResult.setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
			@Override
			public void onResult(People.LoadPeopleResult peopleData) {
				Log.v("GOOGLEPLUS", "Get googleplus connected friends");
				if (peopleData.getStatus().getStatusCode() == 0) {
					PersonBuffer personBuffer = peopleData.getPersonBuffer();
					Log.v("GOOGLEPLUS", "Get connected friends succeeded");
					try {
						
						int count = personBuffer.getCount();
						Log.v("GOOGLEPLUS", "Connected friends count: " + count);
						for (int i = 0; i < count; i++) 
						{
							Person gPlusUser = personBuffer.get(i);
							if(gPlusUser.getUrl() != null && !gPlusUser.getUrl().equals(""))
								connectedIDs.add(gPlusUser.getId());
						}
						
						long endtime = System.nanoTime();
						// Nanoseconds to milliseconds: 2,500,000 ns logs as 2.
						long duration = (endtime - starttime) / 1000000;
						Log.v("GOOGLEPLUS", "Get ids duration " + duration);
						starttime = endtime;
						
					}
					finally {
						Log.v("GOOGLEPLUS", "Close connected buffer");
						// Released in finally so the buffer is freed even if reading a person
						// throws; the IDs were copied out as strings before this.
						personBuffer.release();
					}
					
					// Starts the second stage only after the buffer is released and connectedIDs
					// is filled.
					loadFriends();
				} 
				else 
				{
					Log.e("GOOGLEPLUS", "Error requesting connected circles: " + peopleData.getStatus());
					friendsInProgress = false;
					Log.e("GOOGLEPLUS", "Status code: " + peopleData.getStatus().getStatusCode());
					onGooglePlusFriends(peopleData.getStatus().getStatusCode(), null);
				}
			}
		});
	}

	/**
	 * Loads one page at friendsListPage and appends to friends; each page's callback calls this
	 * again until no next-page token remains, so a single result is reported only after the last
	 * page.
	 */
	public void loadFriends()
	{
		starttime = System.nanoTime();

		PendingResult<People.LoadPeopleResult> peopleResult = Plus.PeopleApi.loadVisible(helper.getApiClient(), friendsListPage);
		peopleResult.setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
			@Override
            public void onResult(People.LoadPeopleResult peopleData) {
				Log.v("GOOGLEPLUS", "Get googlefriends result");
                if(peopleData.getStatus().getStatusCode() == 0)
                {
                    PersonBuffer personBuffer = peopleData.getPersonBuffer();
                    Log.v("GOOGLEPLUS", "Get friends succeeded");
                    try
                    {
                        int count = personBuffer.getCount();
                        
                        nextPage = peopleData.getNextPageToken();

						Log.v("GOOGLEPLUS", "Friends count: " + count);
                        for(int i = 0 ; i < count ; i++)
                        {
                            Person gPlusUser = personBuffer.get(i);
                            
                            if(gPlusUser.getUrl() != null && !gPlusUser.getUrl().equals(""))
                            {
                            	String firstName;
                            	String lastName;
                            	
                            	// The display name is split on spaces into first and second words
                            	// only: "A B C" gives first name A and last name B, and "A" gives
                            	// an empty last name.
                            	String[] names = gPlusUser.getDisplayName().split(" ");
                            	
                            	firstName = names[0];
                            	lastName = names.length>1?names[1]:"";
                            	
								// An empty string is used when the person has no image URL.
								String imageUrl = gPlusUser.getImage().getUrl()!=null?getImageUrlString(gPlusUser.getImage().getUrl()): "";
								GooglePlusUser friend = new GooglePlusUser(gPlusUser.getId(), firstName, lastName, imageUrl);
								friend.setAppUser(connectedIDs.contains(friend.getId()));
								friends.add(friend);
                            }
                        }
                    }
                    finally 
                    {
                        Log.v("GOOGLEPLUS", "Close person buffer");
                        personBuffer.release();
                    }
                    
                    // The token from this page becomes the request for the next one.
                    if(nextPage != null)
					{
						Log.v("GOOGLEPLUS", "Next page is: " + nextPage);
						friendsListPage = nextPage;
						loadFriends();
					}
                    else
                    {
						Log.v("GOOGLEPLUS", "Next page is null");
                    	// Copied into an array so the native side gets one fixed list; state is
                    	// reset before the report so the native call can start a new load.
                    	GooglePlusUser[] result = new GooglePlusUser[friends.size()];
                    	friends.toArray(result);

						friendsInProgress = false;
						friendsListPage = null;
						
						onGooglePlusFriends(peopleData.getStatus().getStatusCode(), result);
                    
                    	long endtime = System.nanoTime();
                    	long duration = (endtime - starttime) / 1000000;
                    	Log.v("GOOGLEPLUS", "Get ids duration " + duration);
                    	starttime = endtime;
                    }
                }
                else
                {
					Log.e("GOOGLEPLUS", "Error requesting visible circles: " + peopleData.getStatus());
					friendsInProgress = false;
					friendsListPage = null;
					onGooglePlusFriends(peopleData.getStatus().getStatusCode(), null);
                }
            }
		});
	}

	/**
	 * A call while a run is active is ignored. Each accepted call gets a fresh list, and the
	 * pending callback compares list identity against it.
	 */
	public void startVerification(String[] idsToVerify)
	{
		Log.v("GOOGLEVERIFICATION", "Start google friends verification");
		
		if(!verificationInProgress)
		{
			friendsForVerification.clear();
			friendsForVerification = new ArrayList<String>(Arrays.asList(idsToVerify));
			verificationInProgress = true;
			verificationIndex = 0;
			
			verifyNextFriend();
		}
	}

	/**
	 * Checks one ID per call. Each callback reports 0 when the lookup status is 0 and 1 otherwise,
	 * advances the index and calls this again; the run ends, with one finished report, once the
	 * index reaches the list size, or at once for an empty list.
	 */
	private void verifyNextFriend()
	{
		if(verificationInProgress)
		{
			if(friendsForVerification.isEmpty())
			{
				Log.v("GOOGLEVERIFICATION", "Verification finished");				
				verificationInProgress = false;
				onGooglePlusVerificationFinished();
			}
			else 
			if(verificationIndex >= friendsForVerification.size())
			{
				Log.v("GOOGLEVERIFICATION", "Verification finished");				
				verificationInProgress = false;
				onGooglePlusVerificationFinished();
			}
			else
			{
				String id = friendsForVerification.get(verificationIndex);
				// Captures this run's list so its callback can recognise itself.
				final List<String> verifiedList = friendsForVerification;
				PendingResult<Players.LoadPlayersResult> playersResult = Games.Players.loadPlayer(helper.getApiClient(), id);
				playersResult.setResultCallback(new ResultCallback<Players.LoadPlayersResult>(){
	
					@Override
					public void onResult(Players.LoadPlayersResult playersData) {
						// A callback from a run that a new verification replaced is dropped.
						if(verifiedList != friendsForVerification)
							return;
						if(playersData.getStatus().getStatusCode() == 0)
						{
							// If signOut cleared the flag meanwhile, nothing is reported, and the
							// following call to verifyNextFriend then does nothing.
							if(verificationInProgress)
								onGooglePlusFriendVerified(0,friendsForVerification.get(verificationIndex));
						}
						else
						{
							if(verificationInProgress)
								onGooglePlusFriendVerified(1,friendsForVerification.get(verificationIndex));
						}
						
						verificationIndex++;
						verifyNextFriend();
					}
				});
			}
		}
	}

	public void startGettingFriends()
	{

		Log.v("GOOGLEPLUS", "Start getting gogleplus friends");
		// A call while a load is running is ignored, and that load's list is kept. connectedIDs is
		// never cleared, so it grows across loads.
		if(!friendsInProgress)
		{
			// friends is cleared before the new load; nextPage is reset so a stale token cannot be
			// reused.
			friends.clear();
			friendsIDs.clear();
			friendsInProgress = true;
			nextPage = null;
			loadConnectedFriends();
		}
	}


    public void signOut() {
        // The flag is cleared first, so the check below depends only on the helper; a running
        // verification is stopped so late callbacks report nothing.
        logoutOutsideApplication = false;
		if(isSignedIn()){
            helper.signOut();
			
			if(verificationInProgress)
			{
				verificationInProgress = false;
				verificationIndex = 0;
			}
		}        
        
    }

	/**
	 * Loads game requests, collects the IDs from the two buffers returned by getRequests(1) and
	 * getRequests(2), and accepts them all in one call; nothing is accepted when the status is
	 * non-zero or both buffers are empty.
	 */
	public void deleteAppRequests(){

        PendingResult<Requests.LoadRequestsResult> result = Games.Requests.loadRequests(helper.getApiClient(), 0, 3, 0);
        result.setResultCallback(new ResultCallback<Requests.LoadRequestsResult>() {
            @Override
            public void onResult(Requests.LoadRequestsResult loadRequestsResult) {
                if(loadRequestsResult.getStatus().getStatusCode() == 0 )
                {
                    ArrayList<String> requestIds = new ArrayList<String>();
                    GameRequestBuffer incomingRequests = loadRequestsResult.getRequests(1);

                    for (int i = 0; i < incomingRequests.getCount(); ++i) {
                        GameRequest request = incomingRequests.get(i);
                        requestIds.add(request.getRequestId());
                    }
                    incomingRequests.release();
                    incomingRequests = loadRequestsResult.getRequests(2);

                    for (int i = 0; i < incomingRequests.getCount(); ++i) {
                        GameRequest request = incomingRequests.get(i);
                        requestIds.add(request.getRequestId());
                    }
                    incomingRequests.release();

                    if(!requestIds.isEmpty())
                        Games.Requests.acceptRequests(helper.getApiClient(), requestIds);
                }



            }
        });
    }


	/**
	 * Re-fetches the helper in case destroy cleared it, reports the login with code 0 and the
	 * current user (which may be null), then starts the friends load.
	 */
	public void onSignInSucceeded() 
	{
		Log.v("GOOGLEPLUS","GooglePlusAdapter signed in...");
		logoutOutsideApplication = false;
		if(helper == null)
			helper = GameHelper.getInstance();
        
		GooglePlusUser user = getMe();
        onGooglePlusLogin(0, user);
		
		startGettingFriends();
	}

	/**
	 * Only logs; GPG reports the failure to its own listener.
	 */
	public void onSignInFailed() 
	{
		Log.v("GOOGLEPLUS","GooglePlusAdapter sign in failed");
	}
	
	/**
	 * These native methods report results to the native layer and are called from the API
	 * callbacks above.
	 */
	public native void onGooglePlusLogin(int result, GooglePlusUser user);

	public native void onGooglePlusFriendVerified(int result, String id);

	public native void onGooglePlusFriends(int result, GooglePlusUser[] friends);

	public native void onGooglePlusVerificationFinished();
	
	public native void onGooglePlusRequestResult(int result);

	public native void onGoogleConnectionLost();
}
