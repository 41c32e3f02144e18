/*
 * Builds a screen with BLUETOOTH_CONNECT denied, so the screen requests it. It then grants the
 * permission and passes the screen a granted result with the request code it used, since
 * Robolectric records the request but never answers it. Idling the main looper afterwards runs
 * whatever the screen posted in response.
 */
package com.zalleren.mobile.obd2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens a screen as on a first launch: it asks for BLUETOOTH_CONNECT, and the user grants it. */
final class FirstLaunch {
    private FirstLaunch() {}

    static <T extends Activity> ActivityController<T> grantingConnect(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        controller.get().onRequestPermissionsResult(shadowOf(controller.get()).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.BLUETOOTH_CONNECT}, new int[]{PackageManager.PERMISSION_GRANTED});
        Wait.idle();
        return controller;
    }
}
