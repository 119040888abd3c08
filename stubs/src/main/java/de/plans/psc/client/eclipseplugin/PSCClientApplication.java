// Stand-in for the PSC client: runs the workbench, starts the contributed IPSCStartupListeners,
// logs in to the servers given as arguments (name host:port ...) and asks the first one for updates.
package de.plans.psc.client.eclipseplugin;

import com.velrevia.psc.eclipse.client.update.IClientUpdateProvisioningAgent;
import com.velrevia.psc.eclipse.client.update.updateurl.PSCClientUpdateURLConnection;

import de.plans.psc.client.PSCClientServiceFacade;
import de.plans.psc.client.communication.RequestForwarder;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

public class PSCClientApplication implements IApplication {
	public Object start(IApplicationContext context) {
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		Display display = PlatformUI.createDisplay();
		PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
			@Override
			public String getInitialWindowPerspectiveId() {
				return null;
			}

			@Override
			public void postStartup() {
				display.asyncExec(() -> startClient(args));
			}
		});
		display.dispose();
		return EXIT_OK;
	}

	private static void startClient(String[] args) {
		try {
			RequestForwarder requestForwarder = new RequestForwarder();
			PSCClientServiceFacade facade = new PSCClientServiceFacade(requestForwarder);
			for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("com.velrevia.cockpit.stubs.startupListeners")) { //$NON-NLS-1$
				((IPSCStartupListener) element.createExecutableExtension("class")).pscStartUpCompleted(facade); //$NON-NLS-1$
			}
			for (int i = 0; i + 1 < args.length; i += 2) {
				requestForwarder.login(requestForwarder.addServer(args[i], args[i + 1]));
			}
			if (!requestForwarder.getServerConnections().isEmpty()) {
				for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("com.velrevia.cockpit.stubs.clientUpdateProvisioningAgents")) { //$NON-NLS-1$
					((IClientUpdateProvisioningAgent) element.createExecutableExtension("class")).installUpdatesAndNewFeatures( //$NON-NLS-1$
							PSCClientUpdateURLConnection.createPSCClientUpdateURLForPSCServer(requestForwarder.getServerConnections().get(0)).toURI());
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void stop() {
	}
}
