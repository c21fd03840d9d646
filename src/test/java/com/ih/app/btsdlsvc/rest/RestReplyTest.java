/*
 * Checks how OnResultListener turns a server JSON reply into a KeyGet.Result and picks the
 * callback. notifyWithJson parses into the class set by setTypeOfT, calls onSuccess only for
 * resultCode PT0000 and calls onFailure for any other code. notifyCustomFailure builds a failure
 * result from its own arguments. Also pins Sha2.encode to lowercase SHA-512 hex, with null giving
 * an empty string.
 */
package com.ih.app.btsdlsvc.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ih.app.btsdlsvc.rest.api.KeyGet;
import com.ih.app.btsdlsvc.utility.Sha2;

import org.junit.Test;

/** Server replies reach the listener parsed through GsonHelper; only PT0000 counts as success. */
public class RestReplyTest {

    private static class Capture extends OnResultListener<KeyGet.Result> {
        KeyGet.Result success, failure;
        /**
         * setTypeOfT tells the listener which class to parse replies into, so it is set before any
         * notify call.
         */
        Capture() { setTypeOfT(KeyGet.Result.class); }
        @Override public void onSuccess(KeyGet.Result result) { success = result; }
        @Override public void onFailure(KeyGet.Result result) { failure = result; }
    }

    @Test
    public void keyCountsParsedAndResultCodeDecides() {
        Capture ok = new Capture();
        ok.notifyWithJson("{\"resultCode\":\"PT0000\",\"counts\":1,\"thngs\":[{\"numOfNUMkey\":2,\"numOfBTkey\":3,\"numOfOTPkey\":1}]}");
        assertNull(ok.failure);
        assertEquals(1, ok.success.counts);
        assertEquals(2, ok.success.thngs[0].numOfNUMkey);
        assertEquals(3, ok.success.thngs[0].numOfBTkey);
        assertEquals(1, ok.success.thngs[0].numOfOTPkey);

        Capture none = new Capture();
        // PT0206 is not PT0000, so the same parse goes to onFailure and keeps the server's code.
        none.notifyWithJson("{\"resultCode\":\"PT0206\",\"resultMsg\":\"no keys\"}");
        assertNull(none.success);
        assertEquals("PT0206", none.failure.resultCode);

        Capture custom = new Capture();
        // The second argument becomes resultMsg; the first is not checked here.
        custom.notifyCustomFailure("network", "down");
        assertNotNull(custom.failure);
        assertEquals("down", custom.failure.resultMsg);
    }

    @Test
    public void sha2IsSha512Hex() {
        // The known SHA-512 digest of "abc", in lowercase hex.
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f", Sha2.encode("abc"));
        // Null input yields an empty string rather than an exception.
        assertEquals("", Sha2.encode(null));
    }
}
