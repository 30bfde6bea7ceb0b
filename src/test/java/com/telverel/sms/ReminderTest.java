/*
 * Tests the reminder settings screen and the daily alarm it sets, end to end under Robolectric.
 * Setup registers an SMS binder service, allows exact alarms, mounts the policies ContentProvider
 * and grants its permission plus notifications. Policies are inserted through that provider;
 * pass() then opens the settings, toggles views, saves, fires the scheduled alarm and gathers the
 * SMS lines ReminderReceiver logged. Tests check saved defaults and templates, alarm times and
 * types, the permission prompt on first launch, cancelling on disable, and which birthday,
 * premium-due and greeting messages a pass sends.
 */
package com.telverel.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.internal.telephony.ISms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import agentapp.PoliciesProvider;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * The phone's SMS service, which the host lacks on API 35: without it SmsManager.divideMessage
     * throws "Sms is not supported" when it asks for the default subscription. Its binder must not be
     * null, as TelephonyManager links to it.
     */
    static void smsService() {
        // ISms.Default gives the AIDL default answer to each call; only asBinder is overridden, to
        // return a live Binder.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
    }

    /**
     * Custom permission granted in setUp and denied in some tests to cut the code under test off
     * from the policies provider.
     */
    private static final String DB = "com.superapps.agent.permission.ACCESS_DATABASE";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken from the test application, so the shadow's scheduled and fired alarms are the ones the
     * activity and receiver use.
     */
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);

    @Before
    public void setUp() {
        smsService();
        // Makes AlarmManager report that exact alarms may be scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Mounts the policies provider under its authority, so policy() inserts and the reminder
        // pass's reads go to the same store.
        Robolectric.setupContentProvider(PoliciesProvider.class, "com.superapps.agent.provider");
        // Full access is the default; tests that need a refusal deny permissions afterwards.
        shadowOf(app).grantPermissions(DB, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Formats today shifted by offset days as dd/MM/yyyy; day(7) is a week ahead, and
     * day(0).substring(0, 6) keeps only the dd/MM/ part, so appending a year gives a birth date
     * whose day and month are today's.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(c.getTime());
    }

    /**
     * Inserts one policy row; a null argument stores a null column, which tests use for a missing
     * birth date, due date or mobile.
     */
    private void policy(String polNum, String name, String mob, String dob, String fup) {
        ContentValues v = new ContentValues();
        v.put("PolNum", polNum);
        v.put("CName", name);
        v.put("Mob", mob);
        v.put("DOB", dob);
        v.put("FUP", fup);
        app.getContentResolver().insert(Uri.parse("content://com.superapps.agent.provider/policies"), v);
    }

    private static String text(ReminderSettingsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean checked(ReminderSettingsActivity a, int id) {
        return ((Checkable) a.findViewById(id)).isChecked();
    }

    /**
     * Opens the time picker from the time button, sets hour and minute, and confirms with its
     * positive button.
     */
    private static void pick(ReminderSettingsActivity a, int hour, int minute) {
        a.findViewById(R.id.btn_reminder_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Opens the settings, clicks the given views, taps Save, then fires the alarm it set. Returns
     * what the pass logged for each SMS it handed to SmsManager: "number | Message: text".
     */
    private List<String> pass(int... clicks) {
        ReminderSettingsActivity a = Robolectric.buildActivity(ReminderSettingsActivity.class).setup().get();
        // Each click flips a view from the state loaded from preferences, so an id that defaults
        // to off is turned on.
        for (int id : clicks) a.findViewById(id).performClick();
        a.findViewById(R.id.btn_save_settings).performClick();
        // Fires the alarm the save just scheduled, then idles so work it posted to the main looper
        // runs before the logs are read.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReminderReceiver")) {
            // Cuts the 12-character prefix SMS Sent to plus its trailing space, leaving number |
            // Message: text.
            if (item.msg.startsWith("SMS Sent to ")) sent.add(item.msg.substring(12));
        }
        return sent;
    }

    @Test
    public void settingsLoadDefaultsAndSaveWhatWasSetWithOneDailyAlarm() {
        ReminderSettingsActivity a = Robolectric.buildActivity(ReminderSettingsActivity.class).setup().get();
        // Fresh-install defaults: reminders and birthdays on, greetings off, birthday auto-SMS
        // off, time 09:00.
        assertTrue(checked(a, R.id.switch_reminder_main));
        assertTrue(checked(a, R.id.switch_birthday_all));
        assertFalse(checked(a, R.id.switch_moods_all));
        assertFalse(checked(a, R.id.cb_birthday_auto_sms));
        assertEquals("09:00:00", text(a, R.id.btn_reminder_time));
        assertEquals("Happy Birthday {NAME}! Wishing you a great year ahead.", text(a, R.id.et_msg_birthday));

        a.findViewById(R.id.cb_birthday_auto_sms).performClick();
        ((EditText) a.findViewById(R.id.et_msg_birthday)).setText("Hi {NAME}");
        // Sets 00:00 through the dialog, so the reloaded time button must read 00:00:00.
        pick(a, 0, 0);
        a.findViewById(R.id.btn_save_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Settings saved successfully", ShadowToast.getTextOfLatestToast());

        // A new activity instance reloads from preferences, showing that the checkbox, template
        // and time were saved.
        ReminderSettingsActivity again = Robolectric.buildActivity(ReminderSettingsActivity.class).setup().get();
        assertTrue(checked(again, R.id.cb_birthday_auto_sms));
        assertEquals("Hi {NAME}", text(again, R.id.et_msg_birthday));
        assertEquals("00:00:00", text(again, R.id.btn_reminder_time));

        // 00:00 has passed today, so the alarm is for midnight tomorrow.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        // Compared in whole seconds, since midnight here keeps the current milliseconds from
        // Calendar.getInstance().
        assertEquals(midnight.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm's PendingIntent must target ReminderReceiver.
        assertEquals(ReminderReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aFirstLaunchAsksForTheProviderAndNotificationsTogether() {
        // Revokes what setUp granted, so the first launch has to ask for both.
        shadowOf(app).denyPermissions(DB, Manifest.permission.POST_NOTIFICATIONS);
        ReminderSettingsActivity a = Robolectric.buildActivity(ReminderSettingsActivity.class).setup().get();
        List<String> asked = new ArrayList<>();
        // Drains every started intent, since each permission request shows up as one, and collects
        // their requested names in order.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            asked.addAll(List.of(i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        }
        // The provider permission must come first, then notifications, and nothing else may be
        // asked.
        assertEquals(List.of(DB, Manifest.permission.POST_NOTIFICATIONS), asked);
    }

    @Test
    public void aTimeStillAheadIsSetWithinADayAndKeepOffSavesAndCancels() {
        ReminderSettingsActivity a = Robolectric.buildActivity(ReminderSettingsActivity.class).setup().get();
        Calendar soon = Calendar.getInstance();
        // The picker keeps no seconds, so the trigger lands one to two minutes ahead: at 10:30:40
        // the pick is 10:32 and the alarm is 80 s away.
        soon.add(Calendar.MINUTE, 2);
        pick(a, soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
        a.findViewById(R.id.btn_save_settings).performClick();
        long at = shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs();
        long ahead = at - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= 2 * 60 * 1000);

        // Turning the main switch off and saving asks for confirmation first; until it is answered
        // the alarm stays scheduled.
        a.findViewById(R.id.switch_reminder_main).performClick();
        a.findViewById(R.id.btn_save_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // The negative answer keeps reminders off: the preference is written false, the alarm is
        // cancelled and a toast reports it.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSharedPreferences("ReminderSettings", 0).getBoolean("reminder_enabled", true));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals("Reminders are currently DISABLED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterSaveAndOnePassTheNextRunIsTheSavedTimeTheFollowingDay() {
        ReminderSettingsActivity a = Robolectric.buildActivity(ReminderSettingsActivity.class).setup().get();
        pick(a, 20, 15);
        a.findViewById(R.id.btn_save_settings).performClick();
        ShadowAlarmManager.ScheduledAlarm first = shadowOf(alarms).peekNextScheduledAlarm();
        // Firing the first alarm runs one pass, whose first log line marks its start.
        shadowOf(alarms).fireAlarm(first);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Reminder trigger started", ShadowLog.getLogsForTag("ReminderReceiver").get(0).msg);
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).peekNextScheduledAlarm();
        // The pass reschedules for the same time a day on, exactly AlarmManager.INTERVAL_DAY
        // (86,400,000 ms) later.
        assertEquals(first.getTriggerAtMs() + AlarmManager.INTERVAL_DAY, next.getTriggerAtMs());
        assertEquals(ReminderReceiver.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theAlarmRunsAPassThatSendsTheBirthdayTemplateAndANotice() {
        // A birth date with today's day and month but another year must still count as today's
        // birthday.
        policy("P1", "Asha", "9000000001", day(0).substring(0, 6) + "1992", null);
        assertEquals(List.of("9000000001 | Message: Happy Birthday Asha! Wishing you a great year ahead."),
                pass(R.id.cb_birthday_auto_sms));
        // The text is expected to go out as a multipart message; joining its parts gives back the
        // filled template.
        ShadowSmsManager.TextMultipartParams sms = shadowOf(app.getSystemService(SmsManager.class))
                .getLastSentMultipartTextMessageParams();
        assertEquals("9000000001", sms.getDestinationAddress());
        assertEquals("Happy Birthday Asha! Wishing you a great year ahead.", String.join("", sms.getParts()));
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        // A notification also reports each sent message.
        assertEquals("Message sent to 9000000001",
                shadowOf(shadowOf(notices).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void aPassFillsPolicyAndDateSkipsRowsWithoutMobileAndSendsMoodsOncePerNumber() {
        // Row by row: P1 has today's birthday; P2 has a premium due in seven days; P3 repeats P2's
        // mobile with no dates; P4 has both dates but no mobile, so it must send nothing.
        String birthday = day(0).substring(0, 6) + "1992";
        policy("P1", "Asha", "9000000001", birthday, null);
        policy("P2", "Bina", "9000000002", null, day(7));
        policy("P3", "Bina", "9000000002", null, null);
        policy("P4", "Chitra", null, birthday, day(7));
        // The greeting goes once to each mobile with a policy, so P2 and P3 share one greeting and
        // P4 gets none.
        String moods = " | Message: Wishing you a productive and happy day ahead! - Super Agent";
        // Expected order per number is the birthday or premium message first, then the greeting;
        // {NAME} is filled from the row, and the premium text takes the policy number and due
        // date.
        assertEquals(List.of("9000000001 | Message: Happy Birthday Asha! Wishing you a great year ahead.", "9000000001" + moods,
                "9000000002 | Message: Dear Client, Your policy premium for policy P2 is due on " + day(7) + ". Please pay to avoid lapse.",
                "9000000002" + moods),
                pass(R.id.cb_birthday_auto_sms, R.id.cb_premium_due_auto_sms, R.id.switch_moods_all, R.id.cb_moods_auto_sms));
    }

    @Test
    public void autoSmsOffOrNoProviderPermissionSendsNothing() {
        policy("P1", "Asha", "9000000001", day(0).substring(0, 6) + "1992", day(7));
        // With no clicks both auto-SMS boxes stay at their default off, so a pass sends nothing
        // even for a row that is due.
        assertTrue(pass().isEmpty());
        // Denying the provider permission silences a pass even with both auto-SMS boxes switched
        // on.
        shadowOf(app).denyPermissions(DB);
        assertTrue(pass(R.id.cb_birthday_auto_sms, R.id.cb_premium_due_auto_sms).isEmpty());
    }
}
