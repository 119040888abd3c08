// Stand-in for the PSC client's service facade.
package de.plans.psc.client;

import de.plans.psc.client.communication.RequestForwarder;

public class PSCClientServiceFacade {
	private final RequestForwarder requestForwarder;

	public PSCClientServiceFacade(RequestForwarder requestForwarder) {
		this.requestForwarder = requestForwarder;
	}

	public RequestForwarder getRequestForwarder() {
		return requestForwarder;
	}
}
