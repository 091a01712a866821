// Stand-in for the gas detector, a device: under Robolectric it advertises under a name through
// ShadowBluetoothLeScanner, accepts a GATT connection, offers the service and characteristic that
// MainActivity looks for, and answers each Modbus RTU request written to the characteristic from
// its register store. Functions 3 and 4 read, 6 and 16 write; any other function gets no reply.
// The length byte in front of a request is the BLE bridge's framing, and the request's CRC is not
// judged. A reply is plain Modbus RTU with its CRC, low byte first.
package com.weldaren.dgsandroidcfg.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import com.weldaren.dgsandroidcfg.MainActivity;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DetectorStandIn extends BluetoothGattCallback {
    /** Holding registers 0 to 0x7F and input registers 0 to 0x16F. */
    public final short[] holding = new short[0x80];
    public final short[] input = new short[0x170];
    /** Each holding register written, in order, as {register, value}. */
    public final List<int[]> writes = new CopyOnWriteArrayList<>();
    /** Cleared, the detector takes requests but answers none. */
    public volatile boolean answering = true;

    private BluetoothGattCallback app;
    private volatile boolean replied;

    public DetectorStandIn(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            app = shadowGatt.getGattCallback();
            shadowGatt.setGattCallback(this);
            BluetoothGattService service = new BluetoothGattService(MainActivity.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(MainActivity.CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowGatt.addDiscoverableService(service);
            shadowGatt.notifyConnection(address);
        });
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(device, null, -60, 0));
    }

    /** The state bits, low word in register 262 and high word in 263. */
    public void setState(int state) {
        input[262] = (short) state;
        input[263] = (short) (state >> 16);
    }

    /** The concentration in counts of Diskret, low word in 0x166 and high word in 0x167. */
    public void setConcentration(int counts) {
        input[0x166] = (short) counts;
        input[0x167] = (short) (counts >> 16);
    }

    public void setAdc(int adc) {
        input[0x125] = (short) adc;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] reply = answering ? answer(characteristic.getValue()) : null;
        replied = reply != null;
        // The reply waits in the characteristic for the app's next read.
        if (replied) characteristic.setValue(reply);
        app.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        // A read with no fresh reply is not passed on, so the app gets no read callback at all,
        // whereas a real GATT read reports back with a status either way.
        if (replied) app.onCharacteristicRead(gatt, characteristic, value, status);
    }

    private byte[] answer(byte[] request) {
        int function = request[2];
        int register = word(request, 3);
        int count = word(request, 5);
        byte[] reply;
        switch (function) {
            case 3:
            case 4:
                short[] store = function == 3 ? holding : input;
                reply = new byte[5 + 2 * count];
                reply[2] = (byte) (2 * count);
                for (int i = 0; i < count; i++) {
                    reply[3 + 2 * i] = (byte) (store[register + i] >> 8);
                    reply[4 + 2 * i] = (byte) store[register + i];
                }
                break;
            case 6:
                write(register, count);
                reply = new byte[8];
                System.arraycopy(request, 3, reply, 2, 4);
                break;
            case 16:
                for (int i = 0; i < count; i++) write(register + i, word(request, 8 + 2 * i));
                reply = new byte[8];
                System.arraycopy(request, 3, reply, 2, 4);
                break;
            default:
                // An unknown function gets silence here, where a Modbus slave answers with an
                // exception reply: the function code with its top bit set and exception code 1.
                return null;
        }
        reply[0] = request[1];
        reply[1] = (byte) function;
        int crc = crc16(reply, reply.length - 2);
        reply[reply.length - 2] = (byte) crc;
        reply[reply.length - 1] = (byte) (crc >> 8);
        return reply;
    }

    private void write(int register, int value) {
        holding[register] = (short) value;
        writes.add(new int[]{register, value});
    }

    private static int word(byte[] frame, int at) {
        return ((frame[at] & 0xff) << 8) | (frame[at + 1] & 0xff);
    }

    private static int crc16(byte[] frame, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= frame[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }
}
