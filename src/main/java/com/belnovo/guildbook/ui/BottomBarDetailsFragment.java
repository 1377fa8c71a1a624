/*
 * Gives detail screens a bottom bar that, when the user picks a tab, hands the tab id back to the
 * caller and closes the host activity. It also adds a camera-and-storage permission flow before a
 * photo is picked. setupBottomBar wires listeners only when getCurrentTabId is overridden to
 * return a tab id of zero or more. choosePhotoFromCameraOrGallery calls
 * checkCameraExtStoragePermissions, which either reports that both permissions are held or fires a
 * runtime request whose answer arrives in onRequestPermissionsResult. Both paths end at
 * showChoosePhotoDialog, whose flag is false when reached directly and true when reached from the
 * permission callback.
 */
package com.belnovo.guildbook.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import butterknife.BindView;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.util.Utils;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;

public class BottomBarDetailsFragment extends BaseFragment {

    /**
     * Nullable because the inflated layout may have no view with this id; setupBottomBar then
     * skips all tab wiring.
     */
    @Nullable
    @BindView(R.id.bottomBar)
    BottomBar bottomBar;

    /**
     * Request code that ties the request in checkCameraExtStoragePermissions to its answer in
     * onRequestPermissionsResult; results carrying any other code are ignored here.
     */
    private static final int PERM_REQUEST_CAMERA_EXT_STORAGE = 1001;

    /**
     * Set to false by every call to checkCameraExtStoragePermissions and read only by
     * choosePhotoFromCameraOrGallery.
     */
    private boolean askForPermissionsFirstTime = true;

    protected void setupBottomBar() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if(activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if(actionBar != null)
                actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        }
        // The default of -1 means no tab is current, so the bar gets neither a default tab nor
        // listeners.
        final int currentTab = getCurrentTabId();
        if(bottomBar != null && currentTab > -1) {
            bottomBar.setDefaultTab(currentTab);
            bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
                @Override
                public void onTabSelected(@IdRes int tabId) {
                    // Picking the tab that is already shown does nothing, so only a move to
                    // another tab finishes the screen; tapping the current tab again goes through
                    // the reselect listener below and does finish, returning the same id.
                    if(tabId != currentTab) {
                        selectTab(tabId);
                    }
                }
            });
            bottomBar.setOnTabReselectListener(new OnTabReselectListener() {
                @Override
                public void onTabReSelected(@IdRes int tabId) {
                    selectTab(tabId);
                }
            });
        }
    }

    protected int getCurrentTabId() {
        return -1;
    }

    /**
     * Puts the tab id under the key extraTabId in an OK result and finishes the activity, so the
     * activity receiving that result decides which tab to show. Assumes the fragment is still
     * attached, since getActivity() is used without a null check.
     */
    private void selectTab(int tabId) {
        Intent intent = new Intent();
        intent.putExtra("extraTabId", tabId);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    protected void choosePhotoFromCameraOrGallery() {
        // check for Camera and WRITE_EXTERNAL_STORAGE permissions
        if(checkCameraExtStoragePermissions()) {
            showChoosePhotoDialog(false);
        } else {
            // Permissions are missing: tell the user which ones to enable in Settings
            if(!askForPermissionsFirstTime) {
                // Both permissions are read again so the toast names exactly the ones still
                // denied.
                boolean canWriteSD = ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                boolean canUseCamera = ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                if(!canUseCamera && !canWriteSD) {
                    Utils.showShortToast(getActivity(), "You didn't grant permissions for using Camera and SD card. Please enable it in device Settings.");
                } else if(!canUseCamera) {
                    Utils.showShortToast(getActivity(), "You didn't grant permissions for using Camera. Please enable it in device Settings.");
                } else if(!canWriteSD){
                    Utils.showShortToast(getActivity(), "You didn't grant permissions for using SD card. Please enable it in device Settings.");
                }
            }
        }
    }

    protected boolean checkCameraExtStoragePermissions() {
        askForPermissionsFirstTime = false;
        boolean canWriteSD = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean canUseCamera = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (canWriteSD && canUseCamera) {
            return true;
        } else {
            // Both permissions are requested even if one is already held. The answer comes back
            // later in onRequestPermissionsResult, so false here means not yet granted, not
            // refused.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERM_REQUEST_CAMERA_EXT_STORAGE);
            return false;
        }
    }

    protected void showChoosePhotoDialog(boolean viaTransaction) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERM_REQUEST_CAMERA_EXT_STORAGE) {
            // results are empty when the request was interrupted
            if(grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                showChoosePhotoDialog(true);
        }
    }
}
