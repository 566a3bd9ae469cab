/*
 * Stores a Firebase token passed in the "token" extra into the "MyPreferences" shared preferences
 * and then announces it with a local REGISTRATION_COMPLETE broadcast. MainActivity and the
 * messaging service both queue tokens through enqueueWork, and MainActivity's bridge later reads
 * the stored value for the page.
 */
package com.Melbezo.MelbezoApp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class RegistrationIntentService extends JobIntentService {
    private static final String TAG = "RegIntentService";

    /**
     * JobIntentService needs every enqueue for this class to use the same job ID.
     */
    private static final int JOB_ID = 1000;

    public RegistrationIntentService() {
        super();
    }

    // Enqueued as work, since Android 8 refuses to start a service while the app is in the background.
    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, RegistrationIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Bundle bundle = intent.getExtras();
        String token = bundle.getString("token");

        // A missing token is skipped, so nothing is written and no broadcast is sent.
        if (token != null) {
            // apply() writes asynchronously, and the broadcast is sent after the in-memory value
            // has already been updated.
            getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putString(QuickstartPreferences.GCM_TOKEN, token).apply();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
        }
    }
}
