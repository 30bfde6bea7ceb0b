/*
 * Builds the app's home screen: a grid of shortcuts to other screens, a grid of today's call and
 * SMS counts, and a fixed suggestion list for a category field. On creation it lays out the
 * shortcuts, requests whichever phone, call log, SMS and contacts permissions are still missing,
 * and prompts for the overlay permission if it is not held. Counts are gathered by loadTodayStats
 * on a background thread and handed back to the main thread, which builds a fresh adapter each
 * time. That load runs once permissions are in place and on every resume while call log or SMS
 * read access is held. Two inner adapters render lists of small holder objects into inflated item
 * layouts.
 */
package com.telverel.sms;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Forces the light theme for the whole app regardless of the system setting; it is set
        // before super.onCreate so the delegate already has that mode when the activity is set up.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        // The shortcut grid is built before the permission checks. checkPermissions may call
        // loadTodayStats right away when nothing is missing, and onResume, which follows onCreate,
        // checks again on its own.
        setupDashboard();
        checkPermissions();
        checkOverlayPermission();


        // The adapter below supplies the four fixed labels as this field's suggestions.
        MaterialAutoCompleteTextView dropdown = findViewById(R.id.dropdownCategory);

// Data for suggestions
        String[] items = {"LIC", "Star Health", "Care", "Travel"};

// Custom or simple adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_list_item_1,
                items
        );

// Attach adapter (populates dropdown suggestions)
        dropdown.setAdapter(adapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Either permission is enough to refresh, because loadTodayStats checks each one again on
        // its own thread, so a count whose permission is missing just stays at 0. With neither
        // granted, the stats grid keeps whatever it showed before.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED) {
            loadTodayStats();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)
                == PackageManager.PERMISSION_GRANTED) {
            // Even if call log permission is missing, try to load SMS stats if permission is granted
            loadTodayStats();
        }
    }

    private void checkOverlayPermission() {
        // Runs on each creation while the overlay permission is missing. The dialog cannot be
        // dismissed by back or an outside tap, so the user must pick a button; Later only closes
        // it, and the prompt returns on the next onCreate.
        if (!Settings.canDrawOverlays(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("Permission Required")
                    .setMessage("To automatically open WhatsApp after a call ends, this app needs the 'Appear on top' permission. Please enable it in the next screen.")
                    .setPositiveButton("Enable Now", (dialog, which) -> {
                        // The package: URI scopes the system overlay settings page to this app, so
                        // the user lands on its own toggle.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    })
                    .setNegativeButton("Later", null)
                    .setCancelable(false)
                    .show();
        }
    }

    private void checkPermissions() {
        // Only permissions not yet granted are requested, in one batch under request code 100,
        // which onRequestPermissionsResult matches. When none are missing, the stats load at once
        // instead.
        String[] permissions = {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.SEND_SMS,
                Manifest.permission.READ_SMS,
                Manifest.permission.READ_CONTACTS
        };

        java.util.ArrayList<String> listPermissionsNeeded = new java.util.ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]), 100);
        } else {
            loadTodayStats();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Stats load only when every result is granted; a single denial shows the toast instead.
        // An empty grantResults skips the loop, leaves allGranted true and still calls
        // loadTodayStats, where any count whose permission is missing stays 0.
        if (requestCode == 100) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                loadTodayStats();
            } else {
                Toast.makeText(this, "Permissions are required for all features to work", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setupDashboard() {
        GridView gridView = findViewById(R.id.gv_quick_actions);
        // The order here is the grid order, and the click listener reads this same list by
        // position, so each tile maps to its own entry. A null target marks a tile handled on this
        // screen rather than by starting an activity. Only the last entry passes isNew true, which
        // shows its badge.
        List<QuickAction> actions = new ArrayList<>();
        actions.add(new QuickAction("Call Settings", R.raw.call, CallSettingsActivity.class));
        actions.add(new QuickAction("Website Setup", R.raw.web, WebsiteSetupActivity.class));
        actions.add(new QuickAction("Call History", R.raw.history, CallHistoryActivity.class));
        actions.add(new QuickAction("Call DND", R.raw.block, DndActivity.class));
        actions.add(new QuickAction("Website Report", R.raw.report, WebsiteReportActivity.class));
        actions.add(new QuickAction("Templates Setup", R.raw.template, null));
        actions.add(new QuickAction("WhatsApp ChatBot", R.raw.whatsapp, ChatBotSettingsActivity.class, true));


        QuickActionAdapter adapter = new QuickActionAdapter(actions);
        gridView.setAdapter(adapter);

        // Tiles with a target activity launch it. Templates Setup has no target and is matched by
        // its exact title string, so the title and this check must change together or the tile
        // does nothing.
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            QuickAction action = actions.get(position);
            if (action.targetActivity != null) {
                startActivity(new Intent(this, action.targetActivity));
            } else if ("Templates Setup".equals(action.title)) {
                new CallTemplateManager(this).showDialog(null);
            }
        });
    }

    private void loadTodayStats() {

        // A new single-thread executor per call keeps the provider queries off the main thread.
        // Each call gathers and posts its own results, so overlapping calls each redraw the grid
        // with their own counts.
        java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            int incomingCount = 0;
            int outgoingCount = 0;
            int missedCount = 0;
            int sentSmsCount = 0;

            // Get midnight of today
            Calendar calendar = Calendar.getInstance();
            // Zeroing the time fields turns the current local time into the start of today in the
            // device's default time zone. For example, 15:42:10.500 becomes 00:00:00.000 of the
            // same date, and only entries whose DATE is at or after that millisecond value are
            // counted.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long midnight = calendar.getTimeInMillis();

            // One try covers both queries. If the SMS query throws, the call counts already
            // gathered are kept and shown, and anything not yet counted stays 0.
            try {
                // 1. Get call stats from the call log
                if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CALL_LOG)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // Only the TYPE column is fetched, since just the kind of each call matters.
                    // The midnight value goes in as a selection argument rather than being built
                    // into the selection string.
                    Cursor callCursor = getContentResolver().query(
                            CallLog.Calls.CONTENT_URI,
                            new String[]{CallLog.Calls.TYPE},
                            CallLog.Calls.DATE + " >= ?",
                            new String[]{String.valueOf(midnight)},
                            null);

                    if (callCursor != null) {
                        int typeIndex = callCursor.getColumnIndex(CallLog.Calls.TYPE);
                        while (callCursor.moveToNext()) {
                            int type = callCursor.getInt(typeIndex);
                            // Each row adds to at most one counter. Types other than incoming,
                            // outgoing or missed, such as rejected or blocked calls, are skipped.
                            if (type == CallLog.Calls.INCOMING_TYPE) incomingCount++;
                            else if (type == CallLog.Calls.OUTGOING_TYPE)
                                outgoingCount++;
                            else if (type == CallLog.Calls.MISSED_TYPE) missedCount++;
                        }
                        callCursor.close();
                    }
                }

                // 2. Get SMS stats (sent messages)
                if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_SMS)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // The query filters on both the date and TYPE equal to the sent-message type,
                    // so the cursor's row count is the number of messages sent today and no rows
                    // need reading.
                    Cursor smsCursor = getContentResolver().query(
                            android.provider.Telephony.Sms.CONTENT_URI,
                            new String[]{android.provider.Telephony.Sms.TYPE},
                            android.provider.Telephony.Sms.DATE + " >= ? AND " + android.provider.Telephony.Sms.TYPE + " = ?",
                            new String[]{String.valueOf(midnight), String.valueOf(android.provider.Telephony.Sms.MESSAGE_TYPE_SENT)}, null);

                    if (smsCursor != null) {
                        sentSmsCount = smsCursor.getCount();
                        smsCursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // These effectively final copies are needed because the UI lambda below cannot capture
            // the counters, which were reassigned.
            int finalIncoming = incomingCount;
            int finalOutgoing = outgoingCount;
            int finalMissed = missedCount;
            int finalSms = sentSmsCount;

            // Views may only be touched on the main thread, so the results are posted there. If
            // the stats grid is not found, the null check skips the update.
            runOnUiThread(() -> {
                GridView statsGrid = findViewById(R.id.rv_horizontal_quick_actions);
                if (statsGrid != null) {
                    // Each refresh builds a new adapter rather than updating the old one. The
                    // third argument fills the percentage slot with the caption Today. Missed
                    // Calls alone passes false, so the adapter draws it with the downward arrow
                    // and the second caption colour.
                    List<StatAction> stats = new ArrayList<>();
                    stats.add(new StatAction("Incoming Calls", String.valueOf(finalIncoming), "Today", true, R.raw.incoming, "#2EB051"));
                    stats.add(new StatAction("Outgoing Calls", String.valueOf(finalOutgoing), "Today", true, R.raw.outgoing, "#3F93FA"));
                    stats.add(new StatAction("Missed Calls", String.valueOf(finalMissed), "Today", false, R.raw.missed, "#925BFB"));
                    stats.add(new StatAction("Messages Sent", String.valueOf(finalSms), "Today", true, R.raw.messages, "#F6A548"));

                    StatActionAdapter statAdapter = new StatActionAdapter(stats);
                    statsGrid.setAdapter(statAdapter);
                }
            });
        });
        // The queued count still runs; its thread then ends, so resumes leave no idle threads.
        executor.shutdown();
    }

    /**
     * Holds one shortcut tile: its label, a raw resource id for the icon, the activity to open
     * (null when the click is handled in place) and whether to show the new badge.
     */
    private class QuickAction {
        String title;
        int iconResId;
        Class<?> targetActivity;
        boolean isNew;

        /**
         * The three-argument form is for tiles without the badge; it delegates with isNew false.
         */
        QuickAction(String title, int iconResId, Class<?> targetActivity) {
            this(title, iconResId, targetActivity, false);
        }

        QuickAction(String title, int iconResId, Class<?> targetActivity, boolean isNew) {
            this.title = title;
            this.iconResId = iconResId;
            this.targetActivity = targetActivity;
            this.isNew = isNew;
        }
    }

    /**
     * Feeds the shortcut grid from the list built in setupDashboard, using each position as its
     * item id.
     */
    private class QuickActionAdapter extends BaseAdapter {
        private List<QuickAction> actions;

        QuickActionAdapter(List<QuickAction> actions) {
            this.actions = actions;
        }

        @Override
        public int getCount() {
            return actions.size();
        }

        @Override
        public Object getItem(int position) {
            return actions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // When the grid offers a convertView it is reused, so every field below is set again
            // on each call. That includes the badge, whose visibility is set both ways so a reused
            // view cannot keep another tile's badge.
            if (convertView == null) {
                convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_quick_action, parent, false);
            }
            QuickAction action = actions.get(position);
            ImageView ivIcon = convertView.findViewById(R.id.iv_icon);
            TextView tvTitle = convertView.findViewById(R.id.tv_title);
            TextView tvBadge = convertView.findViewById(R.id.tv_badge_new);

            ivIcon.setImageResource(action.iconResId);
            // Every space becomes a line break so multiword titles stack; for example, Website
            // Report shows as Website above Report.
            tvTitle.setText(action.title.replaceAll(" ", "\n"));

            // The badge view is optional in the item layout. When it is absent, isNew simply has
            // no visible effect.
            if (tvBadge != null) {
                tvBadge.setVisibility(action.isNew ? View.VISIBLE : View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Holds one stat card. count is already text, and percentage carries a caption (Today in every
     * card built here). color is a #-prefixed hex string parsed when drawn, and isPositive picks
     * the arrow and the caption colour.
     */
    private class StatAction {
        String title, count, percentage, color;
        boolean isPositive;
        int iconResId;

        StatAction(String title, String count, String percentage, boolean isPositive, int iconResId, String color) {
            this.title = title;
            this.count = count;
            this.percentage = percentage;
            this.isPositive = isPositive;
            this.iconResId = iconResId;
            this.color = color;
        }
    }

    /**
     * Feeds the stats grid. Like the shortcut adapter, it reuses convertView and uses positions as
     * ids.
     */
    private class StatActionAdapter extends BaseAdapter {
        private List<StatAction> stats;

        StatActionAdapter(List<StatAction> stats) {
            this.stats = stats;
        }

        @Override
        public int getCount() {
            return stats.size();
        }

        @Override
        public Object getItem(int position) {
            return stats.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_horizontal_action, parent, false);
            }
            StatAction stat = stats.get(position);
            ImageView ivIcon = convertView.findViewById(R.id.iv_stat_icon);
            TextView tvCount = convertView.findViewById(R.id.tv_stat_count);
            TextView tvTitle = convertView.findViewById(R.id.tv_stat_title);
            TextView tvPercentage = convertView.findViewById(R.id.tv_stat_percentage);
            androidx.cardview.widget.CardView cvIconBg = convertView.findViewById(R.id.cv_icon_bg);
            ImageView ivArrow = convertView.findViewById(R.id.iv_stat_arrow);

            ivIcon.setImageResource(stat.iconResId);
            tvCount.setText(stat.count);
            tvTitle.setText(stat.title);
            tvPercentage.setText(stat.percentage);
            // Color.parseColor throws IllegalArgumentException for a string it cannot read, so
            // StatAction.color must be a valid colour string like the #RRGGBB values passed in
            // loadTodayStats.
            cvIconBg.setCardBackgroundColor(android.graphics.Color.parseColor(stat.color));

            // Both branches set the caption colour, the arrow image and its tint, so a recycled
            // card never keeps the previous card's direction.
            if (stat.isPositive) {
                tvPercentage.setTextColor(android.graphics.Color.parseColor("#4CAF50"));
                ivArrow.setImageResource(android.R.drawable.arrow_up_float);
                ivArrow.setColorFilter(android.graphics.Color.parseColor("#4CAF50"));
            } else {
                tvPercentage.setTextColor(android.graphics.Color.parseColor("#F44336"));
                ivArrow.setImageResource(android.R.drawable.arrow_down_float);
                ivArrow.setColorFilter(android.graphics.Color.parseColor("#F44336"));
            }
            return convertView;
        }
    }

}
