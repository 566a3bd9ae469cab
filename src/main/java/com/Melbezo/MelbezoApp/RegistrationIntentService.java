package com.Melbezo.MelbezoApp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        String token = bundle.getString("token");

        if (token != null) {
            getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putString(QuickstartPreferences.GCM_TOKEN, token).apply();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
        }
    }
}
