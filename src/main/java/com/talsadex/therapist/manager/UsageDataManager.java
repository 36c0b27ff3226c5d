/*
 * Keeps one user's usage state as a UsageData object in memory and mirrors it as JSON in a private
 * SharedPreferences file. That state covers tip flags, sort and filter choices, fetch flags,
 * message resumes and timestamps. getSharedInstance lazily builds a singleton and reads the stored
 * JSON for the session's person id, and initUsageData rereads it for another user id. Getters
 * consult only the in-memory object, while each setter, add and clear method changes it and then
 * calls saveUsageData, which rewrites the whole JSON string under the per-user key. Dates travel
 * as epoch-millisecond numbers through custom Gson adapters.
 */
package com.talsadex.therapist.manager;

import android.content.Context;
import android.content.SharedPreferences;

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
import com.talsadex.therapist.model.MessageResume;
import com.talsadex.therapist.model.UsageData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

public class UsageDataManager {

	/**
	 * Application context taken from IHHTherapistApplication, used only to open the preferences
	 * file, so holding it in a static singleton does not pin an activity.
	 */
	private Context context = null;
	/**
	 * Suffix of the preferences key; changing it points every later read and save at a different
	 * stored record.
	 */
	private String currentUserId = null;
	/**
	 * readUsageData assigns this on both of its paths, parsed or freshly created, and every getter
	 * and setter dereferences it without a null check, so a read must have run before any other
	 * call.
	 */
	private UsageData currentUsageData = null;
	/**
	 * Built lazily by getSharedInstance; resetManager drops it so the next call rebuilds it with
	 * whatever person id the session then reports.
	 */
	private static UsageDataManager usageDataManager = null;
	
	private UsageDataManager() {}
	
	/**
	 * Get current instance
	 * 
	 * @return UsageDataManager
	 */
	public static UsageDataManager getSharedInstance()
	{    
	    // Context and user id must be assigned before readUsageData, because that method opens the
	    // preferences through context and builds the key from currentUserId.
	    if (usageDataManager == null) 
	    {
	   		usageDataManager = new UsageDataManager();
	   		usageDataManager.context = IHHTherapistApplication.getAppContext();
	        usageDataManager.currentUserId = UserSessionManager.getSharedUserSessionManager().getPersonId();
	        usageDataManager.readUsageData();
	    }		
	    
		return usageDataManager;
	}
	
	public static void resetManager()
	{
		// Only forgets the instance: nothing is saved or removed here, so the user's stored JSON
		// stays in preferences and is read back by the next getSharedInstance.
		usageDataManager = null;
	}
	
	public void initUsageData(String userId) 
	{
		// Switches user on the live singleton; the previous user's data needs no save first
		// because every mutator in this class already saved it.
		this.currentUserId = userId;
        this.readUsageData();
	}
	
	private void readUsageData() 
	{
		// For user id 42 the key is IHH_Therapist_user_usage_data_42; Java string concatenation
		// turns a null id into the suffix null, so all id-less reads share one key.
		final String usageDataKey = "IHH_Therapist_user_usage_data_" + this.currentUserId;

		GsonBuilder gsonBuilder = new GsonBuilder();

		// Reads a JSON number as milliseconds since the epoch, the same form saveUsageData writes,
		// e.g. 1000 becomes one second after the epoch.
		gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
			@Override
			public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException 
			{
				return new Date(json.getAsJsonPrimitive().getAsLong());
			}
		});

		Gson gson = gsonBuilder.create();
		// The empty-string default makes a missing key fall into the else branch below, which
		// creates fresh usage data for this user.
		String usageDataStr = context.getSharedPreferences("IHH_Therapist_Usage_Data", Context.MODE_PRIVATE).getString(usageDataKey, "");
		if(usageDataStr != null && !usageDataStr.equals("")) {
			// Gson fills fields from the JSON, so fields absent from an older stored string keep
			// whatever Gson gives them rather than the UsageData constructor's values.
			currentUsageData = gson.fromJson(usageDataStr, UsageData.class);
		}
		else {
			//Initialize usage
			currentUsageData = new UsageData(this.currentUserId);
		}
	}
	
	public String getMessageResume(String therapistId, String patientId)
	{
		return currentUsageData.getMessageResume(therapistId, patientId);
	}
	
	public void addMessageResume(MessageResume messageResume)
	{
		// Storage and any merging of resumes are left to UsageData; the save right after makes the
		// addition survive a restart.
		currentUsageData.addMessageResume(messageResume);
		saveUsageData();
	}
	
	private void saveUsageData() 
	{
		// Must match the key built in readUsageData, or saved data would never be read back.
		final String usageDataKey = "IHH_Therapist_user_usage_data_" + this.currentUserId;

		SharedPreferences prefs = context.getSharedPreferences("IHH_Therapist_Usage_Data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		GsonBuilder gsonBuilder = new GsonBuilder();
		
		// Registered for symmetry with readUsageData; toJson uses only the serializer registered
		// below.
		gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
			@Override
			public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException 
			{
				return new Date(json.getAsJsonPrimitive().getAsLong());
			}
		});
		
		// Writes each Date as a bare millisecond number instead of Gson's default date text, which
		// is the only form the deserializer above can parse back.
		gsonBuilder.registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
			
			@Override
			public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context)
			{
				return new JsonPrimitive(src.getTime());
			}
		});

		
		Gson gson = gsonBuilder.create();
		// Serializes the entire object on every change, so a single flag update rewrites all
		// stored usage data for this user.
		String usageDataStr = gson.toJson(currentUsageData);
		editor.putString(usageDataKey, usageDataStr);
		// commit writes to storage synchronously before returning, so the change is on disk when
		// the calling setter returns.
		editor.commit();
	}
	
	public boolean isMessageTipsShown()
	{
		return currentUsageData.isMessageTipsShown();
	}

	public boolean isAudioRecordedTipsShown()
	{
		return currentUsageData.isAudioRecordedTipsShown();
	}
	
	public void setIsAudioRecordedTipsShown(boolean showTips)
	{
		// Like every setter below, updates memory first and then persists at once; no batching
		// exists, so several setters in a row each cause a full write.
		currentUsageData.setIsAudioRecordedTipsShown(showTips);
		saveUsageData();
	}
	

	public void setIsMessageTipsShown(boolean showTips)
	{
		currentUsageData.setIsMessageTipsShown(showTips);
		saveUsageData();
	}
	
	public String getExerciseSortOption()
	{
		return currentUsageData.getExerciseSortOption();
	}
	
	public void setExerciseSortOption(String sortOption)
	{
		currentUsageData.setExerciseSortOption(sortOption);
		saveUsageData();
	}

	public String getResourceSortOption()
	{
		return currentUsageData.getResourceSortOption();
	}
	
	public void setResourceSortOption(String sortOption)
	{
		currentUsageData.setResourceSortOption(sortOption);
		saveUsageData();
	}
	
	public String getEpisodeChooserSortOption()
	{
		return currentUsageData.getEpisodeChooserSortOption();
	}
	
	/**
	 * Despite the shorter name, writes the episode chooser sort option read by
	 * getEpisodeChooserSortOption.
	 */
	public void setEpisodeChooserOption(String sortOption)
	{
		currentUsageData.setEpisodeChooserSortOption(sortOption);
		saveUsageData();
	}
	
	public String getEpisodeSortOption()
	{
		return currentUsageData.getEpisodeSortOption();
	}
	
	public String getEpisodeFilterOption()
	{
		return currentUsageData.getEpisodeFilterOption();
	}
	
	public String getEpisodeCareGroupOption()
	{
		return currentUsageData.getEpisodeCareGroupOption();
	}
	
	public void setEpisodeSortOption(String sortOption)
	{
		currentUsageData.setEpisodeSortOption( sortOption);
		saveUsageData();
	}
	
	public void setEpisodeFilterOption(String filterOption)
	{
		currentUsageData.setEpisodeFilterOption( filterOption);
		saveUsageData();
	}
	
	public void setEpisodeCareGroupOption(String cgOption)
	{
		currentUsageData.setEpisodeCareGroupOption( cgOption);
		saveUsageData();
	}
	
	public boolean isPatientDataFetched()
	{
		return currentUsageData.isPatientDataFetched();
	}
	
	public void setPatientDataFetched(boolean fetched)
	{
		currentUsageData.setPatientDataFetched(fetched);
		saveUsageData();
	}
	
	public boolean isNewMsgsDataFetched()
	{
		return currentUsageData.isNewMsgsDataFetched();
	}
	
	public void setNewMsgsDataFetched(boolean fetched)
	{
		currentUsageData.setNewMsgsDataFetched(fetched);
		saveUsageData();
	}
	
	public boolean isStatsTipsShown()
	{
		return currentUsageData.isStatsTipsShown();
	}
	
	public void setStatsTipsShown(boolean showTips)
	{
		currentUsageData.setStatsTipsShown(showTips);
		saveUsageData();
	}
	
	public boolean isHomeAllTabsTipShown()
	{
		return currentUsageData.isHomeAllTabsTipShown();
	}
	
	public void setHomeAllTabsTipShown(boolean showTips)
	{
		currentUsageData.setHomeAllTabsTipShown(showTips);
		saveUsageData();
	}
	
	public boolean isHomePatientTabTipShown()
	{
		return currentUsageData.isHomePatientTabTipShown();
	}
	
	public void setHomePatientTabTipShown(boolean showTips)
	{
		currentUsageData.setHomePatientTabTipShown(showTips);
		saveUsageData();
	}
	
	public boolean isHomeExercisesTabTipShown()
	{
		return currentUsageData.isHomeExercisesTabTipShown();
	}
	
	public void setHomeExercisesTabTipShown(boolean showTips)
	{
		currentUsageData.setHomeExercisesTabTipShown(showTips);
		saveUsageData();
	}
	
	public boolean isWizardNameTipShown()
	{
		return currentUsageData.isWizardNameTipShown();
	}
	
	public void setWizardNameTipShown(boolean showTips)
	{
		currentUsageData.setWizardNameTipShown(showTips);
		saveUsageData();
	}
	
	public boolean isWizardVideoTipShown()
	{
		return currentUsageData.isWizardVideoTipShown();
	}
	
	public void setWizardVideoTipShown(boolean showTips)
	{
		currentUsageData.setWizardVideoTipShown(showTips);
		saveUsageData();
	}
	
	public boolean isWizardAddStillsTipShown()
	{
		return currentUsageData.isWizardAddStillsTipShown();
	}
	
	public void setWizardAddStillsTipShown(boolean showTips)
	{
		currentUsageData.setWizardAddStillsTipShown(showTips);
		saveUsageData();
	}
	
	public boolean isWizardSelectStillsTipShown()
	{
		return currentUsageData.isWizardSelectStillsTipShown();
	}
	
	public void setWizardSelectStillsTipShown(boolean showTips)
	{
		currentUsageData.setWizardSelectStillsTipShown(showTips);
		saveUsageData();
	}
	
	public boolean isWizardInstructionsTipShown()
	{
		return currentUsageData.isWizardInstructionsTipShown();
	}
	
	public void setWizardInstructionsTipShown(boolean showTips)
	{
		currentUsageData.setWizardInstructionsTipShown(showTips);
		saveUsageData();
	}
	
	
	public boolean isWizardAnnouncementTipShown()
	{
		return currentUsageData.isWizardAnnouncementTipShown();
	}
	
	public void setWizardAnnouncementTipShown(boolean showTips)
	{
		currentUsageData.setWizardAnnouncementTipShown(showTips);
		saveUsageData();
	}
	
	public boolean isProfilePictureAlertShown()
	{
		return currentUsageData.isProfilePictureAlertShown();
	}
	
	public void setProfilePictureAlertShown(boolean showTips)
	{
		currentUsageData.setProfilePictureAlertShown(showTips);
		saveUsageData();
	}
	
	public String getCurrentClinicId()
	{
		return currentUsageData.getCurrentClinicId();
	}
	
	public void setCurrentClinicId(String currentClinicId)
	{
		currentUsageData.setCurrentClinicId(currentClinicId);
		saveUsageData();
	}
	
	public String getCurrentTherapistId()
	{
		return currentUsageData.getCurrentTherapistId();
	}
	
	public void setCurrentTherapistId(String currentTherapistId)
	{
		currentUsageData.setCurrentTherapistId(currentTherapistId);
		saveUsageData();
	}

	public UsageData.SelectedTab getSelectedTab()
	{
		return currentUsageData.getSelectedTab();
	}

	public void setSelectedTab(UsageData.SelectedTab selectedTab)
	{
		currentUsageData.setSelectedTab(selectedTab);
		saveUsageData();
	}
	
	public UsageData.PatientEpisodeDetailSection getLastViewForEpisode()
	{
		return currentUsageData.getLastViewForEpisode();
	}
	
	public void setLastViewForEpisode(UsageData.PatientEpisodeDetailSection lastView)
	{
		currentUsageData.setLastViewForEpisode(lastView);
		saveUsageData();
	}
	
	public long getLastMsgsDownloadedDate()
	{
		return currentUsageData.getLastMsgsDownloadedDate();
	}
	
	/**
	 * Stored as a raw long timestamp, so no Date adapter is involved for this value.
	 */
	public void setLastMsgsDownloadedDate(long lastMsgsDownloadedTimeStamp)
	{
		currentUsageData.setLastMsgsDownloadedDate(lastMsgsDownloadedTimeStamp);
		saveUsageData();
	}
	
	public ArrayList<MessageResume> getMessageResumes()
	{
		return currentUsageData.getMessageResumes();
	}
	
	public void clearMessageResumes()
	{
		// Emptying happens in UsageData; the save makes the cleared state replace the stored
		// resumes too.
		currentUsageData.clearMessageResumes();
		saveUsageData();
	}
	
	public int getNewAlertCount()
	{
		return currentUsageData.getNewAlertCount();
	}
	
	public void setNewAlertCount(int count)
	{
		currentUsageData.setNewAlertCount(count);
		saveUsageData();
	}
	
	public long getAlertsLastViewedTime()
	{
		// The getter name differs from the UsageData method it forwards to; both refer to the same
		// last-alerts-viewed time.
		return currentUsageData.getLastAlertsViewedTime();
	}
	
	public void setAlertsLastViewedtime(long time)
	{
		currentUsageData.setLastAlertsViewedTime(time);
		saveUsageData();
	}
	
	public UsageData.GraphDurationType getLastGraphDurationtype()
	{
		return currentUsageData.getLastGraphDurationType();
	}
	
	public void setLastGraphDurationtype( UsageData.GraphDurationType type)
	{
		// The enum is written by Gson's default enum handling, by constant name, so renaming a
		// GraphDurationType constant makes older stored values unreadable.
		currentUsageData.setLastGraphDurationType(type);
		saveUsageData();
	}
	
	public String getExerciseFilterOption()
	{
		return currentUsageData.getExerciseFilterOption();
	}
	
	public void setExerciseFilterOption(String filterOption)
	{
		currentUsageData.setExerciseFilterOption(filterOption);
		saveUsageData();
	}
	
	public String getResourceFilterOption()
	{
		return currentUsageData.getResourceFilterOption();
	}
	
	public void setResourceFilterOption(String filterOption)
	{
		// Persisted with the rest of the object, like the exercise filter above.
		currentUsageData.setResourceFilterOption(filterOption);
		saveUsageData();
	}
	
}
