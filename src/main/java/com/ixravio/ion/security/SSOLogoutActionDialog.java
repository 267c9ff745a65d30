package com.ixravio.ion.security;

import androidx.appcompat.app.AlertDialog;

/**
 * Holds the single forced logout dialog.
 */
public final class SSOLogoutActionDialog {

    public static AlertDialog dialog;
}
