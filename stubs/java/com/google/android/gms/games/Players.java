/*
 * Stand-in for Google Play services' com.google.android.gms.games.Players: answers from the
 * in-memory games server. Controls: `me`, the player id of the account that signs in on this
 * device; `known`, the ids of the players the server has.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashSet;
import java.util.Set;

public class Players {
    /** Answer to a call on a client that is not connected. */
    private static final int SIGN_IN_REQUIRED = 4;
    /** Answer when the server has no such player. */
    private static final int PLAYER_NOT_FOUND = 13;

    public static String me;
    public static final Set<String> known = new HashSet<String>();

    public static final class LoadPlayersResult {
        private final Status status;

        LoadPlayersResult(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    public String getCurrentPlayerId(GoogleApiClient client) {
        Games.checkConnected(client);
        return me;
    }

    public PendingResult<LoadPlayersResult> loadPlayer(GoogleApiClient client, String playerId) {
        int code = !client.isConnected() ? SIGN_IN_REQUIRED : known.contains(playerId) ? 0 : PLAYER_NOT_FOUND;
        return new PendingResult<LoadPlayersResult>(new LoadPlayersResult(new Status(code)));
    }
}
