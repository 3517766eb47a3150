/*
 * Lists each supported device model together with the discovery method used to find it, and maps
 * each constant to the model name reported outward. The method is fixed per constant when the enum
 * is built and is read straight from the field, while getType turns a constant into its display
 * name. Some models appear as two constants that differ only by transport, so two constants can
 * share one name.
 */
package com.ellelor.communication.manager;

import com.ellelor.communication.manager.DiscoveryUtil.DiscoveryMethodEnum;

public enum DiscoveryTypeEnum {

	/**
	 * Constants differ by transport: HS5 appears twice, once as WIFI and once as BT, and NULL
	 * carries MIX rather than a single transport.
	 */
	NULL(DiscoveryMethodEnum.MIX), AM3(DiscoveryMethodEnum.BLE), AM3S(
			DiscoveryMethodEnum.BLE), AM4(DiscoveryMethodEnum.BLE), AM6(
			DiscoveryMethodEnum.OTHER), HS2(DiscoveryMethodEnum.BLE), HS2S(
			DiscoveryMethodEnum.BLE), HS2SPRO(DiscoveryMethodEnum.BLE), HS3(
			DiscoveryMethodEnum.BT), HS4(DiscoveryMethodEnum.BLE), HS4S(
			DiscoveryMethodEnum.BLE_IF_SUPPORT), HS5_WIFI(
			DiscoveryMethodEnum.WIFI), HS5_BT(DiscoveryMethodEnum.BT), BP3M(
			DiscoveryMethodEnum.USB), BP3L(DiscoveryMethodEnum.BLE), BP5(
			DiscoveryMethodEnum.BT), BP5S(DiscoveryMethodEnum.BLE), BP7(
			DiscoveryMethodEnum.BT), BP7S(DiscoveryMethodEnum.BLE_IF_SUPPORT), BP550BT(
			DiscoveryMethodEnum.BLE), KD5811BT(DiscoveryMethodEnum.OTHER), BP300CL(
			DiscoveryMethodEnum.OTHER), BP300CV(DiscoveryMethodEnum.OTHER), KN550LT(
			DiscoveryMethodEnum.OTHER), SMARTCOCKPIT(DiscoveryMethodEnum.OTHER), ABPM(DiscoveryMethodEnum.BLE), BG1S(
			DiscoveryMethodEnum.BLE), BG1A(DiscoveryMethodEnum.BLE), BG5(
			DiscoveryMethodEnum.BT), BG5S(DiscoveryMethodEnum.BLE), BG5A(
			DiscoveryMethodEnum.OTHER), PO1(DiscoveryMethodEnum.BLE), PO3(
			DiscoveryMethodEnum.BLE), FDIR_V3(DiscoveryMethodEnum.BLE), KD926(
			DiscoveryMethodEnum.BLE), KD723(DiscoveryMethodEnum.BLE), TS28B(DiscoveryMethodEnum.BLE), NT13B(DiscoveryMethodEnum.BLE), PT3SBT(DiscoveryMethodEnum.BLE), CBP(DiscoveryMethodEnum.BLE), CBG(DiscoveryMethodEnum.BLE), CPO(DiscoveryMethodEnum.BLE), CHS(DiscoveryMethodEnum.BLE), CBS(DiscoveryMethodEnum.BLE), ECG3(DiscoveryMethodEnum.BLE), ECG3USB(DiscoveryMethodEnum.USB), AM5(DiscoveryMethodEnum.OTHER);

	/**
	 * Package-private and not final, so code in this package reads it directly; it is assigned
	 * only in the constructor, one value per constant.
	 */
	DiscoveryMethodEnum method;

	private DiscoveryTypeEnum(DiscoveryMethodEnum method) {

		this.method = method;
	}

	/**
	 * @Title: getType
	 * @Description: get official type
	 */
	public String getType(DiscoveryTypeEnum typeEnum) {
		// The switch runs on the argument, not on this, so the receiver plays no part:
		// AM3.getType(BG5) returns "BG5". Most names copy the constant, but some are rewritten,
		// for example HS2SPRO gives "HS2S Pro", BP550BT gives "KN-550BT" and KD926 gives "KD-926".
		// A null argument makes the switch throw NullPointerException.
		switch (typeEnum) {

                    case AM3:
                        return "AM3";
                    case AM3S:
                        return "AM3S";
                    case AM4:
                        return "AM4";
                    case AM6:
                        return "AM6";

                    case HS2:
                        return "HS2";
                    case HS2S:
                        return "HS2S";
                    case HS2SPRO:
                        return "HS2S Pro";
                    case HS3:
                        return "HS3";
                    case HS4:
                        return "HS4";
                    case HS4S:
                        return "HS4S";
                    // Both HS5 constants fall through to the same name, so the returned string no
                    // longer tells Wi-Fi from Bluetooth.
                    case HS5_BT:
                    case HS5_WIFI:
                        return "HS5";

                    case BP3L:
                        return "BP3L";
                    case BP5:
                        return "BP5";
                    case BP5S:
                        return "BP5S";
                    case BP7:
                        return "BP7";
                    case BP7S:
                        return "BP7S";
                    case BP550BT:
                        return "KN-550BT";
                    case KD5811BT:
                        return "KD-5811BT";
                    case BP300CL:
                        return "BP-300CL";
                    case BP300CV:
                        return "BP-300CV";
                    case KN550LT:
                        return "KN-550LT";
                    case SMARTCOCKPIT:
                        return "SmartCockpit";

                    // The name is not derived from the constant here: ABPM is reported as
                    // "ABP100".
                    case ABPM:
                        return "ABP100";

                    case BG1S:
                        return "BG1S";
                    case BG1A:
                        return "BG1A";
                    case BG5:
                        return "BG5";
                    case BG5S:
                        return "BG5S";
                    case BG5A:
                        return "BG5A";

                    case PO1:
                        return "PO1";
                    case PO3:
                        return "PO3";

                    case FDIR_V3:
                        return "FDIR-V3";

                    case KD926:
                        return "KD-926";

                    case KD723:
                        return "KD-723";

                    case TS28B:
                        return "TS28B";

                    case NT13B:
                        return "NT13B";
                    case PT3SBT:
                        return "PT3SBT";
                    case ECG3:
                        return "ECG3";
                    case ECG3USB:
                        // The digit is dropped, so ECG3USB and ECG3 give "ECGUSB" and "ECG3".
                        return "ECGUSB";
                    case AM5:
                        return "AM5";
                    case CBP:
                        return "CBP";
                    case CBG    :
                        return "CBG";
                    case CPO    :
                        return "CPO";
                    case CHS    :
                        return "CHS";
                    case CBS    :
                        return "CBS";
		}
		// Reached by any constant without a case, such as NULL, which then yields the empty string
		// instead of an exception.
		return "";
	}

}
