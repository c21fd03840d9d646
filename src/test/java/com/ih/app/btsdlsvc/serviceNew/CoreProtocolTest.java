/*
 * Tests the door-lock protocol under Robolectric against a GATT object whose callback records
 * every written value. setUp builds the connection, gives it three services with fff1 last, and
 * puts it into BTConnectionService's static fields. The first test checks the request frames that
 * DoorLockProtocol writes: header, code and checksum, then the payload after AES decryption. The
 * second builds reply frames the same way and feeds them to handleReceived. It then checks the
 * connection fields, database rows, broadcasts and follow-up requests those replies cause.
 * payloadOf and frame are inverses over the 20-byte layout, so one helper checks what the other
 * builds.
 */
package com.ih.app.btsdlsvc.serviceNew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import com.ih.app.btsdlsvc.TestSupport;
import com.ih.app.btsdlsvc.data.EnterListItem;
import com.ih.app.btsdlsvc.rest.api.KeyGet;
import com.ih.app.btsdlsvc.service.DBManager;
import com.samsung.android.AES128.util.AesEcb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/** DoorLockProtocol: request frames as the lock reads them, reply frames read from their offsets. */
@RunWith(RobolectricTestRunner.class)
public class CoreProtocolTest {

    /**
     * USER is exactly 8 characters, the width of the user-id field at the start of each payload,
     * so it fills that field with no cut and no padding.
     */
    static final String MAC = "AA:BB:CC:DD:EE:01", USER = "00000042";

    /**
     * Filled by the GATT callback in setUp; last() reads its newest entry. Each value is cloned,
     * so the list keeps its own copy of every frame.
     */
    final List<byte[]> written = new ArrayList<>();
    GattConnection conn;
    /**
     * After the loop in setUp this holds the last characteristic made, 0xfff1 of service fff0;
     * receive() puts reply frames on it.
     */
    BluetoothGattCharacteristic fff1;

    @Before
    public void setUp() {
        TestSupport.newProcess();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName("SmartDoorLock_V3");
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(device);
        // This callback is the only place writes are seen: each onCharacteristicWrite appends the
        // written value to written.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.add(c.getValue().clone());
            }
        });
        // GAP, GATT, then fff0 with fff1: a V3 lock's command characteristic is the third service's
        List<BluetoothGattService> services = new ArrayList<>();
        // Each service gets one characteristic numbered id + 1: 0x1801, 0x1802 and, for fff0,
        // 0xfff1.
        for (int id : new int[] { 0x1800, 0x1801, 0xfff0 }) {
            BluetoothGattService service = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            fff1 = new BluetoothGattCharacteristic(uuid(id + 1), BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(fff1);
            services.add(service);
        }
        conn = new GattConnection(gatt);
        // The service list is assigned directly, so no service discovery runs in these tests.
        conn.services = services;

        // These static fields are what the protocol code reads. Each test starts with a fresh
        // device map holding only conn, and a registered list with one entry pairing MAC with
        // USER.
        BTConnectionService.mContext = TestSupport.app();
        BTConnectionService.mBTDeviceList = new HashMap<>();
        BTConnectionService.putBTDevice(conn);
        BTConnectionService.registeredDevList = new ArrayList<>(List.of(new RegisteredDevice(0, MAC, USER)));
    }

    @Test
    public void requestFramesAsTheLockReadsThem() throws Exception {
        // status request: the user id, cut to 8 bytes, zero padded
        DoorLockProtocol.writeStatusRequest(conn, "1234567890");
        // "1234567890" is cut to "12345678", and block() pads it with zeros to the 16 bytes that
        // were decrypted.
        assertArrayEquals(block("12345678".getBytes()), payloadOf(last(), 0x8C));

        // certification count request: the whole user id
        DoorLockProtocol.writeCertReqCount(conn, USER);
        assertArrayEquals(block(USER.getBytes()), payloadOf(last(), 0xCC));

        // one-time password add: mode, slot, length, password
        DoorLockProtocol.writeOneTimePassword(conn, "4321", 1, 3);
        // Arguments (password "4321", 1, 3) appear as mode 1, slot 3, then length 4 and the ASCII
        // digits.
        assertArrayEquals(block(new byte[] { 1, 3, 4, '4', '3', '2', '1' }), payloadOf(last(), 0xC8));

        // set time: the user id, then yy MM dd HH mm ss as BCD
        LocalDateTime before = LocalDateTime.now().withNano(0);
        DoorLockProtocol.writeCurrentTime(conn, USER);
        byte[] time = payloadOf(last(), 0xC0);
        assertArrayEquals(USER.getBytes(), Arrays.copyOf(time, 8));
        // Each field is BCD, for example 0x24 gives 2*10+4 = 24, so the year becomes 2024.
        LocalDateTime sent = LocalDateTime.of(2000 + bcd(time[8]), bcd(time[9]), bcd(time[10]), bcd(time[11]), bcd(time[12]), bcd(time[13]));
        assertTrue(sent + " vs " + before, !sent.isBefore(before) && Duration.between(before, sent).getSeconds() < 5);
    }

    @Test
    public void replyFramesReadFromTheirOffsets() throws Exception {
        // Saves a device row for MAC under the id "T1"; keys() later reads the key counts stored
        // for "T1".
        DBManager.instance().connectedDev_savetoDB_Result(MAC, "empty", "SmartDoorLock_V3", "Front", "Me", USER,
                "T1", 90, "1.0.0", "empty", 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0);
        // Points the service at the same DBManager instance the assertions read.
        BTConnectionService.mDBManager = DBManager.instance();

        // status: [6] status, [7] battery, [8..10] version, [11] phones
        receive(0x8D, new byte[] { 0, 0, 0, 0, 0, 0, 3, 80, 1, 2, 3, 2 });
        assertEquals(80, conn.battery);
        assertEquals(2, conn.phoneCount);
        assertEquals("1.2.3", BTConnectionService.lastAddress);
        Intent state = lastBroadcast();
        assertEquals("ti.android.ble.common.ACTION_DOOR_CONNECTION_SATE", state.getAction());
        assertEquals(3, state.getIntExtra("STATUS", -1));

        // key counts [0..4]: password, card, phone, fingerprint, one-time password; a bad checksum is refused
        byte[] counts = { 1, 2, 3, 4, 5 };
        byte[] bad = frame(0xCD, counts);
        // Flipping bit 0 of byte 19 makes the checksum differ from the XOR of bytes 0..18.
        bad[19] ^= 1;
        receive(bad);
        // A refused frame writes no follow-up request and leaves the stored counts as they were
        // (phone count 1).
        assertEquals(0, written.size());
        assertEquals(1, keys().numOfBTkey);
        receive(frame(0xCD, counts));
        KeyGet.thng keys = keys();
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5 },
                new int[] { keys.numOfNUMkey, keys.numOfCRDkey, keys.numOfBTkey, keys.numOfFINGERkey, keys.numOfOTPkey });
        // then the key-change history is asked from its start: the user id, [8] = 255
        byte[] next = payloadOf(last(), 0xD0);
        assertArrayEquals(USER.getBytes(), Arrays.copyOf(next, 8));
        assertEquals((byte) 0xFF, next[8]);

        // entry record: [0] key type, [1] direction (1 in), [2] records left, [3..8] BCD date
        receive(0xD5, new byte[] { 3, 1, 4, 0x24, 0x03, 0x05, 0x14, 0x07, 0x09 });
        DBManager db = DBManager.instance();
        // The list is cleared, then loaded for MAC, so get(0) is the first record returned by that
        // load.
        db.EnterList_clear_all();
        db.EnterList_loadfromDB(MAC);
        EnterListItem entry = db.EnterList_getAll().get(0);
        assertEquals("2024-03-05 14:07:09", entry.getEnterTime());
        assertEquals(3, entry.getCertiType());
        assertEquals(1, entry.getTagType());
        // The next 0xD4 request echoes the 4 records left at byte [8].
        assertEquals(4, payloadOf(last(), 0xD4)[8]);
    }

    /** The decrypted payload of a request frame, after its header, length, code and checksum are checked. */
    static byte[] payloadOf(byte[] frame, int code) throws Exception {
        // Layout: [0]=0xA1, [1]=0x11 (17), [2]=command, [3..18]=one 16-byte AES block, [19]=XOR of
        // [0..18].
        assertEquals(20, frame.length);
        assertEquals((byte) 0xA1, frame[0]);
        assertEquals(0x11, frame[1]);
        assertEquals((byte) code, frame[2]);
        assertEquals(xor(frame), frame[19]);
        return new AesEcb().decrypt(Arrays.copyOfRange(frame, 3, 19));
    }

    /** A reply frame as the lock sends it: 0xA1, length, code, encrypted payload, XOR of bytes 0..18. */
    static byte[] frame(int code, byte[] payload) throws Exception {
        byte[] frame = new byte[20];
        frame[0] = (byte) 0xA1;
        frame[1] = 0x11;
        frame[2] = (byte) code;
        // The payload is padded to one 16-byte block before encryption, so the ciphertext fills
        // exactly bytes 3..18.
        System.arraycopy(new AesEcb().encrypt(block(payload)), 0, frame, 3, 16);
        // xor() reads only bytes 0..18, so byte 19 still being zero here does not affect the sum.
        frame[19] = xor(frame);
        return frame;
    }

    void receive(int code, byte[] payload) throws Exception {
        receive(frame(code, payload));
    }

    /**
     * Calls handleReceived directly, as a notification would. Nothing goes through a looper, so
     * results are visible when this returns.
     */
    void receive(byte[] frame) {
        fff1.setValue(frame);
        DoorLockProtocol.handleReceived(conn.gatt, fff1);
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has been written yet.
     */
    byte[] last() {
        return written.get(written.size() - 1);
    }

    static KeyGet.thng keys() {
        return DBManager.instance().get_devkeyinfo("T1");
    }

    static Intent lastBroadcast() {
        // The shadow keeps every broadcast the application sent, in order; the newest is last.
        List<Intent> sent = shadowOf((android.app.Application) TestSupport.app()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    static byte xor(byte[] frame) {
        byte sum = 0;
        for (int i = 0; i < 19; i++) {
            sum ^= frame[i];
        }
        return sum;
    }

    static byte[] block(byte[] bytes) {
        // Longer input is cut to 16 bytes and shorter input is zero padded, so every payload is
        // exactly one AES block.
        return Arrays.copyOf(bytes, 16);
    }

    static int bcd(byte b) {
        // Masking after the shift drops the sign bits for bytes 0x80 and up; for example 0x59
        // gives 5*10+9 = 59.
        return (b >> 4 & 0xf) * 10 + (b & 0xf);
    }

    static UUID uuid(int id) {
        // Puts a 16-bit id into the Bluetooth base UUID: 0xfff1 gives
        // 0000fff1-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }
}
