// Stand-in for the OpenFeint SDK: a signed-in player.
package com.openfeint.api.resource;

public class User {

	public String name;
	private final String id;

	public User(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String userID() {
		return id;
	}
}
