/*
 * Lets the user choose which floating-button actions are enabled, keeping ten boolean flags in a
 * static map that is loaded from and saved to the "floating_action_settings" JSON string in the
 * "MyPrefsFile" preferences. onCreate loads the map first. It then gives each checkbox a listener
 * that stores the box's new state under a fixed key and saves the whole map at once. Last, it sets
 * every checkbox from the loaded values. Because a save happens on every toggle, the done button
 * only has to close the screen.
 */
package com.prirorel.federatedid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class FloatActionDisplay extends AppCompatActivity implements View.OnClickListener {

    SharedPreferences pref;
    /**
     * Both pref and editor are created once in onCreate and reused by
     * updateFloatingActionSettings, so no save can happen before onCreate has run.
     */
    SharedPreferences.Editor editor;
    private Button backBtn, preferenceSettingButton;
    TextView headerpcam;
    /**
     * Each checkbox is stored in the map under a string key that is identical to its field name,
     * for example add_barcode_check.
     */
    CheckBox add_barcode_check, add_camera_check, add_demographic_check, add_face_check, add_phone_check, add_report_check, add_note_check, add_temparature_check, add_adverse_check, add_vaccination_check;
    Gson gson = new Gson();


    /**
     * Maps each checkbox key to whether that action is enabled. It is public and static, so it
     * keeps the last loaded or toggled settings while the class stays loaded. Each time this
     * screen opens, onCreate replaces it with a fresh copy read from preferences.
     */
    public static Map<String, Boolean> mapForFloatAction = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.float_action_display);

        preferenceSettingButton = findViewById(R.id.preferenceSettingButton);
        preferenceSettingButton.setVisibility(View.INVISIBLE);
        backBtn = findViewById(R.id.backBtn);
        backBtn.setVisibility(View.INVISIBLE);
        headerpcam = findViewById(R.id.headerpcam);
        headerpcam.setText(R.string.floatingButtonSettings);

        // MODE_PRIVATE keeps this preferences file readable only by this app. The same file name
        // and key must be used anywhere else the settings are read.
        pref =  getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        editor = pref.edit();
        // This must run before the checkbox code below, because that code reads every key of this
        // map.
        mapForFloatAction = getFloatingActionData();

        Button doneBtn = findViewById(R.id.doneButton);
        doneBtn.setOnClickListener(this);

        add_barcode_check = findViewById(R.id.add_barcode_check);
        // Every listener below follows the same pattern. It records the new state under the
        // checkbox's own key and then saves the entire map, so the stored JSON always matches the
        // most recent toggle.
        add_barcode_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    mapForFloatAction.put("add_barcode_check",true);
                } else {
                    mapForFloatAction.put("add_barcode_check",false);
                }
                updateFloatingActionSettings();
            }
        });


        add_temparature_check = findViewById(R.id.add_temparature_check);
        add_temparature_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    mapForFloatAction.put("add_temparature_check",true);
                } else {
                    mapForFloatAction.put("add_temparature_check",false);
                }
                updateFloatingActionSettings();
            }
        });


        add_demographic_check = findViewById(R.id.add_demographic_check);
        add_demographic_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    mapForFloatAction.put("add_demographic_check",true);
                } else {
                    mapForFloatAction.put("add_demographic_check",false);
                }
                updateFloatingActionSettings();
            }
        });

        add_report_check = findViewById(R.id.add_report_check);
        add_report_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    mapForFloatAction.put("add_report_check",true);
                } else {
                    mapForFloatAction.put("add_report_check",false);
                }
                updateFloatingActionSettings();
            }
        });

        add_note_check = findViewById(R.id.add_note_check);
        add_note_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    mapForFloatAction.put("add_note_check",true);
                } else {
                    mapForFloatAction.put("add_note_check",false);
                }
                updateFloatingActionSettings();
            }
        });

        add_camera_check = findViewById(R.id.add_camera_check);
        add_camera_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    mapForFloatAction.put("add_camera_check",true);
                } else {
                    mapForFloatAction.put("add_camera_check",false);
                }
                updateFloatingActionSettings();
            }
        });

        add_vaccination_check = findViewById(R.id.add_vaccination_check);
        add_vaccination_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    mapForFloatAction.put("add_vaccination_check",true);
                } else {
                    mapForFloatAction.put("add_vaccination_check",false);
                }
                updateFloatingActionSettings();
            }
        });

        add_face_check = findViewById(R.id.add_face_check);
        add_face_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    mapForFloatAction.put("add_face_check",true);
                } else {
                    mapForFloatAction.put("add_face_check",false);
                }
                updateFloatingActionSettings();
            }
        });

        add_phone_check = findViewById(R.id.add_phone_check);
        add_phone_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    mapForFloatAction.put("add_phone_check",true);
                } else {
                    mapForFloatAction.put("add_phone_check",false);
                }
                updateFloatingActionSettings();
            }
        });

        add_adverse_check = findViewById(R.id.add_adverse_check);
        add_adverse_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    mapForFloatAction.put("add_adverse_check",true);
                } else {
                    mapForFloatAction.put("add_adverse_check",false);
                }
                updateFloatingActionSettings();
            }
        });

        // Every key read here must exist in the map. get returns a Boolean that is unboxed
        // directly, so stored JSON that lacks any one of the ten keys makes onCreate throw. The
        // listeners are already attached at this point, so a setChecked call that changes a box's
        // state runs its listener, which saves the map again with the same value.
        if(mapForFloatAction.get("add_report_check")) {
            add_report_check.setSelected(true);
            add_report_check.setChecked(true);
        } else {
            add_report_check.setSelected(false);
            add_report_check.setChecked(false);
        }
        if(mapForFloatAction.get("add_note_check")) {
            add_note_check.setSelected(true);
            add_note_check.setChecked(true);
        } else {
            add_note_check.setSelected(false);
            add_note_check.setChecked(false);
        }
        if(mapForFloatAction.get("add_camera_check")) {
            add_camera_check.setSelected(true);
            add_camera_check.setChecked(true);
        } else {
            add_camera_check.setSelected(false);
            add_camera_check.setChecked(false);
        }
        if(mapForFloatAction.get("add_vaccination_check")) {
            add_vaccination_check.setSelected(true);
            add_vaccination_check.setChecked(true);
        } else {
            add_vaccination_check.setSelected(false);
            add_vaccination_check.setChecked(false);
        }
        if(mapForFloatAction.get("add_face_check")) {
            add_face_check.setSelected(true);
            add_face_check.setChecked(true);
        } else {
            add_face_check.setSelected(false);
            add_face_check.setChecked(false);
        }
        if(mapForFloatAction.get("add_phone_check")) {
            add_phone_check.setSelected(true);
            add_phone_check.setChecked(true);
        } else {
            add_phone_check.setSelected(false);
            add_phone_check.setChecked(false);
        }
        if(mapForFloatAction.get("add_adverse_check")) {
            add_adverse_check.setSelected(true);
            add_adverse_check.setChecked(true);
        } else {
            add_adverse_check.setSelected(false);
            add_adverse_check.setChecked(false);
        }
        if(mapForFloatAction.get("add_barcode_check")) {
            add_barcode_check.setSelected(true);
            add_barcode_check.setChecked(true);
        } else {
            add_barcode_check.setSelected(false);
            add_barcode_check.setChecked(false);
        }
        if(mapForFloatAction.get("add_temparature_check")) {
            add_temparature_check.setSelected(true);
            add_temparature_check.setChecked(true);
        } else {
            add_temparature_check.setSelected(false);
            add_temparature_check.setChecked(false);
        }
        if(mapForFloatAction.get("add_demographic_check")) {
            add_demographic_check.setSelected(true);
            add_demographic_check.setChecked(true);
        } else {
            add_demographic_check.setSelected(false);
            add_demographic_check.setChecked(false);
        }
    }

    /**
     * Reads the saved JSON, or, when nothing has been saved yet, the built-in default, in which
     * barcode and phone start off and the other eight start on. Gson parses the JSON booleans as
     * Boolean values in the returned map. As a side effect, the same map is also assigned to the
     * static field.
     */
    private Map<String, Boolean> getFloatingActionData() {
        Map<String, Boolean> map;
        String mapString = pref.getString("floating_action_settings", "{\"add_report_check\":true,\"add_note_check\":true,\"add_adverse_check\":true,\"add_phone_check\":false,\"add_face_check\":true,\"add_vaccination_check\":true,\"add_camera_check\":true,\"add_barcode_check\":false,\"add_temparature_check\":true,\"add_demographic_check\":true} ");
        System.out.println(mapString);
        map = gson.fromJson(mapString, Map.class);
        mapForFloatAction = map;
        return map;
    }

    /**
     * Serialises the entire map, not just the key that changed. commit writes it synchronously
     * before returning, so a later getFloatingActionData sees the change even if the screen is
     * closed right after.
     */
    public void updateFloatingActionSettings() {
        String mapToString = gson.toJson(mapForFloatAction);
        System.out.println(mapToString);
        editor.putString("floating_action_settings", mapToString);
        editor.commit();
    }

    @Override
    public void onClick(View v) {
        // The cast assumes that every view using this listener is a Button. Only the done button
        // is registered here.
        Button thisButton = (Button) v;
        ApplicationClass app = (ApplicationClass)getApplicationContext();
        // A click that the application's shared debouncer refuses is dropped before any action
        // runs.
        if (app.mDebouncedClickListener.canClick(v) == false)
            return;
        switch (thisButton.getId()) {
            case R.id.doneButton:
                // No save is needed when leaving, because every toggle has already been written to
                // preferences.
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
