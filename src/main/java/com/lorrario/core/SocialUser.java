/*
 * Plain mutable holder for a social-network user's profile fields, with no behavior of its own.
 */
package com.lorrario.core;

public class SocialUser {
    public String id;
    public String firstName;
    public String lastName;
    public String birthdate;
    public String city;
    public String country;
    public String imageUrl;
    public int gender;
    public boolean appUser;
    public boolean hasMobile;
}
