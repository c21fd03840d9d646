/*
 * Declares a public class with no fields or methods.
 */
package com.ih.app.btsdlsvc.utility;

public class StringHelper {
}
