/*
 * Stand-in for the Facebook SDK 3 com.facebook.model.GraphMultiResult: one page of a Graph list.
 */
package com.facebook.model;

public interface GraphMultiResult extends GraphObject {
    GraphObjectList<GraphObject> getData();
}
