package com.torritro.hr_monitor.activities;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.torritro.hr_monitor.R;
import com.torritro.hr_monitor.storage.AHRMDataStorage;
import com.torritro.hr_monitor.views.AHRMZonesSettingsView;

/**
 * Edits the user's profile and zones in AHRMDataStorage. The fields are stored when the screen
 * pauses; a field left empty or not a number keeps its stored value, and Max HR is stored only when
 * it was changed, so that until then it follows gender and age. The zone lines are stored by
 * AHRMZonesSettingsView itself while they are dragged, and a tap on a zone label renames the zone.
 */
public class AHRMSettingsActivity extends AppCompatActivity {

    private EditText mNameEditText;
    private EditText mAgeEditText;
    private EditText mWeightEditText;
    private EditText mMaxHrEditText;
    private String mMaxHrShown;
    private RadioGroup mGenderRadioGroup;
    private CheckBox mScreenCheckBox;
    private AHRMZonesSettingsView mZonesSettingsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mNameEditText = findViewById(R.id.name_editText);
        mAgeEditText = findViewById(R.id.age_editText);
        mWeightEditText = findViewById(R.id.weight_editText);
        mMaxHrEditText = findViewById(R.id.max_hr_editText);
        mGenderRadioGroup = findViewById(R.id.gender_radioGroup);
        mScreenCheckBox = findViewById(R.id.screen_checkBox);

        mNameEditText.setText((String) AHRMDataStorage.restoreData(AHRMDataStorage.NAME_KEY));
        mAgeEditText.setText(String.valueOf(AHRMDataStorage.restoreData(AHRMDataStorage.AGE_KEY)));
        mWeightEditText.setText(String.valueOf(AHRMDataStorage.restoreData(AHRMDataStorage.WEIGHT_KEY)));
        mMaxHrShown = String.valueOf(AHRMDataStorage.restoreData(AHRMDataStorage.MAX_HR_KEY));
        mMaxHrEditText.setText(mMaxHrShown);
        mGenderRadioGroup.check((int) AHRMDataStorage.restoreData(AHRMDataStorage.GENDER_KEY) == 0 ? R.id.male_radioButton : R.id.female_radioButton);
        mScreenCheckBox.setChecked((boolean) AHRMDataStorage.restoreData(AHRMDataStorage.SCREEN_KEY));

        // The zone editor takes its size in its constructor, so it is made once the container is
        // laid out.
        FrameLayout zonesLayout = findViewById(R.id.zones_layout);
        zonesLayout.post(() -> {
            mZonesSettingsView = new AHRMZonesSettingsView(this, zonesLayout.getWidth(), zonesLayout.getHeight());
            mZonesSettingsView.setListener(this::renameZone);
            zonesLayout.addView(mZonesSettingsView);
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        String name = mNameEditText.getText().toString().trim();
        if (!name.isEmpty()) {
            AHRMDataStorage.storeData(name, AHRMDataStorage.NAME_KEY);
        }
        AHRMDataStorage.storeData(mGenderRadioGroup.getCheckedRadioButtonId() == R.id.male_radioButton ? 0 : 1, AHRMDataStorage.GENDER_KEY);
        storeNumber(mAgeEditText, AHRMDataStorage.AGE_KEY);
        storeNumber(mWeightEditText, AHRMDataStorage.WEIGHT_KEY);
        if (!mMaxHrEditText.getText().toString().trim().equals(mMaxHrShown)) {
            storeNumber(mMaxHrEditText, AHRMDataStorage.MAX_HR_KEY);
        }
        AHRMDataStorage.storeData(mScreenCheckBox.isChecked(), AHRMDataStorage.SCREEN_KEY);
    }

    private void storeNumber(EditText editText, String key) {
        try {
            AHRMDataStorage.storeData(Integer.parseInt(editText.getText().toString().trim()), key);
        } catch (NumberFormatException e) {
            // Not a number: the stored value stays.
        }
    }

    private void renameZone(int zoneNumber) {
        final String key = "ZONE" + zoneNumber + "_NAME_KEY";
        final EditText nameEditText = new EditText(this);
        nameEditText.setText((String) AHRMDataStorage.restoreData(key));

        new AlertDialog.Builder(this)
                .setTitle(R.string.zone_name)
                .setView(nameEditText)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String name = nameEditText.getText().toString().trim();
                    if (!name.isEmpty()) {
                        AHRMDataStorage.storeData(name, key);
                        mZonesSettingsView.resetZones();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
