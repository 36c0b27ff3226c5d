/*
 * Reconciles stored preset messages for the current clinic with a new list inside one transaction.
 * Local messages whose presetMessageId is absent from the new list are marked archived and saved,
 * then every message in the new list is marked unarchived and saved. The clinic id comes from a
 * stored preference rather than a constructor argument.
 */
package com.talsadex.therapist.operation;

import android.content.Context;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.manager.PreferenceManager;
import com.talsadex.therapist.model.PresetMessage;
import com.talsadex.therapist.repository.PresetMessageRepository;
import com.talsadex.therapist.repository.common.SQLiteImplementation;

import java.util.List;

public class SavePresetMessagesOperation extends Operation<Void> {

    private Context context;
    private PresetMessageRepository presetMessageRepository;
    private List<PresetMessage> presetMessageList;

    public SavePresetMessagesOperation(Context context, PresetMessageRepository presetMessageRepository
            , List<PresetMessage> presetMessageList) {
        this.context = context;
        this.presetMessageRepository = presetMessageRepository;
        this.presetMessageList = presetMessageList;
    }

    @Override
    public Void performOperation() {

        SQLiteImplementation sqLiteImplementation = IHHTherapistApplication.getSqLiteImplementation();

        sqLiteImplementation.beginTransaction();
        try {
        boolean isExist = false;
        // The clinic is read from the preference key at run time, so the local set follows
        // whichever clinic is current when this runs.
        List<PresetMessage> sortedPresetMessagee = presetMessageRepository.getLocalPresetMessages(PreferenceManager.getInstance().getValueForKey(context, "IHH_Therapist_Current_Clinic"));

        // Archive local preset messages that are no longer in the new list
        for (PresetMessage presetMessage : sortedPresetMessagee) {
            // isExist is true until an id match is found, so true means the local message is
            // missing from the new list. Example: local X and Y with new Y archives X and saves Y
            // unarchived.
            isExist = true;
            for (int j = 0; j < presetMessageList.size(); j++) {
                if (presetMessageList.get(j).getPresetMessageId().equals(presetMessage.getPresetMessageId())) {
                    isExist = false;
                    break;
                }
            }
            if (isExist) {
                presetMessage.setArchived(true);
                presetMessageRepository.savePresetMessage(presetMessage);
            }
        }

        for (int i = 0; i < presetMessageList.size(); i++) {
            // Setting archived to false revives a message archived earlier if it arrives again.
            presetMessageList.get(i).setArchived(false);
            presetMessageRepository.savePresetMessage(presetMessageList.get(i));
        }

        } finally {
            // endTransaction runs in finally so the transaction is ended whether or not archiving
            // or saving throws.
            sqLiteImplementation.endTransaction();
        }


        return null;
    }
}
