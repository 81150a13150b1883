/*
 * Wraps an APDU as a byte array plus a 16-bit status word. It serves both commands, built from
 * CLA, INS, P1, P2 with optional data and Le, and responses, split into data and status. BasicPCSC
 * transmits getBytes() and wraps each reply through the (data, status) constructor.
 */
package com.obvetec.pcsc;

import com.obvetec.util.Conversions;

import java.util.Arrays;

public class BasicAPDU { 
    private byte[] bytes = new byte[0];
    private short status = 0;

    /**
     * Raw response form: the final two bytes form the status and the rest is data, so
     * {0x01,0x90,0x00} keeps {0x01}; fewer than two bytes throws, and exactly two gives empty
     * data.
     */
    public BasicAPDU(byte[] data) throws Exception {
        if (data.length < 2) {
            throw new Exception("BasicAPDU: Invalid parameter(data)");
        }
        bytes = Arrays.copyOf(data, data.length - 2);
        status = (short) Conversions.makeWord(data[data.length - 1], data[data.length - 2]);
    }

    /**
     * Empty data leaves the zero-length default in place; status is narrowed through
     * Conversions.loWord.
     */
    public BasicAPDU(byte[] data, int status) throws Exception {
        if (data.length > 0) {
            bytes = Arrays.copyOf(data, data.length);
        }
        this.status = Conversions.loWord(status);
    }

    public BasicAPDU() {
    }
    
    public BasicAPDU(int cla, int ins, int p1, int p2) {
        //Save in byte array
        bytes =  new byte[4];
        bytes[0] = (byte) cla;
        bytes[1] = (byte) ins;
        bytes[2] = (byte) p1;
        bytes[3] = (byte) p2;
   }

    public BasicAPDU(int cla, int ins, int p1, int p2, int le) {
        bytes =  new byte[5];
        bytes[0] = (byte) cla;
        bytes[1] = (byte) ins;
        bytes[2] = (byte) p1;
        bytes[3] = (byte) p2;
        bytes[4] = (byte) le;
    }

    /**
     * Size is the 4 header bytes, plus a one-byte Lc and the data when data is non-null, plus one
     * Le byte when le is nonzero. For example, 3 data bytes with le=0 give 4+1+3 = 8 bytes, and Le
     * is left out.
     */
    public BasicAPDU(int cla, int ins, int p1, int p2, byte[] data, int le) {
        int size = 4;
        int index=4;
        if(data != null){
            size +=(data.length + 1);
        }
        if(le !=0) {
            size += 1;
        }
        bytes =  new byte[size];

        bytes[0] = (byte) cla;
        bytes[1] = (byte) ins;
        bytes[2] = (byte) p1;
        bytes[3] = (byte) p2;
        if(data != null) {
            bytes[index++] = Conversions.loByte(data.length);
            for(int i=0; i<data.length;i++) {
                bytes[index++] = data[i];
            }
        }
        if(le !=0) {
            bytes[index] = (byte) le; 
        }
    }

    /**
     * Indexes past the end are ignored without throwing.
     */
    public void setCmdByte(int index, byte value) {
        if(bytes==null)
            return;
        if(bytes.length<=index )
            return;
        bytes[index]=value;
    }


    public  byte[] getBytes() {
        // Returns the internal array itself, so caller changes alter this APDU.
        return bytes;
    }
    public short getStatus() {
        return this.status;
    }

    /**
     * Puts the high byte before the low byte, so the text reads as SW1 then SW2.
     */
    public String getStatusString() {
        byte[] stvalue = new byte[2];
        stvalue[0]=  Conversions.hiByte(status);
        stvalue[1]=  Conversions.loByte(status);
        return Conversions.byteArrayToHexString(stvalue);
    }
}
