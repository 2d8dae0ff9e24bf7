package com.lanrefen.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Helpers shared by the activities.
 */
public class CommonTool {

    /**
     * True when the package manager knows the package.
     */
    public static boolean appInstalledOrNot(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The file name that the URI ends in, so "R0010001.JPG" gives "R0010001.JPG".
     */
    public static String getDisplayName(Uri uri, Context context) {
        return uri.getLastPathSegment();
    }

    /**
     * Makes a file just saved at path known to the media store, so gallery apps list it.
     */
    public static void registImage(String url, String path, Context context, String mime) {
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{mime}, null);
    }
}
