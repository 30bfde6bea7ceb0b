package com.telverel.sms;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class CallHistoryActivity extends AppCompatActivity {

    private LogDatabaseHelper dbHelper;
    private RecyclerView rvLogs;
    private TextView tvEmpty;
    private LogAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Light mode is set before super.onCreate so the theme applies while the activity is
        // created.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_history);

        dbHelper = new LogDatabaseHelper(this);
        rvLogs = findViewById(R.id.rv_call_logs);
        tvEmpty = findViewById(R.id.tv_empty_history);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_delete_logs).setOnClickListener(v -> confirmClearLogs());
        findViewById(R.id.btn_export_csv).setOnClickListener(v -> exportCsvAndShare());

        setupList();
        loadData();
    }

    private void setupList() {
        rvLogs.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LogAdapter();
        rvLogs.setAdapter(adapter);
    }

    private void loadData() {
        // A null cursor is treated as no rows.
        Cursor cursor = dbHelper.getAllLogs();
        List<CallLogEntry> entries = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                String number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
                String message = cursor.getString(cursor.getColumnIndexOrThrow("message"));
                String channel = cursor.getString(cursor.getColumnIndexOrThrow("channel"));
                String timestamp = cursor.getString(cursor.getColumnIndexOrThrow("timestamp"));
                entries.add(new CallLogEntry(type, number, message, channel, timestamp));
            }
            cursor.close();
        }

        // With no rows only visibility changes; the adapter keeps whatever it held before, hidden.
        if (entries.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            rvLogs.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            rvLogs.setVisibility(View.VISIBLE);
            adapter.setEntries(entries);
        }
    }

    private void confirmClearLogs() {
        new AlertDialog.Builder(this)
                .setTitle("Clear History")
                .setMessage("Are you sure you want to delete all call logs?")
                .setPositiveButton("Yes", (dialog, which) -> {
                    // The list is reloaded right after deleting, so the empty placeholder shows at
                    // once.
                    dbHelper.clearLogs();
                    loadData();
                    Toast.makeText(this, "History cleared", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("No", null)
                .show();
    }

    private void exportCsvAndShare() {
        Cursor cursor = dbHelper.getAllLogs();
        // The cursor is closed on this early return too, because the normal path closes it only
        // after writing.
        if (cursor == null || cursor.getCount() == 0) {
            Toast.makeText(this, "No history to export", Toast.LENGTH_SHORT).show();
            if (cursor != null) cursor.close();
            return;
        }

        try {
            // The file sits under cache/exports so FileProvider can serve it; FileWriter
            // truncates, so each export overwrites the last.
            File cachePath = new File(getCacheDir(), "exports");
            cachePath.mkdirs();
            File csvFile = new File(cachePath, "call_history.csv");

            FileWriter writer = new FileWriter(csvFile);
            writer.append("Type,Number,Message,Channel,Timestamp\n");

            while (cursor.moveToNext()) {
                String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                String number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
                String message = cursor.getString(cursor.getColumnIndexOrThrow("message"));
                String channel = cursor.getString(cursor.getColumnIndexOrThrow("channel"));
                String timestamp = cursor.getString(cursor.getColumnIndexOrThrow("timestamp"));

                // Only the message is quoted, with inner quotes doubled: He said "hi" becomes "He
                // said ""hi""". Other columns are written raw, and a null there is written as the
                // text "null".
                writer.append(type).append(",")
                        .append(number).append(",\"")
                        .append(message != null ? message.replace("\"", "\"\"") : "").append("\",")
                        .append(channel).append(",")
                        .append(timestamp).append("\n");
            }
            cursor.close();
            writer.flush();
            writer.close();

            // The authority must match the one declared for the FileProvider: package name plus
            // ".provider".
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", csvFile);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/csv");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant lets the chosen app open the content URI without storage permission.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Share Call History"));

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Failed to export CSV", Toast.LENGTH_SHORT).show();
        }
    }

    private static class CallLogEntry {
        String type, number, message, channel, timestamp;

        CallLogEntry(String type, String number, String message, String channel, String timestamp) {
            this.type = type;
            this.number = number;
            this.message = message;
            this.channel = channel;
            this.timestamp = timestamp;
        }
    }

    private class LogAdapter extends RecyclerView.Adapter<LogAdapter.ViewHolder> {
        private List<CallLogEntry> entries = new ArrayList<>();

        /**
         * Replaces the whole list and redraws every row.
         */
        void setEntries(List<CallLogEntry> entries) {
            this.entries = entries;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_call_log, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            CallLogEntry entry = entries.get(position);
            holder.tvType.setText(entry.type.toUpperCase());
            holder.tvNumber.setText(entry.number);
            holder.tvMsg.setText(entry.message);
            holder.tvTime.setText(entry.timestamp);
            holder.tvChannel.setText("Sent via " + entry.channel);

            holder.btnCall.setOnClickListener(v -> {
                Intent i = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only fills in the dialer, so no call permission is needed.
                i.setData(Uri.parse("tel:" + entry.number));
                v.getContext().startActivity(i);
            });

            holder.btnSms.setOnClickListener(v -> {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The sms: URI opens a messaging app addressed to this number.
                i.setData(Uri.parse("sms:" + entry.number));
                v.getContext().startActivity(i);
            });

            holder.btnWhatsapp.setOnClickListener(v -> {
                try {
                    // The WhatsApp link takes digits only, e.g. "+1 555-0100" becomes "15550100".
                    String formattedNumber = entry.number.replaceAll("[^0-9]", "");
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + formattedNumber));
                    v.getContext().startActivity(i);
                } catch (Exception e) {
                    Toast.makeText(v.getContext(), "WhatsApp not installed", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvType, tvNumber, tvMsg, tvTime, tvChannel;
            View btnCall, btnSms, btnWhatsapp;

            ViewHolder(View v) {
                super(v);
                tvType = v.findViewById(R.id.tv_log_type);
                tvNumber = v.findViewById(R.id.tv_log_number);
                tvMsg = v.findViewById(R.id.tv_log_message);
                tvTime = v.findViewById(R.id.tv_log_time);
                tvChannel = v.findViewById(R.id.tv_log_channel);
                btnCall = v.findViewById(R.id.btn_action_call);
                btnSms = v.findViewById(R.id.btn_action_sms);
                btnWhatsapp = v.findViewById(R.id.btn_action_whatsapp);
            }
        }
    }
}
