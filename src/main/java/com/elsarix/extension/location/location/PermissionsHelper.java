/*
 * Reads this app's own package info with GET_PERMISSIONS and keeps only the coarse and fine
 * location entries, in manifest order. The result is returned as a String array. Any failure
 * during the lookup is printed and yields whatever was collected so far, which is an empty array
 * if the package info could not be read.
 */
package com.elsarix.extension.location.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elsarix.extension.location.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;

public class PermissionsHelper
{
    public static final String TAG = PermissionsHelper.class.getSimpleName();

    /**
     * Returns the location permissions requested in the app manifest
     */
    public static String[] getPermissionsFromManifest(Context context)
    {
        ArrayList<String> requestedPermissions = new ArrayList<String>();
        PackageManager pm = context.getPackageManager();

        try
        {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);

            // When the package declares no permissions, requestedPermissions is null; the
            // resulting exception is caught below and the list stays empty.
            for (int i = 0; i < info.requestedPermissions.length; ++i)
            {
                Logger.d(TAG, "requestedPermissions[%d]=%s", i, info.requestedPermissions[i]);
                if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(info.requestedPermissions[i]))
                {
                    requestedPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(info.requestedPermissions[i]))
                {
                    requestedPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Convert list to an array "of the same run-time type"
        String[] permissions = Arrays.copyOf(requestedPermissions.toArray(), requestedPermissions.size(), String[].class);

        return permissions;
    }

}
