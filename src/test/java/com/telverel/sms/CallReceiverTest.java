/*
 * Exercises the call receiver's reply path and the WhatsApp accessibility helper under
 * Robolectric. Call-log rows come from TableProvider, registered under the CallLog authority. Two
 * SIMs are set up so that the sim2_on setting picks subscription 12, and the log table is counted
 * through LogDatabaseHelper. Some tests send real phone-state broadcasts against a local
 * VendorServer. The others reach past the licence check by calling the receiver's private methods
 * through reflection, either startResponseService or the processCallEnded lambdas.
 */
package com.telverel.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import vendorserver.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * SmsSettings holds the trigger, SIM and channel switches that the tests set before each
     * response.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("SmsSettings", Context.MODE_PRIVATE);

    /** Two SIMs, in slots 0 and 1; the tests' settings choose the second. */
    private ShadowSmsManager sms() {
        // Subscriptions 11 and 12 sit in slots 0 and 1. The returned shadow belongs to the
        // SmsManager for 12, so only sends through the second SIM show up in it.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).buildSubscriptionInfo(),
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).buildSubscriptionInfo());
        return shadowOf(app.getSystemService(SmsManager.class).createForSubscriptionId(12));
    }

    private int logRows() {
        // try-with-resources closes the cursor once it has been counted.
        try (Cursor cursor = new LogDatabaseHelper(app).getAllLogs()) {
            return cursor.getCount();
        }
    }

    private static Intent phoneState(String state, String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    /** What the receiver runs once the call log and the licence check let it through. */
    private static void respond(String type, String number) throws Exception {
        // startResponseService is private, so it is looked up by its (Context, String, String,
        // String) signature and opened with setAccessible. The last argument is the type plus the
        // number, e.g. "incoming+911111111111".
        Method start = CallReceiver.class.getDeclaredMethod("startResponseService", Context.class, String.class, String.class, String.class);
        start.setAccessible(true);
        start.invoke(new CallReceiver(), RuntimeEnvironment.getApplication(), type, number, type + number);
    }

    @Test
    public void afterACallTheRefusedLicenceSendsNothingAndOpensTheNotice() throws Exception {
        // Port 0 lets the server take any free port; its apiUrl() is then stored as api_url in
        // MyPrefs.
        VendorServer server = new VendorServer(0);
        ShadowSmsManager sms = sms();
        try {
            app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("api_url", server.apiUrl()).commit();
            prefs.edit().putBoolean("incoming_on", true).putBoolean("sim2_on", true).putBoolean("whatsapp_std_on", true).commit();
            // TableProvider is registered under the call-log authority, and READ_CALL_LOG is
            // granted, so call-log queries reach the incoming row added below.
            Robolectric.setupContentProvider(TableProvider.class, CallLog.AUTHORITY);
            shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
            TableProvider.add(CallLog.Calls.CONTENT_URI, CallLog.Calls.INCOMING_TYPE, "+919876543210", System.currentTimeMillis());

            // RINGING followed by IDLE marks a call that has ended; the IDLE here carries no
            // number.
            app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "9876543210"));
            app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
            // Five seconds of looper time run first. Then forty 50 ms waits, each followed by
            // idling, give background work up to two more seconds to post its result to the main
            // thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            for (int i = 0; i < 40; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            server.stop();
        }
        // With the licence refused, nothing goes out on SIM 2, exactly one NoticeActivity starts
        // with status expired, nothing else starts, and no log rows are written.
        assertNull(sms.getLastSentMultipartTextMessageParams());
        Intent notice = shadowOf(app).getNextStartedActivity();
        assertEquals(NoticeActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals("expired", notice.getStringExtra("status"));
        assertEquals("Licence not valid", notice.getStringExtra("message"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, logRows());
    }

    /**
     * Runs what processCallEnded does once the licence check has answered yes, for the number an
     * IDLE broadcast handed it: the test begins behind the check.
     */
    private static void behindTheCheck(String targetNumber) throws Exception {
        // Every private method whose name begins lambda$processCallEnded and whose last parameter
        // is boolean is invoked. A Context parameter gets the application, a String gets
        // targetNumber, an int gets 0, a boolean gets true, and any other type gets null.
        for (Method m : CallReceiver.class.getDeclaredMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().startsWith("lambda$processCallEnded") || types[types.length - 1] != boolean.class) continue;
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = types[i] == Context.class ? RuntimeEnvironment.getApplication() : types[i] == String.class
                        ? targetNumber : types[i] == int.class ? (Object) 0 : types[i] == boolean.class ? (Object) true : null;
            }
            m.setAccessible(true);
            m.invoke(new CallReceiver(), args);
        }
    }

    @Test
    public void aDndCallerGetsNoReplyWhenTheBlankIdleBroadcastComesLast() throws Exception {
        // The number is put on the DND list, while missed-call replies, SIM 2 and a miss message
        // are switched on.
        new LogDatabaseHelper(app).addDndNumber("9700022233");
        prefs.edit().putBoolean("missed_on", true).putBoolean("sim2_on", true)
                .putString("miss_msg", "Sorry I missed your call").commit();
        ShadowSmsManager sms = sms();
        Robolectric.setupContentProvider(TableProvider.class, CallLog.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        TableProvider.add(CallLog.Calls.CONTENT_URI, CallLog.Calls.MISSED_TYPE, "+919700022233", System.currentTimeMillis());

        // Two IDLE broadcasts follow the ring, one with the number and one without.
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "9700022233"));
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, "9700022233"));
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        shadowOf(Looper.getMainLooper()).idle();
        // For each "Call State IDLE reached." log line, the text after its first colon and the
        // following space is kept, e.g. "...: 9700022233" gives "9700022233".
        List<String> idles = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CallReceiver")) {
            if (item.msg.startsWith("Call State IDLE reached.")) idles.add(item.msg.substring(item.msg.indexOf(':') + 2));
        }
        // The number went with the first IDLE; the blank one comes last and hands on no number.
        assertEquals(List.of("9700022233", ""), idles);
        // The blank number from the last IDLE is what gets fed in behind the check.
        behindTheCheck("");
        assertNull(sms.getLastSentMultipartTextMessageParams());
        assertEquals(0, logRows());
    }

    @Test
    public void behindTheCheckRepliesFollowTheSettings() throws Exception {
        // Incoming and missed replies, SIM 2 and standard WhatsApp are on, outgoing is left unset,
        // and repeat_today false limits each number to one reply a day.
        prefs.edit().putBoolean("incoming_on", true).putBoolean("missed_on", true).putBoolean("sim2_on", true)
                .putBoolean("whatsapp_std_on", true).putString("inc_msg", "Busy now").putString("footer_msg", "Team Ravi")
                .putBoolean("repeat_today", false).commit();
        ShadowSmsManager sms = sms();
        respond("incoming", "+911111111111");
        ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
        assertEquals("+911111111111", sent.getDestinationAddress());
        // The footer follows the message after a blank line.
        assertEquals("Busy now\n\nTeam Ravi", String.join("", sent.getParts()));
        Intent whatsapp = shadowOf(app).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        // The WhatsApp link keeps the plus in the number and carries the same text URL-encoded,
        // with spaces as %20 and each newline as %0A.
        assertEquals("https://api.whatsapp.com/send?phone=+911111111111&text=Busy%20now%0A%0ATeam%20Ravi", whatsapp.getDataString());
        try (Cursor cursor = new LogDatabaseHelper(app).getAllLogs()) {
            // Two rows are written, one per channel; the first row read is the WhatsApp one, and
            // it stores the message without the footer.
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("WhatsApp", cursor.getString(cursor.getColumnIndexOrThrow("channel")));
            assertEquals("Busy now", cursor.getString(cursor.getColumnIndexOrThrow("message")));
        }

        // Repeat-today off: the same number gets nothing more today, even for another call.
        sms.clearLastSentMultipartTextMessageParams();
        respond("missed", "+911111111111");
        assertNull(sms.getLastSentMultipartTextMessageParams());
        // The trigger for outgoing calls is off.
        respond("outgoing", "+912222222222");
        assertNull(sms.getLastSentMultipartTextMessageParams());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Still only the two rows from the first reply, so the skipped calls logged nothing.
        assertEquals(2, logRows());
    }

    @Test
    public void accessibilityPressesSendOnceWhileAutomationIsActive() {
        // setupService creates the service, and onServiceConnected is then called directly.
        WhatsAppAccessibilityService service = Robolectric.setupService(WhatsAppAccessibilityService.class);
        service.onServiceConnected();
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo send = AccessibilityNodeInfo.obtain();
        send.setViewIdResourceName("com.whatsapp:id/send");
        send.setEnabled(true);
        shadowOf(root).addChild(send);
        // The active window's root has one child: an enabled node carrying the send button's
        // resource id.
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName("com.whatsapp");

        // Before setAutomationActive(true) the event is ignored, so no click is performed.
        service.onAccessibilityEvent(event);
        assertEquals(0, shadowOf(send).getPerformedActions().size());
        WhatsAppAccessibilityService.setAutomationActive(true);
        // Two events while automation is active still yield exactly one ACTION_CLICK.
        service.onAccessibilityEvent(event);
        service.onAccessibilityEvent(event);
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(send).getPerformedActions());
        // getInstance returns the connected service until onUnbind clears it.
        assertTrue(WhatsAppAccessibilityService.getInstance() == service);
        service.onUnbind(null);
        assertFalse(WhatsAppAccessibilityService.getInstance() != null);
    }
}
