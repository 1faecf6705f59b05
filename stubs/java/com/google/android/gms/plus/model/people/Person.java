/*
 * Stand-in for Google Play services' com.google.android.gms.plus.model.people.Person: one Google+
 * profile (id, names, profile URL, avatar URL) as a run places it on the People stand-in.
 */
package com.google.android.gms.plus.model.people;

public class Person {
    private final String id;
    private final Name name;
    private final String url;
    private final Image image;

    public Person(String id, String givenName, String familyName, String url, String imageUrl) {
        this.id = id;
        this.name = new Name(givenName, familyName);
        this.url = url;
        this.image = new Image(imageUrl);
    }

    public String getId() {
        return id;
    }

    public Name getName() {
        return name;
    }

    public String getDisplayName() {
        // This stub joins the given and family names with a space and trims the result, so a null
        // part appears as "null". The Play services Person instead returns the profile's own
        // display name.
        return (name.getGivenName() + " " + name.getFamilyName()).trim();
    }

    public String getUrl() {
        return url;
    }

    public Image getImage() {
        return image;
    }

    public static final class Name {
        private final String givenName;
        private final String familyName;

        Name(String givenName, String familyName) {
            this.givenName = givenName;
            this.familyName = familyName;
        }

        public String getGivenName() {
            return givenName;
        }

        public String getFamilyName() {
            return familyName;
        }
    }

    public static final class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
