/*
 * Wires a button to a fresh gateway tester for each run and appends each callback message as a new
 * line in the log view. Step messages also scroll the log to the bottom. The completion message
 * opens a dialog that can share the full test log through a send intent. The tester field is kept
 * after the run so the share action can read its log.
 */
package com.dalnevan.trackattack.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.utils.AzureGatewayTester;

import java.util.Date;

/**
 * Runs the backend gateway test and streams its messages into a scrolling log. The run button
 * stays disabled until the completion dialog is closed.
 */
public class BackendTestFragment extends SherlockFragment {
    private Button btnRunTest;
    private TextView log;
    private ScrollView scroll;
    /**
     * Replaced on every run and read later by the share action, so it holds the most recent run's
     * tester.
     */
    private AzureGatewayTester tester;

    private AzureGatewayTester.AzureTesterCallback callback = new AzureGatewayTester.AzureTesterCallback() {
        @Override
        public void onTestStarted(String message) {
            log.append(message);
            log.append("\n");
        }

        @Override
        public void onTestCompleted(String message) {
            log.append(message);
            log.append("\n");

            // The two dialog buttons and cancelling the dialog re-enable the run button.
            AlertDialog.Builder bld = new AlertDialog.Builder(getActivity())
                    .setTitle("TEST COMPLETED")
                    .setMessage(message + "\n Do you want to share the test result?")
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            btnRunTest.setEnabled(true);
                        }
                    })
                    .setPositiveButton("SHARE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Builds a plain-text report: a banner with the current time, device
                            // name and app version, then the tester's whole log rather than the
                            // on-screen text.
                            final String BACKEND_TEST_RESULTS = "======\n" +
                                    "BACKEND TEST RESULTS" +
                                    new Date().toString() +
                                    "\n======\n" +
                                    "Device: " + TrackAttackApp.getInstance().getDeviceName() +"\n" +
                                    "Application version: " + TrackAttackApp.getInstance().getVersionName() +"\n" +
                                    "======\n" +
                                    tester.getTestLog();

                            // ACTION_SEND with subject and text extras, wrapped in a chooser so
                            // the user picks the sending app.
                            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            emailIntent.setType("text/message");
                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "BACKEND TEST LOG");
                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, BACKEND_TEST_RESULTS);
                            getActivity().startActivity(Intent.createChooser(emailIntent, "Send via e-mail"));
                            // The button is re-enabled as soon as the chooser is launched, not
                            // after sending finishes.
                            btnRunTest.setEnabled(true);
                        }
                    }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            btnRunTest.setEnabled(true);
                        }
                    });


            bld.create().show();
        }

        @Override
        public void onStepStarted(String message) {
            log.append(message);
            log.append("\n");

            // Keeps the newest line visible as the log grows.
            scroll.fullScroll(ScrollView.FOCUS_DOWN);
        }

        @Override
        public void onStepCompleted(String message) {
            log.append(message);
            log.append("\n");

            scroll.fullScroll(ScrollView.FOCUS_DOWN);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_backend_test, container, false);

        btnRunTest = (Button) root.findViewById(R.id.btn_run_the_test);
        log = (TextView) root.findViewById(R.id.txt_log);
        scroll = (ScrollView) root.findViewById(R.id.scroll_log);

        btnRunTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the previous run's output; the tester is created before startTheTest so
                // its callbacks and the later share action both refer to this run.
                log.setText("");
                btnRunTest.setEnabled(false);
                tester = new AzureGatewayTester(callback);
                tester.startTheTest();
            }
        });


        return root;
    }
}
