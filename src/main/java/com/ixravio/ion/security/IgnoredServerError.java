/*
 * Carries a Volley network response as an error together with an underlying cause.
 */
package com.ixravio.ion.security;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public class IgnoredServerError extends VolleyError {
	public IgnoredServerError(final NetworkResponse networkResponse, final Throwable cause) {
		super(networkResponse);

		// Volley has no response-plus-cause constructor, so the cause is attached afterwards.
		this.initCause(cause);
	}
}
