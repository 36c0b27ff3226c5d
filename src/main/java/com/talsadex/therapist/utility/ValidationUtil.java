package com.talsadex.therapist.utility;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Utility class to validate input
 */
public final class ValidationUtil {
	

	private ValidationUtil() {
		
		// prevent instantiation
	}

	/**
	 * Validates username and password
	 * 
	 * @param username The username
	 * @param password The password
	 * @return true if valid
	 */
	public static boolean credentialsAreNotEmpty(String username, String password) {
		// TextUtils.isEmpty treats both null and "" as empty, so whitespace-only values still
		// pass.
		return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
	}

	/**
	 * Validates the email address
	 * 
	 * @param email The email address to be validated
	 * @return true if valid
	 */
	public static boolean emailIsValid(String email) {
		// Android framework provides a pattern to match email address.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}


	/**
	 * Validate Web Url
	 * @param url The url address to be validated
	 * @return true if valid
	 */
	public static Boolean isValidUrl(String url)
	{
		// Android framework provides a pattern to match web urls.
        return Patterns.WEB_URL.matcher(url).matches();

	}
}
