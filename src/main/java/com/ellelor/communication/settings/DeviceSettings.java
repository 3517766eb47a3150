/*
 * Mutable holder for per-device settings: a token and user id, cache and log directories, and
 * fourteen byte-sized values, each with a plain getter and setter. Setters store their argument as
 * given, with no checks, so callers own the meaning and range of every value.
 */
package com.ellelor.communication.settings;

import java.io.File;

public class DeviceSettings {

    /**
     * Null until setToken is called; no default is supplied.
     */
    private String token;
    private String userId;
    /**
     * Stored as the given File reference; nothing here creates the directory or checks that it
     * exists.
     */
    private File cacheDir;
    private File logDir;
    /**
     * Each byte field is signed, from -128 to 127; a value such as 200 passed in as (byte) 200
     * reads back as -56, so callers needing 0 to 255 must mask with 0xFF.
     */
    private byte retryCount;
    private byte timeout;
    private byte status;
    private byte priority;
    private byte channel;
    private byte level;
    private byte type;
    private byte code;
    private byte state;
    private byte index;
    private byte mode;
    private byte version;
    private byte format;
    private byte region;


    public String getToken() {
        return token;
    }

    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }


    public void setToken(String token) {
        this.token = token;
    }


    public String getUserId() {
        return userId;
    }

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }


    public byte getFormat() {
        return format;
    }

    public void setFormat(byte format) {
        this.format = format;
    }

    public File getCacheDir() {
        return cacheDir;
    }

    public void setCacheDir(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public File getLogDir() {
        return logDir;
    }

    public void setLogDir(File logDir) {
        this.logDir = logDir;
    }


    public byte getRegion() {
        return region;
    }

    public void setRegion(byte region) {
        this.region = region;
    }

    public byte getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(byte retryCount) {
        this.retryCount = retryCount;
    }

    public byte getTimeout() {
        return timeout;
    }

    public void setTimeout(byte timeout) {
        this.timeout = timeout;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public byte getChannel() {
        return channel;
    }

    public void setChannel(byte channel) {
        this.channel = channel;
    }

    public byte getLevel() {
        return level;
    }

    public void setLevel(byte level) {
        this.level = level;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte getCode() {
        return code;
    }

    public void setCode(byte code) {
        this.code = code;
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    public byte getIndex() {
        return index;
    }

    public void setIndex(byte index) {
        this.index = index;
    }
}
