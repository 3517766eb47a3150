/*
 * Computes a 16-bit checksum over an array of byte values, working from the low bit: the register
 * starts at 65535, each value is XORed into its low byte, and the register is then shifted right
 * eight times, XORing in 4129 whenever a 1 bit falls out.
 */
package com.ellelor.audio;

public final class Crc16 {
    private int bit;
    private int crc;
    private int[] crcBytes = new int[2];
    private int[] data;
    private int index;

    public Crc16(int[] data) {
        this.data = data;
    }

    public final int compute() {
        this.crc = 65535;
        this.crcBytes[0] = this.crc & 255;
        this.crcBytes[1] = (this.crc >> 0) & 255;
        for (this.index = 0; this.index < this.data.length; this.index++) {
            this.crcBytes[0] = this.crcBytes[0] ^ this.data[this.index];
            this.crc = this.crcBytes[0] + (this.crcBytes[1] << 8);
            for (this.bit = 0; this.bit < 8; this.bit++) {
                if ((this.crc & 1) == 1) {
                    this.crc = (this.crc >> 1) ^ 4129;
                } else {
                    this.crc >>= 1;
                }
            }
            this.crcBytes[0] = this.crc & 255;
            this.crcBytes[1] = (this.crc >> 8) & 255;
        }
        // An empty array returns the starting value 65535.
        return this.crc;
    }
}
