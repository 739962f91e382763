/*
 * Request that turns a server JSON response into a RouteRepository and hands it to a listener.
 * parseResponse decodes the body and builds the repository from the JSON text. deliverResult
 * passes the repository to the listener. cancel clears the listener under a shared lock, so a
 * result that arrives later is dropped.
 */
package com.garratro.billet.commonlib.network;

import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.network.http.BaseRequest;
import com.garratro.billet.commonlib.network.http.NetworkResponse;
import com.garratro.billet.commonlib.network.http.ParseError;
import com.garratro.billet.commonlib.network.http.RequestResult;
import com.garratro.billet.commonlib.network.http.toolbox.HeaderParser;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public class RouteListRequest extends BaseRequest<RouteRepository>
{

	public interface RouteListListener
	{
		void onResult(RouteRepository routes, ApiError error);
	}

	private final Object lock = new Object();

	private RequestResult.Listener<RouteRepository> listener;

	public RouteListRequest(int method, String url, RequestResult.Listener<RouteRepository> listener, RequestResult.ErrorListener errorListener)
	{
		super(method, url, errorListener);
		this.listener = listener;
	}

	@Override
	protected RequestResult<RouteRepository> parseResponse(NetworkResponse response)
	{
		String jsonString;
		try
		{
			// Uses the charset from the headers. If that charset is unsupported, the platform
			// default charset is used.
			jsonString = new String(response.data, HeaderParser.parseCharset(response.headers));
		}
		catch (UnsupportedEncodingException e)
		{
			jsonString = new String(response.data);
		}

		RouteRepository routes;
		try
		{
			// A repository built from JSON is marked as not loaded, so a later saveChanges writes
			// it to the local store.
			routes = new RouteRepository(jsonString);
		}
		catch (JSONException e)
		{
			AuditEvent.logException(e);
			ViewUtils.logException(e);
			// A JSON error is logged and returned as a ParseError. No repository is produced.
			return RequestResult.error(new ParseError(e));
		}

		return RequestResult.success(routes, HeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResult(final RouteRepository response)
	{
		RequestResult.Listener<RouteRepository> listener;
		synchronized (lock)
		{
			// The listener is read under the lock and called outside it, so the callback holds no
			// lock.
			listener = this.listener;
		}
		if (listener != null)
		{
			listener.onResponse(response);
		}
	}

	@Override
	public void cancel()
	{
		super.cancel();
		synchronized (lock)
		{
			// After cancel, deliverResult has no listener and drops the result.
			listener = null;
		}
	}

}
