/*
 * Checks the call-history screen end to end. Two rows written through LogDatabaseHelper appear
 * newest first, and a row's WhatsApp button opens a chat link. The export button shares a CSV from
 * the cache through a content provider, and clearing the logs shows the empty view and blocks
 * export. The steps build on one another: export reads the same two rows, and the clear comes
 * last.
 */
package com.telverel.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsNewestFirstExportsCsvAndClears() throws Exception {
        LogDatabaseHelper db = new LogDatabaseHelper(app);
        db.addLog("missed", "+91 98765-43210", "Sorry I missed your call.", "SMS");
        db.addLog("incoming", "9000000001", "He said \"hi\"", "WhatsApp");
        CallHistoryActivity activity = Robolectric.buildActivity(CallHistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_call_logs);
        // The RecyclerView is measured and laid out by hand so that
        // findViewHolderForAdapterPosition has bound rows to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        // Position 0 holds the row added second, so the list is newest first, and the type is
        // shown in upper case.
        View newest = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("INCOMING", ((TextView) newest.findViewById(R.id.tv_log_type)).getText().toString());
        assertEquals("Sent via WhatsApp", ((TextView) newest.findViewById(R.id.tv_log_channel)).getText().toString());
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_action_whatsapp).performClick();
        // The older row's number "+91 98765-43210" becomes phone=919876543210: the plus, the space
        // and the dash are dropped.
        assertEquals("https://api.whatsapp.com/send?phone=919876543210", shadowOf(app).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.btn_export_csv).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The activity starts a chooser, and its EXTRA_INTENT holds the actual share intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", share.getType());
        Uri csv = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.telverel.sms.provider", csv.getAuthority());
        assertEquals("/exports/call_history.csv", csv.getPath());
        // The file is read back from cacheDir/exports, the same path that the shared Uri names.
        String[] lines = new String(Files.readAllBytes(new File(app.getCacheDir(), "exports/call_history.csv").toPath()),
                StandardCharsets.UTF_8).split("\n");
        assertEquals("Type,Number,Message,Channel,Timestamp", lines[0]);
        // A quote inside a message is doubled and the whole field is wrapped in quotes, as CSV
        // requires. The trailing timestamp varies, so only the text up to the last comma is
        // compared.
        assertEquals("incoming,9000000001,\"He said \"\"hi\"\"\",WhatsApp,", lines[1].substring(0, lines[1].lastIndexOf(',') + 1));
        // A header plus two rows. split drops trailing empty strings, so a final newline would not
        // add a line.
        assertEquals(3, lines.length);

        activity.findViewById(R.id.btn_delete_logs).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirm dialog's positive button clears the logs, and idling lets the screen update.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty_history).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        // With no rows left, export shows a toast instead of sharing.
        activity.findViewById(R.id.btn_export_csv).performClick();
        assertEquals("No history to export", ShadowToast.getTextOfLatestToast());
    }
}
