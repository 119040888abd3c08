// Stand-in for the maker's Eclipse GUI library.
package com.velrevia.lib.eclipse.gui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class MessageDialogWithHyperlink extends MessageDialog {
	private final IHyperlinkListener hyperlinkListener;
	private final String hyperlinkLabel;
	private final String hyperlinkText;

	public MessageDialogWithHyperlink(Shell parentShell, String title, Image titleImage, String message, int imageType,
			String[] buttonLabels, int defaultIndex, IHyperlinkListener hyperlinkListener, String hyperlinkLabel, String hyperlinkText) {
		super(parentShell, title, titleImage, message, imageType, buttonLabels, defaultIndex);
		this.hyperlinkListener = hyperlinkListener;
		this.hyperlinkLabel = hyperlinkLabel;
		this.hyperlinkText = hyperlinkText;
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout());
		new Label(area, SWT.WRAP).setText(hyperlinkLabel);
		Hyperlink hyperlink = new Hyperlink(area, SWT.NONE);
		hyperlink.setText(hyperlinkText);
		hyperlink.setUnderlined(true);
		hyperlink.setForeground(area.getDisplay().getSystemColor(SWT.COLOR_BLUE));
		hyperlink.addHyperlinkListener(hyperlinkListener);
		return area;
	}
}
