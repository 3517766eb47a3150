package com.ellelor.communication.commandcache;

/**
 * A queued command: sends it to the device when its turn comes.
 */
public interface CommandCacheInterface {

    /**
     * Run by the queue when this command's turn comes. It only starts the send.
     */
    void commandListener();
}
