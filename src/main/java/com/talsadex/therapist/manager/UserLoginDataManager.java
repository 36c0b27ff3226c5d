package com.talsadex.therapist.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsadex.therapist.IHHTherapistApplication;

/**
 * Keeps what the last sign-in said about the user's session: its type ("restricted" means the
 * password must be changed first). It is stored per user in the "IHH_Therapist_User_Login_Data"
 * preferences file, so setIsRestricted and getSessionType read and write the same value.
 */
public class UserLoginDataManager {

	private static final String PREFS_NAME = "IHH_Therapist_User_Login_Data";
	private static final String SESSION_TYPE_KEY = "IHH_Therapist_session_type_";
	private Context context = null;
	private String currentUserId = null;
	private static UserLoginDataManager userLoginDataManager = null;

	private UserLoginDataManager() {}

	/**
	 * The first call binds the instance to the session's current person id.
	 */
	public static UserLoginDataManager getSharedInstance()
	{
		if (userLoginDataManager == null)
		{
			userLoginDataManager = new UserLoginDataManager();
			userLoginDataManager.context = IHHTherapistApplication.getAppContext();
			userLoginDataManager.currentUserId = UserSessionManager.getSharedUserSessionManager().getPersonId();
		}
		return userLoginDataManager;
	}

	public void initUserLoginData(String userId)
	{
		this.currentUserId = userId;
	}

	/**
	 * Stores the session type given by the server, e.g. "restricted"; null clears it.
	 */
	public void setIsRestricted(String sessionType)
	{
		getPreferences().edit().putString(SESSION_TYPE_KEY + currentUserId, sessionType).commit();
	}

	/**
	 * @return the stored session type, or null when none was given
	 */
	public String getSessionType()
	{
		return getPreferences().getString(SESSION_TYPE_KEY + currentUserId, null);
	}

	private SharedPreferences getPreferences()
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
