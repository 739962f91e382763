/*
 * Wraps an HttpURLConnection response and reads all of it eagerly in the constructor. The status
 * code, the body bytes and the headers are captured, and then the connection is disconnected. An
 * I/O failure is recorded in the error field instead of being thrown. getText decodes the body
 * with the charset taken from Content-Type, and isJson checks the media type against a fixed list.
 */
package com.garratro.billet.commonlib.network;

import com.garratro.billet.commonlib.utils.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpResponse
{

	private byte[] body;
	private NetworkException error;
	private String contentType;
	private String charset;
	private int contentLength;
	private int statusCode;

	private final Map<String, String> headers = new HashMap<>();

	public HttpResponse(HttpURLConnection connection)
	{
		body = null;
		error = null;
		contentType = "";
		charset = "";
		contentLength = 0;
		statusCode = 0;

		// Every field is reset before reading, so a failed read leaves the default values of "", 0
		// or null.
		readResponse(connection);
	}

	private void readResponse(HttpURLConnection connection)
	{
		InputStream inputStream = null;
		try
		{
			statusCode = connection.getResponseCode();
			//имеем дело с http
			if (statusCode < HttpURLConnection.HTTP_BAD_REQUEST)
			{
				// A status below 400 reads the normal stream. A 404, for example, reads the error
				// stream instead, which may be null and then yields an empty body.
				inputStream = connection.getInputStream();
			}
			else
			{
				inputStream = connection.getErrorStream();
			}
			body = readStream(inputStream);
		}
		catch (IOException ioe)
		{
			// When the status or the stream fails, the body stays null and the error is set, but
			// the headers below are still read.
			error = new NetworkException(NetworkException.ErrorType.NET, "Error getting response code (non-http response)", ioe);
			body = null;
		}
		//getting headers
		Map<String, List<String>> headerFields = connection.getHeaderFields();
		for (String key : headerFields.keySet())
		{
			List<String> values = headerFields.get(key);
			// Only the first value of each header is kept. A null key, which stands for the status
			// line, is skipped.
			if (key != null && values != null && values.size() > 0)
			{
				headers.put(key, values.get(0));
			}

			if (key == null) continue;
			String headerName = key.toLowerCase();
			if ("content-length".equals(headerName) && values != null)
			{
				contentLength = Integer.valueOf(values.get(0));
			}
			if ("content-type".equals(headerName) && values != null)
			{
				//text/html; charset=utf-8
				String[] parts = values.get(0).split(";");
				contentType = parts[0];
				if (parts.length > 1) //получаем из encoding или charset
				{
					charset = parts[1].replace(" ", "").replace("encoding:", "").replace("charset=", "");
				}

			}
		}

		if (inputStream != null)
		{
			try
			{
				inputStream.close();
			}
			catch (IOException ioe)
			{
				ViewUtils.logMessage("error closing input stream: " + ioe.getMessage());
				ioe.printStackTrace();
			}
		}

		// The connection is always disconnected here, even after a read error.
		connection.disconnect();
	}

	private byte[] readStream(InputStream inputStream)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// A missing stream yields an empty array, not null.
		if (inputStream == null) return baos.toByteArray();
		byte[] buffer = new byte[16 * 1024];
		int n;
		try
		{
			while ((n = inputStream.read(buffer)) != -1)
			{
				baos.write(buffer, 0, n);
			}
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			error = new NetworkException(NetworkException.ErrorType.NET, "Error reading response body", ioe);
			// A failed read returns null and records the error. The bytes read so far are
			// discarded.
			return null;
		}

		return baos.toByteArray();
	}

	public byte[] getBody()
	{
		return body;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public String getText()
	{
		// Returns null when the body failed to load.
		if (body == null) return null;
		try
		{
			String text;
			if (!"".equals(charset))
			{
				text = new String(body, charset);
			}
			else
			{
				// With no declared charset, the body is decoded as UTF-8.
				text = new String(body, StandardCharsets.UTF_8);
			}
			return text;
		}
		catch (UnsupportedEncodingException uee)
		{
			try
			{
				// An unknown declared charset falls back to windows-1251. If that fails too, null
				// is returned.
				return new String(body, "windows-1251");
			}
			catch (UnsupportedEncodingException x)
			{
				ViewUtils.logMessage("error getting string in windows-1251: " + x.getMessage());

				return null;
			}
		}
	}

	public boolean isJson()
	{
		// The match is exact and case-sensitive, so "Application/JSON" returns false.
		return "application/json".equals(contentType)
				|| "text/plain".equals(contentType)
				|| "application/xml".equals(contentType)
				|| "text/csv".equals(contentType)
				|| "text/html".equals(contentType);
	}
}
