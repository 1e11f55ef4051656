/*
 * Builds a URL from host, path and URL-encoded query pairs, sends a GET on a client made for that
 * one call, and returns the reply. The body is copied into memory first, so it stays readable
 * after the client's connections are shut down.
 */
package com.ralroren.mcsvr;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import java.net.URLEncoder;
import java.util.Map;

// Plain HTTP requests over Apache HttpClient
public class HttpUtils {

	// GET host+path?querys with the given headers; method names the request kind ("GET")
	public static HttpResponse doGet(String host, String path, String method,
			Map<String, String> headers, Map<String, String> querys) throws Exception {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet(buildUrl(host, path, querys));
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet())
					request.addHeader(e.getKey(), e.getValue());
			}
			HttpResponse response = client.execute(request);
			// The copy must happen before the finally block, since shutdown closes the connection
			// the unbuffered body would be read from.
			if (response.getEntity() != null)
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			return response;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	// keys without a value are sent bare
	static String buildUrl(String host, String path, Map<String, String> querys) throws Exception {
		StringBuilder url = new StringBuilder(host);
		if (path != null)
			url.append(path);
		// For {city=X} the result is host + path + "?city=X"; a null or empty map adds no '?'.
		if (querys != null && querys.size() > 0) {
			StringBuilder q = new StringBuilder();
			for (Map.Entry<String, String> e : querys.entrySet()) {
				if (q.length() > 0)
					q.append('&');
				q.append(URLEncoder.encode(e.getKey(), "UTF-8"));
				if (e.getValue() != null)
					q.append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			url.append('?').append(q);
		}
		return url.toString();
	}
}
