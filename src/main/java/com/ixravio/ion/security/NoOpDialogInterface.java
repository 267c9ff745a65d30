/*
 * Implements DialogInterface with cancel and dismiss doing nothing; the constructor ignores its
 * controller argument.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;

/**
 * A dialog interface that does nothing.
 */
public class NoOpDialogInterface implements DialogInterface {
	public NoOpDialogInterface(final DialogController controller) {}

	@Override
    public void cancel() {}

	@Override
    public void dismiss() {}
}
