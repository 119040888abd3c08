/*
 * Keeps p2's list of known repositories in step with the connected Cockpit servers of a
 * RequestForwarder. Construction drops every known repository whose URI scheme is "update". Each
 * later server event except addedServer recomputes the set: connected servers map to update URLs,
 * update-scheme repositories with no connected server are removed, and new URLs are added only
 * after a probe shows that the server serves repository files. Errors are logged at info level and
 * swallowed, so a failed sync may leave the list partly adjusted.
 */
package com.velrevia.cockpit.p2.ui;

import com.velrevia.lib.logging.ILogger;
import com.velrevia.lib.logging.Logger;
import com.velrevia.psc.eclipse.client.update.updateurl.PSCClientUpdateURLConnection;

import de.plans.psc.client.communication.IServerStatusChangedListener;
import de.plans.psc.client.communication.RequestForwarder;
import de.plans.psc.client.communication.ServerConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.eclipse.equinox.internal.p2.ui.sdk.ProvSDKUIActivator;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.RepositoryTracker;
import org.eclipse.equinox.p2.ui.ProvisioningUI;

public class ServerStatusChangedListener implements IServerStatusChangedListener {
	private static final ILogger LOGGER = Logger.getLogger(ServerStatusChangedListener.class);

	private final RequestForwarder requestForwarder;

	public ServerStatusChangedListener(RequestForwarder requestForwarder) {
		this.requestForwarder = requestForwarder;
		
		// Running this in the constructor clears update-scheme repositories before any event can
		// trigger a sync.
		removeAllCockpitServerRepositories();
	}

	@Override
	public void addedServer(ServerConnection serverConnection) {
		// will be detected by updateRepositories when
		// the connection switches to established state.
	}

	@Override
	public void modifiedServer(ServerConnection serverConnection) {
		updateRepositories();
	}

	@Override
	public void deletedServer(ServerConnection serverConnection) {
		updateRepositories();
	}

	@Override
	public boolean serverAboutToBeDeleted(ServerConnection serverConnection) {
		updateRepositories();
		// The sync runs here before deletion and again in deletedServer; true is returned in every
		// case.
		return true;
	}

	@Override
	public void login(ServerConnection serverConnection) {
		updateRepositories();
	}

	@Override
	public void logoff(ServerConnection serverConnection) {
		updateRepositories();
	}

	private void updateRepositories() {
		// Without a forwarder there is nothing to compare against, so the whole sync is skipped.
		if (this.requestForwarder != null) {
			try {

				ProvisioningUI provisioningUI = ProvSDKUIActivator.getDefault().getProvisioningUI();
				ProvisioningSession session = provisioningUI.getSession();
				RepositoryTracker repositoryTracker = provisioningUI.getRepositoryTracker();

				URI[] p2KnownRepositories = repositoryTracker.getKnownRepositories(session);

				List<ServerConnection> serverConnections = requestForwarder.getServerConnections();

				// Keying by update URL lets the server name be looked up when a repository is
				// added; if two connected servers map to the same URL, only the later one is kept.
				HashMap<URI, ServerConnection> wantedRepositories = new HashMap<URI, ServerConnection>();
				for (ServerConnection sc : serverConnections) {

					if (sc.isConnected()) {
						wantedRepositories.put(PSCClientUpdateURLConnection.createPSCClientUpdateURLForPSCServer(sc).toURI(), sc);
					}
				}

				ArrayList<URI> toBeRemoved = new ArrayList<URI>();
				for (URI repoURI : p2KnownRepositories) {
					// Only update-scheme URIs are candidates for removal, so repositories of any
					// other scheme are left alone.
					if (!"update".equalsIgnoreCase(repoURI.getScheme())) {
						continue;
					}
					toBeRemoved.add(repoURI);
				}
				// Example: known update repositories {U1, U2} with wanted {U2, U3} gives U1 to
				// remove here, and U3 to add below.
				toBeRemoved.removeAll(wantedRepositories.keySet());

				ArrayList<URI> toBeAdded = new ArrayList<URI>();
				toBeAdded.addAll(wantedRepositories.keySet());
				toBeAdded.removeAll(Arrays.asList(p2KnownRepositories));

				// Removal runs before any additions, and an empty array is passed when there is
				// nothing to remove.
				repositoryTracker.removeRepositories(toBeRemoved.toArray(new URI[toBeRemoved.size()]), session);

				for (URI repoURI : toBeAdded) {
					// An unreachable server's URL is skipped for now; it stays absent from the
					// known list, so the next event tries it again.
					if (updateRepositoryAvailableOnCockpitServer(repoURI)) {
						repositoryTracker.addRepository(repoURI, wantedRepositories.get(repoURI).getServerName(), session);
					}
				}
			} catch (Exception e) {
				LOGGER.info("Unable to adjust the p2 repository to include connected Cockpit Servers.", e);
			}
		}
	}

	/**
	 * Probes a fixed list of file names relative to the repository URL and stops at the first one
	 * that opens; it returns false if none opens. new URL(base, name) uses standard relative
	 * resolution, so a base without a trailing slash loses its last path segment.
	 */
	private static boolean updateRepositoryAvailableOnCockpitServer(URI repoURI) {

		final String[] testFileRelPathNames = { "artifacts.jar", "artifacts.xml", "content.jar", "content.xml", "cockpit-3-40-x-client-update.xml" };

		boolean repositoryAvailable = false;

		for (String testFileName : testFileRelPathNames) {

			try {
				URL url = new URL(repoURI.toURL(), testFileName);

				try {
					InputStream stream = url.openStream();
					// any available url means the repository is available
					repositoryAvailable = true;
					// Nothing is read from the stream; opening it successfully is the whole test.
					stream.close();

					break;

				} catch (IOException e) {
					// ignore this & take next url -- maybe we are lucky
				}
			} catch (Exception e) {
				// ignore this & take next url
				LOGGER.error("Problem while generating test-URL for update repository availability check on the CockpitServer " + repoURI.toString(), e);
			}
		}

		return repositoryAvailable;
	}

	/**
	 * Removes every update-scheme repository without checking which servers are connected, and
	 * logs and swallows any failure.
	 */
	private static void removeAllCockpitServerRepositories() {
		try {

			ProvisioningUI provisioningUI = ProvSDKUIActivator.getDefault().getProvisioningUI();
			ProvisioningSession session = provisioningUI.getSession();
			RepositoryTracker repositoryTracker = provisioningUI.getRepositoryTracker();

			URI[] p2KnownRepositories = repositoryTracker.getKnownRepositories(session);

			ArrayList<URI> toBeRemoved = new ArrayList<URI>();
			for (URI repoURI : p2KnownRepositories) {
				if (!"update".equalsIgnoreCase(repoURI.getScheme())) {
					continue;
				}
				toBeRemoved.add(repoURI);
			}

			repositoryTracker.removeRepositories(toBeRemoved.toArray(new URI[toBeRemoved.size()]), session);

		} catch (Exception e) {
			LOGGER.info("Unable to adjust the p2 repository to include connected Cockpit Servers.", e);
		}
	}
}
