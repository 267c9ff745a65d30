package com.ixravio.ion.security.zenvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.ixravio.ion.security.AuthTestSupport;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.zenvovo.imda.sdk.MdaIdentityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The MDA client: connected through the MDA identity service, it names the device user; its userLogout logs the app out. */
@RunWith(RobolectricTestRunner.class)
public class ZenvovoManagerTest extends AuthTestSupport {

    @Test
    public void mdaUserLogoutLogsTheSignedInUserOut() throws Exception {
        // isZenvovoEnabled() keeps its rule (API 25-27 and enableZenvovoIntegration). Only android-all 35 is on this
        // machine, so SDK_INT is set to 26 here (Robolectric's ShadowBuild.reset restores it after the test) and the
        // build config gets the flag as a build with Zenvovo integration has it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        ReflectionHelpers.setField(app.settings.buildConfig, "enableZenvovoIntegration", "true");
        ReflectionHelpers.setField(app.settings.buildConfig, "attributeMap", null);
        // The MDA app is installed; its identity service (stand-in) has alice signed in on the device.
        PackageInfo mdaApp = new PackageInfo();
        mdaApp.packageName = "com.zenvovo.imda";
        shadowOf(app.getPackageManager()).installPackage(mdaApp);
        MdaIdentityService mda = new MdaIdentityService();
        mda.signIn("alice");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.zenvovo.imda", "com.zenvovo.imda.sdk.MdaIdentityService"), mda);
        ZenvovoManager.instance = new ZenvovoManager();
        ZenvovoManager.connected = false;

        ZenvovoManager.instance.connectClient(app); // as IonAuthnApplication.onCreate does
        await(() -> ZenvovoManager.connected);
        assertTrue(ZenvovoManager.instance.isClientConnected());
        signIn();
        assertTrue(ZenvovoManager.instance.isCurrentUser(IonAuthnSessionUtils.getCurrentUser().getUsername()));
        assertFalse(ZenvovoManager.instance.isCurrentUser("bob"));

        mda.signOut();
        await(() -> IonAuthnSessionUtils.getCurrentUser() == null);
        assertEquals(AuthnState.LOGIN_REQUIRED, app.getAuthnState());
    }
}
