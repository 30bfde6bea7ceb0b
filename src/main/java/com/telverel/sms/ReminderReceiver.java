/*
 * Handles a broadcast by reading every policy row from another app's content provider and
 * deciding, for each row, whether to text the client. The decision uses the row's birth, premium
 * and maturity dates and switches in the ReminderSettings preferences. onReceive loads those
 * preferences into a field, checks a master switch and a database permission, then
 * processReminders walks the cursor and hands each row to checkAndSendReminders. That method runs
 * each reminder category through a date matcher, fills the category's template with formatMsg and
 * sends it with sendSms, which also posts a notification. The preferences field must be set before
 * any matcher runs, since every matcher reads it.
 */
package com.telverel.sms;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ReminderReceiver extends BroadcastReceiver {
    private static final String TAG = "ReminderReceiver";
    /**
     * Shared by createNotificationChannel and showNotification; onReceive registers the channel
     * before any notification can be built for it.
     */
    private static final String CHANNEL_ID = "reminder_notifications";
    private static final String AUTHORITY = "com.superapps.agent.provider";
    /**
     * Queried with no projection, selection or sort order, so every column of every policy row
     * comes back.
     */
    private static final Uri POLICIES_URI = Uri.parse("content://" + AUTHORITY + "/policies");
    /**
     * Assigned at the start of each onReceive and read by checkAndSendReminders and the match
     * helpers; calling those before onReceive runs would dereference null.
     */
    private SharedPreferences prefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Reminder trigger started");
        createNotificationChannel(context);
        prefs = context.getSharedPreferences("ReminderSettings", Context.MODE_PRIVATE);

        // Defaults to on when the key was never written, so reminders run until the settings turn
        // them off.
        boolean reminderEnabled = prefs.getBoolean("reminder_enabled", true);
        if (!reminderEnabled) {
            Log.d(TAG, "Reminders are disabled");
            return;
        }

        // Without this custom permission the provider query would be refused, so the run only logs
        // and stops; nothing is retried until the next broadcast.
        int permissionStatus = ContextCompat.checkSelfPermission(context, "com.superapps.agent.permission.ACCESS_DATABASE");
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Database access permission NOT granted. Please open Reminder Settings to grant it.");
            return;
        }

        processReminders(context);
    }

    private void processReminders(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;

        // Lives for the whole cursor walk so the mood message reaches a mobile number once, even
        // when a client has several policy rows; it starts empty on every broadcast.
        java.util.Set<String> moodProcessedNumbers = new java.util.HashSet<>();

         try {
             cursor = resolver.query(POLICIES_URI, null, null, null, null);
             // A null cursor is logged rather than thrown, and no rows are processed.
             if (cursor != null) {
                 int count = 0;
                 while (cursor.moveToNext()) {
                     // Builds one log line listing every column name and value of the current row
                     // before it is evaluated.
                     StringBuilder details = new StringBuilder("Policy Details: ");
                     for (int i = 0; i < cursor.getColumnCount(); i++) {
                         String columnName = cursor.getColumnName(i);
                         String value = cursor.getString(i);
                         details.append(columnName).append("=").append(value).append(", ");
                     }
                     Log.d(TAG, details.toString());

                     // The helper reads fields from the cursor's current position by column name,
                     // so it must finish before the next moveToNext.
                     checkAndSendReminders(context, cursor, moodProcessedNumbers);
                     count++;
                 }
                 Log.d(TAG, "Processed " + count + " policies");
             } else {
                 Log.e(TAG, "Cursor is null, check permissions or provider authority");
             }
         } catch (Exception e) {
             // An exception anywhere in the loop ends processing of all remaining rows; the
             // finally block still closes the cursor.
             Log.e(TAG, "Error querying provider: " + e.getMessage());
         } finally {
             if (cursor != null) cursor.close();
         }
    }

    /**
     * Each category is checked independently, so one row can send several messages in one run. A
     * category sends only when its "_all" switch, its date match and its "_auto_sms" switch all
     * pass; the auto-SMS switches default to false, so nothing is texted until they are enabled.
     */
    private void checkAndSendReminders(Context context, Cursor cursor, java.util.Set<String> moodProcessedNumbers) {
        String polNum = getString(cursor, "PolNum");
        String name = getString(cursor, "CName");
        String mobile = getString(cursor, "Mob");
        String dob = getString(cursor, "DOB");
        String fup = getString(cursor, "FUP");
        String dom = getString(cursor, "DOM");


        // Covers both cases the getString helper can produce: "" for a missing Mob column and null
        // for a stored NULL.
        if (mobile == null || mobile.isEmpty()) {
            Log.d(TAG, "Skipping: Mobile number is null or empty");
            return;
        }

        // One Calendar is used for every category of this row, so all date checks compare against
        // the same instant.
        Calendar today = Calendar.getInstance();

         // Birthday
         if (prefs.getBoolean("birthday_all", true)) {
             boolean isMatch = isSameDayMonth(dob, today);
             boolean isTodayEnabled = prefs.getBoolean("birthday_today", true);
             boolean isAutoSmsEnabled = prefs.getBoolean("birthday_auto_sms", false);
             
             Log.d(TAG, "Birthday Check for " + name + ": DOB=" + dob + ", Match=" + isMatch + ", Enabled=" + isTodayEnabled + ", AutoSms=" + isAutoSmsEnabled);
             
             if (isTodayEnabled && isMatch) {
                 if (isAutoSmsEnabled) {
                     // A template never saved comes back as "", and sendSms drops empty messages,
                     // so nothing is sent for it.
                     String tmpl = prefs.getString("msg_birthday", "");
                     String msg = formatMsg(tmpl, name, polNum, dob);
                     sendSms(context, mobile, msg);
                 } else {
                     Log.d(TAG, "Birthday Auto SMS is disabled in settings");
                 }
             }
         }

        // 18th Birthday
        if (prefs.getBoolean("18th_birthday_all", true)) {
            // Example: a DOB in year Y whose day and month equal today's, in year Y+18, gives 18
            // and matches.
            boolean is18th = is18thBirthday(dob, today);
            if (prefs.getBoolean("18th_birthday_today", true) && is18th) {
                 if (prefs.getBoolean("18th_birthday_auto_sms", false)) {
                     String tmpl = prefs.getString("msg_18th_birthday", "");
                     String msg = formatMsg(tmpl, name, polNum, dob);
                     sendSms(context, mobile, msg);
                 }
            }
        }

        // Premium Due
        if (prefs.getBoolean("premium_due_all", true)) {
            // Premium-due and SB-due both read FUP, and both default-on 28 to 31 day windows
            // coincide, so one row can trigger both messages if both auto-SMS switches are on.
            if (isPremiumDueMatch(fup, today)) {
                 if (prefs.getBoolean("premium_due_auto_sms", false)) {
                     String tmpl = prefs.getString("msg_premium_due", "");
                     // {DATE} receives the FUP text exactly as stored, not reformatted.
                     String msg = formatMsg(tmpl, name, polNum, fup); 
                     sendSms(context, mobile, msg);
                 }
            }
        }

         // Maturity
         if (prefs.getBoolean("maturity_all", true)) {
             if (isMaturityMatch(dom, today)) {
                  if (prefs.getBoolean("maturity_auto_sms", false)) {
                      String tmpl = prefs.getString("msg_maturity", "");
                      String msg = formatMsg(tmpl, name, polNum, dom);
                      sendSms(context, mobile, msg);
                  }
             }
         }

         // SB Due
         if (prefs.getBoolean("sb_due_all", true)) {
             if (isSbDueMatch(fup, today)) {
                  if (prefs.getBoolean("sb_due_auto_sms", false)) {
                      String tmpl = prefs.getString("msg_sb_due", "");
                      String msg = formatMsg(tmpl, name, polNum, fup);
                      sendSms(context, mobile, msg);
                  }
             }
         }

        // Premium Pending
        if (prefs.getBoolean("premium_pending_all", true)) {
            if (isPendingMatch(fup, today)) {
                 if (prefs.getBoolean("premium_pending_auto_sms", false)) {
                     String tmpl = prefs.getString("msg_premium_pending", "");
                     String msg = formatMsg(tmpl, name, polNum, fup);
                     sendSms(context, mobile, msg);
                 }
            }
        }

        // Moods
        if (prefs.getBoolean("moods_all", false)) {
            if (prefs.getBoolean("moods_auto_sms", false)) {
                // Check if we already sent to this number
                if (!moodProcessedNumbers.contains(mobile)) {
                    String tmpl = prefs.getString("msg_moods", "");
                    // Unlike the other categories, an empty mood template is checked here so the
                    // number is not marked as processed when nothing would be sent.
                    if (tmpl != null && !tmpl.isEmpty()) {
                        // Mood messages carry no date, so any {DATE} placeholder becomes empty.
                        String msg = formatMsg(tmpl, name, polNum, "");
                        sendSms(context, mobile, msg);
                        // Added even when the send fails, since sendSms catches its own errors, so
                        // a later row with the same number will not retry.
                        moodProcessedNumbers.add(mobile);
                    }
                }
            }
        }
    }

    /**
     * Compares day and month only; a DOB on 29 February therefore matches only in leap years.
     * Unparseable text is logged and counts as no match.
     */
    private boolean isSameDayMonth(String dateStr, Calendar today) {
        if (dateStr == null || dateStr.isEmpty()) return false;
        try {
             SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault());
             java.util.Date date = sdf.parse(dateStr);
             Calendar cal = Calendar.getInstance();
             cal.setTime(date);
             return cal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) &&
                    cal.get(Calendar.MONTH) == today.get(Calendar.MONTH);
        } catch (Exception e) {
            Log.e(TAG, "Error parsing date '" + dateStr + "': " + e.getMessage());
            return false;
        }
    }

    /**
     * Matches only on the exact day and month and when the year difference is exactly 18; parse
     * failures give false without logging.
     */
    private boolean is18thBirthday(String dobStr, Calendar today) {
        if (dobStr == null || dobStr.isEmpty()) return false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault());
            java.util.Date dob = sdf.parse(dobStr);
            Calendar dobCal = Calendar.getInstance();
            dobCal.setTime(dob);
            
            return dobCal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) &&
                   dobCal.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                   (today.get(Calendar.YEAR) - dobCal.get(Calendar.YEAR)) == 18;
        } catch (Exception e) { return false; }
    }

    /**
     * Returns whole days from today to the target, positive for future and negative for past; -999
     * marks missing or unparseable input, and every caller tests for it first.
     */
    private long getDaysDifference(String targetDateStr, Calendar today) {
        if (targetDateStr == null || targetDateStr.isEmpty()) return -999;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault());
            java.util.Date targetDate = sdf.parse(targetDateStr);
            Calendar targetCal = Calendar.getInstance();
            targetCal.setTime(targetDate);
            
             // Reset times to compare dates only
            targetCal.set(Calendar.HOUR_OF_DAY, 0);
            targetCal.set(Calendar.MINUTE, 0);
            targetCal.set(Calendar.SECOND, 0);
            targetCal.set(Calendar.MILLISECOND, 0);
            
            // Cloned so zeroing the time leaves the caller's Calendar untouched, because
            // checkAndSendReminders reuses it for every category.
            Calendar currentCal = (Calendar) today.clone();
            currentCal.set(Calendar.HOUR_OF_DAY, 0);
            currentCal.set(Calendar.MINUTE, 0);
            currentCal.set(Calendar.SECOND, 0);
            currentCal.set(Calendar.MILLISECOND, 0);
            
            long diffMillis = targetCal.getTimeInMillis() - currentCal.getTimeInMillis();
            // Both times were zeroed, so a target of tomorrow gives 1. Rounding keeps the count
            // right when a daylight-saving change makes the span an hour shorter or longer.
            return Math.round(diffMillis / (24 * 60 * 60 * 1000.0));
        } catch (Exception e) {
            return -999;
        }
    }

    /**
     * Example: FUP seven days ahead gives 7, which matches when premium_due_7days is on; 30 days
     * ahead falls in the one-month window.
     */
    private boolean isPremiumDueMatch(String fup, Calendar today) {
        long diffDays = getDaysDifference(fup, today);
        if (diffDays == -999) return false;
        
        if (diffDays == 0 && prefs.getBoolean("premium_due_today", true)) return true;
        if (diffDays == 2 && prefs.getBoolean("premium_due_2days", true)) return true;
        if (diffDays == 7 && prefs.getBoolean("premium_due_7days", true)) return true;
        if (diffDays == 15 && prefs.getBoolean("premium_due_15days", true)) return true;
        // A window rather than one day, so if the receiver fires daily the same policy can match
        // on up to four consecutive days.
        if (diffDays >= 28 && diffDays <= 31 && prefs.getBoolean("premium_due_1month", true)) return true;
        return false;
    }

     /**
      * Example: a maturity date 90 days ahead falls in the 85 to 95 range and matches when
      * maturity_3months is on.
      */
     private boolean isMaturityMatch(String dom, Calendar today) {
        long diffDays = getDaysDifference(dom, today);
        if (diffDays == -999) return false;
        
        if (diffDays >= 28 && diffDays <= 31 && prefs.getBoolean("maturity_1month", true)) return true;
        if (diffDays >= 85 && diffDays <= 95 && prefs.getBoolean("maturity_3months", true)) return true;
        return false;
    }

     private boolean isSbDueMatch(String fup, Calendar today) {
        long diffDays = getDaysDifference(fup, today);
        if (diffDays == -999) return false;
        
        if (diffDays >= 28 && diffDays <= 31 && prefs.getBoolean("sb_due_1month", true)) return true;
        if (diffDays >= 85 && diffDays <= 95 && prefs.getBoolean("sb_due_3months", true)) return true;
        return false;
    }

    private boolean isPendingMatch(String fup, Calendar today) {
        long diffDays = getDaysDifference(fup, today);
        if (diffDays == -999) return false;
        
        // Flips the sign so overdue premiums count upward: FUP fifteen days past gives -15, so
        // pastDays is 15.
        long pastDays = -diffDays;
        if (pastDays == 7 && prefs.getBoolean("premium_pending_7days", true)) return true;
        if (pastDays == 15 && prefs.getBoolean("premium_pending_15days", true)) return true;
        if (pastDays == 25 && prefs.getBoolean("premium_pending_25days", true)) return true;
        if (pastDays >= 85 && pastDays <= 95 && prefs.getBoolean("premium_pending_3months", true)) return true;
        if (pastDays >= 145 && pastDays <= 155 && prefs.getBoolean("premium_pending_5months", true)) return true;
        return false;
    }

    private String formatMsg(String tmpl, String name, String policy, String date) {
        if (tmpl == null) return "";
        // Each replace swaps every occurrence, and placeholders absent from the template are
        // ignored. Example: "Dear {NAME}" with a null name becomes "Dear Client".
        return tmpl.replace("{NAME}", name != null ? name : "Client")
                   .replace("{POLICY}", policy != null ? policy : "")
                   .replace("{DATE}", date != null ? date : "");
    }

    private void sendSms(Context context, String number, String message) {
        // Empty messages, including unsaved templates, are dropped here without logging.
        if (number == null || number.isEmpty() || message == null || message.isEmpty()) return;
        try {
            // SmsManager is a system service only from API 31; older releases use getDefault().
            android.telephony.SmsManager sm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? context.getSystemService(android.telephony.SmsManager.class)
                    : android.telephony.SmsManager.getDefault();
            if (sm != null) {
                // divideMessage splits text too long for one SMS; with null sent and delivery
                // intents the success log only means the system accepted the request.
                java.util.ArrayList<String> parts = sm.divideMessage(message);
                sm.sendMultipartTextMessage(number, null, parts, null, null);
                Log.d(TAG, "SMS Sent to " + number + " | Message: " + message);
                // One notification is posted for each message accepted.
                showNotification(context, "Reminder Sent", "Message sent to " + number);
            }
        } catch (Exception e) {
            Log.e(TAG, "SMS Failed to " + number + ": " + e.getMessage());
        }
    }

    private void showNotification(Context context, String title, String content) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.reminder)
                .setContentTitle(title)
                .setContentText(content)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // On API 33 and later, without POST_NOTIFICATIONS the notification is skipped silently;
        // the SMS has already gone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // The millisecond clock truncated to an int gives each notification its own id in
        // practice, so they stack rather than replace one another.
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }

    private void createNotificationChannel(Context context) {
        CharSequence name = "Policy Reminders";
        String description = "Notifications for automated policy reminders";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // Runs on every broadcast; registering an existing channel id does not add a second
        // channel.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    private String getString(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        // A missing column yields "", but a present column holding NULL makes cursor.getString
        // return null, so callers must handle both.
        return index != -1 ? cursor.getString(index) : "";
    }
}
