// Stand-in for the PSC client's update: scheme: update://host:port/path reads http://host:port/path of the Cockpit server.
package com.velrevia.psc.eclipse.client.update.updateurl;

import de.plans.psc.client.communication.ServerConnection;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

public class PSCClientUpdateURLConnection extends URLConnection {
	private HttpURLConnection http;

	public PSCClientUpdateURLConnection(URL url) {
		super(url);
	}

	public static URL createPSCClientUpdateURLForPSCServer(ServerConnection serverConnection) throws MalformedURLException {
		return new URL("update://" + serverConnection.getAddress() + "/"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void connect() throws IOException {
		if (http == null) {
			http = (HttpURLConnection) URI.create("http" + url.toString().substring(6)).toURL().openConnection(); //$NON-NLS-1$
			if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new FileNotFoundException(url.toString());
			}
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		connect();
		return http.getInputStream();
	}
}
