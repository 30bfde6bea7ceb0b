/*
 * Keeps reply templates as a JSON string array under "call_templates" in the "SmsSettings"
 * preferences and offers a full-screen dialog to pick, add, edit or delete them. The list is
 * loaded once in the constructor and held in memory. Each add, edit or delete changes that list,
 * writes the whole list back through saveTemplates and refreshes the adapter. Picking a row hands
 * its text to the caller's OnTemplateSelectedListener and closes the dialog. The adapter field is
 * replaced on each showDialog call, so later edits refresh the most recently opened dialog's list.
 */
package com.telverel.sms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CallTemplateManager {

    private Context context;
    private SharedPreferences prefs;
    private Gson gson;
    private List<String> templateList;
    private TemplateAdapter adapter;

    /**
     * Receives the chosen template text; CallSettingsActivity uses it to fill one message field.
     */
    public interface OnTemplateSelectedListener {
        void onTemplateSelected(String text);
    }

    public CallTemplateManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("SmsSettings", Context.MODE_PRIVATE);
        this.gson = new Gson();
        loadTemplates();
    }

    /**
     * A missing key, or JSON that Gson turns into null, leaves templateList null. That adds the
     * four default templates and saves them, so later loads find the key. A saved empty array "[]"
     * parses to an empty list rather than null, so deleting every template does not bring the
     * defaults back.
     */
    private void loadTemplates() {
        String json = prefs.getString("call_templates", null);
        if (json != null) {
            Type type = new TypeToken<ArrayList<String>>() {}.getType();
            templateList = gson.fromJson(json, type);
        }

        if (templateList == null) {
            templateList = new ArrayList<>();
            // Default Templates
            templateList.add("I am busy right now. I will call you back later.");
            templateList.add("I am in a meeting.");
            templateList.add("Driving right now, will call later.");
            templateList.add("Sorry I missed your call.");
            saveTemplates();
        }
    }

    private void saveTemplates() {
        String json = gson.toJson(templateList);
        prefs.edit().putString("call_templates", json).apply();
    }

    /**
     * Builds a new Dialog on each call, with no title bar and a full-screen window. The
     * transparent window background lets the layout's own background show.
     */
    public void showDialog(OnTemplateSelectedListener listener) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_template_manager);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        RecyclerView rvTemplates = dialog.findViewById(R.id.rv_templates);
        rvTemplates.setLayoutManager(new LinearLayoutManager(context));

        adapter = new TemplateAdapter(listener, dialog);
        rvTemplates.setAdapter(adapter);

        dialog.findViewById(R.id.btn_close).setOnClickListener(v -> dialog.dismiss());
        // Position -1 tells showAddEditDialog to add rather than edit.
        dialog.findViewById(R.id.btn_add_template).setOnClickListener(v -> showAddEditDialog(-1, ""));

        dialog.show();
    }

    /**
     * Position -1 appends a new entry; any other value replaces the entry at that index. The
     * padding is 16 dp in pixels on every side, e.g. 32 px at density 2.0. Input is trimmed, and
     * blank text leaves the list unchanged and shows a toast.
     */
    private void showAddEditDialog(int position, String currentText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(position == -1 ? "Add Template" : "Edit Template");

        final EditText input = new EditText(context);
        input.setText(currentText);
        input.setPadding(
                (int) (16 * context.getResources().getDisplayMetrics().density),
                (int) (16 * context.getResources().getDisplayMetrics().density),
                (int) (16 * context.getResources().getDisplayMetrics().density),
                (int) (16 * context.getResources().getDisplayMetrics().density));
        builder.setView(input);

        builder.setPositiveButton("Save", (dialog, which) -> {
            String newText = input.getText().toString().trim();
            if (!newText.isEmpty()) {
                if (position == -1) {
                    templateList.add(newText);
                } else {
                    templateList.set(position, newText);
                }
                saveTemplates();
                // adapter is null only until showDialog has run once.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(context, "Template cannot be empty", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /**
     * An inner class, so it reads the manager's templateList and calls showAddEditDialog and
     * saveTemplates directly. The shared list drives both the item count and each row's text.
     */
    private class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.ViewHolder> {

        private OnTemplateSelectedListener listener;
        private Dialog parentDialog;

        public TemplateAdapter(OnTemplateSelectedListener listener, Dialog parentDialog) {
            this.listener = listener;
            this.parentDialog = parentDialog;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_call_template, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // The click, edit and delete handlers are rebuilt on every bind using this row's
            // position and text.
            String text = templateList.get(position);
            holder.tvText.setText(text);

            holder.layoutItem.setOnClickListener(v -> {
                if (listener != null)
                    listener.onTemplateSelected(text);
                if (parentDialog != null)
                    parentDialog.dismiss();
            });

            // Reuses the add/edit dialog with this row's index, so saving replaces the entry in
            // place.
            holder.btnEdit.setOnClickListener(v -> showAddEditDialog(position, text));

            holder.btnDelete.setOnClickListener(v -> {
                new AlertDialog.Builder(context)
                        .setTitle("Delete Template")
                        .setMessage("Are you sure you want to delete this template?")
                        .setPositiveButton("Delete", (d, w) -> {
                            // Removes by index, saves the shorter list and rebinds every row, so
                            // each handler gets its current position.
                            templateList.remove(position);
                            saveTemplates();
                            notifyDataSetChanged();
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            });
        }

        @Override
        public int getItemCount() {
            return templateList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvText;
            View layoutItem, btnEdit, btnDelete;

            ViewHolder(View itemView) {
                super(itemView);
                tvText = itemView.findViewById(R.id.tv_template_text);
                layoutItem = itemView.findViewById(R.id.layout_item);
                btnEdit = itemView.findViewById(R.id.btn_edit_template);
                btnDelete = itemView.findViewById(R.id.btn_delete_template);
            }
        }
    }
}
