package com.ellelor.communication.utils;

import java.util.List;

/**
 * Description of a firmware package for a device upgrade. The header fields are sent to the
 * device before the data blocks; crcList holds one CRC per data block, in block order.
 */
public class FirmWare {

    /**
     * The setters keep the arrays as given; nothing checks them against the widths stated on the
     * getters.
     */
    private byte[] blockNum;
    private byte[] fwVer;
    private byte[] fwSize;
    private byte[] crcCode;
    /**
     * Kept apart from fwList; nothing here ties this count to the list's size.
     */
    private int fwAmount;
    private List<FirmwareInfo> fwList;
    /**
     * Nothing here checks the list's size against blockNum.
     */
    private List<byte[]> crcList;

    /**
     * Number of data blocks, 2 bytes.
     */
    public byte[] getBlockNum() {
        return blockNum;
    }

    public void setBlockNum(byte[] blockNum) {
        this.blockNum = blockNum;
    }

    /**
     * Package version, 3 bytes.
     */
    public byte[] getFwVer() {
        return fwVer;
    }

    public void setFwVer(byte[] fwVer) {
        this.fwVer = fwVer;
    }

    /**
     * Package size, 3 bytes.
     */
    public byte[] getFwSize() {
        return fwSize;
    }

    public void setFwSize(byte[] fwSize) {
        this.fwSize = fwSize;
    }

    /**
     * CRC of the whole package, 4 bytes.
     */
    public byte[] getCrcCode() {
        return crcCode;
    }

    public void setCrcCode(byte[] crcCode) {
        this.crcCode = crcCode;
    }

    /**
     * Number of sub-images described by {@link #getFwList()}.
     */
    public int getFwAmount() {
        return fwAmount;
    }

    public void setFwAmount(int fwAmount) {
        this.fwAmount = fwAmount;
    }

    public List<FirmwareInfo> getFwList() {
        return fwList;
    }

    public void setFwList(List<FirmwareInfo> fwList) {
        this.fwList = fwList;
    }

    /**
     * CRC of each data block (2 bytes each), indexed by block number.
     */
    public List<byte[]> getCrcList() {
        return crcList;
    }

    public void setCrcList(List<byte[]> crcList) {
        this.crcList = crcList;
    }

    /**
     * One sub-image of the package.
     */
    public static class FirmwareInfo {

        private byte[] fwVerN;
        private byte[] fwSizeN;
        private byte[] fwCipherCrc;
        private byte[] fwTextCrc;

        /**
         * Sub-image version, 3 bytes.
         */
        public byte[] getFwVerN() {
            return fwVerN;
        }

        public void setFwVerN(byte[] fwVerN) {
            this.fwVerN = fwVerN;
        }

        /**
         * Sub-image size, 3 bytes.
         */
        public byte[] getFwSizeN() {
            return fwSizeN;
        }

        public void setFwSizeN(byte[] fwSizeN) {
            this.fwSizeN = fwSizeN;
        }

        /**
         * CRC of the encrypted sub-image, 4 bytes.
         */
        public byte[] getFwCipherCrc() {
            return fwCipherCrc;
        }

        public void setFwCipherCrc(byte[] fwCipherCrc) {
            this.fwCipherCrc = fwCipherCrc;
        }

        /**
         * CRC of the plain sub-image, 4 bytes.
         */
        public byte[] getFwTextCrc() {
            return fwTextCrc;
        }

        public void setFwTextCrc(byte[] fwTextCrc) {
            this.fwTextCrc = fwTextCrc;
        }
    }
}
