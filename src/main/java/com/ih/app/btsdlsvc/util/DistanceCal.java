/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.ih.app.btsdlsvc.util;

public class DistanceCal {
}
