package com.jalmevik.wordshelper;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown once, on the first run: how to use the app.
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        findViewById(R.id.buttonWelcomeClose).setOnClickListener(view -> finish());
    }
}
