/*
 * Plain holder for one device's ids, nicknames and update state, with a multi-line toString for
 * logging.
 */
package com.ih.app.btsdlsvc.gear;

public class ResDevInfo {
    public int resId;
    /**
     * String fields start empty, so toString prints blank values rather than null when they are
     * never assigned.
     */
    public String thngId = "";
    public String thngNickName = "";
    public String userNickName = "";
    public boolean needUpdate = false;
    public String latestVersion = "";

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Each field goes on its own line; the last has no trailing newline.
        sb.append("resId: "+resId+"\n");
        sb.append("thngId: "+thngId+"\n");
        sb.append("thngNickName: "+thngNickName+"\n");
        sb.append("userNickName: "+userNickName+"\n");
        sb.append("needUpdate: "+needUpdate+"\n");
        sb.append("latestVersion: "+latestVersion);

        return sb.toString();
    }
}
