package com.ellelor.communication.base.ble;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The GATT UUIDs of each device family, picked by the services a connected device offers.
 */
public class BleConfig {

    /**
     * Lower case on purpose: getUuidString compares these strings with UUID.toString output, which
     * is lower case, so an upper-case hex digit here would never match.
     */
    private static final String BASE_UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb";

    /**
     * Private services, as the scan recognises them (ManagerBtleCallback.onScanResult and
     * DeviceTypeEnum.getBLEType). They are looked for before the standard ones, so a device that
     * offers both is driven through its private service.
     */
    private static final String[] PRIVATE_SERVICES = {
            "636f6d2e-6a69-7561-6e2e-425753563031", // HS4, HS4S
            "636f6d2e-6a69-7561-6e2e-425042563130", // ABPM
            "636f6d2e-6a69-7561-6e2e-504f56313100", // PO3
            "636f6d2e-6a69-7561-6e2e-414d56313000", // AM3
            "636f6d2e-6a69-7561-6e2e-414d56313100", // AM3S
            "636f6d2e-6a69-7561-6e2e-414d56313200", // AM4
            "636f6d2e-6a69-7561-6e2e-425056323400", // BP3L, BP5S
            "636f6d2e-6a69-7561-6e2e-425041563130", // KD-926, KD-723, KN-550BT, BP7S
            "636f6d2e-6a69-7561-6e2e-425041563231", // KN-550BT
            "636f6d2e-6a69-7561-6e2e-425056333000", // KD-723
            "636f6d2e-6a69-7561-6e2e-425056323500", // BP5S
            "636f6d2e-6a69-7561-6e2e-424756343300", // BG1S
            "636f6d2e-6a69-7561-6e2e-424756343400", // BG1A
            "636f6d2e-6a69-7561-6e2e-454347563130", // ECG3
            "636f6d2e-6a69-7561-6e2e-424756343200", // BG5 / BG5S
            "636f6d2e-6a69-7561-6e2e-646576000000",
            "7777772e-6a69-7561-6e2e-424756343200",
            "6a697561-6e2e-636f-6d2e-424756343200",
            "636f6d2e-6a69-7561-6e2e-424755343200",
            "6f6d2e6a-6975-616e-2e42-475634323000",
            "636f6d2e-6a69-7561-6e2e-424756323000",
            "636f6d2e-6a69-7561-6e2e-424756343000",
            "636f6d2e-6a69-7561-6e2e-626776343200",
            "636f6d2c-6a69-7561-6e2e-424756343200",
            "636f6d6a-6975-616e-2e42-475634323000",
            "636f6d2e-6a69-7561-6e2e-425753563032", // HS2
            "636f6d2e-6a69-7561-6e2e-424653563232", // HS2S
            "636f6d2e-6a69-7561-6e2e-485332533032", // HS2S Pro
            "636f6d2e-6a69-7561-6e2e-424c45303100", // FDIR-V3
            "636f6d2e-6a69-7561-6e2e-505433534254", // PT3SBT
            "636f6d2e-6a69-7561-6e2e-504f31000000"  // PO1
    };

    /**
     * Standard (16-bit) services the scan recognises. Body composition comes before weight scale:
     * a body composition scale may carry the weight scale service as well.
     */
    private static final String[] STANDARD_SERVICES = {
            "00001809" + BASE_UUID_SUFFIX, // health thermometer: TS28B, NT13B
            "00001810" + BASE_UUID_SUFFIX, // blood pressure: CBP, KD-926, KD-723
            "00001808" + BASE_UUID_SUFFIX, // glucose: CBG
            "00001822" + BASE_UUID_SUFFIX, // pulse oximeter: CPO
            "0000181b" + BASE_UUID_SUFFIX, // body composition: CBS
            "0000181d" + BASE_UUID_SUFFIX, // weight scale: CHS
            "0000ffb0" + BASE_UUID_SUFFIX, // BTM
            "0000ff70" + BASE_UUID_SUFFIX, // PO3
            "0000180d" + BASE_UUID_SUFFIX  // heart rate: AM3
    };

    /**
     * The command set of BTM and FDIR-V3 (BleDataReceiver) gets temperature measurements (0x2A1C)
     * without enabling them itself, so they are the family's notify characteristic.
     */
    private static final String BTM_SERVICE = "0000ffb0" + BASE_UUID_SUFFIX;
    /**
     * Also listed in PRIVATE_SERVICES; this copy only picks 0x2A1C as the receive characteristic
     * for FDIR-V3.
     */
    private static final String FDIR_V3_SERVICE = "636f6d2e-6a69-7561-6e2e-424c45303100";
    private static final String TEMPERATURE_MEASUREMENT = "00002a1c" + BASE_UUID_SUFFIX;

    /**
     * Device information (0x180A) characteristics; 0x2A30 and 0x2A31 are where the vendor keeps
     * the protocol string and the accessory name (sdk BleBaseController.UUID_IDPS).
     */
    private static final String PROTOCOL_STRING = "00002a30" + BASE_UUID_SUFFIX;
    private static final String ACCESSORY_NAME = "00002a31" + BASE_UUID_SUFFIX;
    private static final String MODEL_NUMBER = "00002a24" + BASE_UUID_SUFFIX;
    private static final String SERIAL_NUMBER = "00002a25" + BASE_UUID_SUFFIX;
    private static final String FIRMWARE_REVISION = "00002a26" + BASE_UUID_SUFFIX;
    private static final String HARDWARE_REVISION = "00002a27" + BASE_UUID_SUFFIX;
    private static final String MANUFACTURER_NAME = "00002a29" + BASE_UUID_SUFFIX;

    /**
     * The UUIDs of one device family, as lower-case UUID strings (the form UUID.toString gives).
     */
    public static class UuidString {
        /**
         * The family's service; null when none of the services is known.
         */
        public String BLE_SERVICE;
        /**
         * The characteristic commands are written to.
         */
        public String BLE_TRANSMIT;
        /**
         * The characteristic the device notifies on.
         */
        public String BLE_RECEIVE;
        /**
         * The device information characteristics are set in every result, even when no service
         * matches or the list is null.
         */
        public String PROTOCOL_STRING;
        public String ACCESSORY_NAME;
        public String ACCESSORY_FIRMWARE_VERSION;
        public String ACCESSORY_HARDWARE_VERSION;
        public String ACCESSORY_MANUFA;
        public String ACCESSORY_MODEL;
        public String ACCESSORY_SERIAL;
        /**
         * The characteristics to read after connecting, in order. A new list on every call.
         */
        public List<UUID> listUuid = new ArrayList<UUID>();
    }

    /**
     * Returns the UUID set of the family whose service is in the list. BLE_SERVICE stays null (and
     * listUuid empty) when no known service is there.
     */
    public static UuidString getUuidString(List<UUID> serviceUuids) {
        UuidString uuidString = new UuidString();
        uuidString.PROTOCOL_STRING = PROTOCOL_STRING;
        uuidString.ACCESSORY_NAME = ACCESSORY_NAME;
        uuidString.ACCESSORY_FIRMWARE_VERSION = FIRMWARE_REVISION;
        uuidString.ACCESSORY_HARDWARE_VERSION = HARDWARE_REVISION;
        uuidString.ACCESSORY_MANUFA = MANUFACTURER_NAME;
        uuidString.ACCESSORY_MODEL = MODEL_NUMBER;
        uuidString.ACCESSORY_SERIAL = SERIAL_NUMBER;
        // A null list is treated like a device with no known service.
        if (serviceUuids == null) {
            return uuidString;
        }
        List<String> services = new ArrayList<String>();
        for (UUID uuid : serviceUuids) {
            services.add(uuid.toString());
        }
        // The first match in this array's order wins, not the first service the device lists. That
        // order decides for a device that offers two private services.
        for (String service : PRIVATE_SERVICES) {
            if (services.contains(service)) {
                uuidString.BLE_SERVICE = service;
                // Same convention as the sdk controllers (e.g. Am6Controller): the service's first
                // group is "com." (636f6d2e); the app writes to "rec." (7265632e) and the device
                // notifies on "sed." (7365642e), both with the rest of the service UUID. FDIR-V3
                // notifies its temperatures on 0x2A1C.
                String suffix = service.substring(8);
                // The suffix starts at the first '-', so for HS4 the transmit UUID is
                // "7265632e-6a69-7561-6e2e-425753563031". Services whose first group differs get
                // that group replaced all the same.
                uuidString.BLE_TRANSMIT = "7265632e" + suffix;
                uuidString.BLE_RECEIVE = FDIR_V3_SERVICE.equals(service)
                        ? TEMPERATURE_MEASUREMENT : "7365642e" + suffix;
                // listUuid is filled only on a match, so it is empty exactly when BLE_SERVICE is
                // null.
                uuidString.listUuid.add(UUID.fromString(PROTOCOL_STRING));
                uuidString.listUuid.add(UUID.fromString(ACCESSORY_NAME));
                uuidString.listUuid.add(UUID.fromString(FIRMWARE_REVISION));
                uuidString.listUuid.add(UUID.fromString(HARDWARE_REVISION));
                uuidString.listUuid.add(UUID.fromString(MANUFACTURER_NAME));
                uuidString.listUuid.add(UUID.fromString(MODEL_NUMBER));
                uuidString.listUuid.add(UUID.fromString(SERIAL_NUMBER));
                return uuidString;
            }
        }
        // Reached only when no private service matched.
        for (String service : STANDARD_SERVICES) {
            if (services.contains(service)) {
                uuidString.BLE_SERVICE = service;
                // BLE_TRANSMIT stays null for every standard service. BTM is the only one that
                // gets a BLE_RECEIVE.
                if (BTM_SERVICE.equals(service)) {
                    uuidString.BLE_RECEIVE = TEMPERATURE_MEASUREMENT;
                }
                // Standard devices talk through their command sets' own characteristics. Only the
                // manufacturer name and model number are read: the health profiles require them in
                // device information (a device without one gets an empty value).
                uuidString.listUuid.add(UUID.fromString(MANUFACTURER_NAME));
                uuidString.listUuid.add(UUID.fromString(MODEL_NUMBER));
                return uuidString;
            }
        }
        // Nothing matched: service, transmit and receive are null and listUuid is empty.
        return uuidString;
    }
}
