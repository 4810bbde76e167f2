/*
 * Turns one feed JSON object, or an array of them, into PinFeed items that hold the action, actor,
 * target ids, image URLs and a User built for the actor. The single-object fromJson reads
 * top-level keys and also a nested "details" string, which it parses again as JSON. Image URLs are
 * formed by appending stored paths to a CDN prefix read once when the class loads. The array
 * overload calls the single-object parser on each element and drops the ones that fail. After
 * parsing, the class offers getters and a few setters, and setRedeemable returns this so calls can
 * be chained.
 */
package com.elvatec.android.parsingobjects;

import android.text.TextUtils;

import com.elvatec.android.application.GlobalApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PinFeed implements Serializable {
    private static final long serialVersionUID = -8012112706294189323L;
    /**
     * Read once at class load, so a later change to the CDN URL in GlobalApplication is not seen
     * here; every image path below is appended directly to this prefix with no separator added.
     */
    private static String ELVATEC_IMAGES_URL = GlobalApplication
            .getELVATEC_CDN_URL();
    private String action;
    private long timestamp;
    private String actor;
    private String actorid;
    private String user_liked;// if user has hearted this product or not
    private String submitterid;
    private String targetid;
    private String submitter;
    private String actorimg;
    private String targetimg;
    private HashMap<String, String> hash;
    private String width, height;
    private User user;
    private ArrayList<String> castList = new ArrayList<String>();
    private boolean redeemable = false;

    /**
     * Any missing key or wrong type raises JSONException, which is printed and makes the whole
     * item null rather than a partly filled feed; the optional keys user_liked and redeemable are
     * checked with has() first so their absence never causes that.
     */
    public static PinFeed fromJson(JSONObject feedObject) {
        PinFeed feed = new PinFeed();
        try {
            // details arrives as a JSON-encoded string, not an object, so it is parsed a second
            // time before actor and target can be read.
            String details = feedObject.getString("details");
            JSONObject details_obj = new JSONObject(details);
            JSONObject actor = details_obj.getJSONObject("actor");
            JSONObject target = details_obj.getJSONObject("target");
            String actor_fbimage;
            String actor_image;
            feed.action = feedObject.getString("action");
            feed.timestamp = feedObject.getInt("ts");
            feed.actor = feedObject.getString("actor");
            feed.actorid = feedObject.getString("actor_id");
            feed.submitterid = target.getString("id");
            feed.targetid = feedObject.getString("target_id");
            // condition for 'heart' (love button)
            feed.user_liked = feedObject.has("user_liked") ? feedObject
                    .getString("user_liked") : "false";
            // condition for redeemable
            if (feedObject.has("redeemable")) {
                // An empty string leaves redeemable at false; any other value goes to getBoolean,
                // which accepts a boolean or the strings "true"/"false", and anything else throws
                // and discards the whole item.
                if (!feedObject.getString("redeemable").equals("")) {
                    feed.redeemable = feedObject.getBoolean("redeemable");
                }
            }
            actor_fbimage = actor.getString("fbimage");
            actor_image = actor.getString("image");
            String user_dp;
            // Actor picture order: image wins over fbimage, and the fixed default picture is used
            // only when both are empty; e.g. image "" and fbimage "a.jpg" gives the CDN prefix +
            // "a.jpg".
            if (actor_image.equals("")) {
                if (actor_fbimage.equals("")) {
                    user_dp = "http://www.pinshop.example/static/images/male_default_image.jpg";
                } else {
                    user_dp = ELVATEC_IMAGES_URL + actor_fbimage;
                }
            } else {
                user_dp = ELVATEC_IMAGES_URL + actor_image;
            }
            if (user_dp != null)
                feed.actorimg = user_dp;
            // Only FOLLOW actions have a user as target, so username and a profile picture are
            // read; other actions read submitter and the plain image field, both of which must
            // exist.
            if (feedObject.getString("action").equals("FOLLOW")) {
                // following
                if (target.getString("fbimage").equals("")) {
                    feed.targetimg = ELVATEC_IMAGES_URL
                            + target.getString("image");
                } else {
                    feed.targetimg = ELVATEC_IMAGES_URL
                            + target.getString("fbimage");
                }
                // This check sets the final target image in the same order as the actor's: image,
                // then fbimage, then the default picture.
                if (target.getString("image").equals("")) {
                    if (target.getString("fbimage").equals("")) {
                        feed.targetimg = "http://www.pinshop.example/static/images/male_default_image.jpg";
                    } else {
                        feed.targetimg = ELVATEC_IMAGES_URL
                                + target.getString("fbimage");
                    }
                } else {
                    feed.targetimg = ELVATEC_IMAGES_URL
                            + target.getString("image");
                }
                feed.submitter = target.getString("username");
            } else {
                feed.submitter = target.getString("submitter");
                feed.targetimg = ELVATEC_IMAGES_URL + target.getString("image");
            }
            // user object for the actor
            feed.user = new User();
            // The actor User gets the actor id, the actor name and the chosen picture, with an
            // empty last name and following fixed to "false".
            feed.user.setSubid(feedObject.getString("actor_id"));
            feed.user.setFname(feedObject.getString("actor"));
            feed.user.setLname("");
            feed.user.setFollowing("false");
            feed.user.setUserImg(user_dp);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return feed;
    }

    /**
     * Elements that are not objects are skipped by the continue, and items whose parse returns
     * null are left out, so the result can be shorter than the input but never holds null.
     */
    public static ArrayList<PinFeed> fromJson(JSONArray jsonArray) {
        ArrayList<PinFeed> pinlist = new ArrayList<PinFeed>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject;

            try {
                jsonObject = jsonArray.getJSONObject(i);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            PinFeed pin = PinFeed.fromJson(jsonObject);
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

    public long getTimeStamp() {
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

    public String getTargetId() {
        return targetid;
    }

    public String getTargetimg() {
        return targetimg;
    }

    public String getSubmitter() {
        return submitter;
    }

    /**
     * Joins entries with ", ", e.g. [a, b] gives "a, b"; an empty list gives an empty string.
     */
    public String getCastList() {
        return TextUtils.join(", ", castList);
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getUser_liked() {
        return user_liked;
    }

    public void setUser_liked(String user_liked) {
        this.user_liked = user_liked;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public User getSubmitterUserobj() {
        return user;
    }

    public void setSubmitterUserobj(User user) {
        this.user = user;
    }

    public boolean isRedeemable() {
        return redeemable;
    }

    /**
     * Returns this so the call can be chained with other calls on the same feed.
     */
    public PinFeed setRedeemable(boolean redeemable) {
        this.redeemable = redeemable;
        return this;
    }

}
