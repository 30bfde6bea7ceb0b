package com.telverel.sms;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DndActivity extends AppCompatActivity {

    private LogDatabaseHelper dbHelper;
    private DndAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dnd);

        dbHelper = new LogDatabaseHelper(this);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        RecyclerView rvDnd = findViewById(R.id.rv_dnd_list);
        rvDnd.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DndAdapter();
        rvDnd.setAdapter(adapter);

        findViewById(R.id.fab_add_dnd).setOnClickListener(v -> showAddDialog());
        loadData();
    }

    private void loadData() {
        List<DndEntry> entries = new ArrayList<>();
        try (Cursor cursor = dbHelper.getDndNumbers()) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                String number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
                String dateAdded = cursor.getString(cursor.getColumnIndexOrThrow("date_added"));
                entries.add(new DndEntry(id, number, dateAdded));
            }
        }
        adapter.setEntries(entries);
    }

    private void showAddDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_add_dnd, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        EditText etNumber = view.findViewById(R.id.et_dnd_number);

        view.findViewById(R.id.btn_save).setOnClickListener(v -> {
            String number = etNumber.getText().toString().trim();
            if (number.isEmpty()) {
                Toast.makeText(this, "Number cannot be empty", Toast.LENGTH_SHORT).show();
                return;
            }
            dbHelper.addDndNumber(number);
            loadData();
            dialog.dismiss();
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void confirmDelete(DndEntry entry) {
        new AlertDialog.Builder(this)
                .setTitle("Delete Number")
                .setMessage("Are you sure you want to remove " + entry.number + " from the DND list?")
                .setPositiveButton("Delete", (dialog, which) -> {
                    dbHelper.deleteDndNumber(entry.id);
                    loadData();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private static class DndEntry {
        long id;
        String number, dateAdded;

        DndEntry(long id, String number, String dateAdded) {
            this.id = id;
            this.number = number;
            this.dateAdded = dateAdded;
        }
    }

    private class DndAdapter extends RecyclerView.Adapter<DndAdapter.ViewHolder> {
        private List<DndEntry> entries = new ArrayList<>();

        void setEntries(List<DndEntry> entries) {
            this.entries = entries;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dnd, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            DndEntry entry = entries.get(position);
            holder.tvNumber.setText(entry.number);
            holder.tvDate.setText("Added: " + entry.dateAdded);
            holder.btnDelete.setOnClickListener(v -> confirmDelete(entry));
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvNumber, tvDate;
            View btnDelete;

            ViewHolder(View v) {
                super(v);
                tvNumber = v.findViewById(R.id.tv_dnd_number);
                tvDate = v.findViewById(R.id.tv_dnd_date);
                btnDelete = v.findViewById(R.id.btn_delete_dnd);
            }
        }
    }
}
