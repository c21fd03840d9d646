/*
 * Holds shared Bluetooth LE identifiers: the 0xFFF1 characteristic and the standard 0x2902 client
 * characteristic configuration descriptor, both written in the Bluetooth base UUID.
 */
package com.ih.app.btsdlsvc.serviceNew;

import java.util.UUID;

public class BleUuids
{
	public static final int sizeLimit = 13;
	
	public final static UUID charUuidFFF1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

	// these UUIDs are parsed but not kept
	static
	{
		UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
		UUID.fromString("f000ccc0-0451-4000-b000-000000000000");
	}

	public final static UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
