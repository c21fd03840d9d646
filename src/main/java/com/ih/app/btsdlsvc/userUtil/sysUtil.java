/*
 * Declares a utility class that has no members.
 */
package com.ih.app.btsdlsvc.userUtil;

public class sysUtil {
}
