/*
 * Checks a runtime permission and requests it when missing; the answer comes back through the
 * activity's onRequestPermissionsResult and is logged. Below API 23 (M), nothing is checked or
 * requested, since permissions there are granted at install. The request code passed in is the
 * value that onRequestPermissionsResult later switches on. Only
 * WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE has a case there; any other code is ignored.
 */
package com.dorbevia.kiddietv;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.logging.Logger;

/**
 * Checks and requests runtime permissions.
 */
public class PermissionsHandler {

    protected static void checkAndHandlePermission(final Activity mainActivity, final String androidPermission, final String requestReasonMessage, final int permissionRequestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermission(mainActivity, androidPermission)) {
                Logger.getAnonymousLogger().info("Permission for WRITE_EXTERNAL_STORAGE is already granted");
            } else {
                Logger.getAnonymousLogger().info("Missing WRITE_EXTERNAL_STORAGE permission");
                requestPermission(mainActivity, androidPermission, requestReasonMessage, permissionRequestCode);
            }
        }
    }

    protected static boolean checkPermission(final Activity mainActivity, final String androidPermission) {
        final int result = ContextCompat.checkSelfPermission(mainActivity, androidPermission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    protected static void requestPermission(final Activity mainActivity, final String androidPermission, final String requestReasonMessage, final int permissionRequestCode) {
        // The reason toast appears only when Android reports that a rationale should be shown,
        // typically after an earlier denial. The request is made either way.
        if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, androidPermission)) {
            Toast.makeText(mainActivity, requestReasonMessage, Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(mainActivity, new String[]{androidPermission}, permissionRequestCode);
    }


    /**
     * Must match the code MainActivity.onCreate passes, or the answer falls through the switch
     * below.
     */
    public static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 1;


    protected static void onRequestPermissionsResult(final int permissionRequestCode, final int[] grantResults) {
        switch (permissionRequestCode) {
            case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
                // An empty grantResults array, which Android can deliver when the request is
                // interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("value", "Permission Granted");
                } else {
                    Log.e("value", "Permission Denied");
                }
                break;
        }
    }

}
