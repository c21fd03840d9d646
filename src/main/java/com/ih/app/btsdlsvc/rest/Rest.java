/*
 * Sends JSON requests over HTTPS to the app's API server on an AsyncTask and hands the response
 * body, as a JSON string, to an OnResultListener on the main thread. The URL is the preference's
 * target API URL, then the Category name, then the caller's paramsUrl. An optional object is
 * serialized with GsonHelper and written as the body. Any failure is replaced by a serialized
 * ResultBase whose code and message come from the network error string resources, so the listener
 * gets a string in every case. FAQ and notice responses are unwrapped before delivery, and
 * getHashUri builds the createAt/hash query fragment that callers append to paramsUrl.
 */
package com.ih.app.btsdlsvc.rest;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonArray;
import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.Settings;
import com.ih.app.btsdlsvc.rest.api.FAQListGet;
import com.ih.app.btsdlsvc.rest.api.NoticeListGet;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;
import com.ih.app.btsdlsvc.utility.GsonHelper;
import com.ih.app.btsdlsvc.utility.Sha2;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

public class Rest
{
	/**
	 * Constant names are passed as-is to setRequestMethod, so they must stay valid HTTP method
	 * names.
	 */
	public enum Request
	{
		POST,
		GET,
		PUT,
		DELETE,
	}

	/**
	 * Each constant's name becomes the first path segment after the base URL, so renaming one
	 * changes the endpoint it calls.
	 */
	public enum Category
	{
		registers,
		users,
		thngs,
		centerInfo,
		terms,
		lastAppVersion,
		privacy,
		country,
		appRegstId,
		cplceInfo,
		uri,

		newWrtbt,

		notice,
		faq
	}

	/**
	 * Common result envelope; it is also what ask and array_ask serialize as the fallback body
	 * when a request fails.
	 */
	public static class ResultBase
	{
		public final static String CodeSuccess = "PT0000";

		public String resultCode; // "PT0000" 정상 (그외 실패)
		public String resultMsg;

		public static ResultBase create(String resultCode, String resultMsg)
		{
			ResultBase r = new ResultBase();
			r.resultCode = resultCode;
			r.resultMsg = resultMsg;
			return r;
		}

		public static ResultBase createSuccess(String resultMsg)
		{
			return create(CodeSuccess, resultMsg);
		}

		/**
		 * Null-safe: a missing resultCode, or any code other than PT0000, counts as failure.
		 */
		public boolean isSuccess()
		{
			return resultCode != null && resultCode.equals(CodeSuccess);
		}
	}

	// Object to JSON Object String for Request

	public static void ask(final Category category, final Request request, final String paramsUrl, final Object object, final OnResultListener<?> resultListener)
	{
		// Uses a 10 * 1000 = 10000 ms timeout, applied separately to connecting and to reading.
		ask(category, request, paramsUrl, object, resultListener, 10 * 1000);
	}

	public static void ask(final Category category, final Request request, final String paramsUrl, final Object object, final OnResultListener<?> resultListener, final int timeoutMilliseconds)
	{
		new AsyncTask<String, Integer, String>()
		{
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(String... params)
			{
				// Pre-built failure envelope whose JSON replaces the response on every error path
				// below.
				ResultBase result = ResultBase.create(Application.instance().getString(R.string.network_err), Application.instance().getString(R.string.network_err_context));
				String resultJson = null;

				URL url;
				HttpsURLConnection conn = null;
				OutputStream outputStream = null;
				OutputStreamWriter outputStreamWriter = null;
				InputStream inputStream = null;
				BufferedReader bufferedReader = null;

				try
				{
					// Plain concatenation, so paramsUrl must supply its own separators; for
					// example, base + "notice" + "?page=1" yields base + "notice?page=1".
					String urlPath = Application.instance().mPreference.getTargetApiUrl() + category.toString() + paramsUrl;

					url = new URL(urlPath);
					LogDebug.logd("REST", request.toString() + ": " + url.toString());
					if (object != null)
						LogDebug.logd("REST", "object: " + GsonHelper.gson().toJson(object));

					// The cast throws ClassCastException if the URL is not https; the catch below
					// turns that into the failure JSON.
					conn = (HttpsURLConnection) url.openConnection();
					if (conn != null)
					{
						conn.setReadTimeout(timeoutMilliseconds);
						conn.setConnectTimeout(timeoutMilliseconds);
						conn.setRequestMethod(request.toString());
						conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
						conn.setRequestProperty("mediaTypes", "application/json"); // application/json 요청 파라미터
						// Output is enabled only when there is a body, so GET requests with a null
						// object send no body.
						conn.setDoOutput(object != null);

						conn.connect();

						if (object != null)
						{
							outputStream = conn.getOutputStream();
							if (outputStream == null)
								resultJson = GsonHelper.gson().toJson(result);

							String json = GsonHelper.gson().toJson(object);
							LogDebug.logd("REST", "write json: " + json);
							outputStreamWriter = new OutputStreamWriter(outputStream);
							outputStreamWriter.write(json);
							outputStreamWriter.flush();
							outputStreamWriter.close();
						}

						// For HTTP error statuses HttpsURLConnection throws here, so non-success
						// responses also end in the catch with the fallback JSON rather than the
						// server's error body.
						inputStream = conn.getInputStream();
						if (inputStream != null)
						{
							bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
							StringBuilder builder = new StringBuilder();

							String line;
							// readLine strips line breaks, so a multi-line body is joined into one
							// line; JSON still parses, but any newlines inside the text are lost.
							while ((line = bufferedReader.readLine()) != null)
								builder.append(line);

							resultJson = builder.toString();
						}
						else
						{
							resultJson = GsonHelper.gson().toJson(result);
						}



					}
					else
					{
						Log.e("REST", "conn is null : "+conn);
						resultJson = GsonHelper.gson().toJson(result);
					}


				}
				catch (Exception e)
				{
					LogDebug.loge("REST", "Exception:" + e.toString());
					resultJson = GsonHelper.gson().toJson(result);
				}
				finally {
					// Each close is wrapped separately so that one failing close does not skip the
					// rest or the disconnect.
					if (outputStream != null)
						try {outputStream.close();} catch (Exception e) {}

					if (outputStreamWriter != null)
						try {outputStreamWriter.close();} catch (Exception e) {}

					if (bufferedReader != null)
						try{bufferedReader.close();} catch (Exception e){}

					if (inputStream != null)
						try{inputStream.close();} catch (Exception e){}

					if (conn != null)
						try{conn.disconnect();} catch (Exception e){}
				}

				return resultJson;
			}

			@Override
			protected void onPostExecute(String s)
			{
				LogDebug.logd("REST", "RESULT: " + s);
				// onPostExecute runs on the main thread; the progress dialog is closed before the
				// listener runs, on success and on failure alike.
				RestHelper.endProgressDialog();

				// For FAQ results only the inner thngsResponseVo is re-serialized and passed on;
				// if unwrapping throws, for example when the parsed object is null, the raw string
				// is passed instead.
				if (category == Category.faq) {
					FAQListGet.ResultResponseVo tempDate = GsonHelper.gson().fromJson(s, FAQListGet.ResultResponseVo.class);
					LogDebug.logd("REST", "RESULT: " + tempDate);
					try {
						String json = GsonHelper.gson().toJson(tempDate.thngsResponseVo);
						resultListener.notifyWithJson(json);
						return;
					} catch (Exception e) {
						resultListener.notifyWithJson(s);
						return;
					}
				}
				// Same unwrapping as the FAQ branch, using NoticeListGet's response type.
				if (category == Category.notice) {
					NoticeListGet.ResultResponseVo tempDate = GsonHelper.gson().fromJson(s, NoticeListGet.ResultResponseVo.class);
					LogDebug.logd("REST", "RESULT: " + tempDate);
					try {
						String json = GsonHelper.gson().toJson(tempDate.thngsResponseVo);
						resultListener.notifyWithJson(json);
						return;
					} catch (Exception e) {
						resultListener.notifyWithJson(s);
						return;
					}
				}
				// All other categories receive the body string unchanged.
				resultListener.notifyWithJson(s);
			}
		}.execute();
	}

	/**
	 * Same flow as ask but with a JsonArray body and a caller-given timeout; results are never
	 * unwrapped, whatever the category.
	 */
	public static void array_ask(final Category category, final Request request, final String paramsUrl, final JsonArray object, final OnResultListener<?> resultListener, final int timeoutMilliseconds)
	{
		new AsyncTask<String, Integer, String>()
		{
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(String... params)
			{
				ResultBase result = ResultBase.create(Application.instance().getString(R.string.network_err), Application.instance().getString(R.string.network_err_context));
				String resultJson = null;

				URL url;
				HttpsURLConnection conn = null;
				OutputStream outputStream = null;
				OutputStreamWriter outputStreamWriter = null;
				InputStream inputStream = null;
				BufferedReader bufferedReader = null;

				try
				{
					String urlPath = Application.instance().mPreference.getTargetApiUrl() + category.toString() + paramsUrl;

					url = new URL(urlPath);
					LogDebug.logd("REST", request.toString() + ": " + url.toString());
					if (object != null)
						LogDebug.logd("REST", "objects: " + GsonHelper.gson().toJson(object));

					// no connection is opened for this plain-http base address
					if(Settings.getBaseRestUri().equals("http://203.0.113.16:8080/")){
						conn = null;
					}else{

						// Reached for every other base URI; a null conn falls through to the "conn
						// is null" branch, which returns the failure JSON without any network
						// call.
						conn = (HttpsURLConnection) url.openConnection();
					}
					if (conn != null)
					{
						conn.setReadTimeout(timeoutMilliseconds);
						conn.setConnectTimeout(timeoutMilliseconds);
						conn.setRequestMethod(request.toString());
						conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
						conn.setRequestProperty("mediaTypes", "application/json"); // application/json 요청 파라미터
						conn.setDoOutput(object != null);

						conn.connect();

						if (object != null)
						{
							outputStream = conn.getOutputStream();
							if (outputStream == null)
								resultJson = GsonHelper.gson().toJson(result);

							String json = GsonHelper.gson().toJson(object);
							LogDebug.logd("REST", "write json: " + json);
							outputStreamWriter = new OutputStreamWriter(outputStream);
							outputStreamWriter.write(json);
							outputStreamWriter.flush();
							outputStreamWriter.close();
						}

						inputStream = conn.getInputStream();
						if (inputStream != null)
						{
							bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
							StringBuilder builder = new StringBuilder();

							String line;
							while ((line = bufferedReader.readLine()) != null)
								builder.append(line);

							resultJson = builder.toString();
						}
						else
						{
							resultJson = GsonHelper.gson().toJson(result);
						}



					}
					else
					{
						Log.e("REST", "conn is null : "+conn);
						resultJson = GsonHelper.gson().toJson(result);
					}


				}
				catch (Exception e)
				{
					LogDebug.loge("REST", "Exception:" + e.toString());
					resultJson = GsonHelper.gson().toJson(result);
				}
				finally {
					if (outputStream != null)
						try {outputStream.close();} catch (Exception e) {}

					if (outputStreamWriter != null)
						try {outputStreamWriter.close();} catch (Exception e) {}

					if (bufferedReader != null)
						try{bufferedReader.close();} catch (Exception e){}

					if (inputStream != null)
						try{inputStream.close();} catch (Exception e){}

					if (conn != null)
						try{conn.disconnect();} catch (Exception e){}
				}

				return resultJson;
			}

			@Override
			protected void onPostExecute(String s)
			{
				LogDebug.logd("REST", "RESULT: " + s);
				RestHelper.endProgressDialog();
				resultListener.notifyWithJson(s);
			}
		}.execute();
	}

	/**
	 * Signs with the current time, formatted by RestHelper.getStringFromDate; the hash is Sha2
	 * over the CommonUtil.getRestValue(Application, 1) value, then that timestamp, then param,
	 * joined in that order.
	 */
	public static String getHashUri(String param)
	{
		String now = RestHelper.getStringFromDate(new Date());

		String hash = Sha2.encode(CommonUtil.getRestValue(Application.instance(), 1) + now + param);

		// Returns only the query fragment, with no leading "?" or "&", so the caller adds the
		// separator.
		String hashUrl = "createAt=" + now + "&hash=" + hash;
		return hashUrl;
	}

	/**
	 * Lets the caller supply the timestamp so that the same createAt value can be reused across
	 * several hashes or sent elsewhere in the request.
	 */
	public static String getHashUri(String param, String now)
	{
		String hash = Sha2.encode(CommonUtil.getRestValue(Application.instance(), 1) + now + param);

		String hashUrl = "createAt=" + now + "&hash=" + hash;
		return hashUrl;
	}
}
