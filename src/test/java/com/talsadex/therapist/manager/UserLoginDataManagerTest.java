/*
 * Checks that the session type set on the shared UserLoginDataManager is kept per person. Calling
 * initUserLoginData for another person hides it, and calling it again for the first person brings
 * it back. Only a value equal to restricted, in any letter case, forces the password change.
 */
package com.talsadex.therapist.manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserLoginDataManagerTest {

    /** As HomeActivity.onResume decides whether to force a password change. */
    private static boolean mustChangePassword() {
        String sessionType = UserLoginDataManager.getSharedInstance().getSessionType();
        // The null check comes first, so a person with no session type never needs a change;
        // equalsIgnoreCase is why the value Restricted counts.
        return sessionType != null && sessionType.equalsIgnoreCase("restricted");
    }

    @Test
    public void restrictedSessionWrittenAtSignInIsReadByHome() {
        // As SignInManager does after a successful sign-in.
        UserLoginDataManager.getSharedInstance().initUserLoginData("person-1");
        UserLoginDataManager.getSharedInstance().setIsRestricted("Restricted");
        assertTrue(mustChangePassword());

        UserLoginDataManager.getSharedInstance().initUserLoginData("person-2");
        // person-2 never had a session type set, so nothing carries over from person-1.
        assertNull(UserLoginDataManager.getSharedInstance().getSessionType());

        UserLoginDataManager.getSharedInstance().initUserLoginData("person-1");
        assertTrue(mustChangePassword());
        UserLoginDataManager.getSharedInstance().setIsRestricted(null);
        assertFalse(mustChangePassword());
        UserLoginDataManager.getSharedInstance().setIsRestricted("full");
        assertFalse(mustChangePassword());
    }
}
