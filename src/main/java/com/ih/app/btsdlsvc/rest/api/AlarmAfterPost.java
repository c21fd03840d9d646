/*
 * Collects alarm inputs in a static list and sends them together as one JSON array POST to
 * /{thngId}/bulkAlarms. add appends an entry, and a clear value of 0 starts a fresh batch. ask
 * appends one last entry, serializes the whole list with nulls kept, sends it with a 15000 timeout
 * and then drops the list. Each entry's hash is filled with the thngId given when it was created,
 * while the URI uses the thngId passed to ask.
 */
package com.ih.app.btsdlsvc.rest.api;

import com.google.gson.JsonArray;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AlarmAfterPost {

	public static class Result extends Rest.ResultBase {
	}

	/**
	 * Pending batch shared by add and ask. It is null after each ask until the next add or ask
	 * recreates it.
	 */
	private static ArrayList<AlarmPost.Input> objs = new ArrayList<>();

	public static void add(
			int clear, int clear_cnt,
			String thngId, 
	                   String userId, 
	                   AlarmPost.AlarmDstnct alarmDstnct,
	                   AlarmPost.AlarmType alarmType, 
	                   AlarmPost.AlarmObject alarmObject,
	                   String content01) {

		// clear == 0 discards any earlier entries and starts a new batch; any other value appends
		// to the current one.
		if (clear == 0 || objs == null)
			objs = new ArrayList<>();

		if (objs != null) {
			try {
				AlarmPost.Input input = AlarmPost.Input.create(thngId, RestHelper.restoreUserId(userId), alarmDstnct, alarmType, alarmObject, content01);
				if (objs != null)
					objs.add(input);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void ask(
			String thngId,
			String userId,
			AlarmPost.AlarmDstnct alarmDstnct,
			AlarmPost.AlarmType alarmType,
			AlarmPost.AlarmObject alarmObject,
			String content01,
			OnResultListener<Result> listener) {
		listener.setTypeOfT(Result.class);
		userId = RestHelper.restoreUserId(userId);
		String uri = "/" + thngId + "/bulkAlarms";
		try {
			if (objs == null)
				objs = new ArrayList<>();

			// userId was already prefixed above; a prefixed 11-character id is no longer 8 long,
			// so this second call leaves it unchanged.
			AlarmPost.Input input = AlarmPost.Input.create(thngId, RestHelper.restoreUserId(userId), alarmDstnct, alarmType, alarmObject, content01);
			if (objs != null)
				objs.add(input);

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			GsonBuilder go = new GsonBuilder();
			go.serializeNulls();
			Type listType = new TypeToken<List<AlarmPost.Input>>() {}.getType();
			// The TypeToken keeps the element type so Gson writes each Input's fields.
			// serializeNulls keeps null fields in the JSON as explicit nulls.
			JsonArray jsonArray = go.create().toJsonTree(objs, listType).getAsJsonArray();
			Rest.array_ask(Rest.Category.thngs, Rest.Request.POST, uri, jsonArray, listener, 15000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even when building or sending failed, so the batch is always discarded after ask.
		objs = null;

	}

}
