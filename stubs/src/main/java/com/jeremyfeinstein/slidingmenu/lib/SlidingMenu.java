// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib): the side menu, handed on to the
// drawer of a support DrawerLayout at the given gravity. Turning sliding off locks the drawer in
// its present state against the user's swipes; the calls here still open and close it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.support.v4.widget.DrawerLayout;

public class SlidingMenu {

    private final DrawerLayout drawer;
    private final int gravity;

    public SlidingMenu(DrawerLayout drawer, int gravity) {
        this.drawer = drawer;
        this.gravity = gravity;
    }

    public void showMenu(boolean animate) {
        drawer.openDrawer(gravity, animate);
    }

    public void showContent(boolean animate) {
        drawer.closeDrawer(gravity, animate);
    }

    public void toggle(boolean animate) {
        if (isMenuShowing()) {
            showContent(animate);
        } else {
            showMenu(animate);
        }
    }

    public boolean isMenuShowing() {
        return drawer.isDrawerOpen(gravity);
    }

    public boolean isSlidingEnabled() {
        return drawer.getDrawerLockMode(gravity) == DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    public void setSlidingEnabled(boolean enabled) {
        int mode = enabled ? DrawerLayout.LOCK_MODE_UNLOCKED
                : isMenuShowing() ? DrawerLayout.LOCK_MODE_LOCKED_OPEN : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        drawer.setDrawerLockMode(mode, gravity);
    }
}
