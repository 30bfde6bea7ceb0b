/*
 * Tests the WhatsApp chatbot settings screen and its notification listener. Rules added through
 * the dialog are saved through ChatBotManager and reload on the next open. The master switch saves
 * chatbot_enabled in ChatBotPrefs and opens notification-listener settings until the listener has
 * been granted. The last test posts a WhatsApp notification with a rule's keyword against a local
 * VendorServer and expects the licence refusal to block the reply. It then calls the listener's
 * private reply methods directly to check how a reply is filled in.
 */
package com.telverel.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;

import vendorserver.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class ChatBotTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("ChatBotPrefs", 0);

    private static ChatBotSettingsActivity open() {
        return Robolectric.buildActivity(ChatBotSettingsActivity.class).setup().get();
    }

    private static View row(ChatBotSettingsActivity activity, int position) {
        // Idling first lets the list rebind after the latest change, before a holder is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = activity.findViewById(R.id.rv_chatbots);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void add(ChatBotSettingsActivity activity, String keywords, String reply) {
        // The add button opens a dialog. The keywords and the reply are typed into it, and the
        // dialog's add button either saves them or refuses them.
        activity.findViewById(R.id.fab_add_chatbot).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_keywords)).setText(keywords);
        ((EditText) dialog.findViewById(R.id.et_reply)).setText(reply);
        dialog.findViewById(R.id.btn_dialog_add).performClick();
    }

    @Test
    public void rulesAreAddedToggledOffAndDeletedAndStayStored() {
        ChatBotSettingsActivity activity = open();
        add(activity, "hi, hello", "Hello! How can I help?");
        add(activity, "price", "Plans start at 500");
        // Row 1 is the second rule added, and its switch turns it off; deleting row 0 then leaves
        // only that rule.
        row(activity, 1).findViewById(R.id.switch_active).performClick();
        row(activity, 0).findViewById(R.id.btn_delete).performClick();

        // A fresh activity reads the rules back, which shows that the remaining rule, its text and
        // its off state were all stored.
        ChatBotSettingsActivity reopened = open();
        View only = row(reopened, 0);
        assertEquals(1, ((RecyclerView) reopened.findViewById(R.id.rv_chatbots)).getAdapter().getItemCount());
        assertEquals("price", ((TextView) only.findViewById(R.id.tv_keywords)).getText().toString());
        assertEquals("Plans start at 500", ((TextView) only.findViewById(R.id.tv_reply)).getText().toString());
        assertFalse(((Checkable) only.findViewById(R.id.switch_active)).isChecked());
    }

    @Test
    public void emptyKeywordsOrReplyAreRefused() {
        ChatBotSettingsActivity activity = open();
        // A reply of only spaces counts as empty, and so do empty keywords. Each gives a toast,
        // and nothing is saved.
        add(activity, "hi", "  ");
        add(activity, "", "Hello");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Keywords and reply cannot be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(ChatBotManager.getRules(app).isEmpty());
    }

    @Test
    public void switchSavesTheFlagAndAsksForNotificationAccessUntilGiven() {
        ChatBotSettingsActivity activity = open();
        View chatbotSwitch = activity.findViewById(R.id.switch_chatbot);
        // The first click turns the flag on and, since the listener has no access yet, opens
        // notification-listener settings.
        chatbotSwitch.performClick();
        assertTrue(prefs.getBoolean("chatbot_enabled", false));
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Turning the switch off opens nothing. Once the listener appears in
        // enabled_notification_listeners, turning it on again opens nothing either.
        chatbotSwitch.performClick();
        assertFalse(prefs.getBoolean("chatbot_enabled", true));
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, WhatsAppNotificationListenerService.class).flattenToString());
        chatbotSwitch.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A new screen shows the switch on, read from the saved flag.
        assertTrue(((Checkable) open().findViewById(R.id.switch_chatbot)).isChecked());
    }

    @Test
    public void aKeywordGetsNoReplyWhileTheLicenceIsRefusedAndTheReplyPathFillsTheRemoteInput() throws Exception {
        VendorServer server = new VendorServer(0);
        try {
            app.getSharedPreferences("MyPrefs", 0).edit().putString("api_url", server.apiUrl()).commit();
            prefs.edit().putBoolean("chatbot_enabled", true).commit();
            // One active rule has the keywords "hi, price", and the notification's text is
            // "price".
            ChatBotManager.saveRules(app, List.of(new ChatBotRule("hi, price", "Plans start at 500", true)));
            // Two actions: a plain read action, and a reply action whose RemoteInput is keyed
            // extra_remote_input_reply. The reply action's PendingIntent is mutable, so the reply
            // text can be filled in when it is sent.
            Notification.Action read = new Notification.Action.Builder(null, "Mark as read",
                    PendingIntent.getBroadcast(app, 1, new Intent("wa.READ"), PendingIntent.FLAG_IMMUTABLE)).build();
            Notification.Action reply = new Notification.Action.Builder(null, "Reply",
                    PendingIntent.getBroadcast(app, 2, new Intent("wa.REPLY"), PendingIntent.FLAG_MUTABLE))
                    .addRemoteInput(new RemoteInput.Builder("extra_remote_input_reply").build()).build();
            Notification notification = new Notification.Builder(app, "chats").setContentText("price")
                    .setActions(read, reply).build();
            WhatsAppNotificationListenerService service = Robolectric.setupService(WhatsAppNotificationListenerService.class);
            service.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 0, 0,
                    notification, Process.myUserHandle(), null, 0));
            // Polls up to 400 times at 25 ms intervals, about ten seconds in all, and stops as
            // soon as the WhatsAppChatBot tag logs anything.
            for (int i = 0; i < 400 && ShadowLog.getLogsForTag("WhatsAppChatBot").isEmpty(); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("Customer is not valid/expired. Skipping ChatBot reply.",
                    ShadowLog.getLogsForTag("WhatsAppChatBot").get(0).msg);
            // No broadcast at all means no action was fired.
            assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

            // getReplyAction and sendReply are private, so reflection reaches them. The broadcast
            // that follows is wa.REPLY with the text under the RemoteInput's key, so the action
            // picked is the one that carries the RemoteInput.
            Method getReplyAction = service.getClass().getDeclaredMethod("getReplyAction", Notification.class);
            Method sendReply = service.getClass().getDeclaredMethod("sendReply", Notification.Action.class, String.class);
            getReplyAction.setAccessible(true);
            sendReply.setAccessible(true);
            sendReply.invoke(service, getReplyAction.invoke(service, notification), "Plans start at 500");
            Intent sent = shadowOf(app).getBroadcastIntents().get(0);
            assertEquals("wa.REPLY", sent.getAction());
            assertEquals("Plans start at 500",
                    RemoteInput.getResultsFromIntent(sent).getCharSequence("extra_remote_input_reply").toString());
        } finally {
            server.stop();
        }
    }
}
