/*
 * Builds an error report from the app's package data, the phone's state, the known health-device
 * MACs and per-device connection counters, then posts it as JSON over HTTPS on a pooled background
 * thread. One shared instance is reached through getInstance(). init must receive a non-null
 * Context, and setEnabled(true) must be called, before reportError sends anything. The increase
 * methods keep per-MAC-and-type counters in SharedPreferences, and reportError reads those
 * counters back into the report's device section. Each post runs as a PostTask on the cached pool,
 * so a caller of reportError never waits on the network.
 */
package com.ellelor.communication.cloud.tools;

import android.Manifest;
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

import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

public class SemaTextReporter {

    /**
     * Created only by init; until then it stays null and submit drops every report without sending
     * it.
     */
    private ExecutorService executor;

    /**
     * Null until init gets a non-null Context; reportError and every increase method return early
     * while it is null.
     */
    private Context context = null;

    /**
     * When set, this is sent as the app id instead of the Context's own package name.
     */
    private String packageName ;

    /**
     * Off by default, so reportError does nothing until setEnabled(true) is called.
     */
    private boolean enabled = false;

    /**
     * Walks every device list held by the iHealthDevicesManager singleton and tags each MAC with a
     * fixed type label, appending in the order of the blocks below. For example, two AM3 MACs and
     * one HS2 MAC give three entries, with the AM3 entries first. The list is raw and holds
     * CloudReport.DeviceInfo objects; with no known devices it comes back empty, never null.
     */
    private List getDevices() {
        List mDevices = new ArrayList();

        if(iHealthDevicesManager.getInstance().getABPMDevices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getABPMDevices() ){
                // The label is the type string sent in the report, so changing it changes what the
                // receiver sees for these MACs.
                CloudReport.DeviceInfo info = new CloudReport.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("ABP100").build();
                mDevices.add(info);
            }
        }

        if(iHealthDevicesManager.getInstance().getAm3Devices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getAm3Devices() ){
                CloudReport.DeviceInfo info = new CloudReport.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("AM3").build();
                mDevices.add(info);
            }
        }
        if(iHealthDevicesManager.getInstance().getAm3sDevices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getAm3sDevices() ){
                CloudReport.DeviceInfo info = new CloudReport.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("AM3S").build();
                mDevices.add(info);
            }
        }
        if(iHealthDevicesManager.getInstance().getAm4Devices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getAm4Devices() ){
                CloudReport.DeviceInfo info = new CloudReport.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("AM4").build();
                mDevices.add(info);
            }
        }
        if(iHealthDevicesManager.getInstance().getBg5Devices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getBg5Devices() ){
                CloudReport.DeviceInfo info = new CloudReport.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("BG5").build();
                mDevices.add(info);
            }
        }
        if(iHealthDevicesManager.getInstance().getBg5sDevices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getBg5sDevices() ){
                CloudReport.DeviceInfo info = new CloudReport.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("BG5S").build();
                mDevices.add(info);
            }
        }
        if(iHealthDevicesManager.getInstance().getBp3lDevices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getBp3lDevices() ){
                CloudReport.DeviceInfo info = new CloudReport.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("BP3L").build();
                mDevices.add(info);
            }
        }
        if(iHealthDevicesManager.getInstance().getBp5Devices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getBp5Devices() ){
                CloudReport.DeviceInfo info = new CloudReport.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("BP5").build();
                mDevices.add(info);
            }
        }
        if(iHealthDevicesManager.getInstance().getBp5sDevices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getBp5sDevices() ){
                CloudReport.DeviceInfo info = new CloudReport.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("BP5S").build();
                mDevices.add(info);
            }
        }
        if(iHealthDevicesManager.getInstance().getBp7Devices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getBp7Devices() ){
                CloudReport.DeviceInfo info = new CloudReport.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("BP7").build();
                mDevices.add(info);
            }
        }
        if(iHealthDevicesManager.getInstance().getBp7sDevices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getBp7sDevices() ){
                CloudReport.DeviceInfo info = new CloudReport.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("BP7S").build();
                mDevices.add(info);
            }
        }
        if(iHealthDevicesManager.getInstance().getBp550BTDevices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getBp550BTDevices() ){
                CloudReport.DeviceInfo info = new CloudReport.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("KN-550BT").build();
                mDevices.add(info);
            }
        }
        if(iHealthDevicesManager.getInstance().getBp723Devices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getBp723Devices() ){
                CloudReport.DeviceInfo info = new CloudReport.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("KD-723").build();
                mDevices.add(info);
            }
        }
        if(iHealthDevicesManager.getInstance().getBp926Devices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getBp926Devices() ){
                CloudReport.DeviceInfo info = new CloudReport.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("KD-926").build();
                mDevices.add(info);
            }
        }
        if(iHealthDevicesManager.getInstance().getKd5811btDevices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getKd5811btDevices() ){
                CloudReport.DeviceInfo info = new CloudReport.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("KD-5811BT").build();
                mDevices.add(info);
            }
        }
        if(iHealthDevicesManager.getInstance().getBp300CvDevices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getBp300CvDevices() ){
                CloudReport.DeviceInfo info = new CloudReport.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("BP-300CV").build();
                mDevices.add(info);
            }
        }
        if(iHealthDevicesManager.getInstance().getBp300ClDevices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getBp300ClDevices() ){
                CloudReport.DeviceInfo info = new CloudReport.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("BP-300CL").build();
                mDevices.add(info);
            }
        }
        if(iHealthDevicesManager.getInstance().getKn550LtDevices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getKn550LtDevices() ){
                CloudReport.DeviceInfo info = new CloudReport.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("KN-550LT").build();
                mDevices.add(info);
            }
        }
        if(iHealthDevicesManager.getInstance().getHs2Devices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getHs2Devices() ){
                CloudReport.DeviceInfo info = new CloudReport.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("HS2").build();
                mDevices.add(info);
            }
        }
        if(iHealthDevicesManager.getInstance().getHs3Devices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getHs3Devices() ){
                CloudReport.DeviceInfo info = new CloudReport.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("HS3").build();
                mDevices.add(info);
            }
        }
        if(iHealthDevicesManager.getInstance().getHs4Devices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getHs4Devices() ){
                CloudReport.DeviceInfo info = new CloudReport.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("HS4").build();
                mDevices.add(info);
            }
        }
        if(iHealthDevicesManager.getInstance().getHs4sDevices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getHs4sDevices() ){
                CloudReport.DeviceInfo info = new CloudReport.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("HS4S").build();
                mDevices.add(info);
            }
        }
        if(iHealthDevicesManager.getInstance().getPo3Devices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getPo3Devices() ){
                CloudReport.DeviceInfo info = new CloudReport.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("PO3").build();
                mDevices.add(info);
            }
        }
        if(iHealthDevicesManager.getInstance().getTS28BDevices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getTS28BDevices() ){
                CloudReport.DeviceInfo info = new CloudReport.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("TS28B").build();
                mDevices.add(info);
            }
        }
        if(iHealthDevicesManager.getInstance().getBTMDevices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getBTMDevices() ){
                CloudReport.DeviceInfo info = new CloudReport.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("FDIR-V3").build();
                mDevices.add(info);
            }
        }

        return mDevices;
    }

    private String getVersionName() {
        // Falls back to "0.0.0" only when the package lookup fails. This method dereferences
        // context, so it must run after init, which reportError's null check ensures.
        String versionName = "0.0.0";
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
    private int getVersionCode() {
        // Falls back to 0 when the package lookup fails. The caller turns the result into a String
        // for the report.
        int versionCode = 0;
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
            return versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    /**
     * Returns the available RAM as a human-readable size string from Formatter, so both the units
     * and the number format follow the device locale.
     */
    private String getAvailMemory(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        String availableMemory = Formatter.formatFileSize(context, mi.availMem);
        return availableMemory;
    }
    private String getBatteryCapacity(Context context) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // The capacity property is read only above Lollipop; on Lollipop and earlier the report
        // carries "NA" instead of a percentage.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            int battery = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            return "" + battery;
        }
        return "NA";
    }
    /**
     * Same lookup as getAvailMemory but formats totalMem, the device's total RAM.
     */
    private String getTotalMemory(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        String availableMemory = Formatter.formatFileSize(context, mi.totalMem);
        return availableMemory;
    }
    /**
     * Returns the active network's type name, or "NA" in three cases: the ACCESS_NETWORK_STATE
     * permission is missing, the lookup throws, or no network is active.
     */
    private String getNetworkType(Context context) {
        int hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);
        Log.v("SemaTextHttpsPost", "ACCESS_NETWORK_STATE = " + hasPermission);

        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            return "NA";
        }
        NetworkInfo info = null;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            info = connectivityManager.getActiveNetworkInfo();
        } catch (Exception e) {
            return "NA";
        }
        if (info != null) {
            return info.getTypeName();
        }
        return "NA";
    }
    /**
     * Returns the full toString() of the current WifiInfo, or "NA" when ACCESS_WIFI_STATE is not
     * granted, the lookup throws, or no info comes back.
     */
    private String getWifiInfo(Context context) {
        int hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE);
        Log.v("SemaTextHttpsPost", "ACCESS_WIFI_STATE = " + hasPermission);

        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            return "NA";
        }
        WifiInfo wifiInfo = null;
        try {
            // WifiManager is fetched from the application context rather than from the Context
            // that was passed in.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiInfo = wifiManager.getConnectionInfo();
        } catch (Exception e) {
            return "NA";
        }

        if (wifiInfo != null) {
            return wifiInfo.toString();
        }
        return "NA";
    }

    /**
     * The JVM initialises this holder once, on first access from getInstance, so every caller gets
     * the same reporter without explicit locking.
     */
    private static abstract class InstanceHolder {
        static final SemaTextReporter INSTANCE = new SemaTextReporter();
    }


    public static SemaTextReporter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * A null argument is ignored and the previous state is kept. Each non-null call replaces the
     * context and creates a new cached thread pool for later posts.
     */
    public void init(Context paramContext) {
        if (paramContext != null) {
            this.context = paramContext;
            this.executor = Executors.newCachedThreadPool();
        }
    }

    public void setEnabled(boolean enable){

        this.enabled = enable;

    }
    /**
     * Overrides the app id used in later reports; passing null restores the fallback to the
     * Context's package name.
     */
    public void setPackage2(String paramPackage) {
        this.packageName = paramPackage;
        Log.i("SemaTextHttpsPost","SemaTextHttpsPost setPackage() " + paramPackage);
    }
    /**
     * Checks three guards in order: the enabled flag, a non-null context, and the INTERNET
     * permission. If any fails it returns silently. Otherwise it fills the report's app, phone,
     * SDK, error and device sections and hands the result to submit.
     */
    public void reportError(String paramMac, String paramType, String paramErrorId, String paramErrorMsg, String paramKeyPath) {
        if( this.enabled == false)
            return;

        if (this.context == null) {
            Log.v("SemaTextHttpsPost","invalid context");
            return;
        }

        int hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET);
        Log.v("SemaTextHttpsPost", "INTERNET = " + hasPermission);
        if (hasPermission != PackageManager.PERMISSION_GRANTED)
            return;

        CloudReport.CloudReportBuilder builder = new CloudReport.CloudReportBuilder();
        CloudReport.AppInfo.AppInfoBuilder appBuilder = new CloudReport.AppInfo.AppInfoBuilder();
        String appId = packageName;
        if( appId == null)
            appId = context.getPackageName();
        // The version code is turned into a String by concatenating it with "".
        builder.setAppInfo(appBuilder.setAppId(appId).setVersionCode(getVersionCode() + "").setVersionName(getVersionName()).build());

        CloudReport.PhoneInfo2.PhoneInfoBuilder phoneInfoBuilder = new CloudReport.PhoneInfo2.PhoneInfoBuilder();
        // DeviceUuid is built fresh on each report from the current context.
        builder.setPhoneInfo(phoneInfoBuilder.setUuid(new DeviceUuid(context).build())
                .setModel(Build.MODEL)
                .setOsVer(Build.VERSION.RELEASE)
                .setNation(Locale.getDefault().getCountry())
                .setLanguage(Locale.getDefault().getLanguage())
                .setRam(getAvailMemory(context) + "|" + getTotalMemory(context))
                .setBattery(getBatteryCapacity(context))
                .setNetStatus(getNetworkType(context))
                .setWifi(getWifiInfo(context))
                .build());

        CloudReport.SdkInfo.SdkInfoBuilder sdkBuilder = new CloudReport.SdkInfo.SdkInfoBuilder();
        // The device list covers every MAC the manager currently knows, not only the one named in
        // this error.
        builder.setSdkInfo(sdkBuilder.setSdkVer("ASDK_2.14.1").setDevices(getDevices()).build());

        CloudReport.ErrorInfo.ErrorInfoBuilder errorInfoBuilder = new CloudReport.ErrorInfo.ErrorInfoBuilder();
        builder.setErrorInfo(errorInfoBuilder.setErrorId(paramErrorId).setErrorMsg(paramErrorMsg).setKeyPath(paramKeyPath).build());

        CloudReport.DeviceInfo.DeviceInfoBuilder deviceInfoBuilder = new CloudReport.DeviceInfo.DeviceInfoBuilder();

        // The three counters come from keys made by joining MAC, type and suffix. For MAC "AA:BB"
        // and type "BP5", the success key is "AA:BBBP5success_times". Keys that were never
        // incremented read as 0, so each value sent is at least "0".
        builder.setDeviceInfo(deviceInfoBuilder.setMac(paramMac).setType(paramType)
                .setStartTime( getPreferences().getLong(paramMac + paramType + "success_times",0) + "")
                .setFinishTime( getPreferences().getLong(paramMac + paramType + "failed_times",0) + "")
                .setReportTime( getPreferences().getLong(paramMac + paramType + "retry_times",0) + "")
                .build());
        // build() is called once for this log line and once more for submit, so the report that is
        // logged and the one that is posted are separate objects.
        Log.i("SemaTextHttpsPost","SemaTextHttpsPost postMessage()  " + builder.build().toString());
        submit(builder.build());

    }
    /**
     * Wraps the report in a PostTask and queues it on the pool. Without init there is no executor,
     * and the report is discarded without any log.
     */
    private void submit(CloudReport message) {
        PostTask task = new PostTask();
        task.setMessage(message);
        if (this.executor != null) {
            executor.execute(task);
        }
    }

    // Posts one report as JSON to the log receiver; the response body is read and discarded.
    private class PostTask extends Thread {
        /**
         * Set once by setMessage before the task is queued; run returns early if it is still null.
         */
        private CloudReport message;

        private PostTask() {
        }

        /**
         * Must be called before the task reaches the executor, because run reads message on the
         * pool thread.
         */
        public void setMessage(CloudReport message) {
            this.message = message;
        }

        /**
         * Runs on a pool thread, because PostTask is passed to the executor as a Runnable and is
         * never started as its own thread.
         */
        @Override
        public void run() {
            if (message == null) {
                Log.v("SemaTextHttpsPost","message is null");
                return;
            }

            HttpURLConnection connection = null;
            OutputStream os = null;
            InputStream is = null;
            ByteArrayOutputStream writer = null;
            // 60 * 1000 gives 60000 ms, so both the connect and read limits are one minute.
            int Timeout = 60 * 1000;
            int TIMEOUT = 60 * 1000;
            try {
                String paramsString = message.toJson().toString();;
                // The payload is encoded with the platform default charset. Content-Length is
                // taken from the byte count, not the character count, so multibyte text is
                // measured correctly.
                byte[] data = paramsString.getBytes();
                int contentLength = data.length;
                Log.d("SemaTextHttpsPost",message.toJson().toString() + "\n" + " message length = " + contentLength);

                URL url = null;
                url = new URL("https://logsene-receiver.sematext.com/YOUR_LOGSENE_TOKEN/android_sdk/");
                // The cast means the connection must be HTTPS; the https URL satisfies this.
                connection = (HttpsURLConnection) url.openConnection();
                connection.setConnectTimeout(Timeout);
                connection.setReadTimeout(TIMEOUT);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The header is set before getOutputStream, since request properties can no longer
                // change once the body stream has been opened.
                connection.setRequestProperty("Content-Length", String.valueOf(data.length));

                // The body must be fully written and flushed before getInputStream, which sends
                // the request and waits for the reply.
                os = connection.getOutputStream();
                os.write(data);
                os.flush();

                is = connection.getInputStream();
                writer = new ByteArrayOutputStream();
                byte[] sbuf = new byte[1024];
                int byteRead;
                // Reads the response in 1024-byte chunks until end of stream; the collected bytes
                // are not used afterwards.
                while ((byteRead = is.read(sbuf)) != -1) {
                    writer.write(sbuf, 0, byteRead);
                }
                writer.close();
                writer.toByteArray();
                Log.v("SemaTextHttpsPost","start postThread " + "----ok----- ");

            } catch (Exception e) {
            } finally {
                // Both streams are closed inside one try, so if closing os throws an IOException,
                // is is left unclosed.
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // disconnect sits outside that try, so it runs even when closing a stream fails.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * All counters live in one app-private preferences file. The method is synchronized and
     * dereferences context, so callers check context first.
     */
    private synchronized SharedPreferences getPreferences() {
        return context.getSharedPreferences("sp_connect_times_file", Context.MODE_PRIVATE);
    }
    /**
     * Adds one to the success counter for this MAC and type, so a stored 4 becomes 5. The method
     * is synchronized on the reporter, so concurrent calls through these methods cannot lose an
     * update between the read and the write.
     */
    public synchronized void increaseSuccessTimes(String paramMac, String paramType) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = getPreferences().edit();
        long value = getPreferences().getLong(paramMac + paramType + "success_times",0);
        editor.putLong(paramMac+paramType+"success_times", ++value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next read sees the new value straight away.
        editor.apply();
    }
    /**
     * Same read-increment-write as increaseSuccessTimes, applied to the "failed_times" key for
     * this MAC and type.
     */
    public synchronized void increaseFailedTimes(String paramMac, String paramType) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = getPreferences().edit();
        long value = getPreferences().getLong(paramMac + paramType + "failed_times",0);
        editor.putLong(paramMac+paramType+"failed_times", ++value);
        editor.apply();
    }
    /**
     * Same read-increment-write, applied to the "retry_times" key; reportError reads it back for
     * the device section.
     */
    public synchronized void increaseRetryTimes(String paramMac, String paramType) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = getPreferences().edit();
        long value = getPreferences().getLong(paramMac + paramType + "retry_times",0);
        editor.putLong(paramMac+paramType+"retry_times", ++value);
        editor.apply();

    }
}
