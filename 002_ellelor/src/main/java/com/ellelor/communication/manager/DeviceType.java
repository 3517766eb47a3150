/*
 * Defines each supported device model with its discovery type, model name and bit flag, and
 * identifies a model from a name string or from BLE advertisement data. fromName and fromBle each
 * run an ordered chain of case-sensitive substring tests and return the first match, falling back
 * to UNNKOWN. Because contains also matches longer names, the more specific name or UUID must be
 * tested before any string it contains. Each constant's protocol is copied from its
 * DiscoveryTypeEnum when the constant is built.
 */
package com.ellelor.communication.manager;

import com.ellelor.communication.utils.Log;
import com.ellelor.sdk.controller.am6.Am6Controller;
import com.ellelor.sdk.controller.bg5a.Bg5aController;
import com.ellelor.sdk.controller.bp300cl.Bp300ClController;
import com.ellelor.sdk.controller.bp300cv.Bp300CvController;
import com.ellelor.sdk.controller.kd5811bt.Kd5811BtController;
import com.ellelor.sdk.controller.kn550lt.Kn550LtController;

import java.util.Map;

/**
 * Every flag apart from UNNKOWN's is a different single bit, from bit 0 up to bit 46 with no
 * repeats, so flags of different models can be ORed together and told apart again.
 */
enum DeviceType {

    /**
     * Fallback result of both lookups when the input is null or nothing matches; its flag is zero,
     * so it sets no bit when ORed into a mask.
     */
    UNNKOWN(DiscoveryTypeEnum.NULL, "", 0x00l),

    DAM3(DiscoveryTypeEnum.AM3, "AM3", 0x01l),
    DAM3S(DiscoveryTypeEnum.AM3S, "AM3S", 0x02l),
    DAM4(DiscoveryTypeEnum.AM4, "AM4", 0x04l),
    DAM6(DiscoveryTypeEnum.AM6, "AM6", 0x20000000000l),
    
    DBP3L(DiscoveryTypeEnum.BP3L, "BP3L", 0x20l),
    DBP3M(DiscoveryTypeEnum.BP3M, "BP3M", 0x800000l),
    DBP5(DiscoveryTypeEnum.BP5, "BP5", 0x2000000l),
    DBP5S(DiscoveryTypeEnum.BP5S, "BP5S", 0x40000l),
    DBP7(DiscoveryTypeEnum.BP7, "BP7", 0x4000000l),
    DBP7S(DiscoveryTypeEnum.BP7S, "BP7S", 0x1000000l),
    DBP550BT(DiscoveryTypeEnum.BP550BT, "KN-550BT", 0x80l),
    DKD5811BT(DiscoveryTypeEnum.KD5811BT, "KD-5811BT", 0x80000000000l),
    DBP300CV(DiscoveryTypeEnum.BP300CV, "BP-300CV", 0x100000000000l),
    DBP300CL(DiscoveryTypeEnum.BP300CL, "BP-300CL", 0x400000000000l),
    DKN550LT(DiscoveryTypeEnum.KN550LT, "KN-550LT", 0x200000000000l),
    
    DABPM(DiscoveryTypeEnum.ABPM, "ABP100", 0x400l),
    
    DBG1S(DiscoveryTypeEnum.BG1S, "BG1S", 0x400000000l),
    DBG1A(DiscoveryTypeEnum.BG1A, "BG1A", 0x10000000000l),
    DBG5(DiscoveryTypeEnum.BG5, "BG5", 0x100000000l),
    DBG5S(DiscoveryTypeEnum.BG5S, "BG5S", 0x1000l),
    DBG5A(DiscoveryTypeEnum.BG5A, "BG5A", 0x40000000000l),
    
    DHS2(DiscoveryTypeEnum.HS2, "HS2", 0x20000l),
    DHS2S(DiscoveryTypeEnum.HS2S, "HS2S", 0x800000000l),
    DHS2SPRO(DiscoveryTypeEnum.HS2SPRO, "HS2S Pro", 0x8000000000l),
    DHS3(DiscoveryTypeEnum.HS3, "HS3", 0x8000000l),
    DHS4(DiscoveryTypeEnum.HS4, "HS4", 0x10l),
    DHS4S(DiscoveryTypeEnum.HS4S, "HS4S", 0x10000000l),
    DHS5_WIFI(DiscoveryTypeEnum.HS5_WIFI, "HS5", 0x40000000l),
    DHS5_BT(DiscoveryTypeEnum.HS5_BT, "HS5BT", 0x20000000l),
    DPO1(DiscoveryTypeEnum.PO1, "PO1", 0x4000000000l),
    DPO3(DiscoveryTypeEnum.PO3, "PO3", 0x08l),
    
    DECG3(DiscoveryTypeEnum.ECG3, "ECG3", 0x100000l),
    DECG3_USB(DiscoveryTypeEnum.ECG3USB, "ECGUSB", 0x200000l),
    DFDIR_V3(DiscoveryTypeEnum.FDIR_V3, "FDIR-V3", 0x40l),
    DTS28B(DiscoveryTypeEnum.TS28B, "TS28B", 0x80000l),
    DNT13B(DiscoveryTypeEnum.NT13B, "NT13B", 0x1000000000l),
    
	DPT3SBT(DiscoveryTypeEnum.PT3SBT, "PT3SBT", 0x2000000000l),

	
    DKD926(DiscoveryTypeEnum.KD926, "KD-926", 0x100l),
    DKD723(DiscoveryTypeEnum.KD723, "KD-723", 0x200l),
    
    DCBP(DiscoveryTypeEnum.CBP, "CBP", 0x800l),
    DCBG(DiscoveryTypeEnum.CBG, "CBG", 0x2000l),
    DCPO(DiscoveryTypeEnum.CPO, "CPO", 0x4000l),
    DCHS(DiscoveryTypeEnum.CHS, "CHS", 0x8000l),
    DCBS(DiscoveryTypeEnum.CBS, "CBS", 0x10000l);

    /**
     * Bit identifying this model; see the enum comment for why values must stay distinct single
     * bits.
     */
    long flag;
    /**
     * Model name string for the constant; it does not always equal the constant name without its
     * leading D, e.g. DABPM uses "ABP100".
     */
    String name;
    /**
     * Taken from discoveryType in the constructor rather than passed in, so a constant's protocol
     * always agrees with its discovery enum.
     */
    DiscoveryManager.DiscoveryType protocol;

    DiscoveryTypeEnum discoveryType;

    private DeviceType(DiscoveryTypeEnum discoveryType, String name, long flag) {
        this.discoveryType = discoveryType;
    	// Reads discoveryType.protocol, so every DiscoveryTypeEnum constant used above must
    	// already have its protocol set when this enum initializes.
    	this.protocol = discoveryType.protocol;
        this.name = name;
        this.flag = flag;
    }
    /**
     * Returns the first model whose marker text appears in name; a null name gives UNNKOWN. Only
     * part of the models can come from here; BP3M, BG1A, HS5_WIFI and the C-prefixed constants,
     * among others, are never returned.
     */
    public static DeviceType fromName(String name) {
        if (name == null) {
            return UNNKOWN;
        } else if (name.contains("Activity Monitor") || (name.contains("AM3") && !name.contains("AM3S"))) {
            return DAM3;
        } else if (name.contains("AM3S")) {
            return DAM3S;
        } else if (name.contains("AM4")) {
            return DAM4;
        } else if (name.contains("BP3L")) {
            return DBP3L;
        } else if (name.contains("BP5S")) {
            return DBP5S;
        } else if (name.contains("Body Scale") || (name.contains("HS4") &&!name.contains("HS4S"))) {
            return DHS4;
        } else if (name.contains("Pulse Oximeter") || name.contains("PO3")) {
            return DPO3;
        } else if (name.contains("550")) {
            return DBP550BT;
        } else if (name.contains("FDTH")) {
            return DFDIR_V3;
        } else if (name.contains("926")) {
            return DKD926;
        } else if (name.contains("723")) {
            return DKD723;
        } else if (name.contains("BP Monitor")) {
            return DABPM;
        } else if (name.contains("BG5S")) {
            return DBG5S;
        } else if (name.contains("HS2S Pro")) {
            return DHS2SPRO;
        } else if (name.contains("HS2S")) {
            return DHS2S;
        } else if (name.contains("HS2")) {
            return DHS2;
        } else if (name.contains("BG5")) {
            return DBG5;
        } else if (name.contains("BP5")) {
            return DBP5;
        } else if (name.contains("BP7S")) {
            return DBP7S;
        } else if (name.contains("BP7")) {
            return DBP7;
        } else if (name.contains("BG1S")) {
            return DBG1S;
        } else if (name.contains("iHealth HS3")) {
            return DHS3;
        } else if (name.contains("HS4S")) {
            return DHS4S;
        } else if (name.contains("iHealth HS5")) {
            return DHS5_BT;
        } else if (name.contains("926")) {
            return DKD926;
        } else if (name.contains("723")) {
            return DKD723;
        } else if (name.contains("BP Monitor")) {
            return DABPM;
        } else if (name.contains("ECG3")){
            return DECG3;
        } else {
            return UNNKOWN;
        }
    }

    /**
     * Chooses the model mainly from serviceUuid, with name and manufactorData used to split models
     * that share a UUID. Null name or serviceUuid gives UNNKOWN. Matching uses contains, so
     * serviceUuid may hold several UUIDs and the first branch that matches wins.
     */
    public static DeviceType fromBle(String name, String serviceUuid, Map manufactorData) {

        // Logged before the null check, so null inputs also appear in the log.
        Log.i("DeviceTypeEnum", "getBLEType: " + name + " serviceUuid: " + serviceUuid);
        if (name == null || serviceUuid == null) {
            return UNNKOWN;
        } else if (serviceUuid.contains("0000180d-0000-1000-8000-00805f9b34fb") || serviceUuid.contains("636f6d2e-6a69-7561-6e2e-414d56313000")) {
            return DAM3;
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-414d56313100")) {
            return DAM3S;
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-414d56313200")) {
            return DAM4;
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-425056323400")) {
            return DBP3L;
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-425041563231")) {
            return DBP550BT;
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-425056333000")) {
            return DKD723;
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-425041563130")) {
            // This UUID is shared by several models; if name matches none of the four tests, the
            // method leaves the chain and returns UNNKOWN without trying later UUIDs.
            if (name.contains("926")) {
                return DKD926;
            } else if (name.contains("723")) {
                return DKD723;
            }else if (name.contains("550")) {
                return DBP550BT;
            } else if (name.contains("BP7S")) {
                return DBP7S;
            }
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-425056323500")) {
            return DBP5S;
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-425042563130")) {
            return DABPM;
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-424756343300")) {
            return DBG1S;
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-424756343400")) {
            return DBG1A;
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-424756343200") ||
                serviceUuid.contains("636f6d2e-6a69-7561-6e2e-646576000000") ||
                serviceUuid.contains("7777772e-6a69-7561-6e2e-424756343200") ||
                serviceUuid.contains("6a697561-6e2e-636f-6d2e-424756343200") ||
                serviceUuid.contains("636f6d2e-6a69-7561-6e2e-424755343200") ||
                serviceUuid.contains("6f6d2e6a-6975-616e-2e42-475634323000") ||
                serviceUuid.contains("636f6d2e-6a69-7561-6e2e-424756323000") ||
                serviceUuid.contains("636f6d2e-6a69-7561-6e2e-424756343000") ||
                serviceUuid.contains("636f6d2e-6a69-7561-6e2e-626776343200") ||
                serviceUuid.contains("636f6d2c-6a69-7561-6e2e-424756343200") ||
                serviceUuid.contains("636f6d6a-6975-616e-2e42-475634323000")) {
			// Exact equality, not contains: only a name of exactly "KN-550BT" on these UUIDs
			// becomes DBP550BT, and every other name, null excluded earlier, becomes DBG5S.
			if ("KN-550BT".equals(name)) {
                return DBP550BT;
            }
            return DBG5S;
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-425753563032")) {
            return DHS2;
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-424653563232")) {
            return DHS2S;
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-485332533032")) {
            return DHS2SPRO;
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-425753563031")) {
            // Same pattern as the shared UUID above: a name with neither marker ends as UNNKOWN.
            if (name.contains("Body Scale")) {
                return DHS4;
            } else if (name.contains("HS4S")) {
                return DHS4S;
            }
        } else if (serviceUuid.contains("0000ff70-0000-1000-8000-00805f9b34fb") || serviceUuid.contains("636f6d2e-6a69-7561-6e2e-504f56313100")) {
            return DPO3;
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-454347563130")) {
            return DECG3;
        } else if (serviceUuid.contains("00001809-0000-1000-8000-00805f9b34fb") && (name.contains("TS28B") || name.contains("AViTA_Device"))) {
            return DTS28B;
        } else if (serviceUuid.contains("00001809-0000-1000-8000-00805f9b34fb") && (name.contains("NT13B"))) {
            return DNT13B;
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-424c45303100")) {
            return DFDIR_V3;
        } else if (serviceUuid.contains("00001810-0000-1000-8000-00805f9b34fb")) {
            // Name markers take priority; manufactorData is consulted only when the name holds
            // neither "926" nor "723".
            if (name.contains("926")) {
                return DKD926;
            } else if (name.contains("723")) {
                return DKD723;
            }
            // manufactorData is dereferenced here, so callers must pass a non-null map whenever
            // this UUID can appear. The "modenumber" value is compared through toString, so any
            // value type works.
            if (manufactorData.get("modenumber") != null){
                if (manufactorData.get("modenumber").toString().contains("926")) {
                    return DKD926;
                } else if (manufactorData.get("modenumber").toString().contains("723")) {
                    return DKD723;
                }
            }
            // Any device with this UUID that matches no KD marker by name or model number is
            // treated as the generic DCBP type.
            return DCBP;
        } else if (serviceUuid.contains("00001808-0000-1000-8000-00805f9b34fb")) {
            return DCBG;
        } else if (serviceUuid.contains("00001822-0000-1000-8000-00805f9b34fb")) {
            return DCPO;
        } else if (serviceUuid.contains("0000181d-0000-1000-8000-00805f9b34fb")) {
            return DCHS;
        } else if (serviceUuid.contains("0000181b-0000-1000-8000-00805f9b34fb")) {
            return DCBS;
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-505433534254")){
        	return DPT3SBT;
        }else if(serviceUuid.contains("636f6d2e-6a69-7561-6e2e-504f31000000")){
        	return DPO1;
        }else if(serviceUuid.contains(Am6Controller.ServiceUUID[0])){
        	return DAM6;
        }else if(serviceUuid.contains(Bg5aController.ServiceUUID[0])){
        	return DBG5A;
        }else if(serviceUuid.contains(Kd5811BtController.ServiceUUID[0])){
            return DKD5811BT;
        }else if(serviceUuid.contains(Bp300CvController.ServiceUUID[0])){
            return DBP300CV;
        }else if(serviceUuid.contains(Bp300ClController.ServiceUUID[0])){
            return DBP300CL;
        }else if(serviceUuid.contains(Kn550LtController.ServiceUUID[0])){
            return DKN550LT;
        }
        // Reached when no UUID matches, and also when one of the shared-UUID branches above finds
        // no matching name.
        return UNNKOWN;
    }
}
