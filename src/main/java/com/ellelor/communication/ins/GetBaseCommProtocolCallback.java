package com.ellelor.communication.ins;

import com.ellelor.communication.base.protocol.BaseCommProtocol;

/**
 * A command set that hands out its protocol, so that another command set can share the link.
 */
public interface GetBaseCommProtocolCallback {

    /**
     * Returns the protocol this set sends on, so a caller can use the same link instead of opening
     * another.
     */
    BaseCommProtocol getBaseCommProtocol();
}
