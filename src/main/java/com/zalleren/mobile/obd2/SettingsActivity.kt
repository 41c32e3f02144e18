/*
 * Shows a settings screen where the user picks a display language and a theme from two spinners,
 * and saves each pick to the "MyPreferences" shared preferences when its button is tapped. On
 * creation it reads the stored values, preselects the matching spinner entries, switches the
 * labels to Thai when that language is stored, and recolors the views when the Light theme is
 * stored. The spinner listeners only keep the current pick in local variables, and nothing is
 * written until the matching button is pressed. The labels and colors follow the values read at
 * startup, not later spinner changes.
 */
package com.zalleren.mobile.obd2

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    private lateinit var sharedPreferences: SharedPreferences;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)

        // Captured by both lambdas below: the listener overwrites it on each selection and the
        // button saves whatever it holds when tapped.
        var mLanguage = ""
        val languageSpinner: Spinner = findViewById(R.id.languageSpinner)
        //set spinners
        val languages = arrayOf(
            "ภาษาไทย",
            "English",
            "简体中文"
        )
        languageSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            languages
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        val selectedLanguage = sharedPreferences.getString("selected_language","")
        // An empty string is the default for a missing key, so only a saved value gets matched.
        // For example, a stored "English" gives indexOf 1 and preselects that entry, while an
        // unknown string gives -1 and leaves the spinner at position 0.
        if(selectedLanguage != null && selectedLanguage.length > 0) {
            val languageId = languages.indexOf(selectedLanguage);
            if (languageId != -1) languageSpinner.setSelection(languageId)
        }
        languageSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                // Position indexes the same array the adapter was built from, so it maps straight
                // back to the label text.
                mLanguage = languages[position]
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {};
        })
        val languageButton: Button = findViewById(R.id.languageButton)
        languageButton.setOnClickListener{
            // Stores the label string itself, which is what the indexOf lookup above matches on
            // the next launch. apply() writes in the background, and the screen is not relabeled
            // until the activity is created again.
            sharedPreferences.edit().putString("selected_language",mLanguage).apply()
        }

        var mTheme = ""
        val themeSpinner: Spinner = findViewById(R.id.themeSpinner)
        val themes = arrayOf(
            "Light",
            "Dark"
        )
        themeSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            themes
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        //set saved theme selection
        val theme = sharedPreferences.getString("selected_theme","")
        if(theme != null && theme.length > 0) {
            val themeIndex = themes.indexOf(theme);
            if (themeIndex != -1) themeSpinner.setSelection(themeIndex)
        }

        //set font color and background color according to saved theme

        val settingsTextView =  findViewById<TextView>(R.id.settingsTextView)
        val languagesLabel =  findViewById<TextView>(R.id.languagesLabel)
        val themeLabel =  findViewById<TextView>(R.id.themeLabel)
        val themeButton: Button =  findViewById(R.id.themeButton)

        //localize labels when Thai is the saved language
        if(selectedLanguage == "ภาษาไทย") {
            settingsTextView.text = "การตั้งค่า"
            languagesLabel.text = "ภาษา"
            themeLabel.text = "รูปแบบ"
            languageButton.text = "ตกลง"
            themeButton.text = "ตกลง"
        }

        // Only Light gets explicit colors here; "Dark" or an unset theme leaves the layout's own
        // colors. The buttons swap the pair, with the background color as text and the text color
        // as fill.
        if(theme == "Light") {
            val mainSettingsId = findViewById<ScrollView>(R.id.mainSettingsId)
            mainSettingsId.setBackgroundColor(getResources().getColor(R.color.light_background_color))
            val mainSettingsIdLayout = findViewById<LinearLayout>(R.id.mainSettingsIdLayout)
            mainSettingsIdLayout.setBackgroundColor(getResources().getColor(R.color.light_background_color))
            //set main viewText color
            settingsTextView.setTextColor(getResources().getColor(R.color.light_text_color))
            languagesLabel.setTextColor(getResources().getColor(R.color.light_text_color))
            themeLabel.setTextColor(getResources().getColor(R.color.light_text_color))
            languageButton.setTextColor(getResources().getColor(R.color.light_background_color))
            languageButton.setBackgroundColor(getResources().getColor(R.color.light_text_color))
            themeButton.setTextColor(getResources().getColor(R.color.light_background_color))
            themeButton.setBackgroundColor(getResources().getColor(R.color.light_text_color))
            // The hex literal is too large for Int, so Kotlin reads it as a Long and toInt() turns
            // it into the signed ARGB int that setBackgroundColor takes.
            languageSpinner.setBackgroundColor(0xffeeeeee.toInt())
            themeSpinner.setBackgroundColor(0xffeeeeee.toInt())
        }

        themeSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                mTheme = themes[position]
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {};
        })
        themeButton.setOnClickListener{
            // Saves under "selected_theme", the key read at startup, so the new colors appear only
            // the next time this screen is created.
            sharedPreferences.edit().putString("selected_theme",mTheme).apply()
        }
    }
}
