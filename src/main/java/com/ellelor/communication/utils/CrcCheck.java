/*
 * Computes a 16-bit checksum over the stored int array: start at 0xffff, XOR each element into the
 * low byte, then shift the value right eight times.
 */
package com.ellelor.communication.utils;

public class CrcCheck {
	private int[] crcstr;
	
	int i;// 循环变量
	int j;
	int CRCX;
    int[] CRCY = new int[2];

	public CrcCheck(int[] crcstr) {
		super();
		this.crcstr = crcstr;
	}
 
	public int[] getCrcstr() {
		return crcstr;
	}

	public void setCrcstr(int[] crcstr) {
		this.crcstr = crcstr;
	}
	
	public int getCRCValue() {

		CRCX = 0xffff;
        CRCY[0] = CRCX & 0x00ff;  // 低位
        CRCY[1] = (CRCX & 0xff00) >>8; //高位右移8位
		for(i = 0;i<crcstr.length;i++){
			CRCY[0]=CRCY[0] ^ crcstr[i] ;
			CRCX = CRCY[0]+(CRCY[1]<<8);
			for(j = 0;j<8;j++){
				// If bit 0 is set, shift right and XOR with 0x1021; otherwise just shift.
				if((CRCX&0x0001)==1)  CRCX =(CRCX>>1)^0x1021;
				else    CRCX=(CRCX>>1);
			}

            CRCY[0] = CRCX & 0x00ff; //低位在前，高位在后
            CRCY[1] = (CRCX & 0xff00) >>8;
		}
		return(CRCX);//返回CRCX结果数据
	} 
}
