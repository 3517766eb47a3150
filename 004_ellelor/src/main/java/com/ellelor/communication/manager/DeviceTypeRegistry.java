/*
 * Maps a scanned device to a device-type constant, either by substring tests on its advertised
 * name (fromDeviceName) or by substring tests on a service UUID string, with the name and a mode
 * map breaking ties (fromBleService). Each constant carries a DiscoveryTypeEnum, the connection
 * type copied from it, a type name and a numeric flag. Both lookups return the first branch that
 * matches, so the order of checks decides the result whenever one pattern contains another. Both
 * fall back to UNNKOWN.
 */
package com.ellelor.communication.manager;

import com.ellelor.communication.utils.Log;
import com.ellelor.sdk.controller.am6.Am6Controller;
import com.ellelor.sdk.controller.bg5a.Bg5aController;
import com.ellelor.sdk.controller.kd5811bt.Kd5811BtController;

import java.util.Map;

/**
 *  设备类型的枚举
 */
enum DeviceTypeRegistry {
	/**
	 * UNNKOWN is returned for null input and for unmatched names or UUIDs; its flag is 0.
	 */
	UNNKOWN(DiscoveryTypeEnum.NULL,"",0L),
	/**
	 * Most names come from getType on the same DiscoveryTypeEnum constant. The literal names below
	 * replace that call: getType has no BP3M case, and it returns HS5 for both HS5 constants,
	 * while DHS5_BT here is HS5BT.
	 */
	DAM3(DiscoveryTypeEnum.AM3,DiscoveryTypeEnum.AM3.getType(DiscoveryTypeEnum.AM3),1L),
    DAM3S(DiscoveryTypeEnum.AM3S,DiscoveryTypeEnum.AM3S.getType(DiscoveryTypeEnum.AM3S),2L),
    DAM4(DiscoveryTypeEnum.AM4,DiscoveryTypeEnum.AM4.getType(DiscoveryTypeEnum.AM4),4L),
    /**
     * Every non-zero flag is a distinct power of two, here 2^41, with the highest being 2^43 for
     * DKD5811BT. No two types share a bit, and all fit in a long.
     */
    DAM6(DiscoveryTypeEnum.AM6,DiscoveryTypeEnum.AM6.getType(DiscoveryTypeEnum.AM6),2199023255552L),
    DBP3L(DiscoveryTypeEnum.BP3L,DiscoveryTypeEnum.BP3L.getType(DiscoveryTypeEnum.BP3L),32L),
    DBP3M(DiscoveryTypeEnum.BP3M,"BP3M",8388608L),
    DBP5(DiscoveryTypeEnum.BP5,DiscoveryTypeEnum.BP5.getType(DiscoveryTypeEnum.BP5),33554432L),
    DBP5S(DiscoveryTypeEnum.BP5S,DiscoveryTypeEnum.BP5S.getType(DiscoveryTypeEnum.BP5S),262144L),
    DBP7(DiscoveryTypeEnum.BP7,DiscoveryTypeEnum.BP7.getType(DiscoveryTypeEnum.BP7),67108864L),
    DBP7S(DiscoveryTypeEnum.BP7S,DiscoveryTypeEnum.BP7S.getType(DiscoveryTypeEnum.BP7S),16777216L),
    DBP550BT(DiscoveryTypeEnum.BP550BT,DiscoveryTypeEnum.BP550BT.getType(DiscoveryTypeEnum.BP550BT),128L),
    DKD5811BT(DiscoveryTypeEnum.KD5811BT,DiscoveryTypeEnum.KD5811BT.getType(DiscoveryTypeEnum.KD5811BT),8796093022208L),
    DABPM(DiscoveryTypeEnum.ABPM,DiscoveryTypeEnum.ABPM.getType(DiscoveryTypeEnum.ABPM),1024L),
    DBG1S(DiscoveryTypeEnum.BG1S,DiscoveryTypeEnum.BG1S.getType(DiscoveryTypeEnum.BG1S),17179869184L),
    DBG1A(DiscoveryTypeEnum.BG1A,DiscoveryTypeEnum.BG1A.getType(DiscoveryTypeEnum.BG1A),1099511627776L),
    DBG5(DiscoveryTypeEnum.BG5,DiscoveryTypeEnum.BG5.getType(DiscoveryTypeEnum.BG5),4294967296L),
    DBG5S(DiscoveryTypeEnum.BG5S,DiscoveryTypeEnum.BG5S.getType(DiscoveryTypeEnum.BG5S),4096L),
    DBG5A(DiscoveryTypeEnum.BG5A,DiscoveryTypeEnum.BG5A.getType(DiscoveryTypeEnum.BG5A),4398046511104L),
    DHS2(DiscoveryTypeEnum.HS2,DiscoveryTypeEnum.HS2.getType(DiscoveryTypeEnum.HS2),131072L),
    DHS2S(DiscoveryTypeEnum.HS2S,DiscoveryTypeEnum.HS2S.getType(DiscoveryTypeEnum.HS2S),34359738368L),
    DHS2SPRO(DiscoveryTypeEnum.HS2SPRO,DiscoveryTypeEnum.HS2SPRO.getType(DiscoveryTypeEnum.HS2SPRO),549755813888L),
    DHS3(DiscoveryTypeEnum.HS3,DiscoveryTypeEnum.HS3.getType(DiscoveryTypeEnum.HS3),134217728L),
    DHS4(DiscoveryTypeEnum.HS4,DiscoveryTypeEnum.HS4.getType(DiscoveryTypeEnum.HS4),16L),
    DHS4S(DiscoveryTypeEnum.HS4S,DiscoveryTypeEnum.HS4S.getType(DiscoveryTypeEnum.HS4S),268435456L),
    DHS5_WIFI(DiscoveryTypeEnum.HS5_WIFI,"HS5",1073741824L),
    DHS5_BT(DiscoveryTypeEnum.HS5_BT,"HS5BT",536870912L),
    DPO1(DiscoveryTypeEnum.PO1,DiscoveryTypeEnum.PO1.getType(DiscoveryTypeEnum.PO1),274877906944L),
    DPO3(DiscoveryTypeEnum.PO3,DiscoveryTypeEnum.PO3.getType(DiscoveryTypeEnum.PO3),8L),
    DECG3(DiscoveryTypeEnum.ECG3,DiscoveryTypeEnum.ECG3.getType(DiscoveryTypeEnum.ECG3),1048576L),
    DECG3_USB(DiscoveryTypeEnum.ECG3USB,"ECGUSB",2097152L),
    DFDIR_V3(DiscoveryTypeEnum.FDIR_V3,DiscoveryTypeEnum.FDIR_V3.getType(DiscoveryTypeEnum.FDIR_V3),64L),
    DTS28B(DiscoveryTypeEnum.TS28B,DiscoveryTypeEnum.TS28B.getType(DiscoveryTypeEnum.TS28B),524288L),
    DNT13B(DiscoveryTypeEnum.NT13B,DiscoveryTypeEnum.NT13B.getType(DiscoveryTypeEnum.NT13B),68719476736L),
    DPT3SBT(DiscoveryTypeEnum.PT3SBT,DiscoveryTypeEnum.PT3SBT.getType(DiscoveryTypeEnum.PT3SBT),137438953472L),
    DKD926(DiscoveryTypeEnum.KD926,DiscoveryTypeEnum.KD926.getType(DiscoveryTypeEnum.KD926),256L),
    DKD723(DiscoveryTypeEnum.KD723,DiscoveryTypeEnum.KD723.getType(DiscoveryTypeEnum.KD723),512L),
    DCBP(DiscoveryTypeEnum.CBP,DiscoveryTypeEnum.CBP.getType(DiscoveryTypeEnum.CBP),2048L),
    DCBG(DiscoveryTypeEnum.CBG,DiscoveryTypeEnum.CBG.getType(DiscoveryTypeEnum.CBG),8192L),
    DCPO(DiscoveryTypeEnum.CPO,DiscoveryTypeEnum.CPO.getType(DiscoveryTypeEnum.CPO),16384L),
    DCHS(DiscoveryTypeEnum.CHS,DiscoveryTypeEnum.CHS.getType(DiscoveryTypeEnum.CHS),32768L),
    DCBS(DiscoveryTypeEnum.CBS,DiscoveryTypeEnum.CBS.getType(DiscoveryTypeEnum.CBS),65536L),
    ;



    /** 连接方式*/
	TransportTypes.ConnectionType connectionType;
	/** 枚举 */
	DiscoveryTypeEnum discoveryType;
	
	/** 类型名称*/
	String typeName;
	/** 设备编号标志位 */
	long flag;

    /**
     * connectionType is copied from the DiscoveryTypeEnum instead of being passed in, so it always
     * agrees with that constant.
     */
    DeviceTypeRegistry(DiscoveryTypeEnum discoveryType , String typeName ,long flag ){
    	this.discoveryType = discoveryType;
    	this.connectionType = discoveryType.connectionType;
    	this.typeName = typeName;
    	this.flag = flag;
    }

    /**
     * 返回设备类型
     * @param deviceName 广播发来的设备名字
     * @return 设备类型
     */
    public static DeviceTypeRegistry fromDeviceName(String deviceName) {

        // Every test is a case-sensitive contains check in fixed order, and the first hit returns.
        // For example, a name holding BP5S returns DBP5S here, before the plain BP5 test further
        // down can claim it.
        if(deviceName==null){
            return UNNKOWN;
        }
        // Names with AM3S are excluded here so they reach the DAM3S test; Activity Monitor alone
        // is also enough for DAM3.
        if (deviceName.contains("Activity Monitor")||(deviceName.contains("AM3") && !deviceName.contains("AM3S"))) {
						return DAM3;
        }
        if (deviceName.contains("AM3S")) {
						return DAM3S;
        }
        if (deviceName.contains("AM4")) {
						return DAM4;
        }
        if (deviceName.contains("BP3L")) {
						return  DBP3L;
        }
        if(deviceName.contains("BP5S")){
            return DBP5S;
        }
        // HS4S is excluded here and matched much later as DHS4S; Body Scale alone also gives DHS4.
        if (deviceName.contains("Body Scale") || (deviceName.contains("HS4") && !deviceName.contains("HS4S"))) {
						return DHS4;
        }
        if (deviceName.contains("Pulse Oximeter")||deviceName.contains("PO3")) {
						return  DPO3;
        }
        // Any name containing 550 anywhere returns DBP550BT, ahead of every later test.
        if (deviceName.contains("550")) {
						return DBP550BT;
        }
        if (deviceName.contains("FDTH")) {
						return DFDIR_V3;
        }
        if (deviceName.contains("926")) {
            return DKD926;
        }
        if (deviceName.contains("723")) {
            return DKD723;
        }
        if (deviceName.contains("BP Monitor")) {
            return  DABPM;
        }
        // BG5S is tested before BG5, and BP7S before BP7, because each longer token contains the
        // shorter one.
        if (deviceName.contains("BG5S")) {
            return DBG5S;
        }
        // "HS2S Pro" also contains "HS2S", so it is checked first
        if (deviceName.contains("HS2S Pro")){
            return DHS2SPRO;
        }
        if (deviceName.contains("HS2S")){
            return DHS2S;
        }
        if (deviceName.contains("HS2")) {
            return DHS2;
        }
        if (deviceName.contains("BG5")) {
            return DBG5;
        }
        if (deviceName.contains("BP5")) {
            return DBP5;
        }
        if (deviceName.contains("BP7S")) {
            return DBP7S;
        }
        if (deviceName.contains("BP7")) {
            return DBP7;
        }
        if (deviceName.contains("BG1S")) {
            return DBG1S;
        }
        // HS3 and HS5 need the iHealth prefix, and iHealth HS5 always gives DHS5_BT, never
        // DHS5_WIFI.
        if (deviceName.contains("iHealth HS3")) {
            return DHS3;
        }
        if (deviceName.contains("HS4S")) {
            return DHS4S;
        }
        if (deviceName.contains("iHealth HS5")) {
            return DHS5_BT;
        }

        if (deviceName.contains("926")) {
            return DKD926;
        }
        if (deviceName.contains("723")) {
            return DKD723;
        }
        if (deviceName.contains("BP Monitor")) {
            return  DABPM;
        }
        if (deviceName.contains("ECG3")) {
           return DECG3;
        }
        // Names for types without a test here, such as AM6 or BG5A, reach this return unless they
        // contain another tested token.
        return UNNKOWN;
    }

    /**
     * 返回设备类型 by Service
     * @param name 广播发来的设备名字
     * @param serviceUuidStr 服务UUID
     * @param mode 设备信息
     * @return 设备类型枚举
     */
    public static DeviceTypeRegistry fromBleService(String name, String serviceUuidStr, Map<String, Object> mode){
        // The arguments are logged before the null check, so null inputs still appear in the log.
        Log.i("DeviceTypeEnum", "getBLEType: " + name + " serviceUuid: " + serviceUuidStr);
	if (name==null||serviceUuidStr==null){
		return UNNKOWN;
	}
        // Matching is by substring, so a string holding one of these UUIDs among other text still
        // matches, and when it holds several, the earliest branch below wins.
        if (serviceUuidStr.contains("0000180d-0000-1000-8000-00805f9b34fb")
                || serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-414d56313000")) {
            return DAM3;
        }
        if (serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-414d56313100")) {
			return DAM3S;
        }
        if (serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-414d56313200")) {
			return DAM4;
        }
        if (serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-425056323400")) {
            return DBP3L;
        }
        if (serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-425041563231")) {
            return DBP550BT;
        }
        if (serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-425056333000")) {
            return DKD723;
        }
        // This UUID alone is ambiguous, so the name decides among four types. A name with none of
        // the tokens returns UNNKOWN here without trying the later UUID checks; for example, name
        // KD-926 gives DKD926.
        if (serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-425041563130")){
            if (name != null){
                if (name.contains("926")) {
                    return DKD926;
                }
                if (name.contains("723")) {
                    return DKD723;
                }
                if (name.contains("550")) {
                    return DBP550BT;
                }
                if (name.contains("BP7S")) {
                    return DBP7S;
                }
            }
            return UNNKOWN;
        }
        if (serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-425056323500")) {
            return DBP5S;
        }
        if (serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-425042563130")) {
            return DABPM;
        }
        if (serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-424756343300")) {
            return DBG1S;
        }
        if (serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-424756343400")) {
            return DBG1A;
        }

	    // Any of these UUIDs means DBG5S, unless the name equals KN-550BT exactly (equals, not
	    // contains), which gives DBP550BT.
	    if(serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-424756343200")
	    || serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-646576000000")
	    || serviceUuidStr.contains("7777772e-6a69-7561-6e2e-424756343200")
	    || serviceUuidStr.contains("6a697561-6e2e-636f-6d2e-424756343200")
	    || serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-424755343200")
	    || serviceUuidStr.contains("6f6d2e6a-6975-616e-2e42-475634323000")
	    || serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-424756323000")
	    || serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-424756343000")
	    || serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-626776343200")
	    || serviceUuidStr.contains("636f6d2c-6a69-7561-6e2e-424756343200")
	    || serviceUuidStr.contains("636f6d6a-6975-616e-2e42-475634323000")
            ) {
            if("KN-550BT".equals(name)){
                return DBP550BT;
            }
            return DBG5S;
        }

        if(serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-425753563032")){
            return DHS2;
        }

        if(serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-424653563232")){
            return DHS2S;
        }
        if(serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-485332533032")){
            return DHS2SPRO;
        }

        // The name chooses between two scales here; any other name returns UNNKOWN at once.
        if(serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-425753563031")){
            if (name.contains("Body Scale")) {
                return DHS4;
            }
            if (name.contains("HS4S")) {
                return DHS4S;
            }
            return UNNKOWN;
        }

        if(serviceUuidStr.contains("0000ff70-0000-1000-8000-00805f9b34fb")||serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-504f56313100")){
            return DPO3;
        }
        if(serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-454347563130")){
            return DECG3;
        }
        
        // Unlike the branches above, a non-matching name does not return here. If the name has
        // none of TS28B, AViTA_Device or NT13B, control falls through to the remaining UUID
        // checks.
        if(serviceUuidStr.contains("00001809-0000-1000-8000-00805f9b34fb")){
        	if (name.contains("TS28B")||name.contains("AViTA_Device")) {
        		return DTS28B;
        	}
        }
        if(serviceUuidStr.contains("00001809-0000-1000-8000-00805f9b34fb")){
        	if (name.contains("NT13B")) {
        		return DNT13B;
        	}
        }
        
        if (serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-424c45303100")){
            return DFDIR_V3;
		}
		// Name tokens are tried first, then the modenumber entry of mode, then the DCBP default.
		// mode is dereferenced without a null check, so it must be non-null whenever this UUID is
		// present; for example, name Monitor with modenumber KD-723 gives DKD723.
		if(serviceUuidStr.contains("00001810-0000-1000-8000-00805f9b34fb")){
			if (name != null){
                if (name.contains("926")) {
                    return DKD926;
                }
                if (name.contains("723")) {
                    return DKD723;
                }
            }
			if (mode.get("modenumber") != null){
                if (mode.get("modenumber").toString().contains("926")) {
                    return DKD926;
                }
                if (mode.get("modenumber").toString().contains("723")) {
                    return DKD723;
                }
            }
            return DCBP;
		}
		if(serviceUuidStr.contains("00001808-0000-1000-8000-00805f9b34fb")){
		    return DCBG;
        }
        if(serviceUuidStr.contains("00001822-0000-1000-8000-00805f9b34fb")){
            return DCPO;
        }
        if(serviceUuidStr.contains("0000181d-0000-1000-8000-00805f9b34fb")){
            return DCHS;
        }
        if(serviceUuidStr.contains("0000181b-0000-1000-8000-00805f9b34fb")){
            return DCBS;
        }
        if(serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-505433534254")){
        	return DPT3SBT;
        }
        if(serviceUuidStr.contains("636f6d2e-6a69-7561-6e2e-504f31000000")){
        	return DPO1;
        }
        // These three compare against the first UUID in each controller's list and run last, so
        // any earlier UUID match wins. They are the same arrays that DeviceScanner.startScan scans
        // with.
        if (serviceUuidStr.contains(Am6Controller.ServiceUUID[0])){
            return DAM6;
        }
        if (serviceUuidStr.contains(Bg5aController.ServiceUUID[0])){
            return DBG5A;
        }
        if (serviceUuidStr.contains(Kd5811BtController.ServiceUUID[0])){
            return DKD5811BT;
        }
        // This method never returns DBP5, DBG5, DBP7, DHS3 or DHS5_BT; of the two lookups, only
        // fromDeviceName yields them.
        return UNNKOWN;
    }

}
