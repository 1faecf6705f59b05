/*
 * Connects the Facebook Android SDK session to native game code through three native callbacks,
 * which receive the result codes 0 for success, LOGIN_ERROR and LOGIN_CANCEL. A login, or a cached
 * session restored at construction or on reconnect, runs in a chain: fetch the granted
 * permissions, ensure the email and friends read permissions, fetch the player's profile, then
 * collect installed friends and then invitable friends across every result page before reporting
 * them. Requests and feed posts to friends first try to obtain publish_actions, then open a web
 * dialog whose outcome goes to onRequestsResult with the caller's callback and data handles passed
 * back unchanged. Most SDK calls are posted to the UI thread with runOnUiThread. The profile, the
 * friend list and the granted and asked permission lists are instance state shared by these
 * asynchronous steps.
 */
package com.lorrario.facebookadapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.lorrario.core.ActivityListener;
import com.lorrario.core.MainActivity;
import com.lorrario.core.NetworkObserver;
import com.lorrario.core.SocialUser;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookServiceException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for activity results so SSO and permission dialogs can complete on the active session,
 * and for network changes so a cached session can be restored after reconnecting.
 */
public class FacebookAdapter extends ActivityListener implements NetworkObserver.NetworkListener {
    /**
     * Object id sent as object_id with "gift" requests in startRequest; HELP_ID is sent the same
     * way with "help" requests.
     */
    private static final String HELP_ID = "1502613846635498";
    private static final String GIFT_ID = "1433267480277109";
    /**
     * The type argument of sendRequests: REQUEST_* values pick the action_type of a request
     * dialog, and MESSAGE_* values with exactly one friend pick a feed post instead.
     */
    private static final String REQUEST_HELP = "help";
    private static final String REQUEST_GIFT = "gift";
    private static final String MESSAGE_PROGRESS_DOWN = "progress_down";
    private static final String MESSAGE_SCORE_DOWN = "score_down";
    /**
     * Result codes reported to the native callbacks; 0 is used for success throughout.
     */
    private static final int LOGIN_ERROR = -1;
    private static final int LOGIN_CANCEL = 1;
    /**
     * Graph error codes compared against getErrorCode() in handleRequestError: REQUEST_CANCELED is
     * reported as a cancel, and REQUEST_OAUTH_ERROR clears the token before reporting an error.
     */
    private static final int REQUEST_CANCELED = 4201;
    private static final int REQUEST_OAUTH_ERROR = 190;
    /**
     * SharedPreferences key holding askedForPublishPermission across app restarts.
     */
    private static final String ASKED_FOR_PUBLISH_PERMISSION = "askedForPublishPermission";

    /**
     * Requested all at once when a new session is opened in initLogin.
     */
    private static String[] GLOBAL_PERMISSION = new String[]{"user_friends", "email", "publish_actions"};
    /**
     * Re-asked as read permissions before fetching the profile or friends when email or
     * user_friends is missing.
     */
    private static String[] READ_PERMISSION = new String[]{"user_friends", "email"};
    /**
     * Asked as a publish permission before every sendRequests call, but only while it is neither
     * granted nor already asked.
     */
    private static String[] WRITE_PERMISSION = new String[]{"publish_actions"};
    private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");
    private static final String LOG_TAG = "FACEBOOK";
    /**
     * Feed post content used for MESSAGE_PROGRESS_DOWN; OVERCOME below is used for
     * MESSAGE_SCORE_DOWN.
     */
    private static final OvercomeBundle OVERMOVE =
            new OvercomeBundle("http://release.studio.example/hero/facebook/wallposts/progress_down",
                    "http://release.studio.example/hero/facebook/assets/images/opengraph/wallposts/progress_down.png");
    private static final OvercomeBundle OVERCOME =
            new OvercomeBundle("http://release.studio.example/hero/facebook/wallposts/score_down",
                    "http://release.studio.example/hero/facebook/assets/images/opengraph/wallposts/score_down.png");

    /**
     * Current player's profile: rebuilt by each successful profile fetch in getMeAsync and set to
     * null by logout or by a failed first fetch.
     */
    private SocialUser me;
    /**
     * Permissions the server reports as granted, filled by startGettingPermissions; reads and
     * writes synchronize on the list object.
     */
    private List<String> grantedPermissions = new ArrayList<String>();
    /**
     * Permissions already requested in this adapter's lifetime. Entries are added but never
     * removed, so a permission the user declined is not asked again until a new adapter is
     * created.
     */
    private final List<String> askedPermissions = new ArrayList<String>();
    /**
     * Run as one batch when the session reports OPENED_TOKEN_UPDATED; emptied after every login
     * status callback.
     */
    private List<Request> delayedRequests = new ArrayList<Request>();
    /**
     * Accumulates friends over every page of both friend queries; cleared at the start of
     * getFriendsAsync and by logout.
     */
    private List<SocialUser> myfriends = new ArrayList<SocialUser>();
    /**
     * Loaded from preferences in the constructor; setAskedForPublish keeps the field and the
     * stored value in step.
     */
    private boolean askedForPublishPermission;

    /**
     * Registers both listeners, then tries to reopen a session from the token cache. An opened
     * cached session starts the permissions, profile and friends chain with update=false, so the
     * native side gets login and friends callbacks as after a manual login.
     */
    public FacebookAdapter() {
        MainActivity.addActivityListener(this);
        MainActivity.getInstance().getNetworkObserver().addNetworkListener(this);
        askedForPublishPermission = MainActivity.getInstance().getPreferences(Context.MODE_PRIVATE)
                .getBoolean(ASKED_FOR_PUBLISH_PERMISSION, false);
        final Session session = Session.openActiveSessionFromCache(MainActivity.getInstance());
        if (session != null && session.isOpened()) {
            Log.d(LOG_TAG, "session is opened " );
            startGettingPermissions(session, new Runnable() {
                @Override
                public void run() {
                    startGettingMe(session, false);
                }
            });
        } else {
            // A session that did not open from cache is closed and detached, so a later initLogin
            // builds a fresh session.
            Log.d(LOG_TAG, "session is not opened " + session);
            if (Session.getActiveSession() != null) {
                Session.getActiveSession().close();
                Session.setActiveSession(null);
            }
        }
    }

    /**
     * Undoes both registrations made in the constructor; the active session itself is left as it
     * is.
     */
    public void destroy() {
        MainActivity.removeActivityListener(this);
        MainActivity.getInstance().getNetworkObserver().removeListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "Facebook adapter onResult " + requestCode
            + " " + resultCode);
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(MainActivity.getInstance(), requestCode, resultCode, data);
        }
    }

    /**
     * Reloads the granted permission list and then runs the callback on the request's completion
     * thread, whether the request succeeded or failed. Example: data
     * [{"permission":"email","status":"granted"},{"permission":"publish_actions","status":"declined"}]
     * leaves grantedPermissions as [email].
     */
    private void startGettingPermissions(final Session session, final Runnable callback) {
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Also refreshes the session's own permission list, which hasPublishPermission
                // reads separately.
                session.refreshPermissions();
                Request request = new Request(session, "me/permissions", null, HttpMethod.GET,
                        new Request.Callback() {
                    public void onCompleted(Response response) {
                        FacebookRequestError error = response.getError();
                        synchronized (grantedPermissions) {
                            if (error == null) {
                                // Cleared before parsing, so permissions revoked since the last
                                // fetch drop out of the list.
                                grantedPermissions.clear();
                                try {
                                    JSONArray array = response.getGraphObject()
                                            .getInnerJSONObject().getJSONArray("data");
                                    for (int i = 0; i < array.length(); i++) {
                                        // Each entry is parsed on its own, so a malformed entry is
                                        // skipped without losing the rest.
                                        try {
                                            JSONObject entry = array.getJSONObject(i);
                                            if (entry.getString("status").equalsIgnoreCase("granted")) {
                                                grantedPermissions.add(entry.getString("permission"));
                                            }
                                        } catch (JSONException e) {
                                            Log.e(LOG_TAG, "", e);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Log.e(LOG_TAG, "", error.getException());
                                // On a request error the session's cached permission list replaces
                                // the server's list.
                                grantedPermissions = session.getPermissions();
                            }
                        }
                        // Runs outside the synchronized block on both branches, so the chain
                        // continues even if fetching permissions failed.
                        callback.run();
                    }
                });
                request.executeAsync();
            }
        });
    }

    /**
     * Answers from the last fetched list only, without contacting the server.
     */
    private boolean hasPermission(String permission) {
        synchronized (grantedPermissions) {
            return grantedPermissions.contains(permission);
        }
    }

    /**
     * Keeps only permissions that are neither granted nor asked before. Example: READ_PERMISSION
     * with email granted and user_friends already asked at login gives an empty list.
     */
    private List<String> getAskablePermissions(String[] params) {
        final List<String> list = new ArrayList<String>();
        for (String permission : params) {
            if (!hasPermission(permission) && !wasAsked(permission)) {
                list.add(permission);
            }
        }
        return list;
    }

    private void setAsked(List<String> permissions) {
        askedPermissions.addAll(permissions);
    }

    private boolean wasAsked(String permission) {
        return askedPermissions.contains(permission);
    }

    /**
     * If there is nothing left to ask, or no active session to ask through, the callback runs
     * straight away. Otherwise the permissions are marked as asked before the dialog opens. The
     * callback runs only after the permissions have been fetched again, whatever the user chose.
     */
    private void requestPermission(final String[] params, final Runnable callback,
                                   final PermissionRequest ask) {
        // Posted to the UI thread because the permission request opens a dialog or an SSO
        // activity.
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final List<String> list = getAskablePermissions(params);
                // Example: asking READ_PERMISSION after both were requested at login gives an
                // empty list, so the callback runs at once with no dialog.
                if (list.isEmpty() || Session.getActiveSession() == null) {
                    callback.run();
                } else {
                    final Session.NewPermissionsRequest req =
                            new Session.NewPermissionsRequest(MainActivity.getInstance(), list);
                    // Same legacy flag and SSO-with-fallback behavior as the login request in
                    // initLogin.
                    req.setIsLegacy(true);
                    req.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

                    req.setCallback(new Session.StatusCallback() {
                        @Override
                        public void call(final Session session, SessionState state, final Exception exception) {
                            // Removed on the first status change so later state changes on the
                            // same session do not rerun the callback chain.
                            session.removeCallback(this);
                            startGettingPermissions(session, callback);
                        }
                    });
                    setAsked(list);
                    ask.request(req);
                }
            }
        });

    }

    /**
     * Sends the shared permission flow through requestNewReadPermissions; requestPublishPermission
     * below differs only in using requestNewPublishPermissions.
     */
    private void requestReadPermission(final Session session, final String[] params, final Runnable callback) {
        requestPermission(params, callback, new PermissionRequest() {
            @Override
            public void request(Session.NewPermissionsRequest req) {
                session.requestNewReadPermissions(req);
            }
        });
    }

    private void requestPublishPermission(final Session session, final String[] params, final Runnable callback) {
        requestPermission(params, callback, new PermissionRequest() {
            @Override
            public void request(Session.NewPermissionsRequest req) {
                session.requestNewPublishPermissions(req);
            }
        });
    }

    /**
     * True only for an opened session.
     */
    public boolean isLoggedIn() {
        return Session.getActiveSession() != null && Session.getActiveSession().isOpened();
    }

    /**
     * Closes without clearing the cached token, unlike logout, so the constructor or
     * restoreSession can reopen it from cache.
     */
    public void close() {
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().close();
        }
    }

    /**
     * Unlike isLoggedIn, also true for sessions that are created or still opening, as long as they
     * are not closed.
     */
    public boolean wasLoggedIn() {
        return Session.getActiveSession() != null && !Session.getActiveSession().isClosed();
    }

    /**
     * Builds a new session and opens it for publishing when a cached token was loaded or login UI
     * is allowed. It is made active before opening so onActivityResult can forward SSO results to
     * it; otherwise null is returned and nothing is opened.
     */
    private static Session openActiveSession(Context context, boolean allowLoginUI,
                                             Session.OpenRequest openRequest) {
        Session session = new Session.Builder(context).build();
        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
            Session.setActiveSession(session);
            session.openForPublish(openRequest);

        } else {
            session = null;
        }
        return session;
    }

    /**
     * Posts initLogin to the UI thread, which the SDK login flow needs for starting activities.
     */
    public void login() {
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initLogin();
            }

        });
    }

    /**
     * Reports the login result to native code and then always follows with a friends result: a
     * friend fetch on success, or an immediate LOGIN_ERROR friends callback on failure or cancel.
     */
    private void onLogin(int result, SocialUser user) {
        onFacebookLogin(result, user);
        if (result == 0) {
            startGettingFriends();
        } else {
            onFacebookFriends(LOGIN_ERROR, null);
        }
    }

    /**
     * Acts only when there is no active session or it is closed; while a session is opened or
     * still opening, the call does nothing and no callback is sent.
     */
    public void initLogin() {
        Log.d(LOG_TAG, "initLogin " + Session.getActiveSession() + " "
                + (Session.getActiveSession() == null ?
                    "" :
                    Session.getActiveSession().getState()));
        if (Session.getActiveSession() == null || Session.getActiveSession().isClosed()) {
            if (Session.getActiveSession() != null) {
                // Clearing the token before dropping the closed session keeps the new session from
                // loading a stale token from cache.
                Session.getActiveSession().closeAndClearTokenInformation();
                Session.setActiveSession(null);
            }

            Session.OpenRequest openRequest = new Session.OpenRequest(MainActivity.getInstance());
            openRequest.setIsLegacy(true);
            openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

            openRequest.setCallback(new Session.StatusCallback() {
                public void call(final Session session, final SessionState state, final Exception error) {
                    Log.d(LOG_TAG, "session state " + state);
                    // An opened session runs the same chain as the constructor: permissions, then
                    // profile, then friends.
                    if (session.isOpened()) {
                        session.removeCallback(this);
                        startGettingPermissions(session, new Runnable() {
                            @Override
                            public void run() {
                                startGettingMe(session, false);
                            }
                        });
                    } else if (error != null) {
                        // A user cancel reports LOGIN_CANCEL (1); any other error reports
                        // LOGIN_ERROR (-1). In both cases the callback is removed so the session
                        // stops reporting here.
                        if (error instanceof FacebookOperationCanceledException) {
                            Log.d(LOG_TAG, "User canceled login request");
                            session.removeCallback(this);
                            onLogin(LOGIN_CANCEL, null);
                        } else {
                            Log.e(LOG_TAG, "Error on login", error);
                            session.removeCallback(this);
                            onLogin(LOGIN_ERROR, null);
                        }
                    }
                    // Delayed requests run only when the session's token was updated; in every
                    // other state they are dropped by the clear below.
                    if (state == SessionState.OPENED_TOKEN_UPDATED) {
                        if (delayedRequests.size() > 0) {
                            Log.i(LOG_TAG, "start delayed requests");
                            Request.executeBatchAsync(delayedRequests);
                        }
                    }
                    delayedRequests.clear();
                }
            });
            // Marked as asked before opening so requestPermission does not prompt again for what
            // the login dialog already covered.
            setAsked(Arrays.asList(GLOBAL_PERMISSION));
            openRequest.setPermissions(Arrays.asList(GLOBAL_PERMISSION));
            // The returned session is not kept; the SDK's active session is used from then on.
            openActiveSession(MainActivity.getInstance(), true, openRequest);
        }
    }

    /**
     * Asks for the read permissions first when user_friends is missing; the fetch runs either way
     * once the ask completes or is skipped.
     */
    private void startGettingFriends() {
        if (hasPermission("user_friends")) {
            getFriendsAsync();
        } else {
            requestReadPermission(Session.getActiveSession(), READ_PERMISSION, new Runnable() {
                @Override
                public void run() {
                    getFriendsAsync();
                }
            });
        }
    }

    /**
     * First stage of the friend list: pages through installed friends and then hands over to
     * getInvitableFriendsAsync, which sends the only success callback. Any error along the way
     * reports LOGIN_ERROR with a null array.
     */
    private void getFriendsAsync() {
        myfriends.clear();
        if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {
            Log.e(LOG_TAG, "fetch friends session is not opend");
            onFacebookFriends(LOGIN_ERROR, null);
            return;
        }
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared again on the UI thread because another fetch may have added entries
                // since the first clear.
                myfriends.clear();
                Bundle params = new Bundle();
                params.putString("fields", "id,first_name,last_name,installed");
                Request req = new Request(Session.getActiveSession(),
                        "me/friends", params, null, new Request.Callback() {
                    public void onCompleted(Response response) {
                        if (response.getError() == null) {
                            // Uses the request's own session, which may have changed state while
                            // the request was in flight.
                            Session session = response.getRequest().getSession();
                            if (session.isOpened()) {
                                GraphMultiResult results = response.getGraphObjectAs(GraphMultiResult.class);
                                if (results == null) {
                                    // A missing or empty result still moves on to invitable
                                    // friends instead of failing.
                                    getInvitableFriendsAsync();
                                } else {
                                    GraphObjectList<GraphObject> data = results.getData();
                                    if (data == null) {
                                        getInvitableFriendsAsync();
                                    } else {
                                        JSONArray friends = data.getInnerJSONArray();
                                        for (int i = 0; i < friends.length(); i++) {
                                            try {
                                                JSONObject object = friends.getJSONObject(i);
                                                SocialUser myfr = new SocialUser();
                                                // installed is optional; when absent, appUser keeps
                                                // the SocialUser default.
                                                if (object.has("installed")) {
                                                    myfr.appUser = object.getBoolean("installed");
                                                }
                                                myfr.firstName = object.getString("first_name");
                                                myfr.lastName = object.getString("last_name");
                                                myfr.id = object.getString("id");
                                                // Gender is only read when present in the response;
                                                // "male" maps to 2, "female" to 1, and any other
                                                // value leaves the default.
                                                if (object.has("gender")) {
                                                    String gender = object.getString("gender");
                                                    if (gender != null) {
                                                        if (gender.equals("male")) {
                                                            myfr.gender = 2;
                                                        } else if (gender.equals("female")) {
                                                            myfr.gender = 1;
                                                        }
                                                    }
                                                }
                                                myfriends.add(myfr);
                                            } catch (JSONException e) {
                                                Log.e(LOG_TAG, "decode error", e);
                                            }
                                        }
                                        // The next-page request gets this same callback, so this
                                        // code runs once per page, appending to myfriends, until
                                        // no next page remains.
                                        Request request = response.getRequestForPagedResults(Response.PagingDirection.NEXT);
                                        if (request != null) {
                                            request.setCallback(response.getRequest().getCallback());
                                            request.executeAsync();
                                        } else {
                                            getInvitableFriendsAsync();
                                        }
                                    }
                                }
                            } else {
                                onFacebookFriends(LOGIN_ERROR, null);
                            }
                        } else {
                            onFacebookFriends(LOGIN_ERROR, null);
                        }
                    }
                });
                req.executeAsync();
            }
        });
    }

    /**
     * Second stage of the friend list: pages through invitable friends, appending to the installed
     * friends already collected, and reports the whole list once the last page arrives.
     */
    private void getInvitableFriendsAsync() {
        if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {
            Log.e(LOG_TAG, "fetch friends session is not opend");
            onFacebookFriends(LOGIN_ERROR, null);
            return;
        }
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request(Session.getActiveSession(),
                        "me/invitable_friends", null, HttpMethod.GET,
                        new Request.Callback() {
                            public void onCompleted(Response response) {
                                if (response.getError() == null) {
                                    Session session = response.getRequest().getSession();
                                    if (session.isOpened()) {
                                        GraphMultiResult results = response.getGraphObjectAs(GraphMultiResult.class);
                                        if (results == null) {
                                            onFacebookFriends(LOGIN_ERROR, null);
                                        } else {
                                            GraphObjectList<GraphObject> data = results.getData();
                                            if (data == null) {
                                                onFacebookFriends(LOGIN_ERROR, null);
                                            } else {
                                                JSONArray friends = data.getInnerJSONArray();
                                                // One try surrounds the whole loop, so a single
                                                // malformed entry fails the entire fetch with
                                                // LOGIN_ERROR and the partial list is not reported.
                                                try {
                                                    for (int i = 0; i < friends.length(); i++) {
                                                        JSONObject object = friends.getJSONObject(i);
                                                        SocialUser myfr = new SocialUser();
                                                        // Splits on runs of whitespace and keeps the first
                                                        // two words: "Ann Marie Lee" gives first name "Ann"
                                                        // and last name "Marie". A name with leading space
                                                        // such as " Ann" splits into ["", "Ann"], giving an
                                                        // empty first name and last name "Ann".
                                                        String parts[] = object.getString("name").split("\\s+");
                                                        myfr.firstName = "";
                                                        myfr.lastName = "";
                                                        if (parts.length >= 1) {
                                                            myfr.firstName = parts[0];
                                                        }
                                                        if (parts.length >= 2) {
                                                            myfr.lastName = parts[1];
                                                        }
                                                        myfr.id = object.getString("id");
                                                        // picture.data.url is required; if it is missing, a
                                                        // JSONException fails the whole fetch.
                                                        myfr.imageUrl = object.getJSONObject("picture")
                                                                    .getJSONObject("data").getString("url");
                                                        myfriends.add(myfr);
                                                    }
                                                } catch (JSONException e) {
                                                    Log.e(LOG_TAG, "decode error", e);
                                                    onFacebookFriends(LOGIN_ERROR, null);
                                                    return;
                                                }
                                                // Example: 3 installed friends, then invitable
                                                // friends over two pages of 5 and 2, end with one
                                                // success callback carrying 10 users.
                                                Request request = response.getRequestForPagedResults(Response.PagingDirection.NEXT);
                                                if (request != null) {
                                                    request.setCallback(response.getRequest().getCallback());
                                                    request.executeAsync();
                                                } else {
                                                    SocialUser[] result = new SocialUser[myfriends.size()];
                                                    myfriends.toArray(result);
                                                    Log.i(LOG_TAG, "facebook friends " + result.length);
                                                    onFacebookFriends(0, result);
                                                }
                                            }
                                        }
                                    } else {
                                        onFacebookFriends(LOGIN_ERROR, null);
                                    }
                                } else {
                                    onFacebookFriends(LOGIN_ERROR, null);
                                }
                            }
                        });
                request.executeAsync();
            }
        });
    }

    /**
     * Null until a profile fetch succeeds, and again after logout.
     */
    public SocialUser getMe() {
        return me;
    }

    /**
     * Posts the given achievement URL to me/achievements with the active session; the outcome is
     * only logged and never reported to native code.
     */
    public void postAchivement(final String achievementURL) {
        Bundle params = new Bundle();
        params.putString("achievement", achievementURL);
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Request postAchievementRequest = new Request(Session.getActiveSession(), "me/achievements", params, HttpMethod.POST, new Request.Callback() {
                    public void onCompleted(Response response) {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Log.e(LOG_TAG, "Posting Achievement failed: " + error.getErrorMessage());
                        } else {
                            Log.i(LOG_TAG, "Achievement posted successfully");
                        }
                    }
                });
                postAchievementRequest.executeAsync();
            }
        });

    }

    /**
     * Sends the score as a decimal string, e.g. 1500 becomes "1500"; the outcome is only logged.
     */
    public void postScore(final int score) {
        Bundle fbParams = new Bundle();
        fbParams.putString("score", "" + score);
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Request postScoreRequest = new Request(Session.getActiveSession(), "me/scores", fbParams, HttpMethod.POST, new Request.Callback() {
                    public void onCompleted(Response response) {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Log.e(LOG_TAG, "Posting Score to Facebook failed: " + error.getErrorMessage());
                        } else {
                            Log.i(LOG_TAG, "Score posted successfully to Facebook");
                        }
                    }
                });
                postScoreRequest.executeAsync();
            }
        });
    }

    /**
     * Reads the session's cached permission list rather than grantedPermissions, so it reflects
     * the state at the last session refresh.
     */
    private boolean hasPublishPermission() {
        Session session = Session.getActiveSession();
        return session != null && session.getPermissions().contains("publish_actions");
    }

    /**
     * Clears the cached token so the next login needs the login flow again. The granted and asked
     * permission lists are left unchanged.
     */
    public void logout() {
        if (Session.getActiveSession() != null) {
            Log.v(LOG_TAG, "Facebook log out");
            Session.getActiveSession().closeAndClearTokenInformation();
            me = null;
            myfriends.clear();
        }
    }

    /**
     * Asks only for the user's id, which is enough to test whether the current token still works.
     */
    private static void makePingRequest(Request.Callback onPing) {
        Bundle params = new Bundle();
        params.putString("fields", "id");
        Request ping = new Request(Session.getActiveSession(), "me", params, HttpMethod.GET, onPing);
        ping.executeAsync();
    }

    /**
     * Turns a dialog outcome into one onRequestsResult call with the caller's callback and data. A
     * dialog cancel can also come from a dead token, so a ping decides: OAuth error 190 clears the
     * token and reports LOGIN_ERROR, anything else reports LOGIN_CANCEL. On success the recipient
     * ids come from source or from the dialog's result bundle.
     */
    private void handleRequestError(final Bundle values, final FacebookException error,
                                    final String[] source, final long callback,final long data) {
        Log.d(LOG_TAG, "handleRequestError", error);
        if (error != null) {
            if (error instanceof FacebookOperationCanceledException) {
                Log.i(LOG_TAG, "User canceled request:");
                makePingRequest(new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        Log.d(LOG_TAG, "Ping response: " + response);
                        if (response.getError() != null) {
                            Log.i(LOG_TAG, "Ping error " + response.getError().getErrorCode()
                                    + " " + response.getError().getSubErrorCode() + " " + response.getError().getErrorType() + "\n" + Session.getActiveSession());
                            if (response.getError().getErrorCode() == REQUEST_OAUTH_ERROR) {
                                Log.e(LOG_TAG, "Error sending request to friends");
                                // Clearing the token forces a full login next time instead of
                                // reusing the rejected one.
                                Session.getActiveSession().closeAndClearTokenInformation();
                                onRequestsResult(LOGIN_ERROR, new String[0], callback, data);
                            } else {
                                onRequestsResult(LOGIN_CANCEL, new String[0], callback, data);
                            }
                        } else {
                            onRequestsResult(LOGIN_CANCEL, new String[0], callback, data);
                        }
                    }
                });
            } else if (error instanceof FacebookServiceException) {
                FacebookServiceException requestError = (FacebookServiceException) error;
                Log.i(LOG_TAG, "FacebookServiceException " + requestError.getRequestError().getErrorCode()
                        + " " + requestError.getRequestError().getSubErrorCode());
                if (requestError.getRequestError().getErrorCode() == REQUEST_CANCELED) {
                    Log.i(LOG_TAG, "User canceled request");
                    onRequestsResult(LOGIN_CANCEL, new String[0], callback, data);
                } else if (requestError.getRequestError().getErrorCode() == REQUEST_OAUTH_ERROR) {
                    Log.e(LOG_TAG, "Error sending request to friends", error);
                    Session.getActiveSession().closeAndClearTokenInformation();
                    onRequestsResult(LOGIN_ERROR, new String[0], callback, data);
                } else {
                    Log.e(LOG_TAG, "Error sending request to friends", error);
                    onRequestsResult(LOGIN_ERROR, new String[0], callback, data);
                }
            } else {
                Log.e(LOG_TAG, "Error sending request to friends", error);
                onRequestsResult(LOGIN_ERROR, new String[0], callback, data);
            }
        } else {
            Log.i(LOG_TAG, "Request sent successfully");
            // source is the single recipient for feed posts and null for request dialogs, whose
            // recipients are read from the returned bundle.
            String[] res = source;
            if (res == null) {
                res = parseFriendsIds(values);
            }
            onRequestsResult(0, res, callback, data);
        }
    }

    /**
     * Reads consecutive keys to[0], to[1] and so on until the first missing one. Example:
     * to[0]="11" and to[1]="22" gives ["11","22"]; with to[0] and to[2] but no to[1], only to[0]
     * is returned; no keys gives an empty array.
     */
    private String[] parseFriendsIds(Bundle values) {
        int i = 0;
        ArrayList<String> list = new ArrayList<String>();
        while (true) {
            String key = "to[" + i + "]";
            String id = values.getString(key);
            if (id == null) {
                break;
            }
            list.add(id);
            i++;
        }
        String[] result = new String[list.size()];
        return list.toArray(result);
    }

    /**
     * Opens a feed dialog posting to one friend's wall with the bundle's link, picture and a
     * single "Play now" action. The builder is made on the calling thread and shown on the UI
     * thread, and a failure to build or show is reported as LOGIN_ERROR.
     */
    private void postToFriend(final String id, final String message,
                                 final OvercomeBundle bundle,
                                 final long callback, final long data) {
        Bundle action_links = new Bundle();
        action_links.putString("actions", bundle.getActionString());
        final WebDialog.FeedDialogBuilder requestDialogBuilder =
                new WebDialog.FeedDialogBuilder(MainActivity.getInstance(),
                        Session.getActiveSession(), action_links)
                .setTo(id)
                .setCaption(message)
                .setLink(bundle.link)
                .setPicture(bundle.picture)
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    public void onComplete(Bundle values,
                                           FacebookException error) {
                        // A non-null but empty result bundle with no error counts as a cancel; any
                        // other outcome goes through handleRequestError.
                        if (values != null && error == null && values.keySet().isEmpty()) {
                            Log.d(LOG_TAG, "Request canceled by values.keySet().isEmpty()");
                            onRequestsResult(LOGIN_CANCEL, new String[0], callback, data);
                        } else {
                            // On success, the single recipient id is passed as the result list.
                            handleRequestError(values, error, new String[]{id}, callback, data);
                        }
                    }

                });
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    requestDialogBuilder.build().show();
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "Error sending post to a friend", t);
                    onRequestsResult(LOGIN_ERROR, new String[0], callback, data);
                }
            }
        });
    }

    /**
     * Opens a request dialog to the listed friends. Ids are joined with commas, so ["11","22"]
     * becomes "11,22". "gift" and "help" add an action_type and object_id, and any other type,
     * including a message type sent to several friends, sends a plain request.
     */
    private void startRequest(final String message, final String[] friends,
                              final String specialType, final long callback, final long data) {
        StringBuilder buffer = new StringBuilder();
        for (String s : friends) {
            if (buffer.length() > 0) {
                buffer.append(',');
            }
            buffer.append(s);
        }
        Bundle params = new Bundle();
        params.putString("message", message);
        params.putString("to", buffer.toString());
        params.putString("frictionless", "1");
        if (specialType != null) {
            if (specialType.equals(REQUEST_GIFT)) {
                params.putString("action_type", "send");
                params.putString("object_id", GIFT_ID);
            } else if (specialType.equals(REQUEST_HELP)) {
                params.putString("action_type", "askfor");
                params.putString("object_id", HELP_ID);
            }
        }
        // The outer catch handles failures while building the dialog; the inner one handles
        // failures in build() or show() on the UI thread.
        try {
            final Session currentSession = Session.getActiveSession();
            Log.d(LOG_TAG, "Request session: " + currentSession);
            final WebDialog.RequestsDialogBuilder rdb = new WebDialog.RequestsDialogBuilder(MainActivity.getInstance(),
                    currentSession, params)
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                        public void onComplete(Bundle values,
                                               FacebookException error) {
                            handleRequestError(values, error, null, callback, data);
                        }
                    });
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        rdb.build().show();
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, "Error sending request to friends", t);
                        onRequestsResult(LOGIN_ERROR, new String[0], callback, data);
                    }
                }
            });
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Error sending request to friends", t);
            onRequestsResult(LOGIN_ERROR, new String[0], callback, data);
        }
    }

    /**
     * Entry point for requests and wall posts: first tries to obtain publish_actions, then
     * continues whether or not it was granted. A missing or closed session, or an empty id list,
     * reports LOGIN_ERROR. One id with a MESSAGE_* type becomes a feed post, and everything else
     * becomes a request dialog.
     */
    public void sendRequests(final String message, final String[] ids, final String type,
                             final long callback, final long data) {
        requestPublishPermission(Session.getActiveSession(), WRITE_PERMISSION, new Runnable() {
            @Override
            public void run() {
                // Checked inside the callback because the permission flow may have changed or
                // closed the session.
                if (Session.getActiveSession() == null
                        || Session.getActiveSession().isClosed() || ids.length == 0) {
                    onRequestsResult(LOGIN_ERROR, new String[0], callback, data);
                } else {
                    if (type != null && ids.length == 1
                            && (type.equals(MESSAGE_SCORE_DOWN) || type.equals(MESSAGE_PROGRESS_DOWN))) {
                        if (type.equals(MESSAGE_SCORE_DOWN)) {
                            Log.d(LOG_TAG, "Post about " + OVERCOME.link);
                            postToFriend(ids[0], message, OVERCOME, callback, data);
                        } else if (type.equals(MESSAGE_PROGRESS_DOWN)) {
                            Log.d(LOG_TAG, "Post about " + OVERMOVE.link);
                            postToFriend(ids[0], message, OVERMOVE, callback, data);
                        } else {
                            onRequestsResult(LOGIN_ERROR, new String[0], callback, data);
                        }
                    } else {
                        startRequest(message, ids, type, callback, data);
                    }
                }
            }
        });
    }

    /**
     * Builds, without executing, a DELETE request for one Graph object id whose outcome is only
     * logged. It returns null when the session is closed.
     */
    static Request createDeleteRequestFromId(final String id, final Session session) {
        if (!session.isClosed()) {
            return new Request(session, id, null, HttpMethod.DELETE, new Request.Callback() {
                        public void onCompleted(Response response) {
                            if (response.getError() != null) {
                                Log.e(LOG_TAG, "Can't delete message " + id + ". " + response.getError());
                            } else {
                                Log.d(LOG_TAG, "Message " + id + " deleted");
                            }
                        }
                    });
        } else {
            return null;
        }
    }


    /**
     * Fetches the player's pending app requests and deletes all of them in one batch. Nothing
     * happens without an open session, and a response arriving after the session closed is
     * ignored.
     */
    private void startDeleteRequest() {
        final Session session = Session.getActiveSession();
        if (session != null && !session.isClosed()) {
            Log.d(LOG_TAG, "Start deleteRequests");
            Request friendRequestGET = new Request(session, "/me/apprequests",
                    null, HttpMethod.GET,
                    new Request.Callback() {
                        public void onCompleted(Response response) {
                            if (session.isClosed()) return;
                            GraphMultiResult result = response.getGraphObjectAs(GraphMultiResult.class);
                            Log.d(LOG_TAG, "Got apprequest result " + result);
                            if (result != null) {
                                GraphObjectList<GraphObject> data = result.getData();
                                if (data != null) {
                                    List<Request> deleteRequests = new ArrayList<Request>();
                                    for (GraphObject apprequest : data) {
                                        // An entry whose id cannot be read is logged and skipped
                                        // so the others are still deleted.
                                        try {
                                            String id = (String) apprequest.getProperty("id");
                                            Request delete = createDeleteRequestFromId(id, session);
                                            if (deleteRequests != null) {
                                                deleteRequests.add(delete);
                                            }
                                        } catch (Throwable t) {
                                            Log.e(LOG_TAG, "Can't get request id", t);
                                        }
                                    }
                                    if (!deleteRequests.isEmpty()) {
                                        Log.d(LOG_TAG, "Deleting " + deleteRequests.size() + " requests");
                                        Request.executeBatchAsync(deleteRequests);
                                    }
                                }
                            }
                        }
                    });
            friendRequestGET.executeAsync();
        }
    }

    /**
     * Posted to the UI thread like the other SDK calls; the work happens in startDeleteRequest.
     */
    public void deleteRequests() {
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startDeleteRequest();
            }
        });
    }

    /**
     * Reruns permissions, profile and friends for an opened session with update=true. A failed
     * profile fetch is then not reported, but a successful one still calls onLogin and refetches
     * friends.
     */
    public void refreshData() {
        final Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            startGettingPermissions(session, new Runnable() {
                @Override
                public void run() {
                    startGettingMe(session, true);
                }
            });
        } else {
            Log.i(LOG_TAG, "Trying to refresh data but session " + session + " is "
                    + (session != null ? session.getState() : "null"));
        }
    }

    /**
     * Stores the flag with commit(), which writes synchronously before returning.
     */
    private void setAskedForPublish(boolean val) {
        askedForPublishPermission = val;
        SharedPreferences prefs = MainActivity.getInstance().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(ASKED_FOR_PUBLISH_PERMISSION, askedForPublishPermission);
        edit.commit();
    }

    /**
     * Resets the stored publish flag when publish_actions is already granted, then makes sure
     * email is granted, asking the read permissions if needed, before fetching the profile.
     */
    private void startGettingMe(final Session session, final boolean update) {
        Log.d(LOG_TAG, "startGettingMe " + session);
        if (hasPublishPermission()) {
            setAskedForPublish(false);
        }
        if (hasPermission("email")) {
            getMeAsync(session, update);
        } else {
            requestReadPermission(session, READ_PERMISSION, new Runnable() {
                @Override
                public void run() {
                    getMeAsync(session, update);
                }
            });
        }
    }

    /**
     * Fetches id, names and gender for the session and rebuilds me on success, marking the player
     * as an app user. With update=true, failures are silent and the previous me is kept.
     */
    private void getMeAsync(final Session session, final boolean update) {
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Request personalInfoRequest = Request.newMeRequest(session,
                        new Request.GraphUserCallback() {
                            public void onCompleted(GraphUser user, Response response) {
                                Log.d(LOG_TAG, "executeMeRequestAsync " + user);
                                if (user != null) {
                                    Session session = response.getRequest().getSession();
                                    if (session.isOpened()) {
                                        me = new SocialUser();
                                        me.appUser = true;
                                        try {
                                            if (user.getInnerJSONObject().has("gender")) {
                                                String gender = user.getInnerJSONObject().getString("gender");
                                                // Same gender mapping as for friends: "male" is 2,
                                                // "female" is 1, and any other value leaves the
                                                // default.
                                                if ("male".equals(gender)) {
                                                    me.gender = 2;
                                                } else if ("female".equals(gender)) {
                                                    me.gender = 1;
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        me.firstName = user.getFirstName();
                                        me.lastName = user.getLastName();
                                        me.id = user.getId();
                                        onLogin(0, me);
                                    } else {
                                        // Only the first fetch after login reports a failure;
                                        // refreshes stay silent.
                                        if (!update) {
                                            onLogin(LOGIN_ERROR, null);
                                        }
                                    }
                                } else {
                                    if (!update) {
                                        me = null;
                                        onLogin(LOGIN_ERROR, null);
                                    }
                                }
                            }
                        });
                Bundle params = new Bundle();
                params.putString("fields", "id,first_name,last_name,gender");
                personalInfoRequest.setParameters(params);
                personalInfoRequest.executeAsync();
            }
        });
    }

    /**
     * Only a reconnect triggers anything: the session is restored from cache if needed and then
     * all data is refreshed. Disconnects are ignored.
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        if (isConnected) {
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (restoreSession()) {
                        refreshData();
                    }
                }
            });
        }
    }

    /**
     * Returns true when an opened session is active or could be reopened from the token cache. A
     * session that is present but not opened is closed and detached first, so the cache can supply
     * a fresh one.
     */
    public boolean restoreSession() {
        Session session = Session.getActiveSession();
        if (session == null || !session.isOpened()) {
            if (session != null) {
                session.close();
                Session.setActiveSession(null);
            }
            session = Session.openActiveSessionFromCache(MainActivity.getInstance());
            if (session != null && session.isOpened()) {
                Log.d(LOG_TAG, "session is opened ");
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Posts an Open Graph action with level name, stars, score and a fixed ref value; the outcome
     * and any exception are only logged.
     */
    public void postLevelPassedStory(String levelName, int stars, int score) {
        final Bundle params = new Bundle();
        params.putString("level", levelName);
        params.putInt("stars", stars);
        params.putInt("score", score);
        params.putString("ref", "i_need_a_hero:complete_level");
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Request req = new Request(Session.getActiveSession(),
                            "me/i_need_a_hero:complete", params, HttpMethod.POST);
                    req.setCallback(new Request.Callback() {
                        @Override
                        public void onCompleted(Response response) {
                            if (response.getError() == null) {
                                Log.d(LOG_TAG, "LevelPassedStory was send successfully");
                            } else {
                                Log.e(LOG_TAG, "Error sending LevelPassedStory " + response.getError());
                            }
                        }
                    });
                    req.executeAsync();
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "Error sending LevelPassedStory", t);
                }
            }
        });
    }

    /**
     * Posts to "me/" plus namespace, using action_name as the parameter key for object_url.
     * Example: namespace "ns" and action "beat" give path "me/ns" and ref "ns_beat". Errors are
     * only logged.
     */
    public void postStory(final String namespace, final String action_name, final String object_url) {
        final Bundle params = new Bundle();
        params.putString(action_name, object_url);
        params.putString("ref", namespace + "_" + action_name);
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Request req = new Request(Session.getActiveSession(),
                            "me/" + namespace, params, HttpMethod.POST);
                    req.setCallback(new Request.Callback() {
                        @Override
                        public void onCompleted(Response response) {
                            if (response.getError() != null) {
                                Log.e(LOG_TAG, "Error sending postStory (" + namespace + " "
                                        + action_name + " " + object_url + ") "+ response.getError());
                            }
                        }
                    });
                    req.executeAsync();
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "Error sending postStory", t);
                }
            }
        });
    }

    /**
     * Posts the player's score with a map of friend ids to scores, serialized by hand as JSON
     * text. friendsScore must be at least as long as friendIDs; otherwise the out-of-range access
     * is caught and only logged, and nothing is posted.
     */
    public void postLeaderboard(String levelName, int myScore, final String[] friendIDs, final int[] friendsScore) {
        try {
            final Bundle params = new Bundle();
            params.putString("message", levelName);
            params.putString("ref", "leaderboard");
            params.putInt("score", myScore);
            Context c = MainActivity.getInstance();
            Resources r = c.getResources();
            // The app id is looked up by resource name at run time, so a missing "app_id" string
            // resource throws and is caught below.
            params.putString("game", r.getString(r.getIdentifier("app_id", "string", c.getPackageName())));
            StringBuilder buff = new StringBuilder();
            buff.append("{\n");
            for (int i = 0; i < friendIDs.length; i++) {
                String user_id = friendIDs[i];
                int score = friendsScore[i];
                // The buffer is longer than the opening "{\n" only after a first entry, so commas
                // go between entries. Example: ids ["11","22"] with scores [5,7] give {"11": 5,
                // "22": 7} split over lines.
                if (buff.length() > "{\n".length()) {
                    buff.append(",\n");
                }
                buff.append("\"" + user_id + "\": " + score);
            }
            buff.append("\n}");
            String passed_user = buff.toString();
            Log.d(LOG_TAG, "Friends scores: " + passed_user);
            params.putString("passed_users", passed_user);
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    // Without an active session the post is skipped silently.
                    if (Session.getActiveSession() != null) {
                        try {
                            new Request(Session.getActiveSession(),
                                    "/me/games.passes",
                                    params,
                                    HttpMethod.POST,
                                    new Request.Callback() {
                                        public void onCompleted(Response response) {
                                            Log.d(LOG_TAG, "Posting leaderboard: " + response.toString());
                                            if (response.getError() != null) {
                                                Log.e(LOG_TAG, response.getError().toString());
                                            }
                                        }
                                    }).executeAsync();
                        } catch (Throwable t) {
                            Log.e(LOG_TAG, "", t);
                        }
                    }
                }
            });
        } catch (Throwable t) {
            Log.e(LOG_TAG, levelName, t);
        }
    }

    /**
     * Implemented in native code. The result is 0, LOGIN_ERROR or LOGIN_CANCEL, and the user or
     * friends array is null on failure.
     */
    public native void onFacebookLogin(int result, SocialUser me);
    public native void onFacebookFriends(int result, SocialUser[] friends);
    /**
     * callback and data are opaque handles from the native caller, returned unchanged so it can
     * match the result to its request.
     */
    public native void onRequestsResult(int result, String[] friends,
                                        long callback, long data);


    /**
     * Lets requestPermission share its filtering and callback logic while callers choose between a
     * read and a publish request.
     */
    private interface PermissionRequest {
        void request(Session.NewPermissionsRequest req);
    }

    /**
     * Link and picture for one kind of feed post; the link also becomes the post's "Play now"
     * action.
     */
    private static class OvercomeBundle {
        final public String link;
        final public String picture;

        public OvercomeBundle(String link, String pic) {
            this.link = link;
            this.picture = pic;
        }

        /**
         * Returns a JSON array with one action named "Play now" pointing at the link, passed as
         * the feed dialog's "actions" parameter.
         */
        public String getActionString() {
            return "[{\"name\": \"Play now\", \"link\": \"" + link + "\"}]";
        }
    }
}
