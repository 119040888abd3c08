// Stand-in for the PSC client's connection to a Cockpit server, addressed as host:port.
package de.plans.psc.client.communication;

public class ServerConnection {
	private final String serverName;
	private final String address;
	boolean connected;

	ServerConnection(String serverName, String address) {
		this.serverName = serverName;
		this.address = address;
	}

	public String getServerName() {
		return serverName;
	}

	public String getAddress() {
		return address;
	}

	public boolean isConnected() {
		return connected;
	}
}
