package com.elvatec.android.parsingobjects;

import android.graphics.Bitmap;

import com.elvatec.android.application.GlobalApplication;

/**
 * Holds the data for one pushed notification, filled in through setters. Nothing here parses JSON
 * or checks values.
 */
public class PinNotifClass {

    /**
     * Read once, when the class loads.
     */
    private static String ELVATEC_IMAGES_URL = GlobalApplication
            .getELVATEC_CDN_URL();
    private String notif_msg;
    private String summary_text;
    private String pin_id;
    private String user_id;
    private String user_friend_id;
    private String promo_title;
    private String promo_url;
    private String tag;
    private String share_message;
    private String notif_type;
    /**
     * This object keeps a reference to the decoded picture, so the picture's memory stays in use
     * for as long as this holder is reachable.
     */
    private Bitmap notif_bigimage;
    /**
     * Boxed, so it is null until set. Unboxing an unset value into a boolean throws
     * NullPointerException.
     */
    private Boolean user_logged;

    /**
     * @return the share_message
     */
    public String getShare_message() {
        return share_message;
    }

    /**
     * @param msg , the share_message to set
     */
    public void setShare_message(String msg) {
        this.share_message = msg;
    }

    /**
     * @return the promo_title
     */
    public String getPromo_title() {
        return promo_title;
    }

    /**
     * @param promo_title the promo_title to set
     */
    public void setPromo_title(String promo_title) {
        this.promo_title = promo_title;
    }

    /**
     * @return the promo_url
     */
    public String getPromo_url() {
        return promo_url;
    }

    /**
     * @param promo_url the promo_url to set
     */
    public void setPromo_url(String promo_url) {
        this.promo_url = promo_url;
    }

    /**
     * @return the notif_type
     */
    public String getNotif_type() {
        return notif_type;
    }

    /**
     * @param notif_type the notif_type to set
     */
    public void setNotif_type(String notif_type) {
        this.notif_type = notif_type;
    }

    public Boolean getUser_logged() {
        return user_logged;
    }

    public void setUser_logged(Boolean user_logged) {
        this.user_logged = user_logged;
    }

    /**
     * @return the tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * @param tag the tag to set
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * @return the notif_msg
     */
    public String getNotif_msg() {
        return notif_msg;
    }

    /**
     * @param notif_msg the notif_msg to set
     */
    public void setNotif_msg(String notif_msg) {
        this.notif_msg = notif_msg;
    }

    /**
     * @return the summary_text
     */
    public String getSummary_text() {
        return summary_text;
    }

    /**
     * @param summary_text the summary_text to set
     */
    public void setSummary_text(String summary_text) {
        this.summary_text = summary_text;
    }

    /**
     * @return the pin_id
     */
    public String getPin_id() {
        return pin_id;
    }

    /**
     * @param pin_id the pin_id to set
     */
    public void setPin_id(String pin_id) {
        this.pin_id = pin_id;
    }

    /**
     * @return the notif_bigimage
     */
    public Bitmap getnotif_bigimage() {
        return notif_bigimage;
    }

    /**
     * @param bigImage the notif_bigimage to set
     */
    public void setnotif_bigimage(Bitmap bigImage) {
        this.notif_bigimage = bigImage;
    }

    /**
     * @return the user_id
     */
    public String getUser_id() {
        return user_id;
    }

    /**
     * @param user_id the user_id to set
     */
    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    /**
     * @return the user_friend_id
     */
    public String getUser_friend_id() {
        return user_friend_id;
    }

    /**
     * @param user_friend_id the user_friend_id to set
     */
    public void setUser_friend_id(String user_friend_id) {
        this.user_friend_id = user_friend_id;
    }

}
