/*
 * Holds one product listing as a serializable bean and builds it from the server's JSON. The
 * static fromJson(JSONObject) reads the item and resolves image paths against the CDN prefix. It
 * formats the price and seller labels and fills the submitter, top-saver, tag and size data. A
 * missing required key makes it return null, and the JSONArray overload drops those nulls while
 * collecting a list. Everything else is plain getters and setters, several of which return the pin
 * so calls can be chained.
 */
package com.elvatec.android.parsingobjects;

import android.util.Log;

import com.elvatec.android.application.GlobalApplication;
import com.elvatec.android.application.settings.ElvatecSettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pin implements Serializable {

	/**
	 * Read once when the class loads; every thumbnail, HD, square and profile image path from the
	 * JSON is appended to this prefix, so a CDN URL changed later at runtime is not picked up by
	 * this class.
	 */
	private static String ELVATEC_IMAGES_URL = GlobalApplication.getELVATEC_CDN_URL();

	/**
	 * Used as productDesc_moreinfo whenever more_info is missing or an empty string.
	 */
	private static String defaulttext_moreinfo = "No additional information available for this product. You can know more about the product and delivery by clicking on the 'Buy' button and talking to our representative.";

	/**
	 * Fixed so serialized pins stay readable across builds while the field layout is unchanged.
	 */
	private static final long serialVersionUID = 6878657144639031187L;
	private String id;
	private String productDesc;
	private String productDesc_moreinfo;
	private String productDetail;
	private String productName;

	private String productUrl;
	private int height;
	private int width;

	/**
	 * Numeric form of price, separate from the formatted display string in price; 0 when the JSON
	 * price is empty.
	 */
	private int productPrice;
	private String likes;
	private String submitterId;
	private String submitterName;

	private String submitterImage;

	private String productUrlhd;

	/**
	 * Kept as text ("false" until the JSON or setLiked changes it), so callers compare strings,
	 * not booleans.
	 */
	private String user_liked;

	private String ondiscount;

	private User usersubmitter;

	private ArrayList<User> topsavers;

	private ArrayList<String> topsaversImg;

	private ArrayList<String> topsaversId;

	/**
	 * Number of savers to show, capped at 10 by fromJson; it can be smaller than topsavers.size().
	 */
	private int topsaversLen;
	private int tagsLen;

	private String productCategory;

	private Pinalbum pinalbum;
	private ArrayList<Pin> similarpins;

	private ArrayList<String> tagsArrayList;
	/**
	 * Free-form key/value details copied from the item's json_data object, with each value stored
	 * as text.
	 */
	private HashMap<String, String> moreinfo_jsondata;

	private String merchant_enabled;
	/**
	 * Display label such as "Sold on: Store  (Rating: 4.2/5)", not the bare merchant name.
	 */
	private String merchant_name = "";

	/**
	 * Boxed Boolean: null until fromJson or setOut_of_stock sets it, so unboxing a pin built only
	 * by the constructor would fail.
	 */
	private Boolean out_of_stock;

	private String price;
	private String original_price = "";
	private boolean isHearted = false;
	private boolean fromDeals = false;
	private String productSquareImage;

	private int productHdHeight;

	private int productHdWidth;

	private boolean redeemable = false;
	private int required_points = 0;
	private ArrayList<ProductSizes> available_sizes;
	private int size_chart_id;
	private String size_chart_name;
	private String size_chart_url;
	private int selected_size_id;

	private String cod_charges, shipping_charges;

	private Merchant merchant;

	/**
	 * Sets defaults so collections, the merchant and the like flag are non-null even when fromJson
	 * skips their keys; fromJson starts from this state and only overwrites what the JSON
	 * supplies.
	 */
	public Pin() {
		moreinfo_jsondata = new HashMap<String, String>();
		user_liked = "false";
		merchant_name = "";
		isHearted = false;
		fromDeals = false;
		redeemable = false;
		required_points = 0;
		available_sizes = new ArrayList<ProductSizes>();
		size_chart_id = 0;
		selected_size_id = 0;
		merchant = new Merchant();
		original_price = "";
	}

	/**
	 * Builds a pin from one item, or from an object wrapping it under "item". Keys read without
	 * has() checks are required, and a JSONException from any of them makes the method return
	 * null. Blocks in their own try/catch fall back to defaults instead: merchant flag, stock,
	 * merchant and tags.
	 */
	public static Pin fromJson(JSONObject jsonObject) {
		Pin pin = new Pin();
		try {

			pin.usersubmitter = new User();
			String user_dp = null, topsavers_user_dp;
			String fb_image;
			JSONObject user_profile;

			// Unwraps responses that nest the product under "item", so both shapes go through the
			// same parsing below.
			if (jsonObject.has("item"))
				jsonObject = jsonObject.getJSONObject("item");

			// The thumbnail block is mandatory: a missing image or thumbnail key throws and the
			// whole pin is discarded.
			pin.productUrl = ELVATEC_IMAGES_URL
					+ jsonObject.getJSONObject("image")
							.getJSONObject("thumbnail").getString("image");

			pin.height = jsonObject.getJSONObject("image")
					.getJSONObject("thumbnail").getInt("height");

			pin.width = jsonObject.getJSONObject("image")
					.getJSONObject("thumbnail").getInt("width");

			// HD and square images are optional; without them productUrlhd and productSquareImage
			// stay null and the HD size fields stay 0.
			if (jsonObject.has("image")
					&& jsonObject.getJSONObject("image").has("standard")) {

				pin.productUrlhd = ELVATEC_IMAGES_URL
						+ jsonObject.getJSONObject("image")
								.getJSONObject("standard").getString("image");
				pin.productHdHeight = jsonObject.getJSONObject("image")
						.getJSONObject("standard").has("height") ? jsonObject
						.getJSONObject("image").getJSONObject("standard")
						.getInt("height") : 0;
				pin.productHdWidth = jsonObject.getJSONObject("image")
						.getJSONObject("standard").has("width") ? jsonObject
						.getJSONObject("image").getJSONObject("standard")
						.getInt("width") : 0;
			}

			if (jsonObject.has("image")
					&& jsonObject.getJSONObject("image").has("square")) {

				pin.productSquareImage = ELVATEC_IMAGES_URL
						+ jsonObject.getJSONObject("image")
								.getJSONObject("square").getString("image");
			}

			pin.productDesc = jsonObject.getString("description");
			if (jsonObject.has("more_info"))
				pin.productDesc_moreinfo = jsonObject.getString("more_info")
						.equals("") ? defaulttext_moreinfo : jsonObject
						.getString("more_info");
			else
				pin.productDesc_moreinfo = defaulttext_moreinfo;

			// Accepts json_data only when it is present and not JSON null, the text "null" or an
			// empty string; anything else that is not an object still throws from getJSONObject
			// and discards the pin.
			if (jsonObject.has("json_data")
					&& !(jsonObject.get("json_data").equals(null))
					&& !(jsonObject.get("json_data").equals("null"))
					&& !(jsonObject.get("json_data") == "null")
					&& !(jsonObject.get("json_data").equals(""))) {

				JSONObject obj = jsonObject.getJSONObject("json_data");
				if (obj.length() > 0) {
					@SuppressWarnings("unchecked")
					Iterator<String> keys = obj.keys();
					// Copies each top-level key, with getString turning nested numbers or objects
					// into their text form.
					while (keys.hasNext()) {

						String key = keys.next();
						pin.moreinfo_jsondata.put(key, obj.getString(key));

					}
				}
			}
			pin.productCategory = jsonObject.getString("category");
			// The product page link is the base site URL plus the relative "curl" path.
			pin.productDetail = GlobalApplication.getELVATEC_BASE_URL()
					+ jsonObject.getString("curl");
			pin.productName = jsonObject.getString("name");
			pin.ondiscount = jsonObject.getString("ondiscount");
			pin.submitterId = jsonObject.getJSONObject("submitter").getString(
					"id");
			pin.submitterName = jsonObject.getJSONObject("submitter").getString(
					"username");
			// Display price: an empty price gives "", otherwise the rupee prefix with trailing
			// zero cents stripped, e.g. "499.00" gives "₹ 499" and "499.05" stays "₹ 499.05".
			pin.price = (jsonObject.getString("price").equals("")) ? ""
					: "₹ "
							+ String.valueOf(jsonObject.getString("price"))
									.replaceAll("\\.0+$", "");

			// When present, original_price is read with getInt and stored as integer text, so for
			// example 999 becomes "999"; otherwise the constructor's "" remains.
			if (jsonObject.has("original_price")
					&& (!(jsonObject.getString("original_price").equals("null")) || !(jsonObject
							.get("original_price").equals(null)))) {

				pin.original_price = jsonObject.has("original_price") ? String
						.valueOf(jsonObject.getInt("original_price"))
						.replace(".00", "").replace(".0", "") : "";
			}

			// getInt coerces numeric text, so "499" gives 499 while an empty price gives 0 without
			// parsing.
			pin.productPrice = (jsonObject.getString("price").length() == 0) ? 0
					: Integer.valueOf(jsonObject.getInt("price"));
			pin.likes = jsonObject.getString("total_likes");
			if (jsonObject.has("user_liked")) {
				pin.user_liked = jsonObject.getString("user_liked");
			}
			pin.id = jsonObject.getString("id");
			try {

				// A failure here only sets the flag to "false" and does not discard the pin.
				if (jsonObject.has("buy_now_support_enabled"))
					pin.merchant_enabled = jsonObject
							.getString("buy_now_support_enabled");
				else
					pin.merchant_enabled = "false";

			} catch (Exception e) {

				pin.merchant_enabled = "false";
			}
			try {

				// An empty string counts as in stock; other values go through getBoolean, which
				// takes true/false or their text, and any error also falls back to false.
				if (jsonObject.has("out_of_stock"))
					pin.out_of_stock = jsonObject.getString("out_of_stock")
							.equals("") ? false : jsonObject
							.getBoolean("out_of_stock");
				else
					pin.out_of_stock = false;

			} catch (Exception e) {

				pin.out_of_stock = false;
			}

			try {

				// Builds the label from name and optional ratings, e.g. name "Store" and ratings
				// "4.2" give "Sold on: Store  (Rating: 4.2/5)". A blank or missing name uses the
				// default merchant name, and without a merchant key the label stays "".
				if (jsonObject.has("merchant")) {

					if (jsonObject.getJSONObject("merchant").has("name")) {

						if (!jsonObject.getJSONObject("merchant")
								.getString("name").equals("")
								&& !jsonObject.getJSONObject("merchant")
										.getString("name").equals(null))

						{
							if (jsonObject.getJSONObject("merchant").has(
									"ratings"))
								pin.merchant_name = "Sold on: "
										+ jsonObject.getJSONObject("merchant")
												.getString("name")
										+ "  (Rating: "
										+ jsonObject
												.getJSONObject("merchant")
												.getString("ratings") + "/5)";
							else
								pin.merchant_name = "Sold on: "
										+ jsonObject.getJSONObject("merchant")
												.getString("name");
						} else
							pin.merchant_name = ElvatecSettings.DEFAULT_MERCHANTNAME;
					} else
						pin.merchant_name = ElvatecSettings.DEFAULT_MERCHANTNAME;

					// Parsed after the label; if this throws, the catch below replaces the label
					// with the default name while merchant keeps the constructor's empty Merchant.
					pin.merchant = Merchant.parseJSONObject(jsonObject
							.getJSONObject("merchant"));

				}

			} catch (Exception e) {

				pin.merchant_name = ElvatecSettings.DEFAULT_MERCHANTNAME;

			}

			user_profile = jsonObject.getJSONObject("submitter").getJSONObject(
					"userprofile");

			String mug = user_profile.getString("mugshot_image");

			// The mugshot text contains "null" when no uploaded photo exists; the code then tries
			// fb_image, and if that is empty too it uses a fixed default picture.
			if (mug.contains("null")) {
				fb_image = user_profile.getString("fb_image");
				if (fb_image.equals(""))
					user_dp = "http://www.app.example/static/images/male_default_image.jpg";
				else
					user_dp = ELVATEC_IMAGES_URL + fb_image;
			} else
				user_dp = ELVATEC_IMAGES_URL
						+ user_profile.getJSONObject("mugshot_image")
								.getJSONObject("profile_square")
								.getString("image");

			// user_dp is assigned on every branch above, so this check always passes when reached.
			if (user_dp != null)
				pin.submitterImage = user_dp;

			// user details

			pin.usersubmitter.setFname(jsonObject.getJSONObject("submitter")
					.getString("first_name"));
			pin.usersubmitter.setUName(jsonObject.getJSONObject("submitter")
					.getString("username"));
			pin.usersubmitter.setSubid(jsonObject.getJSONObject("submitter")
					.getString("id"));
			pin.usersubmitter.setLname(jsonObject.getJSONObject("submitter")
					.getString("last_name"));
			pin.usersubmitter.setUserImg(user_dp);
			pin.usersubmitter.setFollowing("false");

			// Tags are optional: a missing or malformed array leaves an empty list with tagsLen 0,
			// and otherwise tagsLen equals the list size.
			pin.tagsArrayList = new ArrayList<String>();
			try {
				JSONArray taglist = jsonObject.getJSONArray("tags");
				if (taglist.length() > 0) {
					pin.setTagsLen(taglist.length());

					for (int t = 0; t < taglist.length(); t++) {
						pin.tagsArrayList.add(taglist.getString(t));
					}
				} else
					pin.setTagsLen(0);
			} catch (Exception e) {
				pin.setTagsLen(0);
			}
			pin.topsaversImg = new ArrayList<String>();
			pin.topsaversId = new ArrayList<String>();
			pin.topsavers = new ArrayList<User>();

			// top_savers is required, even if empty. The count shown is capped, so 14 savers give
			// topsaversLen 10 and 3 give 3, but the lists below receive every saver.
			JSONArray topSaverslist = jsonObject.getJSONArray("top_savers");
			if (topSaverslist.length() > 10)
				pin.topsaversLen = 10;
			else if (topSaverslist.length() > 0)
				pin.topsaversLen = topSaverslist.length();
			else
				pin.topsaversLen = 0;

			// Each saver is parsed like the submitter: profile picture chosen the same way, then
			// id, names and a "False" following flag.
			if (topSaverslist.length() > 0) {

				for (int i = 0; i < topSaverslist.length(); i++) {

					User usersub = new User();

					JSONObject tpsaversobj = topSaverslist.getJSONObject(i);
					if (tpsaversobj.getJSONObject("user") != null) {
						JSONObject topuser = tpsaversobj
								.getJSONObject("user").getJSONObject(
										"userprofile");

						String mugtp = topuser.getString("mugshot_image");

						if (mugtp.contains("null")) {
							String fb_imagetp = topuser.getString("fb_image");

							if (fb_imagetp.equals(""))
								topsavers_user_dp = "http://www.app.example/static/images/male_default_image.jpg";
							else
								topsavers_user_dp = ELVATEC_IMAGES_URL
										+ fb_imagetp;
						} else
							topsavers_user_dp = ELVATEC_IMAGES_URL
									+ topuser.getJSONObject("mugshot_image")
											.getJSONObject("profile_square")
											.getString("image");

						usersub.setSubid(tpsaversobj.getJSONObject("user")
								.getString("id"));
						usersub.setUserImg(topsavers_user_dp);
						usersub.setFollowing("False");
						usersub.setFname(tpsaversobj.getJSONObject("user")
								.getString("first_name"));
						usersub.setUName(tpsaversobj.getJSONObject("user")
								.getString("username"));
						usersub.setLname(tpsaversobj.getJSONObject("user")
								.getString("last_name"));

						// topsaversImg, topsaversId and topsavers are appended together, so index
						// i refers to the same saver in all three lists.
						pin.topsaversImg.add(topsavers_user_dp);

						pin.topsaversId.add(tpsaversobj.getJSONObject("user")
								.getString("id"));

						pin.topsavers.add(usersub);
					}
				}
			}

			// Both fields are only overwritten when present and non-empty, so otherwise the
			// constructor's false and 0 remain.
			if (jsonObject.has("redeemable")
					&& !jsonObject.getString("redeemable").equals(""))
				pin.redeemable = jsonObject.getBoolean("redeemable");

			if (jsonObject.has("required_points")
					&& !jsonObject.getString("required_points").equals(""))
				pin.required_points = jsonObject.getInt("required_points");

			// isNull is true for a missing key or a JSON null, so either skips the size block and
			// keeps the empty available_sizes list and chart id 0.
			if (jsonObject.has("sizes") && !jsonObject.isNull("sizes")) {

				pin.size_chart_id = jsonObject.getJSONObject("sizes").has(
						"size_chart_id") ? jsonObject.getJSONObject("sizes")
						.getInt("size_chart_id") : 0;
				pin.size_chart_name = jsonObject.getJSONObject("sizes").has(
						"size_chart_name") ? jsonObject.getJSONObject("sizes")
						.getString("size_chart_name") : "";
				pin.size_chart_url = jsonObject.getJSONObject("sizes").has(
						"size_chart_url") ? jsonObject.getJSONObject("sizes")
						.getString("size_chart_url") : "";

				if (jsonObject.getJSONObject("sizes").has("available_sizes"))
					pin.available_sizes = ProductSizes
							.parseJSONArray(jsonObject.getJSONObject("sizes")
									.getJSONArray("available_sizes"));

			}

			// Charges stay as the server's text, with "" when absent.
			pin.shipping_charges = jsonObject.has("shipping_charges") ? jsonObject
					.getString("shipping_charges") : "";
			pin.cod_charges = jsonObject.has("cod_charges") ? jsonObject
					.getString("cod_charges") : "";

			// The album and similar pins are not in the item JSON; they start empty and are filled
			// later through setPinalbum and setSimilarpins.
			pin.pinalbum = new Pinalbum();
			pin.similarpins = new ArrayList<Pin>();

		} catch (JSONException e) {
			pin = null;

			e.printStackTrace();

		}
		return pin;
	}

	/**
	 * Parses each element in order; elements that are not objects, and items fromJson rejects, are
	 * skipped. For example, 20 inputs with 2 rejected give 18 pins, as the two log lines show.
	 */
	public static ArrayList<Pin> fromJson(JSONArray jsonObjects) {
		ArrayList<Pin> pinlist = new ArrayList<Pin>(jsonObjects.length());

		Log.d("response fromjson  ", String.valueOf(jsonObjects.length()));
		for (int i = 0; i < jsonObjects.length(); i++) {
			JSONObject pinJson = null;
			try {
				pinJson = jsonObjects.getJSONObject(i);
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			Pin pin = Pin.fromJson(pinJson);
			if (pin != null) {
				pinlist.add(pin);
			}
		}
		Log.d("response after ", String.valueOf(pinlist.size()));
		return pinlist;
	}

	public String getProductName() {
		return this.productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;

	}

	public String getPrice() {
		return price;
	}

	public String getOriginal_price() {
		return original_price;
	}

	/**
	 * This setter and the others returning Pin allow chained calls on one instance.
	 */
	public Pin setOriginal_price(String original_price) {
		this.original_price = original_price;
		return this;
	}

	/**
	 * Replaces the like count stored in likes, the same value getLikes returns.
	 */
	public void setSave(String likes) {
		this.likes = likes;

	}

	public String getLikes() {
		return this.likes;
	}

	public String getProductUrl() {
		return this.productUrl;
	}

	public void setProductUrl(String productUrl) {
		this.productUrl = productUrl;

	}

	public String getProductUrlhd() {
		return productUrlhd;
	}

	public int getProductHdHeight() {
		return productHdHeight;
	}

	public Pin setProductHdHeight(int productHdHeight) {
		this.productHdHeight = productHdHeight;

		return this;
	}

	public int getProductHdWidth() {
		return productHdWidth;
	}

	public Pin setProductHdWidth(int productHdWidth) {
		this.productHdWidth = productHdWidth;

		return this;
	}

	public String getProductSquareImage() {
		return productSquareImage;
	}

	public void setProductUrlhd(String url) {
		productUrlhd = url;
	}

	public String getProductDesc() {
		return this.productDesc;
	}

	public String getSubmitterId() {
		return this.submitterId;
	}

	public String getSubmitterName() {
		return this.submitterName;
	}

	public String getSubmitterImg() {
		return this.submitterImage;
	}

	public String getProductDetail() {
		return this.productDetail;
	}

	public int getProductPrice() {
		return this.productPrice;
	}

	public Pin setProductPrice(int productPrice) {
		this.productPrice = productPrice;

		return this;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOndiscount() {
		return this.ondiscount;
	}

	public String getUserLiked() {
		return this.user_liked;
	}

	public void setLiked(String like) {
		this.user_liked = like;
	}

	public int getTopSaversLen() {
		return this.topsaversLen;
	}

	public Pinalbum getPinalbum() {
		return this.pinalbum;
	}

	/**
	 * Replaces the empty album fromJson set up with one parsed from an album response.
	 */
	public void setPinalbum(JSONObject jsonObject) {
		this.pinalbum = Pinalbum.fromalbumjson(jsonObject);
	}

	public User getSubmitterUserobj() {
		return this.usersubmitter;
	}

	public void setSubmitterUserobj(User user) {
		this.usersubmitter = user;
	}

	public ArrayList<String> getTopSaversImg() {
		return this.topsaversImg;
	}

	public ArrayList<User> getTopsavers() {
		return this.topsavers;
	}

	public ArrayList<Pin> getSimilar() {
		return this.similarpins;
	}

	public void setSimilarpins(ArrayList<Pin> pins) {
		this.similarpins = pins;
	}

	public ArrayList<String> getTopSaversId() {
		return this.topsaversId;
	}

	/**
	 * Pins are equal when their server ids match as strings, whatever their other fields hold.
	 */
	@Override
	public boolean equals(Object o) {
		return (o instanceof Pin) && id.equals(((Pin) o).id);
	}

	public ArrayList<String> getTagsArray() {
		return this.tagsArrayList;
	}

	public void setTagsArray(ArrayList<String> tagsArrayList) {
		this.tagsArrayList = tagsArrayList;
	}

	public int getTagsLen() {
		return this.tagsLen;
	}

	/**
	 * Kept separately from tagsArrayList, so callers that swap the tag list through setTagsArray
	 * update this count themselves.
	 */
	public void setTagsLen(int tagsLen) {
		this.tagsLen = tagsLen;
	}

	public int getHeight() {
		return this.height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return this.width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public String getProduct_moreinfo() {
		return this.productDesc_moreinfo;
	}

	public void setProduct_moreinfo(String productDesc_moreinfo) {
		this.productDesc_moreinfo = productDesc_moreinfo;
	}

	public HashMap<String, String> getMoreinfo_jsondata() {
		return moreinfo_jsondata;
	}

	public Pin setMoreinfo_jsondata(HashMap<String, String> moreinfo_jsondata) {
		this.moreinfo_jsondata = moreinfo_jsondata;

		return this;
	}

	public String getMerchant_enabled() {
		return merchant_enabled;
	}

	public void setMerchant_enabled(String merchant_enabled) {
		this.merchant_enabled = merchant_enabled;
	}

	public String getMerchant_name() {
		return merchant_name;
	}

	public void setMerchant_name(String merchant_name) {
		this.merchant_name = merchant_name;
	}

	public Boolean getOut_of_stock() {
		return out_of_stock;
	}

	public void setOut_of_stock(Boolean out_of_stock) {
		this.out_of_stock = out_of_stock;
	}

	public String getProductCategory() {
		return this.productCategory;
	}

	public void setProductCategory(String category) {
		this.productCategory = category;
	}

	public String getCod_charges() {
		return cod_charges;
	}

	public Pin setCod_charges(String cod_charges) {
		this.cod_charges = cod_charges;
		return this;
	}

	public String getShipping_charges() {
		return shipping_charges;
	}

	public Pin setShipping_charges(String shipping_charges) {
		this.shipping_charges = shipping_charges;
		return this;
	}

	public void setIsHearted(boolean isHearted) {
		this.isHearted = isHearted;
	}

	public boolean getIsHearted() {
		return isHearted;
	}

	/**
	 * Set only by callers, not by fromJson, so it stays false for a freshly parsed pin.
	 */
	public void setFromDeals(boolean fromDeals) {
		this.fromDeals = fromDeals;
	}

	public boolean getFromDeals() {
		return fromDeals;
	}

	public boolean isRedeemable() {
		return redeemable;
	}

	public Pin setRedeemable(boolean redeemable) {
		this.redeemable = redeemable;

		return this;

	}

	public int getRequired_points() {
		return required_points;
	}

	public Pin setRequired_points(int required_points) {
		this.required_points = required_points;

		return this;

	}

	public ArrayList<ProductSizes> getAvailable_sizes() {
		return available_sizes;
	}

	public Pin setAvailable_sizes(ArrayList<ProductSizes> available_sizes) {
		this.available_sizes = available_sizes;

		return this;
	}

	public int getSize_chart_id() {
		return size_chart_id;
	}

	public Pin setSize_chart_id(int size_chart_id) {
		this.size_chart_id = size_chart_id;
		return this;

	}

	public String getSize_chart_name() {
		return size_chart_name;
	}

	public Pin setSize_chart_name(String size_chart_name) {
		this.size_chart_name = size_chart_name;
		return this;

	}

	public String getSize_chart_url() {
		return size_chart_url;
	}

	public Pin setSize_chart_url(String size_chart_url) {
		this.size_chart_url = size_chart_url;
		return this;

	}

	public int getSelected_size_id() {
		return selected_size_id;
	}

	/**
	 * Starts at 0 from the constructor and is only changed by callers, not by fromJson.
	 */
	public Pin setSelected_size_id(int selected_size_id) {
		this.selected_size_id = selected_size_id;
		return this;

	}

	public Merchant getMerchant() {
		return merchant;
	}

	public Pin setMerchant(Merchant merchant) {
		this.merchant = merchant;
		return this;

	}
}
