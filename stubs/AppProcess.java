// Stand-in for app_process and the phone's USB host: it is no part of the program. Robolectric
// plays the Android runtime; this reads the plugged-in devices from a text file, hands them to
// Robolectric's UsbManager with their permission, then starts dvkccdemo.main as app_process would.

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDevice.class)
public class AppProcess {
    @Test
    public void main() throws IOException {
        plugIn(Files.readAllLines(Paths.get(System.getProperty("usb.devices", "stubs/usb-devices.txt"))));
        dvkccdemo.main(new String[0]);
    }

    /** Plugs in one device a line: path,vendorId,productId,manufacturer,product,granted, ids in hex. */
    public static void plugIn(List<String> lines) {
        UsbManager usbMgr = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        for (String line : lines) {
            if (line.isBlank()) {
                continue;
            }
            String[] f = line.split(",");
            UsbDevice device = new UsbDevice.Builder(f[0], Integer.parseInt(f[1], 16),
                    Integer.parseInt(f[2], 16), 0, 0, 0, f[3], f[4], "1.0", new UsbConfiguration[0],
                    null, false, false, false, false, false).build(new IUsbSerialReader.Default());
            shadowOf(usbMgr).addOrUpdateUsbDevice(device, Boolean.parseBoolean(f[5]));
        }
    }
}
