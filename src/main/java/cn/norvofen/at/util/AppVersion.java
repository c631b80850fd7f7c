/*
 * Looks up the installed app's versionName through the package manager of the static
 * AtApplication.instance. That instance must be set before this is called. It returns "" if the
 * package cannot be found.
 */
package cn.norvofen.at.util;

import android.content.pm.PackageManager;

import cn.norvofen.at.AtApplication;

public final class AppVersion {
    public static String getVersionName() {
        try {
            return AtApplication.instance.getPackageManager()
                    .getPackageInfo(AtApplication.instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
