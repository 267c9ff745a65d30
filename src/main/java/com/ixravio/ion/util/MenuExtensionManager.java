package com.ixravio.ion.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager for MenuExtensionHandlers to allow Modules to manipulate Activity menus.
 *
 */
public class MenuExtensionManager {
    //Registered menu extension handlers
    public final List<MenuExtensionHandler> handlers = new ArrayList<>();
    //Singleton instance for the manager
    public static MenuExtensionManager instance;

    /**
     * Get singleton instance of the Menu extension manager.
     *
     * @return Instance of the Menu extension manager.
     */
    public static synchronized MenuExtensionManager getInstance() {
        if (instance == null) {
            instance = new MenuExtensionManager();
        }
        return instance;
    }
}
