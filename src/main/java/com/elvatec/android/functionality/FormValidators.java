package com.elvatec.android.functionality;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Field checks for the sign-in, sign-up, profile, address and buy forms, plus the time texts the
 * lists show. A null value is never valid.
 */
public class FormValidators {

	// Letters, digits, underscore and hyphen, 3 to 30 of them.
	private static final Pattern USERNAME = Pattern.compile("^[a-zA-Z0-9_-]{3,30}$");
	// At least 6 of the characters the sign-up error names.
	private static final Pattern PASSWORD = Pattern.compile("^[a-zA-Z0-9!@#$%^*]{6,}$");
	// A 10-digit mobile number.
	private static final Pattern PHONE = Pattern.compile("^[0-9]{10}$");
	// Letters, with single spaces between words.
	private static final Pattern NAME = Pattern.compile("^\\p{L}+( \\p{L}+)*$");
	// A 6-digit Indian PIN code; none starts with 0.
	private static final Pattern ZIPCODE = Pattern.compile("^[1-9][0-9]{5}$");

	public static boolean isValidUsername(String username) {
		return username != null && USERNAME.matcher(username).matches();
	}

	public static boolean isValidPassword(String password) {
		return password != null && PASSWORD.matcher(password).matches();
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	public static boolean isValidPhone(String phone) {
		return phone != null && PHONE.matcher(phone.trim()).matches();
	}

	public static boolean isValidName(String name) {
		return name != null && NAME.matcher(name.trim()).matches();
	}

	/**
	 * Age is optional on the profile: "" (sent as "0") and "0" mean not given. Otherwise it must be
	 * a whole number from 1 to 120.
	 */
	public static boolean isValidAge(String age) {
		if (age == null) {
			return false;
		}
		String value = age.trim();
		if (value.equals("")) {
			return true;
		}
		if (!value.matches("^[0-9]{1,3}$")) {
			return false;
		}
		return Integer.parseInt(value) <= 120;
	}

	public static boolean isValidZipcode(String zipcode) {
		return zipcode != null && ZIPCODE.matcher(zipcode.trim()).matches();
	}

	/**
	 * The first device account whose name is an e-mail address, or "" when there is none or the
	 * accounts cannot be read.
	 */
	public static String getEmail(Context context) {
		try {
			Account[] accounts = AccountManager.get(context).getAccounts();
			for (Account account : accounts) {
				if (isValidEmail(account.name)) {
					return account.name;
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * How long ago a time in seconds since the epoch was, e.g. "just now", "5 min ago",
	 * "3 hours ago", "2 days ago". A time in the future reads "just now".
	 */
	public static String getTimeStamp(long timestamp) {
		long seconds = System.currentTimeMillis() / 1000 - timestamp;
		if (seconds < 60) {
			return "just now";
		}
		long minutes = seconds / 60;
		if (minutes < 60) {
			return minutes + " min ago";
		}
		long hours = minutes / 60;
		if (hours < 24) {
			return hours + (hours == 1 ? " hour ago" : " hours ago");
		}
		long days = hours / 24;
		if (days < 30) {
			return days + (days == 1 ? " day ago" : " days ago");
		}
		if (days < 365) {
			long months = days / 30;
			return months + (months == 1 ? " month ago" : " months ago");
		}
		long years = days / 365;
		return years + (years == 1 ? " year ago" : " years ago");
	}

	/**
	 * Formats a time in seconds since the epoch with a SimpleDateFormat pattern in the device's
	 * locale and time zone, e.g. "dd-MMM-yyyy" gives "14-Nov-2023".
	 */
	public static String getDate(long timestamp, String format) {
		SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
		return formatter.format(new Date(timestamp * 1000));
	}

}
