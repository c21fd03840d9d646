/*
 * Holds only the result type for log deletion and sends no request itself.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.Rest;

public class LogsDelete {
    public static class Result extends Rest.ResultBase {
    }
}
