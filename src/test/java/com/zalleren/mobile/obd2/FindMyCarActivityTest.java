/*
 * Checks that the find-my-car screen records GPS fixes only while it is open and has location
 * permission, and how a later screen shows the saved position. gpsFix feeds a fix to Robolectric's
 * LocationManager and runs the main looper so listeners receive it.
 * GpsLocationManager.getLastLocation reads back what was saved. install registers a viewer for a
 * URI scheme, so one test can step from no viewer, to a browser, to the maps app, opening a new
 * screen each time.
 */
package com.zalleren.mobile.obd2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FindMyCarActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void gpsFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Runs the delivered location callbacks now, before the caller checks what was saved.
        Wait.idle();
    }

    /**
     * Registers an invented activity that handles ACTION_VIEW in the default category for the
     * given scheme, so the package manager resolves a view intent with that scheme to it.
     */
    private void install(String packageName, String scheme) {
        ComponentName viewer = new ComponentName(packageName, packageName + ".Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void aFixWhileTheScreenIsOpenIsTheCarPositionNextTime() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<FindMyCarActivity> first = Robolectric.buildActivity(FindMyCarActivity.class).setup();
        gpsFix(48.5, 2.25);
        first.pause().stop().destroy();
        // This fix arrives after the first screen is destroyed and must not replace the saved one.
        gpsFix(10, 20);

        FindMyCarActivity second = Robolectric.buildActivity(FindMyCarActivity.class).setup().get();
        // The second screen shows the first screen's fix, 48.5,2.25, not the later 10,20.
        assertEquals("https://www.google.com/maps/search/?api=1&query=48.5,2.25",
                ((TextView) second.findViewById(R.id.findMyCarTextView)).getText().toString());
    }

    @Test
    public void missingLocationPermissionIsRequestedAndGrantingItStartsRecording() {
        FindMyCarActivity screen = Robolectric.buildActivity(FindMyCarActivity.class).setup().get();
        assertEquals(123, shadowOf(screen).getLastRequestedPermission().requestCode);
        gpsFix(10, 20);
        // A fix that arrives before permission is granted is not saved.
        assertNull(GpsLocationManager.getLastLocation(app));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric records permission requests but does not answer them, so the test calls the
        // callback with a granted result itself.
        screen.onRequestPermissionsResult(123, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        gpsFix(48.5, 2.25);
        assertEquals(48.5, GpsLocationManager.getLastLocation(app).getLatitude(), 0);
    }

    @Test
    public void opensTheMapsAppElseABrowserElseShowsTheCoordinatesOnceAPositionIsSaved() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FindMyCarActivity first = Robolectric.buildActivity(FindMyCarActivity.class).setup().get();
        assertEquals("No saved location yet", ((TextView) first.findViewById(R.id.findMyCarTextView)).getText().toString());
        // With nothing saved, the screen shows a message and opens no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        gpsFix(-33.5, 151.25);

        Robolectric.buildActivity(FindMyCarActivity.class).setup();
        // With no app that can view https or geo links, a dialog gives the coordinates as
        // "(lat,lon)" after the message.
        assertEquals("Please install the Google Maps app or use a web browser to view the location.(-33.5,151.25)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        install("org.example.browser", "https");
        Robolectric.buildActivity(FindMyCarActivity.class).setup();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals("https://www.google.com/maps/search/?api=1&query=-33.5,151.25", web.getDataString());
        // The https link is left to whichever browser resolves it, with no package set.
        assertNull(web.getPackage());

        // Both the browser and the maps app are now installed, and the geo link aimed at the maps
        // package is expected.
        install("com.google.android.apps.maps", "geo");
        Robolectric.buildActivity(FindMyCarActivity.class).setup();
        Intent map = shadowOf(app).getNextStartedActivity();
        // The geo URI carries the coordinates twice: as the centre with zoom 15, and as the query.
        assertEquals("geo:-33.5,151.25?z=15&q=-33.5,151.25", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getPackage());
    }
}
