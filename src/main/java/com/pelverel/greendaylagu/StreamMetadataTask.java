/*
 * Builds the status URL from the stream's protocol, host and port, reads the whole body, then
 * parses it with ShoutcastInfo.parse and reports either the result or an error code. Cancellation
 * is checked once the fetch ends, so a page that arrives for a cancelled task is dropped unparsed.
 * Listener calls come from the worker thread.
 */
package com.pelverel.greendaylagu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page (/7.html on the stream's server) and reports it, parsed,
 * to the listener from the background thread. Nothing is reported once cancelled.
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

	/**
	 * onError gets the page that could not be parsed with code -1, or null with code -2 when the
	 * page could not be fetched.
	 */
	public interface LoadListener {
		void onLoaded(ShoutcastInfo info);

		void onError(String html, int code);
	}

	private final LoadListener listener;

	public StreamMetadataTask(LoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... uris) {
		String page;
		try {
			// Only the first argument is used. A malformed URL throws MalformedURLException, an
			// IOException, and is reported as -2 just like a network failure.
			page = fetchStatusPage(new URL(uris[0]));
		} catch (IOException e) {
			if (!isCancelled()) {
				listener.onError(null, -2);
			}
			return null;
		}
		// Checked after the fetch, so a slow download for a cancelled task never reaches the
		// listener.
		if (isCancelled()) {
			return null;
		}
		ShoutcastInfo info = ShoutcastInfo.parse(page);
		if (info != null) {
			listener.onLoaded(info);
		} else {
			listener.onError(page, -1);
		}
		return null;
	}

	/**
	 * Reads the status page's body, an error page's too.
	 */
	private static String fetchStatusPage(URL stream) throws IOException {
		// Keeps the scheme, host and port but drops the path and query, so a stream on port 8000
		// at /live is asked for /7.html on port 8000. A port of -1 keeps the scheme's default
		// port.
		URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Shoutcast servers send the status page only to browsers, the audio to anyone else.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			// For codes 400 and above, the error stream's body is read instead and still goes to
			// parse, so such a page reaches the listener as -1 with its text.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A null stream leaves the body empty. parse rejects that, so the listener gets -1
			// with an empty page.
			if (in != null) {
				try {
					byte[] buffer = new byte[4096];
					int count;
					while ((count = in.read(buffer)) > 0) {
						out.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
			}
			// Bytes are decoded only once the whole body is in, so a multi-byte character split
			// across two reads stays intact.
			return out.toString("UTF-8");
		} finally {
			// Disconnects on success and failure alike.
			connection.disconnect();
		}
	}
}
