/*
 * Stand-in for the Facebook SDK 3 com.facebook.Response: what the Graph server (here the in-memory
 * graph of Request) answered one request: a JSON object or an error, and the request for the next
 * page of a list.
 */
package com.facebook;

import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Response {
    public enum PagingDirection { NEXT }

    private final Request request;
    private final GraphObject graphObject;
    private final FacebookRequestError error;
    private final Request next;

    Response(Request request, JSONObject json, FacebookRequestError error, Request next) {
        this.request = request;
        this.graphObject = json == null ? null : new Json(json);
        this.error = error;
        this.next = next;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }

    /**
     * Any type other than GraphUser or GraphMultiResult throws ClassCastException here, unlike the
     * SDK, which can present the object as any GraphObject interface.
     */
    public <T extends GraphObject> T getGraphObjectAs(Class<T> type) {
        return type.cast(graphObject);
    }

    public Request getRequest() {
        return request;
    }

    /** The request for the next page of a list, or null on its last page. */
    public Request getRequestForPagedResults(PagingDirection direction) {
        return next;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + (graphObject == null ? null : graphObject.getInnerJSONObject())
                + ", error: " + error + "}";
    }

    /** A JSON object seen as whichever Graph type the caller asks for. */
    private static class Json implements GraphUser, GraphMultiResult {
        private final JSONObject json;

        Json(JSONObject json) {
            this.json = json;
        }

        public JSONObject getInnerJSONObject() {
            return json;
        }

        public Object getProperty(String name) {
            return json.opt(name);
        }

        public String getId() {
            return json.optString("id", null);
        }

        public String getFirstName() {
            return json.optString("first_name", null);
        }

        public String getLastName() {
            return json.optString("last_name", null);
        }

        public GraphObjectList<GraphObject> getData() {
            final JSONArray data = json.optJSONArray("data");
            if (data == null) {
                return null;
            }
            return new GraphObjectList<GraphObject>() {
                public JSONArray getInnerJSONArray() {
                    return data;
                }

                public Iterator<GraphObject> iterator() {
                    List<GraphObject> list = new ArrayList<GraphObject>();
                    for (int i = 0; i < data.length(); i++) {
                        list.add(new Json(data.optJSONObject(i)));
                    }
                    return list.iterator();
                }
            };
        }
    }
}
