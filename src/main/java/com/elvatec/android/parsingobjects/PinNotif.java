/*
 * Parses notification JSON into PinNotif items whose fields depend on the notification_type value.
 * The single-object fromJson first reads the type, the time stamp and the notification_string that
 * every type needs. An if/else-if chain, one branch per type, then picks the keys to read, builds
 * image URLs from the CDN prefix or falls back to the static user image, and often replaces the
 * message text. Afterwards it builds a User from whichever id key the object carries. The array
 * overload runs that parser on each element and keeps only the successful results.
 */
package com.elvatec.android.parsingobjects;

import com.elvatec.android.application.GlobalApplication;
import com.elvatec.android.application.settings.ElvatecSettings;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PinNotif {
    private String action, timestamp, actor, actorid, submitter, submitterid,
            notifmsg;
    /**
     * Captured once at class load; image paths below are appended to it with no separator.
     */
    private static String ELVATEC_IMAGES_URL = GlobalApplication
            .getELVATEC_CDN_URL();
    private String actorimg;
    private String productimg;
    private String productid;
    private HashMap<String, String> hash;

    private User user;

    /**
     * Every getString on a missing key throws JSONException, which is printed and makes the method
     * return null, so a required key missing in the chosen branch drops the whole notification;
     * types that match no branch keep only action, timestamp and the server message.
     */
    public static PinNotif fromJson(JSONObject notifObject) {
        String static_img_url = ElvatecSettings.ELVATEC_STATIC_USER_IMG;
        PinNotif notif = new PinNotif();
        try {
            String actor_img;
            // Stays null unless a branch sets it, so the User built at the end gets a null image
            // for types such as order_status_update or product_rejected.
            String user_dp = null;
            notif.action = notifObject.getString("notification_type");
            // Kept as the raw string; the time stamp is not parsed here.
            notif.timestamp = notifObject.getString("time_stamp");
            notif.notifmsg = notifObject.getString("notification_string");
            // Each branch calls getString on notification_type again; the first equal match wins,
            // and the comparison is case-sensitive.
            if (notifObject.getString("notification_type").equals("save")) {
                notif.actorid = notifObject.getString("actor_id");
                notif.productid = notifObject.getString("prod_id");
                actor_img = notifObject.getString("actor_image");
                // An empty actor_image falls back to the static user picture; otherwise the path
                // is appended to the CDN prefix, e.g. "u/1.jpg" gives the CDN prefix + "u/1.jpg".
                if (actor_img.equals("")) {
                    user_dp = static_img_url;
                } else {
                    user_dp = ELVATEC_IMAGES_URL + actor_img;
                }
                notif.actor = notifObject.getString("actor_username");
                notif.productimg = ELVATEC_IMAGES_URL
                        + notifObject.getString("prod_image");
                notif.actorimg = user_dp;
                // The server message read above is replaced by a text built from the username; the
                // points text is appended only when points_earned is present.
                notif.notifmsg = "@" + notif.actor + " has saved your product.";
                if (notifObject.has("points_earned")) {
                    notif.notifmsg = notif.notifmsg
                            + GlobalApplication.formPointsEarnedString(notifObject
                                    .getString("points_earned"));

                }
            } else if (notifObject.getString("notification_type").equals(
                    "follow")) {
                notif.actorid = notifObject.getString("actor_id");
                actor_img = notifObject.getString("actor_image");
                if (actor_img.equals("")) {
                    user_dp = static_img_url;
                } else {
                    user_dp = ELVATEC_IMAGES_URL + actor_img;
                }
                notif.actor = notifObject.getString("actor_username");
                notif.actorimg = user_dp;
                // Follow notifications have no product, so productimg carries the static picture.
                notif.productimg = static_img_url;
                notif.notifmsg = "@" + notif.actor
                        + " has started following you.";
                if (notifObject.has("points_earned")) {
                    notif.notifmsg = notif.notifmsg
                            + GlobalApplication.formPointsEarnedString(notifObject
                            .getString("points_earned"));
                }
            } else if (notifObject.getString("notification_type").equals(
                    "order_status_update")) {
                notif.productid = notifObject.getString("prod_id");

                // For product-related types the product picture is stored in actorimg while
                // productimg gets the static picture, so callers of getActorImg see the product
                // image for these types.
                notif.actorimg = ELVATEC_IMAGES_URL
                        + notifObject.getString("prod_image");
                notif.productimg = static_img_url;
                notif.notifmsg = notifObject.getString("notification_string");
            } else if (notifObject.getString("notification_type").equals(
                    "fb_friend_joined_elvatec")) {
                notif.actorid = notifObject.getString("actor_id");
                actor_img = notifObject.getString("actor_image");
                if (actor_img.equals("")) {
                    user_dp = static_img_url;
                } else {
                    user_dp = ELVATEC_IMAGES_URL + actor_img;
                }
                notif.actor = notifObject.getString("actor_username");
                notif.actorimg = user_dp;
                notif.productimg = static_img_url;
                notif.notifmsg = "Your friend @" + notif.actor
                        + " has joined elvatec.";
            } else if (notifObject.getString("notification_type").equals(
                    "product_rejected")) {
                notif.actorimg = ELVATEC_IMAGES_URL
                        + notifObject.getString("prod_image");
                notif.productimg = static_img_url;
                notif.notifmsg = notifObject.getString("notification_string");
            } else if (notifObject.getString("notification_type").equals(
                    "product_released")) {
                notif.productid = notifObject.getString("prod_id");
                notif.actorimg = ELVATEC_IMAGES_URL
                        + notifObject.getString("prod_image");
                notif.productimg = static_img_url;
                notif.notifmsg = "Your product has been approved and released on elvatec.";
                if (notifObject.has("points_earned")) {
                    notif.notifmsg = notif.notifmsg
                            + GlobalApplication.formPointsEarnedString(notifObject
                            .getString("points_earned"));
                }

            } else if (notifObject.getString("notification_type").equals(
                    "sign_up")) {
                // Unlike the other types, sign_up reads points_earned without a has() check, so a
                // sign_up object lacking that key throws and the notification is dropped.
                notif.notifmsg = notifObject.getString("notification_string");
                notif.notifmsg = notif.notifmsg
                        + GlobalApplication.formPointsEarnedString(notifObject
                        .getString("points_earned"));
            } else if (notifObject.getString("notification_type").equals(
                    "buy_1000")) {
                notif.productid = notifObject.getString("prod_id");
                notif.actorimg = ELVATEC_IMAGES_URL
                        + notifObject.getString("prod_image");
                notif.productimg = static_img_url;
                notif.notifmsg = notifObject.getString("notification_string");
            } else if (notifObject.getString("notification_type").equals(
                    "submit_save")) {
                notif.productid = notifObject.getString("prod_id");
                notif.actorimg = ELVATEC_IMAGES_URL
                        + notifObject.getString("prod_image");
                notif.productimg = static_img_url;
                notif.notifmsg = notifObject.getString("notification_string");
            } else if (notifObject.getString("notification_type").equals(
                    "first_buy")) {
                notif.productid = notifObject.getString("prod_id");
                notif.actorimg = ELVATEC_IMAGES_URL
                        + notifObject.getString("prod_image");
                notif.productimg = static_img_url;
                notif.notifmsg = notifObject.getString("notification_string");
            } else if (notifObject.getString("notification_type").equals(
                    "badge_earned")) {
                // badge_earned identifies the user by self_id rather than actor_id.
                notif.actorid = notifObject.getString("self_id");
                notif.notifmsg = notifObject.getString("notification_string");
                String badge_name = "";
                // badge_name was just set to the empty string, so this takes the first branch and
                // user_dp becomes the static user image.
                if (badge_name.equals("")) {
                    user_dp = static_img_url;
                } else {
                    user_dp = ELVATEC_IMAGES_URL
                            + badge_name;
                }

                // the badge name is carried in actorimg
                if (notifObject.has("badge_name")) {
                    // actorimg holds the upper-cased badge name here, not a URL; when badge_name
                    // is absent it stays null.
                    notif.actorimg = notifObject.getString("badge_name")
                            .toUpperCase();
                }

            } else if (notifObject.getString("notification_type").equals(
                    "first_follow")) {
                // first_follow reads subject_* keys for the other user and keeps
                // notification_string as its message.
                notif.actorid = notifObject.getString("subject_id");
                actor_img = notifObject.getString("subject_image");
                if (actor_img.equals("")) {
                    user_dp = static_img_url;
                } else {
                    user_dp = ELVATEC_IMAGES_URL + actor_img;
                }
                notif.actor = notifObject.getString("subject_username");
                notif.actorimg = user_dp;
                notif.notifmsg = notifObject.getString("notification_string");
            }
            // The User is filled from the first id key found, checked in the order actor_id,
            // self_id, subject_id; each branch also needs the matching username key or the
            // notification is dropped, and with none of the three keys the User is left as
            // constructed.
            notif.user = new User();
            if (notifObject.has("actor_id")) {
                notif.user.setSubid(notifObject.getString("actor_id"));
                notif.user.setFname(notifObject.getString("actor_username"));
                notif.user.setLname("");
                notif.user.setFollowing("false");
                notif.user.setUserImg(user_dp);
            } else if (notifObject.has("self_id")) {
                notif.user.setSubid(notifObject.getString("self_id"));
                notif.user.setFname(notifObject.getString("self_username"));
                notif.user.setLname("");
                notif.user.setFollowing("false");
                notif.user.setUserImg(user_dp);
            } else if (notifObject.has("subject_id")) {
                notif.user.setSubid(notifObject.getString("subject_id"));
                notif.user.setFname(notifObject.getString("subject_username"));
                notif.user.setLname("");
                notif.user.setFollowing("false");
                notif.user.setUserImg(user_dp);

            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return notif;
    }

    /**
     * Elements that are not objects are skipped, and items whose parse returns null are left out,
     * so the list never holds null and can be shorter than the input.
     */
    public static ArrayList<PinNotif> fromJson(JSONArray jsonArray) {
        ArrayList<PinNotif> pinlist = new ArrayList<PinNotif>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject;

            try {
                jsonObject = jsonArray.getJSONObject(i);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            PinNotif pin = PinNotif.fromJson(jsonObject);
            if (pin != null) {
                pinlist.add(pin);
            }

        }
        return pinlist;
    }

    public HashMap<String, String> gethash() {
        return hash;
    }

    public String getAction() {
        return action;
    }

    public String getTimeStamp() {
        return timestamp;
    }

    public String getActor() {
        return actor;
    }

    public String getSubmitterId() {
        return submitterid;
    }

    public String getActorId() {
        return actorid;
    }

    public String getActorImg() {
        return actorimg;
    }

    public String getProductId() {
        return productid;
    }

    public String getProductimg() {
        return productimg;
    }

    public String getSubmitter() {
        return submitter;
    }

    public String getNotifmsg() {
        return notifmsg;
    }

    public User getUserobj() {
        return user;
    }

    /**
     * Replaces the User built during parsing.
     */
    public void setterUserobj(User user) {
        this.user = user;
    }

}
