/*
 * Stand-in for Google Play services' com.google.android.gms.games.Games: the games APIs the app
 * calls, answered by an in-memory games server. Achievements.unlocked / Achievements.steps and
 * Leaderboards.scores are what the server holds; a run reads or clears them.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.request.Requests;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Games {
    public static final Players Players = new Players();
    public static final Requests Requests = new Requests();

    private Games() {}

    public static final class Achievements {
        /** The server's unlocked achievements of the signed-in player. */
        public static final Set<String> unlocked = new HashSet<String>();
        /** The server's steps per incremental achievement of the signed-in player. */
        public static final Map<String, Integer> steps = new HashMap<String, Integer>();

        private Achievements() {}

        public static void unlock(GoogleApiClient client, String id) {
            checkConnected(client);
            unlocked.add(id);
        }

        /**
         * Steps add up with no cap and never unlock here; on Play services reaching the total
         * steps unlocks the achievement.
         */
        public static void increment(GoogleApiClient client, String id, int numSteps) {
            checkConnected(client);
            Integer done = steps.get(id);
            steps.put(id, (done == null ? 0 : done) + numSteps);
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            checkConnected(client);
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        }
    }

    public static final class Leaderboards {
        /** The server's best score per leaderboard of the signed-in player. */
        public static final Map<String, Long> scores = new HashMap<String, Long>();

        private Leaderboards() {}

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            checkConnected(client);
            Long best = scores.get(leaderboardId);
            // A higher score always wins here; a Play services leaderboard can rank lower scores
            // first.
            if (best == null || score > best)
                scores.put(leaderboardId, score);
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            checkConnected(client);
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            checkConnected(client);
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
        }
    }

    /** A call that needs a connection throws without one, as the real client does. */
    static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }
}
