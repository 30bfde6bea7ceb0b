/*
 * Shows an account notice built from intent extras: a status headline, a message, dealer contact
 * details and a client ID, plus a button that opens the dialer on the dealer's number. Any missing
 * extra leaves the layout's own text in place. Pressing back also closes the activities beneath
 * this one.
 */
package com.telverel.sms;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

public class NoticeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        String message = getIntent().getStringExtra("message");
        String status = getIntent().getStringExtra("status");
        String dealerName = getIntent().getStringExtra("dealer_name");
        String dealerNumber = getIntent().getStringExtra("dealer_number");
        String dealerEmail = getIntent().getStringExtra("dealer_email");

        TextView tvStatusTitle = findViewById(R.id.tv_status_title);
        TextView tvNoticeMessage = findViewById(R.id.tv_notice_message);
        TextView tvDealerName = findViewById(R.id.tv_dealer_name);
        TextView tvDealerNumber = findViewById(R.id.tv_dealer_number);
        TextView tvDealerEmail = findViewById(R.id.tv_dealer_email);
        MaterialButton btnCallDealer = findViewById(R.id.btn_call_dealer);
        ImageView ivStatusIcon = findViewById(R.id.iv_status_icon);

        // Only the first letter is capitalised, so expired becomes Account Expired. The empty
        // check matters because substring(0, 1) would throw on an empty string. The red tint
        // applies to expired or inactive in any letter case.
        if (status != null && !status.isEmpty()) {
            tvStatusTitle.setText("Account " + status.substring(0, 1).toUpperCase() + status.substring(1));
            if (status.equalsIgnoreCase("expired") || status.equalsIgnoreCase("inactive")) {
                ivStatusIcon.setColorFilter(getResources().getColor(android.R.color.holo_red_dark));
            }
        }

        if (message != null) tvNoticeMessage.setText(message);
        if (dealerName != null) tvDealerName.setText(dealerName);
        if (dealerNumber != null) tvDealerNumber.setText(dealerNumber);
        if (dealerEmail != null) tvDealerEmail.setText(dealerEmail);

        TextView tvCustomerId = findViewById(R.id.tv_customer_id);
        String customerId = getIntent().getStringExtra("customer_id");
        // Falls back to DevicesUtils.getDeviceId when no customer_id extra is given, and hides the
        // line if that is null too.
        if (customerId != null && !customerId.isEmpty()) {
            tvCustomerId.setText("Client ID: " + customerId);
        } else {
            String deviceId = DevicesUtils.getDeviceId(this);
            if (deviceId != null) {
                tvCustomerId.setText("Client ID: " + deviceId);
            } else {
                tvCustomerId.setVisibility(View.GONE);
            }
        }

        btnCallDealer.setOnClickListener(v -> {
            // ACTION_DIAL only fills in the dialer, so no call permission is needed. With no
            // dealer number, the button does nothing.
            if (dealerNumber != null && !dealerNumber.isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + dealerNumber));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finishAffinity, after the default back handling, also closes the activities below this
        // one that share its affinity, so back does not reveal an earlier screen.
        finishAffinity();
    }
}
