/*
 * Robolectric tests for dvkccdemo's USB helpers. Before each test, two devices are plugged in
 * through AppProcess, one with permission and one without. Stdout is captured into a buffer, and
 * the context and UsbManager come from createContext1. Each test then calls a dvkccdemo method and
 * checks its return value, the captured text, or whether a permission PendingIntent now exists.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ActivityThread;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDevice.class)
public class dvkccdemoTest {
    /**
     * ShadowUsbDevice turns this path into device id 2 * 1000 + 3 = 2003, which lsusb prints as
     * Did2003.
     */
    private static final String GRANTED = "/dev/bus/usb/002/003";
    private static final String DENIED = "/dev/bus/usb/001/005";

    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Context context;
    private UsbManager usbMgr;

    @Before
    public void plugInAndCreateContext() {
        // Each line is path,vendorId,productId,manufacturer,product,granted, with the ids in hex.
        // The last field decides whether UsbManager reports permission for that device.
        AppProcess.plugIn(List.of(GRANTED + ",0781,5581,SanDisk,Ultra,true",
                DENIED + ",046d,c52b,Logitech,Receiver,false"));
        // Autoflush is on so that every println reaches the buffer before printed() reads it.
        System.setOut(new PrintStream(out, true, UTF_8));
        context = dvkccdemo.createContext1();
        usbMgr = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    @After
    public void restoreStdout() {
        // Restoring System.out keeps later tests from writing into this test's buffer.
        System.setOut(stdout);
    }

    private String printed() {
        return out.toString(UTF_8);
    }

    private UsbDevice device(String path) {
        return usbMgr.getDeviceList().get(path);
    }

    /**
     * FLAG_NO_CREATE returns null unless a matching broadcast PendingIntent already exists. This
     * shows whether a permission request was issued without creating one here.
     */
    private PendingIntent permissionRequest() {
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0,
                new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_NO_CREATE);
    }

    @Test
    public void lsusbPrintsEachDeviceOnceThenConnectsToTheLast() {
        dvkccdemo.lsusb(context);
        List<String> lines = Arrays.asList(printed().split("\n"));
        // The two device lines sit directly above "count: 2", and the connect line sits directly
        // below it.
        int count = lines.indexOf("count: 2");
        List<String> listed = lines.subList(count - 2, count);
        // The hex ids appear in decimal: 0781 is 1921 and 5581 is 21889. For the second device,
        // 046d is 1133 and c52b is 50475.
        assertTrue(listed.contains(GRANTED + ",Did2003,Vid1921,Pid21889,SanDisk,Ultra,"));
        assertTrue(listed.contains(DENIED + ",Did1005,Vid1133,Pid50475,Logitech,Receiver,"));
        // The device connected to must be the second one listed, whichever order the two were
        // printed in.
        assertEquals("connectting " + listed.get(1).split(",")[0], lines.get(count + 1));
    }

    @Test
    public void usbConnectOpensAGrantedDeviceAndAsksForAnUngrantedOne() {
        assertTrue(dvkccdemo.usb_connect(context, usbMgr, device(GRANTED)));
        // The text means "has access permission". The denied case below expects the text meaning
        // "no access permission".
        assertTrue(printed().contains("有访问权限\n\nconnection: android.hardware.usb.UsbDeviceConnection@"));
        assertNull(permissionRequest());

        assertFalse(dvkccdemo.usb_connect(context, usbMgr, device(DENIED)));
        assertTrue(printed().contains("无访问权限"));
        assertNotNull(permissionRequest());
    }

    @Test
    public void usbReqPermissionIsTrueWhenHeldAndSendsNothingWithoutManagerOrDevice() {
        assertTrue(dvkccdemo.usb_reqPermission(context, usbMgr, device(GRANTED)));
        assertFalse(dvkccdemo.usb_reqPermission(context, usbMgr, null));
        assertFalse(dvkccdemo.usb_reqPermission(context, null, device(DENIED)));
        assertFalse(dvkccdemo.usb_connect(context, usbMgr, null));
        assertNull(permissionRequest());
    }

    @Test
    public void createContext0SeesThePluggedInDevices() {
        Context context0 = dvkccdemo.createContext0();
        UsbManager usbMgr0 = (UsbManager) context0.getSystemService(Context.USB_SERVICE);
        assertEquals(Set.of(GRANTED, DENIED), usbMgr0.getDeviceList().keySet());
    }

    @Test
    public void createappAttachesToTheContextAndTheThread() {
        ActivityThread thread = (ActivityThread) RuntimeEnvironment.getActivityThread();
        Application application = dvkccdemo.createapp(context, thread);
        assertSame(context, application.getBaseContext());
        assertSame(application, thread.getApplication());

        // A null thread must still yield an Application, with the failure reported on stdout
        // rather than thrown.
        assertNotNull(dvkccdemo.createapp(context, null));
        assertTrue(printed().contains("Could not fill app info: "));
    }
}
