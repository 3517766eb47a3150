/*
 * Exposes the AM6 message keys as a BaseProfile and adds no members.
 */
package com.ellelor.communication.control;

import com.ellelor.sdk.command.am6.Am6MessageKey;

public class Am6Profile extends Am6MessageKey implements BaseProfile {
}
