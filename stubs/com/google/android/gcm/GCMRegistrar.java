// Stand-in for Google's GCM helper library (com.google.android.gcm.GCMRegistrar): the two checks
// the plug-in runs, made against the device's packages and the app's manifest.
package com.google.android.gcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class GCMRegistrar {

    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gsf", 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
        }
    }

    public static void checkManifest(Context context) {
        // Only the requested permissions are searched here; GCMRegistrar requires the app to
        // define this permission and also checks its GCM receivers.
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null)
                for (String p : info.requestedPermissions)
                    if (p.equals(permission))
                        return;
        } catch (PackageManager.NameNotFoundException e) {
        }
        throw new IllegalStateException("Application does not define permission " + permission);
    }
}
