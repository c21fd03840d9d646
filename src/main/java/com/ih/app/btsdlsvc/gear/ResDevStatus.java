/*
 * Plain holder for one device's door and voltage status codes, printed line by line by toString.
 */
package com.ih.app.btsdlsvc.gear;

public class ResDevStatus {
    public int resId;
    /**
     * Has no default, so toString prints null until it is assigned.
     */
    public String thngId;
    public int doorStatus;
    public int voltStatus;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("resId: "+resId+"\n");
        sb.append("thngId: "+thngId+"\n");
        sb.append("doorStatus: "+doorStatus+"\n");
        sb.append("voltStatus: "+voltStatus);

        return sb.toString();
    }
}
