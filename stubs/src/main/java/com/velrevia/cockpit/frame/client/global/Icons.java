// Stand-in for the Cockpit client's icons: the logo's art is missing, a blank image takes its place.
package com.velrevia.cockpit.frame.client.global;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class Icons {
	private static Image velreViaLogo;

	public static Image getVelreViaLogo() {
		if (velreViaLogo == null) {
			velreViaLogo = new Image(Display.getCurrent(), 16, 16);
		}
		return velreViaLogo;
	}
}
