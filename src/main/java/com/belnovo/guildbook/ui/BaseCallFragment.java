/*
 * Gates call screens on the record-audio and camera permissions. A subclass calls
 * checkCallsAllowed and overrides onAllowCalls with the work to do once both are granted.
 * onAllowCalls runs right away if both are already held, or later from onRequestPermissionsResult
 * after the user grants both in the system dialog.
 */
package com.belnovo.guildbook.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.belnovo.guildbook.util.Utils;

public class BaseCallFragment extends BaseFragment {
    private static final int PERM_REQUEST_CAMERA_AUDIO = 987;
    private boolean askForPermissionsFirstTime = true;

    protected void onAllowCalls() {
        // can be overridden
    }

    /**
     * checkCameraExtStoragePermissions clears askForPermissionsFirstTime before returning, so when
     * it returns false this branch runs right after the request is issued, and the toast names
     * whichever permission was missing at that moment.
     */
    protected void checkCallsAllowed() {
        if (checkCameraExtStoragePermissions()) {
            onAllowCalls();
        } else if (!askForPermissionsFirstTime) {
            boolean micOK = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
            boolean cameraOK = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED;

            if (!cameraOK && !micOK) {
                Utils.showShortToast(getActivity(), "You didn't grant permissions for using Camera and Mic. "
                        + "Please enable it in device Settings.");
            } else if (!cameraOK) {
                Utils.showShortToast(getActivity(), "You didn't grant permissions for using Camera. "
                        + "Please enable it in device Settings.");
            } else if (!micOK) {
                Utils.showShortToast(getActivity(), "You didn't grant permissions for using Mic. "
                        + "Please enable it in device Settings.");
            }
        }
    }

    protected boolean checkCameraExtStoragePermissions() {
        askForPermissionsFirstTime = false;

        boolean audioPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;

        boolean cameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;

        // Both permissions are requested together even if one is already held, so the result
        // indices follow that order: 0 is record audio and 1 is camera.
        if (!audioPermission || !cameraPermission) {
            requestPermissions(
                    new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                    PERM_REQUEST_CAMERA_AUDIO);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERM_REQUEST_CAMERA_AUDIO:
                // results are empty when the request was interrupted
                if (grantResults.length >= 2 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    onAllowCalls();
                }
                break;

            default:
                break;
        }
    }
}
