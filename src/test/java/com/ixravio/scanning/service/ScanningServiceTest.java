package com.ixravio.scanning.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;

import com.cernerpowerchart.inventory.R;
import com.elrono.datacollectionservice.DataCollectionService;
import com.honeywell.aidc.BarcodeReader;
import com.ixravio.scanning.datamodel.Barcode;
import com.spectralink.barcode.lib.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * ScanningService bound as a client binds it. Scans from the faux broadcast and from each maker's
 * scanner library arrive as messages to the client's handler.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanningServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Message> received = new ArrayList<>();
    private final DataCollectionService elrono = new DataCollectionService();
    private ServiceController<ScanningService> controller;
    private ScanServiceConnection client;

    /** Binds the service as Android does; the connection registers the client (what 0) as the app's does. */
    private ScanningService bind() {
        // Cleared on each bind, so received.get(0) is the first message of this binding.
        received.clear();
        Intent intent = new Intent(app, ScanningService.class);
        controller = Robolectric.buildService(ScanningService.class, intent).create();
        // The service's binder is registered for the intent before bindService, so the bind gets
        // this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                controller.get().onBind(intent));
        client = new ScanServiceConnection(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is kept, because Android recycles the handled Message after handleMessage
                // returns.
                received.add(Message.obtain(msg));
            }
        });
        app.bindService(intent, client, Context.BIND_AUTO_CREATE);
        idle();
        shadowOf(app).clearStartedServices(); // Robolectric lists bound services with the started ones
        return controller.get();
    }

    /** Binds on a device of that maker, whose scanner services are installed; returns the scanner type reported. */
    private int bindOn(String manufacturer) {
        ShadowBuild.setManufacturer(manufacturer);
        shadowOf(app).grantPermissions("com.symbol.emdk.permission.EMDK"); // granted at install on Zebra devices
        Intent dcs = new Intent("com.elrono.datacollectionservice.DataCollectionService")
                .setPackage("com.elrono.datacollectionservice");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(dcs,
                new ComponentName("com.elrono.datacollectionservice", "DataCollectionService"), elrono);
        bind();
        // arg2 of the first message is the scanner type the service chose.
        return received.get(0).arg2;
    }

    /** Hands what the setup sent with startService to the service, as Android does; returns the client's barcode. */
    private Barcode deliver() {
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            return null;
        }
        // Start id 1. The intent must go through startCommand, because Robolectric only records
        // started services.
        controller.withIntent(started).startCommand(0, 1);
        idle();
        // what 0 marks a decoded result; its data holds the Barcode under DECODED_DATA.
        Message last = received.get(received.size() - 1);
        assertEquals(0, last.what);
        return last.getData().getParcelable(Utils.DECODED_DATA);
    }

    private Barcode fauxScan(String data, String format) {
        app.sendBroadcast(new Intent("com.ixravio.scanning.faux.SCAN")
                .putExtra("SCAN_RESULT", data).putExtra("SCAN_RESULT_FORMAT", format));
        return deliver();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Waits up to 500 × 10 ms = 5 s. The final assert fails if the condition is still false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @After
    public void tearDown() {
        // controller is still null if a test failed before its first bind.
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void fauxScanBroadcastReachesBoundClient() {
        bind();
        assertEquals(Utils.MSG_AUDIOMANAGER_STREAM, received.get(0).what);
        assertEquals(1, received.get(0).arg2); // faux scanner

        Barcode barcode = fauxScan("4006381333931", "EAN_13");
        assertEquals("4006381333931", barcode.getBarcodeData());
        assertEquals("EAN_13", barcode.getBarcodeFormat());
    }

    @Test
    public void fauxScansAreFilteredByFormatScannerStateAndSender() {
        bind();
        assertEquals("QR_CODE", fauxScan("A1", "QR_CODE").getBarcodeFormat());
        assertEquals("Unknown", fauxScan("A2", null).getBarcodeFormat()); // unknown formats pass
        assertNull(fauxScan("", "QR_CODE")); // no data, no format: dropped

        // what 2 disables scanning; faux scans are dropped until what 1 enables it again.
        client.sendMessage(Message.obtain(null, 2)); // disable
        idle();
        assertNull(fauxScan("A3", "QR_CODE"));
        client.sendMessage(Message.obtain(null, 1)); // reset = enable
        idle();
        assertEquals("A4", fauxScan("A4", "CODE_128").getBarcodeData());

        int before = received.size();
        // A result intent naming another package, sent with start id 2.
        controller.withIntent(new Intent(Utils.ACTION_RESULT).putExtra(Utils.DECODED_DATA, new Barcode("X", "QR_CODE"))
                .putExtra(ScanningService.SCAN_SERVICE_PACKAGE, "other.app")).startCommand(0, 2);
        idle();
        assertEquals(before, received.size()); // results from other packages are ignored
    }

    @Test
    public void unsuccessfulScanRequestPlaysAndVibrates() {
        ScanningService service = bind();
        client.sendMessage(Message.obtain(null, 3));
        idle();
        assertTrue(shadowOf(service.mScanningServiceHandler.mSoundManager.mSoundPool)
                .wasResourcePlayed(R.raw.unsuccessful_scan));
        // An unsuccessful scan vibrates for 500 ms.
        assertEquals(500L, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void eachVendorSetupIsChosenAndDeliversItsScans() throws Exception {
        // Reported types: 4 Honeywell, 2 Zebra, 3 Spectralink, 5 Elrono. A plain bind reports 1,
        // the faux scanner.
        assertEquals(4, bindOn("Honeywell"));
        BarcodeReader.scan("H1", "j");
        assertEquals("Data=H1Format=code128", deliver().toString());
        // Each bindOn replaces controller, and tearDown only destroys the last one. The earlier
        // setup is destroyed here so only one setup listens.
        controller.destroy();

        assertEquals(2, bindOn("Zebra Technologies"));
        // The Zebra scanner opens asynchronously; a scan is only read once a read is pending.
        await(() -> !Scanner.scanners.isEmpty() && Scanner.scanners.get(0).isReadPending());
        Scanner.scan("Z1", ScanDataCollection.LabelType.EAN13);
        assertEquals("Data=Z1Format=EAN13", deliver().toString());
        controller.destroy();

        assertEquals(3, bindOn("Spectralink"));
        BarcodeManager.scan(app, "S1");
        // Spectralink scans carry no format, so it is reported as "Unknown".
        assertEquals("Data=S1Format=Unknown", deliver().toString());
        controller.destroy();

        assertEquals(5, bindOn("Elrono"));
        elrono.scan("E1", "Code 128");
        assertEquals("Data=E1Format=Code 128", deliver().toString());
        assertEquals(Boolean.FALSE, elrono.settings.get("dcs.wedge")); // the keyboard wedge is turned off
    }

    @Test
    public void scanningGoesOnAfterAScanAndAfterANotificationWithoutABarcode() throws Exception {
        bindOn("Zebra Technologies");
        await(() -> !Scanner.scanners.isEmpty() && Scanner.scanners.get(0).isReadPending());
        Scanner.scan("Z1", ScanDataCollection.LabelType.EAN13);
        assertEquals("Z1", deliver().getBarcodeData());
        Scanner.scan("Z2", ScanDataCollection.LabelType.CODE128); // the next barcode is read too
        assertEquals("Z2", deliver().getBarcodeData());
        controller.destroy();

        bindOn("Elrono");
        // Waits until the setup has configured the service, so the notice and scan reach a set-up
        // scanner.
        await(() -> elrono.settings.containsKey("dcs.wedge"));
        // A notice without a barcode must not stop the next scan from being delivered.
        elrono.notice("{\"device\":\"dcs.scanner.imager\"}");
        elrono.scan("E2", "Code 128");
        assertEquals("E2", deliver().getBarcodeData());
    }

    @Test
    public void scannerConfigSymbologiesAreApplied() throws Exception {
        bindOn("Honeywell");
        BarcodeReader reader = BarcodeReader.readers.get(0);
        // Waits until the setup has written its properties before the symbology flags are read.
        await(() -> reader.properties.containsKey("TRIG_CONTROL_MODE"));
        assertEquals(true, reader.properties.get("DEC_AZTEC_ENABLED"));
        assertEquals(false, reader.properties.get("DEC_CODABLOCK_A_ENABLED"));
        controller.destroy();

        bindOn("Zebra Technologies");
        Scanner scanner = Scanner.scanners.get(0);
        await(scanner::isReadPending);
        assertTrue(scanner.getConfig().decoderParams.aztec.enabled);
        assertFalse(scanner.getConfig().decoderParams.matrix2of5.enabled);
        controller.destroy();

        bindOn("Elrono");
        await(() -> elrono.settings.containsKey("dcs.scanner.imager/53/64")); // japanPost, the last one set
        assertEquals(true, elrono.settings.get("dcs.scanner.imager/83/64")); // aztec
        assertEquals(false, elrono.settings.get("dcs.scanner.imager/77/64")); // codablockA
    }
}
