/*
 * Collects door lock entry logs in a static list and posts them together as one JSON array to
 * "/<thngId>/bulkLogs" under the thngs category. add appends entries and starts a new list when
 * blockSeq is 0 or the list is null. ask appends one last entry, sends the whole list and then
 * sets the list to null. So add(0,…), add(1,…) and then ask post three entries, and the next add
 * starts a new list whatever its blockSeq.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.ih.app.btsdlsvc.rest.InputBase;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LogsAfterPost {
    /**
     * Each entry is hashed over userId and entDstnct, using the thing id and the caller's entDt
     * string.
     */
    static class Input extends InputBase {
        public String userId;
        public LogsPost.InOut entDstnct;

        public static Input create(String thngId, String userId, LogsPost.InOut entDstnct, String entDt) {
            Input input = new Input();
            input.userId = userId;
            input.entDstnct = entDstnct;
            input.fillHash(thngId, "userId entDstnct", entDt);
            return input;
        }
    }
    public static class Result extends Rest.ResultBase {
    }

    /**
     * Shared by add and ask across calls; ask leaves it null after each send.
     */
    private static ArrayList<Input> objs = new ArrayList<Input>();
    public static void add(int blockSeq, int blockMax, String thngId, String userId, LogsPost.InOut entDstnct, String entDt) {
        if ((blockSeq == 0) || (objs == null))
            objs = new ArrayList<Input>();
        if (objs != null) {
            // Exceptions are only printed, so a failing entry is left out and the batch goes on.
            try {
                userId = RestHelper.restoreUserId(userId);
                Input in = Input.create(thngId, userId, entDstnct, entDt);
                objs.add(in);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    public static void ask(String thngId, String userId, LogsPost.InOut entDstnct, String entDt,
             OnResultListener<Result> listener) {
        listener.setTypeOfT(Result.class);
        userId = RestHelper.restoreUserId(userId);
        String path = "/" + thngId + "/bulkLogs";
        try {
            if (objs == null)
                objs = new ArrayList<Input>();
            userId = RestHelper.restoreUserId(userId);
            Input in = Input.create(thngId, userId, entDstnct, entDt);
            objs.add(in);
        } catch(Exception e) {
            e.printStackTrace();
        }
        try {
            GsonBuilder builder = new GsonBuilder();
            // Null fields are written as JSON null rather than dropped.
            builder.serializeNulls();
            Gson gson = builder.create();
            JsonArray ary;
            Type listType = new TypeToken<List<AlarmPost.Input>>() {
            }.getType();
            ary = gson.toJsonTree(objs, listType).getAsJsonArray();
            Rest.array_ask(Rest.Category.thngs, Rest.Request.POST, path, ary, listener, 15000);
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Cleared even if building or sending the array threw, so a failed batch is not resent.
        objs = null;
    }
}
