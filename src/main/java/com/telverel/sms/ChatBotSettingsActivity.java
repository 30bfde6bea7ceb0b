package com.telverel.sms;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ChatBotSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatbot_settings);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }
}
