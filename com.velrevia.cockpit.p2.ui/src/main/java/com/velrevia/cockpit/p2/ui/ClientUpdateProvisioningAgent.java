/*
 * Checks one p2 repository for updates to the running installation and, when there are none,
 * offers that repository's features that are not yet installed. installUpdatesAndNewFeatures first
 * probes the p2 profile and stops with an info dialog if it cannot be read. It then resolves an
 * UpdateOperation modally and classifies the result through continueWorkingWithUpdateOperation.
 * Only the NoUpdatesAvailable outcome falls through to the install path, which compares the
 * repository's feature groups with the profile's and resolves an InstallOperation for the
 * difference. Both paths ask UpdateUtil whether the installation folder may be changed directly or
 * whether the user must first agree to a separate folder before a wizard opens.
 */
package com.velrevia.cockpit.p2.ui;

import com.velrevia.lib.logging.ILogger;
import com.velrevia.lib.logging.Logger;
import com.velrevia.psc.eclipse.client.update.IClientUpdateProvisioningAgent;

import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.ui.ProvUI;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.operations.ProfileChangeOperation;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class ClientUpdateProvisioningAgent implements IClientUpdateProvisioningAgent {

	private static final ILogger LOGGER = Logger.getLogger(ClientUpdateProvisioningAgent.class);

	/**
	 * Check for updates and install them if there are any available.
	 *
	 * @param repositoryURI The URI of the repository to check for updates
	 */
	@Override
	public void installUpdatesAndNewFeatures(URI repositoryURI) {

		// The shell is fetched once, so every dialog on both the update and the install path
		// shares the same parent.
		Shell parentShell =	ProvUI.getDefaultParentShell();

		// warn the user early if the p2 profile cannot be accessed
		try{
		    IProvisioningAgent agent =  ProvisioningUI.getDefaultUI().getSession().getProvisioningAgent();
		    IProfileRegistry profileRegistry =  (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
		    String profileId = ProvisioningUI.getDefaultUI().getProfileId();
		    // The returned profile is discarded; only whether the lookup chain throws matters
		    // here.
		    @SuppressWarnings("unused")
			IProfile profile = profileRegistry.getProfile(profileId);
		}catch (Throwable th) {
			// Throwable is caught so that any failure along the chain (UI, session, service or
			// registry) leads to the same info dialog and an early return.
			LOGGER.debug("Unable to get p2 profile - aborting update/install now.", th);

			UpdateUtil.showInstallationModificationRestrictionsInfoDialog(parentShell);

			return;
		}


		// Try to update PSC now
		UpdateOperation updateOperation = getProvisioningUI().getUpdateOperation(null, new URI[] { repositoryURI });

		// Resolution must happen before continueWorkingWithUpdateOperation, which reads
		// getResolutionResult and asserts that it is non-null.
		updateOperation.resolveModal(new NullProgressMonitor());

		// This flag stays false only for NoUpdatesAvailable, the one case that goes on to look for
		// new features below.
		boolean updateCheckResolved = false;
        UpdateCheckResult updateCheckResult = continueWorkingWithUpdateOperation(updateOperation);
		switch (updateCheckResult) {
		case CancelledByUser:
			{
				updateCheckResolved = true;
				break;
			}
		case ProblemOccured:
			{
				displayUpdateOrInstallProblemMessage();

				updateCheckResolved = true;
				break;
			}
		case ValidUpdatesAvailable:
			{
				boolean openUpdateWizard = false;

				if (UpdateUtil.isUnrestrictedInstallationChangePossible()) {
					// unrestricted case: we go into installation mode right in our installation folder

					openUpdateWizard = true;
				} else {
					// restricted case. We are not allowed to open the updatewizard.
					// We ask to perform the installation in a separate folder.
					// Otherwise we cancel the operation.

					openUpdateWizard = UpdateUtil.showUpdateRestrictionsDialogWithForkOption(parentShell);
				}

				if (openUpdateWizard) {
					// The operation already resolved above is handed to the wizard, and true skips
					// the wizard's selection page.
					getProvisioningUI().openUpdateWizard(true, updateOperation, null);
				}

				updateCheckResolved = true;
				break;
			}
		case NoUpdatesAvailable:
			break;
		default:
			{
				// Marking the check as resolved keeps an unexpected enum value away from the
				// install path; assert false flags it only when assertions are enabled.
				updateCheckResolved = true;
				assert false;
				break;
			}
		}

		// no updates available at all?
		// or does a new feature need to be installed?
		if (!updateCheckResolved) {
			try {

				// Only group units are compared, on both the repository side and the profile side,
				// so plain bundles never count as missing features.
				IQuery<IInstallableUnit> queryIUGroup = QueryUtil.createIUGroupQuery();

				// Starting empty means a null repository or a null query result gives an empty
				// difference, which leads to the problem message below.
				Set<IInstallableUnit> availableFeatures = Collections.emptySet();
				IMetadataRepository metadataRepository = getProvisioningUI().loadMetadataRepository(repositoryURI, false, new NullProgressMonitor());
				if (metadataRepository != null) {
					IQueryResult<IInstallableUnit> ius = metadataRepository.query(queryIUGroup, new NullProgressMonitor());
					if (ius != null) {
						availableFeatures = ius.toUnmodifiableSet();
					}
				}

				IProvisioningAgent agent =  ProvisioningUI.getDefaultUI().getSession().getProvisioningAgent();
			    IProfileRegistry profileRegistry =  (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
			    String profileId = ProvisioningUI.getDefaultUI().getProfileId();
			    IProfile profile = profileRegistry.getProfile(profileId);

			    Set<IInstallableUnit> installedFeatures = profile.available(queryIUGroup, new NullProgressMonitor()).toUnmodifiableSet();


			    // A HashSet copy is needed because both inputs are unmodifiable; for example,
			    // repository groups {A, B, C} minus installed {A, C} leaves {B} to install.
			    Set<IInstallableUnit> featuresToInstall = new HashSet<IInstallableUnit>(availableFeatures);
			    featuresToInstall.removeAll(installedFeatures);

				// An empty difference means the repository offers nothing new either, so the same
				// no-usable-updates message is shown as for a failed resolution.
				if (featuresToInstall.size() > 0) {

					// we need to check whether to continue in a restricted installation or not
					if (!UpdateUtil.isUnrestrictedInstallationChangePossible()) {

						// In the restricted case the user must agree to a separate installation
						// folder; refusing returns at once without any further dialog.
						boolean forceUpdate = UpdateUtil.showInstallRestrictionsDialogWithForkOption(parentShell);

						if (!forceUpdate) {
							return;
						}
					}

					InstallOperation installOperation= getProvisioningUI().getInstallOperation(featuresToInstall, new URI[] { repositoryURI });

					IStatus result= installOperation.resolveModal(new NullProgressMonitor());

					// The install wizard opens only for an OK status; warnings and errors both
					// fall through to the problem message.
					if (result.isOK()) {
						getProvisioningUI().openInstallWizard(featuresToInstall, installOperation, null);
					} else {
						displayUpdateOrInstallProblemMessage();
					}
				} else {
					displayUpdateOrInstallProblemMessage();
				}
			} catch (ProvisionException e) {
				// ProvisionException comes from loading the metadata repository; it is logged and
				// reported with the same info dialog that is used when the profile cannot be read.
				LOGGER.error("unhandled catch block", e);

				UpdateUtil.showInstallationModificationRestrictionsInfoDialog(parentShell);
			}
		}
	}

	/**
	 * These are the outcomes of classifying an update resolution; only NoUpdatesAvailable lets
	 * installUpdatesAndNewFeatures continue to the feature install path.
	 */
	private static enum UpdateCheckResult {
		CancelledByUser,
		ProblemOccured,
		ValidUpdatesAvailable,
		NoUpdatesAvailable
	}

	/**
	 * The status is classified in a fixed order: cancellation, then the nothing-to-update code,
	 * then any other non-OK status, then the plan's own status. The nothing-to-update check comes
	 * before isOK, so a non-OK status carrying that code still counts as NoUpdatesAvailable and
	 * not as ProblemOccured.
	 */
	private UpdateCheckResult continueWorkingWithUpdateOperation(ProfileChangeOperation updateOperation) {
		assert (updateOperation.getResolutionResult() != null);
		IStatus updateStatus= updateOperation.getResolutionResult();
		if (updateStatus.getSeverity() == IStatus.CANCEL) {
			return UpdateCheckResult.CancelledByUser;
		}
		if (updateStatus.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
			return UpdateCheckResult.NoUpdatesAvailable;
		}
		if (!updateStatus.isOK()) {
			return UpdateCheckResult.ProblemOccured;
		}
		// An OK resolution alone is not enough: the provisioning plan must exist and its status
		// code must be OK for the updates to count as valid.
		IProvisioningPlan provisioningPlan = updateOperation.getProvisioningPlan();
		if (provisioningPlan == null) {
			return UpdateCheckResult.ProblemOccured;
		}
		if (provisioningPlan.getStatus().getCode() == IStatus.OK) {
			return UpdateCheckResult.ValidUpdatesAvailable;
		}

		return UpdateCheckResult.ProblemOccured;
	}

	/**
	 * This one message serves every dead end: a failed update resolution, no new features, and a
	 * failed install resolution. It fetches the default shell itself instead of using the
	 * caller's.
	 */
	private void displayUpdateOrInstallProblemMessage() {
		// unavailable/Expired Updates
		MessageDialog.openInformation(ProvUI.getDefaultParentShell(), "Keine passenden Updates hinterlegt.", "Auf dem ausgewählten Cockpit Server sind entweder keine Updates hinterlegt oder die hinterlegten Updates sind veraltet, unvollständig oder unbrauchbar.");
	}

	/**
	 * The method is protected so a subclass can supply another ProvisioningUI, but the profile
	 * lookups in installUpdatesAndNewFeatures call ProvisioningUI.getDefaultUI directly and bypass
	 * it.
	 */
	protected ProvisioningUI getProvisioningUI() {
		return ProvisioningUI.getDefaultUI();
	}
}
