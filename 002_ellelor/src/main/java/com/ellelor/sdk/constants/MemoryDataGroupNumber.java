/*
 * Group selector codes, each exposing its fixed integer through getValue: 0x00, 0x01 and 0xFE.
 */
package com.ellelor.sdk.constants;

public enum MemoryDataGroupNumber {
    GROUP_1(0x00),
    GROUP_2(0x01),
    GROUP_ALL(0xFE);

    private int value;

    MemoryDataGroupNumber(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
