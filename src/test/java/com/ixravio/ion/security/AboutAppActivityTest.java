package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cernerpowerchart.inventory.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutAppActivityTest {
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The legal document the About button opens. */
    private static LegalDocsActivity open(AboutAppActivity about, int button) {
        about.findViewById(button).performClick();
        return Robolectric.buildActivity(LegalDocsActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
    }

    /** J12: name and version; License and Acknowledgements show the platform's and the app's texts; Patents the web page. */
    @Test
    public void showsTheAppAndItsLegalDocuments() {
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        assertEquals("Inventory", text(about, R.id.abtapp_txvw_app_name));
        assertEquals("1.0", text(about, R.id.abtapp_txvw_version_val));
        // INVISIBLE rather than GONE: the button is hidden but keeps its space in the layout.
        assertEquals(View.INVISIBLE, about.findViewById(R.id.abtapp_btn_eIFU).getVisibility());

        LegalDocsActivity license = open(about, R.id.abtapp_btn_license);
        assertEquals("License", license.getTitle().toString());
        String text = text(license, R.id.legalDocsText);
        // The license text starts with the platform's part and also holds the app's own.
        assertTrue(text, text.startsWith("ION Platform") && text.contains("This app is licensed to you"));

        LegalDocsActivity acknowledgements = open(about, R.id.abtapp_btn_acknowledgements);
        assertEquals("Acknowledgements", acknowledgements.getTitle().toString());
        assertTrue(text(acknowledgements, R.id.legalDocsText).contains("Apache License"));

        // Patents opens a view intent for the browser, not LegalDocsActivity.
        about.findViewById(R.id.abtapp_btn_patents).performClick();
        Intent patents = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, patents.getAction());
        assertEquals("https://www.company.example/about/innovations-patents/", patents.getDataString());
    }
}
