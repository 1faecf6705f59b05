/*
 * Stand-in for the Facebook SDK 3 com.facebook.model.GraphObjectList: a JSON array of Graph objects.
 */
package com.facebook.model;

import org.json.JSONArray;

/**
 * Only Iterable here; the SDK's GraphObjectList is a List.
 */
public interface GraphObjectList<T> extends Iterable<T> {
    JSONArray getInnerJSONArray();
}
