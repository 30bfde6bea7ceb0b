/*
 * Drives the bulk-message screen under Robolectric. open builds the launching intent from
 * alternating number and detail arguments. The tests click through the recipients sheet and the
 * send button, then read lastSms and the latest toast to see what was dispatched. setUp runs
 * before each test, so the recorded SMS and the SEND_SMS grant start out the same every time. The
 * first test checks the listing and the personalised text for three recipients; the second checks
 * the confirmation asked for six and the refusal when there are none.
 */
package com.telverel.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BulkTest {

    @Before
    public void setUp() {
        ReminderTest.smsService();
        // Clearing the last multipart send means a test that has sent nothing sees null, which
        // moreThanFiveAskFirstAndNoneAreRefused asserts before it confirms.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        // SEND_SMS is granted up front, so the send path runs with the permission already present.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
    }

    /** Opens the screen as the agent app does, with numbers and details in pairs. */
    private static BulkActivity open(String... pairs) {
        ArrayList<String> numbers = new ArrayList<>();
        ArrayList<String> details = new ArrayList<>();
        // Arguments are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException
        // on the last pair; open() with no arguments yields two empty lists.
        for (int i = 0; i < pairs.length; i += 2) {
            numbers.add(pairs[i]);
            details.add(pairs[i + 1]);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BulkActivity.class)
                .putStringArrayListExtra("phone_numbers", numbers).putStringArrayListExtra("policy_details", details);
        return Robolectric.buildActivity(BulkActivity.class, intent).setup().get();
    }

    private static String lastSms() {
        // Only the last multipart send is kept, so after a bulk send this shows the final
        // recipient. Its parts are joined back into one string after the address, e.g.
        // "9000000003: Dear ...".
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        return sms.getDestinationAddress() + ": " + String.join("", sms.getParts());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void threeRecipientsAreListedThenGetPersonalisedSmsAndTheScreenCloses() {
        BulkActivity activity = open("9000000001", "P1", "9000000002", "Ravi | P2", "9000000003", "Asha | P3");
        assertEquals("3", text(activity.getWindow().getDecorView(), R.id.tv_total_count));
        activity.findViewById(R.id.ll_count_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The count container opens its dialog once the main looper runs, so the latest dialog is
        // the recipients sheet.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("3 Recipients", text(sheet.getWindow().getDecorView(), R.id.tv_bulk_dialog_count));
        RecyclerView list = sheet.findViewById(R.id.rv_bulk_numbers);
        // A detail with no " | " shows as Recipient, while the others show the text before the bar
        // as the name; every detail line is the number, a bullet, then the full detail.
        String[] names = {"Recipient", "Ravi", "Asha"};
        String[] lines = {"9000000001 \u2022 P1", "9000000002 \u2022 Ravi | P2", "9000000003 \u2022 Asha | P3"};
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], text(list.getChildAt(i), R.id.tv_recipient_name));
            assertEquals(lines[i], text(list.getChildAt(i), R.id.tv_recipient_details));
        }
        sheet.dismiss();

        activity.findViewById(R.id.btn_send_bulk).performClick();
        // Only the third message can be checked, because lastSms keeps just the last one. Its
        // greeting uses the name before the bar, and the body repeats the whole detail.
        assertEquals("9000000003: Dear Asha,\nFollowing up on your policy details:\nAsha | P3\nRegards, Super Agent.", lastSms());
        assertEquals("Successfully dispatched 3 separate messages.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreThanFiveAskFirstAndNoneAreRefused() {
        // Six recipients bring up a confirmation dialog, while the three in the first test were
        // sent at once.
        BulkActivity six = open("1", "A | 1", "2", "B | 2", "3", "C | 3", "4", "D | 4", "5", "E | 5", "6", "P6");
        six.findViewById(R.id.btn_send_bulk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Send 6 separate personalized messages?", text(ask.getWindow().getDecorView(), android.R.id.message));
        // Nothing is sent until the positive button is pressed.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Successfully dispatched 6 separate messages.", ShadowToast.getTextOfLatestToast());
        // Here the number is just "6". A detail without a bar greets the reader as Customer,
        // unlike the Recipient label shown in the list.
        assertTrue(lastSms().startsWith("6: Dear Customer,\n"));

        // Opening with no pairs gives empty lists, so send only shows a toast and the screen stays
        // open.
        BulkActivity none = open();
        none.findViewById(R.id.btn_send_bulk).performClick();
        assertEquals("No recipients selected", ShadowToast.getTextOfLatestToast());
        assertFalse(none.isFinishing());
    }
}
