/*
 * Tests how PSCStartupListener keeps p2's known repositories in step with the client's servers.
 * Class loading starts two local file servers: SITE serves the site folder and NO_SITE serves its
 * parent, which has no site at its root. The other test class reuses both. Each test builds a
 * fresh RequestForwarder, passes it to the listener as start-up would, then changes servers and
 * checks the global repository tracker.
 */
package com.velrevia.cockpit.p2.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;
import com.velrevia.psc.eclipse.client.update.updateurl.PSCClientUpdateURLConnection;

import de.plans.psc.client.PSCClientServiceFacade;
import de.plans.psc.client.communication.RequestForwarder;
import de.plans.psc.client.communication.ServerConnection;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.equinox.internal.p2.ui.sdk.ProvSDKUIActivator;
import org.eclipse.equinox.p2.repository.IRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.junit.jupiter.api.Test;

class ServerStatusChangedListenerTest {
	/**
	 * Both paths are relative to the working directory the tests run in.
	 */
	static final String SITE = serve("../stubs/site"), NO_SITE = serve("../stubs");

	static String serve(String folder) {
		// Port 0 lets the system pick a free port.
		HttpServer server = SimpleFileServer.createFileServer(new InetSocketAddress("127.0.0.1", 0), Path.of(folder).toAbsolutePath(), SimpleFileServer.OutputLevel.NONE);
		server.start();
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Derives the URI the same way as the code under test, so the two can be compared with equals.
	 */
	static URI site(ServerConnection serverConnection) throws Exception {
		return PSCClientUpdateURLConnection.createPSCClientUpdateURLForPSCServer(serverConnection).toURI();
	}

	static RequestForwarder startClient() {
		RequestForwarder requestForwarder = new RequestForwarder();
		new PSCStartupListener().pscStartUpCompleted(new PSCClientServiceFacade(requestForwarder));
		return requestForwarder;
	}

	private static ProvisioningUI ui() {
		return ProvSDKUIActivator.getDefault().getProvisioningUI();
	}

	private static List<URI> known() {
		return Arrays.asList(ui().getRepositoryTracker().getKnownRepositories(ui().getSession()));
	}

	@Test
	void loginAddsTheServersSiteUnderItsNameAndLogoffRemovesIt() throws Exception {
		RequestForwarder requestForwarder = startClient();
		ServerConnection server = requestForwarder.addServer("Cockpit", SITE);
		assertFalse(known().contains(site(server)));
		requestForwarder.login(server);
		assertTrue(known().contains(site(server)));
		// The repository's nickname is expected to be the server's name.
		assertEquals("Cockpit", ui().getSession().getProvisioningAgent().getService(IMetadataRepositoryManager.class).getRepositoryProperty(site(server), IRepository.PROP_NICKNAME));
		requestForwarder.logoff(server);
		assertFalse(known().contains(site(server)));
	}

	@Test
	void staleSitesGoAtStartUpServersWithoutSiteAreNotAddedDeletedServersGo() throws Exception {
		URI stale = URI.create("update://localhost:1/");
		// This entry is added before start-up, so the test can check that start-up removes it.
		ui().getRepositoryTracker().addRepository(stale, null, ui().getSession());
		RequestForwarder requestForwarder = startClient();
		assertFalse(known().contains(stale));
		ServerConnection noSite = requestForwarder.addServer("Leer", NO_SITE);
		requestForwarder.login(noSite);
		assertFalse(known().contains(site(noSite)));
		ServerConnection server = requestForwarder.addServer("Cockpit", SITE);
		requestForwarder.login(server);
		assertTrue(known().contains(site(server)));
		// Deleting asks every listener through serverAboutToBeDeleted before deletedServer is
		// sent.
		requestForwarder.deleteServer(server);
		assertFalse(known().contains(site(server)));
	}
}
