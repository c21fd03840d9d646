/*
 * Builds, encrypts and sends commands to a Bluetooth LE door lock over GATT, and parses the
 * notifications the lock sends back. Most write methods pack a user id or other fields into a
 * 16-byte block, encrypt it with AesEcb, wrap it with buildPacket into a 20-byte frame, and write
 * it without response to the first characteristic of service 1, or of service 2 for NORDIC_V2 and
 * NORDIC_V3 locks. handleReceived verifies the checksum, decrypts each notification and branches
 * on its command byte. Many branches reply with the next request, so a status reply can chain into
 * the certification-count, certification-history, entry-history and set-time requests before a
 * disconnect request ends the session. Progress is held in counters and step fields on the
 * GattConnection and in static fields of BTConnectionService, and each handled notification ends
 * by writing the connection back into that service's device map.
 */
package com.ih.app.btsdlsvc.serviceNew;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ih.app.btsdlsvc.PoC.GlobalConstants;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.activity.digitalDoorLockActivity;
import com.ih.app.btsdlsvc.data.CertificationListItem;
import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.data.EnterListItem;
import com.ih.app.btsdlsvc.gear.SAProviderService;
import com.ih.app.btsdlsvc.global.arrayutil;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.api.AlarmPost;
import com.ih.app.btsdlsvc.rest.api.KeyGet;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;
import com.samsung.android.AES128.util.AesEcb;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.util.EncodingUtils;

/**
 * Every member is static. Apart from otpBlock, all state lives on the GattConnection passed in or
 * in static fields of BTConnectionService, so calls made for different locks share those service
 * fields.
 */
public class DoorLockProtocol {
    public static final String logTag = "com.ih.app.btsdlsvc.serviceNew.b";
    /**
     * Plaintext of the most recent one-time-password command, filled by writeOneTimePassword.
     * Because it is static, it is shared by all connections and still holds that block after the
     * call returns.
     */
    private static byte[] otpBlock;

    /**
     * Finds a service by its position in conn.services, not by UUID, and returns that service's
     * first characteristic. Returns null for a null connection, a negative index, a null service
     * list, an index past the end of the list, or a service with no characteristics. The writers
     * pass 2 for NORDIC_V2_TYPE and NORDIC_V3_TYPE locks and 1 for every other type, so the order
     * of the discovered services decides which characteristic receives commands.
     */
    public static BluetoothGattCharacteristic getCharacteristicAt(GattConnection conn, int serviceIndex) {
        BluetoothGattCharacteristic characteristic = null;
        if (conn != null && serviceIndex >= 0) {
            List<BluetoothGattService> services = conn.services;
            BluetoothGattService service;
            if (services != null && services.size() > serviceIndex) {
                service = conn.services.get(serviceIndex);
            } else {
                service = null;
            }
            if (service == null) {
                return null;
            }
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            if (characteristics != null && characteristics.size() > 0) {
                characteristic = characteristics.get(0);
            }
        }
        return characteristic;
    }

    /**
     * Sends the certification-count request. The first 8 bytes of userId, encoded in the platform
     * default charset, are zero-padded to 16, encrypted, and framed with command 204, which
     * buildPacket turns into code 0xCC. handleReceived parses the lock's 0xCD reply. Returns the
     * characteristic when writeCharacteristic reports that the write started, otherwise null.
     */
    @SuppressLint("NewApi")
    public static BluetoothGattCharacteristic writeCertReqCount(GattConnection conn, String userId) {
        BluetoothGattCharacteristic result = null;
        if (conn != null) {
            List<Byte> idBytes = new ArrayList<>();
            byte[] bytes;
            try {
                bytes = userId.getBytes();
            } catch (Exception e) {
                e.printStackTrace();
                bytes = null;
            }
            // Longer ids are cut to 8 bytes and shorter ones leave the rest of the block at zero.
            // For example, a 10-byte id keeps bytes 0 to 7, and a 3-byte id leaves block bytes 3
            // to 15 at zero.
            int length = bytes.length <= 8 ? bytes.length : 8;
            for (int idx = 0; idx < length; idx++) {
                idBytes.add(bytes[idx]);
            }
            byte[] data = new byte[idBytes.size()];
            for (int idx = 0; idx < data.length; idx++) {
                data[idx] = idBytes.get(idx);
            }
            byte[] block = new byte[16];
            for (int idx = 0; idx < data.length; idx++) {
                block[idx] = data[idx];
            }
            byte[] encrypted = new byte[16];
            try {
                // If encryption throws, encrypted stays all zero and is still framed and written.
                // The writers below share this behaviour.
                System.arraycopy(new AesEcb().encrypt(block), 0, encrypted, 0, 16);
            } catch (Exception e) {
                e.printStackTrace();
            }
            byte[] packet = buildPacket(encrypted, 204);
            doorGlobal.DoorBTTypes btType = conn.doorType;
            // Service index 2 is used for the two Nordic lock types and 1 for all others. Every
            // writer in this class makes the same choice.
            BluetoothGattCharacteristic characteristic = getCharacteristicAt(conn,
                    btType != doorGlobal.DoorBTTypes.NORDIC_V2_TYPE && btType != doorGlobal.DoorBTTypes.NORDIC_V3_TYPE ? 1 : 2);
            // When no characteristic is found, the UUIDs of the discovered services are logged to
            // help trace the index choice, and null is returned without writing anything.
            if (characteristic == null) {
                if (conn.gatt != null) {
                    for (BluetoothGattService service : conn.services) {
                        LogDebug.logi(logTag, "[write_SDL_CertificationReqCnt_Tag] Service : " + service.getUuid().toString());
                    }
                }
                if (characteristic == null) {
                    LogDebug.loge(logTag, "[write_SDL_CertificationReqCnt_Tag] FFF1_CHARC == null");
                }
                return characteristic;
            }
            characteristic.setValue(packet);
            // Write type 1 is WRITE_TYPE_NO_RESPONSE, so the lock's answer arrives only as a
            // notification, which handleReceived handles.
            characteristic.setWriteType(1);
            boolean status = conn.gatt.writeCharacteristic(characteristic);
            LogDebug.logi(logTag, "[write_SDL_CertificationReqCnt_Tag] status : " + status);
            if (status) {
                result = characteristic;
            }
        }
        return result;
    }

    /**
     * Sets notifications on or off for the characteristics of the discovered services. It writes
     * the client-configuration descriptor only for a characteristic whose short UUID is fff1.
     * Returns the last fff1 characteristic that had that descriptor, or null if there was none. It
     * stores the same value in conn.characteristic and saves conn with putBTDevice, so later
     * writes reuse it.
     */
    public static BluetoothGattCharacteristic enableNordicNotification(GattConnection conn, boolean enable) {
        BluetoothGattCharacteristic result = null;
        if (conn != null) {
            for (BluetoothGattService service : conn.services) {
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                if (characteristics == null) {
                    continue;
                }
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    // Below Android 4.3 (JELLY_BEAN_MR2), every characteristic is skipped. On
                    // Oppo-brand phones only the FFF1 characteristic is processed. On other phones
                    // every characteristic gets setCharacteristicNotification, although only fff1
                    // gets the descriptor write.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                            || !characteristic.getUuid().equals(BleUuids.charUuidFFF1) && DoorServiceUtil.isOppoBrand()) {
                        continue;
                    }

                    // A failed setCharacteristicNotification is only logged, and the loop moves on
                    // to the next characteristic.
                    if (!conn.gatt.setCharacteristicNotification(characteristic, enable)) {
                        LogDebug.loge(logTag, "[get_Service_char_enableNordicNotification] Fail to setCharacteristicNotification");
                    } else {
                        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                        for (int idx = 0; idx < descriptors.size(); idx++) {
                            BluetoothGattDescriptor descriptor = descriptors.get(idx);
                            LogDebug.logi(logTag, "[get_Service_char_enableNordicNotification] BluetoothGattDescriptor (" + idx + ")" + descriptor.toString());
                        }

                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUuids.descriptorUuid);
                        if (descriptor == null) {
                            LogDebug.loge(logTag, "clientConfig == null");
                        } else {
                            if (enable) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            } else {
                                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                            }

                            // substring(4, 8) takes the 16-bit short id from a UUID string in
                            // Bluetooth base-UUID form. For example,
                            // 0000fff1-0000-1000-8000-00805f9b34fb gives fff1.
                            if (characteristic.getUuid().toString().substring(4, 8).equals("fff1")) {
                                // The shared waiting flag is raised before the descriptor write.
                                // waitOperationPending polls this flag.
                                BTConnectionService.isWaitingResponse = true;
                                // Write type 2 is WRITE_TYPE_DEFAULT, which is a write with
                                // response.
                                characteristic.setWriteType(2);
                                // On Oppo phones the descriptor is set to the enable value and
                                // notification is switched on, even when enable is false.
                                if (DoorServiceUtil.isOppoBrand()) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    conn.gatt.setCharacteristicNotification(characteristic, true);
                                    LogDebug.logd(logTag, "[get_Service_char_enableNordicNotification] oppo : " + characteristic.getUuid().toString());
                                }

                                if (!conn.gatt.writeDescriptor(descriptor)) {
                                    LogDebug.logi(logTag, "-- enableNotification Fail --");
                                } else {
                                    LogDebug.logi(logTag, "-- enableNotification success --");
                                }

                                result = characteristic;
                            }
                        }
                    }
                }
            }

            // This is assigned even when no fff1 descriptor was written, in which case
            // conn.characteristic becomes null before conn is saved.
            conn.characteristic = result;
            BTConnectionService.putBTDevice(conn);
        }

        return result;
    }

    /**
     * Checks two readings against the bands below 72, 72 to 82, 83 to 86, 87 to 96, and 97 or
     * more. It returns an object only when current has left the band that previous was in.
     * Examples: previous 70 and current 75 give B20; previous 85 and current 80 give B60; previous
     * 99 and current 90 give B100; previous 85 and current 86 give null. A drop out of the lowest
     * band also gives null.
     */
    public static AlarmPost.AlarmObject getAlarmObject(int current, int previous) {
        if (previous < 72) {
            if (current >= 72) {
                return AlarmPost.AlarmObject.B20;
            }
        } else if (previous < 83) {
            if (current >= 83) {
                return AlarmPost.AlarmObject.B40;
            }

            if (current < 72) {
                return AlarmPost.AlarmObject.B40;
            }
        } else if (previous < 87) {
            if (current >= 87) {
                return AlarmPost.AlarmObject.B60;
            }

            if (current < 83) {
                return AlarmPost.AlarmObject.B60;
            }
        } else if (previous < 97) {
            if (current >= 97) {
                return AlarmPost.AlarmObject.B80;
            }

            if (current < 87) {
                return AlarmPost.AlarmObject.B80;
            }
        } else if (current < 97) {
            return AlarmPost.AlarmObject.B100;
        }

        return null;
    }

    /**
     * ISO-8859-1 maps each byte to exactly one char, so 8 name bytes give an 8-char string,
     * including any trailing zero bytes.
     */
    public static String toLatin1String(byte[] bytes) {
        return EncodingUtils.getString(bytes, 0, bytes.length, "ISO-8859-1");
    }

    public static void logCommandCode(byte code, String name) {
        String.format("%02X", Long.valueOf(Long.parseLong(String.format("%8s", Integer.toBinaryString(code & 0xff)).replace(' ', '0').substring(0, 6), 2)));
    }

    /**
     * Starts or continues the entry-history download. A remaining count of 0 means no download is
     * in progress, so the count is set to 255 and a fresh mEnterList is created. Any other value
     * is the count the lock last reported, and it is sent back unchanged. handleReceived calls
     * this again after each 0xD5 reply until the lock reports that nothing remains.
     */
    public static void requestEnterList(GattConnection conn) {
        if (conn == null) {
            return;
        }

        if (conn.enterRemaining == 0) {
            conn.enterRemaining = 255;
            BTConnectionService.mEnterList = new ArrayList<>();
        }

        writeCertEnterReq(conn, BTConnectionService.getUserId(conn.address), conn.enterRemaining);
    }

    /**
     * Works out which id to delete and sends it through writeDeleteCommand with delete type 3. A
     * given byte array takes priority over the string. On Android 4.3 and later, a null or empty
     * userId is replaced by the stored profile id for this lock's address.
     */
    public static void writeDeleteTag(GattConnection conn, String userId, byte[] userIdBytes) {
        LogDebug.logd(logTag, "[WriteDeleTag]");
        if (conn == null) {
            LogDebug.loge(logTag, "[WriteDeleTag] btInfo == null");
            return;
        }

        if (userId == null) {
            userId = "";
        }

        byte[] idBytes = null;
        ArrayList<Byte> list = new ArrayList<>();
        if (userId.equals("") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            userId = BTConnectionService.getUserId(conn.address);
        }

        LogDebug.logd(logTag, "ProfileUserId[" + userId + "]");
        if (userIdBytes == null) {
            try {
                userIdBytes = userId.getBytes();
                idBytes = userIdBytes;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            idBytes = userIdBytes;
        }

        if (idBytes == null) {
            return;
        }

        if (idBytes.length <= 8) {
            int length = idBytes.length;
        }

        writeDeleteCommand(conn, idBytes, 3);
    }

    @SuppressLint("NewApi")
    public static void writeDeleteCommand(GattConnection conn, byte[] userId, int deleteType) {
        LogDebug.logd(logTag, "[카드 및 스마트폰 삭제 command 를 보내는 method]");
        if (conn == null) {
            return;
        }

        List<Byte> data = new ArrayList<>();
        data.add((byte) deleteType);
        LogDebug.logd(logTag, "userid:" + userId);
        int length = userId.length <= 8 ? userId.length : 8;
        LogDebug.logd(logTag, "----------write_SDL_Delete_Tag name Byte---------");
        for (int idx = 0; idx < length; idx++) {
            LogDebug.logd(logTag, "namebyte[" + idx + "] [" + (int) userId[idx] + "]");
            data.add(userId[idx]);
        }

        byte[] payload = new byte[data.size()];
        for (int idx = 0; idx < payload.length; idx++) {
            payload[idx] = data.get(idx);
        }

        byte[] block = new byte[16];
        for (int idx = 0; idx < payload.length; idx++) {
            block[idx] = payload[idx];
        }

        byte[] encrypted = new byte[16];
        try {
            System.arraycopy(new AesEcb().encrypt(block), 0, encrypted, 0, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] packet = buildPacket(encrypted, 205);
        doorGlobal.DoorBTTypes btType = conn.doorType;
        conn.characteristic = getCharacteristicAt(conn,
                btType != doorGlobal.DoorBTTypes.NORDIC_V2_TYPE && btType != doorGlobal.DoorBTTypes.NORDIC_V3_TYPE ? 1 : 2);
        BluetoothGattCharacteristic characteristic = conn.characteristic;
        if (characteristic == null) {
            return;
        }

        characteristic.setValue(packet);
        conn.characteristic.setWriteType(1);

        boolean status = conn.gatt.writeCharacteristic(conn.characteristic);

        LogDebug.loge(logTag, "[write_SDL_Delete_Tag] status : " + status);
    }

    /**
     * Polls BTConnectionService.isWaitingResponse every 10 ms, for at most timeoutMs / 10 - 1
     * sleeps. Returns true if the flag was clear before the counter ran out. Example: with 100 ms
     * the counter starts at 10. If the flag is already clear, the loop stops at 9 and returns
     * true. If the flag stays set, it sleeps 9 times, reaches 0 and returns false. Any timeout
     * below 20 returns false at once.
     */
    public static boolean waitOperationPending(int timeoutMs) {
        int remaining = timeoutMs / 10;
        while (--remaining > 0 && BTConnectionService.isWaitingResponse) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return remaining > 0;
    }

    @SuppressLint("NewApi")
    public static boolean readDeviceName(BluetoothGatt gatt, BluetoothDevice device) {
        LogDebug.logi(logTag, "[getReadDeviceName]");
        boolean result = false;
        if (gatt != null && device != null) {
            GattConnection conn = BTConnectionService.getBTDevice(device.getAddress());
            List<BluetoothGattService> services = conn.services;
            BluetoothGattService service;
            if (services != null && services.size() > 0) {
                service = conn.services.get(0);
            } else {
                service = null;
            }

            if (service == null) {
                LogDebug.loge(logTag, "[getReadDeviceName] GAP_SERVICE == null");
                return false;
            }

            BTConnectionService.mNameCharacteristic = service.getCharacteristics().get(0);
            result = gatt.readCharacteristic(BTConnectionService.mNameCharacteristic);
            if (!result) {
                LogDebug.loge(logTag, "[getReadDeviceName] Fail to get DEV_NAME_CHARC");
                Handler handler = BTConnectionService.mNameHandler;
                if (handler != null) {
                    handler.sendEmptyMessage(11);
                }
            }
        }

        return result;
    }

    /**
     * Parses one notification from the lock. Expected layout: byte 1 is a sequence number, byte 2
     * the command, bytes 3 to 18 an AES block, and the last byte the XOR of all earlier bytes, so
     * the value must hold at least 19 bytes. Every branch needs the recomputed checksum to match.
     * Returns false for a null value or gatt, an unknown connection, a decryption failure, or an
     * exception in the status handling. Otherwise it returns true after saving conn, even on a
     * checksum mismatch or an unhandled command.
     */
    public static boolean handleReceived(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Context context = BTConnectionService.mContext;
        LogDebug.logd(logTag, "[sd]RECV => [도어락 수신]");
        byte[] value = characteristic.getValue();
        Bundle bundle = new Bundle();
        if (value == null || gatt == null) {
            return false;
        }

        GattConnection conn = BTConnectionService.getBTDevice(gatt.getDevice().getAddress());
        if (conn == null) {
            return false;
        }

        // The byte at offset 1 is kept as sequence and is only logged next to the version. The
        // byte at offset 2 selects the branch below.
        byte sequence = value[1];
        byte command = value[2];
        byte[] payload = new byte[16];
        System.arraycopy(value, 3, payload, 0, 16);
        int lastIndex = value.length - 1;
        byte receivedChecksum = value[lastIndex];
        byte[] withoutChecksum = new byte[lastIndex];
        System.arraycopy(value, 0, withoutChecksum, 0, lastIndex);
        // The checksum covers every byte except the last. XOR with the zero padding after a short
        // frame leaves it unchanged, so it matches what buildPacket stores.
        byte calculatedChecksum = checksum(withoutChecksum);
        byte[] decrypted;
        try {
            // payload is decrypted in place. The status branch reads the same bytes through
            // decrypted.
            decrypted = new AesEcb().decrypt(payload);
            System.arraycopy(decrypted, 0, payload, 0, 16);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        String commandHex = "0" + Integer.toHexString(command & 0xff);
        LogDebug.logd(logTag, "[도어락 수신] parsing_readData() payload_command [" + commandHex + "]");
        // Most handled codes are a request code from buildPacket plus one, read as unsigned bytes.
        // For example, status request 0x8C is answered by -115 (0x8D), and disconnect request 0x88
        // by -119 (0x89). Code 10 instead makes the app drop the GATT connection itself; an empty
        // address is passed when conn.gatt is null.
        if (calculatedChecksum == receivedChecksum && command == 10) {
            LogDebug.logd(logTag, "[도어락 수신]+ SDL disconnect");
            if (BTConnectionService.getConnectMode() == 1 && DoorServiceUtil.isLgBrand()) {
                LogDebug.logd(logTag, "[도어락 수신]+ Reg status : " + DoorServiceUtil.getLastState());
            }

            BTConnectionService.disconnectBTGatt(conn.gatt == null ? "" : conn.address);
        } else if (calculatedChecksum == receivedChecksum && command == 89) {
            LogDebug.logd(logTag, "[도어락 수신]+스마트폰 조회");
            byte index = payload[0];
        } else if (calculatedChecksum == receivedChecksum && command == 93) {
            LogDebug.logd(logTag, "[도어락 수신]+스마트폰 전송 요청");
            byte currentIndex = payload[0];
            byte[] nameBytes = new byte[8];
            System.arraycopy(payload, 1, nameBytes, 0, 8);
            String cardName = toLatin1String(nameBytes);
            LogDebug.logd(logTag, "current_idx : " + (int) currentIndex + ", 카드NAME : " + cardName);
        } else if (calculatedChecksum == receivedChecksum && command == -119) {
            LogDebug.logd(logTag, "[도어락 수신:연결종료]");
        } else if (calculatedChecksum == receivedChecksum && command == 5) {
            LogDebug.logd(logTag, "[도어락 수신]+문열림 신호 수신");
        } else if (calculatedChecksum == receivedChecksum && command == -107) {
            LogDebug.logd(logTag, "[도어락 수신]+카드/스마트폰 Thng ID");
            byte[] thingBytes = new byte[8];
            System.arraycopy(payload, 0, thingBytes, 0, 8);
            // The 8 thing-id bytes are turned into a digit string by DoorServiceUtil, stored there
            // as the device address, and broadcast with the raw bytes. This is the reply to
            // writeDoorThingReq (0x94).
            String userId = DoorServiceUtil.bytesToDigits(thingBytes);
            DoorServiceUtil.setDeviceAddress(userId);
            LogDebug.logd(logTag, "CP DEVICE ID[" + userId + "][" + (int) thingBytes[0] + "][][" + (int) thingBytes[1] + "][" + (int) thingBytes[2]
                    + "][" + (int) thingBytes[3] + "][" + (int) thingBytes[4] + "][" + (int) thingBytes[5] + "][" + (int) thingBytes[6]
                    + "][" + (int) thingBytes[7] + "]");
            Intent intent = new Intent("ti.android.ble.common.ACTION_DOOR_DOORTHNGRES");
            intent.putExtra("THNGOBJ", thingBytes);
            intent.putExtra("USER_ID", userId);
            context.sendBroadcast(intent);
        } else if (calculatedChecksum == receivedChecksum && command == 97) {
            LogDebug.logd(logTag, "[도어락 수신]+카드/스마트폰 삭제");
            // Reply to writeDeleteCommand: byte 0 is the result, byte 1 the confirm case, and
            // bytes 2 to 9 the id. The result and the id are passed to DoorServiceUtil.
            byte result = payload[0];
            byte confirmCase = payload[1];
            byte[] idBytes = new byte[8];
            LogDebug.logd(logTag, "result      [" + (int) result + "]");
            LogDebug.logd(logTag, "confirmCase [" + (int) confirmCase + "]");
            System.arraycopy(payload, 2, idBytes, 0, 8);
            String userId = DoorServiceUtil.bytesToDigits(idBytes);
            DoorServiceUtil.setDeviceState(result);
            DoorServiceUtil.setDeviceAddress(userId);
        }

        // This starts a new if-chain, but every branch tests a different command value, so at most
        // one branch in the method runs. Layout of the decrypted status: byte 6 is the lock
        // status, byte 7 the battery, bytes 8 to 10 the version, and byte 11 the phone count on
        // Nordic locks.
        if (calculatedChecksum == receivedChecksum && command == -115) {
            LogDebug.logd(logTag, "[도어락 수신]+status request에 대한 응답");
            byte sdlStatus = decrypted[6];
            conn.battery = decrypted[7];
            // Values below 72 add a low-battery entry to the global message list. The same
            // threshold sets the flag passed to SAProviderService further down.
            if (conn.battery < 72) {
                arrayutil.add_GMESSAGE_ARRAY("BT", conn.address, "100", context.getString(R.string.low_battery_on_doorlock));
            }

            doorGlobal.DoorBTTypes btType = conn.doorType;
            if (btType != doorGlobal.DoorBTTypes.NORDIC_V2_TYPE && btType != doorGlobal.DoorBTTypes.NORDIC_V3_TYPE) {
                // Only the two Nordic types report a phone count. For other types, 0 is stored.
                conn.phoneCount = 0;
            } else {
                conn.phoneCount = decrypted[11];
                LogDebug.logd(logTag, "[도어락 수신] smart phone cnt : " + conn.phoneCount);
            }

            LogDebug.logi(logTag, "[도어락 수신]+ volt [" + conn.battery + "],  sdl_status :  " + (int) sdlStatus
                    + " version : " + (int) decrypted[8] + "." + (int) decrypted[9] + "." + (int) decrypted[10] + "(" + (int) sequence + ")");
            // lastAddress receives the three bytes that are logged as the version, joined with
            // dots. For example, bytes 1, 2 and 3 give 1.2.3.
            BTConnectionService.lastAddress = String.format((int) decrypted[8] + "." + (int) decrypted[9] + "." + (int) decrypted[10]);
            // Status 0 decides whether to send a door-open request now, or only to advance
            // conn.step.
            if (sdlStatus == 0) {
                LogDebug.logd(logTag, "status request에 대한 응답 -- 01");
                try {
                    String message;
                    // This branch is taken unless the lock is Nordic and is either in WAIT_STEP or
                    // inside a polling window, as reported by isPollingTime for the gear and
                    // widget flags. That excluded case goes to the open request in the else
                    // branch.
                    if ((conn.doorType != doorGlobal.DoorBTTypes.NORDIC_V2_TYPE && conn.doorType != doorGlobal.DoorBTTypes.NORDIC_V3_TYPE)
                            || (conn.step != BTConnectionService.ConnectStep.WAIT_STEP
                            && !BTConnectionService.isPollingTime(BTConnectionService.mUseGear.booleanValue()
                            || BTConnectionService.mUsePollingWidget.booleanValue()))) {
                        // Polling-widget case: a Nordic lock at POLLING_OPEN_MAC while the
                        // activity is not resumed. Only the step changes, and no open-enable
                        // broadcast is sent.
                        if (BTConnectionService.mUsePollingWidget
                                && (conn.doorType == doorGlobal.DoorBTTypes.NORDIC_V2_TYPE || conn.doorType == doorGlobal.DoorBTTypes.NORDIC_V3_TYPE)
                                && !digitalDoorLockActivity.IS_RESUME
                                && conn.address.equalsIgnoreCase(GlobalConstants.POLLING_OPEN_MAC)) {
                            conn.step = BTConnectionService.ConnectStep.REV_DOOR_STEP;
                            message = "[도어락 수신] 2nd  Gear Dont Pop Up [" + conn.step + "] "
                                    + digitalDoorLockActivity.IS_RESUME + ":" + digitalDoorLockActivity.IS_RUNNING;
                        } else {
                            // END_STEP is left unchanged; any other step moves to REV_DOOR_STEP.
                            // In connect mode 2 on Android 4.3 and later, an open-enable broadcast
                            // is then sent for the device.
                            if (conn.step != BTConnectionService.ConnectStep.END_STEP) {
                                conn.step = BTConnectionService.ConnectStep.REV_DOOR_STEP;
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && BTConnectionService.getConnectMode() == 2) {
                                DoorServiceUtil.sendDoorOpenEnable(context, conn.gatt.getDevice(), "ti.android.ble.common.ACTION_CALL_OPEN_DOOR_FOR_MOVE");
                            }

                            message = "[도어락 수신] 3rd  Normal case [" + conn.step + "] " + digitalDoorLockActivity.IS_RESUME + ":"
                                    + digitalDoorLockActivity.IS_RUNNING + ":" + BTConnectionService.mUsePollingWidget + ":" + conn.doorType;
                        }
                    } else {
                        // Short pause before the next GATT write, because Android's GATT client
                        // runs one operation at a time and this runs inside a notification
                        // callback.
                        Thread.sleep(10L);
                        writeConnectRequest(conn, BTConnectionService.getUserId(conn.address));
                        message = "[도어락 수신] 1st  Open Request 이후  Open Door [" + conn.step + "/" + BTConnectionService.mUseGear + "]";
                    }
                    LogDebug.logd(logTag, message);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } else if (sdlStatus != 1 && sdlStatus != 2) {
                if (sdlStatus == 3) {
                    LogDebug.logd(logTag, "[도어락 수신]+status request 응답 [sdl_status == 0x03]");
                    LogDebug.logi(logTag, "[도어락 수신] status request에 대한 응답 [REGISTRATION_MODE]");
                    Intent intent = new Intent("ti.android.ble.common.ACTION_DOOR_CONNECTION_SATE");
                    intent.putExtra("android.bluetooth.device.extra.DEVICE", conn.gatt.getDevice());
                    intent.putExtra("STATUS", 3);
                    context.sendBroadcast(intent);
                } else if (sdlStatus == 4) {
                    LogDebug.logd(logTag, "[도어락 수신]+status request 응답 [sdl_status == 0x04]");
                    LogDebug.logi(logTag, "[도어락 수신] status request에 대한 응답 [UNREGE_MODULE]");
                    arrayutil.add_GMESSAGE_ARRAY("BT", conn.address, "100", context.getString(R.string.nonregistered_on_doorlock));
                    BTConnectionService.disconnectBTGatt(conn.gatt == null ? "" : conn.address);
                }
            } else {
                LogDebug.logd(logTag, "[도어락 수신] status request에 대한 응답 sdl_status[" + (int) sdlStatus + "]");
                // Statuses 1 and 2 copy the battery values to the service and record an entry with
                // direction 1 or 2 through DoorServiceUtil. A NORDIC_V3_TYPE lock that is already
                // in REV_DOOR_STEP skips this record for status 1, but still gets the
                // open-door-state broadcast.
                if (sdlStatus == 1) {
                    LogDebug.logd(logTag, "[도어락 수신]+status request 응답 [sdl_status == 0x01] : " + conn.step);
                    LogDebug.logi(logTag, "[도어락 수신] status request에 대한 응답 [COME_IN]");
                    if (conn.doorType == doorGlobal.DoorBTTypes.NORDIC_V3_TYPE && conn.step == BTConnectionService.ConnectStep.REV_DOOR_STEP) {
                        LogDebug.logi(logTag, "[도어락 수신] V3 other");
                    } else {
                        BTConnectionService.mBattery = conn.battery;
                        BTConnectionService.stateCounter = conn.savedBattery;
                        DoorServiceUtil.saveEnterRecord(context, conn.gatt.getDevice(), 1);
                    }

                    Intent intent = new Intent("ti.android.ble.common.ACTION_CALL_OPEN_DOOR_STATE");
                    intent.putExtra("android.bluetooth.device.extra.DEVICE", conn.gatt.getDevice());
                    context.sendBroadcast(intent);
                    // mUseGear is cleared after the broadcast, so the next status reply passes
                    // only the widget flag into isPollingTime.
                    if (BTConnectionService.mUseGear) {
                        BTConnectionService.mUseGear = false;
                    }
                } else if (sdlStatus == 2) {
                    LogDebug.logd(logTag, "[도어락 수신]+status request 응답 [sdl_status == 0x02]");
                    LogDebug.logi(logTag, "[도어락 수신] status request에 대한 응답 [COME_OUT]");
                    BTConnectionService.mBattery = conn.battery;
                    BTConnectionService.stateCounter = conn.savedBattery;
                    DoorServiceUtil.saveEnterRecord(context, conn.gatt.getDevice(), 2);
                }

                // After status 1 or 2, a V3 lock continues into the history sync by requesting the
                // certification counts (reply 0xCD). Other locks are sent a disconnect request.
                if (conn.doorType == doorGlobal.DoorBTTypes.NORDIC_V3_TYPE) {
                    writeCertReqCount(conn, BTConnectionService.getUserId(conn.address));
                } else {
                    disconnectDevice(conn);
                }
            }

            // Any status other than 4 removes a not-registered message left over from an earlier
            // reply.
            if (sdlStatus != 4) {
                arrayutil.del_GMESSAGE_ARRAY("BT", conn.address, "100", context.getString(R.string.nonregistered_on_doorlock));
            }

            try {
                // Only the lock at POLLING_OPEN_MAC passes its status to SAProviderService. When
                // the polling widget is on, the status is sent at once along with a gear
                // broadcast; otherwise it is saved. The second argument is 1 when the battery is
                // below 72, otherwise 0.
                if (GlobalConstants.POLLING_OPEN_MAC != null && conn.address.equalsIgnoreCase(GlobalConstants.POLLING_OPEN_MAC)) {
                    if (BTConnectionService.mUsePollingWidget) {
                        SAProviderService.sendStatusData(sdlStatus, conn.battery < 72 ? 1 : 0);
                        Intent intent = new Intent("ti.android.ble.common.ACTION_CALL_SEND_GEARSERVICES");
                        context.sendBroadcast(intent);
                    } else {
                        SAProviderService.saveStatusData(sdlStatus, conn.battery < 72 ? 1 : 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else if (calculatedChecksum == receivedChecksum && command == -63) {
            // Reply to writeCurrentTime (0xC0). Whatever the result byte says, the session ends
            // with a disconnect request.
            byte result = payload[0];
            LogDebug.logd(logTag, "[도어락 수신]+시간 설정 응답 result : " + (int) result);
            disconnectDevice(conn);
        } else if (calculatedChecksum == receivedChecksum && command == -59) {
            // Reply to writeOneTimePasswordReq: byte 0 is the index, byte 1 the length, then the
            // password bytes decoded with the default charset. Lengths 1 to 13 broadcast RESULT
            // set to the length, plus VALUE. Length 0 broadcasts RESULT 0 with no VALUE. Lengths
            // 14 to 127 send nothing.
            byte index = payload[0];
            byte length = payload[1];
            byte[] passwordBytes = new byte[length];
            LogDebug.logd(logTag, "[도어락 수신]+일회성 키 조회 응답 index : " + (int) index + ", " + (int) length);
            if (length > 0 && length < 14) {
                System.arraycopy(payload, 2, passwordBytes, 0, length);
                String password = new String(passwordBytes);
                LogDebug.logd(logTag, "[도어락 수신]+일회성 키 조회 응답 pwd received");
                Intent intent = new Intent("ACTION_ONETIME_RESPONSE");
                intent.putExtra("RESULT", (int) length);
                intent.putExtra("INDEX", (int) index);
                intent.putExtra("VALUE", password);
                context.sendBroadcast(intent);
            } else if (length == 0) {
                Intent intent = new Intent("ACTION_ONETIME_RESPONSE");
                intent.putExtra("RESULT", 0);
                intent.putExtra("INDEX", (int) index);
                context.sendBroadcast(intent);
            }
        } else if (calculatedChecksum == receivedChecksum && command == -55) {
            // Reply to writeOneTimePassword. Only the result byte is read; the index and type in
            // the broadcast come from BTConnectionService.mOneTimeIndex and mOneTimeType.
            byte result = payload[0];
            LogDebug.logd(logTag, "[도어락 수신]+일회성 키 등록/삭제 result : " + (int) result);
            Intent intent = new Intent("ACTION_ONETIME_EDIT_RESPONSE");
            intent.putExtra("INDEX", BTConnectionService.mOneTimeIndex);
            intent.putExtra("TYPE", BTConnectionService.mOneTimeType);
            intent.putExtra("RESULT", (int) result);
            context.sendBroadcast(intent);
        } else if (calculatedChecksum == receivedChecksum && command == -51) {
            // Reply to writeCertReqCount: payload bytes 0 to 4 are five counts, written to the
            // device row together with the battery. get_devkeyinfo reads them back as the number,
            // BT, finger, card and OTP key counts.
            LogDebug.logd(logTag, "[도어락 수신]+인증 수단 등록 개수 조회 [" + (int) payload[0] + ":" + (int) payload[1] + ":" + (int) payload[2] + ":"
                    + (int) payload[3] + ":" + (int) payload[4] + "]" + conn.address);
            DBManager manager = BTConnectionService.mDBManager;
            if (manager != null) {
                ConnectedDevItem devItem = manager.getDevItemfromAddress(conn.address);
                if (devItem != null) {
                    int dbId = (int) devItem.getDBId();
                    conn.savedBattery = devItem.getBattery();
                    // If conn holds no battery value (0), the value saved in the database is
                    // written back instead of 0.
                    if (conn.battery == 0) {
                        conn.battery = conn.savedBattery;
                    }

                    if (!BTConnectionService.mDBManager.update_devinfo(dbId, conn.battery, payload[0], payload[1], payload[2], payload[3], payload[4])) {
                        LogDebug.logi(logTag, "[도어락 수신]+인증 수단 등록 개수 조회 실패");
                    } else {
                        KeyGet.thng keyInfo = BTConnectionService.mDBManager.get_devkeyinfo(devItem.getThingId());
                        LogDebug.logd(logTag, "[도어락 수신]+인증 수단 등록 개수 DB 조회 [" + keyInfo.numOfNUMkey + ":" + keyInfo.numOfBTkey + ":"
                                + keyInfo.numOfFINGERkey + ":" + keyInfo.numOfCRDkey + ":" + keyInfo.numOfOTPkey + "]" + devItem.getThingId());
                    }
                }
            }

            // Resets the shared certification count and list before the certification-history
            // download starts. requestCertList restarts at 255 only when conn.certRemaining is 0.
            BTConnectionService.mCertLeftCount = 255;
            BTConnectionService.mCertificationList = new ArrayList<>();
            requestCertList(conn);
        } else if (calculatedChecksum == receivedChecksum && command == -47) {
            byte certType = payload[0];
            byte method = payload[1];
            // Reply to writeCertReq: byte 0 is the type, byte 1 the method, byte 2 the number of
            // records still to come, and bytes 3 to 8 a six-byte date decoded by CommonUtil.
            conn.certRemaining = payload[2];
            LogDebug.logd(logTag, "[도어락 수신]+인증 수단 이력 개수 조회 : " + (int) certType + ", " + (int) method + ", " + conn.certRemaining
                    + " [" + (int) payload[3] + ":" + (int) payload[4] + ":" + (int) payload[5] + ":" + (int) payload[6] + ":" + (int) payload[7] + "]");
            // A certType of 0 is neither saved nor listed, but the remaining count is still used
            // to decide what to request next.
            if (BTConnectionService.mDBManager != null && certType != 0) {
                byte[] dateBytes = new byte[6];
                System.arraycopy(payload, 3, dateBytes, 0, 6);
                String date = CommonUtil.getDateFromByte(dateBytes);
                CertificationListItem item = new CertificationListItem("", date, certType, method);
                // The list item is built before this clamp, so it keeps the raw method, while the
                // database row gets a value from 1 to 4. For example, method 7 is stored as 1.
                if (method < 1 || method > 4) {
                    method = 1;
                }
                BTConnectionService.mDBManager.CertificationList_savetoDB(conn.address, "", date, certType, method);

                ArrayList<CertificationListItem> list = BTConnectionService.mCertificationList;
                if (list != null) {
                    list.add(item);
                }
            }

            // While records remain, the request is sent again with the reported count. At 0 the
            // certification loop ends, and the entry-history loop starts with a fresh list and a
            // count of 255.
            if (conn.certRemaining > 0) {
                requestCertList(conn);
            } else {
                conn.certRemaining = 0;
                conn.enterRemaining = 255;
                BTConnectionService.mEnterList = new ArrayList<>();
                requestEnterList(conn);
            }
        } else if (calculatedChecksum == receivedChecksum && command == -43) {
            // Reply to writeCertEnterReq, with the same layout as the certification reply. Byte 1
            // equal to 1 gives direction 1; any other value gives 2.
            byte enterType = payload[0];
            ConnectedDevItem devItem = null;
            int direction;
            if (payload[1] == 1) {
                direction = 1;
            } else {
                direction = 2;
            }

            conn.enterRemaining = payload[2];
            LogDebug.logd(logTag, "[도어락 수신]+인증 수단 출입 이력 조회 (" + conn.enterRemaining + ") : " + (int) enterType + ", " + direction
                    + " [" + (int) payload[3] + ":" + (int) payload[4] + ":" + (int) payload[5] + ":" + (int) payload[6] + ":" + (int) payload[7] + "]");
            if (BTConnectionService.mDBManager != null) {
                byte[] dateBytes = new byte[6];
                System.arraycopy(payload, 3, dateBytes, 0, 6);
                String date = CommonUtil.getDateFromByte(dateBytes);
                EnterListItem item = new EnterListItem("", date, enterType, direction);
                LogDebug.logd(logTag, "[도어락 수신]+인증 수단 출입 이력 조회 Date : " + date);
                BTConnectionService.mDBManager.EnterList_savetoDB(conn.address, "", date, enterType, direction);
                ArrayList<EnterListItem> list = BTConnectionService.mEnterList;
                // Entries of type 3 are stored in the database but kept out of the in-memory list.
                if (list != null && enterType != 3) {
                    list.add(item);
                }

                if (conn.enterRemaining == 0) {
                    devItem = BTConnectionService.mDBManager.connectedMap_dev_get(conn.address);
                }
            }

            // When no entries remain, the device item (looked up only when the count reached 0) is
            // posted to mHandler as message 1500, and then the current time is sent. If that write
            // cannot start, a disconnect request is sent instead. Otherwise the later 0xC1 reply
            // triggers the disconnect.
            if (conn.enterRemaining <= 0) {
                conn.enterRemaining = 0;
                if (devItem != null) {
                    BTConnectionService.mBattery = conn.battery;
                    BTConnectionService.stateCounter = conn.savedBattery;
                    Message message = new Message();
                    message.what = 1500;
                    message.obj = devItem;
                    BTConnectionService.mHandler.sendMessage(message);
                }

                if (!writeCurrentTime(conn, BTConnectionService.getUserId(conn.address))) {
                    disconnectDevice(conn);
                }
            } else {
                requestEnterList(conn);
            }
        } else if (calculatedChecksum == receivedChecksum && command == 65) {
            // Reply to readDevInfo (0x40): byte 0 is the result, bytes 1 to 6 a MAC address
            // formatted as colon-separated hex, byte 7 the battery, bytes 8 and 9 the smart-key
            // and card-key counts, and bytes 10 to 12 the version.
            BluetoothDevice device = conn.gatt.getDevice();
            LogDebug.logd(logTag, "[도어락 수신]+ 스마트폰 신규 등록 Rsp--001");
            DoorServiceUtil.bytesToHex(payload);
            byte result = payload[0];
            byte[] macBytes = new byte[6];
            String mac = "";
            for (int idx = 0; idx < 6; idx++) {
                macBytes[idx] = payload[idx + 1];
                if (idx == 5) {
                    mac = mac + String.format("%02X", Byte.valueOf(macBytes[idx]));
                } else {
                    mac = mac + String.format("%02X", Byte.valueOf(macBytes[idx])) + ":";
                }
            }

            LogDebug.logd(logTag, "[도어락 수신]+ 스마트폰 신규 등록 Mac [" + mac + "] --002");
            byte battery = payload[7];
            byte smartKeyCount = payload[8];
            byte cardKeyCount = payload[9];
            LogDebug.logd(logTag, "[도어락 수신]+ battery     [" + (int) battery + "]");
            LogDebug.logd(logTag, "[도어락 수신]+ result      [" + (int) result + "]");
            LogDebug.logd(logTag, "[도어락 수신]+ smartkey_cnt[" + (int) smartKeyCount + "]");
            LogDebug.logd(logTag, "[도어락 수신]+ cardkey_cnt [" + (int) cardKeyCount + "]");
            LogDebug.logd(logTag, "[도어락 수신]+ version     [" + (int) payload[10] + "." + (int) payload[11] + "." + (int) payload[12] + "]");
            byte[] versionBytes = new byte[3];
            for (int idx = 0; idx < 3; idx++) {
                versionBytes[idx] = payload[idx + 10];
            }

            Integer major = (int) versionBytes[0];
            Integer minor = (int) versionBytes[1];
            Integer patch = (int) versionBytes[2];
            BTConnectionService.lastAddress = String.format(major.toString() + "." + minor.toString() + "." + patch.toString());
            LogDebug.logd(logTag, "[도어락 수신]+ 스마트폰 신규 등록 Rsp--003");
            LogDebug.logd(logTag, "[도어락 수신]+ 스마트폰 신규 등록 Rsp--004");
            if (device != null) {
                LogDebug.logd(logTag, "[도어락 수신]+ 스마트폰 신규 등록 Rsp[현재시간 보냄]--005 (" + conn.doorType + ")");
                // V3 locks are sent the current time next, with the device's MAC address string in
                // the id field, cut to its first 8 bytes. Other locks are disconnected.
                if (conn.doorType == doorGlobal.DoorBTTypes.NORDIC_V3_TYPE) {
                    writeCurrentTime(conn, device.getAddress());
                } else {
                    disconnectDevice(conn);
                }
            }

            LogDebug.logd(logTag, "[도어락 수신]+ 스마트폰 신규 등록 Rsp--006 ");
            // The whole decrypted payload goes to the registration handler as message 12, under
            // the key VALUE.
            if (DoorServiceUtil.getHandler() != null) {
                LogDebug.logd(logTag, "[도어락 수신]+ 스마트폰 신규 등록 Rsp--007 [" + (int) payload[8] + "][" + (int) payload[9] + "]");
                Message message = Message.obtain(DoorServiceUtil.getHandler(), 12);
                bundle.putByteArray("VALUE", payload);
                message.setData(bundle);
                message.sendToTarget();
            } else {
                LogDebug.logd(logTag, "mRegistDevInteractiveActivityHandler is null");
                LogDebug.logd(logTag, "[도어락 수신]+ 스마트폰 신규 등록 Rsp--008");
            }
        }

        // Map.replace, available from Android 7, only updates an address that is already a key in
        // the map. Older versions use put, which also inserts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            BTConnectionService.mBTDeviceList.replace(conn.address, conn);
        } else {
            BTConnectionService.mBTDeviceList.put(conn.address, conn);
        }

        return true;
    }

    /**
     * Switches notifications on or off for one characteristic and writes its client-configuration
     * descriptor. Returns the writeDescriptor result, or false when gatt is null,
     * setCharacteristicNotification fails, or the descriptor is missing. It raises the shared
     * waiting flag before the write and keeps the descriptor in BTConnectionService.mDescriptor.
     * The GattConnection overload below stores it on the connection instead.
     */
    public static boolean enableNotification(BluetoothGatt gatt, boolean enable, BluetoothGattCharacteristic characteristic) {
        LogDebug.logd(logTag, "enableNotification - " + enable);
        String message;
        if (gatt == null) {
            message = "mGatt == null";
        } else if (!gatt.setCharacteristicNotification(characteristic, enable)) {
            message = "Fail to excute [setCharacteristicNotification]";
        } else {
            List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
            for (int idx = 0; idx < descriptors.size(); idx++) {
                BluetoothGattDescriptor descriptor = descriptors.get(idx);
                LogDebug.loge(logTag, "[enableNotification] BluetoothGattDescriptor (" + idx + ")" + descriptor.toString());
            }

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUuids.descriptorUuid);
            if (descriptor != null) {
                if (enable) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }

                BTConnectionService.isWaitingResponse = true;
                boolean status = gatt.writeDescriptor(descriptor);
                LogDebug.logi(logTag, !status ? "-- enableNotification Fail --" : "-- enableNotification success --");
                BTConnectionService.mDescriptor = descriptor;
                return status;
            }
            message = "clientConfig == null";
        }

        LogDebug.loge(logTag, message);
        return false;
    }

    /**
     * Requests entry-history records. The plaintext is the first 8 id bytes with the count at byte
     * 8, for example 255 at the start; command 212 becomes 0xD4, and the reply is 0xD5. The
     * characteristic found is stored on conn, and conn is saved with putBTDevice in a finally
     * block, even when the write throws.
     */
    @SuppressLint("NewApi")
    public static boolean writeCertEnterReq(GattConnection conn, String userId, int count) {
        if (conn != null) {
            List<Byte> idBytes = new ArrayList<>();
            byte[] bytes = null;
            BluetoothGattCharacteristic previous = conn.characteristic;
            try {
                bytes = userId.getBytes();
            } catch (Exception e) {
                e.printStackTrace();
            }

            int length = bytes.length > 8 ? 8 : bytes.length;
            for (int idx = 0; idx < length; idx++) {
                idBytes.add(bytes[idx]);
            }

            byte[] data = new byte[idBytes.size() + 1];
            for (int idx = 0; idx < data.length - 1; idx++) {
                data[idx] = idBytes.get(idx);
            }

            // The count is written at fixed index 8, so the id must encode to at least 8 bytes for
            // this slot to exist.
            data[8] = (byte) count;
            byte[] block = new byte[16];
            for (int idx = 0; idx < data.length; idx++) {
                block[idx] = data[idx];
            }

            byte[] encrypted = new byte[16];
            try {
                System.arraycopy(new AesEcb().encrypt(block), 0, encrypted, 0, 16);
            } catch (Exception e) {
                e.printStackTrace();
            }

            byte[] packet = buildPacket(encrypted, 212);
            doorGlobal.DoorBTTypes btType = conn.doorType;
            BluetoothGattCharacteristic characteristic = getCharacteristicAt(conn,
                    btType != doorGlobal.DoorBTTypes.NORDIC_V2_TYPE && btType != doorGlobal.DoorBTTypes.NORDIC_V3_TYPE ? 1 : 2);
            if (characteristic == null) {
                if (conn.gatt != null) {
                    for (BluetoothGattService service : conn.services) {
                        LogDebug.logi(logTag, "[write_SDL_CertificationEnterReq_Tag] Service : " + service.getUuid().toString());
                    }
                }

                if (characteristic == null) {
                    LogDebug.loge(logTag, "[write_SDL_CertificationEnterReq_Tag] FFF1_CHARC == null");
                }

                return false;
            }

            boolean status;
            try {
                conn.characteristic = characteristic;
                conn.characteristic.setValue(packet);
                conn.characteristic.setWriteType(1);
                status = conn.gatt.writeCharacteristic(characteristic);
                LogDebug.logi(logTag, "[write_SDL_CertificationEnterReq_Tag] status : " + status);
            } finally {
                BTConnectionService.putBTDevice(conn);
            }

            return status;
        }

        return false;
    }

    /**
     * Adds or removes a one-time key. The plaintext is [mode, index, length, up to 12 password
     * bytes], zero-padded to 16. For example, password 1234 at index 2 gives mode, 2, 4, then the
     * four digit bytes, then nine zeros. Command 200 becomes 0xC8, and the 0xC9 reply is broadcast
     * as ACTION_ONETIME_EDIT_RESPONSE.
     */
    @SuppressLint("NewApi")
    public static boolean writeOneTimePassword(GattConnection conn, String password, int mode, int index) {
        BluetoothGattCharacteristic previous = conn.characteristic;
        if (conn != null) {
            List<Byte> passwordBytes = new ArrayList<>();
            byte[] bytes = null;
            try {
                bytes = password.getBytes();
            } catch (Exception e) {
                e.printStackTrace();
            }

            int length = bytes.length <= 12 ? bytes.length : 12;

            for (int idx = 0; idx < length; idx++) {
                passwordBytes.add(bytes[idx]);
            }

            byte[] data = new byte[passwordBytes.size() + 3];
            data[0] = (byte) mode;
            data[1] = (byte) index;
            data[2] = (byte) length;

            int source = 0;
            // data.length - 3 equals the number of password bytes kept, so source stays within the
            // list.
            for (int pos = 3; pos < data.length; pos++) {
                data[pos] = passwordBytes.get(source);
                source++;
            }

            otpBlock = new byte[16];

            for (int idx = 0; idx < data.length; idx++) {
                otpBlock[idx] = data[idx];
            }

            LogDebug.logd(logTag, "[write_SDL_OneTimePassword_Tag] OTP (" + length + ") : (" + data.length + ")");

            byte[] encrypted = new byte[16];
            try {
                System.arraycopy(new AesEcb().encrypt(otpBlock), 0, encrypted, 0, 16);
            } catch (Exception e) {
                e.printStackTrace();
            }

            byte[] packet = buildPacket(encrypted, 200);
            doorGlobal.DoorBTTypes btType = conn.doorType;
            BluetoothGattCharacteristic characteristic = getCharacteristicAt(conn,
                    btType != doorGlobal.DoorBTTypes.NORDIC_V2_TYPE && btType != doorGlobal.DoorBTTypes.NORDIC_V3_TYPE ? 1 : 2);
            if (characteristic == null) {
                if (conn.gatt != null) {
                    for (BluetoothGattService service : conn.services) {
                        LogDebug.logi(logTag, "[write_SDL_OneTimePassword_Tag] Service : " + service.getUuid().toString());
                    }
                }

                if (characteristic == null) {
                    LogDebug.loge(logTag, "[write_SDL_OneTimePassword_Tag] FFF1_CHARC == null");
                }

                return false;
            }

            characteristic.setValue(packet);
            characteristic.setWriteType(1);
            boolean status = conn.gatt.writeCharacteristic(characteristic);
            LogDebug.logi(logTag, "[write_SDL_OneTimePassword_Tag] status : " + status);
            return status;
        }

        return false;
    }

    /**
     * Same steps as the BluetoothGatt overload, but it uses conn.gatt, stores the descriptor in
     * conn.descriptor, and saves conn with putBTDevice before returning the writeDescriptor
     * result.
     */
    public static boolean enableNotification(GattConnection conn, boolean enable, BluetoothGattCharacteristic characteristic) {
        LogDebug.logd(logTag, "enableNotification - " + enable);
        String message;
        if (conn == null) {
            message = "btInfo == null";
        } else if (!conn.gatt.setCharacteristicNotification(characteristic, enable)) {
            message = "Fail to excute [setCharacteristicNotification]";
        } else {
            List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
            for (int idx = 0; idx < descriptors.size(); idx++) {
                BluetoothGattDescriptor descriptor = descriptors.get(idx);
                LogDebug.loge(logTag, "[enableNotification] BluetoothGattDescriptor (" + idx + ")" + descriptor.toString());
            }

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUuids.descriptorUuid);
            if (descriptor != null) {
                if (enable) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }

                BTConnectionService.isWaitingResponse = true;
                boolean status = conn.gatt.writeDescriptor(descriptor);
                LogDebug.logi(logTag, !status ? "-- enableNotification Fail --" : "-- enableNotification success --");
                conn.descriptor = descriptor;
                BTConnectionService.putBTDevice(conn);
                return status;
            }
            message = "clientConfig == null";
        }

        LogDebug.loge(logTag, message);
        return false;
    }

    // Frame: 0xA1, length, command code, payload, zero padding, XOR checksum in the last byte
    public static byte[] buildPacket(byte[] payload, int command) {
        // For the 16-byte blocks every caller here passes, a known command gives a 19-byte frame:
        // 0xA1, length, code and 16 payload bytes. It is copied into a 20-byte packet with the
        // checksum at index 19.
        List<Byte> data = new ArrayList<>();
        byte[] packet = new byte[20];

        for (int idx = 0; idx < 20; idx++) {
            packet[idx] = 0;
        }

        if (payload == null) {
            return null;
        }

        data.add((byte) -95);
        // The length byte counts the payload plus one. For a 16-byte block it is 17 (0x11),
        // whether or not a code byte follows.
        data.add((byte) (payload.length + 1));
        byte code;
        String name;
        // Maps the caller's command number to the code byte sent to the lock. Numbers 76 to 124
        // are sent unchanged, and 1 to 10 are small indexes. Most of 192 to 212 keep their low
        // byte (192 to 0xC0, 196 to 0xC4, 200 to 0xC8, 204 to 0xCC, 208 to 0xD0, 212 to 0xD4),
        // while 205 maps to 0x60, 209 to 0x88 and 210 to 0x94.
        switch (command) {
            case 76:
                code = 76;
                name = "PAYLOAD_COMMAND_SDL_DOOR_MANAGEMENT";
                break;
            case 92:
                code = 92;
                name = "PAYLOAD_COMMAND_SDL_REQUEST_CARDTAG";
                break;
            case 100:
                code = 100;
                name = "PAYLOAD_COMMAND_WRITECARDREGISTERMODE_REQUEST";
                break;
            case 112:
                code = 112;
                name = "PAYLOAD_COMMAND_WRITEPASSWORDCHANGE_REQUEST";
                break;
            case 116:
                code = 116;
                name = "PAYLOAD_COMMAND_WRITEADDITIONALFUNCTIONCHECK_REQUEST";
                break;
            case 120:
                code = 120;
                name = "PAYLOAD_COMMAND_WRITEADDITIONALFUNCTIONCHANGE_REQUEST";
                break;
            case 124:
                code = 124;
                name = "PAYLOAD_COMMAND_SDL_CURRENT_TIME";
                break;
            case 192:
                // -64 is 0xC0. The negative literals in this switch are codes of 0x80 and above,
                // stored in a signed byte.
                code = -64;
                name = "PAYLOAD_COMMAND_SDL_SET_CURRENT_TIME";
                break;
            case 196:
                code = -60;
                name = "[일회성 키 조회]PAYLOAD_COMMAND_SDL_ONETIMEPASSWORD_REQUEST";
                break;
            case 107:
                code = 107;
                name = "PAYLOAD_COMMAND_WRITECARDNAMINGREQUEST_RSP";
                break;
            case 108:
                code = 108;
                name = "PAYLOAD_COMMAND_WRITECARDNAMINGCOMPLATE_REQUEST";
                break;
            case 1:
                code = -4;
                name = "PAYLOAD_COMMAND_TEST";
                break;
            case 2:
                code = 4;
                name = "문열기 요청";
                break;
            case 3:
                code = 64;
                name = "스마트폰 신규 등록";
                break;
            case 4:
                code = 59;
                name = "PAYLOAD_COMMAND_SDL_OPEN_RESPONSE";
                break;
            case 5:
                code = 63;
                name = "감도측정 응답";
                break;
            case 6:
                code = 71;
                name = "PAYLOAD_COMMAND_SDL_ENTERLISTINFO_READY_RESPONSE";
                break;
            case 7:
                code = 72;
                name = "PAYLOAD_COMMAND_SDL_ENTERLIST_REQUEST";
                break;
            case 8:
                code = 8;
                name = "PAYLOAD_COMMAND_SDL_DISCONNECT_REQUEST";
                break;
            case 9:
                code = -116;
                name = "[이벤트 상태 조회]PAYLOAD_COMMAND_SDL_STATUS_REQUEST";
                break;
            case 10:
                code = -112;
                name = "PAYLOAD_COMMAND_SDL_CAMERA_READY_REQUEST";
                break;
            case 200:
                code = -56;
                name = "[일회성 키 등록/삭제]PAYLOAD_COMMAND_SDL_CONETIMEPASSWORD";
                break;
            case 201:
                code = 80;
                name = "PAYLOAD_COMMAND_SDL_ASK_CARDTAG";
                break;
            case 202:
                code = 88;
                name = "PAYLOAD_COMMAND_SDL_ASK_PHONE";
                break;
            case 203:
                code = 84;
                name = "PAYLOAD_COMMAND_SDL_REQUEST_CARDTAG";
                break;
            case 204:
                code = -52;
                name = "[인증 수단 등록 개수 조회]PAYLOAD_COMMAND_SDL_CERTIFICATION_REQUESTCOUNT";
                break;
            case 205:
                code = 96;
                name = "PAYLOAD_COMMAND_SDL_DELETE_TAG";
                break;
            case 206:
                code = -128;
                name = "PAYLOAD_COMMAND_SDL_SIGNAL_STRENGTH_REQUSET";
                break;
            case 207:
                code = -121;
                name = "PAYLOAD_COMMAND_SDL_SIGNAL_STRENGTH_RSP";
                break;
            case 208:
                code = -48;
                name = "[인증 수단 등록/삭제 이력 조회]PAYLOAD_COMMAND_SDL_CERTIFICATION_REQUEST";
                break;
            case 209:
                code = -120;
                name = "PAYLOAD_COMMAND_SDL_DISCONNECT_REQUSET";
                break;
            case 210:
                code = -108;
                name = "PAYLOAD_COMMAND_SDL_DOORTHNGID_REQUSET";
                break;
            case 211:
                code = -1;
                name = "PAYLOAD_COMMAND_SDL_TESTPACKIT_RSP";
                break;
            case 212:
                code = -44;
                name = "[인증 수단 출입 이력 조회]PAYLOAD_COMMAND_SDL_CERTIFICATION_ENTER_REQUEST";
                break;
            default:
                code = 0;
                name = null;
                break;
        }

        // unknown commands get no command byte
        if (name != null) {
            data.add(code);
            logCommandCode(code, name);
        }

        // Without a code byte the frame is one byte shorter. The checksum still goes to index 19,
        // and index 18 stays 0.
        for (int idx = 0; idx < payload.length; idx++) {
            data.add(payload[idx]);
        }

        byte[] frame = new byte[data.size()];
        for (int idx = 0; idx < frame.length; idx++) {
            frame[idx] = data.get(idx);
        }

        // handleReceived recomputes this the same way, over every received byte except the last.
        byte frameChecksum = checksum(frame);

        for (int idx = 0; idx < frame.length; idx++) {
            packet[idx] = frame[idx];
        }

        packet[19] = frameChecksum;
        return packet;
    }

    // XOR of all bytes
    public static byte checksum(byte[] bytes) {
        // Example: bytes 0xA1, 0x11 and 0xCC give 0xA1 ^ 0x11 = 0xB0, then 0xB0 ^ 0xCC = 0x7C.
        // Negative bytes are sign-extended, but that only affects the upper bits, which the final
        // cast drops. An empty array gives 0.
        int result = 0;
        for (byte value : bytes) {
            result ^= value;
        }
        return (byte) result;
    }

    /**
     * Sends the door-open request: the first 8 id bytes, zero-padded, with command 2 turned into
     * code 0x04. handleReceived only logs the lock's 0x05 reply. Returns the characteristic if the
     * write started, else null. handleReceived calls this after a status-0 reply on a Nordic lock
     * in WAIT_STEP or inside a polling window.
     */
    public static BluetoothGattCharacteristic writeConnectRequest(GattConnection conn, String userId) {
        LogDebug.logd(logTag, "[문열림 인증 요청] write_SDL_Connect_Request");
        BluetoothGattCharacteristic result = null;
        if (conn != null) {
            List<Byte> idBytes = new ArrayList<>();
            LogDebug.logd(logTag, "ProfileUserId [" + userId + "]");
            byte[] bytes;

            try {
                bytes = userId.getBytes();
            } catch (Exception e) {
                e.printStackTrace();
                bytes = null;
            }

            int length = bytes.length <= 8 ? bytes.length : 8;

            for (int idx = 0; idx < length; idx++) {
                idBytes.add(bytes[idx]);
            }

            byte[] data = new byte[idBytes.size()];
            for (int idx = 0; idx < data.length; idx++) {
                data[idx] = idBytes.get(idx);
            }

            byte[] block = new byte[16];

            for (int idx = 0; idx < data.length; idx++) {
                block[idx] = data[idx];
            }

            byte[] encrypted = new byte[16];

            try {
                System.arraycopy(new AesEcb().encrypt(block), 0, encrypted, 0, 16);
            } catch (Exception e) {
                e.printStackTrace();
            }

            byte[] packet = buildPacket(encrypted, 2);
            doorGlobal.DoorBTTypes btType = conn.doorType;
            BluetoothGattCharacteristic characteristic = getCharacteristicAt(conn,
                    btType != doorGlobal.DoorBTTypes.NORDIC_V2_TYPE && btType != doorGlobal.DoorBTTypes.NORDIC_V3_TYPE ? 1 : 2);
            if (characteristic == null) {
                return characteristic;
            }

            characteristic.setValue(packet);
            characteristic.setWriteType(1);

            boolean status = conn.gatt.writeCharacteristic(characteristic);

            LogDebug.logi(logTag, "[write_SDL_Connect_Request] status : " + status);
            if (status) {
                result = characteristic;
            }
        }

        return result;
    }

    /**
     * Follows the same start-or-continue rule as requestEnterList, applied to conn.certRemaining
     * and mCertificationList, and sends through writeCertReq (0xD0, reply 0xD1).
     */
    public static void requestCertList(GattConnection conn) {
        if (conn == null) {
            return;
        }

        if (conn.certRemaining == 0) {
            conn.certRemaining = 255;
            BTConnectionService.mCertificationList = new ArrayList<>();
        }

        LogDebug.logd(logTag, "mReceiver 수신 받음[ACTION_CERTIFICATION_REQUEST] left count : " + conn.certRemaining);
        writeCertReq(conn, BTConnectionService.getUserId(conn.address), conn.certRemaining);
    }

    /**
     * Asks for thing ids with a one-byte count from 1 to 8; any other count sends nothing. The
     * plaintext is the count followed by 15 zeros, command 210 becomes 0x94, and the 0x95 reply is
     * broadcast as ACTION_DOOR_DOORTHNGRES. The write status is only logged.
     */
    @SuppressLint("NewApi")
    public static void writeDoorThingReq(GattConnection conn, int count) {
        LogDebug.logd(logTag, "[카드 및 스마트폰 동기화 command 를 보내는 method]");
        BluetoothGattCharacteristic previous = conn.characteristic;
        if (count > 0 && count <= 8) {
            List<Byte> data = new ArrayList<>();
            data.add((byte) count);
            LogDebug.logd(logTag, "----------write_SDL_DoorThngReq_Tag Byte---------");
            byte[] payload = new byte[data.size()];

            for (int idx = 0; idx < payload.length; idx++) {
                payload[idx] = data.get(idx);
            }

            byte[] block = new byte[16];

            for (int idx = 0; idx < payload.length; idx++) {
                block[idx] = payload[idx];
            }

            byte[] encrypted = new byte[16];

            try {
                System.arraycopy(new AesEcb().encrypt(block), 0, encrypted, 0, 16);
            } catch (Exception e) {
                e.printStackTrace();
            }

            byte[] packet = buildPacket(encrypted, 210);
            doorGlobal.DoorBTTypes btType = conn.doorType;
            BluetoothGattCharacteristic characteristic = getCharacteristicAt(conn,
                    btType != doorGlobal.DoorBTTypes.NORDIC_V2_TYPE && btType != doorGlobal.DoorBTTypes.NORDIC_V3_TYPE ? 1 : 2);
            if (characteristic == null) {
                return;
            }

            characteristic.setValue(packet);
            characteristic.setWriteType(1);
            boolean status = conn.gatt.writeCharacteristic(characteristic);

            LogDebug.loge(logTag, "[write_SDL_DoorThngReq_Tag] status : " + status + "(" + count + ")");
        }
    }

    /**
     * Requests certification-history records: 8 id bytes with the count at byte 8, and command 208
     * becomes 0xD0. Like writeCertEnterReq, it stores the characteristic on conn and saves conn in
     * a finally block. Returns whether the write started, or false when the characteristic is
     * missing.
     */
    @SuppressLint("NewApi")
    public static boolean writeCertReq(GattConnection conn, String userId, int count) {
        if (conn != null) {
            boolean status;
            try {
                BluetoothGattCharacteristic previous = conn.characteristic;
                List<Byte> idBytes = new ArrayList<>();
                byte[] bytes = null;

                try {
                    bytes = userId.getBytes();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                int length = bytes.length > 8 ? 8 : bytes.length;

                for (int idx = 0; idx < length; idx++) {
                    idBytes.add(bytes[idx]);
                }

                byte[] data = new byte[idBytes.size() + 1];
                for (int idx = 0; idx < data.length - 1; idx++) {
                    data[idx] = idBytes.get(idx);
                }

                // Fixed index 8 sits right after an 8-byte id. A count of 255 is stored as (byte)
                // 0xFF, which reads back as -1 when treated as a signed byte.
                data[8] = (byte) count;
                byte[] block = new byte[16];

                for (int idx = 0; idx < data.length; idx++) {
                    block[idx] = data[idx];
                }

                byte[] encrypted = new byte[16];
                try {
                    System.arraycopy(new AesEcb().encrypt(block), 0, encrypted, 0, 16);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                byte[] packet = buildPacket(encrypted, 208);
                BluetoothGattCharacteristic characteristic = getCharacteristicAt(conn,
                        conn.doorType != doorGlobal.DoorBTTypes.NORDIC_V2_TYPE && conn.doorType != doorGlobal.DoorBTTypes.NORDIC_V3_TYPE ? 1 : 2);
                if (characteristic == null) {
                    if (conn.gatt != null) {
                        for (BluetoothGattService service : conn.services) {
                            LogDebug.logi(logTag, "[write_SDL_CertificationReq_Tag] Service : " + service.getUuid().toString());
                        }
                    }

                    if (characteristic == null) {
                        LogDebug.loge(logTag, "[write_SDL_CertificationReq_Tag] FFF1_CHARC == null");
                    }

                    return false;
                }

                conn.characteristic = characteristic;
                conn.characteristic.setValue(packet);
                conn.characteristic.setWriteType(1);
                status = conn.gatt.writeCharacteristic(characteristic);
                LogDebug.logi(logTag, "[write_SDL_CertificationReq_Tag] status : " + status);
            } finally {
                BTConnectionService.putBTDevice(conn);
            }

            return status;
        }

        return false;
    }

    /**
     * Sends the status request: 8 id bytes, zero-padded, with command 9 turned into code 0x8C. The
     * 0x8D reply drives the handleReceived branch that may open the door, start the history sync
     * or disconnect. Returns the characteristic when the write started, else null.
     */
    public static BluetoothGattCharacteristic writeStatusRequest(GattConnection conn, String userId) {
        BluetoothGattCharacteristic result = null;
        if (conn != null) {
            List<Byte> idBytes = new ArrayList<>();
            byte[] bytes;

            try {
                bytes = userId.getBytes();
            } catch (Exception e) {
                e.printStackTrace();
                bytes = null;
            }

            int length = bytes.length <= 8 ? bytes.length : 8;

            for (int idx = 0; idx < length; idx++) {
                idBytes.add(bytes[idx]);
            }

            byte[] data = new byte[idBytes.size()];
            for (int idx = 0; idx < data.length; idx++) {
                data[idx] = idBytes.get(idx);
            }

            byte[] block = new byte[16];

            for (int idx = 0; idx < data.length; idx++) {
                block[idx] = data[idx];
            }

            byte[] encrypted = new byte[16];

            try {
                System.arraycopy(new AesEcb().encrypt(block), 0, encrypted, 0, 16);
            } catch (Exception e) {
                e.printStackTrace();
            }

            byte[] packet = buildPacket(encrypted, 9);
            doorGlobal.DoorBTTypes btType = conn.doorType;
            BluetoothGattCharacteristic characteristic = getCharacteristicAt(conn,
                    btType != doorGlobal.DoorBTTypes.NORDIC_V2_TYPE && btType != doorGlobal.DoorBTTypes.NORDIC_V3_TYPE ? 1 : 2);
            if (characteristic == null) {
                if (conn.gatt != null) {
                    for (BluetoothGattService service : conn.services) {
                        LogDebug.logi(logTag, "[write_SDL_Status_Request] Service : " + service.getUuid().toString());
                    }
                }

                if (characteristic == null) {
                    LogDebug.loge(logTag, "[write_SDL_Status_Request] FFF1_CHARC == null");
                }

                return characteristic;
            }

            characteristic.setValue(packet);
            characteristic.setWriteType(1);
            boolean status = conn.gatt.writeCharacteristic(characteristic);

            LogDebug.logi(logTag, "[write_SDL_Status_Request] status : " + status);
            if (status) {
                result = characteristic;
            }
        }

        return result;
    }

    /**
     * Sends the phone registration request using the stored profile id for this lock's address;
     * command 3 becomes 0x40. The 0x41 reply carries the lock's MAC, battery, key counts and
     * version. Nothing is sent when the id cannot be encoded, when it equals the fixed value
     * below, or when no characteristic is found. In that last case the door type, the service
     * count and mAdvertiseData are logged.
     */
    @SuppressLint("NewApi")
    public static void readDevInfo(GattConnection conn) {
        LogDebug.logd(logTag, "[스마트폰 신규 등록]======");
        LogDebug.logd(logTag, "[스마트폰 신규 등록]");
        if (conn != null) {
            List<Byte> idBytes = new ArrayList<>();
            String userId = BTConnectionService.getUserId(conn.address);
            byte[] bytes = null;
            try {
                LogDebug.logd(logTag, "ProfileUserId1[" + userId + "]");
                bytes = userId.getBytes();

                LogDebug.logd(logTag, "ProfileUserId2[" + userId + "]");
                // placeholder user id: do not register
                if (userId.equals("12345678")) {
                    LogDebug.logd(logTag, "ProfileUserId[" + userId + "] 이므로 연결 안함");
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (bytes == null) {
                return;
            }

            int length = bytes.length <= 8 ? bytes.length : 8;

            for (int idx = 0; idx < length; idx++) {
                idBytes.add(bytes[idx]);
            }

            byte[] data = new byte[idBytes.size()];
            for (int idx = 0; idx < data.length; idx++) {
                data[idx] = idBytes.get(idx);
            }

            byte[] block = new byte[16];
            for (int idx = 0; idx < data.length; idx++) {
                block[idx] = data[idx];
            }

            byte[] encrypted = new byte[16];
            try {
                System.arraycopy(new AesEcb().encrypt(block), 0, encrypted, 0, 16);
            } catch (Exception e) {
                e.printStackTrace();
            }

            byte[] packet = buildPacket(encrypted, 3);
            doorGlobal.DoorBTTypes btType = conn.doorType;
            conn.characteristic = getCharacteristicAt(conn,
                    btType != doorGlobal.DoorBTTypes.NORDIC_V2_TYPE && btType != doorGlobal.DoorBTTypes.NORDIC_V3_TYPE ? 1 : 2);
            BluetoothGattCharacteristic characteristic = conn.characteristic;
            if (characteristic == null) {
                StringBuilder builder = new StringBuilder().append("[readDevinfo] FFF1_CHARC == null  name : ")
                        .append(conn.doorType).append(", count : ");
                List<BluetoothGattService> services = conn.services;
                Object count = services != null ? Integer.valueOf(services.size()) : null;
                LogDebug.logd(logTag, builder.append(count).append(", ").append(BTConnectionService.mAdvertiseData).toString());
                return;
            }

            characteristic.setValue(packet);
            conn.characteristic.setWriteType(1);
            if (!conn.gatt.writeCharacteristic(conn.characteristic)) {
                LogDebug.logd(logTag, "[readDevinfo] status == false");
            } else {
                LogDebug.logd(logTag, "[readDevinfo] status == true");
            }
        }
    }

    /**
     * Asks the lock for the one-time key at index: 8 id bytes with the index at byte 8, and
     * command 196 becomes 0xC4. The 0xC5 reply is broadcast as ACTION_ONETIME_RESPONSE. As in
     * writeCertEnterReq, index 8 needs an id of at least 8 bytes.
     */
    @SuppressLint("NewApi")
    public static boolean writeOneTimePasswordReq(GattConnection conn, String userId, int index) {
        BluetoothGattCharacteristic previous = conn.characteristic;
        if (conn != null) {
            List<Byte> idBytes = new ArrayList<>();
            byte[] bytes = null;

            try {
                bytes = userId.getBytes();
            } catch (Exception e) {
                e.printStackTrace();
            }

            int length = bytes.length > 8 ? 8 : bytes.length;

            for (int idx = 0; idx < length; idx++) {
                idBytes.add(bytes[idx]);
            }

            byte[] data = new byte[idBytes.size() + 1];
            for (int idx = 0; idx < data.length - 1; idx++) {
                data[idx] = idBytes.get(idx);
            }

            data[8] = (byte) index;
            byte[] block = new byte[16];

            for (int idx = 0; idx < data.length; idx++) {
                block[idx] = data[idx];
            }

            byte[] encrypted = new byte[16];
            try {
                System.arraycopy(new AesEcb().encrypt(block), 0, encrypted, 0, 16);
            } catch (Exception e) {
                e.printStackTrace();
            }

            byte[] packet = buildPacket(encrypted, 196);
            doorGlobal.DoorBTTypes btType = conn.doorType;
            BluetoothGattCharacteristic characteristic = getCharacteristicAt(conn,
                    btType != doorGlobal.DoorBTTypes.NORDIC_V2_TYPE && btType != doorGlobal.DoorBTTypes.NORDIC_V3_TYPE ? 1 : 2);
            if (characteristic == null) {
                if (conn.gatt != null) {
                    for (BluetoothGattService service : conn.services) {
                        LogDebug.logi(logTag, "[write_SDL_OneTimePasswordReq_Tag] Service : " + service.getUuid().toString());
                    }
                }

                if (characteristic == null) {
                    LogDebug.loge(logTag, "[write_SDL_OneTimePasswordReq_Tag] FFF1_CHARC == null");
                }

                return false;
            }

            characteristic.setValue(packet);
            characteristic.setWriteType(1);
            boolean status = conn.gatt.writeCharacteristic(characteristic);
            LogDebug.logi(logTag, "[write_SDL_OneTimePasswordReq_Tag] status : " + status);
            return status;
        }

        return false;
    }

    /**
     * Turns on notifications for the command characteristic. Nordic locks go through
     * enableNordicNotification and get true whatever it does. Other types use enableNotification
     * on the characteristic looked up here, and the method then returns false, so a true result
     * comes only from the Nordic path.
     */
    public static boolean setupNotifications(GattConnection conn) {
        if (conn != null && conn.gatt != null) {
            doorGlobal.DoorBTTypes btType = conn.doorType;
            int serviceIndex;
            if (btType != doorGlobal.DoorBTTypes.NORDIC_V2_TYPE && btType != doorGlobal.DoorBTTypes.NORDIC_V3_TYPE) {
                serviceIndex = 1;
            } else {
                serviceIndex = 2;
            }

            conn.characteristic = getCharacteristicAt(conn, serviceIndex);
            // enableNordicNotification scans all services itself and overwrites
            // conn.characteristic with its own result, which may be null.
            if (serviceIndex == 2) {
                LogDebug.logi(logTag, "-- setNoti_Service_fff0_charc_fff1 check --");
                enableNordicNotification(conn, true);
                return true;
            }

            BluetoothGattCharacteristic characteristic = conn.characteristic;
            if (characteristic == null) {
                // When the characteristic is missing, only connect mode 6 (logged as delete mode)
                // looks it up again at index 1. Every other mode returns false.
                if (BTConnectionService.getConnectMode() != 6) {
                    return false;
                }

                LogDebug.logi(logTag, "-- Delete Mode  --(" + (conn == null ? null : conn.gatt.getDevice().getName()) + ")");
                conn.characteristic = getCharacteristicAt(conn, 1);
                characteristic = conn.characteristic;
                if (characteristic == null) {
                    return false;
                }
            }

            enableNotification(conn, true, characteristic);
        }

        return false;
    }

    /**
     * Sends the set-time command, with 192 turned into 0xC0. The plaintext is the first 8 id bytes
     * followed by six time bytes in the order yy MM dd HH mm ss, zero-padded to 16, so with an
     * 8-byte id the time fills bytes 8 to 13. Returns whether the write started. handleReceived
     * disconnects when the 0xC1 reply arrives.
     */
    @SuppressLint("NewApi")
    public static boolean writeCurrentTime(GattConnection conn, String userId) {
        LogDebug.logd(logTag, "[현재 시간을 도어락 device 에 보낸다.]");
        BluetoothGattCharacteristic previous = conn.characteristic;
        if (conn == null) {
            return false;
        }

        doorGlobal.DoorBTTypes btType = conn.doorType;
        BluetoothGattCharacteristic characteristic = getCharacteristicAt(conn,
                btType != doorGlobal.DoorBTTypes.NORDIC_V2_TYPE && btType != doorGlobal.DoorBTTypes.NORDIC_V3_TYPE ? 1 : 2);
        if (characteristic == null) {
            return false;
        }

        List<Byte> data = new ArrayList<>();
        byte[] bytes = null;

        try {
            bytes = userId.getBytes();
        } catch (Exception e) {
            e.printStackTrace();
        }

        int length = bytes.length <= 8 ? bytes.length : 8;

        for (int idx = 0; idx < length; idx++) {
            data.add(bytes[idx]);
        }

        byte[] block = new byte[data.size() + 6];
        for (int idx = 0; idx < data.size(); idx++) {
            block[idx] = data.get(idx);
        }

        // each time field is sent as BCD (decimal digits read as hex)
        byte[] time = new byte[6];
        String[] parts = new SimpleDateFormat("yy/MM/dd/HH/mm/ss").format(new Date()).split("/");
        // Radix 16 reads each two-digit decimal field as hex. For example, minute 45 becomes 0x45
        // and second 07 becomes 0x07.
        time[5] = Byte.parseByte(parts[5], 16);
        time[4] = Byte.parseByte(parts[4], 16);
        time[3] = Byte.parseByte(parts[3], 16);
        time[2] = Byte.parseByte(parts[2], 16);
        time[1] = Byte.parseByte(parts[1], 16);
        time[0] = Byte.parseByte(parts[0], 16);

        for (int idx = 0; idx < time.length; idx++) {
            data.add(time[idx]);
        }

        LogDebug.loge(logTag, "[write_SDL_set_current_time] time : (" + length + ")" + String.format("%02x", Byte.valueOf(time[0]))
                + ":" + String.format("%02x", Byte.valueOf(time[1])) + ":" + String.format("%02x", Byte.valueOf(time[2]))
                + ":" + String.format("%02x", Byte.valueOf(time[3])) + ":" + String.format("%02x", Byte.valueOf(time[4]))
                + ":" + String.format("%02x", Byte.valueOf(time[5])));

        // data holds the id bytes followed by the time bytes, so starting both indexes at length
        // copies only the six time bytes after the id. For example, a 5-byte id puts the time in
        // block bytes 5 to 10.
        int source = length;
        for (int pos = length; pos < block.length; pos++) {
            block[pos] = data.get(source);
            source++;
        }

        // block has length + 6 bytes, at most 14, so plain always ends with at least two zero
        // bytes.
        byte[] plain = new byte[16];

        for (int idx = 0; idx < block.length; idx++) {
            plain[idx] = block[idx];
        }

        byte[] encrypted = new byte[16];

        try {
            if (conn.doorType != doorGlobal.DoorBTTypes.TI_TYPE) {
                String hex = "";
                for (int idx = 0; idx < 16; idx++) {
                    hex = hex + Integer.toHexString(plain[idx]) + " ";
                }

                LogDebug.loge(logTag, "[write_SDL_set_current_time]  : " + hex);
            }

            System.arraycopy(new AesEcb().encrypt(plain), 0, encrypted, 0, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }

        characteristic.setValue(buildPacket(encrypted, 192));
        characteristic.setWriteType(1);

        boolean status = conn.gatt.writeCharacteristic(characteristic);

        LogDebug.loge(logTag, "[write_SDL_set_current_time] status : " + status);
        return status;
    }

    /**
     * Asks the lock to end the session. An all-zero 16-byte block is encrypted and framed with
     * command 209, which becomes 0x88, and handleReceived logs the lock's 0x89 reply. Nothing is
     * sent when conn, conn.gatt or the characteristic is missing. The characteristic found is kept
     * in conn.characteristic.
     */
    public static void disconnectDevice(GattConnection conn) {
        LogDebug.logi(logTag, "[연결종료]");
        if (conn == null) {
            LogDebug.loge(logTag, "[연결종료] btInfo == null");
            return;
        }

        if (conn.gatt == null) {
            return;
        }

        doorGlobal.DoorBTTypes btType = conn.doorType;
        conn.characteristic = getCharacteristicAt(conn,
                btType != doorGlobal.DoorBTTypes.NORDIC_V2_TYPE && btType != doorGlobal.DoorBTTypes.NORDIC_V3_TYPE ? 1 : 2);
        if (conn.characteristic == null) {
            return;
        }

        byte[] zeros = new byte[16];
        for (int idx = 0; idx < zeros.length; idx++) {
            zeros[idx] = 0;
        }

        byte[] block = new byte[16];

        for (int idx = 0; idx < zeros.length; idx++) {
            block[idx] = zeros[idx];
        }

        byte[] encrypted = new byte[16];

        try {
            System.arraycopy(new AesEcb().encrypt(block), 0, encrypted, 0, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] packet = buildPacket(encrypted, 209);
        conn.characteristic.setValue(packet);
        doorGlobal.DoorBTTypes currentType = conn.doorType;
        // Nordic locks use WRITE_TYPE_DEFAULT (2), which expects a write response. Other types
        // keep WRITE_TYPE_NO_RESPONSE (1), like the other writers.
        if (currentType != doorGlobal.DoorBTTypes.NORDIC_V2_TYPE && currentType != doorGlobal.DoorBTTypes.NORDIC_V3_TYPE) {
            conn.characteristic.setWriteType(1);
        } else {
            conn.characteristic.setWriteType(2);
        }

        boolean status = conn.gatt.writeCharacteristic(conn.characteristic);

        LogDebug.logi(logTag, "[write_SDL_Disconnect_Request] status : " + status);
    }
}
