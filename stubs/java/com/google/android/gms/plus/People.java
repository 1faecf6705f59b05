/*
 * Stand-in for Google Play services' com.google.android.gms.plus.People: answers from an in-memory
 * Google+ server. Controls: `me`, the signed-in account's profile; `connected`, the people who use
 * this app; `visible`, the people in the account's circles, handed out a page (100) per token.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.List;

public class People {
    /** Answer to a call on a client that is not connected. */
    private static final int SIGN_IN_REQUIRED = 4;
    private static final int PAGE_SIZE = 100;

    public static Person me;
    public static final List<Person> connected = new ArrayList<Person>();
    public static final List<Person> visible = new ArrayList<Person>();

    public static final class LoadPeopleResult {
        private final Status status;
        private final PersonBuffer personBuffer;
        private final String nextPageToken;

        LoadPeopleResult(Status status, PersonBuffer personBuffer, String nextPageToken) {
            this.status = status;
            this.personBuffer = personBuffer;
            this.nextPageToken = nextPageToken;
        }

        public Status getStatus() {
            return status;
        }

        public PersonBuffer getPersonBuffer() {
            return personBuffer;
        }

        public String getNextPageToken() {
            return nextPageToken;
        }
    }

    public Person getCurrentPerson(GoogleApiClient client) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return me;
    }

    public PendingResult<LoadPeopleResult> loadConnected(GoogleApiClient client) {
        return answer(client, connected, null);
    }

    /** The page that starts where pageToken says (null: the first page). */
    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
        // Tokens here are start indexes ("100" gives the second page), unlike the opaque tokens
        // Google+ hands out.
        int from = pageToken == null ? 0 : Integer.parseInt(pageToken);
        int to = Math.min(from + PAGE_SIZE, visible.size());
        return answer(client, visible.subList(from, to), to < visible.size() ? String.valueOf(to) : null);
    }

    private static PendingResult<LoadPeopleResult> answer(GoogleApiClient client, List<Person> people, String next) {
        LoadPeopleResult result = client.isConnected()
                ? new LoadPeopleResult(new Status(0), new PersonBuffer(people), next)
                : new LoadPeopleResult(new Status(SIGN_IN_REQUIRED), null, null);
        return new PendingResult<LoadPeopleResult>(result);
    }
}
