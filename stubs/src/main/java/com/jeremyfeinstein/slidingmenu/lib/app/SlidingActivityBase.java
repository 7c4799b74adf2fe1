// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib.app): what an activity with a
// sliding menu offers to the fragments it holds.
package com.jeremyfeinstein.slidingmenu.lib.app;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public interface SlidingActivityBase {

    SlidingMenu getSlidingMenu();
}
