package com.telverel.sms;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.List;

public class ChatBotSettingsActivity extends AppCompatActivity implements ChatBotAdapter.OnRuleInteractionListener {

    private List<ChatBotRule> rules;
    private ChatBotAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatbot_settings);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // The same flag WhatsAppNotificationListenerService reads before answering anything.
        SharedPreferences prefs = getSharedPreferences("ChatBotPrefs", MODE_PRIVATE);
        SwitchMaterial switchChatbot = findViewById(R.id.switch_chatbot);
        switchChatbot.setChecked(prefs.getBoolean("chatbot_enabled", false));
        switchChatbot.setOnCheckedChangeListener((v, isChecked) -> {
            prefs.edit().putBoolean("chatbot_enabled", isChecked).apply();
            // The listener only gets notifications once the app has notification access.
            if (isChecked && !NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName())) {
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            }
        });

        rules = ChatBotManager.getRules(this);
        RecyclerView rvChatbots = findViewById(R.id.rv_chatbots);
        rvChatbots.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChatBotAdapter(this, rules, this);
        rvChatbots.setAdapter(adapter);

        findViewById(R.id.fab_add_chatbot).setOnClickListener(v -> showAddDialog());
    }

    private void showAddDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_add_chatbot, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        EditText etKeywords = view.findViewById(R.id.et_keywords);
        EditText etReply = view.findViewById(R.id.et_reply);

        view.findViewById(R.id.btn_dialog_add).setOnClickListener(v -> {
            String keywords = etKeywords.getText().toString().trim();
            String reply = etReply.getText().toString().trim();
            if (keywords.isEmpty() || reply.isEmpty()) {
                Toast.makeText(this, "Keywords and reply cannot be empty", Toast.LENGTH_SHORT).show();
                return;
            }
            rules.add(new ChatBotRule(keywords, reply, true));
            ChatBotManager.saveRules(this, rules);
            adapter.notifyDataSetChanged();
            dialog.dismiss();
        });
        view.findViewById(R.id.btn_dialog_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    @Override
    public void onRuleDeleted(ChatBotRule rule, int position) {
        // Removed by identity and redrawn in full, since the adapter's rows hold the positions
        // they were bound with.
        rules.remove(rule);
        ChatBotManager.saveRules(this, rules);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRuleToggled(ChatBotRule rule, boolean isActive) {
        rule.setActive(isActive);
        ChatBotManager.saveRules(this, rules);
    }
}
