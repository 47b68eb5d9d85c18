/*
 * Lets the user pick female or male and saves the choice to the server. Tapping a row checks its
 * radio button, unchecks the other and records 0 or 1 in gender. updateGender refuses to send
 * until one is chosen, then runs UpdateUserTask and on success returns the value as the gender
 * extra, which SettingActivity stores before locking its gender row. Backing out returns no extra,
 * so the caller reads -1 and keeps the row open.
 */
package com.telrarix.telrarix.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.Toast;

import com.telrarix.telrarix.R;
import com.telrarix.telrarix.Utils;
import com.telrarix.telrarix.task.RemoteFetchTask;
import com.telrarix.telrarix.task.UpdateUserTask;

public class SettingGenderChangeActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * -1 means nothing picked yet; 0 is female and 1 is male, matching the labels SettingActivity
     * shows.
     */
    private int gender = -1;
    /**
     * Prevents a second request while one is pending; both callbacks reset it.
     */
    private boolean updateInProgress = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_gender_change);
        Utils.setupStatusBar(this);

        TableRow row = (TableRow)findViewById(R.id.setting_gender_female_row);
        row.setOnClickListener(this);
        row = (TableRow)findViewById(R.id.setting_gender_male_row);
        row.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both radio buttons are set on every tap, so exactly one stays checked and gender matches
        // it.
        switch (v.getId()) {
            case R.id.setting_gender_female_row: {
                RadioButton radioButton = (RadioButton)findViewById(R.id.setting_gender_male_radio);
                radioButton.setChecked(false);
                radioButton = (RadioButton)findViewById(R.id.setting_gender_female_radio);
                radioButton.setChecked(true);
                gender = 0;
                break;
            }
            case R.id.setting_gender_male_row: {
                RadioButton radioButton = (RadioButton)findViewById(R.id.setting_gender_male_radio);
                radioButton.setChecked(true);
                radioButton = (RadioButton)findViewById(R.id.setting_gender_female_radio);
                radioButton.setChecked(false);
                gender = 1;
                break;
            }
        }
    }

    /**
     * Returns an empty intent; SettingActivity reads gender as -1 from it and leaves the saved
     * gender unchanged.
     */
    public void goBack(View view) {
        Intent intent = new Intent();
        if (getParent() == null) {
            setResult (RESULT_OK, intent);
        } else {
            getParent().setResult (RESULT_OK, intent);
        }
        finish();
    }

    public void updateGender(View v) {
        // Any value other than 0 or 1 means no row was tapped yet, so a hint is shown and nothing
        // is sent.
        if (gender != 0 && gender != 1) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.update_gender_select, Toast.LENGTH_SHORT);
            toast.show();
        } else if (!updateInProgress) {
            updateInProgress = true;
            UpdateUserTask task = new UpdateUserTask(getApplicationContext());
            task.setGender(gender);
            task.setActionType(UpdateUserTask.ActionType.gender);
            task.setBasicTaskListener(new RemoteFetchTask.BasicTaskListener() {
                @Override
                public void onSuccess(int errcode) {
                    updateInProgress = false;
                    // A non-zero errcode is handled like a failure: the screen stays open so the
                    // user can retry.
                    if (errcode != 0) {
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.update_gender_error, Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        Intent intent = new Intent();
                        // The value sent to the server is returned so the caller can set
                        // Globals.USERATTR.gender without fetching the profile again.
                        intent.putExtra("gender", gender);
                        if (getParent() == null) {
                            setResult(RESULT_OK, intent);
                        } else {
                            getParent().setResult(RESULT_OK, intent);
                        }
                        finish();
                    }
                }

                @Override
                public void onFailure(int errcode) {
                    updateInProgress = false;
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.update_gender_error, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
            task.execute((Void) null);
        }
    }

    @Override
    public void onBackPressed() {
        this.goBack(null);
    }
}
