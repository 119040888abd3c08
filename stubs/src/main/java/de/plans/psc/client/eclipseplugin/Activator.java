// Stand-in for the PSC client's bundle activator: registers the update: URL scheme.
package de.plans.psc.client.eclipseplugin;

import com.velrevia.psc.eclipse.client.update.updateurl.PSCClientUpdateURLConnection;

import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.url.AbstractURLStreamHandlerService;
import org.osgi.service.url.URLConstants;
import org.osgi.service.url.URLStreamHandlerService;

public class Activator implements BundleActivator {
	public void start(BundleContext context) {
		context.registerService(URLStreamHandlerService.class, new AbstractURLStreamHandlerService() {
			@Override
			public URLConnection openConnection(URL url) {
				return new PSCClientUpdateURLConnection(url);
			}
		}, FrameworkUtil.asDictionary(Map.of(URLConstants.URL_HANDLER_PROTOCOL, new String[] { "update" }))); //$NON-NLS-1$
	}

	public void stop(BundleContext context) {
	}
}
