/*
 * Shows the getting-started screen: body text that includes the required release from app
 * settings, an enter button, and an options menu with an about entry. The startedOnce flag tells a
 * first start from a later return to the foreground. The first onStart sets it, and a later
 * onStart relaunches the home screen. When a started activity returns, this screen passes on its
 * result code and finishes.
 */
package com.ixravio.ion.security;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.WindowDecorActionBar;

import com.ixravio.ion.log.Logger;
import com.cernerpowerchart.inventory.R;

import app.ui.click.ScreenButtonClickListener;

public class GettingStartedActivity extends IonActivity {
	public static final int NO_RESULT = 0;

    /**
     * Set by the first onStart and cleared in onActivityResult.
     */
    public boolean startedOnce = false;

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        startedOnce=false;
		setResult(resultCode);

		// Finishing after setResult hands the child's result code back to whoever started this
		// screen.
		finish();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.forceOverflowMenu();

		this.setContentView(R.layout.activity_getting_started);
		final TextView bodyText = (TextView) this.findViewById(R.id.gettingStartedBody);

		// Required Millennium release from the app settings, with a default
		final String versionString = IonApplication.instance.settings.getStringValue("requiredMillenniumRelease");
		// A missing setting falls back to a fixed release string.
		final String requiredMillenniumRelease = (versionString != null) ? versionString : "2012.01";

		bodyText.setText(this.getString(R.string.getting_started_body, requiredMillenniumRelease));
		final Button enterButton = (Button) this.findViewById(R.id.getting_started_button_enter);
		enterButton.setOnClickListener(new ScreenButtonClickListener(this));

		// Hide the action bar icon by making it transparent.
		final ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			// Make sure the action bar doesn't use the app logo.
			actionBar.setDisplayOptions(0, ActionBar.DISPLAY_USE_LOGO);

			// Make action bar app icon invisible
			final Drawable transparent = new ColorDrawable(Color.TRANSPARENT);
			// The cast requires the support action bar to be a WindowDecorActionBar.
			final WindowDecorActionBar windowActionBar = (WindowDecorActionBar) actionBar;
			windowActionBar.setIcon(transparent);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(false);
			windowActionBar.setHomeButtonEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		this.getMenuInflater().inflate(R.menu.getting_started, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.menu_item_about_app) {
			final Intent intent = new Intent(this, AboutAppActivity.class);
			this.startActivity(intent);

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		// Any pending system message is shown before super.onResume runs.
		SystemMessage.showPendingSystemMessage(this);
		super.onResume();
	}

    @Override
    public void onStart() {
        super.onStart();
        // Any start after the first is treated as returning to the foreground; it marks first
        // access as set and launches the home screen instead of staying here.
        if (startedOnce) {
            Logger.d2("GettingStartedActivity", "Launching main activity from GettingStartedActivity due to foregrounding.");
            IonAuthnActivity.isFirstActivityAccessSet=true;
            // Relaunch the home screen.
            IonAuthnHelper.launchHomeScreen(IonApplication.instance.getApplicationContext(), false);
        } else {
            startedOnce = true;
        }
    }
}
