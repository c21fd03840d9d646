package com.ih.app.btsdlsvc.rest;

import com.ih.app.btsdlsvc.utility.GsonHelper;

import java.lang.reflect.Type;

/**
 * Result callback base. Results pass through JSON so they arrive as T.
 */
public abstract class OnResultListener<T extends Rest.ResultBase> {
	
	private Type _typeOfT;
	
	/**
	 * This must be set before any notify or parse call, because it is the Gson target type.
	 */
	public final void setTypeOfT(Type type){
		_typeOfT = type;
	}
	
	/**
	 * received success Result
	 * @param result received json data from server
	 */
	public abstract void onSuccess(T result);
	
	/**
	 * received failed Result
	 * @param result received json data from server
	 */
	public abstract void onFailure(T result);
	
	/**
	 * received failed Result with custom error code and message
	 * @param resultCode custom error result code
	 * @param resultMessage custom error result message
	 */
	public final void notifyCustomFailure(String resultCode, String resultMessage){
		// The result is round-tripped through JSON so the listener receives a T rather than a bare
		// ResultBase.
		Rest.ResultBase resultBase = Rest.ResultBase.create(resultCode, resultMessage);
		String json = GsonHelper.gson().toJson(resultBase);
		this.notifyWithJson(json);
	}
	
	/**
	 * received success Result
	 * @param returnCode custom success code
	 */
	public void notifyCustomSuccess(String returnCode) {
		Rest.ResultBase resultBase = Rest.ResultBase.createSuccess(returnCode);
		String json = GsonHelper.gson().toJson(resultBase);
		this.notifyWithJson(json);
	}
	
	/**
	 * received result with json data
	 * @param json received json data
	 */
	public void notifyWithJson(String json){
		T base = getObjectWithJson(json);
		notify(base);
	}
	
	/**
	 * make model object from json string
	 * @param json received json data from server
	 * @return object that parse from json
	 */
	public final T getObjectWithJson(String json){
		return GsonHelper.gson().fromJson(json, _typeOfT);
	}
	
	
	/**
	 * received result
	 * @param resultBase received model object
	 */
	public void notify(T resultBase){
		// isSuccess picks the callback, so exactly one of onSuccess or onFailure runs per call.
		if (resultBase.isSuccess())
			onSuccess(resultBase);
		else 
			onFailure(resultBase);
	}
}
