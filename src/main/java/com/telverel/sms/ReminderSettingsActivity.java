/*
 * Provides the reminder settings screen: a master on/off switch, a reminder time, nine category
 * switches with their detail checkboxes, and seven editable message templates, all kept in one
 * private SharedPreferences file. On creation the views are bound, filled from stored values or
 * defaults, and then wired so each category switch enables or disables its own controls. Nothing
 * is written until the save button runs saveSettings, which gathers every value into one editor
 * and, after a confirmation when reminders are off, applies it in performSave. performSave then
 * calls updateReminderAlarms, which uses the on-screen switch and time to schedule or cancel a
 * single daily broadcast to ReminderReceiver.
 */
package com.telverel.sms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Calendar;
import java.util.Locale;

/**
 * Every key written by saveSettings is read back by loadSettings with the same spelling; a key
 * renamed in one method and not the other falls back to its default on the next load without any
 * error.
 */
public class ReminderSettingsActivity extends AppCompatActivity {
    /**
     * Name of the preferences file; any other component that reads these reminder settings must
     * open this same name to see what is saved here.
     */
    private static final String PREFS_NAME = "ReminderSettings";
    
    /**
     * Opened once in onCreate before any view is filled; loadSettings and saveSettings both depend
     * on it being set.
     */
    private SharedPreferences prefs;
    
    // UI Components
    private SwitchMaterial switchReminderMain;
    /**
     * The time button also stores the chosen time: its text, in hour:minute:second form, is what
     * saveSettings persists and what updateReminderAlarms parses.
     */
    private MaterialButton btnReminderTime, btnSaveSettings;
    private ImageView btnBack;
    
    // Category Switches
    private SwitchMaterial switchPremiumDueAll, switchPremiumPendingAll, switchPolicyLapsedAll;
    private SwitchMaterial switchCurrentMonthAll, switchSbDueAll, switchMaturityAll;
    private SwitchMaterial switchBirthdayAll, switch18thBirthdayAll, switchMoodsAll;
    
    // Checkboxes
    private CheckBox cbPremiumDue1Month, cbPremiumDue15Days, cbPremiumDue7Days, cbPremiumDue2Days, cbPremiumDueToday, cbPremiumDueExcludeMonthly, cbPremiumDueAutoSms;
    private CheckBox cbPremiumPending7Days, cbPremiumPending15Days, cbPremiumPending25Days, cbPremiumPending3Months, cbPremiumPending5Months, cbPremiumPendingAutoSms;
    private CheckBox cbPolicyLapsed1st, cbPolicyLapsed2nd, cbPolicyLapsed3rd, cbPolicyLapsed4th, cbPolicyLapsedLastDay, cbPolicyLapsedAutoSms;
    private CheckBox cbCurrentMonth30Days, cbCurrentMonth15Days, cbCurrentMonth10Days, cbCurrentMonth5Days, cbCurrentMonthLastDay, cbCurrentMonthAutoSms;
    private CheckBox cbSbDue1Month, cbSbDue3Months, cbSbDueAutoSms;
    private CheckBox cbMaturity1Month, cbMaturity3Months, cbMaturityAutoSms;
    private CheckBox cbBirthdayToday, cbBirthdayAutoSms, cb18thBirthdayToday, cb18thBirthdayAutoSms;
    /**
     * These three checkboxes belong to no category switch, so no toggle method ever disables them;
     * they stay editable whatever the switches say.
     */
    private CheckBox cbLapsedPolicy7Days, cbGraceExpired7Days, cbAnniversaryToday;
    private CheckBox cbMoodsDaily, cbMoodsAutoSms;
    
    // Message Templates
    private TextInputEditText etMsgPremiumDue, etMsgPremiumPending, etMsgSbDue, etMsgMaturity;
    /**
     * Template fields; text in braces such as {POLICY}, {DATE} and {NAME} is saved exactly as
     * typed, because this screen does no substitution.
     */
    private TextInputEditText etMsgBirthday, etMsg18thBirthday, etMsgMoods;

    /**
     * Views must be found before loadSettings writes into them. Listeners are attached only after
     * loading; setupListeners then applies each restored category switch to its controls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_settings);
        
        // MODE_PRIVATE limits the file to this app's own user id.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        initViews();
        loadSettings();
        setupListeners();
        
        // Called last, so the screen is already loaded and wired however the user answers the
        // prompt.
        checkPermissions();
    }

    /**
     * Both permissions are asked for at startup in one request, since Android refuses a second
     * request while the first is still open. Neither result blocks the rest of the screen.
     */
    private void checkPermissions() {
        // Only permissions not yet granted are collected, so when everything is already granted no
        // request is made.
        java.util.ArrayList<String> listPermissionsNeeded = new java.util.ArrayList<>();
        // This custom permission is checked and requested on every API level.
        if (ContextCompat.checkSelfPermission(this, "com.superapps.agent.permission.ACCESS_DATABASE") != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add("com.superapps.agent.permission.ACCESS_DATABASE");
        }
        
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // are never asked for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            // Request code 1002 is the value a permission result callback would receive to
            // identify this request.
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]), 1002);
        }
    }

    /**
     * Must run before loadSettings and setupListeners, which use every field set here; an id
     * missing from the layout leaves its field null, and the later setChecked or setEnabled call
     * on it throws.
     */
    private void initViews() {
        switchReminderMain = findViewById(R.id.switch_reminder_main);
        btnReminderTime = findViewById(R.id.btn_reminder_time);
        btnBack = findViewById(R.id.btn_back);
        btnSaveSettings = findViewById(R.id.btn_save_settings);
        
        switchPremiumDueAll = findViewById(R.id.switch_premium_due_all);
        switchPremiumPendingAll = findViewById(R.id.switch_premium_pending_all);
        switchPolicyLapsedAll = findViewById(R.id.switch_policy_lapsed_all);
        switchCurrentMonthAll = findViewById(R.id.switch_current_month_all);
        switchSbDueAll = findViewById(R.id.switch_sb_due_all);
        switchMaturityAll = findViewById(R.id.switch_maturity_all);
        switchBirthdayAll = findViewById(R.id.switch_birthday_all);
        switch18thBirthdayAll = findViewById(R.id.switch_18th_birthday_all);
        switchMoodsAll = findViewById(R.id.switch_moods_all);
        
        cbPremiumDue1Month = findViewById(R.id.cb_premium_due_1month);
        cbPremiumDue15Days = findViewById(R.id.cb_premium_due_15days);
        cbPremiumDue7Days = findViewById(R.id.cb_premium_due_7days);
        cbPremiumDue2Days = findViewById(R.id.cb_premium_due_2days);
        cbPremiumDueToday = findViewById(R.id.cb_premium_due_today);
        cbPremiumDueExcludeMonthly = findViewById(R.id.cb_premium_due_exclude_monthly);
        cbPremiumDueAutoSms = findViewById(R.id.cb_premium_due_auto_sms);
        
        cbPremiumPending7Days = findViewById(R.id.cb_premium_pending_7days);
        cbPremiumPending15Days = findViewById(R.id.cb_premium_pending_15days);
        cbPremiumPending25Days = findViewById(R.id.cb_premium_pending_25days);
        cbPremiumPending3Months = findViewById(R.id.cb_premium_pending_3months);
        cbPremiumPending5Months = findViewById(R.id.cb_premium_pending_5months);
        cbPremiumPendingAutoSms = findViewById(R.id.cb_premium_pending_auto_sms);
        
        cbPolicyLapsed1st = findViewById(R.id.cb_policy_lapsed_1st);
        cbPolicyLapsed2nd = findViewById(R.id.cb_policy_lapsed_2nd);
        cbPolicyLapsed3rd = findViewById(R.id.cb_policy_lapsed_3rd);
        cbPolicyLapsed4th = findViewById(R.id.cb_policy_lapsed_4th);
        cbPolicyLapsedLastDay = findViewById(R.id.cb_policy_lapsed_last_day);
        cbPolicyLapsedAutoSms = findViewById(R.id.cb_policy_lapsed_auto_sms);
        
        cbCurrentMonth30Days = findViewById(R.id.cb_current_month_30days);
        cbCurrentMonth15Days = findViewById(R.id.cb_current_month_15days);
        cbCurrentMonth10Days = findViewById(R.id.cb_current_month_10days);
        cbCurrentMonth5Days = findViewById(R.id.cb_current_month_5days);
        cbCurrentMonthLastDay = findViewById(R.id.cb_current_month_last_day);
        cbCurrentMonthAutoSms = findViewById(R.id.cb_current_month_auto_sms);
        
        cbSbDue1Month = findViewById(R.id.cb_sb_due_1month);
        cbSbDue3Months = findViewById(R.id.cb_sb_due_3months);
        cbSbDueAutoSms = findViewById(R.id.cb_sb_due_auto_sms);
        
        cbMaturity1Month = findViewById(R.id.cb_maturity_1month);
        cbMaturity3Months = findViewById(R.id.cb_maturity_3months);
        cbMaturityAutoSms = findViewById(R.id.cb_maturity_auto_sms);
        
        cbBirthdayToday = findViewById(R.id.cb_birthday_today);
        cbBirthdayAutoSms = findViewById(R.id.cb_birthday_auto_sms);
        cb18thBirthdayToday = findViewById(R.id.cb_18th_birthday_today);
        cb18thBirthdayAutoSms = findViewById(R.id.cb_18th_birthday_auto_sms);
        cbLapsedPolicy7Days = findViewById(R.id.cb_lapsed_policy_7days);
        cbGraceExpired7Days = findViewById(R.id.cb_grace_expired_7days);
        cbAnniversaryToday = findViewById(R.id.cb_anniversary_today);
        
        cbMoodsDaily = findViewById(R.id.cb_moods_daily);
        cbMoodsAutoSms = findViewById(R.id.cb_moods_auto_sms);
        
        etMsgPremiumDue = findViewById(R.id.et_msg_premium_due);
        etMsgPremiumPending = findViewById(R.id.et_msg_premium_pending);
        etMsgSbDue = findViewById(R.id.et_msg_sb_due);
        etMsgMaturity = findViewById(R.id.et_msg_maturity);
        etMsgBirthday = findViewById(R.id.et_msg_birthday);
        etMsg18thBirthday = findViewById(R.id.et_msg_18th_birthday);
        etMsgMoods = findViewById(R.id.et_msg_moods);
    }

    /**
     * Each get returns the stored value when present and the literal default otherwise. A first
     * launch therefore shows reminders on at 09:00:00, every category on except Moods, and every
     * checkbox on except the auto-SMS and exclude-monthly options. No listener is attached yet, so
     * these setChecked calls trigger no toggle.
     */
    private void loadSettings() {
        switchReminderMain.setChecked(prefs.getBoolean("reminder_enabled", true));
        // The stored string goes straight into the button text, and updateReminderAlarms reads it
        // back from there, so it must begin with hour and minute separated by a colon.
        btnReminderTime.setText(prefs.getString("reminder_time", "09:00:00"));
        
        switchPremiumDueAll.setChecked(prefs.getBoolean("premium_due_all", true));
        switchPremiumPendingAll.setChecked(prefs.getBoolean("premium_pending_all", true));
        switchPolicyLapsedAll.setChecked(prefs.getBoolean("policy_lapsed_all", true));
        switchCurrentMonthAll.setChecked(prefs.getBoolean("current_month_all", true));
        switchSbDueAll.setChecked(prefs.getBoolean("sb_due_all", true));
        switchMaturityAll.setChecked(prefs.getBoolean("maturity_all", true));
        switchBirthdayAll.setChecked(prefs.getBoolean("birthday_all", true));
        switch18thBirthdayAll.setChecked(prefs.getBoolean("18th_birthday_all", true));
        switchMoodsAll.setChecked(prefs.getBoolean("moods_all", false));
        
        cbPremiumDue1Month.setChecked(prefs.getBoolean("premium_due_1month", true));
        cbPremiumDue15Days.setChecked(prefs.getBoolean("premium_due_15days", true));
        cbPremiumDue7Days.setChecked(prefs.getBoolean("premium_due_7days", true));
        cbPremiumDue2Days.setChecked(prefs.getBoolean("premium_due_2days", true));
        cbPremiumDueToday.setChecked(prefs.getBoolean("premium_due_today", true));
        cbPremiumDueExcludeMonthly.setChecked(prefs.getBoolean("premium_due_exclude_monthly", false));
        cbPremiumDueAutoSms.setChecked(prefs.getBoolean("premium_due_auto_sms", false));
        
        cbPremiumPending7Days.setChecked(prefs.getBoolean("premium_pending_7days", true));
        cbPremiumPending15Days.setChecked(prefs.getBoolean("premium_pending_15days", true));
        cbPremiumPending25Days.setChecked(prefs.getBoolean("premium_pending_25days", true));
        cbPremiumPending3Months.setChecked(prefs.getBoolean("premium_pending_3months", true));
        cbPremiumPending5Months.setChecked(prefs.getBoolean("premium_pending_5months", true));
        cbPremiumPendingAutoSms.setChecked(prefs.getBoolean("premium_pending_auto_sms", false));
        
        cbPolicyLapsed1st.setChecked(prefs.getBoolean("policy_lapsed_1st", true));
        cbPolicyLapsed2nd.setChecked(prefs.getBoolean("policy_lapsed_2nd", true));
        cbPolicyLapsed3rd.setChecked(prefs.getBoolean("policy_lapsed_3rd", true));
        cbPolicyLapsed4th.setChecked(prefs.getBoolean("policy_lapsed_4th", true));
        cbPolicyLapsedLastDay.setChecked(prefs.getBoolean("policy_lapsed_last_day", true));
        cbPolicyLapsedAutoSms.setChecked(prefs.getBoolean("policy_lapsed_auto_sms", false));
        
        cbCurrentMonth30Days.setChecked(prefs.getBoolean("current_month_30days", true));
        cbCurrentMonth15Days.setChecked(prefs.getBoolean("current_month_15days", true));
        cbCurrentMonth10Days.setChecked(prefs.getBoolean("current_month_10days", true));
        cbCurrentMonth5Days.setChecked(prefs.getBoolean("current_month_5days", true));
        cbCurrentMonthLastDay.setChecked(prefs.getBoolean("current_month_last_day", true));
        cbCurrentMonthAutoSms.setChecked(prefs.getBoolean("current_month_auto_sms", false));
        
        cbSbDue1Month.setChecked(prefs.getBoolean("sb_due_1month", true));
        cbSbDue3Months.setChecked(prefs.getBoolean("sb_due_3months", true));
        cbSbDueAutoSms.setChecked(prefs.getBoolean("sb_due_auto_sms", false));
        
        cbMaturity1Month.setChecked(prefs.getBoolean("maturity_1month", true));
        cbMaturity3Months.setChecked(prefs.getBoolean("maturity_3months", true));
        cbMaturityAutoSms.setChecked(prefs.getBoolean("maturity_auto_sms", false));
        
        cbBirthdayToday.setChecked(prefs.getBoolean("birthday_today", true));
        cbBirthdayAutoSms.setChecked(prefs.getBoolean("birthday_auto_sms", false));
        cb18thBirthdayToday.setChecked(prefs.getBoolean("18th_birthday_today", true));
        cb18thBirthdayAutoSms.setChecked(prefs.getBoolean("18th_birthday_auto_sms", false));
        
        cbLapsedPolicy7Days.setChecked(prefs.getBoolean("lapsed_policy_7days", true));
        cbGraceExpired7Days.setChecked(prefs.getBoolean("grace_expired_7days", true));
        cbAnniversaryToday.setChecked(prefs.getBoolean("anniversary_today", true));
        
        cbMoodsDaily.setChecked(prefs.getBoolean("moods_daily", true));
        cbMoodsAutoSms.setChecked(prefs.getBoolean("moods_auto_sms", false));
        
        // Load message templates
        etMsgPremiumDue.setText(prefs.getString("msg_premium_due", "Dear Client, Your policy premium for policy {POLICY} is due on {DATE}. Please pay to avoid lapse."));
        // Template defaults apply only while a key is absent; once saved, even an empty field is
        // stored as an empty string and loads back empty instead of falling back to the default.
        etMsgPremiumPending.setText(prefs.getString("msg_premium_pending", "Dear Client, Your policy premium for {POLICY} is still pending. Kindly pay at the earliest."));
        etMsgSbDue.setText(prefs.getString("msg_sb_due", "Dear Client, Your SB payment for policy {POLICY} is due on {DATE}."));
        etMsgMaturity.setText(prefs.getString("msg_maturity", "Dear Client, Your policy {POLICY} is maturing on {DATE}. Please contact us for details."));
        etMsgBirthday.setText(prefs.getString("msg_birthday", "Happy Birthday {NAME}! Wishing you a great year ahead."));
        etMsg18thBirthday.setText(prefs.getString("msg_18th_birthday", "Happy 18th Birthday {NAME}! You are now eligible for more insurance benefits."));
        etMsgMoods.setText(prefs.getString("msg_moods", "Wishing you a productive and happy day ahead! - Super Agent"));
    }

    /**
     * Attached only after loadSettings, so restoring the saved switch states did not invoke any
     * toggle method. Each category switch changes only whether its controls are enabled, never
     * their checked state, so turning a category off and on again brings back the same selections.
     */
    private void setupListeners() {
        // finish discards unsaved edits, because only the save button writes to preferences.
        btnBack.setOnClickListener(v -> finish());
        btnReminderTime.setOnClickListener(v -> showTimePicker());
        btnSaveSettings.setOnClickListener(v -> saveSettings());
        
        // Category Switch Listeners
        switchPremiumDueAll.setOnCheckedChangeListener((buttonView, isChecked) -> togglePremiumDue(isChecked));
        switchPremiumPendingAll.setOnCheckedChangeListener((buttonView, isChecked) -> togglePremiumPending(isChecked));
        switchPolicyLapsedAll.setOnCheckedChangeListener((buttonView, isChecked) -> togglePolicyLapsed(isChecked));
        switchCurrentMonthAll.setOnCheckedChangeListener((buttonView, isChecked) -> toggleCurrentMonth(isChecked));
        switchSbDueAll.setOnCheckedChangeListener((buttonView, isChecked) -> toggleSbDue(isChecked));
        switchMaturityAll.setOnCheckedChangeListener((buttonView, isChecked) -> toggleMaturity(isChecked));
        switchBirthdayAll.setOnCheckedChangeListener((buttonView, isChecked) -> toggleBirthday(isChecked));
        switch18thBirthdayAll.setOnCheckedChangeListener((buttonView, isChecked) -> toggle18thBirthday(isChecked));
        switchMoodsAll.setOnCheckedChangeListener((buttonView, isChecked) -> toggleMoods(isChecked));
        
        // The restored switches fired no listener, so their controls take the loaded state here.
        togglePremiumDue(switchPremiumDueAll.isChecked());
        togglePremiumPending(switchPremiumPendingAll.isChecked());
        togglePolicyLapsed(switchPolicyLapsedAll.isChecked());
        toggleCurrentMonth(switchCurrentMonthAll.isChecked());
        toggleSbDue(switchSbDueAll.isChecked());
        toggleMaturity(switchMaturityAll.isChecked());
        toggleBirthday(switchBirthdayAll.isChecked());
        toggle18thBirthday(switch18thBirthdayAll.isChecked());
        toggleMoods(switchMoodsAll.isChecked());
    }

    /**
     * Like the other toggle methods, this only changes the enabled state. The checked values and
     * text remain and are still saved by saveSettings, so a disabled category keeps its stored
     * choices.
     */
    private void toggleMoods(boolean enabled) {
        cbMoodsDaily.setEnabled(enabled);
        cbMoodsAutoSms.setEnabled(enabled);
        etMsgMoods.setEnabled(enabled);
    }

    /**
     * Covers all seven premium-due checkboxes, including exclude-monthly and auto-SMS, plus the
     * premium-due template.
     */
    private void togglePremiumDue(boolean enabled) {
        cbPremiumDue1Month.setEnabled(enabled);
        cbPremiumDue15Days.setEnabled(enabled);
        cbPremiumDue7Days.setEnabled(enabled);
        cbPremiumDue2Days.setEnabled(enabled);
        cbPremiumDueToday.setEnabled(enabled);
        cbPremiumDueExcludeMonthly.setEnabled(enabled);
        cbPremiumDueAutoSms.setEnabled(enabled);
        etMsgPremiumDue.setEnabled(enabled);
    }

    private void togglePremiumPending(boolean enabled) {
        cbPremiumPending7Days.setEnabled(enabled);
        cbPremiumPending15Days.setEnabled(enabled);
        cbPremiumPending25Days.setEnabled(enabled);
        cbPremiumPending3Months.setEnabled(enabled);
        cbPremiumPending5Months.setEnabled(enabled);
        cbPremiumPendingAutoSms.setEnabled(enabled);
        etMsgPremiumPending.setEnabled(enabled);
    }

    /**
     * The policy-lapsed and current-month categories have no template field, so only their
     * checkboxes are toggled.
     */
    private void togglePolicyLapsed(boolean enabled) {
        cbPolicyLapsed1st.setEnabled(enabled);
        cbPolicyLapsed2nd.setEnabled(enabled);
        cbPolicyLapsed3rd.setEnabled(enabled);
        cbPolicyLapsed4th.setEnabled(enabled);
        cbPolicyLapsedLastDay.setEnabled(enabled);
        cbPolicyLapsedAutoSms.setEnabled(enabled);
    }

    private void toggleCurrentMonth(boolean enabled) {
        cbCurrentMonth30Days.setEnabled(enabled);
        cbCurrentMonth15Days.setEnabled(enabled);
        cbCurrentMonth10Days.setEnabled(enabled);
        cbCurrentMonth5Days.setEnabled(enabled);
        cbCurrentMonthLastDay.setEnabled(enabled);
        cbCurrentMonthAutoSms.setEnabled(enabled);
    }

    private void toggleSbDue(boolean enabled) {
        cbSbDue1Month.setEnabled(enabled);
        cbSbDue3Months.setEnabled(enabled);
        cbSbDueAutoSms.setEnabled(enabled);
        etMsgSbDue.setEnabled(enabled);
    }

    private void toggleMaturity(boolean enabled) {
        cbMaturity1Month.setEnabled(enabled);
        cbMaturity3Months.setEnabled(enabled);
        cbMaturityAutoSms.setEnabled(enabled);
        etMsgMaturity.setEnabled(enabled);
    }

    private void toggleBirthday(boolean enabled) {
        cbBirthdayToday.setEnabled(enabled);
        cbBirthdayAutoSms.setEnabled(enabled);
        etMsgBirthday.setEnabled(enabled);
    }

    /**
     * Independent of toggleBirthday: each birthday category has its own switch, so either can be
     * off while the other stays editable.
     */
    private void toggle18thBirthday(boolean enabled) {
        cb18thBirthdayToday.setEnabled(enabled);
        cb18thBirthdayAutoSms.setEnabled(enabled);
        etMsg18thBirthday.setEnabled(enabled);
    }

    /**
     * The dialog opens at the current clock time, not at the saved reminder time.
     */
    private void showTimePicker() {
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        
        // The final argument true selects 24-hour mode, so hourOfDay runs from 0 to 23.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, (view, hourOfDay, selectedMinute) -> {
            // Both fields are zero-padded and seconds are fixed at 00. For example, picking 7:05
            // gives 07:05:00, the same shape as the default that updateReminderAlarms splits on
            // colons.
            String time = String.format(Locale.getDefault(), "%02d:%02d:00", hourOfDay, selectedMinute);
            // Only the button text changes; the time is not persisted or scheduled until save.
            btnReminderTime.setText(time);
        }, hour, minute, true);
        timePickerDialog.show();
    }

    /**
     * Collects every control into a single editor but writes nothing yet. The write happens in
     * performSave, so all keys are applied together or not at all.
     */
    private void saveSettings() {
        SharedPreferences.Editor editor = prefs.edit();
        
        // Values are read from the widgets whether or not they are enabled, so a switched-off
        // category still stores its checkbox states and template text.
        editor.putBoolean("reminder_enabled", switchReminderMain.isChecked());
        editor.putString("reminder_time", btnReminderTime.getText().toString());
        
        editor.putBoolean("premium_due_all", switchPremiumDueAll.isChecked());
        editor.putBoolean("premium_pending_all", switchPremiumPendingAll.isChecked());
        editor.putBoolean("policy_lapsed_all", switchPolicyLapsedAll.isChecked());
        editor.putBoolean("current_month_all", switchCurrentMonthAll.isChecked());
        editor.putBoolean("sb_due_all", switchSbDueAll.isChecked());
        editor.putBoolean("maturity_all", switchMaturityAll.isChecked());
        editor.putBoolean("birthday_all", switchBirthdayAll.isChecked());
        editor.putBoolean("18th_birthday_all", switch18thBirthdayAll.isChecked());
        editor.putBoolean("moods_all", switchMoodsAll.isChecked());
        
        editor.putBoolean("premium_due_1month", cbPremiumDue1Month.isChecked());
        editor.putBoolean("premium_due_15days", cbPremiumDue15Days.isChecked());
        editor.putBoolean("premium_due_7days", cbPremiumDue7Days.isChecked());
        editor.putBoolean("premium_due_2days", cbPremiumDue2Days.isChecked());
        editor.putBoolean("premium_due_today", cbPremiumDueToday.isChecked());
        editor.putBoolean("premium_due_exclude_monthly", cbPremiumDueExcludeMonthly.isChecked());
        editor.putBoolean("premium_due_auto_sms", cbPremiumDueAutoSms.isChecked());
        
        editor.putBoolean("premium_pending_7days", cbPremiumPending7Days.isChecked());
        editor.putBoolean("premium_pending_15days", cbPremiumPending15Days.isChecked());
        editor.putBoolean("premium_pending_25days", cbPremiumPending25Days.isChecked());
        editor.putBoolean("premium_pending_3months", cbPremiumPending3Months.isChecked());
        editor.putBoolean("premium_pending_5months", cbPremiumPending5Months.isChecked());
        editor.putBoolean("premium_pending_auto_sms", cbPremiumPendingAutoSms.isChecked());
        
        editor.putBoolean("policy_lapsed_1st", cbPolicyLapsed1st.isChecked());
        editor.putBoolean("policy_lapsed_2nd", cbPolicyLapsed2nd.isChecked());
        editor.putBoolean("policy_lapsed_3rd", cbPolicyLapsed3rd.isChecked());
        editor.putBoolean("policy_lapsed_4th", cbPolicyLapsed4th.isChecked());
        editor.putBoolean("policy_lapsed_last_day", cbPolicyLapsedLastDay.isChecked());
        editor.putBoolean("policy_lapsed_auto_sms", cbPolicyLapsedAutoSms.isChecked());
        
        editor.putBoolean("current_month_30days", cbCurrentMonth30Days.isChecked());
        editor.putBoolean("current_month_15days", cbCurrentMonth15Days.isChecked());
        editor.putBoolean("current_month_10days", cbCurrentMonth10Days.isChecked());
        editor.putBoolean("current_month_5days", cbCurrentMonth5Days.isChecked());
        editor.putBoolean("current_month_last_day", cbCurrentMonthLastDay.isChecked());
        editor.putBoolean("current_month_auto_sms", cbCurrentMonthAutoSms.isChecked());
        
        editor.putBoolean("sb_due_1month", cbSbDue1Month.isChecked());
        editor.putBoolean("sb_due_3months", cbSbDue3Months.isChecked());
        editor.putBoolean("sb_due_auto_sms", cbSbDueAutoSms.isChecked());
        
        editor.putBoolean("maturity_1month", cbMaturity1Month.isChecked());
        editor.putBoolean("maturity_3months", cbMaturity3Months.isChecked());
        editor.putBoolean("maturity_auto_sms", cbMaturityAutoSms.isChecked());
        
        editor.putBoolean("birthday_today", cbBirthdayToday.isChecked());
        editor.putBoolean("birthday_auto_sms", cbBirthdayAutoSms.isChecked());
        editor.putBoolean("18th_birthday_today", cb18thBirthdayToday.isChecked());
        editor.putBoolean("18th_birthday_auto_sms", cb18thBirthdayAutoSms.isChecked());
        
        editor.putBoolean("lapsed_policy_7days", cbLapsedPolicy7Days.isChecked());
        editor.putBoolean("grace_expired_7days", cbGraceExpired7Days.isChecked());
        editor.putBoolean("anniversary_today", cbAnniversaryToday.isChecked());
        
        editor.putBoolean("moods_daily", cbMoodsDaily.isChecked());
        editor.putBoolean("moods_auto_sms", cbMoodsAutoSms.isChecked());
        
        // Save message templates
        editor.putString("msg_premium_due", etMsgPremiumDue.getText().toString());
        editor.putString("msg_premium_pending", etMsgPremiumPending.getText().toString());
        editor.putString("msg_sb_due", etMsgSbDue.getText().toString());
        editor.putString("msg_maturity", etMsgMaturity.getText().toString());
        editor.putString("msg_birthday", etMsgBirthday.getText().toString());
        editor.putString("msg_18th_birthday", etMsg18thBirthday.getText().toString());
        editor.putString("msg_moods", etMsgMoods.getText().toString());
        
        // With the master switch off, the user is asked first. Dismissing the dialog without
        // pressing a button drops the editor, so nothing is saved.
        if (!switchReminderMain.isChecked()) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Reminders Disabled")
                    .setMessage("Your daily reminders are currently turned OFF. You won't receive any notifications. Would you like to turn them ON before saving?")
                    .setPositiveButton("Turn ON", (dialog, which) -> {
                        // Turning the switch on and calling saveSettings again builds a fresh
                        // editor from the now-on switch, which skips this dialog. The editor built
                        // in this call is left unapplied.
                        switchReminderMain.setChecked(true);
                        saveSettings();
                    })
                    .setNegativeButton("Keep OFF", (dialog, which) -> {
                        // Saves with reminder_enabled false, which leads updateReminderAlarms to
                        // cancel the alarm.
                        performSave(editor);
                    })
                    .show();
        } else {
            performSave(editor);
        }
    }

    /**
     * apply updates the in-memory preferences at once and writes the file in the background
     * without returning a result, so a failed disk write is not reported here.
     */
    private void performSave(SharedPreferences.Editor editor) {
        editor.apply();
        // The success toast appears before scheduling, so it shows even when updateReminderAlarms
        // then stops to ask for exact-alarm access; the settings are saved either way.
        Toast.makeText(this, "Settings saved successfully", Toast.LENGTH_SHORT).show();
        updateReminderAlarms();
    }

    /**
     * Reads the master switch and the time button directly, not the preferences, so it uses the
     * widget values at the moment of saving.
     */
    private void updateReminderAlarms() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, ReminderReceiver.class);
        // The receiver intent and request code 1001 stay fixed, so every call resolves to the same
        // PendingIntent. A new setRepeating therefore replaces any earlier alarm, and
        // cancel removes it. FLAG_IMMUTABLE is needed because API 31 and later require either the
        // mutable or the immutable flag.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1001, intent, 
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        if (switchReminderMain.isChecked()) {
            // The text is split on colons and only the first two parts are used: "09:00:00" gives
            // hour 9 and minute 0. Text with no colon, or with a non-numeric hour or minute, makes
            // the parsing throw.
            String timeStr = btnReminderTime.getText().toString();
            String[] parts = timeStr.split(":");
            int hour = Integer.parseInt(parts[0]);
            int minute = Integer.parseInt(parts[1]);
            
            // Starts from the current instant and overwrites hour, minute and second, keeping
            // today's date.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            
            // A time already past today moves to tomorrow: saving at 10:30 with 09:00 set gives
            // 09:00 tomorrow, while 11:00 stays today. The comparison is strict, so a time equal
            // to now is kept.
            if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }
            
            // From API 31 (S) the app may lack exact-alarm access. In that case the system
            // settings page for this package opens and the method returns without scheduling or
            // cancelling, so any earlier alarm stays as it was until the next save.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!alarmManager.canScheduleExactAlarms()) {
                    Intent intentPerm = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    intentPerm.setData(android.net.Uri.parse("package:" + getPackageName()));
                    startActivity(intentPerm);
                    Toast.makeText(this, "Please grant permission to schedule exact alarms for reminders", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            
            // This alarm fires at the computed time and again every day after it.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
            // Logs the first trigger time in the device's local time zone.
            android.util.Log.d("ReminderSettings", "Alarm scheduled for: " + calendar.getTime().toString());
        } else {
            // cancel matches the PendingIntent built above, removing the daily alarm whether or
            // not one had been set.
            alarmManager.cancel(pendingIntent);
            android.util.Log.d("ReminderSettings", "Alarm cancelled");
            Toast.makeText(this, "Reminders are currently DISABLED", Toast.LENGTH_SHORT).show();
        }
    }
}
