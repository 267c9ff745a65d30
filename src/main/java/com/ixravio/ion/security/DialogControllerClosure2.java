package com.ixravio.ion.security;

import android.content.DialogInterface;

/**
 * A dialog interface that does nothing.
 */
public class DialogControllerClosure2 implements DialogInterface {
	public DialogControllerClosure2(final DialogController controller) {}

	@Override
    public void cancel() {}

	@Override
    public void dismiss() {}
}
