package com.telverel.sms;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The enquiries (leads) the agent's website received, read from the vendor's server for the site
 * named by "phone" in "MyPrefs".
 */
public class WebsiteReportActivity extends AppCompatActivity {

    private ProgressDialogHelper progressDialog;
    private LeadAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_website_report);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        progressDialog = new ProgressDialogHelper(this);

        RecyclerView rvLeads = findViewById(R.id.rvLeads);
        rvLeads.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LeadAdapter();
        rvLeads.setAdapter(adapter);

        loadLeads();
    }

    /**
     * Asks the server off the main thread; the list or a toast with the server's message, or the
     * error, follows on the main thread.
     */
    private void loadLeads() {
        String phone = getSharedPreferences("MyPrefs", MODE_PRIVATE).getString("phone", "");
        progressDialog.show("Loading enquiries...");
        new Thread(() -> {
            ApiResponse<Lead> response = null;
            String error;
            try {
                response = UT.request(this, "GET", "websites/" + Uri.encode(phone) + "/leads", null, Lead.class);
                error = response.success ? null : response.message;
            } catch (Exception e) {
                error = e.getMessage();
            }
            ApiResponse<Lead> result = response;
            String message = error;
            progressDialog.dismiss();
            runOnUiThread(() -> {
                if (message == null) {
                    adapter.setLeads(result.data);
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    private class LeadAdapter extends RecyclerView.Adapter<LeadAdapter.ViewHolder> {
        private List<Lead> leads = new ArrayList<>();

        void setLeads(List<Lead> leads) {
            this.leads = leads;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_report_lead, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Lead lead = leads.get(position);
            holder.tvName.setText(lead.name);
            holder.tvPhone.setText(lead.phone);
            holder.tvEmail.setText(lead.email);
            holder.tvMessage.setText(lead.message);
            holder.tvDate.setText(lead.date);
        }

        @Override
        public int getItemCount() {
            return leads.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvName, tvPhone, tvEmail, tvMessage, tvDate;

            ViewHolder(View v) {
                super(v);
                tvName = v.findViewById(R.id.tvLeadName);
                tvPhone = v.findViewById(R.id.tvLeadPhone);
                tvEmail = v.findViewById(R.id.tvLeadEmail);
                tvMessage = v.findViewById(R.id.tvLeadMessage);
                tvDate = v.findViewById(R.id.tvLeadDate);
            }
        }
    }
}
