/*
 * Models a person from three kinds of JSON record: a full profile nested under "user", a contact
 * record with a name and an email, and a contact record with a name and a facebook_id. Each
 * single-record parser first calls the no-argument constructor, which refreshes the shared static
 * image base URL before any image path is built. Each array parser feeds its elements to one of
 * them and keeps the non-null results. stats becomes "true" for full profiles and "false" for
 * contact records, and user_following holds either the profile's own value or the marker "ginvite"
 * or "fbinvite".
 */
package com.elvatec.android.parsingobjects;

import com.elvatec.android.application.GlobalApplication;
import com.elvatec.android.application.settings.ElvatecSettings;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {

	private static final long serialVersionUID = -7039852050030691867L;

	public int _id;
	public String _uname;
	public String _fname;
	public String _lname;
	public String _apptoken;
	public String _token;
	public String _platform;
	public String _version;

	private String topsubmitsLen;
	private ArrayList<String> topsubmitsImg;
	private ArrayList<String> topsubmitsId;
	private String userImg;
	private String user_following;
	private String followerstats;
	private String followingstats;
	private String stats;
	private String invited;
	private String subid;
	private String savestats;
	private String submitstats;
	private String facebook_id;
	private String google_emailid;
	/**
	 * Shared by all instances and assigned only in the no-argument constructor; the five-argument
	 * constructor leaves it unchanged, so profile image URLs rely on a no-argument User having
	 * been created first, which every parser here does.
	 */
	private static String ELVATEC_IMAGES_URL;

	public User() {
		ELVATEC_IMAGES_URL = GlobalApplication.getELVATEC_CDN_URL();
	}

	/**
	 * Fills only the id, the names and the token; the image, stats and counters stay null.
	 */
	public User(int id, String uname, String fname, String lname, String token) {

		_id = id;
		_uname = uname;
		_fname = fname;
		_lname = lname;
		_token = token;
	}

	/**
	 * A name of exactly one space gives null, as does a missing email; a missing name key throws
	 * out of the method instead, because that lookup sits outside the try.
	 */
	public static User fromJsonGmail(JSONObject jsonObject) throws JSONException {

		User user = new User();

		if (!jsonObject.getString("name").equals(" ")) {
			try {
				user._fname = jsonObject.getString("name");
				user._lname = "";
				user._uname = "";
				user.setStats("false");
				user.invited = "false";
				user.google_emailid = jsonObject.getString("email");
				user.userImg = ElvatecSettings.ELVATEC_STATIC_USER_IMG;
				user.user_following = "ginvite";

			} catch (JSONException e) {
				e.printStackTrace();
				user = null;
			}
		} else {
			user = null;
		}
		return user;
	}

	public static ArrayList<User> fromJsonGmail(JSONArray jsonObjects) throws JSONException {

		// Because fromJsonGmail can throw for an element without a name, one such element aborts
		// the whole call; non-object elements are only skipped.
		ArrayList<User> userlistg = new ArrayList<User>(jsonObjects.length());
		for (int i = 0; i < jsonObjects.length(); i++) {
			JSONObject userJson;
			try {
				userJson = jsonObjects.getJSONObject(i);
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}

			User userg = fromJsonGmail(userJson);
			if (userg != null) {
				userlistg.add(userg);
			}
		}
		return userlistg;
	}

	public static User fromJsonFb(JSONObject jsonObject) throws JSONException {

		User user = new User();

		try {
			user._fname = jsonObject.getString("name");
			user._lname = "";
			user._uname = "";
			user.invited = "false";
			user.setStats("false");
			user.facebook_id = jsonObject.getString("facebook_id");
			// The image is a picture address built around the facebook_id rather than on the
			// shared image base.
			user.userImg = "http://graph.facebook.com/" + jsonObject.getString("facebook_id") + "/picture";
			user.user_following = "fbinvite";

		} catch (JSONException e) {
			e.printStackTrace();
			user = null;
		}
		return user;
	}

	public static ArrayList<User> fromJsonFB(JSONArray jsonObjects) throws JSONException {

		// Reads indices 0 to 99 whatever the array's length: indices past the end throw in
		// getJSONObject and are skipped, and elements after index 99 are never read, so at most
		// 100 users come back.
		ArrayList<User> userlistfb = new ArrayList<User>(100);
		for (int i = 0; i < 100; i++) {
			JSONObject userJson;
			try {
				userJson = jsonObjects.getJSONObject(i);
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}

			User userf = fromJsonFb(userJson);
			if (userf != null) {
				userlistfb.add(userf);
			}
		}

		return userlistfb;
	}

	public static User fromJsontry(JSONObject jsonObject) throws JSONException {

		User user = new User();

		// A record without a "user" object throws out of the method rather than returning null,
		// since this lookup comes before the try.
		JSONObject user_data = jsonObject.getJSONObject("user");

		try {

			user.setStats("true");
			user._uname = user_data.getString("username");
			user._fname = user_data.getString("first_name");
			user._lname = user_data.getString("last_name");
			user.savestats = user_data.getString("total_saves");
			user.submitstats = user_data.getString("total_submits");
			user.followerstats = user_data.getString("total_followers");
			user.followingstats = user_data.getString("total_following");
			user.user_following = user_data.getString("user_following");
			user.setSubid(user_data.getString("id"));

			JSONObject user_profile = jsonObject.getJSONObject("user").getJSONObject("userprofile");
			String user_dp = null;
			// The mugshot is tested through its text form, so a null value, or any object whose
			// text contains "null", falls back to fb_image. An empty fb_image then gives the
			// static default image; otherwise the base URL is prefixed. A real mugshot object
			// supplies its profile_square image path instead.
			if (user_profile.getString("mugshot_image").contains("null")) {
				String fb_image = user_profile.getString("fb_image");

				if (fb_image.equals("")) {
					user_dp = ElvatecSettings.ELVATEC_STATIC_USER_IMG;
				} else {
					user_dp = ELVATEC_IMAGES_URL + fb_image;
				}
			} else {
				user_dp = ELVATEC_IMAGES_URL + user_profile.getJSONObject("mugshot_image").getJSONObject("profile_square").getString("image");
			}

			if (user_dp != null) {
				user.userImg = user_dp;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			user = null;
		}
		return user;
	}

	/**
	 * Parses the same profile layout as fromJsontry; the two differ only in the default image used
	 * when both mugshot and fb_image are empty.
	 */
	public static User fromJson(JSONObject jsonObject) throws JSONException {

		User user = new User();

		JSONObject user_data = jsonObject.getJSONObject("user");

		try {

			user.setStats("true");
			user._uname = user_data.getString("username");
			user._fname = user_data.getString("first_name");
			user._lname = user_data.getString("last_name");
			user.savestats = user_data.getString("total_saves");
			user.submitstats = user_data.getString("total_submits");
			user.followerstats = user_data.getString("total_followers");
			user.followingstats = user_data.getString("total_following");
			user.user_following = user_data.getString("user_following");
			user.setSubid(user_data.getString("id"));

			JSONObject user_profile = jsonObject.getJSONObject("user").getJSONObject("userprofile");
			String user_dp = null;
			if (user_profile.getString("mugshot_image").contains("null")) {
				String fb_image = user_profile.getString("fb_image");

				if (fb_image.equals("")) {
					user_dp = "http://www.shop.example/static/images/male_default_image.jpg";
				} else {
					user_dp = ELVATEC_IMAGES_URL + fb_image;
				}
			} else {
				user_dp = ELVATEC_IMAGES_URL + user_profile.getJSONObject("mugshot_image").getJSONObject("profile_square").getString("image");
			}

			if (user_dp != null) {
				user.userImg = user_dp;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			user = null;
		}
		return user;

	}

	public static ArrayList<User> fromJson(JSONArray jsonObjects) throws JSONException {

		// An element lacking the "user" object makes fromJson throw, which ends the whole call;
		// elements whose inner fields fail come back as null and are dropped.
		ArrayList<User> userlist = new ArrayList<User>(jsonObjects.length());
		for (int i = 0; i < jsonObjects.length(); i++) {
			JSONObject userJson;
			try {
				userJson = jsonObjects.getJSONObject(i);
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}

			User user = fromJson(userJson);
			if (user != null) {
				userlist.add(user);
			}
		}

		return userlist;
	}

	public int getID() {
		return _id;
	}

	public void setID(int id) {
		this._id = id;
	}

	public String getGoogle_EmailId() {
		return google_emailid;
	}

	public String getFacebookId() {
		return facebook_id;
	}

	public String getUName() {
		return _uname;
	}

	public void setUName(String uname) {
		this._uname = uname;
	}

	public String getFname() {
		return _fname;
	}

	public void setFname(String fname) {
		this._fname = fname;
	}

	public String getLname() {
		return _lname;
	}

	public void setLname(String lname) {
		this._lname = lname;
	}

	public String getToken() {
		return _token;
	}

	public void setToken(String token) {
		this._token = token;
	}

	public String getUserImg() {
		return userImg;
	}

	public void setUserImg(String userImg) {
		this.userImg = userImg;
	}

	public String getUserFollowing() {
		return user_following;
	}

	public void setFollowing(String following) {
		this.user_following = following;
	}

	/**
	 * None of the parsers here fills the top-submit fields, so these getters return null for
	 * parsed users.
	 */
	public String getTopSubmitsLen() {
		return topsubmitsLen;
	}

	public ArrayList<String> getTopSubmitsImg() {
		return topsubmitsImg;
	}

	public ArrayList<String> getTopSubmitsId() {
		return topsubmitsId;
	}

	public String getSubid() {
		return subid;
	}

	public void setSubid(String subid) {
		this.subid = subid;
	}

	public String getInvited() {
		return invited;
	}

	public void setInvited(String invited) {
		this.invited = invited;
	}

	public String getSavestats() {
		return savestats;
	}

	public void setSavestats(String savestats) {
		this.savestats = savestats;
	}

	public String getSubmitstats() {
		return submitstats;
	}

	public void setSubmitstats(String submitstats) {
		this.submitstats = submitstats;
	}

	public String getFollowerstats() {
		return followerstats;
	}

	public void setFollowerstats(String followerstats) {
		this.followerstats = followerstats;
	}

	public String getFollowingstats() {
		return followingstats;
	}

	public void setFollowingstats(String followingstats) {
		this.followingstats = followingstats;
	}

	public String getStats() {
		return stats;
	}

	public void setStats(String stats) {
		this.stats = stats;
	}
}
