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
import com.zenvovo.imda.sdk.models.IMdaUserIdentity;
import com.zenvovo.imda.sdk.utils.secure.SecureString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The MDA client: connected through the MDA identity service, it names the device user and the user's identity; its
 * userLogout logs the app out.
 */
@RunWith(RobolectricTestRunner.class)
public class ZenvovoManagerTest extends AuthTestSupport {

    @Test
    public void mdaUserLogoutLogsTheSignedInUserOut() throws Exception {
        // The MDA app's identity service (stand-in) has alice signed in on the device.
        MdaIdentityService mda = new MdaIdentityService();
        mda.signIn("alice");
        connect(mda);
        signIn();
        // The MDA user and the session user are both alice, so the session user matches; any other
        // name does not.
        assertTrue(ZenvovoManager.instance.isCurrentUser(IonAuthnSessionUtils.getCurrentUser().getUsername()));
        assertFalse(ZenvovoManager.instance.isCurrentUser("bob"));

        // The sign-out reaches the app through the client's userLogout, which ends the session
        // without any call from the test.
        mda.signOut();
        await(() -> IonAuthnSessionUtils.getCurrentUser() == null);
        assertEquals(AuthnState.LOGIN_REQUIRED, app.getAuthnState());
    }

    @Test
    public void mdaUserIdentityKeepsCustomFieldsAndMatchesTheSameUserInOtherCase() throws Exception {
        // The MDA app names, with the device user, a field of its own (employeeId).
        MdaIdentityService mda = new MdaIdentityService() {
            @Override
            public synchronized Map getUserIdentity() {
                // The map from super already holds the username. The extra field is added to it,
                // so the identity carries both.
                Map identity = super.getUserIdentity();
                identity.put("employeeId", new SecureString("E-1"));
                return identity;
            }
        };
        mda.signIn("alice");
        connect(mda);
        IMdaUserIdentity alice = ZenvovoManager.instance.client.getUserIdentity();
        assertEquals("alice", alice.getUsername());
        assertEquals("E-1", alice.get("employeeId"));

        // The same user, named in other case, is found where the first identity is kept.
        Set<IMdaUserIdentity> known = new HashSet<>(Collections.singleton(alice));
        mda.signIn("Alice");
        IMdaUserIdentity again = ZenvovoManager.instance.client.getUserIdentity();
        // The identity for "Alice" equals the one kept for "alice": the username is compared
        // without regard to case.
        assertEquals(alice, again);
        assertTrue(known.contains(again));
    }

    /** Connects ZenvovoManager's client to the given MDA identity service, as IonAuthnApplication.onCreate does. */
    private void connect(MdaIdentityService mda) throws Exception {
        // isZenvovoEnabled() keeps its rule (API 25-27 and enableZenvovoIntegration). Only android-all 35 is on this
        // machine, so SDK_INT is set to 26 here (Robolectric's ShadowBuild.reset restores it after the test) and the
        // build config gets the flag as a build with Zenvovo integration has it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        // Set as the string "true", the form the flag has in the build config.
        ReflectionHelpers.setField(app.settings.buildConfig, "enableZenvovoIntegration", "true");
        ReflectionHelpers.setField(app.settings.buildConfig, "attributeMap", null);
        // The MDA app is installed, with the given identity service.
        PackageInfo mdaApp = new PackageInfo();
        mdaApp.packageName = "com.zenvovo.imda";
        shadowOf(app.getPackageManager()).installPackage(mdaApp);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.zenvovo.imda", "com.zenvovo.imda.sdk.MdaIdentityService"), mda);
        // A new instance and a cleared static flag, so a connection left by an earlier test cannot
        // satisfy the wait below.
        ZenvovoManager.instance = new ZenvovoManager();
        ZenvovoManager.connected = false;

        ZenvovoManager.instance.connectClient(app);
        // connected is static and only set once the bind completes; connectClient returns before
        // that.
        await(() -> ZenvovoManager.connected);
        assertTrue(ZenvovoManager.instance.isClientConnected());
    }
}
