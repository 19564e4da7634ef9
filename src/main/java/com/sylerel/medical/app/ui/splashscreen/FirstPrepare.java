/*
 * Shows the progress of unpacking the database on the launch screen. onCreate makes a lone
 * TextView the content, registers a receiver for the service's status broadcasts and then starts
 * the unzip service. Each broadcast replaces the text with the error message, the completion
 * string or the progress string with a percent. The receiver stays registered until onDestroy.
 */
package com.sylerel.medical.app.ui.splashscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.sylerel.medical.app.R;
import com.sylerel.medical.app.data.unzip.UnzipAndCopyDatabase;

/**
 * The launcher screen: starts unpacking the database and shows the status that the service
 * broadcasts.
 */
public class FirstPrepare extends AppCompatActivity {

    private TextView statusView;

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any status that is neither error nor completed shows progress: with progress 42 the
            // text becomes the progress string followed by " 42%".
            int status = intent.getIntExtra(UnzipAndCopyDatabase.EXTRA_KEY_STATUS, 0);
            if (status == UnzipAndCopyDatabase.STATUS_ERROR)
                statusView.setText(intent.getStringExtra(UnzipAndCopyDatabase.EXTRA_KEY_MESSAGE));
            else if (status == UnzipAndCopyDatabase.STATUS_COMPLETED)
                statusView.setText(R.string.unpack_complete);
            else
                statusView.setText(getString(R.string.unpack_progress) + " "
                        + intent.getIntExtra(UnzipAndCopyDatabase.EXTRA_KEY_PROGRESS, 0) + "%");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusView = new TextView(this);
        statusView.setText(R.string.unpack_db);
        setContentView(statusView);

        // Registering before the service starts means no broadcast sent after the start is missed.
        registerReceiver(statusReceiver, new IntentFilter(UnzipAndCopyDatabase.ACTION_STATUS));
        UnzipAndCopyDatabase.startUnzip(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(statusReceiver);
        super.onDestroy();
    }
}
