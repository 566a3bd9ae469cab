/*
 * Shared keys: the stored token's preference key and the registration-complete broadcast action.
 */
package com.Melbezo.MelbezoApp;

public class QuickstartPreferences {
    public static final String GCM_TOKEN = "gcmToken";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
