/*
 * Read-only holder for the reply's code and message; with no setters or constructor, its fields
 * are set only by reflective deserialisation.
 */
package com.ellelor.communication.base.statistical.model;

/**
 * The statistics server's reply, e.g. {"code":100,"message":"success"}.
 */
public class ResponseModel {

    /**
     * Stays 0 when the reply carries no code.
     */
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
