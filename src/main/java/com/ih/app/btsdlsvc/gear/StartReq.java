/*
 * Holds a JSON request from the peer: reqId picks the action, and thngId picks the start branch.
 */
package com.ih.app.btsdlsvc.gear;

public class StartReq {
    public int reqId;
    public String thngId;

    @Override
    public String toString() {
        String strRtn = "reqId: " + reqId;
        strRtn += "\n" + "thngId: " + thngId;

        return strRtn;
    }
}
