/*
 * Handles an incoming deep link. If the link's scheme matches the app_scheme string and its host
 * is LoginUser, the current session is logged out and LoginActivity is opened with the link's
 * username and password query values. Any other link, or an intent without data, just closes the
 * activity.
 */
package com.talsadex.therapist.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.UserSessionManager;

public class IHHTherapistLinkActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		String action = intent.getAction();
		String scheme = intent.getScheme();

		Uri data = intent.getData();

		if (data != null)
		{
			processLinkData(data);
		}
		else
		{
			finish();
		}
	}

	private void processLinkData(final Uri data)
	{
		// The scheme and the host must both match exactly, and the match is case-sensitive.
		// Calling equals on the constant side means a null scheme or host does not throw.
		if (getResources().getString(R.string.app_scheme).equals(data.getScheme()) && "LoginUser".equals(data.getHost()))
		{
			// Login opens once the logout is done, so that neither its broadcast nor its wipe reaches the new sign-in.
			UserSessionManager.getSharedUserSessionManager().logoutUser(false, new UserSessionManager.LogoutListener()
			{
				@Override
				public void onSignOut()
				{
					Intent intent = new Intent(IHHTherapistLinkActivity.this, LoginActivity.class);
					intent.putExtra("username", data.getQueryParameter("username"));
					intent.putExtra("password", data.getQueryParameter("password"));
					startActivity(intent);
					finish();
				}
			});
		}
		else
		{
			finish();
		}
	}
}
