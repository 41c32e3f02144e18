/*
 * Checks that picking a language and a theme and tapping their buttons saves both in
 * "MyPreferences", and that a new settings screen preselects what was saved. It also checks that a
 * saved Thai language and light theme relabel and recolour the screen when it opens.
 */
package com.zalleren.mobile.obd2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

    @Test
    public void chosenLanguageAndThemeAreSavedThenPreselected() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((Spinner) settings.findViewById(R.id.languageSpinner)).setSelection(2);
        ((Spinner) settings.findViewById(R.id.themeSpinner)).setSelection(1);
        // Runs whatever the two selections posted to the main looper before the buttons are
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.languageButton).performClick();
        settings.findViewById(R.id.themeButton).performClick();
        // Position 2 of the language spinner and position 1 of the theme spinner give these saved
        // values.
        assertEquals("简体中文", preferences.getString("selected_language", ""));
        assertEquals("Dark", preferences.getString("selected_theme", ""));

        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // getSelectedItem returns the adapter's item, which the test compares with the saved
        // strings.
        assertEquals("简体中文", ((Spinner) again.findViewById(R.id.languageSpinner)).getSelectedItem());
        assertEquals("Dark", ((Spinner) again.findViewById(R.id.themeSpinner)).getSelectedItem());
    }

    @Test
    public void thaiRelabelsAndLightRecoloursTheScreen() {
        // commit saves synchronously, before the screen is built.
        preferences.edit().putString("selected_language", "ภาษาไทย").putString("selected_theme", "Light").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView title = settings.findViewById(R.id.settingsTextView);
        assertEquals("การตั้งค่า", title.getText().toString());
        assertEquals("ตกลง", ((TextView) settings.findViewById(R.id.themeButton)).getText().toString());
        // In the light theme, the title takes the light text colour and the root view the light
        // background.
        assertEquals(settings.getColor(R.color.light_text_color), title.getCurrentTextColor());
        assertEquals(settings.getColor(R.color.light_background_color), ((ColorDrawable) settings.findViewById(R.id.mainSettingsId).getBackground()).getColor());
    }
}
