/*
 * Launches the notice activity with intent extras and checks the status title, message, dealer
 * contact fields and client ID it shows, then the dial button and the back press. A second test
 * launches it with no extras to check that the client ID falls back to the device's ANDROID_ID.
 */
package com.telverel.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    private static String text(NoticeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void noticeIsFilledFromExtrasAndCallsTheDealer() {
        // Each extra maps to one view; the status value expired must appear as the title Account
        // Expired, not verbatim.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoticeActivity.class)
                .putExtra("status", "expired").putExtra("message", "Renew your plan")
                .putExtra("dealer_name", "Ravi").putExtra("dealer_number", "9000000001")
                .putExtra("dealer_email", "ravi@example.com").putExtra("customer_id", "C-17");
        NoticeActivity activity = Robolectric.buildActivity(NoticeActivity.class, intent).setup().get();
        assertEquals("Account Expired", text(activity, R.id.tv_status_title));
        assertEquals("Renew your plan", text(activity, R.id.tv_notice_message));
        assertEquals("Ravi", text(activity, R.id.tv_dealer_name));
        assertEquals("ravi@example.com", text(activity, R.id.tv_dealer_email));
        // The customer ID is shown behind a Client ID: prefix.
        assertEquals("Client ID: C-17", text(activity, R.id.tv_customer_id));

        activity.findViewById(R.id.btn_call_dealer).performClick();
        // The call button must start ACTION_DIAL, which opens the dialer with the number filled in
        // rather than placing the call.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9000000001", dial.getDataString());

        // Back must finish the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clientIdFallsBackToTheDeviceId() {
        // Set before launch; with no customer_id extra, the shown ID must equal this value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev-42");
        NoticeActivity activity = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        assertEquals("Client ID: dev-42", text(activity, R.id.tv_customer_id));
    }
}
