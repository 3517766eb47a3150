/*
 * Same groups for the BP-300CV, coded 0x01 and 0x02, with 0xFF for all groups.
 */
package com.ellelor.sdk.constants;

/**
 * BP-300CV 记忆数据组编号
 *
 */
public enum MemoryDataGroupNumberBp300Cv {
    GROUP_1(0x01),
    GROUP_2(0x02),
    GROUP_ALL(0xff),
    ;

    MemoryDataGroupNumberBp300Cv(int value) {
        this.value = value;
    }

    private int value;

    public int getValue() {
        return value;
    }

}
