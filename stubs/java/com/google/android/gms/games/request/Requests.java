/*
 * Stand-in for Google Play services' com.google.android.gms.games.request.Requests: game requests
 * on the in-memory games server. Control: `inbox`, the requests sent to the signed-in player that
 * are still pending; accepting one takes it out.
 */
package com.google.android.gms.games.request;

import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Requests {
    /** Answer to a call on a client that is not connected. */
    private static final int SIGN_IN_REQUIRED = 4;
    private static final int DIRECTION_INBOUND = 0;

    public static final List<GameRequest> inbox = new ArrayList<GameRequest>();

    public static final class LoadRequestsResult {
        private final Status status;
        private final List<GameRequest> requests;

        LoadRequestsResult(Status status, List<GameRequest> requests) {
            this.status = status;
            this.requests = requests;
        }

        public Status getStatus() {
            return status;
        }

        public GameRequestBuffer getRequests(int type) {
            List<GameRequest> ofType = new ArrayList<GameRequest>();
            for (GameRequest request : requests)
                if (request.type == type)
                    ofType.add(request);
            return new GameRequestBuffer(ofType);
        }
    }

    /** The screen on which the player picks the recipients and sends the request. */
    public Intent getSendIntent(GoogleApiClient client, int type, byte[] payload, int lifetimeDays,
            Bitmap icon, String description) {
        checkConnected(client);
        return new Intent("com.google.android.gms.games.SEND_REQUEST").putExtra("type", type)
                .putExtra("payload", payload).putExtra("lifetimeDays", lifetimeDays)
                .putExtra("icon", icon).putExtra("description", description);
    }

    /** Requests of the types in the bit mask; only the inbound ones are kept here. */
    public PendingResult<LoadRequestsResult> loadRequests(GoogleApiClient client, int direction, int types,
            int sortOrder) {
        // sortOrder is ignored: the requests come back in inbox order.
        List<GameRequest> found = new ArrayList<GameRequest>();
        if (!client.isConnected())
            return new PendingResult<LoadRequestsResult>(new LoadRequestsResult(new Status(SIGN_IN_REQUIRED), found));
        if (direction == DIRECTION_INBOUND)
            for (GameRequest request : inbox)
                if ((request.type & types) != 0)
                    found.add(request);
        return new PendingResult<LoadRequestsResult>(new LoadRequestsResult(new Status(0), found));
    }

    /**
     * Returns nothing, unlike Play services, which returns a PendingResult of
     * UpdateRequestsResult.
     */
    public void acceptRequests(GoogleApiClient client, List<String> requestIds) {
        checkConnected(client);
        for (Iterator<GameRequest> it = inbox.iterator(); it.hasNext();)
            if (requestIds.contains(it.next().getRequestId()))
                it.remove();
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }
}
