/*
 * Holds the state of one GATT link to a door lock, which other classes read and change through
 * public fields. The constructor resets the counters, sets the step to DEFAULT_STEP, sets the type
 * to TI_TYPE and sets a 500 ms timeout. When a gatt is given, it also copies the device address
 * and derives the door type from the advertised name. Fields the constructor leaves unset start at
 * Java defaults: 0, or null for descriptor and requestResult.
 */
package com.ih.app.btsdlsvc.serviceNew;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.ih.app.btsdlsvc.global.doorGlobal;

import java.util.List;

public class GattConnection {

    public BluetoothGattDescriptor descriptor;

    public String		address;
    public BluetoothGatt		gatt;

    public List<BluetoothGattService> services;
    public BluetoothGattCharacteristic characteristic;

    /**
     * Current position of this link in BTConnectionService's connect sequence.
     */
    public BTConnectionService.ConnectStep	step;

    public doorGlobal.DoorBTTypes doorType;


    /**
     * Starts false on every new connection.
     */
    public boolean		ready;

    public int			attemptCount;
    public int			errorCount;
    public int			retryCount;
    public int			writeCount;
    public int     	notifyCount;
    public int			mtuSize;

    public int			lastErrorCode;
    public long		timeoutMillis;
    public byte		lastStatus;

    public int			battery;            // battery byte of the door's status reply
    public int			savedBattery;       // battery stored in the DB for this door
    public int			phoneCount;         // registered phones (Nordic status reply)
    public int			enterRemaining;     // entry-history records still to fetch
    public int			certRemaining;      // certification-history records still to fetch
    public BluetoothGattCharacteristic requestResult;   // null when the last status/open request was not written

    /**
     * With a null gatt, address stays "" and gatt stays null. The name test is case-insensitive:
     * "smartdoorlock_v3" gives NORDIC_V3_TYPE. Names that are shorter than the doorGlobal length,
     * null, or matching neither string keep TI_TYPE.
     */
    GattConnection(BluetoothGatt gatt) {

        this.address = "";
        this.gatt = null;
        this.services = null;
        this.characteristic = null;
        this.step = BTConnectionService.ConnectStep.DEFAULT_STEP;
        this.doorType = doorGlobal.DoorBTTypes.TI_TYPE;
        this.ready = false;

        this.attemptCount = 0;
        this.errorCount = 0;
        this.retryCount = 0;
        this.writeCount = 0;
        this.notifyCount = 0;
        this.mtuSize = 0;

        this.lastErrorCode = 0;
        // Default timeout of 500 ms for this link.
        this.timeoutMillis = 500;
        this.lastStatus = 0;

        if(gatt!=null){
            this.gatt = gatt;
            BluetoothDevice device = gatt.getDevice();
            this.address = device.getAddress();
            if(device.getName()!=null && device.getName().length()>= doorGlobal.SMART_DOOR_LOCK_NMAE_LENGTH) {
                if ("SmartDoorLock_V2".equalsIgnoreCase(device.getName())) {
                    doorType = doorGlobal.DoorBTTypes.NORDIC_V2_TYPE;
                } else if ("SmartDoorLock_V3".equalsIgnoreCase(device.getName())) {
                    doorType = doorGlobal.DoorBTTypes.NORDIC_V3_TYPE;
                }
            }
        }
    }

}
