/*
 * Stand-in for the Facebook SDK 3 com.facebook.Session. The sign-in service is not rebuilt: a
 * login or permission prompt is an intent "com.facebook.LOGIN" (extra "permissions": what it asks)
 * started for an activity result (request code 0xface) that the run delivers as the person would:
 * RESULT_OK grants what was asked, RESULT_CANCELED cancels, and RESULT_CANCELED with an "error"
 * extra fails with that message. The token and its permissions are cached in SharedPreferences,
 * so openActiveSessionFromCache reopens the session without UI.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Status callbacks here run at once, on the calling thread, inside each state change, whereas the
 * SDK posts them to a handler. Requests for new read or publish permissions start the prompt in
 * any state, whereas the SDK refuses them on a session that is not open or that already has a
 * prompt pending.
 */
public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static final int REQUEST_CODE = 0xface;
    private static final String CACHE = "com.facebook.SessionTokenCache";
    private static Session activeSession;
    private static int lastToken;

    private final Context context;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private List<String> permissions = new ArrayList<String>();
    private SessionState state = SessionState.CREATED;
    private AuthorizationRequest pending;
    String token;

    private Session(Context context) {
        this.context = context.getApplicationContext();
        token = cache().getString("token", null);
        if (token != null) {
            permissions.addAll(cache().getStringSet("permissions", Collections.<String>emptySet()));
            state = SessionState.CREATED_TOKEN_LOADED;
        }
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Session build() {
            return new Session(context);
        }
    }

    /** What a prompt asks for and whom it tells. The stand-in has one way to log in. */
    public static class AuthorizationRequest {
        final Activity activity;
        List<String> permissions = Collections.emptyList();
        StatusCallback callback;

        AuthorizationRequest(Activity activity) {
            this.activity = activity;
        }

        public void setCallback(StatusCallback callback) {
            this.callback = callback;
        }

        /**
         * This stub ignores the behaviour, so every prompt goes through the one login intent; the
         * SDK keeps it and uses it to choose between single sign-on and the web dialog.
         */
        public void setLoginBehavior(SessionLoginBehavior loginBehavior) {
        }

        /**
         * This stub ignores the flag, unlike the SDK, which records it on the request.
         */
        public void setIsLegacy(boolean isLegacy) {
        }
    }

    public static final class OpenRequest extends AuthorizationRequest {
        public OpenRequest(Activity activity) {
            super(activity);
        }

        public void setPermissions(List<String> permissions) {
            this.permissions = permissions;
        }
    }

    public static final class NewPermissionsRequest extends AuthorizationRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            super(activity);
            this.permissions = permissions;
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /** Opens and activates a session from the cached token; null when there is none. */
    public static Session openActiveSessionFromCache(Context context) {
        Session session = new Session(context);
        if (session.state != SessionState.CREATED_TOKEN_LOADED) {
            return null;
        }
        setActiveSession(session);
        session.setState(SessionState.OPENED, null);
        return session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    /** A cached token opens at once; otherwise the login prompt is started. */
    public void openForPublish(OpenRequest request) {
        addCallback(request);
        if (state == SessionState.CREATED_TOKEN_LOADED) {
            setState(SessionState.OPENED, null);
        } else {
            setState(SessionState.OPENING, null);
            prompt(request);
        }
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        addCallback(request);
        prompt(request);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        addCallback(request);
        prompt(request);
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /** Reads the granted permissions back from the server into the token. */
    public void refreshPermissions() {
        new Request(this, "me/permissions", null, HttpMethod.GET, new Request.Callback() {
            public void onCompleted(Response response) {
                if (response.getError() == null) {
                    List<String> granted = new ArrayList<String>();
                    for (GraphObject entry : response.getGraphObjectAs(GraphMultiResult.class).getData()) {
                        if ("granted".equals(entry.getProperty("status"))) {
                            granted.add((String) entry.getProperty("permission"));
                        }
                    }
                    permissions = granted;
                }
            }
        }).executeAsync();
    }

    /** Takes the prompt's result; false when it is not this session's prompt. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pending == null) {
            return false;
        }
        AuthorizationRequest request = pending;
        pending = null;
        boolean opening = state == SessionState.OPENING;
        if (resultCode == Activity.RESULT_OK) {
            if (token == null) {
                token = "token" + ++lastToken;
                Request.liveTokens.add(token);
            }
            Request.grant(request.permissions);
            permissions.removeAll(request.permissions);
            permissions.addAll(request.permissions);
            cache().edit().putString("token", token)
                    .putStringSet("permissions", new HashSet<String>(permissions)).commit();
            setState(opening ? SessionState.OPENED : SessionState.OPENED_TOKEN_UPDATED, null);
        } else {
            String error = data == null ? null : data.getStringExtra("error");
            setState(opening ? SessionState.CLOSED_LOGIN_FAILED : state, error == null
                    ? new FacebookOperationCanceledException() : new FacebookException(error));
        }
        return true;
    }

    public void close() {
        if (!isClosed()) {
            setState(SessionState.CLOSED, null);
        }
    }

    public void closeAndClearTokenInformation() {
        cache().edit().clear().commit();
        close();
    }

    private SharedPreferences cache() {
        return context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
    }

    private void addCallback(AuthorizationRequest request) {
        if (request.callback != null) {
            callbacks.add(request.callback);
        }
    }

    private void prompt(AuthorizationRequest request) {
        pending = request;
        request.activity.startActivityForResult(new Intent("com.facebook.LOGIN")
                .putStringArrayListExtra("permissions", new ArrayList<String>(request.permissions)), REQUEST_CODE);
    }

    private void setState(SessionState newState, Exception exception) {
        state = newState;
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            callback.call(this, newState, exception);
        }
    }
}
