/*
 * Static helpers for starting activities and moving through fragments, each of which catches and
 * absorbs any exception. popBackStackSafely pops a visible child fragment's back stack in
 * preference to the given manager's own stack. replaceFragment builds a fragment from its class by
 * reflection and places it on the back stack.
 */
package com.priroren.zdownload.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.priroren.zdownload.R;

import java.util.List;

public class FragmentUtil {
    static public void startActivityWithTransition(Context context, Intent intent) {
        try {
            // startActivity runs before the cast, so a non-Activity context still starts the
            // activity and loses only the custom transition.
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    static public void popBackStackSafely(FragmentManager fm) {
        try {
            // pop a visible child back stack first, otherwise this manager's own stack
            List<Fragment> fl = fm.getFragments();
            // Only the first visible fragment that has child entries is popped, and the method
            // then returns.
            for (Fragment f : fl) {
                if (f.isVisible()) {
                    FragmentManager fm2 = f.getChildFragmentManager();
                    if(fm2.getBackStackEntryCount() > 0) {
                        fm2.popBackStack();
                        return;
                    }
                }
            }

            fm.popBackStack();
        } catch (Exception e) {}
    }

    static public void replaceFragment(FragmentManager fm, Class<?> cls, int viewId, Bundle args, Fragment hideFragment) {
        try {
            // The class needs an accessible no-argument constructor; otherwise the exception is
            // absorbed and nothing changes.
            Fragment f = (Fragment) cls.newInstance();
            if (args != null) {
                f.setArguments(args);
            }

            FragmentTransaction tran = null;
            if(hideFragment != null) {
                 // The hide and the replace share one transaction, so popping it removes f and
                 // shows hideFragment again.
                 tran = fm.beginTransaction().hide(hideFragment).replace(viewId, f);
            } else {
                 tran = fm.beginTransaction().replace(viewId, f);
            }

            tran.addToBackStack(null).commit();
        } catch (Exception e) {}
    }
}
