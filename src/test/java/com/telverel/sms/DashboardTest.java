/*
 * Drives the main dashboard activity under Robolectric and checks three things: each quick-action
 * tile starts its screen or opens the templates dialog, a missing permission leads to a permission
 * request followed by an overlay-permission prompt, and the stat cards count only today's calls
 * and sent messages. The third test registers TableProvider under the call-log and SMS authorities
 * and fills it before the activity is built, so the activity reads the counts from those rows.
 */
package com.telverel.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Settings;
import android.provider.Telephony;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Test application from Robolectric; permissions granted on it apply to activities built later
     * in the same test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachTileOpensItsScreenAndTemplatesOpenTheDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gv_quick_actions);
        // One entry per tile in grid order; the null at index 5 marks the tile that opens a dialog
        // instead of a screen, so the loop pops no started intent for it.
        List<Class<?>> screens = Arrays.asList(CallSettingsActivity.class, WebsiteSetupActivity.class,
                CallHistoryActivity.class, DndActivity.class, WebsiteReportActivity.class, null,
                ChatBotSettingsActivity.class);
        assertEquals(7, grid.getAdapter().getCount());
        for (int i = 0; i < screens.size(); i++) {
            // Fires the grid's item-click listener for position i with no view; the id argument is
            // set to i as well.
            grid.performItemClick(null, i, i);
            if (screens.get(i) != null) {
                // getNextStartedActivity removes the intent from the shadow's queue, so the next
                // tile's check sees only the intent that tile started.
                Intent started = shadowOf(activity).getNextStartedActivity();
                assertEquals(screens.get(i).getName(), started.getComponent().getClassName());
            }
        }
        // The templates dialog is checked once the loop ends, relying on no later tile showing a
        // dialog of its own.
        Dialog templates = ShadowDialog.getLatestDialog();
        assertTrue(templates.isShowing());
        assertNotNull(templates.findViewById(R.id.rv_templates));

        // Builds tile views straight from the adapter: only position 6 should show the new-item
        // badge, and position 0 should keep it hidden.
        TextView badge = grid.getAdapter().getView(6, null, grid).findViewById(R.id.tv_badge_new);
        assertEquals(android.view.View.VISIBLE, badge.getVisibility());
        assertEquals(android.view.View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_badge_new).getVisibility());
        MaterialAutoCompleteTextView dropdown = activity.findViewById(R.id.dropdownCategory);
        // The category dropdown must hold four entries, with a fixed label at index 1.
        assertEquals(4, dropdown.getAdapter().getCount());
        assertEquals("Star Health", dropdown.getAdapter().getItem(1));
    }

    @Test
    public void withoutPermissionsItAsksForThemAndForTheOverlay() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shadow records the last requestPermissions call; nothing was granted in this test,
        // so the call-log permission must be among those asked for.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_CALL_LOG));
        shadowOf(activity).getNextStartedActivity(); // the permission request itself
        // With the permission request handled, the latest dialog is the overlay prompt, whose
        // positive button should open the system overlay settings.
        AlertDialog overlay = (AlertDialog) ShadowDialog.getLatestDialog();
        overlay.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the main looper so any work the button click posted has run before the next
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void statCardsCountTodaysCallsAndSentSms() {
        // Each setupContentProvider call builds its own TableProvider, so calls and messages sit
        // in separate tables under separate authorities.
        Robolectric.setupContentProvider(TableProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(TableProvider.class, "sms");
        // Granted so the activity may read both providers in this test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
        long now = System.currentTimeMillis();
        // Twenty-six hours back always falls before today's midnight, even on a 25-hour day at a
        // clock change, so these rows must not be counted.
        long yesterday = now - 26 * 3600 * 1000L;
        TableProvider.add(CallLog.Calls.CONTENT_URI, CallLog.Calls.INCOMING_TYPE, "1", now);
        TableProvider.add(CallLog.Calls.CONTENT_URI, CallLog.Calls.INCOMING_TYPE, "2", now);
        TableProvider.add(CallLog.Calls.CONTENT_URI, CallLog.Calls.OUTGOING_TYPE, "3", now);
        TableProvider.add(CallLog.Calls.CONTENT_URI, CallLog.Calls.MISSED_TYPE, "4", now);
        TableProvider.add(CallLog.Calls.CONTENT_URI, CallLog.Calls.INCOMING_TYPE, "5", yesterday);
        TableProvider.add(Telephony.Sms.CONTENT_URI, Telephony.Sms.MESSAGE_TYPE_SENT, "6", now);
        TableProvider.add(Telephony.Sms.CONTENT_URI, Telephony.Sms.MESSAGE_TYPE_INBOX, "7", now);
        TableProvider.add(Telephony.Sms.CONTENT_URI, Telephony.Sms.MESSAGE_TYPE_SENT, "8", yesterday);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView stats = activity.findViewById(R.id.rv_horizontal_quick_actions);
        // The adapter can still be null right after setup, so the main looper is advanced in 50 ms
        // steps, at most 100 of them (5 seconds), until it appears.
        for (int i = 0; i < 100 && stats.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        ListAdapter cards = stats.getAdapter();
        // Worked from the rows above: incoming has two rows today plus one from yesterday, so 2;
        // outgoing 1; missed 1; of the three SMS rows only one is both sent and from today, so 1.
        String[] expected = {"2", "1", "1", "1"};
        String[] titles = {"Incoming Calls", "Outgoing Calls", "Missed Calls", "Messages Sent"};
        assertEquals(4, cards.getCount());
        for (int i = 0; i < 4; i++) {
            android.view.View card = cards.getView(i, null, stats);
            assertEquals(titles[i], ((TextView) card.findViewById(R.id.tv_stat_title)).getText().toString());
            assertEquals(expected[i], ((TextView) card.findViewById(R.id.tv_stat_count)).getText().toString());
        }
    }
}
