/*
 * Stand-in for the Facebook SDK 3 com.facebook.model.GraphUser: a Graph user object.
 */
package com.facebook.model;

/**
 * The SDK's GraphUser has getName and more getters.
 */
public interface GraphUser extends GraphObject {
    String getId();

    String getFirstName();

    String getLastName();
}
