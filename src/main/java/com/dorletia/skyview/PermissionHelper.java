package com.dorletia.skyview;

import android.content.pm.PackageManager;

import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the React Native activity for runtime permissions and tells one listener the outcome.
 * Permissions that the activity already holds are granted at once, without asking.
 */
class PermissionHelper {

    interface PermissionsListener {
        void onPermissionGranted(int requestCode);

        void onPermissionRejectedManyTimes(List<String> deniedPermissions, int requestCode);
    }

    private final PermissionAwareActivity activity;
    private PermissionsListener listener;

    PermissionHelper(PermissionAwareActivity activity) {
        this.activity = activity;
    }

    void setListener(PermissionsListener listener) {
        this.listener = listener;
    }

    void requestPermission(String[] permissions, final int requestCode) {
        final List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onPermissionGranted(requestCode);
            return;
        }
        activity.requestPermissions(missing.toArray(new String[0]), requestCode, new PermissionListener() {
            @Override
            public boolean onRequestPermissionsResult(int code, String[] asked, int[] grantResults) {
                // An interrupted request comes back with no results: nothing was granted.
                List<String> denied = new ArrayList<>();
                for (int i = 0; i < missing.size(); i++) {
                    if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        denied.add(missing.get(i));
                    }
                }
                if (denied.isEmpty()) {
                    listener.onPermissionGranted(code);
                } else {
                    listener.onPermissionRejectedManyTimes(denied, code);
                }
                // The result is handled: the activity may drop this listener.
                return true;
            }
        });
    }
}
