/*
 * Checks ModbusRTU's request framing and reply checks, and DGS's reply parsers, on hand-built byte
 * frames with no Bluetooth involved. Each reply frame is address, function, byte count, data and
 * two trailing CRC bytes, which these tests fill with zeros.
 */
package com.weldaren.dgsandroidcfg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldaren.dgsandroidcfg.library.DGS;
import com.weldaren.dgsandroidcfg.library.ModbusRTU;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
  private final ModbusRTU mb = new ModbusRTU();
  private final DGS dgs = new DGS(null, null);

  /**
   * Narrows each int to a byte, so values such as 0xEC and 0xFE can be written unsigned.
   */
  private static byte[] bytes(int... values) {
    byte[] b = new byte[values.length];
    for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
    return b;
  }

  @Test
  public void framesCarryLengthByteAndStandardCrc() {
    // The argument order is address, register, count, function. Here that gives address 1,
    // function 4, register 0x103 and count 2, followed by the CRC with its low byte first.
    assertArrayEquals(bytes(8, 1, 4, 1, 3, 0, 2, 0x12, 0xEC), mb.Read_Make((byte) 1, (short) 0x103, (short) 2, (byte) 4));
    assertArrayEquals(bytes(8, 5, 6, 0, 3, 0, 0x80, 0xEB, 0x35), mb.WRITE_Make((byte) 5, (short) 3, (short) 0x80));
    // The value -2 goes out as its two's-complement word 0xFF 0xFE.
    assertArrayEquals(bytes(14, 1, 16, 0, 0x71, 0, 3, 6, 0x12, 0x34, 0, 1, 0xFF, 0xFE, 0x31, 0x4C),
        mb.WRITE16_Make((byte) 1, (short) 0x71, (short) 3, new short[]{0x1234, 1, -2}));
  }

  @Test
  public void readParseCopiesOnlyAcceptedFramesUpToTheByteCount() {
    byte[] result = bytes(9, 9, 9, 9);
    mb.Read_Parse(bytes(1, 6, 0, 3, 0, 0x80, 0, 0), result);
    assertArrayEquals(bytes(9, 9, 9, 9), result);
    // Only the 2 bytes named by the byte count are copied, so 0x56 and 0x78 are dropped and the
    // last two result bytes keep 9. The function-6 frame above changed nothing.
    mb.Read_Parse(bytes(1, 3, 2, 0x12, 0x34, 0x56, 0x78, 0, 0), result);
    assertArrayEquals(bytes(0x12, 0x34, 9, 9), result);
    assertTrue(mb.check_write(bytes(1, 6)));
    assertTrue(mb.check_write(bytes(1, 16)));
    assertFalse(mb.check_write(bytes(1, 3)));
  }

  @Test
  public void versionAndNetworkSettings() {
    // Bytes 1 and 2 and the word 0x012C = 300 give 1.2.300.
    dgs.parseVersion(bytes(1, 4, 4, 1, 2, 0x01, 0x2C, 0, 0));
    assertEquals("1.2.300", dgs.hard_version);
    dgs.parseMBadr(bytes(1, 3, 6, 5, 0x53, 0, 7, 0, 0, 0, 0));
    assertEquals(5, dgs.mbAdr);
    assertEquals(DGS.BaudRate.b9600, dgs.baudRate);
    assertEquals(DGS.Parity.even, dgs.parity);
    assertEquals(DGS.StopBit.b2, dgs.stopBit);
    assertEquals(7, dgs.hartAdr);
  }

  @Test
  public void parametersWithLimitDirections() {
    // The reply is 41 bytes: address, function, byte count 36, the 36 data bytes, then two CRC
    // bytes.
    byte[] reply = new byte[41];
    reply[1] = 3;
    reply[2] = 36;
    // The word 0x8032 gives limit 50 with downlim1 set, and 0x1000 gives 4096 with it clear, so
    // the top bit carries the direction. The last four bytes, 0x000186A0, give 100000.
    byte[] data = bytes(0x01, 0x23, 0, 0, 0x03, 0xE8, 0x80, 0x32, 0x10, 0x00, 5, 2, 3, 4, 0, 60,
        0, 0, 0, 0, 0, 9, 0x01, 0x90, 0x01, 0xC2, 0, 0, 0, 15, 0, 0, 0, 1, 0x86, 0xA0);
    System.arraycopy(data, 0, reply, 3, 36);
    dgs.parseParam(reply);
    assertEquals(10, dgs.Diskret);
    assertEquals(1, dgs.iDiskret);
    assertEquals("H2S", dgs.sGaz);
    assertEquals("PPB", dgs.sUnit);
    assertEquals(1000, dgs.hi_range);
    assertEquals(50, dgs.limit1);
    assertTrue(dgs.downlim1);
    assertEquals(4096, dgs.limit2);
    assertFalse(dgs.downlim2);
    assertEquals(5, dgs.hist1);
    assertEquals(4, dgs.delay2);
    assertEquals(60, dgs.abort_time);
    assertEquals(9, dgs.magnit_calib);
    assertEquals(400, dgs.init_I);
    assertEquals(450, dgs.service_I);
    assertEquals(15, dgs.dead_zone);
    assertEquals(100000, dgs.zavod_number);
  }

  @Test
  public void unitAndGasName() throws Exception {
    // The reply is 27 bytes: three header bytes, 22 data bytes and the CRC. The word 0x9C40 is
    // kept as a signed short.
    byte[] reply = new byte[27];
    reply[1] = 3;
    reply[2] = 22;
    reply[3] = (byte) 0x9C;
    reply[4] = 0x40;
    reply[6] = 1;
    reply[12] = 0x05;
    reply[24] = 9;
    dgs.parseUnit(reply);
    assertEquals(1, dgs.main_unit);
    assertEquals(1, dgs.mode_unit);
    assertEquals((short) 0x9C40, dgs.low_point20);
    assertEquals(1, dgs.hi_point20);
    assertEquals("мг/м3", dgs.ssUnit);

    // Characters come in byte pairs read swapped, so 'O','N' reads as NO.
    dgs.parseNameGaz(bytes(1, 3, 16, 'O', 'N', ' ', 12, ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', 0, 0));
    assertEquals("NO₂", dgs.sGaz.trim());
  }

  @Test
  public void concentrationAdcAndRegisters() {
    dgs.Diskret = 10;
    // Low word 0x0064 = 100 and high word 1 give 65536 + 100 = 65636 counts, and with Diskret 10
    // that is 6563.6.
    assertEquals(65636, dgs.parsereqMGconc(bytes(1, 4, 4, 0x00, 0x64, 0x00, 0x01, 0, 0)));
    assertEquals(6563.6f, dgs.mg_conc, 0.001f);
    // The word 0xFFFE reads signed as -2.
    assertEquals(-2, dgs.parseADC(bytes(1, 4, 2, 0xFF, 0xFE, 0, 0)));
    assertEquals(0x1234, dgs.parse1reg(bytes(1, 3, 2, 0x12, 0x34, 0, 0)));
    assertEquals(0x10082, dgs.parsereqINT(bytes(1, 4, 4, 0x00, 0x82, 0x00, 0x01, 0, 0)));
  }
}
