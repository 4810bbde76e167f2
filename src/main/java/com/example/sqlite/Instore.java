/*
 * Fragment that loads every stored Contact from DataBaseHandler into a grid, with each cell laid
 * out by ContactImageAdapter. Tapping a cell decodes that contact's image bytes into a Bitmap. It
 * then opens DisplayImageActivity with the picture, the name text and the id as extras.
 */
package com.example.sqlite;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import elvatec.jsonparsing.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class Instore extends Fragment {
	byte[] imagesrc;
	Bitmap theImage;
	ContactImageAdapter imageAdapter;
	DataBaseHandler db;
	ArrayList<Contact> imageArry = new ArrayList<Contact>();
	GridView dataList;
	int imageId;
	String imageaddr;
	String prize;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);

		setHasOptionsMenu(true);
		
		View rootview=inflater.inflate(R.layout.instoregrid, container,false);
		
	dataList = (GridView) rootview.findViewById(R.id.list);
	db = new DataBaseHandler(getActivity());
		List<Contact> contacts = db.getAllContacts();
		// imageArry is a field that outlives the view, so it is emptied before refilling;
		// otherwise a recreated view would list each contact twice.
		imageArry.clear();
		for (Contact cn : contacts) {
			imageArry.add(cn);
		}
		// The adapter gets imageArry itself, so a grid position indexes the same list the click
		// handler reads.
		imageAdapter = new ContactImageAdapter(getActivity(), R.layout.instore_layout, imageArry);
		dataList.setAdapter(imageAdapter);
		
		dataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				// Get the image from selected position in grid view
				imagesrc = imageArry.get(position).getImage();
				imageaddr = imageArry.get(position).getName();
				imageId = imageArry.get(position).getID();
				// If the bytes are not a decodable image, BitmapFactory returns null and the
				// detail screen gets a null picture.
				ByteArrayInputStream imageStream = new ByteArrayInputStream(imagesrc);
				theImage = BitmapFactory.decodeStream(imageStream);
				
				Intent intent = new Intent(getActivity(), DisplayImageActivity.class);
				// These keys must match the ones DisplayImageActivity reads; the Bitmap travels as
				// a Parcelable extra.
				intent.putExtra("imagename", theImage); // put image data in Intent
				intent.putExtra("imageadr", imageaddr);
				intent.putExtra("imageid", imageId);
				
				startActivity(intent);
			}		
		});

		return rootview;

	}
	
	
}
