package com.brilator.mdt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.brilator.mdt.R;

/**
 * Crash screen started by MainActivity's uncaught-exception handler. Shows the report passed in the
 * "ERROR_REPORT" extra.
 */
public class CrashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash);

        TextView txtErrorMsg = findViewById(R.id.txtErrorMsg);
        txtErrorMsg.setText(getIntent().getStringExtra("ERROR_REPORT"));
    }
}
