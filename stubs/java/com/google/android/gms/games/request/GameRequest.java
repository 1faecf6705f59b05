/*
 * Stand-in for Google Play services' com.google.android.gms.games.request.GameRequest: one request
 * another player sent to the signed-in player (type 1 gift, 2 wish).
 */
package com.google.android.gms.games.request;

/**
 * No getType here; the Play services GameRequest has one.
 */
public class GameRequest {
    private final String requestId;
    final int type;

    public GameRequest(String requestId, int type) {
        this.requestId = requestId;
        this.type = type;
    }

    public String getRequestId() {
        return requestId;
    }
}
