/*
 * Stand-in for the Facebook SDK 3 com.facebook.Request. The Graph server is not rebuilt: requests
 * are answered, on the main thread as the SDK's callbacks are, from the in-memory graph below.
 * Lists are paged; posts are appended to the list at their path and deletes remove the object.
 * A request from a session that is not open, or whose token the server does not accept, gets an
 * OAuth error (code 190).
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    /**
     * The graph by path, placed and read by a run: "me" the user (JSONObject); lists (JSONArray)
     * such as "me/permissions" ({permission, status}), "me/friends" (with "installed"),
     * "me/invitable_friends" (with picture.data.url), "me/apprequests", and whatever is posted
     * ("me/scores", "apprequests", "<friend id>/feed", ...).
     */
    public static final Map<String, Object> graph = new HashMap<String, Object>();
    /** The tokens the server accepts: login adds one; a run removes it to make it dead. */
    public static final Set<String> liveTokens = new HashSet<String>();

    private static final int PAGE_SIZE = 25;
    private static int lastId;

    private final Session session;
    private final String graphPath;
    private final HttpMethod method;
    private Bundle parameters;
    private Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this(session, graphPath, parameters, httpMethod, null);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
                   Callback callback) {
        this.session = session;
        this.graphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.method = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            public void onCompleted(Response response) {
                callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
            }
        });
    }

    public Session getSession() {
        return session;
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing, unlike the SDK, which returns the RequestAsyncTask that runs the request.
     */
    public void executeAsync() {
        executeBatchAsync(Collections.singletonList(this));
    }

    /** Answers the requests in order, in one go, each to its own callback. */
    public static void executeBatchAsync(final List<Request> requests) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                for (Request request : requests) {
                    Response response = request.answer();
                    if (request.callback != null) {
                        request.callback.onCompleted(response);
                    }
                }
            }
        });
    }

    private Response answer() {
        if (session == null || !session.isOpened() || !liveTokens.contains(session.token)) {
            return error(190, "OAuthException", "Error validating access token");
        }
        try {
            Object found = graph.get(graphPath);
            if (method == HttpMethod.POST) {
                JSONObject post = new JSONObject();
                for (String key : parameters.keySet()) {
                    post.put(key, parameters.get(key));
                }
                post.put("id", String.valueOf(++lastId));
                graph.put(graphPath, (found == null ? new JSONArray() : (JSONArray) found).put(post));
                return new Response(this, new JSONObject().put("id", post.get("id")), null, null);
            }
            if (method == HttpMethod.DELETE) {
                for (Object value : graph.values()) {
                    for (int i = 0; value instanceof JSONArray && i < ((JSONArray) value).length(); i++) {
                        if (graphPath.equals(((JSONArray) value).getJSONObject(i).optString("id"))) {
                            ((JSONArray) value).remove(i);
                            return new Response(this, new JSONObject().put("success", true), null, null);
                        }
                    }
                }
            } else if (found instanceof JSONObject) {
                return new Response(this, (JSONObject) found, null, null);
            } else if (found != null || graphPath.contains("/")) {
                JSONArray list = found == null ? new JSONArray() : (JSONArray) found;
                int offset = parameters.getInt("offset");
                JSONArray page = new JSONArray();
                for (int i = offset; i < list.length() && i < offset + PAGE_SIZE; i++) {
                    page.put(list.get(i));
                }
                Request next = null;
                if (offset + PAGE_SIZE < list.length()) {
                    Bundle nextParameters = new Bundle(parameters);
                    nextParameters.putInt("offset", offset + PAGE_SIZE);
                    next = new Request(session, graphPath, nextParameters, method);
                }
                return new Response(this, new JSONObject().put("data", page), null, next);
            }
        } catch (JSONException e) {
            return error(1, "GraphMethodException", e.getMessage());
        }
        return error(100, "GraphMethodException", "Unsupported " + method + " request: " + graphPath);
    }

    private Response error(int code, String type, String message) {
        return new Response(this, null, new FacebookRequestError(code, type, message), null);
    }

    /** The sign-in service's side of a login: the permissions asked become granted. */
    static void grant(List<String> permissions) {
        try {
            JSONArray old = graph.containsKey("me/permissions") ? (JSONArray) graph.get("me/permissions") : new JSONArray();
            JSONArray now = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                if (!permissions.contains(old.getJSONObject(i).getString("permission"))) {
                    now.put(old.get(i));
                }
            }
            for (String permission : permissions) {
                now.put(new JSONObject().put("permission", permission).put("status", "granted"));
            }
            graph.put("me/permissions", now);
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
    }
}
