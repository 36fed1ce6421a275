package com.elsarix.extension.location.utils;

import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs a JSON body to the url given to execute, off the main thread; the result is the HTTP
 * status code, or -1 when the request failed.
 */
public class AsyncHttpPost extends AsyncTask<String, Void, Integer>
{
	public static final String TAG = AsyncHttpPost.class.getSimpleName();

	private final String _body;


	public AsyncHttpPost( String body )
	{
		_body = body;
	}


	@Override
	protected Integer doInBackground( String... urls )
	{
		HttpURLConnection connection = null;
		try
		{
			// Only the first url is used; any others are ignored.
			connection = (HttpURLConnection) new URL( urls[0] ).openConnection();
			connection.setRequestMethod( "POST" );
			connection.setDoOutput( true );
			connection.setRequestProperty( "Content-Type", "application/json; charset=utf-8" );
			// The stream is closed before getResponseCode, which sends the request and waits for
			// the status.
			try (OutputStream out = connection.getOutputStream())
			{
				out.write( _body.getBytes( StandardCharsets.UTF_8 ) );
			}
			int status = connection.getResponseCode();
			Logger.d( TAG, "POST %s: %d", urls[0], status );
			return status;
		}
		catch (Exception e)
		{
			Logger.d( TAG, "POST %s failed: %s", urls[0], e );
			// Any failure, including a malformed url or a refused connection, gives -1 rather than
			// throwing.
			return -1;
		}
		finally
		{
			if (connection != null)
			{
				// Runs on success and failure alike.
				connection.disconnect();
			}
		}
	}

}
