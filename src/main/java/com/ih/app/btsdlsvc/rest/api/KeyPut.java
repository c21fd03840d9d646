/*
 * Uploads a user's key counts for a door lock as a PUT to "/<thngId>/keyInfo" under the thngs
 * category. The path carries no hash query; instead the hash is built into the body, with the
 * thing id as its first argument.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.ih.app.btsdlsvc.rest.InputBase;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;

public class KeyPut {
    public static void ask(String thngId, String userId, int numOfNUMkey, int numOfBTkey, int numOfFINGERkey, int numOfCRDkey, int numOfOTPkey,
                           OnResultListener<Result> listener) {
        listener.setTypeOfT(Result.class);
        // Only the converted id goes into the body.
        userId = RestHelper.restoreUserId(userId);
        String path = "/" + thngId + "/keyInfo";
        Input input = Input.create(thngId, userId, numOfNUMkey, numOfBTkey, numOfFINGERkey, numOfCRDkey, numOfOTPkey);
        Rest.ask(Rest.Category.thngs, Rest.Request.PUT, path, input, listener);
    }

    public static class Input extends InputBase {
        public String userId;
        public int numOfNUMkey;
        public int numOfBTkey;
        public int numOfFINGERkey;
        public int numOfCRDkey;
        public int numOfOTPkey;

        /**
         * thngId is not a body field and only feeds fillHash, which covers the six listed fields
         * in that order. Changing the names or order in that string changes what is hashed.
         */
        public static Input create(String thngId, String userId, int numOfNUMkey, int numOfBTkey, int numOfFINGERkey, int numOfCRDkey, int numOfOTPkey) {
            Input input = new Input();
            input.userId = userId;
            input.numOfNUMkey = numOfNUMkey;
            input.numOfBTkey = numOfBTkey;
            input.numOfFINGERkey = numOfFINGERkey;
            input.numOfCRDkey = numOfCRDkey;
            input.numOfOTPkey = numOfOTPkey;
            input.fillHash(thngId, "userId numOfNUMkey numOfBTkey numOfFINGERkey numOfCRDkey numOfOTPkey");
            return input;
        }

    }

    public static class Result extends Rest.ResultBase {
    }
}
