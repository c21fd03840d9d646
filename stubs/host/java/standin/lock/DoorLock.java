/*
 * Stands in for the Bluetooth LE door lock that serviceNew/ (BTConnectionService, GattConnection,
 * DoorLockProtocol, DoorServiceUtil, BleUuids) talks to, on Robolectric's Bluetooth shadows. It
 * advertises its name, a service UUID built from its MAC and manufacturer data (company 734, first
 * byte = advertise state) to the active LE scans; accepts connectGatt; offers GAP (device name), for
 * V2/V3 the GATT service, then fff0 with the fff1 command characteristic and its 0x2902 descriptor,
 * in that order; bonds when connected in registration mode; and answers each 20-byte frame written
 * to fff1 (0xA1, length, command, AES-128-ECB payload through AesEcb, XOR checksum) with a
 * notification, from its own state: phones, one-time passwords, key counts, key-change and entry
 * history, battery, door status, firmware version.
 */
package standin.lock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.samsung.android.AES128.util.AesEcb;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class DoorLock {

    /** Door status, byte [6] of the status answer. */
    public static final int READY = 0, CAME_IN = 1, WENT_OUT = 2, REGISTRATION_MODE = 3, NOT_REGISTERED = 4;
    /** Key types of the key counts and histories. */
    public static final int PASSWORD = 1, CARD = 2, PHONE = 3, FINGERPRINT = 4, ONE_TIME_PASSWORD = 5;
    /** Tags of the key-change history. */
    public static final int ADDED = 1, DELETED = 2;

    static final long ADVERTISE_MS = 500, CONNECT_MS = 100, BOND_MS = 300, ANSWER_MS = 50;
    static final int COMPANY_ID = 734, MAX_PHONES = 8, MAX_BATCH = 127;
    static final UUID GAP = uuid16(0x1800), DEVICE_NAME = uuid16(0x2a00), GATT = uuid16(0x1801),
            SERVICE_CHANGED = uuid16(0x2a05), FFF0 = uuid16(0xfff0), FFF1 = uuid16(0xfff1), CCCD = uuid16(0x2902);

    /** One history record: key type, then the tag (key changes) or direction (entries, 1 in, 2 out). */
    public static final class Event {
        public final int type, detail;
        public final LocalDateTime time;

        Event(int type, int detail) {
            this.type = type;
            this.detail = detail;
            this.time = LocalDateTime.now().withNano(0);
        }
    }

    private static final class History {
        final List<Event> events = new ArrayList<>();
        List<Event> batch = new ArrayList<>();
        int read;
    }

    private final String address, name;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private final List<String> phones = new ArrayList<>();
    private final TreeMap<Integer, String> otps = new TreeMap<>();
    private final int[] keyCounts = new int[6];
    private final History keyChanges = new History(), entries = new History();
    private final List<Integer> received = new ArrayList<>();
    private final byte[] version = {1, 0, 0};
    private boolean present, silent, registrationMode, linked;
    private int status = READY, battery = 100, advertiseState = 10, openDirection = CAME_IN;
    private LocalDateTime timeSet;
    private final Runnable tick = this::tick;

    /** A lock with its MAC ("AA:BB:CC:DD:EE:FF") and name: SmartDoorLock, SmartDoorLock_V2 or SmartDoorLock_V3. */
    public DoorLock(String address, String name) {
        this.address = address;
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(gatt -> links.add(new Link(gatt)));
        Bonded.install(device);
    }

    // ---- what a test changes ----

    /**
     * In range: advertises every ADVERTISE_MS while no phone is connected and takes the pending
     * connections (connectGatt with autoConnect). Out of range: drops the link (status 8).
     */
    public void setPresent(boolean present) {
        this.present = present;
        handler.removeCallbacks(tick);
        if (present) {
            handler.post(tick);
        } else {
            drop(8);
        }
    }

    /** A silent lock keeps its link but answers no frame. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Registration mode: advertises 5, answers status 3, takes 0x40 and bonds a connecting phone. */
    public void setRegistrationMode(boolean on) {
        registrationMode = on;
    }

    /** Advertise state byte outside registration mode (10 by default; the app also takes 5 and 13). */
    public void setAdvertiseState(int state) {
        advertiseState = state;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setVersion(int major, int minor, int patch) {
        version[0] = (byte) major;
        version[1] = (byte) minor;
        version[2] = (byte) patch;
    }

    /** Count of PASSWORD, CARD or FINGERPRINT keys (PHONE and ONE_TIME_PASSWORD are counted from the lock's own lists). */
    public void setKeyCount(int type, int count) {
        keyCounts[type] = count;
    }

    /** A phone registered before the test: the lock knows its user id and the phone is bonded to the lock. */
    public void addPhone(String userId) {
        if (!phones.contains(userId)) {
            phones.add(userId);
        }
        shadowOf(device).setCreatedBond(true);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    }

    /** Direction reported after an open request 0x04 (CAME_IN by default). */
    public void setOpenDirection(int direction) {
        openDirection = direction;
    }

    /** Someone passed the door with a key of the given type: an entry record, and the next status answer reports it. */
    public void open(int type, int direction) {
        entries.events.add(new Event(type, direction));
        status = direction;
    }

    // ---- what a test reads ----

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isConnected() {
        for (Link link : links) {
            if (link.up) {
                return true;
            }
        }
        return false;
    }

    public List<String> getPhones() {
        return new ArrayList<>(phones);
    }

    public TreeMap<Integer, String> getOneTimePasswords() {
        return new TreeMap<>(otps);
    }

    public int getKeyCount(int type) {
        return type == PHONE ? phones.size() : type == ONE_TIME_PASSWORD ? otps.size() : keyCounts[type];
    }

    public List<Event> getKeyHistory() {
        return new ArrayList<>(keyChanges.events);
    }

    public List<Event> getEntryHistory() {
        return new ArrayList<>(entries.events);
    }

    public int getStatus() {
        return status;
    }

    public boolean isRegistrationMode() {
        return registrationMode;
    }

    public int getBattery() {
        return battery;
    }

    /** The time the phone last set with 0xC0, or null. */
    public LocalDateTime getTimeSet() {
        return timeSet;
    }

    /** Command codes of the valid frames received, in order. */
    public List<Integer> getReceived() {
        return new ArrayList<>(received);
    }

    // ---- air ----

    private void tick() {
        if (!present) {
            return;
        }
        for (Link link : links) {
            if (shadowOf(link.gatt).isClosed()) {
                down(link);
            }
        }
        connectPending();
        if (!isConnected()) {
            advertise();
        }
        handler.postDelayed(tick, ADVERTISE_MS);
    }

    private void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        byte[] id = name.getBytes(StandardCharsets.US_ASCII);
        UUID uuid = UUID.fromString(address.replace(":", "").replaceFirst("(.{8})(.{4})", "$1-$2")
                + "-6B63-6F4C-207472616D53");
        // flags, 128-bit service UUID, manufacturer data, complete local name
        ByteBuffer record = ByteBuffer.allocate(28 + id.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[] {2, 1, 6, 17, 7}).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        record.put(new byte[] {4, (byte) 0xff, (byte) COMPANY_ID, (byte) (COMPANY_ID >> 8),
                (byte) (registrationMode ? 5 : advertiseState)});
        record.put((byte) (id.length + 1)).put((byte) 9).put(id);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -60,
                SystemClock.elapsedRealtimeNanos());
        // the shadow hands results only to scans started after addScanResult, and none to an empty filter list
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
            boolean match = scan.scanFilters() == null || scan.scanFilters().isEmpty();
            for (ScanFilter filter : match ? List.<ScanFilter>of() : scan.scanFilters()) {
                match |= filter.matches(result);
            }
            if (match && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private void connectPending() {
        for (Link link : links) {
            if (!present || link.up || shadowOf(link.gatt).isClosed()) {
                continue;
            }
            if (!linked) {
                linked = true;
                shadowOf(app.getSystemService(BluetoothManager.class))
                        .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
                broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
                if (registrationMode && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    handler.postDelayed(() -> bond(BluetoothDevice.BOND_BONDING), BOND_MS);
                }
            }
            link.up = true;
            link.connecting = true;
            shadowOf(link.gatt).notifyConnection(address);
            link.connecting = false;
        }
    }

    private void bond(int state) {
        if (!isConnected()) {
            state = BluetoothDevice.BOND_NONE;
        }
        int previous = device.getBondState();
        if (state == previous) {
            return;
        }
        shadowOf(device).setCreatedBond(state == BluetoothDevice.BOND_BONDED);
        shadowOf(device).setBondState(state);
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
        if (state == BluetoothDevice.BOND_BONDING) {
            handler.postDelayed(() -> bond(BluetoothDevice.BOND_BONDED), BOND_MS);
        }
    }

    /** The lock ends the link itself: 19 after a disconnect request, 8 when it goes out of range. */
    private void drop(int status) {
        for (Link link : links) {
            if (link.up && shadowOf(link.gatt).isClosed()) {
                down(link);
            } else if (link.up) {
                link.dropStatus = status;
                shadowOf(link.gatt).notifyDisconnection(address);
            }
        }
    }

    private void down(Link link) {
        link.up = false;
        links.remove(link);
        if (linked && !isConnected()) {
            linked = false;
            // ShadowBluetoothManager can add a connected device but not take it back
            List<?> connections = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
            connections.removeIf(entry -> ReflectionHelpers.callInstanceMethod(entry, "device") == device);
            broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        }
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    // ---- frames ----

    private void receive(Link link, byte[] frame) {
        if (!link.up || frame == null || frame.length != 20 || frame[0] != (byte) 0xA1) {
            return;
        }
        byte sum = 0;
        for (int i = 0; i < 19; i++) {
            sum ^= frame[i];
        }
        if (sum != frame[19]) {
            return;
        }
        byte[] in;
        try {
            in = new AesEcb().decrypt(Arrays.copyOfRange(frame, 3, 19));
        } catch (Exception e) {
            return;
        }
        int code = frame[2] & 0xff;
        received.add(code);
        if (silent) {
            return;
        }
        String user = text(in, 0, 8);
        byte[] out = new byte[16];
        switch (code) {
            case 0x8C: // status request
                int reported = registrationMode ? REGISTRATION_MODE : phones.contains(user) ? status : NOT_REGISTERED;
                if (reported == CAME_IN || reported == WENT_OUT) {
                    status = READY;
                }
                answer(link, 0x8D, statusPayload(reported));
                break;
            case 0x04: // open request
                if (!registrationMode && phones.contains(user)) {
                    entries.events.add(new Event(PHONE, openDirection));
                    answer(link, 0x8D, statusPayload(openDirection));
                }
                break;
            case 0x40: // phone registration
                if (!registrationMode) {
                    break;
                }
                boolean accepted = phones.contains(user) || phones.size() < MAX_PHONES;
                if (accepted && !phones.contains(user)) {
                    phones.add(user);
                    keyChanges.events.add(new Event(PHONE, ADDED));
                }
                registrationMode = !accepted;
                out[0] = (byte) (accepted ? 1 : 0);
                for (int i = 0; i < 6; i++) {
                    out[1 + i] = (byte) Integer.parseInt(address.substring(3 * i, 3 * i + 2), 16);
                }
                out[7] = (byte) battery;
                out[8] = (byte) phones.size();
                out[9] = (byte) keyCounts[CARD];
                System.arraycopy(version, 0, out, 10, 3);
                answer(link, 0x41, out);
                break;
            case 0xC0: // set time: user id (8) then yy MM dd HH mm ss in BCD
                timeSet = LocalDateTime.of(2000 + bcd(in[8]), bcd(in[9]), bcd(in[10]), bcd(in[11]), bcd(in[12]), bcd(in[13]));
                out[0] = 1;
                answer(link, 0xC1, out);
                break;
            case 0xCC: // key counts by type 1..5
                for (int type = PASSWORD; type <= ONE_TIME_PASSWORD; type++) {
                    out[type - 1] = (byte) getKeyCount(type);
                }
                answer(link, 0xCD, out);
                break;
            case 0xD0: // key-change history, [8] = remaining (255 = start)
                answer(link, 0xD1, next(keyChanges, in[8] & 0xff));
                break;
            case 0xD4: // entry history, [8] = remaining (255 = start)
                answer(link, 0xD5, next(entries, in[8] & 0xff));
                break;
            case 0xC4: // one-time password query, [8] = slot
                String otp = otps.get((int) in[8]);
                out[0] = in[8];
                if (otp != null) {
                    out[1] = (byte) otp.length();
                    System.arraycopy(otp.getBytes(StandardCharsets.US_ASCII), 0, out, 2, otp.length());
                }
                answer(link, 0xC5, out);
                break;
            case 0xC8: // one-time password edit: [0] 1 add / 2 delete, [1] slot, [2] length, [3..] password
                boolean done = false;
                if (in[0] == 1 && in[2] > 0 && in[2] <= 12) {
                    otps.put((int) in[1], text(in, 3, in[2]));
                    done = true;
                } else if (in[0] == 2) {
                    done = otps.remove((int) in[1]) != null;
                }
                if (done) {
                    keyChanges.events.add(new Event(ONE_TIME_PASSWORD, in[0] == 1 ? ADDED : DELETED));
                }
                out[0] = (byte) (done ? 1 : 0);
                answer(link, 0xC9, out);
                break;
            case 0x60: // delete: [0] type, [1..8] user id
                boolean removed = phones.remove(text(in, 1, 8));
                if (removed) {
                    keyChanges.events.add(new Event(PHONE, DELETED));
                }
                out[0] = (byte) (removed ? 1 : 0);
                out[1] = in[0];
                System.arraycopy(in, 1, out, 2, 8);
                answer(link, 0x61, out);
                break;
            case 0x94: // user id of phone [0] (1..8)
                if (in[0] >= 1 && in[0] <= phones.size()) {
                    byte[] id = phones.get(in[0] - 1).getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(id, 0, out, 0, Math.min(8, id.length));
                }
                answer(link, 0x95, out);
                break;
            case 0x88: // disconnect request: acknowledge, then end the link
                answer(link, 0x89, out);
                handler.postDelayed(() -> drop(19), ANSWER_MS);
                break;
            default:
                break;
        }
    }

    private byte[] statusPayload(int reported) {
        byte[] out = new byte[16];
        out[6] = (byte) reported;
        out[7] = (byte) battery;
        System.arraycopy(version, 0, out, 8, 3);
        out[11] = (byte) phones.size();
        return out;
    }

    /** Records not yet read are handed out one per request; the phone echoes the remaining count it got. */
    private static byte[] next(History history, int remaining) {
        if (remaining == 255) {
            int end = Math.min(history.events.size(), history.read + MAX_BATCH);
            history.batch = new ArrayList<>(history.events.subList(history.read, end));
            history.read = end;
            remaining = history.batch.size();
        }
        byte[] out = new byte[16];
        int index = history.batch.size() - remaining;
        if (remaining == 0 || index < 0) {
            return out;
        }
        Event event = history.batch.get(index);
        out[0] = (byte) event.type;
        out[1] = (byte) event.detail;
        out[2] = (byte) (remaining - 1);
        int[] time = {event.time.getYear() % 100, event.time.getMonthValue(), event.time.getDayOfMonth(),
                event.time.getHour(), event.time.getMinute(), event.time.getSecond()};
        for (int i = 0; i < 6; i++) {
            out[3 + i] = (byte) (time[i] / 10 * 16 + time[i] % 10);
        }
        return out;
    }

    private void answer(Link link, int code, byte[] payload) {
        byte[] frame = new byte[20];
        frame[0] = (byte) 0xA1;
        frame[1] = 0x11;
        frame[2] = (byte) code;
        try {
            System.arraycopy(new AesEcb().encrypt(payload), 0, frame, 3, 16);
        } catch (Exception e) {
            return;
        }
        for (int i = 0; i < 19; i++) {
            frame[19] ^= frame[i];
        }
        handler.postDelayed(() -> {
            if (link.up && link.notifying) {
                link.fff1.setValue(frame);
                link.app.onCharacteristicChanged(link.gatt, link.fff1, frame);
            }
        }, ANSWER_MS);
    }

    private static String text(byte[] bytes, int from, int length) {
        int end = from;
        while (end < from + length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, from, end - from, StandardCharsets.US_ASCII);
    }

    private static int bcd(byte value) {
        return (value >> 4 & 0xf) * 10 + (value & 0xf);
    }

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    /**
     * One connectGatt of the app. It takes the gatt's callback: the shadow calls it at once on the
     * calling thread, and it hands each call to the app's callback on the main looper, as the stack
     * would, after the lock has seen the writes.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic fff1 = new BluetoothGattCharacteristic(FFF1,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        volatile boolean up, connecting, notifying;
        volatile int dropStatus;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            // the shadow keeps discoverable services in a HashSet; the app reads them by index
            ReflectionHelpers.setField(shadow, "discoverableServices", new LinkedHashSet<BluetoothGattService>());
            BluetoothGattCharacteristic deviceName = new BluetoothGattCharacteristic(DEVICE_NAME,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            deviceName.setValue(name.getBytes(StandardCharsets.US_ASCII));
            BluetoothGattCharacteristic serviceChanged = new BluetoothGattCharacteristic(SERVICE_CHANGED,
                    BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
            serviceChanged.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            fff1.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            boolean nordic = !"SmartDoorLock".equals(name);
            for (BluetoothGattCharacteristic characteristic : nordic
                    ? List.of(deviceName, serviceChanged, fff1) : List.of(deviceName, fff1)) {
                UUID service = characteristic == deviceName ? GAP : characteristic == fff1 ? FFF0 : GATT;
                BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                gattService.addCharacteristic(characteristic);
                shadow.addDiscoverableService(gattService);
                shadow.allowCharacteristicNotification(characteristic);
            }
            handler.postDelayed(DoorLock.this::connectPending, CONNECT_MS);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothProfile.STATE_CONNECTED ? !connecting : !up) {
                return; // the shadow's own connect()/disconnect() on a link the lock does not hold
            }
            int reported = dropStatus != 0 ? dropStatus : status;
            dropStatus = 0;
            if (state == BluetoothProfile.STATE_DISCONNECTED) {
                up = false;
                handler.post(() -> down(this));
            }
            handler.post(() -> app.onConnectionStateChange(g, reported, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            handler.post(() -> app.onCharacteristicRead(g, c, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] frame = c.getValue() == null ? null : c.getValue().clone();
            handler.post(() -> app.onCharacteristicWrite(g, c, status));
            if (c == fff1) {
                receive(this, frame); // the frame is on the air: a link the phone drops next does not lose it
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getCharacteristic() == fff1 && CCCD.equals(d.getUuid())) {
                notifying = !Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            handler.post(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            handler.post(() -> app.onDescriptorRead(g, d, status, value));
        }
    }

    /** The adapter's bonded devices, seen live: the shadow's removeBond changes only the device's state. */
    private static final class Bonded extends AbstractSet<BluetoothDevice> {
        final Set<BluetoothDevice> others;
        final List<BluetoothDevice> locks = new CopyOnWriteArrayList<>();

        Bonded(Set<BluetoothDevice> others) {
            this.others = others;
        }

        static void install(BluetoothDevice device) {
            ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
            Object set = ReflectionHelpers.getField(adapter, "bondedDevices");
            Bonded bonded = set instanceof Bonded ? (Bonded) set
                    : new Bonded(set == null ? new HashSet<>() : new HashSet<>((Set<BluetoothDevice>) set));
            bonded.locks.add(device);
            adapter.setBondedDevices(bonded);
        }

        private List<BluetoothDevice> now() {
            List<BluetoothDevice> list = new ArrayList<>(others);
            for (BluetoothDevice device : locks) {
                if (device.getBondState() == BluetoothDevice.BOND_BONDED && !list.contains(device)) {
                    list.add(device);
                }
            }
            return list;
        }

        @Override
        public Iterator<BluetoothDevice> iterator() {
            return now().iterator();
        }

        @Override
        public int size() {
            return now().size();
        }
    }
}
