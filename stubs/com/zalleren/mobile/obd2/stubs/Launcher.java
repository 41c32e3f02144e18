/*
 * The start: plays the phone's part under Robolectric, the app's host here, and no more. It grants
 * BLUETOOTH_CONNECT and ACCESS_FINE_LOCATION, turns Bluetooth on with two paired devices,
 * Headphones and OBDII, the latter served by the ELM327 stand-in, starts the launcher activity
 * that the manifest names, then carries out the steps given as its first argument, separated by
 * ';':
 *   ID            taps the view with that id
 *   ID=TEXT       types TEXT into that EditText, or picks the item TEXT of that Spinner
 *   TEXT          taps the button of the open dialog that shows TEXT
 *   back          closes the current screen
 *   restart       closes every screen and starts the launcher activity again, in the same process
 *   wait=N        lets N seconds of real time pass while the main looper runs
 * After each step it starts the activity that the app asked for, gives the GPS provider a fix and
 * prints the screen. The second argument sets the car, as "key=value;...": coolant (°C), rpm,
 * speed (km/h), volts, ignition (on or off), stored, pending and permanent (codes joined by ','),
 * gps ("lat,lon").
 */
package com.zalleren.mobile.obd2.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Obd2Device.class, Obd2Socket.class})
public class Launcher {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private Application app;
    private Location gps;
    private int toasts;

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        System.setProperty("launcher.steps", args.length > 0 ? args[0] : "");
        System.setProperty("launcher.car", args.length > 1 ? args[1] : "");
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before the app starts, so the app's permission checks pass
        // without any prompt, unlike a real phone, where the user must first allow runtime
        // permissions such as these.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        Obd2Device.pair();
        gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(13.7563);
        gps.setLongitude(100.5018);
        setCar(System.getProperty("launcher.car"));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        startApp();
        show("start");
        for (String step : System.getProperty("launcher.steps").split(";")) {
            if (!step.trim().isEmpty()) {
                step(step.trim());
                show(step.trim());
            }
        }
    }

    private void setCar(String settings) {
        Elm327 car = Obd2Device.adapter;
        for (String setting : settings.split(";")) {
            String[] pair = setting.split("=", 2);
            String value = pair.length > 1 ? pair[1].trim() : "";
            List<String> codes = value.isEmpty() ? Collections.emptyList() : Arrays.asList(value.split(","));
            switch (pair[0].trim()) {
                case "coolant": car.coolantCelsius = Integer.parseInt(value); break;
                case "rpm": car.rpm = Integer.parseInt(value); break;
                case "speed": car.speedKmh = Integer.parseInt(value); break;
                case "volts": car.batteryVolts = Double.parseDouble(value); break;
                case "ignition": car.ignitionOn = value.equals("on"); break;
                case "stored": car.storedCodes.clear(); car.storedCodes.addAll(codes); break;
                case "pending": car.pendingCodes.clear(); car.pendingCodes.addAll(codes); break;
                case "permanent": car.permanentCodes.clear(); car.permanentCodes.addAll(codes); break;
                case "gps":
                    String[] position = value.split(",");
                    gps.setLatitude(Double.parseDouble(position[0]));
                    gps.setLongitude(Double.parseDouble(position[1]));
                    break;
                case "": break;
                default: throw new IllegalArgumentException("unknown car setting: " + setting);
            }
        }
    }

    private void step(String step) throws Exception {
        Activity activity = screens.peek().get();
        Dialog dialog = openDialog(activity);
        Button dialogButton = dialog == null ? null : find(dialog.getWindow().getDecorView(), step);
        int id = app.getResources().getIdentifier(step.split("=", 2)[0], "id", app.getPackageName());
        if (step.equals("back")) {
            activity.onBackPressed();
        } else if (step.equals("restart")) {
            // Every screen is closed and the launcher activity started again in the same process,
            // so static fields such as Obd2Device.adapter keep their values; a relaunch in a new
            // process would start them afresh.
            while (!screens.isEmpty()) {
                close();
            }
            startApp();
        } else if (step.startsWith("wait=")) {
            long end = System.currentTimeMillis() + (long) (Double.parseDouble(step.substring(5)) * 1000);
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } else if (dialogButton != null) {
            dialogButton.performClick();
        } else if (id == 0 || activity.findViewById(id) == null) {
            System.out.println("No such view or step: " + step);
        } else if (step.contains("=")) {
            View view = activity.findViewById(id);
            String text = step.split("=", 2)[1];
            if (view instanceof Spinner) {
                Spinner spinner = (Spinner) view;
                for (int i = 0; i < spinner.getCount(); i++) {
                    if (String.valueOf(spinner.getItemAtPosition(i)).equals(text)) {
                        spinner.setSelection(i);
                    }
                }
            } else {
                ((EditText) view).setText(text);
            }
        } else {
            activity.findViewById(id).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Only intents that name a component in the app's own package are started here. Any other
        // intent, including one with no component, is just printed, whereas Android would resolve
        // it and open another app.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                start(intent);
            } else {
                System.out.println("Opens outside the app: " + intent);
            }
        }
        while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
            close();
        }
        if (screens.isEmpty()) {
            System.out.println("The app has no screen left; the next step restarts it.");
            startApp();
        }
        // The provider gets one fix per step, after that step's actions and after a wait= has
        // ended, and not while the looper idles during the wait, unlike a real GPS provider, which
        // keeps sending fixes.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(new Location(gps));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startApp() throws Exception {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private void start(Intent intent) throws Exception {
        ActivityController<? extends Activity> below = screens.peek();
        if (below != null) {
            below.pause();
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screens.push(Robolectric.buildActivity(type, intent).setup());
        if (below != null) {
            below.stop();
        }
    }

    private void close() {
        ActivityController<? extends Activity> top = screens.pop();
        top.pause();
        if (!screens.isEmpty()) {
            screens.peek().restart().resume();
        }
        top.stop().destroy();
    }

    /** The dialog that the screen shows, if any: one left by a closed screen is not shown. */
    private static Dialog openDialog(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof ContextWrapper && owner != activity) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        return owner == activity && dialog.isShowing() ? dialog : null;
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button button = find(((ViewGroup) view).getChildAt(i), text);
            if (button != null) {
                return button;
            }
        }
        return null;
    }

    private void show(String step) {
        Activity activity = screens.peek().get();
        System.out.println("== " + step + " -> " + activity.getClass().getSimpleName());
        print(activity.findViewById(android.R.id.content), "  ");
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  Toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = openDialog(activity);
        if (dialog != null) {
            System.out.println("  Dialog:");
            print(dialog.getWindow().getDecorView(), "    ");
        }
    }

    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof Spinner) {
            System.out.println(indent + "[" + ((Spinner) view).getSelectedItem() + "]");
            return;
        } else if (view instanceof EditText) {
            System.out.println(indent + "<" + ((EditText) view).getText() + ">");
        } else if (view instanceof Button) {
            System.out.println(indent + "(" + ((Button) view).getText() + ")");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText().toString().replaceAll("\r+", "\n" + indent));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
