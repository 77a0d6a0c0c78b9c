/*
 * Gates LoginActivity's view setup behind a request for the phone-state and storage permissions.
 * proceedWithPermissionCheck builds the views at once when all three are held, or else requests
 * them with code 0. The activity must forward its results to onRequestPermissionsResult, which
 * then builds the views whether or not they were granted.
 */
package com.ixleto.thundervpn.ui;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class LoginPermissions {

    private static final String[] PERMISSIONS = new String[]{Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    static void proceedWithPermissionCheck(LoginActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSIONS)) {
            target.initViews();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSIONS, 0);
        }
    }

    static void onRequestPermissionsResult(LoginActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            // Code 0 is the only request this class makes, so other codes are left alone.
            case 0:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.initViews();
                } else {
                    // Denied, the screen still works: the device id falls back to the install id.
                    target.initViews();
                }
                break;
            default:
                break;
        }
    }
}
