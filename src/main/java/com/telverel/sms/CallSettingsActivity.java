/*
 * Lets the user edit call auto-reply settings kept in the "SmsSettings" preferences. onCreate
 * inflates the layout, then initViews binds and tints the widgets, loadSettings fills them from
 * stored values or defaults, and setupListeners wires the tabs, buttons and one-at-a-time toggles.
 * That order matters because the later steps use fields that initViews assigns. Attaching
 * listeners after loading also stops the exclusion listeners from changing the stored values as
 * they load. Nothing is written until the save button runs saveSettings, which copies every widget
 * back under the same keys. Templates for the four message boxes come from a CallTemplateManager
 * that shares the same preferences file.
 */
package com.telverel.sms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;

public class CallSettingsActivity extends AppCompatActivity {

    private SharedPreferences prefs;

    private SwitchMaterial switchMain;
    private TabLayout tabLayout;

    private View layoutSms;
    private View layoutWhatsapp;

    private View layoutInc;
    private View layoutOut;
    private View layoutMiss;
    private View layoutHang;

    private SwitchMaterial switchSim1, switchSim2;
    private SwitchMaterial switchWhatsappStd, switchWhatsappBiz;

    private SwitchMaterial switchIncoming, switchOutgoing, switchMissed, switchHangup;
    private SwitchMaterial switchRepeatToday;

    private TextInputEditText etIncMsg, etOutMsg, etMissMsg, etHangMsg, etFooter;

    private CallTemplateManager templateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the app-wide default to light mode; doing it before super.onCreate lets this
        // activity start with that mode already applied.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_call_settings);

        // Uses the same file name and mode as CallTemplateManager, so both read and write one
        // preferences store.
        prefs = getSharedPreferences("SmsSettings", MODE_PRIVATE);
        templateManager = new CallTemplateManager(this);

        initViews();
        loadSettings();
        setupListeners();
    }

    private void initViews() {
        switchMain = findViewById(R.id.switch_main);
        tabLayout = findViewById(R.id.tab_layout_channels);

        layoutSms = findViewById(R.id.layout_sms_channels);
        layoutWhatsapp = findViewById(R.id.layout_whatsapp_channels);

        layoutInc = findViewById(R.id.layout_incoming);
        layoutOut = findViewById(R.id.layout_outgoing);
        layoutMiss = findViewById(R.id.layout_missed);
        layoutHang = findViewById(R.id.layout_hangup);

        switchSim1 = findViewById(R.id.switch_sim1);
        switchSim2 = findViewById(R.id.switch_sim2);
        switchWhatsappStd = findViewById(R.id.switch_whatsapp_std);
        switchWhatsappBiz = findViewById(R.id.switch_whatsapp_biz);

        switchIncoming = findViewById(R.id.switch_incoming);
        switchOutgoing = findViewById(R.id.switch_outgoing);
        switchMissed = findViewById(R.id.switch_missed);
        switchHangup = findViewById(R.id.switch_hangup);
        switchRepeatToday = findViewById(R.id.switch_repeat_today);

        etIncMsg = findViewById(R.id.et_incoming_msg);
        etOutMsg = findViewById(R.id.et_outgoing_msg);
        etMissMsg = findViewById(R.id.et_missed_msg);
        etHangMsg = findViewById(R.id.et_hangup_msg);
        etFooter = findViewById(R.id.et_footer);

        // Apply Tints
        applySwitchColors(switchMain, switchSim1, switchSim2, switchWhatsappStd, switchWhatsappBiz,
                switchIncoming, switchOutgoing, switchMissed, switchHangup, switchRepeatToday);
    }

    /**
     * Builds one pair of ColorStateLists and shares them across every switch passed in, skipping
     * null entries. The second state spec matches any state that is not checked, so each switch is
     * green when on and red otherwise.
     */
    private void applySwitchColors(SwitchMaterial... switches) {
        int[] thumbColors = new int[] {
                Color.parseColor("#4CAF50"), // Green (ON)
                Color.parseColor("#F44336")  // Red (OFF)
        };

        // A negative attribute id in a state spec means the state is absent. ColorStateList picks
        // the first spec that matches, so this order must line up with thumbColors and
        // trackColors.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked },
                new int[] { -android.R.attr.state_checked }
        };

        // Create semi-transparent track colors
        int trackerOn = Color.argb(77, 76, 175, 80);
        // Alpha 77 of 255 is about 30% opacity. The RGB values repeat the thumb colors: 76,175,80
        // is #4CAF50 and 244,67,54 is #F44336.
        int trackerOff = Color.argb(77, 244, 67, 54);

        int[] trackColors = new int[] {
                trackerOn,
                trackerOff
        };

        ColorStateList thumbList = new ColorStateList(states, thumbColors);
        ColorStateList trackList = new ColorStateList(states, trackColors);

        for (SwitchMaterial sw : switches) {
            if (sw != null) {
                sw.setThumbTintList(thumbList);
                sw.setTrackTintList(trackList);
            }
        }
    }

    /**
     * Each default applies only while its key has never been saved. A fresh install therefore
     * starts with the main switch, SIM 1, switchWhatsappStd, incoming, missed and repeat-today on.
     */
    private void loadSettings() {
        switchMain.setChecked(prefs.getBoolean("main_on", true));
        switchSim1.setChecked(prefs.getBoolean("sim1_on", true));
        switchSim2.setChecked(prefs.getBoolean("sim2_on", false));
        switchWhatsappStd.setChecked(prefs.getBoolean("whatsapp_std_on", true));
        switchWhatsappBiz.setChecked(prefs.getBoolean("whatsapp_biz_on", false));

        switchIncoming.setChecked(prefs.getBoolean("incoming_on", true));
        switchOutgoing.setChecked(prefs.getBoolean("outgoing_on", false));
        switchMissed.setChecked(prefs.getBoolean("missed_on", true));
        switchHangup.setChecked(prefs.getBoolean("hangup_on", false));
        switchRepeatToday.setChecked(prefs.getBoolean("repeat_today", true));

        etIncMsg.setText(prefs.getString("inc_msg", "Hello, I am busy right now. Will call you back."));
        etOutMsg.setText(prefs.getString("out_msg", "I am on another call."));
        etMissMsg.setText(prefs.getString("miss_msg", "Sorry I missed your call."));
        etHangMsg.setText(prefs.getString("hang_msg", "Call ended."));

        // The footer default depends on the "phone" value in the separate "MyPrefs" store. An
        // empty phone keeps the fixed text; otherwise the default is a text built from the phone
        // number. Once footer_msg has been saved, neither default is used.
        String defaultFooter = "Sent via TelveRel";
        String myPhone = getSharedPreferences("MyPrefs", MODE_PRIVATE).getString("phone", "");
        if (!myPhone.isEmpty()) {
            defaultFooter = "https://sites.example/websites/" + myPhone;
        }
        etFooter.setText(prefs.getString("footer_msg", defaultFooter));
    }

    private void setupListeners() {
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // Tab position 0 shows the SIM channel layout and any other position shows the app channel
        // layout. Only selection changes are handled, so the visibility before the first change
        // comes from the layout file.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    layoutSms.setVisibility(View.VISIBLE);
                    layoutWhatsapp.setVisibility(View.GONE);
                } else {
                    layoutSms.setVisibility(View.GONE);
                    layoutWhatsapp.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // SIM Toggles
        switchSim1.setOnCheckedChangeListener((v, isChecked) -> {
            // Checking one SIM unchecks the other, which fires that listener with false, so the
            // chain stops after one step. Both can still be off at once, because unchecking never
            // re-checks anything.
            if (isChecked)
                switchSim2.setChecked(false);
        });
        switchSim2.setOnCheckedChangeListener((v, isChecked) -> {
            if (isChecked)
                switchSim1.setChecked(false);
        });

        // WhatsApp Toggles
        switchWhatsappStd.setOnCheckedChangeListener((v, isChecked) -> {
            // Applies the same one-at-a-time rule to the two app channel switches.
            if (isChecked)
                switchWhatsappBiz.setChecked(false);
        });
        switchWhatsappBiz.setOnCheckedChangeListener((v, isChecked) -> {
            if (isChecked)
                switchWhatsappStd.setChecked(false);
        });

        // Opens the system accessibility settings; the long toast stays over that screen to tell
        // the user which service to turn on.
        findViewById(R.id.btn_enable_accessibility).setOnClickListener(v -> {
            Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
            startActivity(intent);
            Toast.makeText(this, "Find 'SMS WhatsApp Automation' and turn it ON", Toast.LENGTH_LONG).show();
        });

        // Template Buttons
        findViewById(R.id.btn_template_inc)
                .setOnClickListener(v -> templateManager.showDialog(text -> etIncMsg.setText(text)));
        // Like the incoming button above, each button passes a callback bound to its own field, so
        // one CallTemplateManager serves all four message boxes. The chosen text lives only in the
        // field until saveSettings runs.
        findViewById(R.id.btn_template_out)
                .setOnClickListener(v -> templateManager.showDialog(text -> etOutMsg.setText(text)));
        findViewById(R.id.btn_template_miss)
                .setOnClickListener(v -> templateManager.showDialog(text -> etMissMsg.setText(text)));
        findViewById(R.id.btn_template_hang)
                .setOnClickListener(v -> templateManager.showDialog(text -> etHangMsg.setText(text)));

        findViewById(R.id.btnSaveSettings).setOnClickListener(v -> saveSettings());
    }

    /**
     * Writes all fifteen values through one editor. apply updates the in-memory store at once and
     * writes to disk in the background.
     */
    private void saveSettings() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("main_on", switchMain.isChecked());
        editor.putBoolean("sim1_on", switchSim1.isChecked());
        editor.putBoolean("sim2_on", switchSim2.isChecked());
        editor.putBoolean("whatsapp_std_on", switchWhatsappStd.isChecked());
        editor.putBoolean("whatsapp_biz_on", switchWhatsappBiz.isChecked());
        editor.putBoolean("incoming_on", switchIncoming.isChecked());
        editor.putBoolean("outgoing_on", switchOutgoing.isChecked());
        editor.putBoolean("missed_on", switchMissed.isChecked());
        editor.putBoolean("hangup_on", switchHangup.isChecked());
        editor.putBoolean("repeat_today", switchRepeatToday.isChecked());
        editor.putString("inc_msg", etIncMsg.getText().toString());
        editor.putString("out_msg", etOutMsg.getText().toString());
        editor.putString("miss_msg", etMissMsg.getText().toString());
        editor.putString("hang_msg", etHangMsg.getText().toString());
        editor.putString("footer_msg", etFooter.getText().toString());
        editor.apply();

        // Verify Accessibility if WhatsApp is ON
        if (switchWhatsappStd.isChecked() || switchWhatsappBiz.isChecked()) {
            // This check runs after apply, so the values are already stored even when the success
            // toast is skipped. Settings open after a one-second delay, which gives the warning
            // toast time on screen first.
            if (!isAccessibilityServiceEnabled(this, WhatsAppAccessibilityService.class)) {
                Toast.makeText(this, "Accessibility Service is REQUIRED. Opening Settings...", Toast.LENGTH_LONG).show();
                // Open Settings
                new android.os.Handler().postDelayed(() -> {
                    Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    startActivity(intent);
                }, 1000);
                return;
            }
        }

        Toast.makeText(this, "Settings Saved Successfully", Toast.LENGTH_SHORT).show();
    }

    /**
     * ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of package/class component names.
     * The method builds that string for the given class and compares entries ignoring case; for
     * package a.b and class a.b.Svc it looks for "a.b/a.b.Svc". A null setting returns false.
     */
    private boolean isAccessibilityServiceEnabled(Context context, Class<?> service) {
        String prefString = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (prefString != null) {
            String[] services = prefString.split(":");
            for (String cn : services) {
                if (cn.equalsIgnoreCase(context.getPackageName() + "/" + service.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
