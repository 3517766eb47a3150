/*
 * Combines the KD-5811BT message keys with the BpProfile interface type.
 */
package com.ellelor.communication.control;

import com.ellelor.sdk.command.kd5811bt.Kd5811BtMessageKey;

public class Kd5811btProfile extends Kd5811BtMessageKey implements BpProfile {

}
