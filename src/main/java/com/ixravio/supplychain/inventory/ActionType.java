package com.ixravio.supplychain.inventory;

/**
 * The actions MainActivity reports to its web page.
 */
public enum ActionType {
    SOFT_KEYBOARD_UP,
    SOFT_KEYBOARD_DOWN
}
