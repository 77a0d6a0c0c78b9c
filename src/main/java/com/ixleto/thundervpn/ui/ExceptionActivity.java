/*
 * Shows a message passed in by the caller: start puts the text into the launch intent under the
 * key "PARAM", and onCreate reads it back before initViews writes it into the text view.
 */
package com.ixleto.thundervpn.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.ixleto.thundervpn.R;

public class ExceptionActivity extends AppCompatActivity {
    protected TextView messageView;
    private String message = "";

    private void initViews(){
        messageView = findViewById(R.id.textView);
        messageView.setText(message);
    }

    public static void start(Context context, String message) {
        Intent intent = new Intent(context, ExceptionActivity.class);
        intent.putExtra("PARAM", message);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_exception);

        // Replaces the empty default; getStringExtra returns null when the extra is absent.
        message = getIntent().getStringExtra("PARAM");

        initViews();
    }
}
