/*
 * Tests the call-reply settings screen: the defaults shown on first open, the channel tabs,
 * switches that exclude each other, saving into SmsSettings, and the template picker's add, edit,
 * delete and pick. row and template measure the picker's RecyclerView before asking it for a
 * holder. typeAndSave fills and confirms whichever AlertDialog opened last, so each call must come
 * right after the click that opens that dialog.
 */
package com.telverel.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CallSettingsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("SmsSettings", Context.MODE_PRIVATE);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean checked(CallSettingsActivity activity, int id) {
        return ((SwitchMaterial) activity.findViewById(id)).isChecked();
    }

    @Test
    public void settingsLoadDefaultsAndSaveWhatWasSet() {
        // Only the stored phone is set. The footer's default is built from it, giving the URL that
        // ends in 9876543210.
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("phone", "9876543210").commit();
        CallSettingsActivity activity = Robolectric.buildActivity(CallSettingsActivity.class).setup().get();
        // With nothing saved in SmsSettings, the main, SIM 1 and incoming switches start on, while
        // SIM 2 and outgoing start off.
        assertTrue(checked(activity, R.id.switch_main) && checked(activity, R.id.switch_sim1) && checked(activity, R.id.switch_incoming));
        assertFalse(checked(activity, R.id.switch_sim2) || checked(activity, R.id.switch_outgoing));
        assertEquals("https://sites.example/websites/9876543210",
                ((TextView) activity.findViewById(R.id.et_footer)).getText().toString());

        View sms = activity.findViewById(R.id.layout_sms_channels);
        View whatsapp = activity.findViewById(R.id.layout_whatsapp_channels);
        assertEquals(View.GONE, whatsapp.getVisibility());
        TabLayout tabs = activity.findViewById(R.id.tab_layout_channels);
        // Tab 1 shows the WhatsApp channels and hides the SMS ones; tab 0 reverses that.
        tabs.selectTab(tabs.getTabAt(1));
        assertEquals(View.VISIBLE, whatsapp.getVisibility());
        assertEquals(View.GONE, sms.getVisibility());
        tabs.selectTab(tabs.getTabAt(0));
        assertEquals(View.VISIBLE, sms.getVisibility());

        // SIM 1 and SIM 2 exclude each other, as do standard and business WhatsApp: turning one on
        // turns the other off.
        activity.findViewById(R.id.switch_sim2).performClick();
        assertFalse(checked(activity, R.id.switch_sim1));
        activity.findViewById(R.id.switch_whatsapp_biz).performClick();
        assertFalse(checked(activity, R.id.switch_whatsapp_std));
        activity.findViewById(R.id.switch_outgoing).performClick();
        ((TextView) activity.findViewById(R.id.et_outgoing_msg)).setText("On another call");
        ((TextView) activity.findViewById(R.id.et_footer)).setText("Team Ravi");

        activity.findViewById(R.id.btnSaveSettings).performClick();
        // Save writes each switch under its own key. Each read's default is the opposite of the
        // expected value, so a key that was never written fails the check.
        assertTrue(prefs.getBoolean("sim2_on", false) && prefs.getBoolean("whatsapp_biz_on", false) && prefs.getBoolean("outgoing_on", false));
        assertFalse(prefs.getBoolean("sim1_on", true) || prefs.getBoolean("whatsapp_std_on", true));
        assertEquals("On another call", prefs.getString("out_msg", null));
        assertEquals("Team Ravi", prefs.getString("footer_msg", null));
        // WhatsApp is on and the accessibility service is not: its settings open a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Once the service is listed as enabled in secure settings, the second save ends with the
        // success toast.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.telverel.sms/" + WhatsAppAccessibilityService.class.getName());
        activity.findViewById(R.id.btnSaveSettings).performClick();
        assertEquals("Settings Saved Successfully", ShadowToast.getTextOfLatestToast());
    }

    private static View row(RecyclerView list, int position) {
        // Measuring at 1000 by 2000 and laying out makes the RecyclerView bind its rows, so a
        // holder can be found by position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void typeAndSave(String text) {
        // Whatever AlertDialog opened last is taken as the text prompt, and its custom view is
        // cast to EditText.
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText(text);
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String template(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tv_template_text)).getText().toString();
    }

    @Test
    public void templatesAddEditDeleteAndPickIntoAMessage() {
        CallSettingsActivity activity = Robolectric.buildActivity(CallSettingsActivity.class).setup().get();
        activity.findViewById(R.id.btn_template_miss).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView list = picker.findViewById(R.id.rv_templates);
        // The picker starts with four built-in templates, and the second one is the meeting text.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("I am in a meeting.", template(list, 1));

        picker.findViewById(R.id.btn_add_template).performClick();
        // Text of only spaces counts as empty: a toast is shown and the count stays at four.
        typeAndSave("  ");
        assertEquals("Template cannot be empty", ShadowToast.getTextOfLatestToast());
        assertEquals(4, list.getAdapter().getItemCount());
        picker.findViewById(R.id.btn_add_template).performClick();
        typeAndSave("Call you at 6");
        // A new template is appended at the end, at index 4.
        assertEquals("Call you at 6", template(list, 4));

        row(list, 0).findViewById(R.id.btn_edit_template).performClick();
        typeAndSave("Back in 10 minutes");
        // The delete button asks first, so the count stays at five until the confirm button is
        // pressed.
        row(list, 1).findViewById(R.id.btn_delete_template).performClick();
        assertEquals(5, list.getAdapter().getItemCount());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(4, list.getAdapter().getItemCount());
        // Templates are saved as a JSON array under call_templates, in list order: the edited
        // first entry, the two that followed the deleted one, and the added one.
        assertEquals("[\"Back in 10 minutes\",\"Driving right now, will call later.\",\"Sorry I missed your call.\",\"Call you at 6\"]",
                prefs.getString("call_templates", null));

        // Tapping a row copies its text into the missed-call message field and closes the picker.
        row(list, 3).findViewById(R.id.layout_item).performClick();
        assertEquals("Call you at 6", ((TextView) activity.findViewById(R.id.et_missed_msg)).getText().toString());
        assertFalse(picker.isShowing());
    }
}
