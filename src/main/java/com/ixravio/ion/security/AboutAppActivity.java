/*
 * Shows an about screen with the app label, version name and build date, the date and time
 * formatted for the device's locale and clock setting. Three buttons each get an
 * AboutAppButtonClickListener with a distinct index, 0, 1 and 2, from DEFAULT_INDEX. A fourth
 * button and its companion view are hidden unless the "enableCEMarking" setting parses as true.
 * Back, and the toolbar's up arrow, both finish the activity.
 */
package com.ixravio.ion.security;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.WindowDecorActionBar;

import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.util.TimeCalculator;
import com.cernerpowerchart.inventory.R;

import java.text.SimpleDateFormat;

public class AboutAppActivity extends IonActivity
{
    /**
     * Base index for the button listeners: license gets 0, acknowledgements 1, patents 2.
     */
    public static final int DEFAULT_INDEX = 0;

    @Override public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }

    /** {@inheritDoc} */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);

        View licenseBtn = findViewById(R.id.abtapp_btn_license);
        View acknowledgementBtn = findViewById(R.id.abtapp_btn_acknowledgements);
        View patentBtn = findViewById(R.id.abtapp_btn_patents);
        View eIfuBtn = findViewById(R.id.abtapp_btn_eIFU);

        TextView appNameVal = (TextView) findViewById(R.id.abtapp_txvw_app_name);
        TextView versionVal = (TextView) findViewById(R.id.abtapp_txvw_version_val);
        TextView buildDateVal = (TextView) findViewById(R.id.abtapp_txvw_builddate_val);

        licenseBtn.setOnClickListener(new AboutAppButtonClickListener(this, DEFAULT_INDEX));
        acknowledgementBtn.setOnClickListener(new AboutAppButtonClickListener(this, DEFAULT_INDEX + 1));
        patentBtn.setOnClickListener(new AboutAppButtonClickListener(this, DEFAULT_INDEX + 2));

        String enableCEMarking = IonApplication.instance.settings.getStringValue("enableCEMarking");
        // Hides unless the value is "true", ignoring case; null or "yes" hides. INVISIBLE keeps
        // the views' layout space.
        if (enableCEMarking == null || !Boolean.parseBoolean(enableCEMarking)) {
            eIfuBtn.setVisibility(View.INVISIBLE);
            findViewById(R.id.abtapp_vw_eIFU).setVisibility(View.INVISIBLE);
        }

        appNameVal.setText(AppUtils.getAppLabel(AboutAppActivity.this));
        versionVal.setText(AppUtils.getVersionName(AboutAppActivity.this));
        try {
            String buildDateString = AppUtils.getBuildDate(this);
            // Takes the locale's short date pattern as a string so TimeCalculator can apply it to
            // the build date.
            String dateFormat = ((SimpleDateFormat) DateFormat.getDateFormat(AboutAppActivity.this))
                    .toLocalizedPattern();
            String dateString = TimeCalculator.formatDateTime(this, dateFormat,
                    buildDateString, null, false, true);
            // Follows the device clock setting, so 14:05 shows as "14:05" or "2:05 PM".
            String timeFormat = DateFormat.is24HourFormat(AboutAppActivity.this) ?
                    "HH:mm" : "h:mm a";
            String timeString = TimeCalculator.formatDateTime(this, timeFormat, buildDateString,
                    null, true, true);
            // Joins date and time through the string resource; trim drops edge whitespace.
            buildDateVal.setText(getString(R.string.datetimeformat, dateString, timeString).trim());
        } catch (TimeCalculator.DateTimeException e) {
            // If formatting fails, shows the build date string unformatted.
            buildDateVal.setText(AppUtils.getBuildDate(AboutAppActivity.this));
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // show a transparent icon on the toolbar
            ((WindowDecorActionBar) actionBar).
                    setIcon(android.R.color.transparent);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes the screen, like back.
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
