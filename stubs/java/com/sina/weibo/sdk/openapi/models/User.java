// Stand-in for the Sina Weibo SDK user model (com.sina.weibo.sdk.openapi.models.User): the fields
// the app reads, parsed from a users/show JSON; toString gives that JSON back.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	public String id;
	public String screen_name;
	public int province;
	public int city;
	public String location;
	public String gender;
	public String avatar_large;
	public String avatar_hd;
	private String json;

	public static User parse(String jsonString) {
		try {
			JSONObject o = new JSONObject(jsonString);
			User user = new User();
			user.id = o.optString("idstr", o.optString("id", ""));
			user.screen_name = o.optString("screen_name", "");
			user.province = o.optInt("province", -1);
			user.city = o.optInt("city", -1);
			user.location = o.optString("location", "");
			user.gender = o.optString("gender", "");
			user.avatar_large = o.optString("avatar_large", "");
			user.avatar_hd = o.optString("avatar_hd", "");
			user.json = jsonString;
			return user;
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return json;
	}
}
