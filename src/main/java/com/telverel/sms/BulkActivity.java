package com.telverel.sms;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

public class BulkActivity extends AppCompatActivity {

    private TextInputEditText etMessage;
    private TextView tvTotalCount;
    private Button btnSend;

    private ArrayList<String> phoneNumbers;
    private ArrayList<String> policyDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bulk);

        // Setup Toolbar
        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Init views
        tvTotalCount = findViewById(R.id.tv_total_count);
        btnSend = findViewById(R.id.btn_send_bulk);
        View llCountContainer = findViewById(R.id.ll_count_container);

        // Intent data
        phoneNumbers = getIntent().getStringArrayListExtra("phone_numbers");
        policyDetails = getIntent().getStringArrayListExtra("policy_details");

        // Either extra may be absent, so both lists default to empty and later size() and get()
        // calls never meet null.
        if (phoneNumbers == null)
            phoneNumbers = new ArrayList<>();
        if (policyDetails == null)
            policyDetails = new ArrayList<>();

        // Setup UI
        tvTotalCount.setText(String.valueOf(phoneNumbers.size()));

        // Tapping the count opens the full recipient list.
        llCountContainer.setOnClickListener(v -> showNumbersBottomSheet());

        btnSend.setOnClickListener(v -> {
            if (phoneNumbers.isEmpty()) {
                Toast.makeText(this, "No recipients selected", Toast.LENGTH_SHORT).show();
                return;
            }
            sendIndividualMessages();
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void sendIndividualMessages() {
        // Confirmation is asked only above 5 recipients; 5 or fewer are sent at once.
        if (phoneNumbers.size() > 5) {
            new AlertDialog.Builder(this)
                    .setTitle("Confirm Bulk Action")
                    .setMessage("Send " + phoneNumbers.size() + " separate personalized messages?")
                    .setPositiveButton("Send All", (dialog, which) -> startIndividualProcess())
                    .setNegativeButton("Cancel", null)
                    .show();
        } else {
            startIndividualProcess();
        }
    }

    private void startIndividualProcess() {
        int sentCount = 0;
        for (int i = 0; i < phoneNumbers.size(); i++) {
            String mobile = phoneNumbers.get(i);
            // Details pair with numbers by index; when the details list is shorter, later numbers
            // get empty details.
            String details = i < policyDetails.size() ? policyDetails.get(i) : "";

            // Extract name from details (format: "Name | ...")
            String name = "Customer";
            // The name is the text before the first '|', e.g. "Asha | Policy 42" gives "Asha";
            // without a '|' the greeting keeps "Customer".
            if (details.contains("|")) {
                name = details.split("\\|")[0].trim();
            }

            String personalizedMsg = "Dear " + name + ",\nFollowing up on your policy details:\n" + details
                    + "\nRegards, Super Agent.";

            try {
                // Permission is checked for each recipient. With it the SMS goes out directly;
                // without it a compose screen opens for that number, and that number is not
                // counted as sent.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                    SmsManager smsManager = SmsManager.getDefault();
                    // divideMessage splits text longer than one SMS, so long details go out as a
                    // multipart message.
                    ArrayList<String> parts = smsManager.divideMessage(personalizedMsg);
                    smsManager.sendMultipartTextMessage(mobile, null, parts, null, null);
                    sentCount++;
                } else {
                    // Fallback to intent for this specific number
                    android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SENDTO);
                    intent.setData(android.net.Uri.parse("smsto:" + mobile));
                    intent.putExtra("sms_body", personalizedMsg);
                    startActivity(intent);
                }
            } catch (Exception e) {
                // A failure for one number shows a toast and the loop goes on to the rest.
                Toast.makeText(this, "Error sending to " + mobile, Toast.LENGTH_SHORT).show();
            }
        }

        // The screen closes only if at least one message went out directly; if every number used a
        // compose screen, it stays open.
        if (sentCount > 0) {
            Toast.makeText(this, "Successfully dispatched " + sentCount + " separate messages.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void showNumbersBottomSheet() {
        BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.CustomBottomSheetDialog);
        View view = getLayoutInflater().inflate(R.layout.dialog_bulk_numbers, null);
        dialog.setContentView(view);

        RecyclerView rv = view.findViewById(R.id.rv_bulk_numbers);
        TextView tvCount = view.findViewById(R.id.tv_bulk_dialog_count);
        tvCount.setText(phoneNumbers.size() + " Recipients");

        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View v = getLayoutInflater().inflate(R.layout.item_bulk_recipient, parent, false);
                return new RecyclerView.ViewHolder(v) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                TextView tvAvatar = holder.itemView.findViewById(R.id.tv_avatar_text);
                TextView tvName = holder.itemView.findViewById(R.id.tv_recipient_name);
                TextView tvDetails = holder.itemView.findViewById(R.id.tv_recipient_details);

                String details = position < policyDetails.size() ? policyDetails.get(position) : "";
                String mobile = phoneNumbers.get(position);

                // The list label falls back to "Recipient", while the sent message falls back to
                // "Customer".
                String name = "Recipient";
                if (details.contains("|")) {
                    name = details.split("\\|")[0].trim();
                }

                tvName.setText(name);
                tvDetails.setText(mobile + (details.isEmpty() ? "" : " \u2022 " + details));

                // Details starting with '|' give an empty name, so the avatar letter is set only
                // when a name exists.
                if (!name.isEmpty())
                    tvAvatar.setText(String.valueOf(name.charAt(0)).toUpperCase());
            }

            @Override
            public int getItemCount() {
                return phoneNumbers.size();
            }
        });

        dialog.show();
    }

}
