package com.teldatec.ozom.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The main screen, opened by LoginActivity after a login.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.cancelCountdown();
        App.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        App.onPause(true);
        super.onPause();
    }
}
