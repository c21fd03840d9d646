/*
 * Response shape for a per-thing key count query: a total count and, for each thing, the number of
 * keys of each type.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.Rest;

public class BatteryGet {
    public static class Result extends Rest.ResultBase {
        public int counts;
        public thng[] thngs;
    }

    public static class thng {
        public int numOfNUMkey;
        public int numOfBTkey;
        public int numOfFINGERkey;
        public int numOfCRDkey;
        public int numOfOTPkey;
    }

}
