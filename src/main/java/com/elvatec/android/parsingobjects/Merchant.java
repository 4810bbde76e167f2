/*
 * Holds one merchant's id, name, payment options and charges, with setters that return the same
 * object so calls can be chained. parseJSONObject builds a merchant from a JSON object, treating
 * the charges as optional keys and discarding the whole result if any required key fails.
 */
package com.elvatec.android.parsingobjects;

import java.io.Serializable;

import org.json.JSONObject;

public class Merchant implements Serializable {

	private int id;
	private String name;
	private boolean online_payment_only;
	private boolean online_payment_enabled;
	private boolean merchant_visit_allowed;
	/**
	 * Charges are kept as strings and stay "0" when the JSON has no such key.
	 */
	private String additional_charges = "0";
	private String cod_charges = "0";
	/**
	 * parseJSONObject never sets this, so parsed merchants keep 0 unless setRatings is called.
	 */
	private float ratings = 0;

	public int getId() {
		return id;
	}

	public Merchant setId(int id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public Merchant setName(String name) {
		this.name = name;
		return this;
	}

	public boolean isOnline_payment_only() {
		return online_payment_only;
	}

	public Merchant setOnline_payment_only(boolean online_payment_only) {
		this.online_payment_only = online_payment_only;
		return this;
	}

	public boolean isOnline_payment_enabled() {
		return online_payment_enabled;
	}

	public Merchant setOnline_payment_enabled(boolean online_payment_enabled) {
		this.online_payment_enabled = online_payment_enabled;
		return this;
	}

	public boolean isMerchant_visit_allowed() {
		return merchant_visit_allowed;
	}

	public Merchant setMerchant_visit_allowed(boolean merchant_visit_enabled) {
		this.merchant_visit_allowed = merchant_visit_enabled;
		return this;
	}

	public String getAdditional_charges() {
		return additional_charges;
	}

	public Merchant setAdditional_charges(String additional_charges) {
		this.additional_charges = additional_charges;
		return this;
	}

	public String getCod_charges() {
		return cod_charges;
	}

	public Merchant setCod_charges(String cod_charges) {
		this.cod_charges = cod_charges;
		return this;
	}

	public float getRatings() {
		return ratings;
	}

	public Merchant setRatings(float ratings) {
		this.ratings = ratings;
		return this;
	}

	/**
	 * A null argument yields a merchant with only default values. Any of id, name or the three
	 * boolean keys being missing or of the wrong type throws, and the method returns null. For
	 * example, {"id":1,"name":"A"} returns null because "online_payment_enabled" is missing.
	 */
	public static Merchant parseJSONObject(JSONObject json) {
		Merchant merchant = new Merchant();

		if (json != null) {
			try {
				merchant.setId(json.getInt("id"));
				merchant.setName(json.getString("name"));
				merchant.setOnline_payment_enabled(json
						.getBoolean("online_payment_enabled"));
				merchant.setOnline_payment_only(json
						.getBoolean("online_payment_only"));
				merchant.setMerchant_visit_allowed(json
						.getBoolean("merchant_visit_allowed"));

				// These keys are optional; when absent, the "0" defaults remain.
				if (json.has("additional_charges"))
					merchant.setAdditional_charges(json
							.getString("additional_charges"));
				if (json.has("cod_charges"))
					merchant.setCod_charges(json.getString("cod_charges"));

			} catch (Exception e) {
				// A partly filled merchant is dropped rather than returned with some fields unset.
				merchant = null;
			}
		}

		return merchant;
	}

}
