// Stand-in for the PSC client's server connection registry: it tells its listeners of every change.
package de.plans.psc.client.communication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequestForwarder {
	private final List<IServerStatusChangedListener> listeners = new CopyOnWriteArrayList<IServerStatusChangedListener>();
	private final List<ServerConnection> serverConnections = new CopyOnWriteArrayList<ServerConnection>();

	public void addServerStatusChangedListener(IServerStatusChangedListener listener) {
		listeners.add(listener);
	}

	public List<ServerConnection> getServerConnections() {
		return serverConnections;
	}

	public ServerConnection addServer(String serverName, String address) {
		ServerConnection serverConnection = new ServerConnection(serverName, address);
		serverConnections.add(serverConnection);
		listeners.forEach(l -> l.addedServer(serverConnection));
		return serverConnection;
	}

	public void login(ServerConnection serverConnection) {
		serverConnection.connected = true;
		listeners.forEach(l -> l.login(serverConnection));
	}

	public void logoff(ServerConnection serverConnection) {
		serverConnection.connected = false;
		listeners.forEach(l -> l.logoff(serverConnection));
	}

	public boolean deleteServer(ServerConnection serverConnection) {
		for (IServerStatusChangedListener listener : listeners) {
			if (!listener.serverAboutToBeDeleted(serverConnection)) {
				return false;
			}
		}
		serverConnections.remove(serverConnection);
		listeners.forEach(l -> l.deletedServer(serverConnection));
		return true;
	}
}
