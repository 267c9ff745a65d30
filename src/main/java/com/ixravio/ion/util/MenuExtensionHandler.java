package com.ixravio.ion.util;

import android.app.Activity;
import android.view.MenuItem;

/** 
 * An interface that handles menu extensions.
 */
public interface MenuExtensionHandler {
    /**
     * Called to allow the handler to add any desired additional menu items to the current Activity menu.
     *
     * @param context Current activity context.
     * @param menu    ExtendableMenu reference to add new MenuItems to.
     * @return True if the extension handled the Activity's creation process and should be allowed to manage all menu behavior
     * False if other MenuExtensionHandlers should also be allowed to manipulate the menu.
     */
    boolean onMenuCreated(Activity context, ExtendableMenu menu);

    /**
     * Called to allow the handler to take action based on the menu item selected by the user.
     *
     * @param context Current activity context.
     * @param item    MenuItem that the user has selected.
     * @return True if the extension handled the item selection process and the item is managed by this extension
     * False if other MenuExtensionHandlers should be allowed to attempt to manage the selection.
     */
    boolean onMenuItemSelected(Activity context, MenuItem item);
}
