/*
 * Builds Modbus RTU request frames and pulls payloads out of replies. Every built frame carries
 * one extra leading byte before the slave address, and GetCRC16 covers that byte and the body up
 * to the two trailing CRC bytes. Read_Parse instead expects a reply that starts at the slave
 * address.
 */
package com.weldaren.dgsandroidcfg.library;

import android.util.Log;

public class ModbusRTU {
    public ModbusRTU(){
    }

    /**
     * Nine bytes: leading byte, address, function cmd, start register and quantity both
     * big-endian, then the CRC.
     */
    public  byte[] Read_Make(byte adr, short startreg, short quantity, byte cmd) //тут адрес регистра
    {
        byte[] msg = new byte[9];

        msg[0]=8;
        msg[1]=adr;
        msg[2]=cmd;
        msg[3]=(byte)(startreg>>8);
        msg[4]= (byte)(startreg);
        msg[5]= (byte)(quantity>>8);
        msg[6]= (byte)(quantity);
        byte[] crc =GetCRC16(msg,msg.length);
        msg[7]= crc[0];
        msg[8]= crc[1];
        return msg;
    }

    public  void Read_Parse(byte[] b /*входные*/, byte[] result/*выходные*/)
    {
        short i;
        // Replies shorter than 3 bytes, or with any function other than 3 or 4, leave result
        // unchanged.
        if ((b.length < 3)||((b[1] != 3)&&(b[1] != 4))) {
            Log.d("Error","Incorrect pack");
        }
        else {
            // The copy is bounded by the byte count, the packet and result; e.g. byte count 4 into
            // a 2-byte result copies only 2 bytes.
            int end = Math.min((b[2] & 0xFF)+3, Math.min(b.length, result.length+3));
            for (i=3;i<end; i++)
                result[i-3] = b[i];
        }
    }

    public  byte[] WRITE_Make(byte adr, short registr, short data)
    {
        byte[] msg = new byte[9];
        msg[0]=8;
        msg[1]=adr;
        msg[2]=6;
        msg[3]=(byte)(registr>>8);
        msg[4]= (byte)(registr);
        msg[5]= (byte)(data>>8);
        msg[6]= (byte)(data);

        byte[] crc =GetCRC16(msg,msg.length);
        msg[7]= crc[0];
        msg[8]= crc[1];
        return msg;
    }

    public  byte[] WRITE16_Make(byte adr, short registr, short quantity, short[] data)
    {
        // The frame needs 10 bytes of header and CRC plus 2 per register, e.g. quantity 2 gives 14
        // bytes, msg[0] = 12 and a byte count of 4.
        byte[] msg= new byte[quantity*2+10];
        msg[0]=(byte)(quantity*2+8);
        msg[1]=adr;
        msg[2]=16;
        msg[3]=(byte)(registr>>8);
        msg[4]= (byte)(registr);
        msg[5]= (byte)(quantity>>8);
        msg[6]= (byte)(quantity);
        msg[7]= (byte)(quantity*2);
        for (short k=0; k<quantity; k++) {
            msg[k*2+8]= (byte) (data[k]>>8);
            msg[k*2+9]= (byte) (data[k]);
        }
        byte[] crc =GetCRC16(msg,quantity*2+10);
        msg[quantity*2+8]= crc[0];
        msg[quantity*2+9]=crc[1];
        return msg;
    }

    public  boolean check_write(byte[] b)// проверка записи заданy
    {
        // Checks only the function code at b[1], so b needs at least 2 bytes.
        return ((b[1] == 6) || (b[1] ==16));
    }

    private byte[] GetCRC16(byte[] nData,int wLength) {
        byte nTemp;
        short i, j;
        short wCRCWord = (short) 0xFFFF;
        byte[] crcByte = new byte[2];
        for (i = 0; i < wLength-2; i++) {
            nTemp = nData[i];
            wCRCWord = (short) (wCRCWord ^ (nTemp & 0xFF));
            for (j = 0; j < 8; j++) {
                byte LSB = (byte) (wCRCWord & 1);
                // >> on a short sign-extends, so the mask clears the top bit to get a logical
                // shift.
                wCRCWord = (short) ((wCRCWord >> 1) & 0x7FFF);
                if (LSB == 1) wCRCWord ^= 0xA001;
            }
        }
        // The CRC is stored low byte first, as Modbus RTU requires.
        crcByte[1] = (byte) (((wCRCWord >> 8) & 0xFF));
        crcByte[0] = (byte) ((wCRCWord) & 0xFF);
        return crcByte;
    }
}
