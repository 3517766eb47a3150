package com.ellelor.communication.control;

/**
 * The actions and keys that every device profile shares.
 */
public interface BaseProfile {
}
