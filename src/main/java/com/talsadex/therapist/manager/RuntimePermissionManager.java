/*
 * Requests Android runtime permissions and reads their results, for one permission or a group,
 * from an Activity or a Fragment. The request methods check each permission with ContextCompat,
 * may show a rationale as a toast or an AlertDialog, and then call requestPermissions. The grant
 * outcome therefore arrives later in the caller's onRequestPermissionsResult. The remaining
 * helpers take that callback's arrays, or query the current state, and reduce them to booleans or
 * lists. One lazily created instance holds the application context, which is used only to look up
 * rationale strings for grouped requests.
 */
package com.talsadex.therapist.manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.R;

import java.util.ArrayList;
import java.util.List;

public class RuntimePermissionManager {

    /**
     * Created on the first getInstance call and kept for the life of the process; nothing here
     * clears it.
     */
    private static RuntimePermissionManager runtimePermissionManager = null;

    /**
     * Application context set by getInstance. It is used only for resource strings; dialogs use
     * the Activity passed to each call instead.
     */
    private Context context = null;

    //Singleton instance.
    public static RuntimePermissionManager getInstance() {
        // The instance and its context are set together on the first call, so every later call
        // returns the same object.
        if (runtimePermissionManager == null) {
            runtimePermissionManager = new RuntimePermissionManager();
            runtimePermissionManager.context = IHHTherapistApplication.getAppContext();
        }
        return runtimePermissionManager;
    }

    //method to check if the permission is given by user for the permission passed.
    public void checkPermission(final Activity activity, final String permissionName, String permissionRationale, final int requestCode) {
        // Below API 23 the method returns without doing anything. A null activity is also ignored
        // without any error.
        if (Build.VERSION.SDK_INT >= 23) {
            if (activity != null) {
                final int permissionStatus = ContextCompat.checkSelfPermission(activity, permissionName);
                if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                    // The permission is requested in both branches. The only difference is that
                    // when Android reports a rationale is due, a long toast with the rationale
                    // shows at the same time as the system prompt.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName)) {
                        // The rationale is shown as a toast and the permission is asked for again.
                        Toast.makeText(activity, permissionRationale, Toast.LENGTH_LONG).show();
                        ActivityCompat.requestPermissions(activity, new String[]{permissionName}, requestCode);
                    } else {
                        ActivityCompat.requestPermissions(activity, new String[]{permissionName}, requestCode);
                    }
                }
            }
        }
    }

    //method to check if the permission is given by user for the permission passed.
    public void checkMandatoryPermission(final Activity activity, final String permissionName, final String permissionRationale, final int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (activity != null) {
                final int permissionStatus = ContextCompat.checkSelfPermission(activity, permissionName);
                if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                    // Unlike checkPermission, the request waits until the user taps OK on the
                    // rationale dialog, so the system prompt never appears on top of the
                    // explanation.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName)) {
                        showMessageOK(activity, permissionRationale, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(activity, new String[]{permissionName}, requestCode);
                            }
                        });
                    } else {
                        ActivityCompat.requestPermissions(activity, new String[]{permissionName}, requestCode);
                    }
                }
            }
        }
    }

    //method to check if the permissions are given by user for the permissions passed.
    public void checkPermissions(final Activity activity, String[] permissions, String[] permissionsRationales, final int requestCode) {
        // permissionsNeeded collects every permission not yet granted. permissionsRational
        // collects the label for each permission where addPermission returned false.
        // permissionsRationales is read at the same index as permissions, so it must be at least
        // as long.
        List<String> permissionsNeeded = new ArrayList<>();
        List<String> permissionsRational = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++) {
            // No API-level check is made here, unlike the single-permission methods.
            if (!addPermission(activity, permissionsNeeded, permissions[i])) {
                permissionsRational.add(permissionsRationales[i]);
            }
        }
        // If everything is already granted, nothing is requested and no result callback follows.
        if (permissionsNeeded.size() > 0) {
            if (permissionsRational.size() > 0) {
                String message = "";

                // Only the labels "Camera" and "Microphone" add text; any other label adds
                // nothing, so the message can be empty. Example: labels ["Camera", "Microphone"]
                // give the camera rationale, a newline, then the audio rationale. ["Microphone"]
                // alone gives a message that starts with a newline.
                for (int ii = 0; ii < permissionsRational.size(); ii++) {
                    String permissionsRationale = permissionsRational.get(ii);
                    if (permissionsRationale.equals("Camera")) {
                        message += context.getResources().getString(R.string.camera_rationale);
                    }
                    if (permissionsRationale.equals("Microphone")) {
                        message += "\n" + context.getResources().getString(R.string.audio_rationale);
                    }
                }
                // Need Rationale
                showMessageOKCancel(activity, message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // All needed permissions go out in one request, including those
                                // that had no label collected.
                                ActivityCompat.requestPermissions(activity, permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                                        requestCode);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel requests nothing, so the caller's result callback is not
                                // invoked for this attempt.
                                return;
                            }
                        });
                return;
            } else {
                // When no labels were collected, the request is made directly with no dialog.
                ActivityCompat.requestPermissions(activity, permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                        requestCode);
            }
        }
    }

    //method to check if the permissions are given by user for the permissions passed.
    public void checkPermissions(final Activity activity, final Fragment fragment, String[] permissions, String[] permissionsRationales, final int requestCode) {
        // Same flow as the Activity overload. Permission state is read through the activity, but
        // requests go through fragment.requestPermissions, so results reach the fragment's
        // onRequestPermissionsResult. fragment must be non-null whenever a request is made.
        List<String> permissionsNeeded = new ArrayList<>();
        List<String> permissionsRational = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++) {
            if (!addPermission(activity, permissionsNeeded, permissions[i])) {
                permissionsRational.add(permissionsRationales[i]);
            }
        }
        if (permissionsNeeded.size() > 0) {
            if (permissionsRational.size() > 0) {
                String message = "";

                for (int ii = 0; ii < permissionsRational.size(); ii++) {
                    String permissionsRationale = permissionsRational.get(ii);
                    if (permissionsRationale.equals("Camera")) {
                        message += context.getResources().getString(R.string.camera_rationale);
                    }
                    if (permissionsRationale.equals("Microphone")) {
                        message += "\n" + context.getResources().getString(R.string.audio_rationale);
                    }
                }
                // Need Rationale
                showMessageOKCancel(activity, message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fragment.requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                                        requestCode);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                        });
                return;
            } else {
                fragment.requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                        requestCode);
            }
        }
    }

    /**
     * Adds the permission to permissionsList whenever it is not granted. Returns false only when
     * it is not granted and shouldShowRequestPermissionRationale is false. Returns true when it is
     * granted or when a rationale is due.
     */
    private boolean addPermission(final Activity activity, final List<String> permissionsList, final String permission) {

        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
                return false;
        }
        return true;
    }


    /**
     * The context parameter shadows the field, so the dialog is built on the Activity the caller
     * passed, which supplies the window and theme a dialog needs.
     */
    private void showMessageOKCancel(Context context, String message, DialogInterface.OnClickListener okListener,
                                     DialogInterface.OnClickListener cancelClick) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", cancelClick)
                .create()
                .show();
    }

    /**
     * Has a single neutral OK button and no cancel button. Dismissing the dialog by back or an
     * outside touch never calls okListener, so no request is made.
     */
    private void showMessageOK(Context context, String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNeutralButton("OK", okListener)
                .create()
                .show();
    }

    //method to check if all the permissions are given by user for all request permission.
    public boolean hasGrantedAllPermissions(int[] grantResults) {
        // Returns true for an empty array, and false as soon as one entry equals
        // PERMISSION_DENIED. Example: [0, -1] gives false.
        boolean flagPermission = true;
        for (int results : grantResults) {
            if (results == PackageManager.PERMISSION_DENIED) {
                flagPermission = false;
                break;
            }
        }
        return flagPermission;
    }

    /**
     * Queries the current state rather than a callback result. Returns false if any permission
     * reports PERMISSION_DENIED and true for an empty array; the loop checks every entry instead
     * of stopping early.
     */
    public boolean hasGrantedPermissions(Context context, String[] permissions) {
        boolean isPermissionAvailable = true;
        for (String permission : permissions) {
            int permissionStatus = ContextCompat.checkSelfPermission(context, permission);
            if (permissionStatus == PackageManager.PERMISSION_DENIED)
                isPermissionAvailable = false;
        }
        return isPermissionAvailable;
    }

    public boolean hasGrantedPermission(Context context, String permissions) {
        boolean isPermissionAvailable = true;
        // Any status other than PERMISSION_GRANTED counts as not granted.
        int permissionStatus = ContextCompat.checkSelfPermission(context, permissions);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED)
            isPermissionAvailable = false;
        return isPermissionAvailable;
    }

    //method to check if all the permissions are denied by user for all request permission.
    public boolean hasDeniedAllPermissions(int[] grantResults) {
        // Returns true for an empty array, and stops with false at the first PERMISSION_GRANTED
        // entry. Example: [-1, 0] gives false; [-1, -1] gives true.
        boolean flagPermission = true;
        for (int results : grantResults) {
            if (results == PackageManager.PERMISSION_GRANTED) {
                flagPermission = false;
                break;
            } else {
                flagPermission = true;
            }
        }
        return flagPermission;
    }

    public List<String> getGrantedPermissions(String[] permissions, int[] grantResults) {
        // grantResults is read in step with permissions, so it must be at least as long, or an
        // ArrayIndexOutOfBoundsException follows. The order of permissions is kept.
        List<String> grantedList = new ArrayList<>();
        for (int index = 0; index < permissions.length; index++) {
            if (grantResults[index] == PackageManager.PERMISSION_GRANTED)
                grantedList.add(permissions[index]);
        }
        return grantedList;
    }

    public List<String> getDeniedPermissions(String[] permissions, int[] grantResults) {
        // Uses the same pairing rule as getGrantedPermissions, keeping the entries equal to
        // PERMISSION_DENIED.
        List<String> deniedList = new ArrayList<>();
        for (int index = 0; index < permissions.length; index++) {
            if (grantResults[index] == PackageManager.PERMISSION_DENIED)
                deniedList.add(permissions[index]);
        }
        return deniedList;
    }
}
