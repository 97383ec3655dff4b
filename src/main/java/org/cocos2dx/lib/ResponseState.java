package org.cocos2dx.lib;

import com.loopj.android.http.c_2;
import com.loopj.android.http.r_2;

class ResponseState
{
	r_2 responseHandler = null;
	c_2 httpClient = null;
	long contentLength;
	long lastModified;
	long bytesRead;
	byte[] data;

	/**
	 * The constructor runs reset() so a fresh state matches one cleared for reuse.
	 */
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
