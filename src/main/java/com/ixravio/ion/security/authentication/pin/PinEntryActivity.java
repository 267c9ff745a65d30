/*
 * Hosts the PIN entry fragment and forwards lifecycle events to it. The fragment reference is
 * captured when it attaches. It is then used on start to set up the screen and, on gaining window
 * focus, to enable editing. The static flow type on PinEntryFragment is read but not set here, and
 * it decides whether Up navigation is offered and whether an extra setup event is logged on
 * resume.
 */
package com.ixravio.ion.security.authentication.pin;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.security.IonAuthnActivity;
import com.cernerpowerchart.inventory.R;

/**
 * This activity displays the PIN entry screen.
 */
public class PinEntryActivity extends IonAuthnActivity {

    public static final String TAG = "PinEntryActivity";
    public PinEntryFragment entryFragment;

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // The cast assumes every fragment attached here is a PinEntryFragment, and any other
        // fragment type would throw ClassCastException.
        entryFragment = (PinEntryFragment) fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        forceOverflowMenu();

        setContentView(R.layout.pin_activity_screen);
        
        if (getSupportActionBar() != null) {
        	// A zero-colour drawable makes the action bar icon transparent.
        	getSupportActionBar().setIcon(new ColorDrawable(0));
        	// If not a required unlock, then enable the button for proper behavior
        	getSupportActionBar().setHomeButtonEnabled (PinEntryFragment.flowType != PinEntryFragment.PinFlowType.PinUnlock);
        	// For the PinUnlock flow both the home button and the Up arrow stay off, so the user
        	// cannot navigate away from a required unlock.
        	getSupportActionBar().setDisplayHomeAsUpEnabled (PinEntryFragment.flowType != PinEntryFragment.PinFlowType.PinUnlock);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // the Up button was pressed
        if (item.getItemId() == android.R.id.home){
            // Up is treated as Back, so it returns to the previous screen rather than a declared
            // parent activity.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onResume() {
    	IonAuthnCheckpointLogger.logSimpleEvent(this, "PIN_PAD_DISPLAYED");
        // Both events are logged before super.onResume(), so the setup event is added on top of
        // the pad event only in the create flow.
        if (PinEntryFragment.flowType == PinEntryFragment.PinFlowType.PinCreate) {
            IonAuthnCheckpointLogger.logSimpleEvent(this, "PIN_SETUP_DISPLAYED");
        }
        
        super.onResume();
    }

	@Override
	public void onStart() {
		super.onStart();
		
		entryFragment.setupPinScreen();
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.d2(TAG, "onWindowFocusChanged() hasFocus " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
		
        if (hasFocus) {
        	entryFragment.enableEditing();
        }
    }
}
