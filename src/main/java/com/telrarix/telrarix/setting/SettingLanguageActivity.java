/*
 * Lets the user choose between English and Chinese and applies the choice only when it is
 * confirmed. onCreate starts from CONFIG.language and falls back to English when that is empty.
 * Tapping a row changes only the language field and the radio buttons through setLanguage.
 * updateLanguage writes the field to CONFIG.language, applies it through Utils.updateLanguage and
 * closes the screen, so leaving any other way keeps the previous setting.
 */
package com.telrarix.telrarix.setting;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TableRow;

import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.R;
import com.telrarix.telrarix.Utils;

public class SettingLanguageActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Pending choice, "en" or "zh"; it reaches CONFIG only in updateLanguage.
     */
    private String language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_language);
        Utils.setupStatusBar(this);

        TableRow chineseTableRow = (TableRow) findViewById(R.id.setting_language_chinese_row);
        chineseTableRow.setOnClickListener(this);

        TableRow englishTableRow = (TableRow) findViewById(R.id.setting_language_english_row);
        englishTableRow.setOnClickListener(this);

        language = CONFIG.language.isEmpty() ? "en" : CONFIG.language;
        setLanguage();
    }

    /**
     * Sets both radio buttons on every call so that exactly one stays checked; any value other
     * than "en", compared ignoring case, checks Chinese.
     */
    private void setLanguage() {
        if (language.equalsIgnoreCase("en")) {
            RadioButton englishRadioButton = (RadioButton) findViewById(R.id.setting_language_english_radio);
            englishRadioButton.setChecked(true);
            RadioButton chineseRadioButton = (RadioButton) findViewById(R.id.setting_language_chinese_radio);
            chineseRadioButton.setChecked(false);
        } else {
            RadioButton englishRadioButton = (RadioButton) findViewById(R.id.setting_language_english_radio);
            englishRadioButton.setChecked(false);
            RadioButton chineseRadioButton = (RadioButton) findViewById(R.id.setting_language_chinese_radio);
            chineseRadioButton.setChecked(true);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.setting_language_english_row:
                language = "en";
                setLanguage();
                break;
            case  R.id.setting_language_chinese_row:
                language = "zh";
                setLanguage();
                break;
            default:
                break;
        }
    }

    /**
     * The view argument is not used; the activity closes as soon as the language has been applied.
     */
    public void updateLanguage(View view) {
        Log.d("xxx", "selected lang:" + language);
        CONFIG.language = language;
        Utils.updateLanguage(this);
        finish();
    }
}
