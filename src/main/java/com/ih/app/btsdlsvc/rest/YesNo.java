/*
 * Yes/no flag sent in request bodies, converted to and from boolean by RestHelper.
 */
package com.ih.app.btsdlsvc.rest;

public enum YesNo {Y, N}
