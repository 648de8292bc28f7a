/*
 * Stand-in for the GCM client library's GCMRegistrar, whose push service can't be had here.
 * Written from the app's calls: it checks the device and the manifest, keeps the registration id
 * and, in place of the push service's answer, issues a new id to the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import java.util.UUID;

public final class GCMRegistrar {
    static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";
    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    private static final String PREFS = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PUSH_SERVICE_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + PUSH_SERVICE_PACKAGE);
        }
    }

    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.permissions != null) {
                for (PermissionInfo declared : info.permissions) {
                    if (permission.equals(declared.name)) {
                        return;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        throw new IllegalStateException("Application does not define permission " + permission);
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * The GCM library's register asks the push service and gets its answer later by broadcast;
     * this stub ignores the sender ids and at once starts the app's GCMIntentService with a random
     * registration id.
     */
    public static void register(Context context, String... senderIds) {
        Intent answer = new Intent(INTENT_REGISTRATION);
        answer.setClassName(context, context.getPackageName() + ".GCMIntentService");
        answer.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        context.startService(answer);
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
