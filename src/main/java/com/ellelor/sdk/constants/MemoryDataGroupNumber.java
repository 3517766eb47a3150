/*
 * Maps memory data groups to the codes 0x00, 0x01 and 0xFE, read through getValue.
 */
package com.ellelor.sdk.constants;

/**
 * 记忆数据组编号
 *
 */
public enum MemoryDataGroupNumber {
    GROUP_1(0x00),
    GROUP_2(0x01),
    GROUP_ALL(0xFE),
    ;

    MemoryDataGroupNumber(int value) {
        this.value = value;
    }

    private int value;

    public int getValue() {
        return value;
    }

}
