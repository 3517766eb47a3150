package com.ellelor.communication.control;

/**
 * The actions and keys of the blood-pressure devices.
 */
public interface BpProfile extends BaseProfile {
}
