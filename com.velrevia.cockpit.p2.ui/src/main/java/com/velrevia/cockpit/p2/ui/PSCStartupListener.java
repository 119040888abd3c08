/*
 * Once PSC client start-up completes, registers a ServerStatusChangedListener on the facade's
 * request forwarder so that p2 repositories follow the server connections from then on.
 */
package com.velrevia.cockpit.p2.ui;

import de.plans.psc.client.PSCClientServiceFacade;
import de.plans.psc.client.communication.RequestForwarder;
import de.plans.psc.client.eclipseplugin.IPSCStartupListener;

public class PSCStartupListener implements IPSCStartupListener {

	public void pscStartUpCompleted(PSCClientServiceFacade clientServiceFacade) {

		RequestForwarder requestForwarder = clientServiceFacade.getRequestForwarder();
		requestForwarder.addServerStatusChangedListener(new ServerStatusChangedListener(requestForwarder));
	}
}
