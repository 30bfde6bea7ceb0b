/*
 * Watches posted notifications from the two WhatsApp packages and, when the bot flag in
 * "ChatBotPrefs" is on, answers chat messages through the notification's inline-reply action. Each
 * notification is filtered by package and flag, then the rest runs in an asynchronous validity
 * callback that reads the message text, matches it against the ChatBotManager rules and, on a
 * match, fires the reply. getReplyAction picks which action to use, and sendReply fills its remote
 * inputs and sends its PendingIntent.
 */
package com.telverel.sms;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.List;

public class WhatsAppNotificationListenerService extends NotificationListenerService {

    private static final String TAG = "WhatsAppChatBot";
    private static final String WA_PACKAGE = "com.whatsapp";
    private static final String WA_BIZ_PACKAGE = "com.whatsapp.w4b";

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null) return;

        String packageName = sbn.getPackageName();
        // Notifications from any other package are ignored, including other messaging apps.
        if (!WA_PACKAGE.equals(packageName) && !WA_BIZ_PACKAGE.equals(packageName)) {
            return;
        }

        // The flag defaults to false, so nothing is answered until it has been stored as true.
        SharedPreferences prefs = getSharedPreferences("ChatBotPrefs", Context.MODE_PRIVATE);
        boolean isEnabled = prefs.getBoolean("chatbot_enabled", false);

        if (!isEnabled) {
            return;
        }

        // All remaining work runs inside this callback, which stops when the flag it receives is
        // false; the notification is captured and read only there.
        com.telverel.sms.UT.checkCustomerValidityAsync(this, isValid -> {
            if (!isValid) {
                android.util.Log.d(TAG, "Customer is not valid/expired. Skipping ChatBot reply.");
                return;
            }

            Notification notification = sbn.getNotification();
            if (notification == null) return;

            Bundle extras = notification.extras;
            if (extras == null) return;

            // Only the notification's main text is matched; the title and any other extras are not
            // looked at.
            CharSequence textCharSeq = extras.getCharSequence(Notification.EXTRA_TEXT);
            if (textCharSeq == null) return;

            String incomingMessage = textCharSeq.toString().trim();
            android.util.Log.d(TAG, "Incoming WhatsApp message: " + incomingMessage);

            List<ChatBotRule> rules = ChatBotManager.getRules(this);
            if (rules.isEmpty()) return;

            boolean matched = false;
            String replyMessage = "";

            // Rules are tried in list order and the first match wins. A match needs the whole
            // trimmed message to equal a keyword, ignoring case. For example, keywords "hi, Hello"
            // split into "hi" and " Hello", which trims to "Hello", so "HELLO" matches but "hello
            // there" does not.
            for (ChatBotRule rule : rules) {
                // Inactive rules and rules with an empty keyword list or an empty reply are
                // skipped.
                if (rule.isActive() && !rule.getKeywords().isEmpty() && !rule.getReply().isEmpty()) {
                    String[] keywords = rule.getKeywords().split(",");
                    for (String kw : keywords) {
                        if (incomingMessage.equalsIgnoreCase(kw.trim())) {
                            matched = true;
                            replyMessage = rule.getReply();
                            break;
                        }
                    }
                    // This break is needed because the inner break only leaves the keyword loop.
                    if (matched) break;
                }
            }

            if (matched) {
                android.util.Log.d(TAG, "Keyword matched! Attempting to send reply: " + replyMessage);
                Notification.Action replyAction = getReplyAction(notification);
                if (replyAction != null) {
                    try {
                        sendReply(replyAction, replyMessage);
                        android.util.Log.d(TAG, "Reply sent successfully in background!");
                    } catch (PendingIntent.CanceledException e) {
                        android.util.Log.e(TAG, "Failed to send reply (PendingIntent canceled)", e);
                    }
                } else {
                    android.util.Log.d(TAG, "No reply action found in notification.");
                }
            }
        });
    }

    /**
     * Makes two passes over the actions. The first returns the first action that has a remote
     * input whose result key contains "reply", ignoring case. The second falls back to the first
     * action with a non-empty remote input array. It returns null when there are no actions or
     * none of them accept input.
     */
    private Notification.Action getReplyAction(Notification notification) {
        if (notification.actions == null) return null;
        
        // Look for action with RemoteInput (reply button)
        for (Notification.Action action : notification.actions) {
            if (action.getRemoteInputs() != null) {
                // Check if it specifically contains "reply" in result key
                for (android.app.RemoteInput remoteInput : action.getRemoteInputs()) {
                    String resultKey = remoteInput.getResultKey();
                    if (resultKey != null && resultKey.toLowerCase().contains("reply")) {
                        return action;
                    }
                }
            }
        }
        
        // Fallback: just return the first action that has a RemoteInput
        for (Notification.Action action : notification.actions) {
            if (action.getRemoteInputs() != null && action.getRemoteInputs().length > 0) {
                return action;
            }
        }
        return null;
    }

    /**
     * Puts the same reply text under the result key of every remote input, then sends the action's
     * PendingIntent with that intent as fill-in. A canceled PendingIntent is thrown to the caller,
     * which logs it.
     */
    private void sendReply(Notification.Action action, String replyMessage) 
            throws PendingIntent.CanceledException {
        android.app.RemoteInput[] remoteInputs = action.getRemoteInputs();
        if (remoteInputs == null || remoteInputs.length == 0) return;

        Intent replyIntent = new Intent();
        replyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle results = new Bundle();
        
        for (android.app.RemoteInput remoteInput : remoteInputs) {
            results.putCharSequence(remoteInput.getResultKey(), replyMessage);
        }
        
        android.app.RemoteInput.addResultsToIntent(remoteInputs, replyIntent, results);
        // The fill-in intent carries the results bundle, so the receiving app reads the text as if
        // it had been typed into the inline reply field.
        action.actionIntent.send(this, 0, replyIntent);
    }
}
