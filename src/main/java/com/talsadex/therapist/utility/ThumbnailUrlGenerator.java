/*
 * Builds media and API URLs by string concatenation. Several methods append the current session id
 * from the shared UserSessionManager, and several pass the result through
 * Common.getRedirectQueryParamUrl. The ForPicasso and WithoutSessionId variants build the same
 * paths but leave out the session id. generateMessageContentUrl reuses one static StringBuilder
 * that it resets on each call, so its calls must not run at the same time.
 */
package com.talsadex.therapist.utility;

import android.content.Context;

import com.talsadex.therapist.manager.ClinicManager;
import com.talsadex.therapist.manager.UserSessionManager;

public final class ThumbnailUrlGenerator {

	private static StringBuilder builder = new StringBuilder();
	
	private static final String MESSAGE_CONTENT_URL = Constants.BASE_MEDIA_URL + "/clinics/{clinicId}/episodes/{episodeId}/messages/{messageId}/media/{name}";
	
	/**
	* Generates a url for given url
	* @param url The url instance
	* @return redirect url
	*/
	public static String generateUrl(String url) {
		
		if (url == null ) {
			return "";
		}
		
		// The bare string "https:" is returned as it is instead of being rewritten.
		if(url.equals("https:")) {
			return url;
		}
		
		String sessionId = UserSessionManager.getSharedUserSessionManager().getSessionId();
		String queryIndex = "sessionId=";
		
		// Everything after "sessionId=" is cut off, including any later parameters. For example,
		// "a?sessionId=old&x=1" gives 2+10=12, which keeps "a?sessionId=" and drops "old&x=1". If
		// the key is missing, indexOf returns -1, so the cut lands at 9 and only the first nine
		// characters are kept.
		int querySessionIdx = url.indexOf(queryIndex) + queryIndex.length();
		
		// replace the session id param in url with latest one.
		String validUrl =  url.substring(0, querySessionIdx) + sessionId;
		
		return Common.getRedirectQueryParamUrl(validUrl);
	}
	
	
	/**
	* Generates a redirect url for Picasso without a session id.
	* @param url The url instance
	* @return redirect url
	*/
	public static String generateUrlForPicasso(String url) {
		
		if (url == null) {
			return "";
		}
		
		if(url.equals("https:")) {
			return url;
		}
		
		return Common.getRedirectQueryParamUrl(url);
	}
	
	/**
	 * Generates url for patient media in messages 
	 */
	public static String generateMessageContentUrl(Context context, String messageId, String episodeId, String name) {
		
		ClinicManager clinicManager = new ClinicManager(context);
		builder.setLength(0);
		builder.append(MESSAGE_CONTENT_URL);
		// The builder still equals the template at this point, so the template's own indices are
		// valid here. Each later step fills the first remaining brace pair, so values go in left
		// to right: clinic, episode, message, name. A value that itself contains a brace would be
		// matched by the next step.
		builder.replace(MESSAGE_CONTENT_URL.indexOf("{"), MESSAGE_CONTENT_URL.indexOf("}")+1, clinicManager.getCurrentClinicId());
		builder.replace(builder.indexOf("{"), builder.indexOf("}")+1, episodeId);
		builder.replace(builder.indexOf("{"), builder.indexOf("}")+1, messageId);
		builder.replace(builder.indexOf("{"), builder.indexOf("}")+1, name);
		// The session id and redirect flag are appended directly here, not added through Common.
		builder.append("?sessionId=");
		builder.append(UserSessionManager.getSharedUserSessionManager().getSessionId());
		builder.append("&redirect=true");
		return builder.toString();
	}

	/**
	 * Generates url for API calls
	 */
	public static String generateWebServiceUrl(String url) {
		// The suffix and the path are joined with no separator, so the caller supplies any slash.
		return Constants.getAPISuffix() + url;
	}
	
	/**
	 * Generates url for exercise media files using API
	 * @param url The url instance
	 * @param id The exercise id
	 * @param fileName The file name
	 * @return media url
	 */
	public static String generateMediaUrl(String url, String id, String fileName){
		
		// This local builder shadows the static one, so this method and the two below it never
		// touch the shared buffer.
		StringBuilder builder = new StringBuilder(url);
		builder.append("/exercises/");
		builder.append(id);
		builder.append("/media/");
		builder.append(fileName);
		builder.append("?");
		builder.append("sessionId=");
		builder.append(UserSessionManager.getSharedUserSessionManager().getSessionId());
		
		String generateUrl =  builder.toString();
		String redirectUrl = Common.getRedirectQueryParamUrl(generateUrl);
		return  redirectUrl;
		
	}
	
	public static String generateMediaUrlForPicasso(String url, String id, String fileName){
		
		StringBuilder builder = new StringBuilder(url);
		builder.append("/exercises/");
		builder.append(id);
		builder.append("/media/");
		builder.append(fileName);
		
		String generateUrl =  builder.toString();
		String redirectUrl = Common.getRedirectQueryParamUrl(generateUrl);
		return  redirectUrl;
		
	}
	
	public static String generateExerciseMediaUrlWithoutSessionId(String url, String id, String fileName){
		
		StringBuilder builder = new StringBuilder(url);
		builder.append("/exercises/");
		builder.append(id);
		builder.append("/media/");
		builder.append(fileName);
		
		String generateUrl =  builder.toString();
		return  generateUrl;
		
	}
	
	public static final String generateExerciseThumbnailUrl(String url, String fileName) {
		// A slash is inserted between the base URL and the API suffix only when the base does not
		// already contain "com/". A base ending in "com" gets one, while one ending in "com/" does
		// not.
		return Common.getRedirectQueryParamUrl(Constants.getBaseUrl() + (Constants.getBaseUrl().contains("com/") ? "" : "/") + Constants.getAPISuffix() + "/exercises/" + url + "/media/" + fileName + "?sessionId=" + UserSessionManager.getSharedUserSessionManager().getSessionId());
	}
	
	public static final String generateExerciseThumbnailUrlForPicasso(String url, String fileName) {
		return Common.getRedirectQueryParamUrl(Constants.getBaseUrl() + (Constants.getBaseUrl().contains("com/") ? "" : "/") + Constants.getAPISuffix() + "/exercises/" + url + "/media/" + fileName);
	}
}
