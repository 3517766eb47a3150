/*
 * Builds a diagnostic report from five sections (app, device, error, phone and SDK data) and turns
 * it into JSON. Each section class has its own nested builder that collects strings, and its
 * build() hands the builder to a constructor that copies every field. CloudReportBuilder then
 * gathers the five finished sections into one CloudReport. toJson nests each section's JSON object
 * under a single "info" key. toString instead stores each section's JSON text as a string value.
 * Every serializer prints a JSONException and still returns what it has built so far.
 */
package com.ellelor.communication.cloud.tools;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudReport implements Serializable {

    private AppInfo appInfo;
    private DeviceInfo deviceInfo;
    private ErrorInfo errorInfo;
    private PhoneInfo2 phoneInfo;
    private SdkInfo sdkInfo;

    /**
     * Copies the five section references as they are. A section never set on the builder stays
     * null, so all five setters must be called before toString or toJson, because both methods
     * dereference every section.
     */
    public CloudReport(CloudReportBuilder builder) {
        this.appInfo = builder.appInfo;
        this.deviceInfo = builder.deviceInfo;
        this.errorInfo = builder.errorInfo;
        this.phoneInfo = builder.phoneInfo;
        this.sdkInfo = builder.sdkInfo;
    }

    /**
     * Each value is the section's JSON text stored as a string, not a nested object, so the result
     * reads {"app_info":"{\"v_code\":...}",...}. Unlike toJson, there is no "info" wrapper, and
     * consumers must parse each value a second time.
     */
    @Override
    public String toString() {
        JSONObject cloudReport = new JSONObject();
        try {
            cloudReport.put("app_info", appInfo.toString());
            cloudReport.put("device_info", deviceInfo.toString());
            cloudReport.put("error_info", errorInfo.toString());
            cloudReport.put("phone_info", phoneInfo.toString());
            cloudReport.put("sdk_info", sdkInfo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cloudReport.toString();
    }

    /**
     * Produces
     * {"info":{"app_info":{...},"device_info":{...},"error_info":{...},"phone_info":{...},"sdk_info":{...}}},
     * with real nested objects. The wrapper is filled only at the last step, so a JSONException on
     * any section leaves the returned object as {} rather than partly filled.
     */
    public JSONObject toJson(){
        JSONObject cloud = new JSONObject();
        JSONObject info = new JSONObject();
        try {
            cloud.put("app_info", appInfo.toJson());
            cloud.put("device_info", deviceInfo.toJson());
            cloud.put("error_info", errorInfo.toJson());
            cloud.put("phone_info", phoneInfo.toJson());
            cloud.put("sdk_info", sdkInfo.toJson());
            info.put("info",cloud);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Collects finished section objects. Each setter returns the builder so calls can be chained,
     * and the CloudReport constructor reads these private fields directly, which the nested class
     * allows.
     */
    static class CloudReportBuilder {

        private AppInfo appInfo;
        private DeviceInfo deviceInfo;
        private ErrorInfo errorInfo;
        private PhoneInfo2 phoneInfo;
        private SdkInfo sdkInfo;

        public CloudReportBuilder setAppInfo(AppInfo app_info) {
            this.appInfo = app_info;
            return this;
        }

        public CloudReportBuilder setDeviceInfo(DeviceInfo device_info) {
            this.deviceInfo = device_info;
            return this;
        }

        public CloudReportBuilder setErrorInfo(ErrorInfo error_info) {
            this.errorInfo = error_info;
            return this;
        }

        public CloudReportBuilder setPhoneInfo(PhoneInfo2 phone_info) {
            this.phoneInfo = phone_info;
            return this;
        }

        public CloudReportBuilder setSdkInfo(SdkInfo sdk_info) {
            this.sdkInfo = sdk_info;
            return this;
        }

        /**
         * Can be called more than once. Each call makes a new report that shares the same section
         * objects.
         */
        public CloudReport build() {
            return new CloudReport(this);
        }
    }


    /**
     * Holds the application identity. Its fields are written under the short keys v_code, v_name
     * and app_id. The version code is kept as a string, so it is emitted as a quoted JSON value
     * rather than a number.
     */
    public static class AppInfo implements Serializable {

        private String appId;
        private String versionCode;
        private String versionName;

        public AppInfo(AppInfoBuilder builder) {
            this.appId = builder.appId;
            this.versionCode = builder.versionCode;
            this.versionName = builder.versionName;
        }

        /**
         * Writes the same three keys as toJson. org.json drops a key whose value is null, so an
         * unset field is left out of the output rather than written as null.
         */
        @Override
        public String toString() {
            JSONObject appInfo = new JSONObject();
            try {
                appInfo.put("v_code", versionCode);
                appInfo.put("v_name", versionName);
                appInfo.put("app_id", appId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return appInfo.toString();
        }

        public JSONObject toJson(){
            JSONObject appInfo = new JSONObject();
            try {
                appInfo.put("v_code", versionCode);
                appInfo.put("v_name", versionName);
                appInfo.put("app_id", appId);
            }catch (JSONException e){
                e.printStackTrace();
            }
            return appInfo;
        }

        /**
         * Nothing is validated or defaulted here. A field that is never set reaches AppInfo as
         * null.
         */
        static class AppInfoBuilder {

            private String appId;
            private String versionCode;
            private String versionName;

            public AppInfoBuilder setVersionCode(String v_code) {
                this.versionCode = v_code;
                return this;
            }

            public AppInfoBuilder setAppId(String app_id) {
                this.appId = app_id;
                return this;
            }

            public AppInfoBuilder setVersionName(String v_name) {
                this.versionName = v_name;
                return this;
            }

            public AppInfo build() {
                return new AppInfo(this);
            }
        }
    }


    /**
     * Carries the device type, MAC and three time values, all as plain strings. They are written
     * under "st", "ft" and "rt" exactly as supplied, with no parsing or formatting of the times.
     */
    public static class DeviceInfo implements Serializable {

        private String type;
        private String mac;
        private String startTime;
        private String finishTime;
        private String reportTime;

        public DeviceInfo(DeviceInfoBuilder builder) {
            this.type = builder.type;
            this.mac = builder.mac;
            this.startTime = builder.startTime;
            this.finishTime = builder.finishTime;
            this.reportTime = builder.reportTime;
        }

        /**
         * A DeviceInfo whose mac alone was set serializes as {"mac":"..."}, because the four null
         * fields are omitted by org.json.
         */
        @Override
        public String toString() {
            JSONObject deviceInfo = new JSONObject();
            try {
                deviceInfo.put("mac", mac);
                deviceInfo.put("type", type);
                deviceInfo.put("st", startTime);
                deviceInfo.put("ft", finishTime);
                deviceInfo.put("rt", reportTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return deviceInfo.toString();
        }

        /**
         * SdkInfo also calls this to build each element of its device array, so any key change
         * here changes both device_info and connceted_devices.
         */
        public JSONObject toJson(){
            JSONObject deviceInfo = new JSONObject();
            try {
                deviceInfo.put("mac", mac);
                deviceInfo.put("type", type);
                deviceInfo.put("st", startTime);
                deviceInfo.put("ft", finishTime);
                deviceInfo.put("rt", reportTime);
            }catch (JSONException e){
                e.printStackTrace();
            }
            return deviceInfo;
        }

        /**
         * The setter names map to the short keys: setStartTime to st, setFinishTime to ft and
         * setReportTime to rt.
         */
        static class DeviceInfoBuilder {

            private String type;
            private String mac;
            private String startTime;
            private String finishTime;
            private String reportTime;

            public DeviceInfoBuilder setType(String type) {
                this.type = type;
                return this;
            }

            public DeviceInfoBuilder setMac(String mac) {
                this.mac = mac;
                return this;
            }

            public DeviceInfoBuilder setStartTime(String st) {
                this.startTime = st;
                return this;
            }

            public DeviceInfoBuilder setFinishTime(String ft) {
                this.finishTime = ft;
                return this;
            }

            public DeviceInfoBuilder setReportTime(String rt) {
                this.reportTime = rt;
                return this;
            }

            public DeviceInfo build() {
                return new DeviceInfo(this);
            }
        }
    }


    /**
     * Describes one error through a key path, a message and an id. They are written under
     * key_path, e_msg and e_id, and each stays a string with no check for an empty value.
     */
    public static class ErrorInfo implements Serializable {

        private String keyPath;
        private String errorMsg;
        private String errorId;

        public ErrorInfo(ErrorInfoBuilder builder) {
            this.keyPath = builder.keyPath;
            this.errorMsg = builder.errorMsg;
            this.errorId = builder.errorId;
        }

        /**
         * Produces the same keys as toJson but returns the text form, which CloudReport.toString
         * embeds as a string value.
         */
        @Override
        public String toString() {
            JSONObject errorInfo = new JSONObject();
            try {
                errorInfo.put("key_path", keyPath);
                errorInfo.put("e_msg", errorMsg);
                errorInfo.put("e_id", errorId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return errorInfo.toString();
        }

        public JSONObject toJson(){
            JSONObject errorInfo = new JSONObject();
            try {
                errorInfo.put("key_path", keyPath);
                errorInfo.put("e_msg", errorMsg);
                errorInfo.put("e_id", errorId);
            }catch (JSONException e){
                e.printStackTrace();
            }
            return errorInfo;
        }

        /**
         * Each setter overwrites any earlier value, so only the last call per field takes effect.
         */
        static class ErrorInfoBuilder {

            private String keyPath;
            private String errorMsg;
            private String errorId;

            public ErrorInfoBuilder setKeyPath(String key_path) {
                this.keyPath = key_path;
                return this;
            }

            public ErrorInfoBuilder setErrorMsg(String e_msg) {
                this.errorMsg = e_msg;
                return this;
            }

            public ErrorInfoBuilder setErrorId(String e_id) {
                this.errorId = e_id;
                return this;
            }

            public ErrorInfo build() {
                return new ErrorInfo(this);
            }

        }
    }

    /**
     * Holds nine phone attributes as strings. Two keys differ from the field names: language is
     * written as "lan" and ram as "a_ram"; the rest keep their snake-case names.
     */
    public static class PhoneInfo2 implements Serializable {

        private String osVer;
        private String model;
        private String uuid;
        private String nation;
        private String language;
        private String battery;
        private String netStatus;
        private String wifi;
        private String ram;

        /**
         * Assigns ram before netStatus and wifi, which differs from the declaration order. Order
         * has no effect here, because each field is copied independently.
         */
        public PhoneInfo2(PhoneInfoBuilder builder) {
            this.osVer = builder.osVer;
            this.model = builder.model;
            this.uuid = builder.uuid;
            this.nation = builder.nation;
            this.language = builder.language;
            this.battery = builder.battery;
            this.ram = builder.ram;
            this.netStatus = builder.netStatus;
            this.wifi = builder.wifi;
        }

        /**
         * Key order in the output is not guaranteed, because JSONObject does not keep insertion
         * order.
         */
        @Override
        public String toString() {
            JSONObject phoneInfo = new JSONObject();
            try {
                phoneInfo.put("os_ver", osVer);
                phoneInfo.put("model", model);
                phoneInfo.put("uuid", uuid);
                phoneInfo.put("nation", nation);
                phoneInfo.put("lan", language);
                phoneInfo.put("battery", battery);
                phoneInfo.put("a_ram", ram);
                phoneInfo.put("net_status", netStatus);
                phoneInfo.put("wifi", wifi);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return phoneInfo.toString();
        }

        public JSONObject toJson(){
            JSONObject phoneInfo = new JSONObject();
            try {
                phoneInfo.put("os_ver", osVer);
                phoneInfo.put("model", model);
                phoneInfo.put("uuid", uuid);
                phoneInfo.put("nation", nation);
                phoneInfo.put("lan", language);
                phoneInfo.put("battery", battery);
                phoneInfo.put("a_ram", ram);
                phoneInfo.put("net_status", netStatus);
                phoneInfo.put("wifi", wifi);
            }catch (JSONException e){
                e.printStackTrace();
            }
            return phoneInfo;
        }

        /**
         * Built by PhoneInfo2's constructor reading these fields. A value left unset is dropped
         * from the JSON rather than sent as an empty string.
         */
        static class PhoneInfoBuilder {

            private String osVer;
            private String model;
            private String uuid;
            private String nation;
            private String language;
            private String battery;
            private String netStatus;
            private String wifi;
            private String ram;

            public PhoneInfoBuilder setOsVer(String os_ver) {
                this.osVer = os_ver;
                return this;
            }

            public PhoneInfoBuilder setModel(String model) {
                this.model = model;
                return this;
            }

            public PhoneInfoBuilder setUuid(String uuid) {
                this.uuid = uuid;
                return this;
            }

            public PhoneInfoBuilder setNation(String nation) {
                this.nation = nation;
                return this;
            }

            public PhoneInfoBuilder setLanguage(String lan) {
                this.language = lan;
                return this;
            }

            public PhoneInfoBuilder setBattery(String battery) {
                this.battery = battery;
                return this;
            }

            public PhoneInfoBuilder setRam(String a_ram) {
                this.ram = a_ram;
                return this;
            }

            public PhoneInfoBuilder setNetStatus(String net_status) {
                this.netStatus = net_status;
                return this;
            }

            public PhoneInfoBuilder setWifi(String wifi) {
                this.wifi = wifi;
                return this;
            }

            public PhoneInfo2 build() {
                return new PhoneInfo2(this);
            }

        }
    }


    /**
     * Holds the SDK version and a raw List of connected devices. Every element must be a
     * DeviceInfo, because both serializers cast each element to DeviceInfo.
     */
    public static class SdkInfo implements Serializable {

        private String sdkVer;
        private List devices;

        public SdkInfo(SdkInfoBuilder builder) {
            this.sdkVer = builder.sdkVer;
            // The list reference is shared with the builder, not copied. Adding to the caller's
            // list after build() therefore changes what later serialization emits.
            this.devices = builder.devices;
        }

        /**
         * Unlike CloudReport.toString, this nests each device as a real JSON object inside the
         * array, because it calls DeviceInfo.toJson rather than DeviceInfo.toString.
         */
        @Override
        public String toString() {
            JSONObject sdkInfo = new JSONObject();
            try {
                sdkInfo.put("sdk_ver", sdkVer);
                JSONArray jsonArray = new JSONArray();
                // A null list still yields the key with an empty array, for example
                // {"sdk_ver":"x","connceted_devices":[]}, so readers can rely on the array being
                // present.
                if (devices != null) {
                    for (Object device : devices) {
                        // A non-DeviceInfo element throws ClassCastException, which is not a
                        // JSONException, so the catch below does not handle it and it reaches the
                        // caller.
                        jsonArray.put(((DeviceInfo) device).toJson());
                    }
                }
                sdkInfo.put("connceted_devices", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return sdkInfo.toString();
        }

        /**
         * Same steps as toString, but returns the object so that CloudReport.toJson can nest it
         * under "sdk_info".
         */
        public JSONObject toJson(){
            JSONObject sdkInfo = new JSONObject();
            try {
                sdkInfo.put("sdk_ver", sdkVer);
                JSONArray jsonArray = new JSONArray();
                if (devices != null) {
                    for (Object device : devices) {
                        jsonArray.put(((DeviceInfo) device).toJson());
                    }
                }
                // The key string must stay spelled exactly as in toString, so that both forms of
                // the report use the same field name.
                sdkInfo.put("connceted_devices", jsonArray);
            }catch (JSONException e){
                e.printStackTrace();
            }
            return sdkInfo;
        }

        /**
         * The device list uses the raw List type, so nothing at compile time stops non-DeviceInfo
         * elements from being added.
         */
        static class SdkInfoBuilder {

            private String sdkVer;
            private List devices;

            public SdkInfoBuilder setSdkVer(String sdk_ver) {
                this.sdkVer = sdk_ver;
                return this;
            }

            /**
             * Stores the caller's list as given. A null list is allowed, and it serializes as an
             * empty array.
             */
            public SdkInfoBuilder setDevices(List connceted_devices) {
                this.devices = connceted_devices;
                return this;
            }

            public SdkInfo build() {
                return new SdkInfo(this);
            }

        }
    }


}
