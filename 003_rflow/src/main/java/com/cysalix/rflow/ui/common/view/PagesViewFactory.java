/*
 * Builds two button layouts for a single page on PagesView: OK/Cancel and Close only. Each
 * subclass overrides createButtons and leaves out the buttons it does not use.
 * PagesView.refreshButtons skips null buttons, so the missing ones are never touched.
 */
package com.cysalix.rflow.ui.common.view;

import com.cysalix.rflow.resource.Messages;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PagesViewFactory {

    /**
     * With one unlinked page, the only way out is the close button, which acts as cancel.
     */
    public static PagesView createCloseOnlyView(Page page) {
        return new CloseOnlyView(page);
    }

    public static PagesView createOkCancelView(Page page) {
        return createOkCancelView(page, null, null);
    }

    public static PagesView createOkCancelView(Page page, String okButtonLabel, Icon okButtonIcon) {
        return new OkCancelView(page, okButtonLabel, okButtonIcon);
    }

    /**
     * The page usually has no next page, so the next button shows as the finish button, with an
     * optional custom label and icon.
     */
    private static class OkCancelView extends PagesView {
        private String okLabel;
        private Icon okIcon;

        public OkCancelView(Page page, String okLabel, Icon okIcon) {
            super(page);
            // The super constructor already ran refreshButtons before these fields were set, so
            // the button is refreshed again to apply the custom label or icon. When both are null,
            // the defaults are already showing.
            if (okLabel != null || okIcon != null) {
                this.okLabel = okLabel;
                this.okIcon = okIcon;
                refreshButtons();
            }
        }

        @Override
        protected String getFinishButtonTitle() {
            // A null label falls back to the default OK title, independently of the icon.
            if (okLabel != null) {
                return okLabel;
            }
            return super.getFinishButtonTitle();
        }

        @Override
        protected Icon getFinishButtonIcon() {
            return okIcon != null ? okIcon : super.getFinishButtonIcon();
        }

        @Override
        protected JPanel createButtons() {
            // The growing first column pushes OK and Cancel to the right; backButton stays null.
            JPanel p = new JPanel(new MigLayout("insets 10 0 0 0, fill", "[grow][]"));

            String buttonConstraints = "w 120";

            // No back button here
            nextButton = createNextButton();
            cancelButton = createCancelButton();
            p.add(nextButton, "alignx right, " + buttonConstraints);
            p.add(cancelButton, buttonConstraints);

            return p;
        }
    }

    private static class CloseOnlyView extends PagesView {
        public CloseOnlyView(Page page) {
            super(page);
        }

        @Override
        protected JPanel createButtons() {
            // The single growing column holds only the close button, aligned right.
            JPanel p = new JPanel(new MigLayout("insets 10 0 0 0, fill", "[grow]"));

            String buttonConstraints = "w 120";

            // Only a close button, no back or next
            cancelButton = createCancelButton();
            p.add(cancelButton, "alignx right, " + buttonConstraints);

            return p;
        }

        /**
         * Uses the close label, but keeps the CANCEL command, so pressing it runs cancel and ends
         * with RESULT_CANCELED unless the page vetoes.
         */
        @Override
        protected JButton createCancelButton() {
            return createButton(Messages.getString("Button.close"), null, CANCEL);
        }
    }

}
