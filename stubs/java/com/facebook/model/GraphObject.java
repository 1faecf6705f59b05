/*
 * Stand-in for the Facebook SDK 3 com.facebook.model.GraphObject: one JSON object of a Graph answer.
 */
package com.facebook.model;

import org.json.JSONObject;

/**
 * The SDK's GraphObject also has setProperty, asMap and cast.
 */
public interface GraphObject {
    JSONObject getInnerJSONObject();

    Object getProperty(String propertyName);
}
