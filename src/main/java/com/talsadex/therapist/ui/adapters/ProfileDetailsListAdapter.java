/*
 * Backs a three-row profile list. Row 0 shows the person's username, editable first and last names
 * and profile picture. Rows 1 and 2 are the save and reset-password buttons. getView picks a
 * layout for each row type and reuses its view holder through the row's tag. Text watchers write
 * name edits straight into the held Person, and the save button copies those names into the
 * ProfileManager singleton before calling the delegate's saveProfile. Taps on the picture and on
 * the reset button are also passed on to the caller's delegate.
 */
package com.talsadex.therapist.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.ProfileManager;
import com.talsadex.therapist.manager.UserSessionManager;
import com.talsadex.therapist.model.Person;
import com.talsadex.therapist.utility.Constants;
import com.talsadex.therapist.utility.Fonts;
import com.talsadex.therapist.utility.ImageLoader;
import com.talsadex.therapist.utility.RoundRectCornerImageView;

public class ProfileDetailsListAdapter extends BaseAdapter{
    private Context context;
    /**
     * Row types returned by getItemViewType. They must stay within 0 to getViewTypeCount() minus
     * one, which is why they are 0 and 1.
     */
    private final int ROW_TYPE_USERDETAILS =0, ROW_TYPE_BUTTON = 1;
    private Person personObject;
    /**
     * Adapter positions of the two button rows. Both getView and the click listener compare
     * against them, so they must match getCount's layout of one details row followed by two button
     * rows.
     */
    private int saveButtonPosition = 1, resetButtonPosition = 2;
    private ProfileDetailsListAdapterDelegate adapterDelegate;
    /**
     * Holder of the most recently bound details row, shared across calls to getView. Only position
     * 0 has the details type, so there is only one such row.
     */
    private ViewHolderForUserDetails viewHolderForUserDetails;
    public static final String DEBUG_TAG = "ProfileManager";

    /**
     * @param profileDetailsListAdapterDelegate : Handles onClick actions of the buttons in adapter rows.
     */
    public ProfileDetailsListAdapter(Context context, Person person, ProfileDetailsListAdapterDelegate profileDetailsListAdapterDelegate) {
        this.adapterDelegate = profileDetailsListAdapterDelegate;
        this.context = context;
        // A null person leaves personObject unset. getView then skips filling the details row, and
        // the save button does nothing until setPersonObject supplies a person.
        if (person != null) {
            setPersonObject(person);
        }
    }

    /**
     * Replacing the person does not redraw the list by itself, so new values show only after the
     * rows are bound again.
     */
    public void setPersonObject(Person person){ this.personObject = person; }

    @Override
    public int getCount(){ return 3; /* 1 row of user info + 2 rows of buttons*/}

    @Override
    public Object getItem(int i) {
        // No item objects are exposed, because rows are built from personObject and fixed
        // positions.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the details row. Every other position, which under getCount means 1 and 2,
        // is a button row.
        if(position==0)
            return ROW_TYPE_USERDETAILS;
        else
            return ROW_TYPE_BUTTON;
    }
    @Override
    public int getViewTypeCount()
    {
        // With two types, ListView hands back only a convertView of the same type, so the getTag
        // casts in getView always find the matching holder class.
        return 2;
    }

    /**
     * This method populates the data in the list of profile details adapter.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Log.d(DEBUG_TAG, "profile cell for position:" + position);
        int rowType = getItemViewType(position);
        View row = convertView;

        switch(rowType) {
            case ROW_TYPE_USERDETAILS:
                // Initializing  UI tracker references for first row of the list view
                if(row == null) {
                    LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = layoutInflater.inflate(R.layout.profile_details_list_row_user_details, parent, false);

                    viewHolderForUserDetails = new ViewHolderForUserDetails();
                    viewHolderForUserDetails.profilePicImageView = (RoundRectCornerImageView)row.findViewById(R.id.profile_row_imageview_picture);
                    viewHolderForUserDetails.usernameTextView = (TextView)row.findViewById(R.id.profile_row_textview_username);
                    viewHolderForUserDetails.firstNameEditText = (EditText)row.findViewById(R.id.profile_row_edittext_firstname);
                    viewHolderForUserDetails.lastNameEditText = (EditText)row.findViewById(R.id.profile_row_edittext_lastname);
                    viewHolderForUserDetails.usernameTextViewLabel = (TextView)row.findViewById(R.id.profile_row_textview_username_label);
                    viewHolderForUserDetails.firstNameTextView = (TextView)row.findViewById(R.id.profile_row_textview_firstname);
                    viewHolderForUserDetails.lastNameTextView = (TextView)row.findViewById(R.id.profile_row_textview_lastname);

                    row.setTag(viewHolderForUserDetails);
                }else {
                    viewHolderForUserDetails = (ViewHolderForUserDetails) row.getTag();
                }
                // Populating data in the UI.
                if(personObject != null) {
                    // On a rebind the name fields may already carry watchers. setText then fires
                    // afterTextChanged, which writes the same value back into personObject.
                    viewHolderForUserDetails.usernameTextView.setText(" "+personObject.getUsername());
                    viewHolderForUserDetails.firstNameEditText.setText(personObject.getFirstName());
                    viewHolderForUserDetails.lastNameEditText.setText(personObject.getLastName());

                    // If profile image is null, load the person's image from the server
                    if(ProfileManager.getSharedInstance().getProfileImage() == null){
                        // The URL joins the base URL, the API suffix and a path built from the
                        // person's id and thumbnail. A slash goes between base and suffix only
                        // when the base URL does not contain "com/".
                        String imageUrl =  Constants.getBaseUrl() +  (Constants.getBaseUrl().contains("com/") ? "" : "/") + Constants.getAPISuffix() + Constants.getProfileImageUrl(personObject.getPersonId(), personObject.getThumbnail());
                        // The loader is given the session's authorization headers, together with a
                        // placeholder drawable and the target image view.
                        new ImageLoader(context, UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders()).loadImage(imageUrl, R.drawable.ic_profile_placeholder, viewHolderForUserDetails.profilePicImageView, context);
                    } else {
                        Bitmap bitmap = ProfileManager.getSharedInstance().getProfileImage();
                        viewHolderForUserDetails.profilePicImageView.setImageBitmap(bitmap);
                    }
                    // Setting user profile fonts for profile views
                    Fonts.setFont(context, viewHolderForUserDetails.usernameTextViewLabel, 4);
                    Fonts.setFont(context, viewHolderForUserDetails.usernameTextView, 2);
                    Fonts.setFont(context, viewHolderForUserDetails.firstNameTextView, 1);
                    Fonts.setFont(context, viewHolderForUserDetails.lastNameTextView, 1);

                    Fonts.setFont(context, viewHolderForUserDetails.firstNameEditText, 2);
                    Fonts.setFont(context, viewHolderForUserDetails.lastNameEditText, 2);

                    // addTextChangedListener adds a listener rather than replacing one. The flag
                    // keeps a reused row from gaining another pair of watchers on every bind.
                    if (!viewHolderForUserDetails.watchersAdded) {
                        viewHolderForUserDetails.firstNameEditText.addTextChangedListener(new TextWatcherForUserDetails(viewHolderForUserDetails.firstNameEditText));
                        viewHolderForUserDetails.lastNameEditText.addTextChangedListener(new TextWatcherForUserDetails(viewHolderForUserDetails.lastNameEditText));
                        viewHolderForUserDetails.watchersAdded = true;
                    }
                    // The picture listener is a single instance shared across binds, and it only
                    // forwards to the delegate's updateProfileImage.
                    viewHolderForUserDetails.profilePicImageView.setOnClickListener(profileImageOnClickListener);

                }

                break;
            case ROW_TYPE_BUTTON:
                // Initializing  UI tracker references for 2nd and 3rd row of the list view
                ViewHolderForButtons viewHolderForButtons;

                // Both button rows use one layout and may reuse each other's view. Each position
                // branch below therefore sets its own text, background, text colour and typeface.
                if(row == null){
                    LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = layoutInflater.inflate(R.layout.profile_details_list_row_button, parent, false);

                    viewHolderForButtons = new ViewHolderForButtons();
                    viewHolderForButtons.rowButton = (Button)row.findViewById(R.id.profile_row_button);
                    viewHolderForButtons.titleTextView = (TextView) row.findViewById(R.id.profile_detalis_button_row_textView);
                    Fonts.setFont(context,viewHolderForButtons.titleTextView,1);
                    row.setTag(viewHolderForButtons);

                } else {
                    viewHolderForButtons = (ViewHolderForButtons) row.getTag();
                }

                if(position == saveButtonPosition){ //Save button
                    viewHolderForButtons.rowButton.setText(context.getResources().getString(R.string.activity_profile_button_save_text));
                    viewHolderForButtons.rowButton.setBackground(context.getResources().getDrawable(R.drawable.green_button_rounded_corner_background));
                    viewHolderForButtons.rowButton.setTextColor(Color.WHITE);
                    viewHolderForButtons.rowButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                    viewHolderForButtons.titleTextView.setVisibility(View.GONE);
                } else if(position == resetButtonPosition) { //Reset password button
                    viewHolderForButtons.rowButton.setText(context.getResources().getString(R.string.activity_profile_button_reset_text));
                    viewHolderForButtons.rowButton.setBackgroundColor(Color.TRANSPARENT); //setting background color
                    viewHolderForButtons.rowButton.setTextColor(context.getResources().getColor(R.color.global_green_color)); //Setting text color
                    Fonts.setFont(context, viewHolderForButtons.rowButton, 2);
                    viewHolderForButtons.titleTextView.setVisibility(View.GONE);

                }
                // A new listener is set on each bind so that it captures this row's position. A
                // recycled button therefore acts for the position it currently shows.
                viewHolderForButtons.rowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(position == saveButtonPosition){
                            if (personObject == null)
                                return;
                            // The names come from personObject, which the watchers keep in step
                            // with the edit fields. Copying them before saveProfile runs means the
                            // delegate sees the latest typed values.
                            ProfileManager.getSharedInstance().setFirstName(personObject.getFirstName());
                            ProfileManager.getSharedInstance().setLastName(personObject.getLastName());
                            adapterDelegate.saveProfile();
                        }
                        else if(position == resetButtonPosition)
                            adapterDelegate.resetPassword();
                    }
                });

                break;
            default:
                break;
        }

        return row;
    }

    /**
     * This class holds tracker references for UI controls in first row of the list view.
     */
    private class ViewHolderForUserDetails{
        public RoundRectCornerImageView profilePicImageView;
        public TextView usernameTextView, usernameTextViewLabel, firstNameTextView, lastNameTextView;
        public EditText firstNameEditText, lastNameEditText;
        /**
         * Set once the watchers are attached to this holder's edit fields, and never cleared
         * afterwards.
         */
        public boolean watchersAdded;
    }
    /**
     * This class holds tracker references for UI controls in 2nd and 3rd row of the list view.
     */
    private class ViewHolderForButtons{
        public Button rowButton;
        public TextView titleTextView;
    }

    /**
     * Writes each edit of a name field into personObject. The view id of the EditText it was built
     * with decides whether the first or the last name is updated.
     */
    private class TextWatcherForUserDetails implements TextWatcher{

        private EditText editTextAssignedTo;
        public TextWatcherForUserDetails(EditText editTextAssignedTo){
            this.editTextAssignedTo = editTextAssignedTo;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Any id other than the two name fields falls through and changes nothing.
            switch (editTextAssignedTo.getId()){
                case R.id.profile_row_edittext_firstname:
                    personObject.setFirstName(editable.toString());
                    break;
                case R.id.profile_row_edittext_lastname:
                    personObject.setLastName(editable.toString());
                    break;
            }
        }
    }


    /**
     * Adapter's delegate methods for save and reset button
     */
    public interface ProfileDetailsListAdapterDelegate{
        void updateProfileImage();
        /**
         * Called by the save button after the edited names have been stored in ProfileManager.
         */
        void saveProfile();
        void resetPassword();
    }

    /**
     * Created once with the adapter and reused by every bind of the details row.
     */
    private View.OnClickListener profileImageOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            adapterDelegate.updateProfileImage();
        }
    };
}
