/*
 * Shows the search image passed in by intent and a list of subcategories, then on submit builds an
 * image-search GET request and hands it to TrendingLatestActivity. The chosen subcategory key, its
 * URL and its label live in static fields: SubcategoryAdapter's row click handler writes them and
 * the submit handler reads them. onCreate first clears the key and URL to "", so submit is refused
 * until a row is tapped. The map received under "intent_extraa" supplies qimg and hid for the
 * query string and is passed on with "mod" added.
 */
package com.elvatec.android.search.imagesearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvatec.android.application.GlobalApplication;
import com.elvatec.android.application.settings.ElvatecSettings;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;
import elvatec.trendinglatest.TrendingLatestActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class SubcategoryActivity extends Activity {
	/**
	 * Static, so the adapter can set these without a reference to the activity; they are shared by
	 * every instance and outlive it.
	 */
	public static String subCategory;
	public static String subCategoryurl;
	public static String display_name;
	/**
	 * Filled from the launching intent in onCreate; the submit handler both reads from it and adds
	 * "mod" to it before forwarding.
	 */
	public static HashMap<String, String> hashMap_data;

	public static String getSubCategory() {
		return subCategory;
	}

	public static void setSubCategory(String sub) {
		subCategory = sub;
	}

	public static String getdisplay_name() {
		return display_name;
	}

	public static void setdisplay_name(String display) {
		display_name = display;
	}

	public static String getSubCategoryurl() {
		return subCategoryurl;
	}

	public static void setSubCategoryurl(String suburl) {
		subCategoryurl = suburl;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_listview);

		getActionBar().hide();
		// Clears any selection left by an earlier visit, since static fields survive the activity;
		// display_name is not reset here.
		setSubCategory("");
		setSubCategoryurl("");
		hashMap_data = (HashMap<String, String>) getIntent()
				.getSerializableExtra("intent_extraa");

		ImageView mImg = (ImageView) findViewById(R.id.search_image);
		// The bitmap is set only when the extra is present; otherwise the layout's own image
		// stays.
		if (getIntent().getParcelableExtra("bitmap") != null) {
			mImg.setImageBitmap(getIntent().getParcelableExtra(
					"bitmap"));
		}
		Button sub = (Button) findViewById(R.id.submit_search_btn);
		sub.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty key means no row has been tapped since onCreate.
				if (getSubCategory().equals("")) {
					Toast.makeText(SubcategoryActivity.this,
							"Please select a subcategory",
							Toast.LENGTH_LONG).show();
				} else if (getSubCategory().equals("home") || getSubCategory().equals("fashion")) {
					// nothing is started for these subcategories
				} else {
					// Get_User is called three times below, once each for the token, the user name
					// and the ID.
					UserDatabaseHandler userdb = new UserDatabaseHandler(
							SubcategoryActivity.this);
					hashMap_data.put("mod",
							ElvatecSettings.IMAGE_SEARCH_MOD_VALUE);
					Intent subcat = new Intent(SubcategoryActivity.this,
							TrendingLatestActivity.class);
					subcat.putExtra("search_content",
							"Image search results: " + getdisplay_name());
					subcat.putExtra("hash_intentdata", hashMap_data);
					// Carries the URL stored for the chosen row, taken from
					// ElvatecSettings.subcategoryurl at the same list position.
					subcat.putExtra("search_failure_nexturl",
							SubcategoryActivity.getSubCategoryurl());
					// Holds only the query string, and base_url supplies the endpoint. For a key
					// "x" the string contains "&cat=&subcat=x", so cat is always sent empty, and
					// limit=11&offset=0 asks for the first 11 results.
					subcat.putExtra("next_url",
							"?qimg="
									+ hashMap_data.get("qimg")
									+ "&mod="
									+ ElvatecSettings.IMAGE_SEARCH_MOD_VALUE
									+ "&limit=11&offset=0"
									+ "&hid="
									+ hashMap_data.get("hid") + "&cat="
									+ "&subcat=" + getSubCategory()
									+ "&app_token="
									+ ElvatecSettings.APP_TOKEN
									+ "&platform=" + ElvatecSettings.PLATFORM
									+ "&access_token="
									+ userdb.Get_User().getToken()
									+ "&user_username="
									+ userdb.Get_User().getUName() + "&version="
									+ ElvatecSettings.VERSION
									+ "&client_id="
									+ GlobalApplication
											.getELVATEC_CLIENT_ID()
									+ "&user_id="
									+ String.valueOf(userdb.Get_User().getID()));
					subcat.putExtra("base_url",
							ElvatecSettings.APICall.ELVATEC_IMAGE_SEARCH);
					subcat.putExtra("method", ServiceHandler.GET);
					SubcategoryActivity.this.startActivity(subcat);
					// Finishing removes this screen from the back stack, so Back from the results
					// does not return here.
					SubcategoryActivity.this.finish();
				}
			}
		});

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

		// These are parallel arrays: the label at index i belongs to the key at index i, and the
		// adapter reads both with the same position.
		ArrayList<String> subcategory = new ArrayList<String>(
				Arrays.asList(getResources().getStringArray(
						R.array.subcategory)));
		ArrayList<String> subcategory_keywords = new ArrayList<String>(
				Arrays.asList(getResources().getStringArray(
						R.array.subcategory_keywords)));

		// 2.set layoutManger
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// 3. create an adapter
		SubcategoryAdapter mAdapter = new SubcategoryAdapter(subcategory,
				subcategory_keywords);
		// 4. set adapter
		recyclerView.setAdapter(mAdapter);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

	}

	/**
	 * These lifecycle overrides only call through to the superclass.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
