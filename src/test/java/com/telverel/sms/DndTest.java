/*
 * Exercises the do-not-disturb list screen through its add dialog, row delete button and
 * confirmation, and checks the stored list both on screen and after reopening the activity. The
 * helpers idle the main looper before reading the RecyclerView and pull text from bound rows. A
 * last test calls LogDatabaseHelper directly to check how a stored number is matched against an
 * incoming one.
 */
package com.telverel.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DndTest {

    /**
     * Idles the main looper first so list updates posted by the add or delete flow are bound
     * before the view is read.
     */
    private static RecyclerView list(DndActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.rv_dnd_list);
    }

    /**
     * Reads a TextView inside the row bound at the given adapter position; that row must already
     * be laid out.
     */
    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Opens the add dialog from the floating button, types the number and saves it, without idling
     * the looper.
     */
    private static void add(DndActivity activity, String number) {
        activity.findViewById(R.id.fab_add_dnd).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dnd_number)).setText(number);
        dialog.findViewById(R.id.btn_save).performClick();
    }

    @Test
    public void numbersAreListedNewestFirstAndDeletedAfterConfirming() {
        DndActivity activity = Robolectric.buildActivity(DndActivity.class).setup().get();
        add(activity, "9876543210");
        add(activity, "9000000001");
        RecyclerView rv = list(activity);
        // The number added second sits at position 0, so rows are newest first.
        assertEquals("9000000001", text(rv, 0, R.id.tv_dnd_number));
        assertEquals("9876543210", text(rv, 1, R.id.tv_dnd_number));
        // The date line only has to contain today's date in day-month-year order; other text
        // around it is allowed.
        String today = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
        assertTrue(text(rv, 0, R.id.tv_dnd_date).contains(today));

        // Deleting the older number, at position 1, first asks for confirmation: the count stays 2
        // until the dialog's positive button is pressed.
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_delete_dnd).performClick();
        assertEquals(2, list(activity).getAdapter().getItemCount());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A fresh activity reloads from storage, showing that the delete was persisted and not
        // only removed from the adapter.
        RecyclerView reopened = list(Robolectric.buildActivity(DndActivity.class).setup().get());
        assertEquals(1, reopened.getAdapter().getItemCount());
        assertEquals("9000000001", text(reopened, 0, R.id.tv_dnd_number));
    }

    @Test
    public void emptyNumberIsRefused() {
        DndActivity activity = Robolectric.buildActivity(DndActivity.class).setup().get();
        // Whitespace-only input counts as empty: a toast is shown and no row is added.
        add(activity, "   ");
        assertEquals("Number cannot be empty", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void aListedNumberMatchesWithACountryPrefixOnly() {
        LogDatabaseHelper db = new LogDatabaseHelper(RuntimeEnvironment.getApplication());
        db.addDndNumber("9876543210");
        // A stored ten-digit number matches the same digits behind a +91 prefix, but not a number
        // differing in its last digit, nor a shorter tail of it.
        assertTrue(db.isNumberDnd("+919876543210"));
        assertFalse(db.isNumberDnd("+919876543211"));
        assertFalse(db.isNumberDnd("43210"));
    }
}
