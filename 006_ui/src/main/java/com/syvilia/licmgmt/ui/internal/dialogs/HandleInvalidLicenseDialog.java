/*
 * Shows a question dialog for a feature without a valid license and offers one clickable tile for
 * each action returned by InvalidLicenseActionHandler for the dialog's license manager. The
 * constructor builds the title from the feature id and the message from the handler's error text.
 * createCustomArea then lays out the tiles. Each tile installs display-wide mouse filters that
 * change its colours on hover and run its action on click. A dispose listener removes those
 * filters when the tile goes away.
 */
package com.syvilia.licmgmt.ui.internal.dialogs;

import com.syvilia.licmgmt.ILicenseManager;
import com.syvilia.licmgmt.internal.LicenseManager;
import com.syvilia.licmgmt.ui.internal.LicenseManagementUiActivator;
import com.syvilia.licmgmt.ui.internal.dialogs.actions.AbstractInvalidLicenseAction;
import com.syvilia.licmgmt.ui.internal.utils.EclipseLicenseHelper;

import java.util.Collection;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public class HandleInvalidLicenseDialog extends MessageDialog {

    private static final String DIALOG_TITLE_PREFIX = "License missing for ";
    private static final String DIALOG_MESSAGE_SUFFIX = ". What can I do?";

    private static final Image IMG_SYVILIA = LicenseManagementUiActivator
            .getDefault().getImage("icons/syvilia-32.png");
    /**
     * Built from the display of the thread that first loads this class, so that load must happen
     * on the UI thread; it is shared by every dialog instance.
     */
    private static final Color LIGHT_GREY = new Color(Display.getCurrent(),
            220, 220, 220);

    private LicenseManager licenseManager;

    public HandleInvalidLicenseDialog(Shell shell,
            ILicenseManager licenseManager) {
        // The title takes the ILicenseManager as passed, while the message and the stored field
        // use the LicenseManager that EclipseLicenseHelper resolves from it; the single "Close"
        // button is the default, index 0.
        super(shell, createDialogTitle(licenseManager), null,
                createDialogMessage(EclipseLicenseHelper.INSTANCE.getLicenseManager(licenseManager)),
                MessageDialog.QUESTION, new String[]{"Close"}, 0);
        this.licenseManager = EclipseLicenseHelper.INSTANCE.getLicenseManager(licenseManager);
    }
    
    protected Control createCustomArea(Composite parent) {

        InvalidLicenseActionHandler actionHandler = new InvalidLicenseActionHandler();

        Collection<AbstractInvalidLicenseAction> invalidLicenseActions = actionHandler
                .getInvalidLicenseActions(licenseManager);

        GridLayout gridLayout = new GridLayout();
        // The column count depends on how many actions there are, so it is fixed before any tile
        // is added.
        gridLayout.numColumns = getNumColumns(invalidLicenseActions.size());

        GridData gridData = new GridData();
        gridData.horizontalAlignment = SWT.FILL;

        final Composite customAreaComposit = new Composite(parent, SWT.NONE);
        customAreaComposit.setLayout(gridLayout);
        customAreaComposit.setLayoutData(gridData);

        invalidLicenseActions.forEach(action -> createDialogButton(
                customAreaComposit, action));

        return customAreaComposit;
    }

    @Override
        public Image getImage() {
            return IMG_SYVILIA;
        }   

    private static String createDialogTitle(ILicenseManager licenseManager) {
        return DIALOG_TITLE_PREFIX
                + EclipseLicenseHelper.INSTANCE.getFeatureAndProductName(licenseManager.getFeatureId());
    }

    private static String createDialogMessage(LicenseManager licenseManager) {
        
        return InvalidLicenseActionHandler.getErrorMessage(licenseManager)
                + DIALOG_MESSAGE_SUFFIX;
    }

    /**
     * Returns 2 columns for 1 to 4 actions and 3 for none or more than 4; for example, 4 actions
     * give a 2 by 2 grid and 5 give 3 columns over 2 rows.
     */
    private int getNumColumns(int numberOfActions) {
        return (numberOfActions > 0 && numberOfActions <= 4) ? 2 : 3;
        // 4 % 3 == 1!
    }

    /**
     * Builds one tile: an outer composite whose 1 pixel margin acts as a coloured border, and an
     * inner grey composite of fixed 250 by 80 size holding the image area, the action text and an
     * optional hint.
     */
    private Composite createDialogButton(Composite parent,
            AbstractInvalidLicenseAction action) {

        Composite borderComposite = new Composite(parent, SWT.NONE);
        GridLayout borderLayout = new GridLayout();
        borderLayout.numColumns = 1;
        borderLayout.marginHeight = 1;
        borderLayout.marginWidth = 1;
        borderComposite.setLayout(borderLayout);
        borderComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
                true));

        Composite buttonComposite = new Composite(borderComposite, SWT.NONE);
        GridLayout buttonLayout = new GridLayout();
        buttonLayout.numColumns = 1;

        buttonComposite.setBackground(LIGHT_GREY);
        buttonComposite.setLayout(buttonLayout);

        GridData buttonGridData = new GridData();
        buttonGridData.widthHint = 250;
        buttonGridData.heightHint = 80;
        buttonComposite.setLayoutData(buttonGridData);

        // The label itself gets no image; it only reserves a cell, while setImage paints the
        // action's image straight onto the tile.
        Label buttonImage = new Label(buttonComposite, SWT.NONE);
        // Must run after setLayoutData above, because setImage reads the widthHint from the tile's
        // GridData.
        setImage(action.getImage(), buttonComposite);
        buttonImage.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER,
                true, true));

        Display display = parent.getShell().getDisplay();

        StyledText actionText = new StyledText(buttonComposite, SWT.NONE);
        actionText.setText(action.getActionText());
        actionText.setEditable(false);
        // Editable off, disabled and without a caret, so the text only displays; foreground and
        // background are set explicitly so it keeps the tile's colours.
        actionText.setEnabled(false);
        actionText.setCaret(null);
        actionText.setWordWrap(true);
        actionText.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
        actionText.setBackground(LIGHT_GREY);
        actionText.setStyleRange(action.getStyleRange());
        actionText.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER,
                true, true));

        if (action.getHint() != null) {
            Label hintText = new Label(buttonComposite, SWT.NONE);
            hintText.setText(action.getHint());
            hintText.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER,
                    true, true));
        }

        // Display filters see events for every widget in the application, so each one first checks
        // that the event's widget lies inside this tile.
        Listener mouseEnterFilter = e -> {
            if (isChildOrSelf(e.widget, buttonComposite)) {
                borderComposite
                        .setBackground(display.getSystemColor(SWT.COLOR_BLUE));

                buttonComposite
                        .setBackground(display.getSystemColor(SWT.COLOR_WHITE));
                actionText.setBackground(display
                        .getSystemColor(SWT.COLOR_WHITE));
            }
        };
        display.addFilter(SWT.MouseEnter, mouseEnterFilter);

        Listener mouseExitFilter = e -> {
            if (isChildOrSelf(e.widget, buttonComposite)) {
                // Resetting the border to the parent's background hides the 1 pixel frame again.
                borderComposite.setBackground(parent.getBackground());
                buttonComposite.setBackground(LIGHT_GREY);
                actionText.setBackground(LIGHT_GREY);
            }
        };
        display.addFilter(SWT.MouseExit, mouseExitFilter);

        Listener mouseDownFilter = e -> {
            if (isChildOrSelf(e.widget, buttonComposite)) {
                // The action receives the custom area composite, not the tile.
                action.run(parent);
            }
        };
        display.addFilter(SWT.MouseDown, mouseDownFilter);

        // Without removing the filters they would stay on the display after the dialog closes and
        // keep touching disposed widgets.
        buttonComposite.addDisposeListener(e -> {
            display.removeFilter(SWT.MouseEnter, mouseEnterFilter);
            display.removeFilter(SWT.MouseExit, mouseExitFilter);
            display.removeFilter(SWT.MouseDown, mouseDownFilter);
        });

        return borderComposite;
    }

    private void setImage(Image image, Composite buttonComposite) {
        if (image != null) {
            // Centres the image horizontally in the tile; for a 32 pixel wide image, x = 250 / 2 -
            // 32 / 2 = 109, and it is drawn 5 pixels from the top on every repaint.
            final int x = ((GridData) buttonComposite.getLayoutData()).widthHint
                    / 2 - image.getImageData().width / 2;
            buttonComposite
                    .addPaintListener(e -> e.gc.drawImage(image, x, 5));
        }
    }

    /**
     * Walks the composite tree depth first; nested composites are checked by recursion, which also
     * tests the composite itself, and other controls are compared directly.
     */
    private boolean isChildOrSelf(Widget child, Composite parent) {
        if (child == parent)
            return true;
        for (Control c : parent.getChildren()) {
            if (c instanceof Composite) {
                if (isChildOrSelf(child, (Composite) c))
                    return true;
            } else {
                if (c == child)
                    return true;
            }
        }
        return false;
    }
}
