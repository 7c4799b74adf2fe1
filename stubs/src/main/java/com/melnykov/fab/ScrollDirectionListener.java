// Stand-in for floatingactionbutton (com.melnykov.fab): told which way a list or scroll view moves.
// Public here; the served library keeps its scroll helpers package-private.
package com.melnykov.fab;

public interface ScrollDirectionListener {

    void onScrollDown();

    void onScrollUp();
}
