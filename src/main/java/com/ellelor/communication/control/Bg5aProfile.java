/*
 * BG5A message keys, made usable wherever a BaseProfile is expected.
 */
package com.ellelor.communication.control;

import com.ellelor.sdk.command.bg5a.Bg5aMessageKey;

public class Bg5aProfile extends Bg5aMessageKey implements BaseProfile {
}
