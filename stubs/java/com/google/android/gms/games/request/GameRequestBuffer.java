/*
 * Stand-in for Google Play services' com.google.android.gms.games.request.GameRequestBuffer: the
 * requests of one load; release frees them.
 */
package com.google.android.gms.games.request;

import java.util.ArrayList;
import java.util.List;

public final class GameRequestBuffer {
    private final List<GameRequest> requests;

    GameRequestBuffer(List<GameRequest> requests) {
        this.requests = new ArrayList<GameRequest>(requests);
    }

    public int getCount() {
        return requests.size();
    }

    public GameRequest get(int index) {
        return requests.get(index);
    }

    public void release() {
        requests.clear();
    }
}
