/*
 * Holds one order of a pin together with the pin's details and its merchant name, built from a
 * JSON record that nests a "pin" object, which has its own "merchant" object, beside an "order"
 * object. The array parser hands each element to the single-record parser and keeps only the
 * records that parsed, so one bad element drops just that order. Nullable text fields come out as
 * empty strings rather than null, and the setters that return this can be chained.
 */
package com.elvatec.android.parsingobjects;

import com.elvatec.android.application.GlobalApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PinOrders {

	/**
	 * Read once when the class is initialised and prefixed to every pin image path, so a record's
	 * image "a.png" is stored as this base followed by "a.png".
	 */
	private static String ELVATEC_IMAGES_URL = GlobalApplication.getELVATEC_CDN_URL();

	private String pin_name;
	private String pin_image;
	private String pin_merchant;
	private String pin_id;
	private String pin_curl;

	private String order_merchant_id;
	private String order_number;

	private String order_status_reason;
	private String order_status;
	private String order_status_readable;

	private String order_payment_state;
	private String order_payment_state_readable;

	private String order_payment_method;
	/**
	 * Stays 0 when the order has no usable size; fromJson also writes 0 explicitly in that case.
	 */
	private int order_size_id = 0;
	private String order_size_label;

	private long order_timestamp;
	private int order_id;
	private String order_price;
	private String order_eta;
	private boolean order_discount;
	private String merchant_name;
	/**
	 * Left at 0 unless the pin record carries required_points.
	 */
	private int required_points = 0;

	/**
	 * Returns null instead of throwing when any required key is missing or has the wrong type, and
	 * the partly filled object is discarded. Every key read with a plain get call here is
	 * required, including pin.merchant.name.
	 */
	public static PinOrders fromJson(JSONObject jsonObject) {

		PinOrders pin = new PinOrders();
		try {

			JSONObject pinObj = jsonObject.getJSONObject("pin");
			JSONObject orderObj = jsonObject.getJSONObject("order");
			JSONObject orderMerchantObj = jsonObject.getJSONObject("pin").getJSONObject("merchant");

			pin.pin_name = pinObj.getString("pin_name");
			pin.pin_id = pinObj.getString("pin_id");
			pin.setPin_curl(pinObj.getString("pin_curl"));
			pin.pin_image = ELVATEC_IMAGES_URL + pinObj.getString("pin_image");
			// The literal text "null" is turned into an empty string here and for the order's
			// price, merchant order number, status, payment and reason fields, so callers can show
			// these without null checks.
			pin.pin_merchant = !"null".equals(pinObj.getString("pin_merchant")) ? pinObj.getString("pin_merchant") : "";

			pin.order_timestamp = orderObj.getInt("order_timestamp");
			pin.order_eta = orderObj.getString("order_eta");
			// Never read from JSON; it is false after every parse and only setOrder_discount
			// changes it.
			pin.order_discount = false;

			pin.order_id = orderObj.getInt("id");
			pin.order_price = !"null".equals(orderObj.getString("order_price")) ? orderObj.getString("order_price") : "";
			// Filled from order_merchant_order_number, not from an id key.
			pin.order_merchant_id = !"null".equals(orderObj.getString("order_merchant_order_number")) ? orderObj.getString("order_merchant_order_number") : "";
			pin.order_number = orderObj.getString("order_number");
			pin.order_status = !"null".equals(orderObj.getString("order_status")) ? orderObj.getString("order_status") : "";
			pin.order_status_readable = !"null".equals(orderObj.getString("order_status_readable")) ? orderObj.getString("order_status_readable") : "";
			pin.order_payment_state = !"null".equals(orderObj.getString("order_payment_state")) ? orderObj.getString("order_payment_state") : "";
			pin.order_payment_state_readable = !"null".equals(orderObj.getString("order_payment_state_readable")) ? orderObj.getString("order_payment_state_readable") : "";
			pin.order_status_reason = !"null".equals(orderObj.getString("order_status_reason")) ? orderObj.getString("order_status_reason") : "";
			pin.order_payment_method = !"null".equals(orderObj.getString("order_payment_method")) ? orderObj.getString("order_payment_method") : "";

			// Both size keys are optional: an absent key or the text "null" gives id 0 and label
			// "-", so {"size_label":null} yields "-". A size_id that is present but not numeric
			// makes getInt throw, and the whole record then returns null.
			pin.order_size_id = orderObj.has("size_id") && !"null".equals(orderObj.getString("size_id")) ? orderObj.getInt("size_id") : 0;
			pin.order_size_label = orderObj.has("size_label") && !"null".equals(orderObj.getString("size_label")) ? orderObj.getString("size_label") : "-";

			pin.merchant_name = orderMerchantObj.getString("name");

			// Only the pin object is checked for this key, not the order object.
			if (pinObj.has("required_points"))
				pin.required_points = pinObj.getInt("required_points");

			return pin;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sizes the list to the input length but may return fewer entries: an element that is not a
	 * JSON object is logged and skipped, and one that fromJson rejects is dropped silently. An
	 * empty array gives an empty list.
	 */
	public static ArrayList<PinOrders> fromJson(JSONArray jsonObjects) {

		ArrayList<PinOrders> pinlist = new ArrayList<>(jsonObjects.length());
		for (int i = 0; i < jsonObjects.length(); i++) {
			JSONObject pinJson;

			try {
				pinJson = jsonObjects.getJSONObject(i);
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}

			PinOrders pin = fromJson(pinJson);

			if (pin != null) {
				pinlist.add(pin);
			}
		}

		return pinlist;
	}

	public String getPin_name() {
		return pin_name;
	}

	public void setPin_name(String pin_name) {
		this.pin_name = pin_name;
	}

	public String getPin_image() {
		return pin_image;
	}

	public void setPin_image(String pin_image) {
		this.pin_image = pin_image;
	}

	public String getPin_merchant() {
		return pin_merchant;
	}

	public void setPin_merchant(String pin_merchant) {
		this.pin_merchant = pin_merchant;
	}

	public String getOrder_merchant_id() {
		return order_merchant_id;
	}

	public void setOrder_merchant_id(String order_merchant_id) {
		this.order_merchant_id = order_merchant_id;
	}

	public String getOrder_number() {
		return order_number;
	}

	public void setOrder_number(String order_number) {
		this.order_number = order_number;
	}

	public String getOrder_status_reason() {
		return order_status_reason;
	}

	public void setOrder_status_reason(String order_status_reason) {
		this.order_status_reason = order_status_reason;
	}

	public String getOrder_status() {
		return order_status;
	}

	public void setOrder_status(String order_status) {
		this.order_status = order_status;
	}

	public String getOrder_status_readable() {
		return order_status_readable;
	}

	/**
	 * From here on some setters return this for chaining while others return void, so a chain must
	 * stop before a void setter.
	 */
	public PinOrders setOrder_status_readable(String order_status_readable) {
		this.order_status_readable = order_status_readable;
		return this;
	}

	public String getOrder_payment_state() {
		return order_payment_state;
	}

	public PinOrders setOrder_payment_state(String order_payment_state) {
		this.order_payment_state = order_payment_state;
		return this;
	}

	public String getOrder_payment_state_readable() {
		return order_payment_state_readable;
	}

	public PinOrders setOrder_payment_state_readable(String order_payment_state_readable) {
		this.order_payment_state_readable = order_payment_state_readable;
		return this;
	}

	public String getOrder_payment_method() {
		return order_payment_method;
	}

	public PinOrders setOrder_payment_method(String order_payment_method) {
		this.order_payment_method = order_payment_method;
		return this;
	}

	public int getOrder_size_id() {
		return order_size_id;
	}

	public PinOrders setOrder_size_id(int order_size_id) {
		this.order_size_id = order_size_id;
		return this;
	}

	public String getOrder_size_label() {
		return order_size_label;
	}

	public PinOrders setOrder_size_label(String order_size_label) {
		this.order_size_label = order_size_label;
		return this;
	}

	public long getOrder_timestamp() {
		return order_timestamp;
	}

	public void setOrder_timestamp(long order_timestamp) {
		this.order_timestamp = order_timestamp;
	}

	public int getOrder_id() {
		return order_id;
	}

	public PinOrders setOrder_id(int order_id) {
		this.order_id = order_id;
		return this;
	}

	public String getOrder_price() {
		return order_price;
	}

	/**
	 * Writes order_price; it is the only setter for the price.
	 */
	public void setOrder_prize(String order_price) {
		this.order_price = order_price;
	}

	public String getPin_id() {
		return pin_id;
	}

	public void setPin_id(String pin_id) {
		this.pin_id = pin_id;
	}

	public String getOrder_eta() {
		return order_eta;
	}

	public void setOrder_eta(String order_eta) {
		this.order_eta = order_eta;
	}

	public boolean getOrder_discount() {
		return order_discount;
	}

	public void setOrder_discount(boolean order_discount) {
		this.order_discount = order_discount;
	}

	public String getMerchant_name() {
		return merchant_name;
	}

	public PinOrders setMerchant_name(String merchant_name) {
		this.merchant_name = merchant_name;
		return this;
	}

	public String getPin_curl() {
		return pin_curl;
	}

	public void setPin_curl(String pin_curl) {
		this.pin_curl = pin_curl;
	}

	public int getRequired_points() {
		return required_points;
	}

	public PinOrders setRequired_points(int required_points) {
		this.required_points = required_points;
		return this;
	}
}
