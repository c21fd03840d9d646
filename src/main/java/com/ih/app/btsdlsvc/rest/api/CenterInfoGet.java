/*
 * Fetches contact details (eaddr, centrTelNo) from centerInfo with a query made only of
 * getHashUri("").
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;

public class CenterInfoGet {
	public static class Result extends Rest.ResultBase {
		public String eaddr;
		public String centrTelNo;
	}	 	
	
	public static void ask(
			OnResultListener<Result> listener) {
		listener.setTypeOfT(Result.class);
		String uri = "?" + Rest.getHashUri("");
		Rest.ask(Rest.Category.centerInfo, Rest.Request.GET, uri, null, listener);
	}
}
