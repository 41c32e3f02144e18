/*
 * Shows the last car position that GpsLocationManager saved in preferences, both as a tappable
 * link and by opening a map right away. onCreate reads the stored coordinates, or says that none
 * are saved yet, and builds one search URL for both the link target and its text. It then passes
 * the coordinates to openGoogleMaps, which prefers the Maps app and falls back to any browser,
 * then to a dialog.
 */
package com.zalleren.mobile.obd2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

public class FindMyCarActivity extends Activity {
    private GpsLocationManager gpsLocationManager;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 123;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findmycar);
        gpsLocationManager = new GpsLocationManager(this);
        // Record the car's position while this screen is open; the answer to the request starts it
        // when the permission is missing.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            gpsLocationManager.requestLocationUpdates();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
        }

        // Last saved car location
        Location location = GpsLocationManager.getLastLocation(this);
        // Before any fix was saved there is no position to show or open
        if (location == null) {
            ((TextView) findViewById(R.id.findMyCarTextView)).setText("No saved location yet");
            return;
        }
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();


        // Show the location as a clickable link
        TextView findMyCarTextView = findViewById(R.id.findMyCarTextView);
        String url = "https://www.google.com/maps/search/?api=1&query="
                + latitude + "," + longitude;
        // HtmlCompat turns the anchor into a link span, and LinkMovementMethod makes it respond to
        // taps; without it, the link would show but not open.
        findMyCarTextView.setText(HtmlCompat.fromHtml("<a href='" + url + "'>" + url + "</a>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        findMyCarTextView.setMovementMethod(LinkMovementMethod.getInstance());

        openGoogleMaps(latitude, longitude);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            gpsLocationManager.requestLocationUpdates();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        gpsLocationManager.stopLocationUpdates();
    }

    private void openGoogleMaps(double latitude, double longitude) {
        // The geo URI centres the map on the point at zoom 15 and drops a pin through q.
        Uri mapUri = Uri.parse("geo:" + latitude + "," + longitude + "?z=15&q=" + latitude + "," + longitude);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
        // Limiting the intent to the Maps package lets resolveActivity tell whether that app is
        // installed.
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        } else {
            // If there's no maps app installed, open the link in a browser
            Uri browserUri = Uri.parse("https://www.google.com/maps/search/?api=1&query=" + latitude + "," + longitude);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, browserUri);
            // If no browser can handle the URL either, a dialog shows the coordinates.
            if (browserIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(browserIntent);
            } else {
                showNoMapsAppDialog(latitude, longitude);
            }
        }
    }
    private void showNoMapsAppDialog(double latitude, double longitude) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Maps Not Available");
        builder.setMessage("Please install the Google Maps app or use a web browser to view the location." + "(" + latitude + "," + longitude + ")");
        builder.setPositiveButton("OK", (dialog, which) -> {
            // Do nothing, let the user dismiss the dialog
        });
        builder.show();
    }

}
