/*
 * Sends error reports to a remote HTTPS receiver, together with a snapshot of the app, the phone,
 * the connected health devices and per-device connection counters. One shared instance is used:
 * init(context) has to run first to store the context and create the worker pool, and
 * setStatus(true) has to be called before the public postMessage does anything. The public
 * postMessage checks those preconditions, collects each section into a SemaTextModel builder and
 * hands the built model to the private postMessage, which runs a PostThread on the pool to send it
 * as JSON. The addSuccessTime, addFailedTime and addRetryTime counters live in a private
 * SharedPreferences file. Report building reads them back under the same mac+type+suffix keys.
 */
package com.ellelor.communication.cloud.tools;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.text.format.Formatter;

import androidx.core.content.ContextCompat;

import com.ellelor.communication.deviceid.DeviceIdStore;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * Callers reach the single instance through getInstance, so the context, the switch, the package
 * override and the counters are shared by every caller in the process.
 */
public class SemaTextHttpsPost {

    private static final String TAG = "SemaTextHttpsPost";
    private static final boolean	DEBUG						= false;

    /**
     * Stays null until init receives a non-null context. The public report and counter methods
     * return early while it is null, and the private helpers assume it is set.
     */
    private	Context						context					= null;
    /**
     * Reporting switch, false by default, so no report is built or sent until setStatus(true). The
     * counter methods do not look at it.
     */
    private boolean                     isNeeded                 = false;
    /**
     * Created in init. The private postMessage drops the message when it is still null, for
     * example when init was never called or only ever got a null context.
     */
    private ExecutorService             cachedThreadPool;

    /**
     * Checked before any report is built, because every report leaves the device over the network.
     */
    private static final String ACCESS_INTERNET_PERMISSION = "android.permission.INTERNET";
    /**
     * Returned by the info helpers in place of a value when a permission is missing, the API level
     * is too low or the lookup throws.
     */
    private static final String NONE = "NA";


    /**
     * Public integer error codes, numbered 1001 to 1015 and grouped by the area they belong to.
     */
    public static final int ERROR_AUTHENTICATE_FAIL = 1001;
    public static final int ERROR_NOT_SUPPORT = 1002;
    public static final int ERROR_SET_WIFI_FAIL = 1003;

    public static final int ERROR_BT_TIMEOUT = 1004;
    public static final int ERROR_BT_BOND_NONE = 1005;

    public static final int ERROR_BLE_CONNECT_FALSE = 1006;
    public static final int ERROR_BLE_SCAN_SERVICE = 1007;
    public static final int ERROR_BLE_WRITE_ENABLE = 1008;
    public static final int ERROR_BLE_READ_IDPS = 1009;
    public static final int ERROR_BLE_WRITE_DATA = 1010;

    public static final int ERROR_POUDUCT_CERTIFICATION = 1011;
    public static final int ERROR_POUDUCT_COMMAND_TIMEOUT = 1012;

    public static final int ERROR_PHONE_NOT_ACCESS_LOCATION = 1013;
    public static final int ERROR_PHONE_NOT_SUPPORT_OTG = 1014;
    public static final int ERROR_PHONE_NOT_SUPPORT_BLE = 1015;


    /**
     * When set, it replaces the context's package name as the reported app id. The version name
     * and code are still read from the context's own package.
     */
    private String mCurrentPackage;

    /* 持有单例实例 */
    private static class SingletonHolder {
        /**
         * Holder idiom: the instance is created on the first getInstance call, and the JVM's class
         * initialisation makes that creation happen once even when several threads race.
         */
        static final SemaTextHttpsPost INSTANCE = new SemaTextHttpsPost();
    }

    public static SemaTextHttpsPost getInstance() {
        return  SemaTextHttpsPost.SingletonHolder.INSTANCE;
    }

    /**
     * A null context is ignored and earlier state is kept. Each call with a non-null context
     * creates a new pool and replaces the reference to the previous one.
     */
    public void init(Context context){
        if (context != null) {
            this.context  = context;
            cachedThreadPool = Executors.newCachedThreadPool();
        }
    }

    /**
     * 开启 或者关闭 错误上报开关
     */
    public void setStatus(boolean status) {
        // Only gates the public postMessage. The success, failed and retry counters keep counting
        // either way.
        isNeeded = status;
    }

    public void setPackage(String pkg) {
        mCurrentPackage = pkg;
        Log.i(TAG, TAG + " setPackage() " + mCurrentPackage);
    }

    /* Post 开子线程操作*/
    private void postMessage(SemaTextModel m) {
        // PostThread is only used as a Runnable here: the pool's worker thread calls its run
        // method, and the Thread object itself is never started.
        PostThread pt = new PostThread();
        pt.setMessage(m);
        if (cachedThreadPool != null)
            cachedThreadPool.execute(pt);
    }

    /**
     * Sends one SemaTextModel per instance. It must get its message through setMessage before it
     * is submitted.
     */
    private class PostThread extends Thread {
        private SemaTextModel message = null;

        public void setMessage(SemaTextModel m) {
            this.message = m;
        }

        @Override
        public void run() {
            // A task without a message sends nothing.
            if (message == null) {
                Log.v(TAG, "message is null");
                return;
            }
            String RetBak = "";
            InputStream inStream = null;
            OutputStream outStream = null;
            HttpsURLConnection conn = null;
            try {
                // The JSON text is turned into bytes with the platform default charset, which is
                // UTF-8 on Android. The log line calls toJSONobj again, so the JSON is built
                // twice.
                byte[] entity = message.toJSONobj().toString().getBytes();
                Log.d(TAG, message.toJSONobj().toString() + "\n message length = " + entity.length);
                // The receiver is the setting com.ellelor.sematext.url when set (tests: loopback).
                URL url = new URL(System.getProperty("com.ellelor.sematext.url",
                        "https://logsene-receiver.sematext.com/YOUR_LOGSENE_APP_TOKEN/android_sdk/"));
                conn = (HttpsURLConnection)url.openConnection();
                if(conn instanceof HttpsURLConnection)
                {
                }
                // Connecting and reading each give up after 60 000 ms. The resulting exception
                // ends up in the catch below.
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                // The length is the byte count, not the character count. A 300-character ASCII
                // body gives "300", while a non-ASCII character adds more than one byte.
                conn.setRequestProperty("Content-Length",String.valueOf(entity.length));
                // Getting the output stream opens the connection, and the write sends the whole
                // body in one go.
                outStream = conn.getOutputStream();
                outStream.write(entity);
                outStream.flush();
                // Waits for the response. HttpURLConnection throws an IOException here for 4xx and
                // 5xx statuses, so error replies go to the catch.
                inStream = conn.getInputStream();
                ByteArrayOutputStream baos=new ByteArrayOutputStream();
                int len = 0;
                byte []resu = new byte[1024];
                // Reads the reply in chunks of up to 1024 bytes until the stream ends. A 2500-byte
                // reply would typically arrive as 1024, 1024 and 452 bytes.
                while((len = inStream.read(resu)) != -1)
                {
                    baos.write(resu, 0, len);
                }
                baos.close();
                byte []result = baos.toByteArray();
                // The collected bytes are decoded as UTF-8 only after the whole reply is in, so a
                // multi-byte character split across two chunks still decodes correctly.
                String resultString = new String(result, "utf-8");
                RetBak = resultString;
                Log.v(TAG, "start postThread ----ok----- ");
            } catch (Exception e) {
                return;
            } finally {
                try {
                    if (outStream != null)
                        outStream.close();
                    if (inStream != null)
                        inStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                if(null != conn) { conn.disconnect(); }
            }
        }


    }

    /**
     * 构造消息对象并发送
     * */
    public void postMessage(String mac, String typeName, String id, String msg, String key_path) {
        // Checks run in order, each cheaper than the next: the switch, the context, then the
        // INTERNET permission. The first one that fails returns without building anything.
        if (!isNeeded) return;
        if (context == null) {
            Log.v(TAG, "invalid context");
            return;
        }
        // checkSelfPermission returns PERMISSION_GRANTED or PERMISSION_DENIED. INTERNET is granted
        // at install time when the manifest declares it.
        int i = ContextCompat.checkSelfPermission(context, ACCESS_INTERNET_PERMISSION);
        Log.v(TAG, "INTERNET = " + i);
        if (i != PackageManager.PERMISSION_GRANTED) return;

        if (null != context) {
            SemaTextModel.Builder m = new SemaTextModel.Builder();
            // The app id falls back to the context package name when no override was set. The
            // version code is turned into a string with +"", so a failed lookup is reported as
            // "0".
            m.app_info(
                    new SemaTextModel.AppInfo.AppInfoBuilder()
                            .app_id(mCurrentPackage == null ? context.getPackageName() : mCurrentPackage)
                            .v_code(getVersionCode() + "")
                            .v_name(getVersion())
                            .build()
            );
            // The memory field joins the formatted available and total memory with a bar, for
            // example "1.20 GB|3.70 GB". The exact text depends on Formatter and the locale.
            m.phone_info(
                    new SemaTextModel.PhoneInfo.PhoneInfoBuilder()
                            .uuid(new DeviceIdStore(context).getDeviceId())
                            .model(android.os.Build.MODEL)
                            .os_ver(android.os.Build.VERSION.RELEASE)
                            .nation(Locale.getDefault().getCountry())
                            .lan(Locale.getDefault().getLanguage())
                            .a_ram(getAvailMemory(context) + "|" + getTotalMemory(context))
                            .battery(getBattery(context))
                            .net_status(getNetworkStatus(context))
                            .wifi(getWifiInfo(context))
                            .build()
            );
            // The SDK section carries a fixed version string and one entry for every device listed
            // by the device manager at the moment the report is built.
            m.sdk_info(
                    new SemaTextModel.SdkInfo.SdkInfoBuilder()
                            .sdk_ver("ASDK_2.15.0")
                            .connceted_devices(getAllConnectedDevices())
                            .build()
            );

            // The error section passes the caller's id, message and key path through unchanged.
            m.error_info(
                    new SemaTextModel.ErrorInfo.ErrorInfoBuilder()
                            .e_id(id)
                            .e_msg(msg)
                            .key_path(key_path)
                            .build()
            );

            // The counter keys are plain concatenations: mac "AA:BB" with type "BP5" gives
            // "AA:BBBP5success_times". These are the same keys the add* methods write. A pair that
            // was never counted reads as 0 and is reported as "0".
            m.device_info(
                    new SemaTextModel.DeviceInfo.DeviceInfoBuilder()
                            .mac(mac)
                            .type(typeName)
                            .st(getSp().getLong(mac+typeName + SUCCESS_TIMES, 0)+"")
                            .ft(getSp().getLong(mac+typeName + FAILED_TIMES, 0)+"")
                            .rt(getSp().getLong(mac+typeName + RETRY_TIMES, 0)+"")
                            .build()
            );
            // m.build() is called twice, so the model that is logged and the model that is posted
            // are two separate objects built from the same builder.
            Log.i(TAG, TAG + " postMessage()  " + m.build().toString());
            postMessage(m.build());
        } else {
            Log.v(TAG, "invalid context");
        }
    }

    /**
     * Goes through the manager's device lists in a fixed family order and adds one DeviceInfo per
     * MAC, with only the mac and a fixed type label set. The counter fields are left unset. Each
     * getter is called twice, once for the size check and once for the list, and empty lists add
     * nothing.
     */
    private List<SemaTextModel.DeviceInfo> getAllConnectedDevices() {
        List<SemaTextModel.DeviceInfo> devices = new ArrayList<>();
        List<String> list = null;
        String mac = null;
        SemaTextModel.DeviceInfo.DeviceInfoBuilder builder = null;

        if ((iHealthDevicesManager.getInstance().getABPMDevices()).size() > 0) {
            list = iHealthDevicesManager.getInstance().getABPMDevices();
            for (int i = 0; i < list.size(); i++) {
                mac = list.get(i);
                builder = new SemaTextModel.DeviceInfo.DeviceInfoBuilder();
                builder.mac(mac)
                        .type("ABP100");
                devices.add(builder.build());
            }
        }

        if ((iHealthDevicesManager.getInstance().getAm3Devices()).size() > 0) {
            list = iHealthDevicesManager.getInstance().getAm3Devices();
            for (int i = 0; i < list.size(); i++) {
                mac = list.get(i);
                builder = new SemaTextModel.DeviceInfo.DeviceInfoBuilder();
                builder.mac(mac)
                        .type("AM3");
                devices.add(builder.build());

            }
        }

        if ((iHealthDevicesManager.getInstance().getAm3sDevices()).size() > 0) {
            list = iHealthDevicesManager.getInstance().getAm3sDevices();
            for (int i = 0; i < list.size(); i++) {
                mac = list.get(i);
                builder = new SemaTextModel.DeviceInfo.DeviceInfoBuilder();
                builder.mac(mac)
                        .type("AM3S");
                devices.add(builder.build());

            }
        }

        if ((iHealthDevicesManager.getInstance().getAm4Devices()).size() > 0) {
            list = iHealthDevicesManager.getInstance().getAm4Devices();
            for (int i = 0; i < list.size(); i++) {
                mac = list.get(i);
                builder = new SemaTextModel.DeviceInfo.DeviceInfoBuilder();
                builder.mac(mac)
                        .type("AM4");
                devices.add(builder.build());

            }
        }

        if ((iHealthDevicesManager.getInstance().getBg5Devices()).size() > 0) {
            list = iHealthDevicesManager.getInstance().getBg5Devices();
            for (int i = 0; i < list.size(); i++) {
                mac = list.get(i);
                builder = new SemaTextModel.DeviceInfo.DeviceInfoBuilder();
                builder.mac(mac)
                        .type("BG5");
                devices.add(builder.build());

            }
        }

        if ((iHealthDevicesManager.getInstance().getBg5sDevices()).size() > 0) {
            list = iHealthDevicesManager.getInstance().getBg5sDevices();
            for (int i = 0; i < list.size(); i++) {
                mac = list.get(i);
                builder = new SemaTextModel.DeviceInfo.DeviceInfoBuilder();
                builder.mac(mac)
                        .type("BG5S");
                devices.add(builder.build());

            }
        }

        if ((iHealthDevicesManager.getInstance().getBp3lDevices()).size() > 0) {
            list = iHealthDevicesManager.getInstance().getBp3lDevices();
            for (int i = 0; i < list.size(); i++) {
                mac = list.get(i);
                builder = new SemaTextModel.DeviceInfo.DeviceInfoBuilder();
                builder.mac(mac)
                        .type("BP3L");
                devices.add(builder.build());

            }
        }

        if ((iHealthDevicesManager.getInstance().getBp5Devices()).size() > 0) {
            list = iHealthDevicesManager.getInstance().getBp5Devices();
            for (int i = 0; i < list.size(); i++) {
                mac = list.get(i);
                builder = new SemaTextModel.DeviceInfo.DeviceInfoBuilder();
                builder.mac(mac)
                        .type("BP5");
                devices.add(builder.build());

            }
        }

        if ((iHealthDevicesManager.getInstance().getBp5sDevices()).size() > 0) {
            list = iHealthDevicesManager.getInstance().getBp5sDevices();
            for (int i = 0; i < list.size(); i++) {
                mac = list.get(i);
                builder = new SemaTextModel.DeviceInfo.DeviceInfoBuilder();
                builder.mac(mac)
                        .type("BP5S");
                devices.add(builder.build());

            }
        }

        if ((iHealthDevicesManager.getInstance().getBp7Devices()).size() > 0) {
            list = iHealthDevicesManager.getInstance().getBp7Devices();
            for (int i = 0; i < list.size(); i++) {
                mac = list.get(i);
                builder = new SemaTextModel.DeviceInfo.DeviceInfoBuilder();
                builder.mac(mac)
                        .type("BP7");
                devices.add(builder.build());
            }
        }

        if ((iHealthDevicesManager.getInstance().getBp7sDevices()).size() > 0) {
            list = iHealthDevicesManager.getInstance().getBp7sDevices();
            for (int i = 0; i < list.size(); i++) {
                mac = list.get(i);
                builder = new SemaTextModel.DeviceInfo.DeviceInfoBuilder();
                builder.mac(mac)
                        .type("BP7S");
                devices.add(builder.build());
            }
        }

        // Some type labels differ from the getter names. This list is reported as "KN-550BT", and
        // the next two as "KD-723" and "KD-926".
        if ((iHealthDevicesManager.getInstance().getBp550BTDevices()).size() > 0) {
            list = iHealthDevicesManager.getInstance().getBp550BTDevices();
            for (int i = 0; i < list.size(); i++) {
                mac = list.get(i);
                builder = new SemaTextModel.DeviceInfo.DeviceInfoBuilder();
                builder.mac(mac)
                        .type("KN-550BT");
                devices.add(builder.build());

            }
        }

        if ((iHealthDevicesManager.getInstance().getBp723Devices()).size() > 0) {
            list = iHealthDevicesManager.getInstance().getBp723Devices();
            for (int i = 0; i < list.size(); i++) {
                mac = list.get(i);
                builder = new SemaTextModel.DeviceInfo.DeviceInfoBuilder();
                builder.mac(mac)
                        .type("KD-723");
                devices.add(builder.build());

            }
        }

        if ((iHealthDevicesManager.getInstance().getBp926Devices()).size() > 0) {
            list = iHealthDevicesManager.getInstance().getBp926Devices();
            for (int i = 0; i < list.size(); i++) {
                mac = list.get(i);
                builder = new SemaTextModel.DeviceInfo.DeviceInfoBuilder();
                builder.mac(mac)
                        .type("KD-926");
                devices.add(builder.build());

            }
        }

        if ((iHealthDevicesManager.getInstance().getKd5811btDevices()).size() > 0) {
            list = iHealthDevicesManager.getInstance().getKd5811btDevices();
            for (int i = 0; i < list.size(); i++) {
                mac = list.get(i);
                builder = new SemaTextModel.DeviceInfo.DeviceInfoBuilder();
                builder.mac(mac)
                        .type("KD-5811BT");
                devices.add(builder.build());
            }
        }

        if ((iHealthDevicesManager.getInstance().getBp300CvDevices()).size() > 0) {
            list = iHealthDevicesManager.getInstance().getBp300CvDevices();
            for (int i = 0; i < list.size(); i++) {
                mac = list.get(i);
                builder = new SemaTextModel.DeviceInfo.DeviceInfoBuilder();
                builder.mac(mac)
                        .type("BP-300CV");
                devices.add(builder.build());
            }
        }

        if ((iHealthDevicesManager.getInstance().getBp300ClDevices()).size() > 0) {
            list = iHealthDevicesManager.getInstance().getBp300ClDevices();
            for (int i = 0; i < list.size(); i++) {
                mac = list.get(i);
                builder = new SemaTextModel.DeviceInfo.DeviceInfoBuilder();
                builder.mac(mac)
                        .type("BP-300CL");
                devices.add(builder.build());
            }
        }

        if ((iHealthDevicesManager.getInstance().getKn550LtDevices()).size() > 0) {
            list = iHealthDevicesManager.getInstance().getKn550LtDevices();
            for (int i = 0; i < list.size(); i++) {
                mac = list.get(i);
                builder = new SemaTextModel.DeviceInfo.DeviceInfoBuilder();
                builder.mac(mac)
                        .type("KN-550LT");
                devices.add(builder.build());
            }
        }

        if ((iHealthDevicesManager.getInstance().getHs2Devices()).size() > 0) {
            list = iHealthDevicesManager.getInstance().getHs2Devices();
            for (int i = 0; i < list.size(); i++) {
                mac = list.get(i);
                builder = new SemaTextModel.DeviceInfo.DeviceInfoBuilder();
                builder.mac(mac)
                        .type("HS2");
                devices.add(builder.build());
            }
        }

        if ((iHealthDevicesManager.getInstance().getHs3Devices()).size() > 0) {
            list = iHealthDevicesManager.getInstance().getHs3Devices();
            for (int i = 0; i < list.size(); i++) {
                mac = list.get(i);
                builder = new SemaTextModel.DeviceInfo.DeviceInfoBuilder();
                builder.mac(mac)
                        .type("HS3");
                devices.add(builder.build());
            }
        }

        if ((iHealthDevicesManager.getInstance().getHs4Devices()).size() > 0) {
            list = iHealthDevicesManager.getInstance().getHs4Devices();
            for (int i = 0; i < list.size(); i++) {
                mac = list.get(i);
                builder = new SemaTextModel.DeviceInfo.DeviceInfoBuilder();
                builder.mac(mac)
                        .type("HS4");
                devices.add(builder.build());
            }
        }

        if ((iHealthDevicesManager.getInstance().getHs4sDevices()).size() > 0) {
            list = iHealthDevicesManager.getInstance().getHs4sDevices();
            for (int i = 0; i < list.size(); i++) {
                mac = list.get(i);
                builder = new SemaTextModel.DeviceInfo.DeviceInfoBuilder();
                builder.mac(mac)
                        .type("HS4S");
                devices.add(builder.build());
            }
        }


        if ((iHealthDevicesManager.getInstance().getPo3Devices()).size() > 0) {
            list = iHealthDevicesManager.getInstance().getPo3Devices();
            for (int i = 0; i < list.size(); i++) {
                mac = list.get(i);
                builder = new SemaTextModel.DeviceInfo.DeviceInfoBuilder();
                builder.mac(mac)
                        .type("PO3");
                devices.add(builder.build());

            }
        }

        if ((iHealthDevicesManager.getInstance().getTS28BDevices()).size() > 0) {
            list = iHealthDevicesManager.getInstance().getTS28BDevices();
            for (int i = 0; i < list.size(); i++) {
                mac = list.get(i);
                builder = new SemaTextModel.DeviceInfo.DeviceInfoBuilder();
                builder.mac(mac)
                        .type("TS28B");
                devices.add(builder.build());

            }
        }

        // The last family, from getBTMDevices, is labelled "FDIR-V3".
        if ((iHealthDevicesManager.getInstance().getBTMDevices()).size() > 0) {
            list = iHealthDevicesManager.getInstance().getBTMDevices();
            for (int i = 0; i < list.size(); i++) {
                mac = list.get(i);
                builder = new SemaTextModel.DeviceInfo.DeviceInfoBuilder();
                builder.mac(mac)
                        .type("FDIR-V3");
                devices.add(builder.build());

            }
        }
        // The result is empty when every list is empty. Devices appear grouped by family in the
        // order of the checks above.
        return devices;
    }

    /**
     * Reads the versionName of the context's own package. It keeps the "0.0.0" default when the
     * package lookup throws NameNotFoundException.
     */
    private String getVersion() {
        String name = "0.0.0";
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            name =pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Reads the integer versionCode of the context's own package, or returns 0 when the package
     * lookup fails.
     */
    private int getVersionCode() {
        int code = 0;
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            code =pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Asks ActivityManager for a MemoryInfo snapshot and formats the available-memory byte count
     * as a readable size string.
     */
    private String getAvailMemory(Context context) {
        // 获取android当前可用内存大小

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        return(Formatter.formatFileSize(context, mi.availMem));// 将获取的内存大小规格化
    }

    /**
     * Reads the battery charge percentage only when SDK_INT is greater than LOLLIPOP, that is API
     * 22 and up. On API 21 and below it returns "NA". A capacity of 85 comes back as "85".
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String getBattery(Context context) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        int battery = -1;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            battery = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            return NONE;
        }
        return battery +"";
    }

    /**
     * 获取系统总内存,机身内存
     *
     * @param context 上下文
     * @return 系统总内存
     */
    private String getTotalMemory(Context context) {
        // Fills a new MemoryInfo in the same way as getAvailMemory, but formats totalMem, the
        // device's total memory.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return Formatter.formatFileSize(context, mi.totalMem);
    }

    /**
     * Returns the active network's type name, such as "WIFI". It returns "NA" when
     * ACCESS_NETWORK_STATE is not granted, when there is no active network, or when the lookup
     * throws.
     */
    private String getNetworkStatus(Context context) {
        int i = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);
        Log.v(TAG, "ACCESS_NETWORK_STATE = " + i);
        if (i != PackageManager.PERMISSION_GRANTED) return NONE;

        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService
                    (Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (null != networkInfo) {
                // 获取当前网络类型 如：WIFI
                return networkInfo.getTypeName();
            }
        } catch (Exception e) {
            return NONE;
        }

        return NONE;
    }

    /**
     * Returns the full toString of the current WifiInfo. It returns "NA" when ACCESS_WIFI_STATE is
     * denied, when the WifiManager call throws, or when there is no connection info. WifiManager
     * is taken from the application context.
     */
    private String getWifiInfo(Context context) {

        int i = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE);
        Log.v(TAG, "ACCESS_WIFI_STATE = " + i);
        if (i != PackageManager.PERMISSION_GRANTED) return NONE;


        WifiInfo wi = null;
        try {
            WifiManager wm= (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wi = wm.getConnectionInfo();
        } catch (Exception e) {
            return NONE;
        }

        if (null != wi) {
           return wi.toString();
        }
        return NONE;
    }



    /**
     * Opens the private counter file on every call. It needs context to be non-null, which the
     * add* methods check and which the public postMessage ensures before it reads counters.
     */
    private synchronized SharedPreferences getSp(){
        return context.getSharedPreferences(SP_CONNECT_TIMES_FILE,Context.MODE_PRIVATE);
    }

    private static final String SP_CONNECT_TIMES_FILE = "sp_connect_times_file";

    /**
     * Key suffixes: each is appended to mac+type to make one counter key per device and outcome.
     */
    private static final String SUCCESS_TIMES = "success_times";
    private static final String FAILED_TIMES = "failed_times";
    private static final String RETRY_TIMES = "retry_times";

    /**
     * Read, add one, write back. The method is synchronized so that concurrent increments on the
     * shared instance are not lost. apply updates the in-memory preferences at once and writes to
     * disk later, so the next read already sees the new value, for example 4 becomes 5.
     */
    public synchronized void addSuccessTime(String mac, String type) {
        if (context == null) return;
        SharedPreferences.Editor editor = getSp().edit();
        long success_times = getSp().getLong(mac+type+SUCCESS_TIMES, 0) + 1;
        editor.putLong(mac+type+SUCCESS_TIMES, success_times);
        editor.apply();
    }

    /**
     * Same read, increment and apply pattern as addSuccessTime, stored under the failed_times
     * suffix. It does nothing while no context has been set.
     */
    public synchronized void addFailedTime(String mac, String type) {
        if (context == null) return;
        SharedPreferences.Editor editor = getSp().edit();
        long failed_times = getSp().getLong(mac+type+FAILED_TIMES , 0) + 1;
        editor.putLong(mac+type+FAILED_TIMES, failed_times);
        editor.apply();
    }

    /**
     * Same pattern again for retries. These counts feed the rt field of the next report for the
     * same mac and type.
     */
    public synchronized void addRetryTime(String mac, String type) {
        if (context == null) return;
        SharedPreferences.Editor editor = getSp().edit();
        long retry_times = getSp().getLong(mac+type+RETRY_TIMES , 0) + 1;
        editor.putLong(mac+type+RETRY_TIMES, retry_times);
        editor.apply();
    }
}
