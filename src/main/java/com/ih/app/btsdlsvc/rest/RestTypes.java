/*
 * Enum codes for client platform and country; getCountry in RestHelper produces only KOR, ENG or
 * CHI.
 */
package com.ih.app.btsdlsvc.rest;

public class RestTypes {
	public static enum Platform {AND, IOS}
	
	public static enum Country {
		KOR, ENG, CHI, TWN, HKG,
	}
}
