/*
 * Looks up the Linux user ID the system assigned to the calling app's own package, returning -1
 * when the package lookup fails.
 */
package com.pelvovex.app.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppHelper {
    private static final String TAG = AppHelper.class.getSimpleName();
    
    public static int getUid(Context context) {
        // Stays -1 if the lookup throws, so callers must treat -1 as not found.
        int uid = -1;
        
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            
            uid = ai.uid;
            Log.d(TAG, "Get UID: " + ai.uid);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        return uid;
    }
}
