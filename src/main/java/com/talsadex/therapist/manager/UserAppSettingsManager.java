/*
 * Holds one user's app preferences as a UserSetting object, loaded from and saved as JSON in a
 * private SharedPreferences file keyed by user id, with a lazy singleton, reset and reload by user
 * id, and epoch-millisecond Date adapters. It also builds the data for a settings screen.
 * getSettings assembles titled SettingItem groups, each a list of SettingsDetail rows whose
 * numeric type, value and identifier codes getSettingsDetail fills. Setters change the in-memory
 * object and rewrite the whole JSON, and readers consult memory only.
 */
package com.talsadex.therapist.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.R;
import com.talsadex.therapist.model.SettingItem;
import com.talsadex.therapist.model.SettingsDetail;
import com.talsadex.therapist.model.UserSetting;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

public class UserAppSettingsManager {

	public final static String DEBUG_TAG = "UserAppSettingsManager";
	private Context context = null;
	private String currentUserId = null;
	/**
	 * Assigned on both paths of readCurrentUserSettings; the readers and setters dereference it
	 * without a check, so getSharedInstance or initUserSettings must run first.
	 */
	private UserSetting currentUserSetting = null;
	private static UserAppSettingsManager userAppSettingsManager = null;
	
	private UserAppSettingsManager() {}
	
	/**
	 * Get current instance
	 * 
	 * @return UserAppSettingsManager
	 */
	public static UserAppSettingsManager getSharedInstance()
	{    
	    // Context and user id must be set before readCurrentUserSettings, which needs both to open
	    // the file and build the key.
	    if (userAppSettingsManager == null) 
	    {
	    	userAppSettingsManager = new UserAppSettingsManager();
	    	userAppSettingsManager.context = IHHTherapistApplication.getAppContext();
	        userAppSettingsManager.currentUserId = UserSessionManager.getSharedUserSessionManager().getPersonId();
	        userAppSettingsManager.readCurrentUserSettings();
	    }		
	    
		return userAppSettingsManager;
	}
	
	public static void resetManager()
	{
		userAppSettingsManager = null;
	}
	
	public void initUserSettings(String userId) 
	{
		// Replaces the in-memory settings with the new user's stored ones; the previous user's
		// changes were already saved by each setter.
		this.currentUserId = userId;
		this.readCurrentUserSettings();
	}
	
	private void readCurrentUserSettings() 
	{
		// For user id 42 the key is IHH_Therapist_user_application_setting_42, kept in a separate
		// preferences file from the usage data.
		final String userSettingKey = "IHH_Therapist_user_application_setting_" + this.currentUserId;

		GsonBuilder gsonBuilder = new GsonBuilder();

		gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
			@Override
			public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException 
			{
				return new Date(json.getAsJsonPrimitive().getAsLong());
			}
		});

		Gson gson = gsonBuilder.create();
		// A missing key yields the empty default and so a fresh UserSetting for this user.
		String userSettingStr = context.getSharedPreferences("IHH_Therapist_User_Settings", Context.MODE_PRIVATE).getString(userSettingKey, "");
		if(userSettingStr != null && !userSettingStr.equals("")) {
			currentUserSetting = gson.fromJson(userSettingStr, UserSetting.class);
		}
		else {
			//Initialize settings
			currentUserSetting = new UserSetting(this.currentUserId);
		}
	}
	
	private void saveCurrentUserSettings() 
	{
		final String userSettingKey = "IHH_Therapist_user_application_setting_" + this.currentUserId;

		SharedPreferences prefs = context.getSharedPreferences("IHH_Therapist_User_Settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		GsonBuilder gsonBuilder = new GsonBuilder();
		
		gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
			@Override
			public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException 
			{
				return new Date(json.getAsJsonPrimitive().getAsLong());
			}
		});
		
		// Writes Dates as millisecond numbers so readCurrentUserSettings can parse them back with
		// its deserializer.
		gsonBuilder.registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
			
			@Override
			public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context)
			{
				return new JsonPrimitive(src.getTime());
			}
		});
		
		Gson gson = gsonBuilder.create();
		String usageDataStr = gson.toJson(currentUserSetting);
		editor.putString(userSettingKey, usageDataStr);
		// Synchronous write; the whole settings object is stored again on each change.
		editor.commit();
	}
	
	/**
	 * Builds three groups in fixed order: fast private wizard, hide paper-only patients, and
	 * account. Toggle rows carry value 1 when the stored flag is on, else 0. The context parameter
	 * here shadows the field for string lookups, while getVersion uses the field.
	 */
	public ArrayList<SettingItem> getSettings(Context context){
		
		ArrayList<SettingItem> list = new ArrayList<SettingItem>();

		
		ArrayList<SettingsDetail> detailList = null;
		SettingsDetail detail = new SettingsDetail();
		
		
		//Fast Private Wizard
		detailList = new ArrayList<SettingsDetail>();
		// Toggle row with type 1 and identifier 1; the description resource is formatted with
		// activities as its argument.
		detailList.add(getSettingsDetail(context.getString(R.string.settings_text_fast_private_wizard),1,
				fastPrivateWizardEnabled()?1:0, 
				1, 
				context.getString(R.string.settings_description_fast_private_wizard,"activities")));
		// Second row of the group, with empty name and text, type 2 and identifier 2; the fast
		// wizard and paper-only groups each add one.
		detailList.add(getSettingsDetail("",2,0, 2,""));
		list.add(getSettings(detailList, context.getString(R.string.settings_text_fast_private_wizard)));

		//hidePaperOnlyPatients
		detailList = new ArrayList<SettingsDetail>();
		// Same toggle shape as the wizard row, but identifier 3 marks the paper-only-patients
		// switch.
		detailList.add(getSettingsDetail(context.getString(R.string.settings_text_hide_paper_only_patients),1,
				hidePaperOnlyPatientsEnabled()?1:0, 
				3, 
				context.getString(R.string.settings_description_hide_paper_patients)));
		detailList.add(getSettingsDetail("",2,0, 2,""));
		list.add(getSettings(detailList, context.getString(R.string.settings_text_hide_paper_only_patients)));
		
		//Add Account
		detailList = new ArrayList<SettingsDetail>();
		detailList.add(getSettingsDetail(context.getString(R.string.settings_text_sign_out),0,0, 0,""));
		detailList.add(getSettingsDetail("",3,0, 4,
				      this.getVersion() + "\n" + context.getString(R.string.about_text_rate_copyright) + "\n"
						+ context.getString(R.string.about_text_all_rights_reserved)));
		list.add(getSettings(detailList,context.getString(R.string.settings_text_account)));
		
		detailList = new ArrayList<SettingsDetail>();

		return list;
	}
	
	private String getVersion()
	{
		// Produces the version label, versionName, then the build label and versionCode in
		// parentheses, e.g. name 2.1 and code 57 give the label, 2.1, and 57 in brackets; returns
		// empty if the package lookup throws.
		PackageManager manager = context.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			String currentVersion = info.versionName;
			return context.getResources().getString(R.string.about_text_rate_version) + " " + currentVersion
					+ " (" + context.getResources().getString(R.string.about_text_build) + " "
					+ info.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "";
	}

	
	public boolean fastPrivateWizardEnabled()
	{
		// Read by getSettings to set the toggle row's value to 1 or 0.
		return (currentUserSetting.isFastPrivateWizard());
	}
	
	public boolean hidePaperOnlyPatientsEnabled()
	{
		return (currentUserSetting.isHidePaperOnlyPatients());
	}
	
	public boolean shouldStaySignedInEnabled()
	{
		// Returns true without consulting currentUserSetting.
		return true;
	}
	
	/***
	 * Framer the SettingDetail Objects
	 * 
	 * @param name
	 * @param type
	 * @param value
	 * @param identifier
	 * @param desc
	 * @return SettingsDetail
	 */
	private SettingsDetail getSettingsDetail(String name, int type,int value, int identifer, String desc){
		// Copies the five arguments into a new SettingsDetail; the meaning of the integer codes is
		// decided by whatever reads the rows.
		SettingsDetail object = new SettingsDetail();
		object.setType(type);
		object.setName(name);
		object.setValue(value);
		object.setIdentifier(identifer);
		object.setDescription(desc);
		return object;
	}
	
	/**
	 * Frame the Settings Object
	 * 
	 * @param list
	 * @param name
	 * @return SettingItem
	 */
	private SettingItem getSettings(ArrayList<SettingsDetail> list, String name){
		// Wraps one group's rows with its title; the list is stored as passed.
		SettingItem object = new SettingItem();
		object.setSettingsDetail(list);
		object.setTitle(name);
		return object;
	}
	
	public void setBackgroundMusicEnabled(boolean enabled)
	{
		// Updates memory, then persists, like the other setters in this class.
		currentUserSetting.setBackgroundMusicEnabled(enabled);
		saveCurrentUserSettings();
	}
	
	public boolean backgroundMusicEnabled()
	{
		return (currentUserSetting.isBackgroundMusicEnabled());
	}
	
	public boolean soundEffectsEnabled()
	{
		return ( currentUserSetting.isSoundEffects());
	}
	
	public void setFastPrivateWizard(boolean enabled)
	{
		currentUserSetting.setFastPrivateWizard(enabled);
		saveCurrentUserSettings();
	}
	
	public void setHidePaperOnlyPatients(boolean enabled)
	{
		currentUserSetting.setHidePaperOnlyPatients(enabled);
		saveCurrentUserSettings();
	}
	
}
