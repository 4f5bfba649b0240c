/*
 * Wraps Android runtime permission handling behind request codes, so that callers deal with a code
 * rather than with individual permissions. checkPermissions either reports an existing grant at
 * once or starts a system request for the whole permission group that askingPermission maps from
 * the code. Every request is issued through MainApplication.applicationActivity, so
 * onRequestPermissionsResult runs on that activity and sorts the outcome into granted, denied or
 * permanently denied. The denied paths may show an explanation dialog before the registered
 * PermissionListener is told, and that listener is the only state the methods share.
 */
package com.belvafen.circle.app.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.intentfilter.GlobalVar;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends AppCompatActivity {

    /**
     * Tag passed to Logger for every log line written by this activity.
     */
    private static final String THIS_FILE = "Permission Activity";
    /**
     * Single optional callback that receives all three outcomes; each call site checks it for
     * null, so with no listener set the outcomes only show up as dialogs and log lines.
     */
    public PermissionListener listener;

    /**
     * Replaces any listener set earlier; only one receiver is kept per activity instance.
     */
    public void setPermissionListener(PermissionListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true and fires onPermissionGranted synchronously when the permission is already
     * held, so a caller gets the same callback whether the grant existed before or came later
     * through onRequestPermissionsResult. Returns false when a request was started, and the answer
     * then arrives asynchronously. The permission argument is only used for the check; what is
     * requested depends on permission_code alone.
     */
    public boolean checkPermissions(final String permission, final int permission_code)
    {
        // The grant is checked against the shared application activity, not this instance, so
        // MainApplication.applicationActivity must be set before any call.
        if (ContextCompat.checkSelfPermission(MainApplication.applicationActivity,
                permission)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainApplication.applicationActivity,
                    permission)) {
                // Both the rationale branch and the other branch make the same request, so the
                // rationale check does not change what happens here.
                askingPermission(permission, permission_code);
            } else {
                // No explanation needed; request the permission
                askingPermission(permission, permission_code);
            }

            // False means "not granted yet", not "refused"; the final answer is delivered later
            // through the listener.
            return false;
        }
        else
        {
            // The listener is told on the calling thread before true is returned.
            if(listener != null)
                listener.onPermissionGranted(permission_code);

            return true;
        }
    }

    /**
     * Same check as checkPermissions but with no request, so no system prompt appears and the
     * listener hears only about a permission that is already granted. On false nothing else
     * happens.
     */
    public boolean checkPermissionsWithoutAsking(final String permission, final int permission_code)
    {
        // As in checkPermissions, the check uses the shared application activity.
        if (ContextCompat.checkSelfPermission(MainApplication.applicationActivity,
                permission)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted; this variant never asks for it
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainApplication.applicationActivity,
                    permission)) {
            }

            // A false result starts nothing, so no later callback follows it.
            return false;
        }
        else
        {
            if(listener != null)
                listener.onPermissionGranted(permission_code);

            return true;
        }
    }

    /**
     * Requests exactly the one permission given, with no mapping from the code to a group; the
     * result is still delivered to the shared application activity under permission_code.
     */
    public void requestPermissions(String permission, int permission_code)
    {
        ActivityCompat.requestPermissions(MainApplication.applicationActivity,
                new String[]{permission},
                permission_code);
    }

    /**
     * Builds the permission list from permission_code only; the permission argument is not read.
     * Codes that match no case leave the list empty, and then no request is made and no result
     * callback will ever come.
     */
    public void askingPermission(String permission, int permission_code)
    {
        List<String> permissions = new ArrayList<String>();

        // Each case lists the whole group a feature needs, so a single grant prompt covers all
        // related permissions.
        switch(permission_code) {

            case GlobalVar.PERMISSIONS_REQUEST_CODE_CONTACTS:

                permissions.add(Manifest.permission.READ_CONTACTS);
                permissions.add(Manifest.permission.WRITE_CONTACTS);

                break;

            case GlobalVar.PERMISSIONS_REQUEST_CODE_CAMERA:

                permissions.add(Manifest.permission.CAMERA);

                break;

            case GlobalVar.PERMISSIONS_REQUEST_CODE_MICROPHONE:

                permissions.add(Manifest.permission.RECORD_AUDIO);

                break;

            case GlobalVar.PERMISSIONS_REQUEST_CODE_PHONE:

                permissions.add(Manifest.permission.READ_PHONE_STATE);
                permissions.add(Manifest.permission.CALL_PHONE);
                permissions.add(Manifest.permission.READ_CALL_LOG);
                permissions.add(Manifest.permission.WRITE_CALL_LOG);
                permissions.add(Manifest.permission.USE_SIP);
                permissions.add(Manifest.permission.PROCESS_OUTGOING_CALLS);

                break;

            case GlobalVar.PERMISSIONS_REQUEST_CODE_CALENDAR:

                permissions.add(Manifest.permission.READ_CALENDAR);
                permissions.add(Manifest.permission.WRITE_CALENDAR);

                break;

            case GlobalVar.PERMISSIONS_REQUEST_CODE_LOCATION:

                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

                break;

            case GlobalVar.PERMISSIONS_REQUEST_CODE_SENSORS:

                permissions.add(Manifest.permission.BODY_SENSORS);

                permissions.add(Manifest.permission.USE_FINGERPRINT);
                break;

            case GlobalVar.PERMISSIONS_REQUEST_CODE_STORAGE:

                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                break;

            // This case has no break and continues into the SMS case, so this code requests five
            // permissions: READ_PHONE_STATE followed by the four SMS ones.
            case GlobalVar.PERMISSIONS_REQUEST_CODE_READ_PHONE_STATE_CODE:

                permissions.add(Manifest.permission.READ_PHONE_STATE);

                // falls through to also request the SMS permissions

            case GlobalVar.PERMISSIONS_REQUEST_CODE_SMS:

                permissions.add(Manifest.permission.SEND_SMS);
                permissions.add(Manifest.permission.RECEIVE_SMS);
                permissions.add(Manifest.permission.READ_SMS);
                permissions.add(Manifest.permission.SEND_RESPOND_VIA_MESSAGE);

                break;
        }

        // Skipping the call for an empty list means an unknown code ends silently instead of
        // starting an empty request.
        if(!permissions.isEmpty()) {

            // requestPermissions takes an array, so the list is copied into one of matching size,
            // in the order the cases added the items.
            String[] stringArray = permissions.toArray(new String[permissions.size()]);

            // The result is reported to MainApplication.applicationActivity; this override only
            // runs when that activity is this instance or another PermissionActivity.
            ActivityCompat.requestPermissions(MainApplication.applicationActivity,
                    stringArray,
                    permission_code
            );
        }

    }

    /**
     * Sorts the system's answer into granted, denied or permanently denied using only the first
     * entry of grantResults. For the contacts code, READ_CONTACTS decides the outcome and the
     * WRITE_CONTACTS result is not read.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Passes the result to the base class before it is handled here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            // Every request code goes through the same handling; the codes are told apart only
            // later, in the denial handlers.
            default:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Logger.d(THIS_FILE, "permission granted");

                    // Forwards the code to the listener, if one is set.
                    onPermissionGranted(requestCode);

                } else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    // After a refusal the rationale flag is false only when the user chose not to
                    // be asked again, so that is how a permanent denial is told apart from an
                    // ordinary one. Like grantResults[0], it looks only at the first permission.
                    if (!shouldShowRequestPermissionRationale(permissions[0])) {
                        // user denied flagging NEVER ASK AGAIN

                        Logger.d(THIS_FILE, "permission permanent denied");

                        // Dialogs from this path send the user to the app's system settings, since
                        // the system will no longer show its prompt.
                        onPermissionPermanentDenied(requestCode);

                    } else {

                        Logger.d(THIS_FILE, "permission denied");

                        // Dialogs from this path offer to ask again through checkPermissions.
                        onPermissionDenied(requestCode);
                    }
                }

                break;
        }
    }

    /**
     * Shared exit for a grant coming from a request result; checkPermissions and
     * checkPermissionsWithoutAsking call the listener directly instead.
     */
    public void onPermissionGranted(int requestCode) {

        if(listener != null)
            listener.onPermissionGranted(requestCode);
    }

    /**
     * For the phone, read-phone-state, SMS, camera, storage, microphone and location codes it
     * shows a Yes/No dialog whose Yes button asks again; for any other code only the listener is
     * told. show() does not block, so the listener is notified while the dialog is still on
     * screen.
     */
    public void onPermissionDenied(final int requestCode) {

        if(requestCode == GlobalVar.PERMISSIONS_REQUEST_CODE_PHONE) {

            // The dialog is attached to the shared application activity, which must still be
            // showing for the dialog to appear.
            AlertDialog alertDialog = new AlertDialog.Builder(MainApplication.applicationActivity).create();
            alertDialog.setTitle(LocaleController.formatString("permission_request_denied", R.string.permission_request_denied));
            alertDialog.setMessage(LocaleController.formatString("permission_request_phone_explain", R.string.permission_request_phone_explain));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleController.formatString("no", R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Yes re-runs checkPermissions with one permission from the group. If that permission
            // is still missing, askingPermission requests the full group again by code, for
            // example all six phone permissions. The cast requires the shared application activity
            // to be a PermissionActivity.
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleController.formatString("yes", R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    ((PermissionActivity) MainApplication.applicationActivity).checkPermissions(Manifest.permission.CALL_PHONE, GlobalVar.PERMISSIONS_REQUEST_CODE_PHONE);

                }
            });

            alertDialog.show();
        }

        // Same dialog and text as the phone case. Yes asks again with the read-phone-state code,
        // which again requests READ_PHONE_STATE together with the four SMS permissions.
        if(requestCode == GlobalVar.PERMISSIONS_REQUEST_CODE_READ_PHONE_STATE_CODE) {

            {

                AlertDialog alertDialog = new AlertDialog.Builder(MainApplication.applicationActivity).create();
                alertDialog.setTitle(LocaleController.formatString("permission_request_denied", R.string.permission_request_denied));
                alertDialog.setMessage(LocaleController.formatString("permission_request_phone_explain", R.string.permission_request_phone_explain));
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleController.formatString("no", R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleController.formatString("yes", R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        ((PermissionActivity) MainApplication.applicationActivity).checkPermissions(Manifest.permission.READ_PHONE_STATE, GlobalVar.PERMISSIONS_REQUEST_CODE_READ_PHONE_STATE_CODE);

                    }
                });

                alertDialog.show();
            }
        }

        // The SMS dialog shows the same phone explanation text as the phone dialog. Yes rechecks
        // READ_SMS, which requests the four SMS permissions again by code.
        if(requestCode == GlobalVar.PERMISSIONS_REQUEST_CODE_SMS) {

            AlertDialog alertDialog = new AlertDialog.Builder(MainApplication.applicationActivity).create();
            alertDialog.setTitle(LocaleController.formatString("permission_request_denied", R.string.permission_request_denied));
            alertDialog.setMessage(LocaleController.formatString("permission_request_phone_explain", R.string.permission_request_phone_explain));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleController.formatString("no", R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleController.formatString("yes", R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    ((PermissionActivity) MainApplication.applicationActivity).checkPermissions(Manifest.permission.READ_SMS, GlobalVar.PERMISSIONS_REQUEST_CODE_SMS);

                }
            });

            alertDialog.show();

        }

        // Yes rechecks CAMERA and requests it again under the camera code.
        if(requestCode == GlobalVar.PERMISSIONS_REQUEST_CODE_CAMERA) {

            AlertDialog alertDialog = new AlertDialog.Builder(MainApplication.applicationActivity).create();
            alertDialog.setTitle(LocaleController.formatString("permission_request_denied", R.string.permission_request_denied));
            alertDialog.setMessage(LocaleController.formatString("permission_request_camera_explain", R.string.permission_request_camera_explain));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleController.formatString("no", R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleController.formatString("yes", R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    ((PermissionActivity) MainApplication.applicationActivity).checkPermissions(Manifest.permission.CAMERA, GlobalVar.PERMISSIONS_REQUEST_CODE_CAMERA);
                }
            });

            alertDialog.show();

        }

        // Yes rechecks only READ_EXTERNAL_STORAGE; if it is missing, both storage permissions are
        // requested again.
        if(requestCode == GlobalVar.PERMISSIONS_REQUEST_CODE_STORAGE) {

            AlertDialog alertDialog = new AlertDialog.Builder(MainApplication.applicationActivity).create();
            alertDialog.setTitle(LocaleController.formatString("permission_request_denied", R.string.permission_request_denied));
            alertDialog.setMessage(LocaleController.formatString("permission_request_storage_explain", R.string.permission_request_storage_explain));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleController.formatString("no", R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleController.formatString("yes", R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    ((PermissionActivity) MainApplication.applicationActivity).checkPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, GlobalVar.PERMISSIONS_REQUEST_CODE_STORAGE);
                }
            });

            alertDialog.show();

        }

        // Yes rechecks RECORD_AUDIO and requests it again under the microphone code.
        if(requestCode == GlobalVar.PERMISSIONS_REQUEST_CODE_MICROPHONE) {

            AlertDialog alertDialog = new AlertDialog.Builder(MainApplication.applicationActivity).create();
            alertDialog.setTitle(LocaleController.formatString("permission_request_denied", R.string.permission_request_denied));
            alertDialog.setMessage(LocaleController.formatString("permission_request_microphone_explain", R.string.permission_request_microphone_explain));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleController.formatString("no", R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleController.formatString("yes", R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    ((PermissionActivity) MainApplication.applicationActivity).checkPermissions(Manifest.permission.RECORD_AUDIO, GlobalVar.PERMISSIONS_REQUEST_CODE_MICROPHONE);
                }
            });

            alertDialog.show();
        }

        // Yes rechecks ACCESS_COARSE_LOCATION; if it is missing, both fine and coarse location are
        // requested again.
        if(requestCode == GlobalVar.PERMISSIONS_REQUEST_CODE_LOCATION) {

            AlertDialog alertDialog = new AlertDialog.Builder(MainApplication.applicationActivity).create();
            alertDialog.setTitle(LocaleController.formatString("permission_request_denied", R.string.permission_request_denied));
            alertDialog.setMessage(LocaleController.formatString("permission_request_location_explain", R.string.permission_request_location_explain));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleController.formatString("no", R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleController.formatString("yes", R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    ((PermissionActivity) MainApplication.applicationActivity).checkPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, GlobalVar.PERMISSIONS_REQUEST_CODE_LOCATION);
                }
            });

            alertDialog.show();
        }


        // Runs for every code, whether or not a dialog was shown above.
        if(listener != null)
            listener.onPermissionDenied(requestCode);
    }

    /**
     * Shows a Yes/No dialog for the phone, SMS, camera, storage, microphone and location codes,
     * where Yes opens this app's system settings page. The read-phone-state code gets no dialog
     * here even though it has one in onPermissionDenied.
     */
    public void onPermissionPermanentDenied(int requestCode) {

        if(requestCode == GlobalVar.PERMISSIONS_REQUEST_CODE_PHONE) {

            AlertDialog alertDialog = new AlertDialog.Builder(MainApplication.applicationActivity).create();
            alertDialog.setTitle(LocaleController.formatString("permission_request_denied", R.string.permission_request_denied));
            alertDialog.setMessage(LocaleController.formatString("permission_request_phone_explain", R.string.permission_request_phone_explain));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleController.formatString("no", R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleController.formatString("yes", R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Settings is the only place the user can still grant a permission that was
                    // refused for good.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The "package" scheme with the app's package name selects this app's details
                    // page in system settings.
                    Uri uri = Uri.fromParts("package", MainApplication.applicationActivity.getPackageName(), null);
                    intent.setData(uri);
                    // startActivity is called on this instance, while the dialog belongs to the
                    // shared application activity.
                    startActivity(intent);

                }
            });

            alertDialog.show();
        }

        // Same settings shortcut for the SMS code, again with the phone explanation text.
        if(requestCode == GlobalVar.PERMISSIONS_REQUEST_CODE_SMS) {

            AlertDialog alertDialog = new AlertDialog.Builder(MainApplication.applicationActivity).create();
            alertDialog.setTitle(LocaleController.formatString("permission_request_denied", R.string.permission_request_denied));
            alertDialog.setMessage(LocaleController.formatString("permission_request_phone_explain", R.string.permission_request_phone_explain));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleController.formatString("no", R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleController.formatString("yes", R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", MainApplication.applicationActivity.getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);

                }
            });

            alertDialog.show();

        }

        // Same settings shortcut for the camera code.
        if(requestCode == GlobalVar.PERMISSIONS_REQUEST_CODE_CAMERA) {

            AlertDialog alertDialog = new AlertDialog.Builder(MainApplication.applicationActivity).create();
            alertDialog.setTitle(LocaleController.formatString("permission_request_denied", R.string.permission_request_denied));
            alertDialog.setMessage(LocaleController.formatString("permission_request_camera_explain", R.string.permission_request_camera_explain));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleController.formatString("no", R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleController.formatString("yes", R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", MainApplication.applicationActivity.getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });

            alertDialog.show();

        }

        // Same settings shortcut for the storage code.
        if(requestCode == GlobalVar.PERMISSIONS_REQUEST_CODE_STORAGE) {

            AlertDialog alertDialog = new AlertDialog.Builder(MainApplication.applicationActivity).create();
            alertDialog.setTitle(LocaleController.formatString("permission_request_denied", R.string.permission_request_denied));
            alertDialog.setMessage(LocaleController.formatString("permission_request_storage_explain", R.string.permission_request_storage_explain));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleController.formatString("no", R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleController.formatString("yes", R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", MainApplication.applicationActivity.getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });

            alertDialog.show();

        }

        // Same settings shortcut for the microphone code.
        if(requestCode == GlobalVar.PERMISSIONS_REQUEST_CODE_MICROPHONE) {

            AlertDialog alertDialog = new AlertDialog.Builder(MainApplication.applicationActivity).create();
            alertDialog.setTitle(LocaleController.formatString("permission_request_denied", R.string.permission_request_denied));
            alertDialog.setMessage(LocaleController.formatString("permission_request_microphone_explain", R.string.permission_request_microphone_explain));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleController.formatString("no", R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleController.formatString("yes", R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", MainApplication.applicationActivity.getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });

            alertDialog.show();

        }

        // Same settings shortcut for the location code.
        if(requestCode == GlobalVar.PERMISSIONS_REQUEST_CODE_LOCATION) {

            AlertDialog alertDialog = new AlertDialog.Builder(MainApplication.applicationActivity).create();
            alertDialog.setTitle(LocaleController.formatString("permission_request_denied", R.string.permission_request_denied));
            alertDialog.setMessage(LocaleController.formatString("permission_request_location_explain", R.string.permission_request_location_explain));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleController.formatString("no", R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleController.formatString("yes", R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", MainApplication.applicationActivity.getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });

            alertDialog.show();

        }

        // The listener is told after any dialog has been shown and before the user has answered
        // it.
        if(listener != null)
            listener.onPermissionPermanantDenied(requestCode);
    }

    /**
     * Receives outcomes keyed by the same request code that started them, so one implementation
     * can handle several permission groups.
     */
    public interface PermissionListener {

        /**
         * Called for an existing grant as well as for a grant given in response to a request.
         */
        void onPermissionGranted(int requestCode);

        /**
         * Called after a refusal that can still be asked again.
         */
        void onPermissionDenied(int requestCode);

        /**
         * Called after a refusal where the system will no longer prompt.
         */
        void onPermissionPermanantDenied(int requestCode);
    }
}
