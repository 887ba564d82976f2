/*
 * Returns the ADM registration ID already held for this device, or null after starting
 * asynchronous registration when none exists yet.
 */
package com.dalvovik;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.messaging.ADM;

public class AmazonMessageRegistrator {

    public static String register(Activity activity) {

        ADM adm = new ADM(activity);
        String registrationId = adm.getRegistrationId();
        if (registrationId == null) {
            adm.startRegister();
            Log.d("AmazonMessageRegistrator", "ADM.startRegister");
        }

        return registrationId;
    }

}
