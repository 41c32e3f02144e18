/*
 * Checks the main menu's navigation, its labels for each saved language and its colours in the
 * light theme. open writes the language and theme to "MyPreferences" before building the menu, so
 * the menu reads them as it is created. Each tap's target screen is read from Robolectric's queue
 * of started activities.
 */
package com.zalleren.mobile.obd2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The five menu buttons, in the same order as the labels in savedLanguageLabelsTheButtons.
     */
    private final int[] buttons = {R.id.myButton, R.id.dashboardButton, R.id.terminalButton, R.id.settingsButton, R.id.FindMyCarButton};

    private MainActivity open(String language, String theme) {
        app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit()
                .putString("selected_language", language).putString("selected_theme", theme).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity menu, int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    @Test
    public void eachButtonAndTheSettingsImageOpenTheirScreen() {
        // The test expects the running application to be a MyApplication.
        assertTrue(app instanceof MyApplication);
        MainActivity menu = open("", "");
        // The settings image opens the same screen as the settings button.
        int[] views = {R.id.myButton, R.id.dashboardButton, R.id.terminalButton, R.id.settingsButton, R.id.settingsIcon, R.id.FindMyCarButton};
        Class<?>[] screens = {DTCsActivity.class, DashboardActivity.class, TerminalActivity.class, SettingsActivity.class, SettingsActivity.class, FindMyCarActivity.class};
        for (int i = 0; i < views.length; i++) {
            menu.findViewById(views[i]).performClick();
            // getNextStartedActivity removes the intent from the queue, so each check sees only
            // the tap just made.
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void savedLanguageLabelsTheButtons() {
        String[][] labels = {
                {"", "Trouble Codes", "Dashboard", "Terminal", "Settings", "Find My Car"},
                {"ภาษาไทย", "วิเคราะห์ปัญหารถยนต์", "แสดงข้อมูลปัจจุบัน", "ป้อนคำสั่งด้วยตัวเอง", "การตั้งค่า", "ค้นหาตำแหน่งรถยนต์"},
                {"简体中文", "分析汽车故障", "显示实时数据", "手动输入命令", "设置", "查找我的车"},
        };
        for (String[] language : labels) {
            MainActivity menu = open(language[0], "");
            for (int i = 0; i < buttons.length; i++) {
                assertEquals(language[i + 1], text(menu, buttons[i]));
            }
        }
    }

    @Test
    public void lightThemeUsesLightColoursAndTheLightSettingsImage() {
        MainActivity dark = open("", "Dark");
        // The dark theme is checked only through its settings image.
        assertEquals(R.drawable.settings_icon, shadowOf(((ImageView) dark.findViewById(R.id.settingsIcon)).getDrawable()).getCreatedFromResId());

        MainActivity light = open("", "Light");
        int background = app.getColor(R.color.light_background_color);
        int text = app.getColor(R.color.light_text_color);
        assertEquals(R.drawable.settings_light_icon, shadowOf(((ImageView) light.findViewById(R.id.settingsIcon)).getDrawable()).getCreatedFromResId());
        assertEquals(background, ((ColorDrawable) light.findViewById(R.id.MainId).getBackground()).getColor());
        assertEquals(text, ((TextView) light.findViewById(R.id.helloTextView)).getCurrentTextColor());
        // In the light theme the buttons swap the colours: the text uses the background colour and
        // the background uses the text colour.
        for (int button : buttons) {
            assertEquals(background, ((TextView) light.findViewById(button)).getCurrentTextColor());
            assertEquals(text, ((ColorDrawable) light.findViewById(button).getBackground()).getColor());
        }
    }
}
