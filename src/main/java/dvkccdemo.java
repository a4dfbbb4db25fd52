/*
 * Builds an Android Context inside a plain Java process that has no running app, then lists the
 * attached USB devices and tries to open one. main calls createContext1. It allocates an
 * ActivityThread without running its constructor, installs that object as the static current
 * thread with a bound-application record naming a package, and asks it for the system context.
 * lsusb uses that context to print every device UsbManager reports and passes the last one seen to
 * usb_connect. If permission is missing, usb_connect calls usb_reqPermission, which only sends the
 * request.
 */
import android.annotation.SuppressLint;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

public class dvkccdemo {
    public static void main(String[] args) {
        // Anything written to standard error from here on is dropped, so every message in this
        // class goes to standard out.
        System.err.close();

        Context context = createContext1();
        if ( context != null ) {
            System.out.println("context 创建成功: " + context);

            lsusb(context);
        } else {
            System.out.println("context 创建失败");
        }

        // The process ends with status 0 whether or not the context was created.
        System.exit(0);
    }

    @SuppressLint("PrivateApi,DiscouragedPrivateApi")
    public static Context createContext0() {
        Context context = null;
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field unsafeField = unsafeClass.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            Method allocateInstance = unsafeClass.getMethod("allocateInstance", Class.class);
            // allocateInstance creates the ActivityThread without calling its constructor, so all
            // its fields start at default values.
            ActivityThread mMainThread = (ActivityThread)allocateInstance.invoke(unsafe, ActivityThread.class);
            // Any exception from the reflective steps is caught and printed, and null is returned.
            context = mMainThread.getSystemContext();
        } catch (Exception e) {
            System.out.println("Could not create context: " + e);
        }
        return context;
    }

    @SuppressLint("PrivateApi,DiscouragedPrivateApi")
    public static Application createapp(Context context, Object mMainThread) {
        Application application = null;
        try {
            // If newApplication throws, null is returned. If only the later field write fails, for
            // example because mMainThread is not an ActivityThread, the Throwable is caught and
            // the already created Application is still returned.
            application = Instrumentation.newApplication(Application.class, context);
            Field mInitialApplication = ActivityThread.class.getDeclaredField("mInitialApplication");
            mInitialApplication.setAccessible(true);
            mInitialApplication.set(mMainThread, application);
        } catch (Throwable e) {
            System.out.println("Could not fill app info: " + e.getMessage());
        }
        return application;
    }

    @SuppressLint("PrivateApi,DiscouragedPrivateApi")
    public static Context createContext1() {
        Context context = null;
        try {
            Class<?> sActivityThreadClass = Class.forName("android.app.ActivityThread");
            // The numbered test lines mark progress, so the last one printed shows which step
            // threw.
            System.out.println("test 0");
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            System.out.println("test 1");
            unsafeField.setAccessible(true);

            System.out.println("test 2");
            Object unsafe = unsafeField.get(null);
            System.out.println("test 3");

            Method allocateInstance = Class.forName("sun.misc.Unsafe").getMethod("allocateInstance", Class.class);
            System.out.println("test 4");
            ActivityThread sCurrentActivityThread = (ActivityThread)allocateInstance.invoke(unsafe, sActivityThreadClass);
            System.out.println("test 5");

            Field sCurrentActivityThreadField = sActivityThreadClass.getDeclaredField("sCurrentActivityThread");
            sCurrentActivityThreadField.setAccessible(true);
            // The static field is set with a null receiver, so it holds this constructor-less
            // instance from now on.
            sCurrentActivityThreadField.set(null, sCurrentActivityThread);
            System.out.println("test 50");

            Class<?> appBindDataClass = Class.forName("android.app.ActivityThread$AppBindData");
            Constructor<?> appBindDataConstructor = appBindDataClass.getDeclaredConstructor();
            appBindDataConstructor.setAccessible(true);
            // The empty AppBindData gets an ApplicationInfo that carries only a package name, and
            // it is stored as mBoundApplication before getSystemContext is invoked.
            Object appBindData = appBindDataConstructor.newInstance();

            System.out.println("test 51");
            ApplicationInfo applicationInfo = new ApplicationInfo();
            applicationInfo.packageName = "com.elrino";

            System.out.println("test 52");
            Field applicationInfoField = appBindDataClass.getDeclaredField("appInfo");
            applicationInfoField.setAccessible(true);
            applicationInfoField.set(appBindData, applicationInfo);

            System.out.println("test 53");
            Field mBoundApplicationField = sActivityThreadClass.getDeclaredField("mBoundApplication");
            mBoundApplicationField.setAccessible(true);
            mBoundApplicationField.set(sCurrentActivityThread, appBindData);

            System.out.println("test 54");

            Method getSystemContextMethod = sActivityThreadClass.getDeclaredMethod("getSystemContext");
            // On a failure at any step the Throwable is printed and null is returned, which main
            // reports as a failed context.
            context = (Context)getSystemContextMethod.invoke(sCurrentActivityThread);
            System.out.println("test 6");

        } catch (Throwable e) {
            System.out.println("Could not create context: " + e);
        }
        return context;
    }

    public static void lsusb(Context context) {
        // 获取UsbManager对象
        UsbManager usbMgr = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // 获取设备列表
        HashMap<String, UsbDevice> dlist = usbMgr.getDeviceList();
        // Devices come out in HashMap value order, not in the order they were attached.
        Iterator<UsbDevice> deviceIterator = dlist.values().iterator();
        int i = 0;
        String tmp = "";
        // The variable is declared outside the loop, so afterwards it holds the last device
        // iterated, and that device is the only one handed to usb_connect. With an empty map it
        // stays null and no connection is attempted.
        UsbDevice device = null;
        System.out.println("已经连接的 usb_otg_slave 设备：");
        System.out.println("====================================");
        while (deviceIterator.hasNext()) {
            i += 1;
            device = deviceIterator.next();
            // Each printed line is name, device id, vendor id, product id, manufacturer and
            // product, each followed by a comma. A vendor id of 1234 prints as Vid1234 in decimal,
            // and a missing manufacturer or product name prints as null.
            tmp = device.getDeviceName() + ",";
            tmp += "Did" + device.getDeviceId() + ",";
            tmp += "Vid" + device.getVendorId() + ",";
            tmp += "Pid" + device.getProductId() + ",";
            tmp += device.getManufacturerName() + ",";
            tmp += device.getProductName() + ",";
            System.out.println(tmp);
        }
        System.out.println("count: " + i);

        if ( device != null ) {
            usb_connect(context, usbMgr, device);
        }
    }
    /**
     * The method returns true only when permission was already held and openDevice was called. The
     * connection is printed but not returned.
     */
    public static boolean usb_connect(Context context, UsbManager usbMgr, UsbDevice device) {

        boolean result = false;

        if (device != null) {
            try {
                System.out.println("connectting " + device.getDeviceName());
                if (usbMgr.hasPermission(device)) {
                    System.out.println("有访问权限");
                    System.out.println("");
                    UsbDeviceConnection connection = usbMgr.openDevice(device);
                    System.out.println("connection: " + connection );
                    result = true;
                } else {
                    System.out.println("无访问权限");
                    System.out.println("");
                    // Without permission, a request is sent and false is returned, whatever
                    // usb_reqPermission reports.
                    usb_reqPermission(context, usbMgr, device);
                }
            }
            catch (Exception ex) {
                // The exception is caught and printed, and result stays false.
                System.out.println("Could not connect to usb device\n" + ex.getMessage());
            }
        }
        return result;
    }

    public static boolean usb_reqPermission(Context context, UsbManager usbMgr, UsbDevice device) {
        // 如果有权限直接返回true;无权限跳转请求权限界面,返回false
        boolean success = false;

        // A null manager or device returns false without asking for permission.
        if (usbMgr != null && device != null) {
            if (usbMgr.hasPermission(device)) {
                success = true;
            } else {
                Intent intent = new Intent("com.android.example.USB_PERMISSION");
                // The PendingIntent broadcasts the custom action with request code 0 and flags 0.
                // requestPermission returns at once, so false here means only that a request was
                // made.
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
                usbMgr.requestPermission(device, mPermissionIntent);
                // 这个实际上需要等待用户权限授权后,才是获得了USB请求权限
            }
        }
        return success;
    }
}
