/*
 * Hand-written permission gates for SplashActivity. Each WithPermissionCheck method calls the
 * activity's step at once when its permissions are held, or requests them with its own code: 1 for
 * storage before checkAppVersion and 2 for phone state before authenticate.
 * onRequestPermissionsResult, fed by the activity, maps the code back to the step to resume.
 */
package com.ixleto.thundervpn.ui;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class SplashPermissions {

    private static final String[] STORAGE_PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final String[] PHONE_STATE_PERMISSIONS = new String[]{Manifest.permission.READ_PHONE_STATE};

    static void authenticateWithPermissionCheck(SplashActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PHONE_STATE_PERMISSIONS)) {
            target.authenticate();
        } else {
            ActivityCompat.requestPermissions(target, PHONE_STATE_PERMISSIONS, 2);
        }
    }

    static void onRequestPermissionsResult(SplashActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            // A storage denial does nothing, so the launch stops on the splash with no message.
            case 1:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.checkAppVersion();
                }
                break;
            case 2:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.authenticate();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PHONE_STATE_PERMISSIONS)) {
                    target.onPhoneStatePermissionNeverAskAgain();
                } else {
                    target.onPhoneStatePermissionDenied();
                }
                break;
            default:
                break;
        }
    }

    static void checkAppVersionWithPermissionCheck(SplashActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, STORAGE_PERMISSIONS)) {
            target.checkAppVersion();
        } else {
            ActivityCompat.requestPermissions(target, STORAGE_PERMISSIONS, 1);
        }
    }
}
