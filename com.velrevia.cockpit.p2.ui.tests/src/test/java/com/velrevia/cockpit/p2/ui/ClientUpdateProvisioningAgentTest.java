/*
 * Tests ClientUpdateProvisioningAgent against an update site served over local HTTP. install
 * rebuilds the running p2 profile with chosen root units, and check runs the agent and returns the
 * titles of the dialogs it opened. check keeps a repeating display timer that records and closes
 * each visible child shell, so modal dialogs cannot block the test. Every install replaces the
 * shared profile, so each test calls install before check.
 */
package com.velrevia.cockpit.p2.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientUpdateProvisioningAgentTest {
	static final String NO_UPDATES = "Keine passenden Updates hinterlegt.";

	@TempDir
	File installFolder;

	/**
	 * For example, unit("com.velrevia.cockpit.client", "1.0.0") provides its own id and version,
	 * so a requirement on that id can resolve to it.
	 */
	static IInstallableUnit unit(String id, String version) {
		InstallableUnitDescription description = new InstallableUnitDescription();
		description.setId(id);
		description.setVersion(Version.create(version));
		description.setProperty(InstallableUnitDescription.PROP_TYPE_GROUP, "true");
		description.addProvidedCapabilities(List.of(MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, id, description.getVersion())));
		return MetadataFactory.createInstallableUnit(description);
	}

	/** Makes the self profile anew, installed in folder, with the product at the given version and maybe the site's feature. */
	static void install(File folder, String productVersion, boolean withFeature) throws Exception {
		IProvisioningAgent agent = ProvisioningUI.getDefaultUI().getSession().getProvisioningAgent();
		IProfileRegistry registry = agent.getService(IProfileRegistry.class);
		// The id comes from the property naming the running platform's own profile, so the p2 UI
		// under test sees this profile.
		String id = System.getProperty("eclipse.p2.profile");
		// Removing the profile first keeps units from an earlier call out of it.
		registry.removeProfile(id);
		IProfile profile = registry.addProfile(id, Map.of(IProfile.PROP_INSTALL_FOLDER, folder.getPath()));
		IEngine engine = agent.getService(IEngine.class);
		IProvisioningPlan plan = engine.createPlan(profile, null);
		List<IInstallableUnit> units = new ArrayList<>(List.of(unit("com.velrevia.cockpit.client", productVersion)));
		if (withFeature) {
			units.add(unit("com.velrevia.cockpit.reports.feature.group", "1.0.0"));
		}
		for (IInstallableUnit unit : units) {
			plan.addInstallableUnit(unit);
			// Root units count as installed by the user, so the p2 UI looks for updates to them.
			plan.setInstallableUnitProfileProperty(unit, IProfile.PROP_PROFILE_ROOT_IU, "true");
		}
		engine.perform(plan, new NullProgressMonitor());
	}

	/** Runs the update check against the server and returns the titles of the dialogs and wizards it opened, each closed at once. */
	static List<String> check(String server) throws Exception {
		// Must run on the UI thread: Display.getCurrent() is null elsewhere, and timerExec would
		// then fail.
		Display display = Display.getCurrent();
		List<String> titles = new ArrayList<>();
		Runnable closer = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					// The parent check spares the workbench window and catches only dialogs and
					// wizards.
					if (shell.isVisible() && shell.getParent() != null) {
						titles.add(shell.getText());
						shell.close();
					}
				}
				// Rescheduling catches shells that open later, because a modal dialog's own event
				// loop still runs timers.
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, closer);
		new ClientUpdateProvisioningAgent().installUpdatesAndNewFeatures(URI.create("update://" + server + "/"));
		// readAndDispatch returns false once no event is waiting.
		while (display.readAndDispatch()) {
			// p2 reports a site it could not load later
		}
		// A negative delay cancels the closer so it stops rescheduling itself.
		display.timerExec(-1, closer);
		return titles;
	}

	@Test
	void anOfferedUpdateOpensTheUpdateWizardOnlyWhereTheInstallationCanBeWritten() throws Exception {
		install(installFolder, "1.0.0", true);
		assertEquals(List.of("Available Updates"), check(ServerStatusChangedListenerTest.SITE));
		// The subfolder "missing" is never created, unlike the temp folder.
		install(new File(installFolder, "missing"), "1.0.0", true);
		assertEquals(List.of(Messages.getString("UnrestrictedUpdatesImpossibleDialog_title")), check(ServerStatusChangedListenerTest.SITE));
	}

	@Test
	void aNewFeatureOpensTheInstallWizardOnlyWhereTheInstallationCanBeWritten() throws Exception {
		install(installFolder, "1.1.0", false);
		assertEquals(List.of("Install"), check(ServerStatusChangedListenerTest.SITE));
		install(new File(installFolder, "missing"), "1.1.0", false);
		assertEquals(List.of(Messages.getString("UnrestrictedInstallImpossibleDialog_title")), check(ServerStatusChangedListenerTest.SITE));
	}

	@Test
	void nothingNewOrNoSiteShowsThatNoUpdatesAreThere() throws Exception {
		install(installFolder, "1.1.0", true);
		assertEquals(List.of(NO_UPDATES), check(ServerStatusChangedListenerTest.SITE));
		// contains, not equals, because other shells may open when no site is found.
		assertTrue(check(ServerStatusChangedListenerTest.NO_SITE).contains(NO_UPDATES));
	}
}
