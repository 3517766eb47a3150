/*
 * The same three groups as MemoryDataGroupNumber, but with codes 0x01, 0x02 and 0xFF, so the two
 * enums are not interchangeable.
 */
package com.ellelor.sdk.constants;

public enum MemoryDataGroupNumberBp300Cv {
    GROUP_1(0x01),
    GROUP_2(0x02),
    GROUP_ALL(0xFF);

    private int value;

    MemoryDataGroupNumberBp300Cv(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
