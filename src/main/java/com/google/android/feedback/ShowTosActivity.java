package com.google.android.feedback;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Shows the terms of service. Accepting finishes with result code 1; declining or Back finishes
 * without it.
 */
public class ShowTosActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_tos);
        findViewById(R.id.accept).setOnClickListener(this);
        findViewById(R.id.decline).setOnClickListener(this);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.accept) {
            setResult(1);
        }
        finish();
    }
}
