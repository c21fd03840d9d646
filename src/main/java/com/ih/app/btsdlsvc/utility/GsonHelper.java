/*
 * Builds a new Gson on every call with HTML escaping turned off, so characters such as <, > and &
 * stay literal in the JSON output.
 */
package com.ih.app.btsdlsvc.utility;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonHelper {

	public static Gson gson() {
		GsonBuilder builder = new GsonBuilder();
		builder.disableHtmlEscaping();
		return builder.create();
	}
}
