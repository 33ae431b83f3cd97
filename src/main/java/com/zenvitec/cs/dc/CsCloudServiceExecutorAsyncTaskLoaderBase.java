/*
 * Runs a cloud-service request on an Android loader's background thread. The constructor stores
 * the context, method name, parameter object and an optional callback. loadInBackground calls the
 * subclass's executeAsync, passes the response to the callback if one was given, and then returns
 * that same response as the loader result.
 */
package com.zenvitec.cs.dc;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.zenvitec.cs.dc.params.CsParamBaseAbstract;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;

public abstract class CsCloudServiceExecutorAsyncTaskLoaderBase extends
		AsyncTaskLoader<Object> {

	private Context _context;
	private String _method;
	private CsParamBaseAbstract _param;
	private ICsCloudServiceExecutorCallBack _callbacktask;
	
	public CsCloudServiceExecutorAsyncTaskLoaderBase(Context context, String method, CsParamBaseAbstract param, ICsCloudServiceExecutorCallBack callbacktask) {
		super(context);
		_context = context;
		_method = method;
		_param = param;
		_callbacktask = callbacktask;
	}
	
	@Override
	public final Object loadInBackground() {
		CsResponseBaseAbstract response = executeAsync();
		// The callback runs on the loader's background thread before the result is returned, and
		// it is skipped when no callback was supplied.
		if (_callbacktask != null) {
			_callbacktask.callBack(response);
		}
		return response;
	}

	@Override
	public Context getContext() {
		return _context;
	}

	public String getMethod() {
		return _method;
	}

	public CsParamBaseAbstract getParam() {
		return _param;
	}

	public ICsCloudServiceExecutorCallBack getCallbacktask() {
		return _callbacktask;
	}

	/**
	 * Unlike loadInBackground, this forwards without checking for null, so it needs a callback
	 * from the constructor.
	 */
	public void callBack(CsResponseBaseAbstract csResponse) {
		this.getCallbacktask().callBack(csResponse);
	}
	
	protected abstract CsResponseBaseAbstract executeAsync();

}
