/*
 * Drives a gas detector over Modbus RTU carried in one Bluetooth GATT characteristic. Each request
 * method builds a frame with ModbusRTU, stores it in mCharacteristic and writes it; each parse
 * method takes a reply frame, strips its header through Read_Parse and decodes the payload into
 * public fields. Requests and parses are separate calls, so the caller must pass each reply to the
 * parse method that matches the last request. mbAdr, set by parseMBadr, addresses all later
 * requests and writes except readVersion, and Diskret, set by parseParam, scales parsereqMGconc,
 * so those two parses should run first.
 */
package com.weldaren.dgsandroidcfg.library;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.io.UnsupportedEncodingException;

public class DGS {
    /**
     * Code_to_char returns these for certain byte codes, so gas names sent by the device can carry
     * formula letters and subscript digits.
     */
    public static char[] sub_symbols = {'x','y','₀','₁','₂','₃','₄','₅','₆','₇','₈','₉'};

    /**
     * Both directions share this gatt and characteristic: requests are written to it and replies
     * are read back from it.
     */
    public BluetoothGatt mBluetoothGatt;
    public BluetoothGattCharacteristic mCharacteristic;

    public boolean ServiceMode=false;
    public char[] status;
    public String hard_version;
    public int state;
    public float conc;
    public int acp;
    public float mg_conc;
    public long zavod_number;
    public byte mbAdr;
    public short limit1,limit2,hist1,hist2,delay1,delay2,magnit_calib,init_I,service_I, abort_time,dead_zone;
    public short low_point20, hi_point20;
    public short low_range,hi_range;
    public boolean downlim1=false, downlim2=false;
    /**
     * Starts at 1, so mg_conc is unscaled but never divided by zero before parseParam sets it from
     * gazDiskret.
     */
    public short Diskret=1;
    public short iDiskret=0;
    public  byte main_unit,mode_unit,hartAdr;
    public short settings;
    public BaudRate baudRate;
    public Parity parity;
    public StopBit stopBit;
    public enum StopBit {
        b1,
        b2
    }
    public enum Parity {
        none,
        even,
        odd
    }
    public enum BaudRate {
        b1200,
        b2400,
        b4800,
        b9600,
        b19200,
        b38400,
        b57600,
        b115200
    }

    public String sUnit, ssUnit;
    public String sGaz;

    public ModbusRTU MB = new ModbusRTU();
    public String[] gazType;
    public String[] gazUnit;
    public short[] gazDiskret;

    /**
     * gazType, gazUnit and gazDiskret are lookup tables indexed by bit fields of settings and by a
     * unit byte, so their order must match the codes the device sends.
     */
    public DGS(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
        mBluetoothGatt = gatt;
        mCharacteristic = characteristic;
        status = new char[70];
        zavod_number=0;
        gazType = new String[] {"отключен","СxНy","O2","H2S","SO2","NO","NO2","Cl2","NH3","CO","CO2","Hx"};
        gazUnit = new String[] {"%Об.д","PPM","PPB", "%НКПР","G_CM3","uG_M3","мкг/м3","млн-1","%VOL","мг/м3"};
        gazDiskret = new short[]{1,10,100};
    }
    public String sTypeDetector;

    /**
     * Function 6 writes one holding register; MB.check_write can test the reply's function code.
     */
    public void writereg(short registr, short value)
    {
        byte[] out = MB.WRITE_Make(mbAdr, registr, value );
        mCharacteristic.setValue(out);
        mBluetoothGatt.writeCharacteristic(mCharacteristic);
    }

    /**
     * Function 16 writes quantity registers taken from the start of wBuf, so quantity must not
     * exceed wBuf.length.
     */
    public void writearray(short startregistr, short[] wBuf, short quantity)
    {
        byte[] out = MB.WRITE16_Make(mbAdr, startregistr, quantity,wBuf );
        mCharacteristic.setValue(out);
        mBluetoothGatt.writeCharacteristic(mCharacteristic);
    }

    public void readVersion()
    {
        // Sent to address 0 rather than mbAdr, so it works before parseMBadr has set the address;
        // reads 2 input registers (function 4) from 0x0103.
        byte[] out = MB.Read_Make((byte)0,(short)0x0103,(short)2,(byte)4);
        mCharacteristic.setValue(out);
        mBluetoothGatt.writeCharacteristic(mCharacteristic);
    }

    public void parseVersion(byte[] data)
    {
        byte[] resp = new byte[4];
        MB.Read_Parse(data,resp);
        // The third part is a 16-bit big-endian number, e.g. resp {1, 2, 0x01, 0x02} gives
        // "1.2.258".
        hard_version=resp[0]+"."+resp[1]+"."+(((resp[2] & 0xff)<<8)+(resp[3] & 0xff));
    }

    public void reqMBadr()
    {
        // Also sent to address 0: three holding registers from register 1, which fill the six
        // bytes parseMBadr expects.
        byte[] out = MB.Read_Make((byte)0,(short)1,(short)3,(byte)3);
        mCharacteristic.setValue(out);
        mBluetoothGatt.writeCharacteristic(mCharacteristic);
    }

    public boolean parseMBadr(byte[] data)
    {
        byte[] resp = new byte[6];
        MB.Read_Parse(data,resp);
        mbAdr=resp[0];
        // resp[1] packs the line settings: bits 0-3 index BaudRate, bits 4-5 Parity, bit 6
        // StopBit; e.g. 0x13 gives b9600, even, b1. A baud nibble above 7 or parity bits of 3
        // index past the enum and throw.
        baudRate=BaudRate.values()[resp[1]&0x0F];
        parity =Parity.values()[(resp[1]&0x30)>>4];
        stopBit=StopBit.values()[(resp[1]&0x40)>>6];
        hartAdr=resp[3];

        return true;
    }

    public void reqParam()
    {
        // 18 holding registers from register 4 give the 36 bytes parseParam reads.
        byte[] out = MB.Read_Make(mbAdr,(short)4,(short)18,(byte)3);
        mCharacteristic.setValue(out);
        mBluetoothGatt.writeCharacteristic(mCharacteristic);
    }

    public boolean parseParam(byte[] data)
    {
        byte[] resp = new byte[36];
        MB.Read_Parse(data,resp);
        settings=(short)(((resp[0] & 0xff)<<8)+(resp[1] & 0xff));
        low_range=(short)(((resp[2] & 0xff)<<8)+(resp[3] & 0xff));
        hi_range=(short)(((resp[4] & 0xff)<<8)+(resp[5] & 0xff));
        // The top bit of the high byte is the limit's direction (down), left out of the value.
        limit1=(short)(((resp[6] & 0x7f)<<8)+(resp[7] & 0xff));
        if ((resp[6] & 0x80)!=0) downlim1=true; else downlim1=false;
        limit2=(short)(((resp[8] & 0x7f)<<8)+(resp[9] & 0xff));
        if ((resp[8] & 0x80)!=0) downlim2=true; else downlim2=false;

        // These single bytes are sign-extended, so a byte of 0x80 or more gives a negative value.
        hist1=resp[10];
        hist2=resp[11];
        delay1=resp[12];
        delay2=resp[13];
        // Bytes 16-19, 26-27 and 30-31 of the block are not decoded.
        abort_time=(short)(((resp[14] & 0xff)<<8)+(resp[15] & 0xff));
        magnit_calib=(short)(((resp[20] & 0xff)<<8)+(resp[21] & 0xff));
        init_I=(short)(((resp[22] & 0xff)<<8)+(resp[23] & 0xff));
        service_I=(short)(((resp[24] & 0xff)<<8)+(resp[25] & 0xff));
        dead_zone=(short)(((resp[28] & 0xff)<<8)+(resp[29] & 0xff));
        // The serial number spans two registers, high register first.
        zavod_number=((resp[32] & 0xff)<<24)+((resp[33] & 0xff)<<16)+((resp[34] & 0xff)<<8)+(resp[35] & 0xff);
        // settings bits 8-9 pick the divisor, bits 0-2 the gas and bits 4-7 the unit; e.g. 0x0219
        // gives Diskret 100, gazType[1] and gazUnit[1].
        Diskret=gazDiskret[(settings&0x0300)>>8];
        iDiskret=(short) ((settings&0x0300)>>8);
        sGaz=gazType[settings&0x7];
        sUnit=gazUnit[(settings&0xF0)>>4];
        return true;
    }

    public void readNameGaz()
    {
        byte[] out = MB.Read_Make(mbAdr,(short)0x20,(short)8,(byte)3);
        mCharacteristic.setValue(out);
        mBluetoothGatt.writeCharacteristic(mCharacteristic);
    }

    /**
     * Fills sGaz with 16 characters from 8 registers at 0x20, replacing any name set by
     * parseParam.
     */
    public void parseNameGaz(byte[] data) throws UnsupportedEncodingException {
        byte[] resp = new byte[16];
        MB.Read_Parse(data,resp);
        sGaz="";
        // each register holds two characters, low byte first
        for (byte k=0;k<16;k+=2) {
            sGaz=sGaz+Code_to_char(resp[k+1]);
            sGaz=sGaz+Code_to_char(resp[k]);
        }
    }

    public void reqUnit()
    {
        byte[] out = MB.Read_Make(mbAdr,(short)0x71,(short)11,(byte)3);
        mCharacteristic.setValue(out);
        mBluetoothGatt.writeCharacteristic(mCharacteristic);
    }

    public boolean parseUnit(byte[] data)
    {
        byte[] resp = new byte[22];
        MB.Read_Parse(data,resp);
        // resp[9] is the low byte of the fifth register read (0x75): bit 2 gives main_unit and bit
        // 0 mode_unit.
        main_unit=(byte)((resp[9]&0x04)>>2);
        mode_unit=(byte)(resp[9]&0x01);
        low_point20=(short)(((resp[0] & 0xff)<<8)+(resp[1] & 0xff));
        hi_point20=(short)(((resp[2] & 0xff)<<8)+(resp[3] & 0xff));
        // The low byte of the last register (0x7B) indexes gazUnit, which has ten entries.
        ssUnit=gazUnit[resp[21]];
        return true;
    }

    public void reqMGconc()
    {
        byte[] out = MB.Read_Make(mbAdr,(short)0x166,(short)2,(byte)4);
        mCharacteristic.setValue(out);
        mBluetoothGatt.writeCharacteristic(mCharacteristic);
    }

    public int parsereqMGconc(byte[] data)
    {
        byte[] resp = new byte[4];
        MB.Read_Parse(data,resp);
        // The 32-bit value arrives low register first, e.g. resp {0x00, 0x64, 0x00, 0x00} gives
        // 100, and with Diskret 10 mg_conc becomes 10.0.
        int tmpacp=((resp[2] & 0xff)<<24)+((resp[3] & 0xff)<<16)+
                ((resp[0] & 0xff)<<8)+(resp[1] & 0xff);
        mg_conc=(float)tmpacp/Diskret;
        return tmpacp;
    }

    public void reqADC()
    {
        byte[] out = MB.Read_Make(mbAdr,(short)0x125,(short)1,(byte)4);
        mCharacteristic.setValue(out);
        mBluetoothGatt.writeCharacteristic(mCharacteristic);
    }

    public int parseADC(byte[] data)
    {
        byte[] resp = new byte[2];
        MB.Read_Parse(data,resp);
        // The short cast makes readings above 0x7FFF negative, e.g. 0xFFFF is stored as -1.
        acp=(short)(((resp[0] & 0xff)<<8)+(resp[1] & 0xff));
        return acp;
    }

    public void req1reg(short registr)
    {
        // Function 3 reads a holding register; req1ireg and req2ireg use function 4 for input
        // registers.
        byte[] out = MB.Read_Make(mbAdr,registr,(short)1,(byte)3);
        mCharacteristic.setValue(out);
        mBluetoothGatt.writeCharacteristic(mCharacteristic);
    }

    public void req1ireg(short registr)
    {
        byte[] out = MB.Read_Make(mbAdr,registr,(short)1,(byte)4);
        mCharacteristic.setValue(out);
        mBluetoothGatt.writeCharacteristic(mCharacteristic);
    }

    public void req2ireg(short registr)
    {
        byte[] out = MB.Read_Make(mbAdr,registr,(short)2,(byte)4);
        mCharacteristic.setValue(out);
        mBluetoothGatt.writeCharacteristic(mCharacteristic);
    }

    public int parsereqINT(byte[] data)
    {
        byte[] resp = new byte[4];
        MB.Read_Parse(data,resp);
        // Same low-register-first order as parsereqMGconc, for replies to req2ireg.
        return ((resp[2] & 0xff)<<24)+((resp[3] & 0xff)<<16)+
                ((resp[0] & 0xff)<<8)+(resp[1] & 0xff);
    }

    public short parse1reg(byte[] data)
    {
        byte[] resp = new byte[2];
        MB.Read_Parse(data,resp);
        return (short)(((resp[0] & 0xff)<<8)+(resp[1] & 0xff));
    }

    /**
     * Maps device codes to subscript characters, e.g. 9 gives '₄' and 29 gives '₀'; any other code
     * is returned as that character, with negative bytes sign-extended.
     */
    public char Code_to_char(byte code){
        switch (code){
            case 7: return sub_symbols[0];
            case 8: return sub_symbols[1];
            case 9: return sub_symbols[6];
            case 12: return sub_symbols[4];
            case 14: return sub_symbols[5];
            case 16: return sub_symbols[7];
            case 20: return sub_symbols[8];
            case 21: return sub_symbols[9];
            case 23: return sub_symbols[10];
            case 26:return sub_symbols[11];
            case 28: return sub_symbols[3];
            case 29: return sub_symbols[2];
            default: return (char)code;
        }
    }

    /**
     * readCharacteristic is asynchronous, so the reply reaches the caller through the GATT
     * callback, not this method.
     */
    public void startRead(){
        // read Rx
        mBluetoothGatt.readCharacteristic(mCharacteristic);
    }

}
