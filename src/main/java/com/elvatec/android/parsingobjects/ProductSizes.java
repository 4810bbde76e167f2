/*
 * Describes one selectable product size with its id, name, stock quantity and display position,
 * plus a selection flag that the parsers never set. The array parser passes each element to the
 * object parser and keeps only the sizes that parsed completely.
 */
package com.elvatec.android.parsingobjects;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductSizes implements Serializable {

	private int id = 0;
	private String name;
	private int quantity = 0;
	private int position = 0;
	private boolean is_selected = false;

	public int getId() {
		return id;
	}

	public ProductSizes setId(int id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public ProductSizes setName(String name) {
		this.name = name;
		return this;
	}

	public int getQuantity() {
		return quantity;
	}

	public ProductSizes setQuantity(int quantity) {
		this.quantity = quantity;
		return this;
	}

	public int getPosition() {
		return position;
	}

	public ProductSizes setPosition(int position) {
		this.position = position;
		return this;
	}

	public boolean is_selected() {
		return is_selected;
	}

	public ProductSizes setIs_selected(boolean is_selected) {
		this.is_selected = is_selected;
		return this;
	}

	/* PARSER FUNCTIONS */
	public static ArrayList<ProductSizes> parseJSONArray(JSONArray jsonArray) {

		// Elements that are not JSON objects are logged and skipped; sizes rejected by
		// parseJSONObject are dropped, so the list can be shorter than the input.
		ArrayList<ProductSizes> arrSizes = new ArrayList<>(jsonArray.length());
		for (int i = 0; i < jsonArray.length(); i++) {

			JSONObject arrSizeJson;
			try {

				arrSizeJson = jsonArray.getJSONObject(i);

			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}

			ProductSizes size = parseJSONObject(arrSizeJson);
			if (size != null) {
				arrSizes.add(size);
			}
		}
		return arrSizes;

	}

	/**
	 * A null argument yields a default size with id 0, quantity 0, position 0 and a null name,
	 * while a non-null object missing any of the four keys yields null.
	 */
	public static ProductSizes parseJSONObject(JSONObject jsonObject) {

		ProductSizes size = new ProductSizes();
		if (jsonObject != null) {

			try {
				size.setId(jsonObject.getInt("id"));
				size.setName(jsonObject.getString("name"));
				size.setQuantity(jsonObject.getInt("quantity"));
				size.setPosition(jsonObject.getInt("position"));

			} catch (Exception e) {
				return null;
			}

		}
		return size;
	}

}
