package com.ih.app.btsdlsvc.serviceNew;

/**
 * Entry of BTConnectionService.registeredDevList: slot index, MAC address and server user id.
 */
public class RegisteredDevice
{
    private int index;
    private String address;
    private String userId;

    public RegisteredDevice(int index, String address, String userId)
    {
        this.index = index;
        this.address = address;
        this.userId = userId;
    }

    public String getAddress()
    {
        return address;
    }

    public String getUserId()
    {
        return userId;
    }
}
