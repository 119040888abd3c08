// Stand-in for the PSC client's update hook.
package com.velrevia.psc.eclipse.client.update;

import java.net.URI;

public interface IClientUpdateProvisioningAgent {
	void installUpdatesAndNewFeatures(URI repositoryURI);
}
