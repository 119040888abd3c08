/*
 * Decides whether the p2 installation folder may be changed in place, and shows the dialogs used
 * when it may not. The folder comes from the install-folder property of the current p2 profile,
 * and only a writable, non-virtual folder allows unrestricted changes. The two ...WithForkOption
 * methods differ only in their message keys. When the folder is not in the virtual store they show
 * a plain info dialog and return false. Otherwise they show an info dialog with a hyperlink that
 * opens a proceed/cancel confirmation, and return true only if the user proceeds there.
 */
package com.velrevia.cockpit.p2.ui;

import com.velrevia.cockpit.frame.client.global.Icons;
import com.velrevia.lib.eclipse.gui.dialogs.MessageDialogWithHyperlink;
import com.velrevia.lib.io.FileHelper;
import com.velrevia.lib.logging.ILogger;
import com.velrevia.lib.logging.Logger;

import java.io.File;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class UpdateUtil {

	private static final ILogger LOGGER = Logger.getLogger(UpdateUtil.class);

	private UpdateUtil() {
		// no instances: utility class
	}


	/**
	 * Returns false both when the folder cannot be determined and when FileHelper finds it
	 * unwritable or virtual; callers treat false as the restricted case.
	 */
	public static boolean isUnrestrictedInstallationChangePossible() {
		File installFolder = getInstallFolder();
		if(installFolder != null){
			return FileHelper.isDirectoryWritableAndNotVirtual(getInstallFolder());
		}
		return false;
	}
	
	/**
	 * Any failure in the lookup is logged at debug level and reported as null; this includes a
	 * missing property, since new File(null) throws NullPointerException.
	 */
	private static File getInstallFolder(){
		try{
	        IProvisioningAgent agent =  ProvisioningUI.getDefaultUI().getSession().getProvisioningAgent();
	        IProfileRegistry profileRegistry =  (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
	        String profileId = ProvisioningUI.getDefaultUI().getProfileId();
	        IProfile profile = profileRegistry.getProfile(profileId);
	
	        String installFolderName = profile.getProperties().get(IProfile.PROP_INSTALL_FOLDER);
	        return new File(installFolderName);
		}catch(Throwable th){
			LOGGER.debug("Unable to detect InstallFolder.", th);
			
			return null;
		}
	}
	
	public static boolean showUpdateRestrictionsDialogWithForkOption (final Shell parentShell) {

		// Defaults to false, so if the folder is unknown or the check throws, the user gets the
		// plain dialog with no fork option.
		boolean isDirectoryInWindowsVistaOr7VirtualStore = false;
		try{
			File installFolder = getInstallFolder();
			if(installFolder != null){
				isDirectoryInWindowsVistaOr7VirtualStore = FileHelper.isDirectoryInWindowsVistaOr7VirtualStore(installFolder);
			}
		}catch(Throwable th){
			// ignore this -- but log
			LOGGER.error("unhandled catch block", th);
		}
		
		if (!isDirectoryInWindowsVistaOr7VirtualStore) {
			MessageDialog.openInformation(parentShell, Messages.getString("UnrestrictedUpdatesImpossibleDialog_title"), Messages.getString("UnrestrictedUpdatesImpossibleDialog_message")); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}

		final boolean [] success = new boolean [] {true};
		// A one-element array lets the anonymous listener set the result; it stays false unless
		// the confirmation returns something other than CANCEL.
		final boolean [] forceInstallationFork = new boolean[1];

		// The dialog is created here but opened only from the hyperlink handler; the
		// default-button index 1 makes Cancel the default.
		final MessageDialog createInstallationForkDialog = new MessageDialog(parentShell,
				Messages.getString("CreateInstallationForkDialog_title"), //$NON-NLS-1$
				Icons.getVelreViaLogo(),
				Messages.getString("CreateInstallationForkDialog_message"), //$NON-NLS-1$
				MessageDialog.WARNING,
				new String[] {IDialogConstants.PROCEED_LABEL, IDialogConstants.CANCEL_LABEL},
				1);



		final IHyperlinkListener hyperlinkListener = new IHyperlinkListener() {

			// Hovering turns the link white, and leaving it turns the link blue.
			public void linkEntered(HyperlinkEvent e) {
				Hyperlink hl = (Hyperlink)e.getSource();
				hl.setForeground(hl.getDisplay().getSystemColor(SWT.COLOR_WHITE));
			}

			public void linkExited(HyperlinkEvent e) {
				Hyperlink hl = (Hyperlink)e.getSource();
				hl.setForeground(hl.getDisplay().getSystemColor(SWT.COLOR_BLUE));
			}

			public void linkActivated(HyperlinkEvent e) {
				Hyperlink hl = (Hyperlink)e.getSource();
				// Closing the link's shell ends the info dialog before the confirmation opens.
				hl.getShell().close();

				// Proceed is button index 0 and Cancel is index 1, which equals
				// MessageDialog.CANCEL, so only Proceed sets forceInstallationFork.
				if(createInstallationForkDialog.open()==MessageDialog.CANCEL){
					success[0] = false;
				}else{
					forceInstallationFork[0] = true;
				}
			}
		};

		MessageDialogWithHyperlink unrestrictedUpdatesImpossibleDialog =
			new MessageDialogWithHyperlink(parentShell,
					Messages.getString("UnrestrictedUpdatesImpossibleDialog_title"), //$NON-NLS-1$
					Icons.getVelreViaLogo(),
					Messages.getString("UnrestrictedUpdatesImpossibleDialog_message"), //$NON-NLS-1$
					MessageDialog.INFORMATION,
					new String[] {IDialogConstants.OK_LABEL},
					1,
					hyperlinkListener,
					Messages.getString("UnrestrictedUpdatesImpossibleDialog_hyperlinkLabel"), //$NON-NLS-1$
					Messages.getString("UnrestrictedUpdatesImpossibleDialog_hyperlinkText")); //$NON-NLS-1$

		unrestrictedUpdatesImpossibleDialog.open();

		// Returns true only if the hyperlink path was taken and Proceed was pressed; pressing OK
		// on the info dialog leaves it false.
		return forceInstallationFork[0];

	}

	/**
	 * Follows the same flow as showUpdateRestrictionsDialogWithForkOption but uses the
	 * UnrestrictedInstallImpossibleDialog keys; both methods share the confirmation dialog's keys.
	 */
	public static boolean showInstallRestrictionsDialogWithForkOption (final Shell parentShell) {

		boolean isDirectoryInWindowsVistaOr7VirtualStore = false;
		try{
			File installFolder = getInstallFolder();
			if(installFolder != null){
				isDirectoryInWindowsVistaOr7VirtualStore = FileHelper.isDirectoryInWindowsVistaOr7VirtualStore(installFolder);
			}
		}catch(Throwable th){
			// ignore this -- but log
			LOGGER.error("unhandled catch block", th);
		}
		
		if (!isDirectoryInWindowsVistaOr7VirtualStore) {
			MessageDialog.openInformation(parentShell, Messages.getString("UnrestrictedInstallImpossibleDialog_title"), Messages.getString("UnrestrictedInstallImpossibleDialog_message")); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}

		final boolean [] success = new boolean [] {true};
		final boolean [] forceInstallationFork = new boolean[1];

		final MessageDialog createInstallationForkDialog = new MessageDialog(parentShell,
				Messages.getString("CreateInstallationForkDialog_title"), //$NON-NLS-1$
				Icons.getVelreViaLogo(),
				Messages.getString("CreateInstallationForkDialog_message"), //$NON-NLS-1$
				MessageDialog.WARNING,
				new String[] {IDialogConstants.PROCEED_LABEL, IDialogConstants.CANCEL_LABEL},
				1);



		final IHyperlinkListener hyperlinkListener = new IHyperlinkListener() {

			public void linkEntered(HyperlinkEvent e) {
				Hyperlink hl = (Hyperlink)e.getSource();
				hl.setForeground(hl.getDisplay().getSystemColor(SWT.COLOR_WHITE));
			}

			public void linkExited(HyperlinkEvent e) {
				Hyperlink hl = (Hyperlink)e.getSource();
				hl.setForeground(hl.getDisplay().getSystemColor(SWT.COLOR_BLUE));
			}

			public void linkActivated(HyperlinkEvent e) {
				Hyperlink hl = (Hyperlink)e.getSource();
				hl.getShell().close();

				if(createInstallationForkDialog.open()==MessageDialog.CANCEL){
					success[0] = false;
				}else{
					forceInstallationFork[0] = true;
				}
			}
		};

		MessageDialogWithHyperlink unrestrictedInstallImpossibleDialog =
			new MessageDialogWithHyperlink(parentShell,
					Messages.getString("UnrestrictedInstallImpossibleDialog_title"), //$NON-NLS-1$
					Icons.getVelreViaLogo(),
					Messages.getString("UnrestrictedInstallImpossibleDialog_message"), //$NON-NLS-1$
					MessageDialog.INFORMATION,
					new String[] {IDialogConstants.OK_LABEL},
					1,
					hyperlinkListener,
					Messages.getString("UnrestrictedInstallImpossibleDialog_hyperlinkLabel"), //$NON-NLS-1$
					Messages.getString("UnrestrictedInstallImpossibleDialog_hyperlinkText")); //$NON-NLS-1$

		unrestrictedInstallImpossibleDialog.open();

		return forceInstallationFork[0];

	}

	/**
	 * Used when the p2 profile cannot be read or the metadata repository fails to load; it offers
	 * no way to continue.
	 */
	public static void showInstallationModificationRestrictionsInfoDialog (final Shell parent) {

		MessageDialog.openInformation(parent,
				Messages.getString("InstallationModificationRestrictionsInfoDialog_title"), //$NON-NLS-1$
				Messages.getString("InstallationModificationRestrictionsInfoDialog_message")); //$NON-NLS-1$
	}
}
