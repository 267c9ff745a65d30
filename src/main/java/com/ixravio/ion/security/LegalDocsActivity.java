/*
 * Opens a screen that joins several JSON legal documents from the app's assets into one text view.
 * showLegalDocs packs the title and the platform and app asset names into the intent in that
 * order. onCreate reads each asset with Gson, appends its title and text, and logs and skips any
 * asset it cannot read, so the other documents are still shown.
 */
package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.ixravio.ion.gson.IonModel;
import com.ixravio.ion.log.Logger;
import com.cernerpowerchart.inventory.R;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Shows a legal document of the About screen (license, acknowledgements): the platform's part and
 * the app's part, each read from a JSON asset {"title", "text"}.
 */
public class LegalDocsActivity extends IonActivity {
    public static final String TITLE_EXTRA = "LEGAL_DOCS_TITLE";
    public static final String ASSETS_EXTRA = "LEGAL_DOCS_ASSETS";

    /**
     * The field names match the asset's JSON keys, which Gson maps by name.
     */
    public static class LegalDoc extends IonModel {
        public String title;
        public String text;
    }

    public static void showLegalDocs(Activity activity, String title, String platformAsset, String appAsset) {
        Intent intent = new Intent(activity, LegalDocsActivity.class);
        intent.putExtra(TITLE_EXTRA, title);
        // The array order sets the display order, so the platform document comes before the app's.
        intent.putExtra(ASSETS_EXTRA, new String[] {platformAsset, appAsset});
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_docs);
        // The title comes from the intent extra, not from the documents.
        setTitle(getIntent().getStringExtra(TITLE_EXTRA));

        StringBuilder text = new StringBuilder();
        // Each asset is opened in turn and closed by try-with-resources, even when parsing fails.
        for (String asset : getIntent().getStringArrayExtra(ASSETS_EXTRA)) {
            try (Reader reader = new InputStreamReader(getAssets().open(asset), StandardCharsets.UTF_8)) {
                LegalDoc doc = new Gson().fromJson(reader, LegalDoc.class);
                // For documents ("A", "x") and ("B", "y") this builds "A\n\nx\n\nB\n\ny\n\n", and
                // trim() later removes the trailing blank lines.
                text.append(doc.title).append("\n\n").append(doc.text).append("\n\n");
            } catch (IOException | JsonParseException e) {
                // An asset that is missing or is not valid JSON is only logged; the text from the
                // others is still shown.
                Logger.log(Log.ERROR, "LegalDocsActivity", "Cannot read " + asset, e);
            }
        }
        ((TextView) findViewById(R.id.legalDocsText)).setText(text.toString().trim());
    }
}
