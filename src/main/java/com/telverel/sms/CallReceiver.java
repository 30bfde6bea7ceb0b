/*
 * Sends an automatic reply to the other party after each phone call ends. When a phone-state
 * broadcast reports IDLE, onReceive holds the broadcast open with goAsync and, after a delay,
 * processCallEnded reads the newest matching call-log row, retrying while none exists. It then
 * applies the DND, master-switch and duplicate checks, and startResponseService sends the
 * configured text through sendSms and sendWhatsApp, recording each send that raised no error
 * through logToDatabase. The static fields carry the caller number and the debounce state from one
 * broadcast to the next, and every path that ends processing must finish the pending result.
 */
package com.telverel.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CallReceiver extends BroadcastReceiver {

    private static final String TAG = "CallReceiver";
    /**
     * Debounce state used only by startResponseService: the last number, call type and send time
     * in epoch milliseconds. Being static, it is shared by every receiver instance in the process.
     */
    private static String lastNumber = "";
    private static String lastType = "";
    private static long lastTime = 0;
    /**
     * Holds the number seen in earlier RINGING or OFFHOOK broadcasts, because the IDLE broadcast
     * may carry no number. It is cleared after each IDLE, so an empty value means no number was
     * captured for the call.
     */
    private static String activeCallNumber = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts without an action are ignored instead of being compared against the known
        // actions.
        if (action == null) return;
        
        Log.d(TAG, "Action received: " + action);

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Log.d(TAG, "Call listener initialized after reboot.");
            return;
        }

        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

            // Only a non-empty extra overwrites the captured number, so a later broadcast with no
            // number keeps the one from ringing.
            if (number != null && !number.isEmpty()) {
                activeCallNumber = number;
            }

            Log.d(TAG, "Phone State: " + state + " (Number: " + activeCallNumber + ")");

            if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                Log.d(TAG, "Call State IDLE reached. Active captured number: " + activeCallNumber);
                // The value is copied before the field is reset below, because the delayed lambda
                // runs after that reset and would otherwise see an empty string.
                final String numberToProcess = activeCallNumber;
                
                // Wait before reading the call log
                Log.d(TAG, "Starting CallLog retrieval with goAsync(). Waiting 5 seconds...");
                // goAsync keeps the broadcast alive past onReceive. Every exit path in
                // processCallEnded, including its retries, must call finish on this object exactly
                // once.
                final android.content.BroadcastReceiver.PendingResult pendingResult = goAsync();
                
                // The 5000 ms delay gives the call log time to gain the new row. Retries add up to
                // five more 5000 ms waits, so the reply can come up to about 30 seconds after
                // IDLE.
                new Handler(context.getMainLooper()).postDelayed(() -> {
                    try {
                        Log.d(TAG, "Executing delayed CallLog query for: " + numberToProcess);
                        processCallEnded(context, numberToProcess, 0, pendingResult);
                    } catch (Exception e) {
                        Log.e(TAG, "Error in delayed execution: " + e.getMessage());
                        pendingResult.finish();
                        Log.d(TAG, "goAsync() finished due to exception.");
                    }
                }, 5000);
                
                activeCallNumber = ""; // Reset for next call
            }
        }
    }

    /**
     * Recursive retry step: retryCount starts at 0 and grows by one per delayed re-entry, and the
     * same pendingResult is handed along so that the last attempt can finish it. Each invocation
     * ends in one of three ways: a finish, a send followed by a finish, or the scheduling of a
     * further attempt.
     */
    private void processCallEnded(Context context, final String targetNumber, int retryCount, android.content.BroadcastReceiver.PendingResult pendingResult) {
        // The callback receives a boolean, and false stops all processing before the call log is
        // read.
        UT.checkCustomerValidityAsync(context, isValid -> {
            if (!isValid) {
                Log.d(TAG, "Customer is not valid/expired in processCallEnded. Skipping call processing.");
                if (pendingResult != null) pendingResult.finish();
                return;
            }

            // Check DND
            LogDatabaseHelper dbHelper = new LogDatabaseHelper(context);
            // The DND check on the captured number happens before the query. If the number is
            // empty, this check is skipped, and the call-log row's number is checked later
            // instead.
            if (targetNumber != null && !targetNumber.isEmpty() && dbHelper.isNumberDnd(targetNumber)) {
                Log.d(TAG, "Number " + targetNumber + " is in DND list. Skipping all automation.");
                if (pendingResult != null) pendingResult.finish();
                return;
            }

            Cursor cur = null;
            try {
                String[] projection = new String[] { 
                    CallLog.Calls.TYPE, 
                    CallLog.Calls.NUMBER, 
                    CallLog.Calls.DATE, 
                    CallLog.Calls.DURATION 
                };
                
                // Null selection and arguments mean that, when no number was captured, the query
                // matches every call-log row and the newest overall is used.
                String selection = null;
                String[] selectionArgs = null;
                
                if (targetNumber != null && !targetNumber.isEmpty()) {
                    selection = CallLog.Calls.NUMBER + " LIKE ?";
                    // For example, a captured "12345" becomes the pattern "%12345", which also
                    // matches a stored "+9912345".
                    selectionArgs = new String[] { "%" + targetNumber }; // Suffix match so a prefixed number still matches
                }

                cur = context.getContentResolver().query(
                        CallLog.Calls.CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        CallLog.Calls.DATE + " DESC");

                if (cur != null) {
                    int totalRows = cur.getCount();
                    Log.d(TAG, "Total Call Log Entries found for " + targetNumber + ": " + totalRows);
                    // This pass only logs each row, and moveToFirst below returns the cursor to
                    // the newest row for the real read.
                    while (cur.moveToNext()) {
                        int type = cur.getInt(cur.getColumnIndex(CallLog.Calls.TYPE));
                        String num = cur.getString(cur.getColumnIndex(CallLog.Calls.NUMBER));
                        long date = cur.getLong(cur.getColumnIndex(CallLog.Calls.DATE));
                        Log.d(TAG, ">> [LOG ENTRY] Number: " + num + " | Type: " + type + " | Date: " + date);
                    }
                    cur.moveToFirst(); // Reset cursor to the first row
                }

                // With DATE DESC ordering the first row is the most recent call for the number. An
                // empty cursor goes to the retry branch.
                if (cur != null && cur.moveToFirst()) {
                    int type = cur.getInt(cur.getColumnIndex(CallLog.Calls.TYPE));
                    String number = cur.getString(cur.getColumnIndex(CallLog.Calls.NUMBER));
                    long date = cur.getLong(cur.getColumnIndex(CallLog.Calls.DATE));
                    
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                    // Formatted to the second, so this string serves both as the display time and
                    // as the duplicate key checked against last_call_datetime.
                    String callDateTime = sdf.format(new Date(date));
                    
                    Log.d(TAG, "Call Log Found - Number: " + number + " (Retry: " + retryCount + ")");
                    // A blank IDLE broadcast carries no number, so the call-log row's is checked too.
                    if (number != null && dbHelper.isNumberDnd(number)) {
                        Log.d(TAG, "Number " + number + " is in DND list. Skipping all automation.");
                        if (pendingResult != null) pendingResult.finish();
                        return;
                    }

                    SharedPreferences prefs = context.getSharedPreferences("SmsSettings", Context.MODE_PRIVATE);
                    // The master switch defaults to on when it has never been saved.
                    if (!prefs.getBoolean("main_on", true)) {
                        if (pendingResult != null) pendingResult.finish();
                        return;
                    }

                    String lastDateTime = prefs.getString("last_call_datetime", "");
                    // Equal strings mean the same call-log row was already handled, for example
                    // when a second IDLE broadcast finds the same call again.
                    if (lastDateTime.equals(callDateTime)) {
                        if (pendingResult != null) pendingResult.finish();
                        return;
                    }

                    // Call-log types other than incoming, outgoing and missed keep the "hangup"
                    // label, which selects the "hangup_on" trigger and the "hang_msg" text.
                    String typeStr = "hangup";
                    switch (type) {
                        case CallLog.Calls.INCOMING_TYPE: typeStr = "incoming"; break;
                        case CallLog.Calls.OUTGOING_TYPE: typeStr = "outgoing"; break;
                        case CallLog.Calls.MISSED_TYPE: typeStr = "missed"; break;
                    }
                    startResponseService(context, typeStr, number, callDateTime);
                    if (pendingResult != null) pendingResult.finish();
                } else {
                    // If cursor is empty, retry up to 5 times with a delay
                    if (retryCount < 5) {
                        Log.d(TAG, "Call Log not yet available for " + targetNumber + ". Retrying... (" + (retryCount + 1) + ")");
                        new Handler(context.getMainLooper()).postDelayed(() -> {
                            processCallEnded(context, targetNumber, retryCount + 1, pendingResult);
                        }, 5000);
                    } else {
                        Log.d(TAG, "Exceeded maximum retries for " + targetNumber + ". Giving up.");
                        if (pendingResult != null) pendingResult.finish();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error querying CallLog: " + e.getMessage());
                if (pendingResult != null) pendingResult.finish();
            } finally {
                if (cur != null) cur.close();
            }
        });
    }

    /**
     * Applies the debounce, per-trigger, repeat-today and channel settings, then sends the message
     * and records each channel whose send raised no error.
     */
    private void startResponseService(Context context, String type, String number, String callDateTime) {
        // No reply is possible without a number, so this returns before the debounce state is
        // touched.
        if (number == null || number.isEmpty()) return;

        long currentTime = System.currentTimeMillis();
        // De-bounce check
        if (number.equals(lastNumber) && type.equals(lastType) && (currentTime - lastTime) < 5000) {
            Log.d(TAG, "De-bounced: skipping duplicate event.");
            return;
        }
        // The debounce state is updated before the trigger and settings checks, so even an event
        // that is later skipped starts a new 5-second window.
        lastNumber = number;
        lastType = type;
        lastTime = currentTime;

        SharedPreferences prefs = context.getSharedPreferences("SmsSettings", Context.MODE_PRIVATE);
        
        // 1. Check if the specific trigger is enabled
        if (!prefs.getBoolean(type + "_on", false)) {
            Log.d(TAG, "Trigger " + type + " is disabled.");
            return;
        }

        // 2. Repeat Today check
        boolean repeatToday = prefs.getBoolean("repeat_today", true);
        if (!repeatToday) {
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            // The last-sent date is kept per number under "last_sent_" plus the number, as
            // yyyy-MM-dd in the default locale.
            String lastSentDate = prefs.getString("last_sent_" + number, "");
            if (today.equals(lastSentDate)) {
                Log.d(TAG, "Already sent to " + number + " today. Skipping (Repeat Today is OFF).");
                return;
            }
            // Update last sent date for this number
            prefs.edit().putString("last_sent_" + number, today).apply();
        }

        // Update last processed call datetime
        prefs.edit().putString("last_call_datetime", callDateTime).apply();

        // 3. Get Message content
        String shortType = type.equals("incoming") ? "inc" : 
                           type.equals("outgoing") ? "out" : 
                           type.equals("missed") ? "miss" : "hang";
        
        // The type maps to a short key prefix, so "missed" reads "miss_msg" and "hangup" reads
        // "hang_msg". An unset message yields an empty string.
        String baseMsg = prefs.getString(shortType + "_msg", "");
        String footer = prefs.getString("footer_msg", "");
        // For example, base "Thanks" with footer "Call again" gives "Thanks\n\nCall again". An
        // empty footer leaves the base text alone.
        String fullMsg = baseMsg + (footer.isEmpty() ? "" : "\n\n" + footer);

        // 4. Send via SMS SIMs if enabled
        if (prefs.getBoolean("sim1_on", false) || prefs.getBoolean("sim2_on", false)) {
            // The log records baseMsg without the footer, and only when sendSms returns true.
            if (sendSms(context, number, fullMsg)) logToDatabase(context, type, number, baseMsg, "SMS");
        }

        // 5. Send via WhatsApp (Standard)
        if (prefs.getBoolean("whatsapp_std_on", false)) {
            if (sendWhatsApp(context, number, fullMsg, "com.whatsapp")) logToDatabase(context, type, number, baseMsg, "WhatsApp"); // Standard package
        }

        // 6. Send via WhatsApp Business
        if (prefs.getBoolean("whatsapp_biz_on", false)) {
            // When both WhatsApp channels are enabled, the Business launch is delayed by 5000 ms
            // after the standard one, and its result is logged from the delayed lambda.
            if (prefs.getBoolean("whatsapp_std_on", false)) {
                // If both are ON, wait 5 seconds before sending via Business
                new Handler(context.getMainLooper()).postDelayed(() -> {
                    WhatsAppAccessibilityService.setAutomationActive(true);
                    if (sendWhatsApp(context, number, fullMsg, "com.whatsapp.w4b")) logToDatabase(context, type, number, baseMsg, "WA Business");
                }, 5000);
            } else {
                if (sendWhatsApp(context, number, fullMsg, "com.whatsapp.w4b")) logToDatabase(context, type, number, baseMsg, "WA Business");
            }
        }
    }

    /**
     * A new helper is created per call, and it receives the channel label chosen by the caller.
     */
    private void logToDatabase(Context context, String type, String number, String message, String channel) {
        LogDatabaseHelper db = new LogDatabaseHelper(context);
        db.addLog(type, number, message, channel);
    }

    /**
     * Returns true once the send request is handed to SmsManager without an exception. It does not
     * report delivery, since no sent or delivery intents are passed.
     */
    private boolean sendSms(Context context, String number, String message) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("SmsSettings", Context.MODE_PRIVATE);
            boolean sim1Selected = prefs.getBoolean("sim1_on", false);
            boolean sim2Selected = prefs.getBoolean("sim2_on", false);
            
            android.telephony.SubscriptionManager subscriptionManager = (android.telephony.SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            java.util.List<android.telephony.SubscriptionInfo> subInfoList = subscriptionManager.getActiveSubscriptionInfoList();
            int targetSubId = -1;
            
            if (subInfoList != null) {
                // The first active subscription in list order whose slot matches an enabled switch
                // wins. Slot index 0 maps to sim1_on and index 1 to sim2_on, so with both enabled
                // the list order decides.
                for (android.telephony.SubscriptionInfo info : subInfoList) {
                    if (sim1Selected && info.getSimSlotIndex() == 0) {
                        targetSubId = info.getSubscriptionId();
                        break;
                    }
                    if (sim2Selected && info.getSimSlotIndex() == 1) {
                        targetSubId = info.getSubscriptionId();
                        break;
                    }
                }
            }
            
            android.telephony.SmsManager smsManager;
            // A targetSubId of -1 means no enabled slot had an active subscription, and the
            // default SmsManager is used instead.
            if (targetSubId != -1) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    smsManager = context.getSystemService(android.telephony.SmsManager.class).createForSubscriptionId(targetSubId);
                } else {
                    smsManager = android.telephony.SmsManager.getSmsManagerForSubscriptionId(targetSubId);
                }
            } else {
                // Default SMS manager
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    smsManager = context.getSystemService(android.telephony.SmsManager.class);
                } else {
                    smsManager = android.telephony.SmsManager.getDefault();
                }
            }

            // divideMessage splits text that exceeds one SMS, and the parts go out as a single
            // multipart message.
            ArrayList<String> parts = smsManager.divideMessage(message);
            smsManager.sendMultipartTextMessage(number, null, parts, null, null);

            Log.d(TAG, "SMS Sent successfully (SubID: " + targetSubId + ") to: " + number);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "SMS Send Error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns true once startActivity raises no exception, which shows the launch was requested,
     * not that the message was sent.
     */
    private boolean sendWhatsApp(Context context, String number, String message, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Only the message is URL-encoded, while the number is placed into the query as given.
            // The package set next restricts the view intent to the chosen app.
            String url = "https://api.whatsapp.com/send?phone=" + number + "&text=" + Uri.encode(message);
            intent.setPackage(packageName);
            intent.setData(Uri.parse(url));
            // FLAG_ACTIVITY_NEW_TASK is required because neither the receiver context nor the
            // service is an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // Use the AccessibilityService context if available, since a background launch from the receiver context may be blocked
            WhatsAppAccessibilityService.setAutomationActive(true);
            WhatsAppAccessibilityService service = WhatsAppAccessibilityService.getInstance();
            if (service != null) {
                Log.d(TAG, "Launching WhatsApp via Accessibility Service context.");
                service.startActivity(intent);
            } else {
                Log.d(TAG, "Launching WhatsApp via standard Context (may be blocked by background restrictions).");
                context.startActivity(intent);
            }
            Log.d(TAG, "WhatsApp Intent launched for: " + number);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "WhatsApp Launch Error: " + e.getMessage());
            return false;
        }
    }
}
