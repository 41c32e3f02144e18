/*
 * Builds the main menu screen. It reads the saved language and theme from the private
 * "MyPreferences" store, relabels the menu buttons for two exact language values, and recolors the
 * views when the theme is "Light". It then wires each button, and the settings icon, to start
 * another activity. Preferences are read only in onCreate, so a changed setting shows here only
 * after the activity is created again.
 */
package com.zalleren.mobile.obd2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate and read only there; the listeners do not use it.
     */
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or those lookups find no
        // views.
        setContentView(R.layout.activity_main);

        // Initialize SharedPreferences
        sharedPreferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        // A missing key yields the empty default, which matches neither language branch, so the
        // buttons keep the text from the layout.
        String selectedLanguage = sharedPreferences.getString("selected_language", "");

        // Show the menu buttons in the selected language
        Button myButton = findViewById(R.id.myButton);
        TextView helloTextView = findViewById(R.id.helloTextView);
        TextView hello2TextView = findViewById(R.id.hello2TextView);
        Button settingsButton = findViewById(R.id.settingsButton);
        Button findMyCarButton = findViewById(R.id.FindMyCarButton);
        Button dashboardButton = findViewById(R.id.dashboardButton);
        Button terminalButton = findViewById(R.id.terminalButton);
        // Only these two exact strings change the labels, and any other value leaves the layout
        // text. The two greeting text views are never relabeled in any language.
        if (selectedLanguage.equals("ภาษาไทย")) {
            myButton.setText("วิเคราะห์ปัญหารถยนต์");
            dashboardButton.setText("แสดงข้อมูลปัจจุบัน");
            settingsButton.setText("การตั้งค่า");
            terminalButton.setText("ป้อนคำสั่งด้วยตัวเอง");
            findMyCarButton.setText("ค้นหาตำแหน่งรถยนต์");

        } else if (selectedLanguage.equals("简体中文")) {
            myButton.setText("分析汽车故障");
            dashboardButton.setText("显示实时数据");
            settingsButton.setText("设置");
            terminalButton.setText("手动输入命令");
            findMyCarButton.setText("查找我的车");
        }

        ImageView settingsIcon = findViewById(R.id.settingsIcon);
        // Retrieve the selected theme from SharedPreferences
        String selectedTheme = sharedPreferences.getString("selected_theme", "");
        RelativeLayout MainView = findViewById(R.id.MainId);
        ScrollView MainMenuId = findViewById(R.id.mainMenuId);

        // The Light branch gives each button the text color as its background and the background
        // color as its text, so buttons invert against the page. Any other theme value keeps the
        // layout's colors and the default settings icon.
        if (selectedTheme.equals("Light")) {
            settingsIcon.setImageResource(R.drawable.settings_light_icon);

            // Looked up only here because it is only recolored under the Light theme.
            TextView versionTextView = findViewById(R.id.versionTextView);
            MainView.setBackgroundColor(getResources().getColor(R.color.light_background_color));
            MainMenuId.setBackgroundColor(getResources().getColor(R.color.light_background_color));
            helloTextView.setTextColor(getResources().getColor(R.color.light_text_color));
            hello2TextView.setTextColor(getResources().getColor(R.color.light_text_color));
            myButton.setTextColor(getResources().getColor(R.color.light_background_color));
            myButton.setBackgroundColor(getResources().getColor(R.color.light_text_color));
            dashboardButton.setTextColor(getResources().getColor(R.color.light_background_color));
            dashboardButton.setBackgroundColor(getResources().getColor(R.color.light_text_color));
            settingsButton.setTextColor(getResources().getColor(R.color.light_background_color));
            settingsButton.setBackgroundColor(getResources().getColor(R.color.light_text_color));
            findMyCarButton.setTextColor(getResources().getColor(R.color.light_background_color));
            findMyCarButton.setBackgroundColor(getResources().getColor(R.color.light_text_color));
            terminalButton.setTextColor(getResources().getColor(R.color.light_background_color));
            terminalButton.setBackgroundColor(getResources().getColor(R.color.light_text_color));
            versionTextView.setTextColor(getResources().getColor(R.color.light_text_color));
        }

        // Each listener starts its target with an explicit Intent and does not call finish, so
        // this menu stays on the back stack and Back returns to it.
        myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the DTCsActivity
                Intent intent = new Intent(MainActivity.this, DTCsActivity.class);
                startActivity(intent);
            }
        });

        findMyCarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the FindMyCarActivity
                Intent intent = new Intent(MainActivity.this, FindMyCarActivity.class);
                startActivity(intent);
            }
        });

        dashboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the DashboardActivity
                Intent intent = new Intent(MainActivity.this, DashboardActivity.class);
                startActivity(intent);
            }
        });

        terminalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the TerminalActivity
                Intent intent = new Intent(MainActivity.this, TerminalActivity.class);
                startActivity(intent);
            }
        });

        // The settings button and the settings icon both open SettingsActivity, so either can be
        // tapped.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the SettingsActivity
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        // Add a click listener to the ImageView
        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open the SettingsActivity
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

    }


}
