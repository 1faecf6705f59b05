package com.lorrario.googleadapter.gs;

import com.lorrario.core.SocialUser;

/**
 * A Google+ person as the engine sees it: the same fields as SocialUser, filled through setters.
 */
public class GooglePlusUser extends SocialUser {

	/**
	 * Leaves every SocialUser field at its default until the setters fill it.
	 */
	public GooglePlusUser() {
	}

	public GooglePlusUser(String id, String firstName, String lastName, String imageUrl) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.imageUrl = imageUrl;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Neither constructor sets appUser; only this does.
	 */
	public void setAppUser(boolean appUser) {
		this.appUser = appUser;
	}
}
