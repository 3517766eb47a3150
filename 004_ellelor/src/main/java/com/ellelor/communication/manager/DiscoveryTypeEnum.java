/*
 * Lists the device families known to discovery, each tagged with the TransportTypes.ConnectionType
 * it uses, and maps each family to a type string. DeviceTypeRegistry copies connectionType from
 * these constants and builds most of its type names by calling getType on them.
 */
package com.ellelor.communication.manager;

/**
 *  协议连接方式的枚举 
 */
public enum DiscoveryTypeEnum {
	/**
	 * NULL is tagged MIX. AM5, AM6, KD5811BT and BG5A are tagged OTHER, and the last three are the
	 * families that DeviceScanner scans by controller UUID.
	 */
	NULL(TransportTypes.ConnectionType.MIX),
	AM3(TransportTypes.ConnectionType.BLE),
	AM3S(TransportTypes.ConnectionType.BLE),
	AM4(TransportTypes.ConnectionType.BLE),
	AM5(TransportTypes.ConnectionType.OTHER),
	AM6(TransportTypes.ConnectionType.OTHER),
	HS2(TransportTypes.ConnectionType.BLE),
	HS2S(TransportTypes.ConnectionType.BLE),
	HS2SPRO(TransportTypes.ConnectionType.BLE),
	HS3(TransportTypes.ConnectionType.BT),
	HS4(TransportTypes.ConnectionType.BLE),
	HS4S(TransportTypes.ConnectionType.BLE_IF_SUPPORT),
	HS5_WIFI(TransportTypes.ConnectionType.WIFI),
	HS5_BT(TransportTypes.ConnectionType.BT),
	BP3M(TransportTypes.ConnectionType.USB),
	BP3L(TransportTypes.ConnectionType.BLE),
	BP5(TransportTypes.ConnectionType.BT),
	BP5S(TransportTypes.ConnectionType.BLE),
	BP7(TransportTypes.ConnectionType.BT),
	BP7S(TransportTypes.ConnectionType.BLE_IF_SUPPORT),
	BP550BT(TransportTypes.ConnectionType.BLE),
	KD5811BT(TransportTypes.ConnectionType.OTHER),
	ABPM(TransportTypes.ConnectionType.BLE),
	BG1S(TransportTypes.ConnectionType.BLE),
	BG1A(TransportTypes.ConnectionType.BLE),
	BG5(TransportTypes.ConnectionType.BT),
	BG5S(TransportTypes.ConnectionType.BLE),
	BG5A(TransportTypes.ConnectionType.OTHER),
	PO1(TransportTypes.ConnectionType.BLE),
	PO3(TransportTypes.ConnectionType.BLE),
	ECG3(TransportTypes.ConnectionType.BLE),
	ECG3USB(TransportTypes.ConnectionType.USB),
	FDIR_V3(TransportTypes.ConnectionType.BLE),
	KD926(TransportTypes.ConnectionType.BLE),
	KD723(TransportTypes.ConnectionType.BLE),
	TS28B(TransportTypes.ConnectionType.BLE),
	NT13B(TransportTypes.ConnectionType.BLE),
	PT3SBT(TransportTypes.ConnectionType.BLE),
	CBP(TransportTypes.ConnectionType.BLE),
	CBG(TransportTypes.ConnectionType.BLE),
	CPO(TransportTypes.ConnectionType.BLE),
	CHS(TransportTypes.ConnectionType.BLE),
	CBS(TransportTypes.ConnectionType.BLE);
	
	TransportTypes.ConnectionType connectionType;
	private DiscoveryTypeEnum(TransportTypes.ConnectionType connectionType){
		this.connectionType = connectionType;
	}
	
	
	/**
	 * The result depends only on the argument, not on the constant it is called on, and callers
	 * here pass the same constant. A null argument throws NullPointerException from the enum
	 * switch, and NULL and BP3M, which have no case, give an empty string.
	 */
	public String getType(DiscoveryTypeEnum discoveryType){
		String type = "";
		switch (discoveryType) {
		// Most strings equal the constant name. Exceptions include HS2SPRO as HS2S Pro, BP550BT as
		// KN-550BT, ABPM as ABP100, ECG3USB as ECGUSB, and the KD and FDIR constants, which gain
		// hyphens.
		case AM3:
			type = "AM3";
			break;
		case AM3S:
			type = "AM3S";
			break;
		case AM4:
			type = "AM4";
			break;
		case AM5:
			type = "AM5";
			break;
		case AM6:
			type = "AM6";
			break;
		case HS2:
			type = "HS2";
			break;
		case HS2S:
			type = "HS2S";
			break;
		case HS2SPRO:
			type = "HS2S Pro";
			break;
		case HS3:
			type = "HS3";
			break;
		case HS4:
			type = "HS4";
			break;
		case HS4S:
			type = "HS4S";
			break;
		// Both HS5 constants share HS5, so the string alone cannot tell them apart.
		case HS5_BT:
		case HS5_WIFI:
			type = "HS5";
			break;
		case BP3L:
			type = "BP3L";
			break;
		case BP5:
			type = "BP5";
			break;
		case BP5S:
			type = "BP5S";
			break;
		case BP7:
			type = "BP7";
			break;
		case BP7S:
			type = "BP7S";
			break;
		case BP550BT:
			type = "KN-550BT";
			break;
		// KD-5811BT is the same text that DeviceScanner switches on in startScan and looks for in
		// addDeviceColor.
		case KD5811BT:
			type = "KD-5811BT";
			break;
		case ABPM:
			type = "ABP100";
			break;
		case BG1S:
			type = "BG1S";
			break;
		case BG1A:
			type = "BG1A";
			break;
		case BG5:
			type = "BG5";
			break;
		case BG5S:
			type = "BG5S";
			break;
		case BG5A:
			type = "BG5A";
			break;
		case PO1:
			type = "PO1";
			break;
		case PO3:
			type = "PO3";
			break;
		case ECG3:
			type = "ECG3";
			break;
		case ECG3USB:
			type = "ECGUSB";
			break;
		case FDIR_V3:
			type = "FDIR-V3";
			break;
		case KD926:
			type = "KD-926";
			break;
		case KD723:
			type = "KD-723";
			break;
		case TS28B:
			type = "TS28B";
			break;
		case NT13B:
			type = "NT13B";
			break;
		case PT3SBT:
			type = "PT3SBT";
			break;
		case CBP:
			type = "CBP";
			break;
		case CBG:
			type = "CBG";
			break;
		case CPO:
			type = "CPO";
			break;	
		case CHS:
			type = "CHS";
			break;	
		case CBS:
			type = "CBS";
			break;							
		default:
			break;
		}
		return type;
	}
}
