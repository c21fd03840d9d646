package com.ih.app.btsdlsvc.utility;

import com.google.gson.Gson;
import com.google.gson.d_2;

public class GsonHelper {

	public static Gson gson() {
		d_2 builder = new d_2();
		builder.b();
		return builder.a();
	}
}
