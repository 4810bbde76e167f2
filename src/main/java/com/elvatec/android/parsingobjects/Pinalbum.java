/*
 * Turns an album JSON record into a serializable object holding its name, id, counts and two
 * parallel lists of image URLs and image ids. Only records with a "total" key are filled; the rest
 * give an album with zero counts and a null name, id and lists.
 */
package com.elvatec.android.parsingobjects;

import com.elvatec.android.application.GlobalApplication;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Pinalbum implements Serializable {

	private static final long serialVersionUID = 6878657144639031187L;
	private int albumLen;
	private int albumCount;
	private String albumName;
	private String album_id;
	/**
	 * Captured when the class is initialised and prefixed to each image "url", so an entry "x.jpg"
	 * is stored as this base followed by "x.jpg".
	 */
	private static String ELVATEC_IMAGES_URL = GlobalApplication.getELVATEC_CDN_URL();
	private static JSONObject topuser;
	private ArrayList<String> album_images;
	private ArrayList<String> album_images_id;

	/**
	 * Any parse failure, such as a missing album_name, album_id or images key or an image entry
	 * without url or id, makes the method return null rather than a partly filled album.
	 */
	public static Pinalbum fromalbumjson(JSONObject jsonObject) {

		Pinalbum p = new Pinalbum();
		try {

			if (jsonObject.has("total")) {

				p.albumCount = jsonObject.has("count") ? jsonObject.getInt("count") : 0;
				p.albumLen = jsonObject.getInt("total");
				p.albumName = jsonObject.getString("album_name");
				p.album_id = jsonObject.getString("album_id");

				JSONArray albumlist = jsonObject.getJSONArray("images");
				p.album_images = new ArrayList<>();
				p.album_images_id = new ArrayList<>();
				// Both lists are appended at the same index t, so album_images.get(i) and
				// album_images_id.get(i) describe the same image.
				for (int t = 0; t < albumlist.length(); t++) {

					p.album_images.add(ELVATEC_IMAGES_URL + albumlist.getJSONObject(t).getString("url"));
					p.album_images_id.add(albumlist.getJSONObject(t).getString("id"));
				}
			} else {
				p.albumLen = 0;
				p.albumCount = 0;
			}

		} catch (Exception e) {
			e.printStackTrace();
			p = null;
		}
		return p;
	}

	public ArrayList<String> getAlbum_images() {
		return album_images;
	}

	public void setAlbum_images(ArrayList<String> album_images) {
		this.album_images = album_images;
	}

	public ArrayList<String> getAlbum_images_id() {
		return album_images_id;
	}

	public void setAlbum_images_id(ArrayList<String> album_images_id) {
		this.album_images_id = album_images_id;
	}

	public int getAlbumLen() {
		return albumLen;
	}

	public void setAlbumLen(int albumLen) {
		this.albumLen = albumLen;
	}

	public int getAlbumCount() {
		return albumCount;
	}

	public void setAlbumCount(int albumCount) {
		this.albumCount = albumCount;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public String getAlbum_id() {
		return album_id;
	}

	public void setAlbum_id(String album_id) {
		this.album_id = album_id;
	}
}
