/*
 * Maps a plain device name, or a BLE name together with advertised service UUIDs, to one of the
 * known device types. Each type carries a display name, a bit flag, and the discovery type and
 * scan method it takes from DiscoveryTypeEnum. parse uses substring tests on the name in a fixed
 * order. getBLEType tests service UUIDs first and falls back to the name or manufacturer data only
 * where one UUID covers several devices. Both return UNNKOWN, never null, when nothing matches.
 */
package com.ellelor.communication.manager;

import com.ellelor.communication.utils.Log;
import com.ellelor.sdk.controller.am6.Am6Controller;
import com.ellelor.sdk.controller.bg5a.Bg5aController;
import com.ellelor.sdk.controller.bp300cl.Bp300ClController;
import com.ellelor.sdk.controller.bp300cv.Bp300CvController;
import com.ellelor.sdk.controller.kd5811bt.Kd5811BtController;
import com.ellelor.sdk.controller.kn550lt.Kn550LtController;
import com.ellelor.sdk.controller.smartCockpit.SmartCockpitController;

import java.util.Map;

enum DeviceTypeEnum {
    /**
     * unknown device
     */
    UNNKOWN(DiscoveryTypeEnum.NULL, "", 0),

    /**
     * AM3
     */
    DAM3(DiscoveryTypeEnum.AM3, "AM3", 0x00000001L),
    /**
     * AM3S
     */
    DAM3S(DiscoveryTypeEnum.AM3S, "AM3S", 0x00000002L),
    /**
     * AM4
     */
    DAM4(DiscoveryTypeEnum.AM4, "AM4", 0x00000004L),
    /**
     * AM6
     */
    DAM6(DiscoveryTypeEnum.AM6, "AM6", 0x0000020000000000L),
    /**
     * BP3L
     */
    DBP3L(DiscoveryTypeEnum.BP3L, "BP3L", 0x00000020L),
    /**
     * BP3M
     */
    DBP3M(DiscoveryTypeEnum.BP3M, "BP3M", 0x00800000L),
    /**
     * BP5
     */
    DBP5(DiscoveryTypeEnum.BP5, "BP5", 0x02000000L),
    /**
     * BP5S
     */
    DBP5S(DiscoveryTypeEnum.BP5S, "BP5S", 0x00040000L),
    /**
     * BP7
     */
    DBP7(DiscoveryTypeEnum.BP7, "BP7", 0x04000000L),
    /**
     * BP7S
     */
    DBP7S(DiscoveryTypeEnum.BP7S, "BP7S", 0x01000000L),

    /**
     * BP550BT
     */
    DBP550BT(DiscoveryTypeEnum.BP550BT, "KN-550BT", 0x00000080L),

    /**
     * KD-5811BT
     */
    DKD5811BT(DiscoveryTypeEnum.KD5811BT, "KD-5811BT", 0x0000080000000000L),
    /**
     * BP-300CV
     */
    DBP300CV(DiscoveryTypeEnum.BP300CV, "BP-300CV", 0x0000100000000000L),
    /**
     * BP-300CL
     */
    DBP300CL(DiscoveryTypeEnum.BP300CL, "BP-300CL", 0x0000400000000000L),
    /**
     * KN-550LT
     */
    DKN550LT(DiscoveryTypeEnum.KN550LT, "KN-550LT", 0x0000200000000000L),
    /**
     * SmartCockpit
     */
    DSMARTCOCKPIT(DiscoveryTypeEnum.SMARTCOCKPIT, "SmartCockpit", 0x0000800000000000L),
    /**
     * AM5 (found by the band SDK's own scan)
     */
    DAM5(DiscoveryTypeEnum.AM5, "AM5", 0x0001000000000000L),
    /**
     * ABP Machine
     */
    DABPM(DiscoveryTypeEnum.ABPM, "ABP100", 0x00000400L),

    /**
     * BG1S
     */
    DBG1S(DiscoveryTypeEnum.BG1S, "BG1S", 0x00000004 * 0x100000000L),
    /**
     * BG1A
     */
    DBG1A(DiscoveryTypeEnum.BG1A, "BG1A", 0x00000100 * 0x100000000L),
    /**
     * BG5
     */
    DBG5(DiscoveryTypeEnum.BG5, "BG5", 0x00000001 * 0x100000000L),
    /**
     * BG5S
     */
    DBG5S(DiscoveryTypeEnum.BG5S, "BG5S", 0x00001000L),
    /**
     * BG5A
     */
    DBG5A(DiscoveryTypeEnum.BG5A, "BG5A", 0x00000400 * 0x100000000L),

    /**
     * HS2
     */
    DHS2(DiscoveryTypeEnum.HS2, "HS2", 0x00020000L),
    /**
     * HS2S
     */
    DHS2S(DiscoveryTypeEnum.HS2S, "HS2S", 0x00000008 * 0x100000000L),
    /**
     * HS2SPRO
     */
    DHS2SPRO(DiscoveryTypeEnum.HS2SPRO, "HS2S Pro", 0x008000000000L),
    /**
     * HS3
     */
    DHS3(DiscoveryTypeEnum.HS3, "HS3", 0x08000000L),
    /**
     * HS4
     */
    DHS4(DiscoveryTypeEnum.HS4, "HS4", 0x0000000000000010L),
    /**
     * HS4S
     */
    DHS4S(DiscoveryTypeEnum.HS4S, "HS4S", 0x10000000L),
    /**
     * HS5_WIFI
     */
    DHS5_WIFI(DiscoveryTypeEnum.HS5_WIFI, "HS5", 0x40000000L),
    /**
     * HS5_BT
     */
    DHS5_BT(DiscoveryTypeEnum.HS5_BT, "HS5BT", 0x20000000L),
    /**
     * PO1
     */
    DPO1(DiscoveryTypeEnum.PO1, "PO1", 0x0000004000000000L),
    /**
     * PO3
     */
    DPO3(DiscoveryTypeEnum.PO3, "PO3", 0x00000008L),
    /**
     * FDIR_V3
     */
    DFDIR_V3(DiscoveryTypeEnum.FDIR_V3, "FDIR-V3", 0x00000040L),
    /**
     * TS28B
     */
    DTS28B(DiscoveryTypeEnum.TS28B, "TS28B", 0x00080000L),
    /**
     * ECG3
     */
    DECG3(DiscoveryTypeEnum.ECG3, "ECG3", 0x00100000L),
    /**
     * ECG3 on USB
     */
    DECG3_USB(DiscoveryTypeEnum.ECG3USB, "ECGUSB", 0x00200000L),
    /**
     * NT13B
     */
    DNT13B(DiscoveryTypeEnum.NT13B, "NT13B", 0x10 * 0x100000000L),
    /**
     * PT3SBT
     */
    DPT3SBT(DiscoveryTypeEnum.PT3SBT, "PT3SBT", 0x20 * 0x100000000L),
    /**
     * KD-926
     */
    DKD926(DiscoveryTypeEnum.KD926, "KD-926", 0x00000100L),
    /**
     * KD-723
     */
    DKD723(DiscoveryTypeEnum.KD723, "KD-723", 0x00000200L),
    /**
     * Classic BP
     */
    DCBP(DiscoveryTypeEnum.CBP, "CBP", 0x00000800L),
    /**
     * Classic BG
     */
    DCBG(DiscoveryTypeEnum.CBG, "CBG", 0x00002000L),
    /**
     * Classic PO
     */
    DCPO(DiscoveryTypeEnum.CPO, "CPO", 0x00004000L),
    /**
     * Classic HS
     */
    DCHS(DiscoveryTypeEnum.CHS, "CHS", 0x00008000L),
    /**
     * Classic BS
     */
    DCBS(DiscoveryTypeEnum.CBS, "CBS", 0x00010000L);

    /**
     * Display name taken from the constructor's description argument, not the constant name:
     * DBP550BT holds KN-550BT.
     */
    String type;
    /**
     * Each known type has its own single bit between bit 0 and bit 48, and UNNKOWN has 0, so flags
     * can be OR-ed into a mask without clashing. The products are long arithmetic: 0x00000004 *
     * 0x100000000L is 2^34.
     */
    long flag;
    /**
     * Defines different discovery method in different SmartDevice.
     */
    DiscoveryTypeEnum discoveryType;

    /**
     * Defines a scanMethod for a concrete SmartDevice.
     */
    DiscoveryUtil.DiscoveryMethodEnum method;

    private DeviceTypeEnum(DiscoveryTypeEnum type, String description, long value) {
        discoveryType = type;
        // The scan method is copied from the discovery type when the constant is built, so it
        // cannot differ from that entry's method.
        method = type.method;
        this.type = description;
        this.flag = value;
    }

    /**
     * The first substring hit wins, so a name must be tested after any longer name that contains
     * it; a null name gives UNNKOWN.
     */
    public static DeviceTypeEnum parse(String name) {
        if (name == null) {
            return UNNKOWN;
        }
        if (name.contains("Activity Monitor")) {
            return DAM3;
        } else if (name.contains("AM3") && !name.contains("AM3S")) {
            return DAM3;
        } else if (name.contains("AM3S")) {
            return DAM3S;
        } else if (name.contains("AM4")) {
            return DAM4;
        }
        else if (name.contains("BP3L")) {
            return DBP3L;
        } else if (name.contains("BP5S")) {
            return DBP5S;
            //此处一定要放置在BP5以前。
            //因为Contains的方式无法区分BP5和BP5S。
        }
        else if (name.contains("Body Scale") || (name.contains(
                "HS4") && !name.contains("HS4S"))) {
            // Body Scale names and HS4 names without HS4S give HS4; HS4S names are left for the
            // later HS4S test.
            return DHS4;
        } else if (name.contains("Pulse Oximeter") || (name.contains("PO3"))) {
            return DPO3;
        }
        else if (name.contains("550")) {
            // Any name containing 550 ends here, before the 926 and 723 tests, so a name holding
            // both 550 and 926 gives DBP550BT.
            return DBP550BT; //KN-550BT
        } else if (name.contains("FDTH")) {
            return DFDIR_V3;
        } else if (name.contains("926")) {
            return DKD926;
        } else if (name.contains("723")) {
            return DKD723;
        } else {
            // Names not matched above go through a second chain with the same first-match rule.
            if (name.contains("BP Monitor")) {
                return DABPM;
            } else if (name.contains("BG5S")) {
                // BG5S precedes BG5, HS2S Pro precedes HS2S and HS2S precedes HS2, and BP7S
                // precedes BP7, because each shorter name is contained in the longer one: HS2S Pro
                // gives DHS2SPRO, not DHS2S.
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
                // HS3 and HS5 match only with the iHealth prefix, so a bare HS3 name ends as
                // UNNKOWN.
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
            }
        }

        return UNNKOWN;
    }

    /**
     * A UUID matches wherever it appears in serviceUuid, by case-sensitive comparison with the
     * lowercase literals. The first branch that hits decides the result. A null name or
     * serviceUuid gives UNNKOWN.
     */
    public static DeviceTypeEnum getBLEType(String name, String serviceUuid,
                                            Map<String, Object> manufactorData) {
        Log.i("DeviceTypeEnum", "getBLEType: " + name + " serviceUuid: " + serviceUuid);
        if (name == null || serviceUuid == null) return UNNKOWN;
        // The opening tests are separate ifs, each returning on a match; from the next shared-UUID
        // test onward, a single else-if chain decides.
        if (serviceUuid.contains("0000180d-0000-1000-8000-00805f9b34fb")
                || serviceUuid.contains("636f6d2e-6a69-7561-6e2e-414d56313000")) {
            return DAM3;
        }
        if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-414d56313100")) {
            return DAM3S;
        }
        if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-414d56313200")) {
            return DAM4;
        }
        if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-425056323400")) {
            return DBP3L;
        }
        if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-425041563231")) {
            return DBP550BT;
        }
        if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-425056333000")) {
            return DKD723;
        }
        if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-425041563130")) {
            if (name != null) {
                // This UUID is shared, so the name chooses among 926, 723, 550 and BP7S in that
                // order; any other name leaves the chain and the method returns UNNKOWN.
                if (name.contains("926")) {
                    return DKD926;
                } else if (name.contains("723")) {
                    return DKD723;
                } else if (name.contains("550")) {
                    return DBP550BT;
                } else if (name.contains("BP7S")) {
                    return DBP7S;
                }
            }
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-425056323500")) {
            return DBP5S;
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-425042563130")) {
            return DABPM;
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-424756343300")) {
            return DBG1S;
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-424756343400")) {
            return DBG1A;
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-424756343200")
                || serviceUuid.contains("636f6d2e-6a69-7561-6e2e-646576000000")
                || serviceUuid.contains("7777772e-6a69-7561-6e2e-424756343200")
                || serviceUuid.contains("6a697561-6e2e-636f-6d2e-424756343200")
                || serviceUuid.contains("636f6d2e-6a69-7561-6e2e-424755343200")
                || serviceUuid.contains("6f6d2e6a-6975-616e-2e42-475634323000")
                || serviceUuid.contains("636f6d2e-6a69-7561-6e2e-424756323000")
                || serviceUuid.contains("636f6d2e-6a69-7561-6e2e-424756343000")
                || serviceUuid.contains("636f6d2e-6a69-7561-6e2e-626776343200")
                || serviceUuid.contains("636f6d2c-6a69-7561-6e2e-424756343200")
                || serviceUuid.contains("636f6d6a-6975-616e-2e42-475634323000")
                ) {
            //血糖仪
            if ("KN-550BT".equals(name)) {
                // Every UUID in this list gives DBG5S except when the name equals KN-550BT
                // exactly; this is an equals test, unlike the substring tests elsewhere.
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
            // One UUID serves both scales: Body Scale names give DHS4, HS4S names give DHS4S, and
            // any other name leaves the chain and ends as UNNKOWN.
            if (name.contains("Body Scale")) {
                return DHS4;
            } else if (name.contains("HS4S")) {
                return DHS4S;
            }
        } else if (serviceUuid.contains("0000ff70-0000-1000-8000-00805f9b34fb")
                || serviceUuid.contains("636f6d2e-6a69-7561-6e2e-504f56313100")) {
            //血氧
            return DPO3;
        } else if (serviceUuid.contains("00001809-0000-1000-8000-00805f9b34fb") && (
                name.contains("TS28B") || name.contains("AViTA_Device"))) {
            // The same UUID is tested twice and split by name: TS28B or AViTA_Device gives DTS28B,
            // NT13B gives DNT13B, and a name matching neither keeps going down the chain.
            return DTS28B;
        } else if (serviceUuid.contains("00001809-0000-1000-8000-00805f9b34fb") && name.contains(
                "NT13B")) {
            return DNT13B;
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-424c45303100")) {
            return DFDIR_V3;
        } else if (serviceUuid.contains("00001810-0000-1000-8000-00805f9b34fb")) {
            if (name != null) {
                if (name.contains("926")) {
                    return DKD926;
                } else if (name.contains("723")) {
                    return DKD723;
                }
            }
            if (manufactorData.get("modenumber") != null) {
                if (manufactorData.get("modenumber").toString().contains("926")) {
                    return DKD926;
                } else if (manufactorData.get("modenumber").toString().contains("723")) {
                    return DKD723;
                }
            }
            return DCBP;
        } else if (serviceUuid.contains("00001808-0000-1000-8000-00805f9b34fb")) {
            return DCBG;
        } else if (serviceUuid.contains("00001822-0000-1000-8000-00805f9b34fb")) {
            return DCPO;
        } else if (serviceUuid.contains("0000181d-0000-1000-8000-00805f9b34fb")) {
            return DCHS;
        } else if (serviceUuid.contains("0000181b-0000-1000-8000-00805f9b34fb")) {
            return DCBS;
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-505433534254")) {
            return DPT3SBT;
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-504f31000000")) {
            return DPO1;
        } else if (serviceUuid.contains("636f6d2e-6a69-7561-6e2e-454347563130")) {
            return DECG3;
        } else if (serviceUuid.contains(Am6Controller.ServiceUUID[0])) {
            return DAM6;
        } else if (serviceUuid.contains(Bg5aController.ServiceUUID[0])) {
            return DBG5A;
        } else if (serviceUuid.contains(Kd5811BtController.ServiceUUID[0])) {
            return DKD5811BT;
        }else if (serviceUuid.contains(Bp300CvController.ServiceUUID[0])){
            return DBP300CV;
        }else if (serviceUuid.contains(Bp300ClController.ServiceUUID[0])){
            return DBP300CL;
        }else if (serviceUuid.contains(Kn550LtController.ServiceUUID[0])){
            return DKN550LT;
        }else if (serviceUuid.contains(SmartCockpitController.ServiceUUID[0])){
            return DSMARTCOCKPIT;
        }
        return UNNKOWN;
    }

}
