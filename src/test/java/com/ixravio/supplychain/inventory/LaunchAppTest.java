package com.ixravio.supplychain.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixravio.ion.security.GettingStartedActivity;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.TimeoutTracker;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ionserver.IonServer;

/**
 * Starting the app as Android does (the README's start command): the Application from the manifest,
 * the LAUNCHER activity resolved from the package manager, run up to resumed; the screen is printed.
 * With a signed-in session it is the main screen: {@link MainActivityTest#launchesSignedIn}.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchAppTest {
    private static IonServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server for all tests of the class, stopped after the last.
        server = IonServer.start(IonServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void firstRunShowsGettingStarted() throws Exception {
        IonAuthnApplication app = (IonAuthnApplication) RuntimeEnvironment.getApplication();
        assertEquals("2018.01", app.settings.getStringValue("requiredMillenniumRelease"));
        assertNotNull(app.getRequestQueue());
        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(
                new ComponentName(app, "com.ixravio.ion.operations.IonAuthnCheckpointService")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(
                new ComponentName(app, "com.ixravio.ion.operations.IonAuthnReportingService")));
        // Both receivers must already be registered by the Application, before any activity
        // starts.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("com.ixravio.ion.session.USER_ACTIVITY")));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(TimeoutTracker.timeoutAction)));

        Activity main = launch(app);
        // MainActivity may relaunch itself, more than once, before it hands on. Each relaunch is
        // built from its own intent until another activity comes next.
        Intent next = shadowOf(main).getNextStartedActivity();
        while (next.getComponent().getClassName().equals(MainActivity.class.getName())) {
            // home relaunched once the device map is read
            main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            next = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(GettingStartedActivity.class.getName(), next.getComponent().getClassName());
        show(Robolectric.buildActivity(GettingStartedActivity.class, next).setup().get());
    }

    static MainActivity launch(Context context) {
        // The intent comes from the manifest's LAUNCHER entry, so this fails if that entry names
        // another activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static void show(Activity activity) {
        System.out.println("Started " + activity.getApplication().getClass().getName() + " -> "
                + activity.getClass().getName() + " titled \"" + activity.getTitle() + "\"");
        dump(activity.getWindow().getDecorView(), "  ");
    }

    private static void dump(View v, String indent) {
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // Only views with an app resource id (above 0x7f000000) or with text are printed; the
        // whole tree is still walked. Generated ids are below that range, and getResourceEntryName
        // would throw for them.
        if (v.getId() > 0x7f000000 || !text.isEmpty()) {
            String id = v.getId() > 0x7f000000 ? " @" + v.getResources().getResourceEntryName(v.getId()) : "";
            System.out.println(indent + v.getClass().getSimpleName() + id + text);
        }
        if (v instanceof ViewGroup) {
            // The indent grows by two spaces per level of the tree.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
