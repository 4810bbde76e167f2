/*
 * Mutable record holding an integer id, a name string and image bytes, with constructors for
 * different mixes of these. The image array is stored by reference, so caller and record share it.
 * Instore reads the id, name and image; the submit screen builds records from a description string
 * and PNG bytes.
 */
package com.example.sqlite;

public class Contact {

	// private variables
	int _id;
	String _name;
	byte[] _image;
	String _category;
	String _prize;

	// Constructor
	public Contact() {

	}

	public Contact(int id, String name, byte[] image) {
		this._id = id;
		this._name = name;
		this._image = image;
	}

	public Contact(String name, byte[] image) {
		this._name = name;
		this._image = image;
	}

	// constructor
	public Contact(int keyId) {
		this._id = keyId;

	}

	// getting ID
	public int getID() {
		return this._id;
	}

	// setting id
	public void setID(int id) {
		this._id = id;
	}

	// getting name
	public String getName() {
		return this._name;
	}

	// setting name
	public void setName(String name) {
		this._name = name;
	}

	// getting image
	public byte[] getImage() {
		return this._image;
	}

	// setting image
	public void setImage(byte[] image) {
		this._image = image;
	}

}
