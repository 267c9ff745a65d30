/*
 * Inflates the home screen layout and attaches a ScreenButtonClickListener for this activity to
 * its logout button.
 */
package com.ixravio.ion.security;

import android.os.Bundle;

import androidx.appcompat.widget.AppCompatButton;

import com.cernerpowerchart.inventory.R;

import app.ui.click.ScreenButtonClickListener;

public class HomeActivity extends IonAuthnActivity {

	public static final int NO_RESULT = 0;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity_screen);

		final AppCompatButton logoutButton = (AppCompatButton) this.findViewById(R.id.logoutButton);
		logoutButton.setOnClickListener(new ScreenButtonClickListener(this));
	}
}
