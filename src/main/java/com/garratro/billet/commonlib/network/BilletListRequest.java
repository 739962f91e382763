/*
 * Request that parses a server JSON response into a list of transport markers and hands it to a
 * listener. parseResponse decodes the body, reads the "content" array and turns each entry into a
 * TransportMarker, using the route repository given at construction. deliverResult passes the list
 * to the listener. cancel clears the listener under a shared lock, so a result that arrives later
 * is dropped.
 */
package com.garratro.billet.commonlib.network;

import com.garratro.billet.commonlib.data.TransportMarker;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.network.http.BaseRequest;
import com.garratro.billet.commonlib.network.http.NetworkResponse;
import com.garratro.billet.commonlib.network.http.ParseError;
import com.garratro.billet.commonlib.network.http.RequestResult;
import com.garratro.billet.commonlib.network.http.toolbox.HeaderParser;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BilletListRequest extends BaseRequest<List<TransportMarker>>
{

	/**
	 * Passed to TransportMarker.fromJson for every array entry.
	 */
	private final RouteRepository routes;

	public interface BilletListListener
	{
		void onResult(List<TransportMarker> routes, ApiError error);
	}

	/**
	 * Guards the listener field between cancel and deliverResult, which may run on different
	 * threads.
	 */
	private final Object lock = new Object();

	private RequestResult.Listener<List<TransportMarker>> listener;

	public BilletListRequest(RouteRepository routes, int method, String url, RequestResult.Listener<List<TransportMarker>> listener, RequestResult.ErrorListener errorListener)
	{
		super(method, url, errorListener);
		this.listener = listener;
		this.routes = routes;
	}

	@Override
	protected RequestResult<List<TransportMarker>> parseResponse(NetworkResponse response)
	{
		String jsonString;
		try
		{
			// Uses the charset from the response headers. If that charset is unsupported, the
			// platform default charset is used instead.
			jsonString = new String(response.data, HeaderParser.parseCharset(response.headers));
		}
		catch (UnsupportedEncodingException e)
		{
			jsonString = new String(response.data);
		}
		List<TransportMarker> all = new LinkedList<>();
		try
		{
			// The body must be an object with a "content" array. Entries for which fromJson
			// returns null are skipped.
			JSONArray markersArray = new JSONObject(jsonString).getJSONArray("content");
			for (int idx = 0; idx < markersArray.length(); idx++)
			{
				TransportMarker marker = TransportMarker.fromJson(markersArray.getJSONObject(idx), routes);
				if (marker != null)
				{
					all.add(marker);
				}
			}
		}
		catch (JSONException e)
		{
			// Any JSON error discards the markers parsed so far and yields a ParseError result
			// instead of a partial list.
			AuditEvent.logException(e);
			ViewUtils.logException(e);
			return RequestResult.error(new ParseError(e));
		}

		return RequestResult.success(all, HeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResult(final List<TransportMarker> response)
	{
		RequestResult.Listener<List<TransportMarker>> listener;
		synchronized (lock)
		{
			// The listener is copied under the lock and then called outside it, so the callback
			// runs without holding the lock.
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
			// After this, deliverResult finds null and drops the result.
			listener = null;
		}
	}

}
