/*
 * Presents the PIN pad as a required unlock step, with no way to go back past it. onCreate sends
 * the user to sign in when the current user or the provisioned tenant is missing. Otherwise it
 * sets the shared flow type to PinUnlock before the fragment sets up its screen. Back and the
 * Logout menu item both ask the fragment for a logout confirmation, and About opens
 * AboutAppActivity. A result from a launched activity either finishes this screen or logs the user
 * out.
 */
package com.ixravio.ion.security.authentication.pin;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.AboutAppActivity;
import com.ixravio.ion.security.IonPlatformActivity;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.cernerpowerchart.inventory.R;

/**
 * This activity is a wrapper around the PinEntryFragment, providing the appopriate 
 * actionbar to avoid back navigation and supply logout/about operations.
 */
public class PinUnlockActivity extends IonPlatformActivity {
    private static final String TAG = "PinUnlockActivity";

    public PinEntryFragment entryFragment;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.d2(TAG, "PinUnlockActivity:onActivityResult");

        // Only request code 201 or 203 together with RESULT_OK finishes this screen. Any other
        // request code, or any other result for those codes, leads to a user-initiated logout.
        if ((requestCode == 201 || requestCode == 203)
                && resultCode == RESULT_OK) {
            finish();
        } else {
            // otherwise, just relaunch this activity
            Logger.d2(TAG, "PinUnlockActivity:onActivityResult:relaunching activity");
            AuthenticationManager.Factory.create().userInitiatedLogout(this);
        }

    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        entryFragment = (PinEntryFragment) fragment;
    }

    @Override
    public void onBackPressed() {
        // Back never pops this activity. It only opens the fragment's logout confirmation, so the
        // unlock cannot be skipped.
        entryFragment.showLogoutConfirm();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (IonAuthnSessionUtils.getCurrentUser() == null || IonAuthnSessionUtils.getProvisionedTenant() == null) {
            AuthenticationManager.Factory.create().signIn(this, null, false);
            // Calling finish() right after signIn closes this screen. The return skips the layout
            // and flow-type setup.
            finish();
            return;
        }

        forceOverflowMenu();

        setContentView(R.layout.pin_activity_screen);
        
        // flowType is a static field, the same one PinEntryActivity checks. Setting it here marks
        // the current flow as the required unlock, and it stays set until other code changes it.
        PinEntryFragment.flowType = PinEntryFragment.PinFlowType.PinUnlock;
        
        if(getSupportActionBar() != null){
        	getSupportActionBar().setIcon(new ColorDrawable(0));
        	// Unlock is required, so the home button stays disabled
        	getSupportActionBar().setHomeButtonEnabled (false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.d2 (TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.pin, menu);
        // Returning true makes the inflated Logout and About items show regardless of what the
        // superclass returns.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    //Respond to the user selecting the Logout option
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.d2 (TAG, "onOptionsItemSelected");
        if (item.getItemId() == R.id.menu_item_logout){
            Logger.d2 (TAG, "Logout selected");
            entryFragment.showLogoutConfirm();
            
            return true;
        }
        
        if(item.getItemId() == R.id.menu_item_about_app){
            Intent intent = new Intent(this, AboutAppActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onStart() {
        super.onStart();
 
        // The null checks here and in onWindowFocusChanged allow for no PinEntryFragment having
        // attached yet.
        if (entryFragment != null)
	        entryFragment.setupPinScreen();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.d2(TAG, "onWindowFocusChanged() hasFocus " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
		
        // Editing is enabled only when focus is gained, a fragment is attached and the activity is
        // not finishing, so a closing unlock screen does not reactivate the PIN pad.
        if (hasFocus && entryFragment != null && !isFinishing()) {
        	entryFragment.enableEditing();
        }
    }
}
