/*
 * Tracks one HTTP request's handler, client, expected length, last-modified time, bytes read and
 * buffer; reset clears all but handler and client.
 */
package org.cocos2dx.lib;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

class ResponseState
{
	AsyncHttpResponseHandler responseHandler = null;
	AsyncHttpClient httpClient = null;
	long contentLength;
	long lastModified;
	long bytesRead;
	byte[] data;

	ResponseState()
	{
		reset();
	}

	void reset()
	{
		contentLength = 0;
		bytesRead = 0;
		lastModified = 0;
		data = null;
	}
}
