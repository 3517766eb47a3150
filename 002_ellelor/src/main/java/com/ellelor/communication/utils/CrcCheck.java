package com.ellelor.communication.utils;

/**
 * This class is about get CRC value through a string of byte to check data whether it is right. CRC length is
 * 2 bytes.
 * <p/>
 */
public class CrcCheck {
    private int[] crcstr;

    public int[] getCrcstr() {
        return crcstr;
    }

    public void setCrcstr(int[] crcstr) {
        this.crcstr = crcstr;
    }

    public CrcCheck(int[] crcstr) {
        super();
        this.crcstr = crcstr;
    }

    int byteIndex;
    int bitIndex;
    int crcRegister;
    int[] crcBytes = new int[2];

    /**
     * Get CRC Value
     *
     * @return CRC Value.
     */
    public int getCRCValue() {

        crcRegister = 0xffff;
        crcBytes[0] = (0xffff & 0x00ff);
        crcBytes[1] = (0xffff & 0x00ff);

        // The register starts at 0xffff, split into low and high bytes; each input value is XORed
        // into the low byte only, then the bytes are rejoined.
        for (byteIndex = 0; byteIndex < crcstr.length; byteIndex++) {
            crcBytes[0] ^= crcstr[byteIndex];
            crcRegister = crcBytes[0] + (crcBytes[1] << 8);

            for (bitIndex = 0; bitIndex < 8; bitIndex++) {
                if ((0x0001 & crcRegister) == 0x0001) {
                    // Shifts right and XORs 0x1021 whenever the bit shifted out is 1, eight times
                    // per input value.
                    crcRegister = (crcRegister >> 1) ^ 0x1021;
                } else {
                    crcRegister = crcRegister >> 1;
                }
            }

            crcBytes[0] = 0x00ff & crcRegister;
            crcBytes[1] = (0xff00 & crcRegister) >> 8;

        }
        // An empty array returns 0xffff.
        return crcRegister;
    }
}
