/*
 * Stand-in for the Sina and Tencent Weibo share and sign-in SDKs (sign-in services, not rebuilt):
 * signing in gives a user named after the account, and a share is kept in the posts list.
 */
package com.calbevex.standin;

import java.util.ArrayList;
import java.util.List;

public class Weibo {
	public static final int TENCENT = 1;
	public static final int SINA = 2;
	public static final List<String> posts = new ArrayList<String>();

	public static class User {
		public final String id;
		public final String name;
		public final int fans;

		User(String id, String name, int fans) {
			this.id = id;
			this.name = name;
			this.fans = fans;
		}
	}

	public static User signIn(int type, String account) {
		return new User((type == SINA ? "sina-" : "tencent-") + account, account, 0);
	}

	public static synchronized void share(User user, String text) {
		posts.add(user.id + ": " + text);
	}
}
