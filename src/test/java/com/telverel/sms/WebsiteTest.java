/*
 * Runs the website setup and report screens against a local VendorServer started before and
 * stopped after each test, with the api_url preference pointed at it. Server replies come in on
 * other threads, so waitFor alternates main-looper idling with short real sleeps until a condition
 * holds. The tests add and delete products, copy and open the site link, list posted leads, and
 * check the toasts for blank titles, stale deletes and an unreachable server, using UT.request to
 * seed or inspect server data directly.
 */
package com.telverel.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import vendorserver.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private VendorServer server;

    @Before
    public void startServer() throws Exception {
        server = new VendorServer(0);
        // commit() writes synchronously, so the address is in place before any activity is built.
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("api_url", server.apiUrl()).commit();
    }

    @After
    public void stopServer() {
        // Stopped after each test so no server outlives the test that started it.
        server.stop();
    }

    /**
     * Tries up to 200 rounds of idling plus a 25 ms sleep, about 5 seconds, then asserts, so a
     * condition that never holds fails the test instead of hanging.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Measures and lays the list out at 1000 by 2000 pixels so its rows exist as child views;
     * child index equals row only while every row fits without scrolling.
     */
    private static View row(RecyclerView list, int row) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(row);
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) row(list, row).findViewById(id)).getText().toString();
    }

    /**
     * Taps row 0's delete button and confirms, without waiting for the server.
     */
    private static void deleteFirstProduct(RecyclerView list) {
        row(list, 0).findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Fills and saves the add dialog; when the input is refused, the dialog stays open.
     */
    private void addProduct(WebsiteSetupActivity activity, String title, String price) {
        activity.findViewById(R.id.btnAddProduct).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etProdTitle)).setText(title);
        ((EditText) dialog.findViewById(R.id.etProdPrice)).setText(price);
        dialog.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void setupSavesThePhoneAndAddsAndDeletesProducts() throws Exception {
        WebsiteSetupActivity activity = Robolectric.buildActivity(WebsiteSetupActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etPhone)).setText("9000000001");
        // Saving the phone shows the site link built from it, which the copy and visit buttons use
        // later.
        activity.findViewById(R.id.btnSaveWebsite).performClick();
        String link = "https://sites.example/websites/9000000001";
        assertEquals(link, ((TextView) activity.findViewById(R.id.tvWebsiteLink)).getText().toString());

        RecyclerView list = activity.findViewById(R.id.rvProducts);
        addProduct(activity, "Term Plan", "500");
        // Each add waits until the list shows the new count before the next one starts.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        addProduct(activity, "Health Cover", "800");
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Row 0 holds the first product added, so the second one is what must survive.
        deleteFirstProduct(list);
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        // Read back from the server, not the screen, so the delete is shown to have reached it.
        List<Product> kept = UT.request(app, "GET", "websites/9000000001/products", null, Product.class).data;
        assertEquals(1, kept.size());
        assertEquals("Health Cover", kept.get(0).title);
        assertEquals("Health Cover", text(list, 0, R.id.tvTitle));
        assertEquals("800", text(list, 0, R.id.tvPrice));

        activity.findViewById(R.id.btnCopyWebsite).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.btnVisitWebsite).performClick();
        Intent visit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, visit.getAction());
        assertEquals(link, visit.getDataString());
    }

    @Test
    public void reportListsTheLeadsTheSitePosted() throws Exception {
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("phone", "9000000002").commit();
        for (String name : new String[]{"Asha", "Ravi"}) {
            // The phone value is 98 followed by the name's length, giving 984 for a four-letter
            // name.
            UT.request(app, "POST", "websites/9000000002/leads", Map.of("name", name, "phone", "98" + name.length(),
                    "email", name + "@example.com", "message", "Call me, " + name), Lead.class);
        }
        WebsiteReportActivity activity = Robolectric.buildActivity(WebsiteReportActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvLeads);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Leads are listed in posting order, and the date column must read yyyy-MM-dd HH:mm.
        assertEquals("Asha", text(list, 0, R.id.tvLeadName));
        assertEquals("Ravi@example.com", text(list, 1, R.id.tvLeadEmail));
        assertEquals("Call me, Ravi", text(list, 1, R.id.tvLeadMessage));
        assertTrue(text(list, 1, R.id.tvLeadDate).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
    }

    @Test
    public void refusalsAndFailuresShowAToast() throws Exception {
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("phone", "9000000003").commit();
        // Seeds one product directly and takes its server id from the reply's first item.
        int id = UT.request(app, "POST", "websites/9000000003/products", Map.of("title", "Old", "price", "1"), Product.class).data.get(0).id;
        WebsiteSetupActivity setup = Robolectric.buildActivity(WebsiteSetupActivity.class).setup().get();
        RecyclerView list = setup.findViewById(R.id.rvProducts);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Deleted behind the screen's back, so the screen still lists it and its own delete gets a
        // not-found reply.
        UT.request(app, "DELETE", "websites/9000000003/products/" + id, null, Product.class);
        deleteFirstProduct(list);
        waitFor(() -> "Product not found".equals(ShadowToast.getTextOfLatestToast()));

        // A blank title is refused locally: a toast appears and the dialog stays open.
        addProduct(setup, "  ", "100");
        assertEquals("Title cannot be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // With the server down, both screens must show a toast when their load fails; resetting
        // toasts before each launch makes sure the toast seen is a new one.
        server.stop();
        ShadowToast.reset();
        Robolectric.buildActivity(WebsiteReportActivity.class).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        ShadowToast.reset();
        Robolectric.buildActivity(WebsiteSetupActivity.class).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }
}
