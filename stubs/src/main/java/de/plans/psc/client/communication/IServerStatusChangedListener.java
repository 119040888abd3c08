// Stand-in for the PSC client's server connection events.
package de.plans.psc.client.communication;

public interface IServerStatusChangedListener {
	void addedServer(ServerConnection serverConnection);

	void modifiedServer(ServerConnection serverConnection);

	void deletedServer(ServerConnection serverConnection);

	boolean serverAboutToBeDeleted(ServerConnection serverConnection);

	void login(ServerConnection serverConnection);

	void logoff(ServerConnection serverConnection);
}
