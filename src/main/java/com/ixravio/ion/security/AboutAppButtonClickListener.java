/*
 * Handles clicks for the buttons on the about screen. One class serves several buttons, and the
 * index given at construction picks the action. Index 0 opens the legal documents viewer for the
 * license agreement and index 1 opens it for the acknowledgements, each with a platform JSON file
 * and an app JSON file. Any other index sends a view intent that opens a fixed web page.
 */
package com.ixravio.ion.security;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.cernerpowerchart.inventory.R;

public final class AboutAppButtonClickListener implements View.OnClickListener
{
    @Override
    public void onClick(View v) {
        switch(index)
        {
            // The title is a localized string, and showLegalDocs gets both the platform file and
            // the app file for the same screen.
            case 0: LegalDocsActivity.showLegalDocs(activity, activity.getString(R.string.license_agreement), "platform_license_agreement.json", "app_license_agreement.json" ); break;
            case 1: LegalDocsActivity.showLegalDocs(activity, activity.getString(R.string.acknowledgements), "platform_acknowledgements.json", "app_acknowledgements.json" ); break;
            default:
            {
                // opens the page in a custom tab
                Intent intent = new Intent("android.intent.action.VIEW");
                // A freshly built intent never carries the session extra, so this branch always
                // runs. It stores a null session binder, which is how the Custom Tabs protocol
                // marks a view intent as a custom tab request with no session.
                if(!intent.hasExtra("android.support.customtabs.extra.SESSION"))
                {
                    Bundle bundle = new Bundle();
                    bundle.putBinder("android.support.customtabs.extra.SESSION", null);
                    intent.putExtras(bundle);
                }
                intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
                intent.putExtras(new Bundle());
                intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0);
                intent.setData(Uri.parse("https://www.company.example/about/innovations-patents/"));
                ContextCompat.startActivity(activity, intent, null);
            }
        }
    }

    /**
     * Set once per button and never changed: 0 and 1 select the legal documents, any other value
     * selects the web page.
     */
    public final int index;
	public final AboutAppActivity activity;

    public AboutAppButtonClickListener(AboutAppActivity activity, int index)
    {
        this.index = index;
        this.activity = activity;
    }
}
