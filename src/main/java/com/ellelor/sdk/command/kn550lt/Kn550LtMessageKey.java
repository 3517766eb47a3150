/*
 * Adds string keys and an action name for the parsers' JSON, alongside whatever BpProfile
 * supplies.
 */
package com.ellelor.sdk.command.kn550lt;

import com.ellelor.communication.control.BpProfile;

public class Kn550LtMessageKey implements BpProfile {
    public static String HAVE_IHB = "isHaveIHB";
    public static String TIME_FLAG = "timeFlag";
    public static String STATUS = "status";
    public static String ACTION_IDPS_KN550 = "action_idps_kn550";
}
