/*
 * Holds an Android Menu in a final field for passing around.
 */
package com.ixravio.ion.util;

import android.view.Menu;

public class ExtendableMenu {

    public final Menu menu;

    public ExtendableMenu(Menu menu) {
        this.menu = menu;
    }
}
