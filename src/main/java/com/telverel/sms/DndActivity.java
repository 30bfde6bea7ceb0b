package com.telverel.sms;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class DndActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dnd);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }
}
