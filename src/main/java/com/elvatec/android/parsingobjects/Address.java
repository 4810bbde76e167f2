package com.elvatec.android.parsingobjects;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A delivery address. Being Serializable lets it be passed in Intent extras or a Bundle. Text
 * fields start as "" and an address_id of 0 means no saved address.
 */
public class Address implements Serializable {

	private int address_id = 0;
	private String address_label = "";
	private String address_line_1 = "";
	private String address_line_2 = "";
	private String landmark = "";
	private String zipcode = "";
	private String city = "";
	private String state = "";
	private String country = "";
	private String slug = "";
	private String notes = "";

	public int getAddress_id() {
		return address_id;
	}

	/**
	 * Each setter returns this so calls can be chained.
	 */
	public Address setAddress_id(int address_id) {
		this.address_id = address_id;
		return this;
	}

	public String getAddress_label() {
		return address_label;
	}

	public Address setAddress_label(String address_label) {
		this.address_label = address_label;
		return this;
	}

	public String getAddress_line_1() {
		return address_line_1;
	}

	public Address setAddress_line_1(String address_line_1) {
		this.address_line_1 = address_line_1;
		return this;
	}

	public String getAddress_line_2() {
		return address_line_2;
	}

	public Address setAddress_line_2(String address_line_2) {
		this.address_line_2 = address_line_2;
		return this;
	}

	public String getLandmark() {
		return landmark;
	}

	public Address setLandmark(String landmark) {
		this.landmark = landmark;
		return this;
	}

	public String getZipcode() {
		return zipcode;
	}

	public Address setZipcode(String zipcode) {
		this.zipcode = zipcode;
		return this;
	}

	public String getCity() {
		return city;
	}

	public Address setCity(String city) {
		this.city = city;
		return this;
	}

	public String getState() {
		return state;
	}

	public Address setState(String state) {
		this.state = state;
		return this;
	}

	public String getCountry() {
		return country;
	}

	public Address setCountry(String country) {
		this.country = country;
		return this;
	}

	public String getSlug() {
		return slug;
	}

	public Address setSlug(String slug) {
		this.slug = slug;
		return this;
	}

	public String getNotes() {
		return notes;
	}

	public Address setNotes(String notes) {
		this.notes = notes;
		return this;
	}

	/* PARSER FUNCTIONS */

	/**
	 * Reads one address object: {address_id, address_label, address_line_1, address_line_2,
	 * landmark, zipcode, city, state, country, slug, notes}. Absent keys keep the defaults, and a
	 * JSON null reads as the text "null", which the screens show as empty. A null argument yields
	 * an empty Address.
	 */
	public static Address parseJSONObject(JSONObject json) {
		Address address = new Address();

		if (json != null) {
			address.setAddress_id(json.optInt("address_id", 0));
			address.setAddress_label(json.optString("address_label", ""));
			address.setAddress_line_1(json.optString("address_line_1", ""));
			address.setAddress_line_2(json.optString("address_line_2", ""));
			address.setLandmark(json.optString("landmark", ""));
			address.setZipcode(json.optString("zipcode", ""));
			address.setCity(json.optString("city", ""));
			address.setState(json.optString("state", ""));
			address.setCountry(json.optString("country", ""));
			address.setSlug(json.optString("slug", ""));
			address.setNotes(json.optString("notes", ""));
		}

		return address;
	}

	/**
	 * Reads the GET_ADDRESSES answer {error_code, data: [address, ...]} and returns the first
	 * address whose slug is the given one, or an empty Address (address_id 0) when none is.
	 */
	public static Address parseJSONObject(JSONObject json, String slug) {
		JSONArray data = json.optJSONArray("data");
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				JSONObject item = data.optJSONObject(i);
				if (item != null && slug.equals(item.optString("slug"))) {
					return parseJSONObject(item);
				}
			}
		}
		return new Address();
	}

}
