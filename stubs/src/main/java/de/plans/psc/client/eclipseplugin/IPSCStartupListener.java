// Stand-in for the PSC client's start-up hook.
package de.plans.psc.client.eclipseplugin;

import de.plans.psc.client.PSCClientServiceFacade;

public interface IPSCStartupListener {
	void pscStartUpCompleted(PSCClientServiceFacade clientServiceFacade);
}
