/*
 * Adds a fragment to the R.id.contentFrame container. commit() only schedules the transaction, so
 * the fragment is not attached yet when this returns.
 */
package cn.norvofen.at.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.norvofen.at.R;

public final class FragmentUtils {
    public static void addFragment(FragmentManager fragmentManager, Fragment fragment) {
        fragmentManager.beginTransaction().add(R.id.contentFrame, fragment).commit();
    }
}
