package com.telteno.common.awt;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Wizard window: a header with the title, the subtitle of the shown page and a product logo, the
 * pages one at a time, and Back, Next, Finish and Cancel buttons. Which buttons are enabled is
 * asked from the shown page in {@link #updateState()}.
 */
public class FancyWizardFrame extends FFrame {

    private static final long serialVersionUID = -8934040405870524093L;

    /**
     * Parallel to pageNames: index i holds the page whose card name is pageNames.get(i).
     */
    private final List<WizardPage> pages = new ArrayList<>();
    private final List<String> pageNames = new ArrayList<>();
    private final CardLayout pageLayout = new CardLayout();
    private final JPanel pagePanel = new JPanel(pageLayout);
    private final JLabel subTitleLabel = new JLabel();
    private final JLabel logoLabel = new JLabel();
    private final JButton backButton = new JButton("< Back");
    private final JButton nextButton = new JButton("Next >");
    private final JButton finishButton = new JButton("Finish");
    private final JButton cancelButton = new JButton("Cancel");
    /**
     * Stays -1 until start() shows a page; getCurrentPage() then returns null and the
     * page-dependent methods do nothing.
     */
    private int currentPageIndex = -1;

    public FancyWizardFrame(String title, boolean exitOnClose) {
        super(title, exitOnClose);

        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() + 2));
        JPanel titles = new JPanel();
        titles.setOpaque(false);
        titles.setLayout(new BoxLayout(titles, BoxLayout.Y_AXIS));
        titles.add(titleLabel);
        titles.add(Box.createVerticalStrut(6));
        titles.add(subTitleLabel);

        JPanel header = new JPanel(new BorderLayout(10, 0));
        header.setBackground(Color.WHITE);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("Separator.foreground")),
                BorderFactory.createEmptyBorder(10, 15, 10, 10)));
        header.add(titles, BorderLayout.CENTER);
        header.add(logoLabel, BorderLayout.EAST);

        pagePanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));

        backButton.setMnemonic('B');
        nextButton.setMnemonic('N');
        finishButton.setMnemonic('F');
        backButton.addActionListener(e -> back());
        nextButton.addActionListener(e -> next());
        finishButton.addActionListener(e -> finish());
        cancelButton.addActionListener(e -> cancel());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("Separator.foreground")));
        buttons.add(backButton);
        buttons.add(nextButton);
        buttons.add(finishButton);
        buttons.add(cancelButton);

        setLayout(new BorderLayout());
        add(header, BorderLayout.NORTH);
        add(pagePanel, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);

        // Focus is requested only once the window is open, because requestFocusInWindow fails on a
        // window not yet shown.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                setDefaultFocus();
            }
        });
    }

    public void setProductLogo(Icon logo) {
        logoLabel.setIcon(logo);
    }

    public void setFinishButtonName(String name, char mnemonic) {
        finishButton.setText(name);
        finishButton.setMnemonic(mnemonic);
    }

    /**
     * Adds a page after the existing ones.
     *
     * @param name unique name of the page within the wizard
     */
    public void addPage(WizardPage page, String name) {
        // Set first, so a page calling setSubTitle from now on refreshes this wizard.
        page.setWizard(this);
        pages.add(page);
        pageNames.add(name);
        // The name is the CardLayout key that showPage uses.
        pagePanel.add(page, name);
    }

    /**
     * Shows the first page and sizes the window; the caller then makes it visible.
     */
    public void start() {
        // With no pages, the window is packed empty and every button keeps its initial enabled
        // state.
        if (!pages.isEmpty()) {
            showPage(0);
        }
        // CardLayout sizes to its largest card, so the window fits every page, not only the first.
        pack();
    }

    public WizardPage getCurrentPage() {
        return currentPageIndex >= 0 ? pages.get(currentPageIndex) : null;
    }

    public boolean isLastPage() {
        // Also true when there are no pages, because -1 equals 0 - 1.
        return currentPageIndex == pages.size() - 1;
    }

    /**
     * Moves to the next page if the shown page lets go of the user.
     *
     * @return whether the next page is shown now
     */
    public boolean next() {
        // The page's next() is asked only when a following page exists; on the last page it is
        // never called.
        if (currentPageIndex < 0 || isLastPage() || !getCurrentPage().next()) {
            return false;
        }
        showPage(currentPageIndex + 1);
        return true;
    }

    /**
     * The page is not asked here; isBackEnabled only decides whether the button is enabled.
     */
    protected void back() {
        if (currentPageIndex > 0) {
            showPage(currentPageIndex - 1);
        }
    }

    /**
     * Closes the wizard after the user finished it.
     */
    public void finish() {
        // finish() and cancel() both only close, which ends the application for a frame built with
        // exitOnClose.
        close();
    }

    /**
     * Closes the wizard without finishing it.
     */
    public void cancel() {
        close();
    }

    /**
     * Tells whether closing the window may cancel the wizard; by default when the shown page has
     * Cancel enabled.
     */
    public boolean canClose() {
        WizardPage page = getCurrentPage();
        return page == null || page.isCancelEnabled();
    }

    @Override
    protected void closeRequested() {
        // The window close button is ignored while the shown page has Cancel disabled.
        if (canClose()) {
            cancel();
        }
    }

    /**
     * Called when the window opens; moves the focus into the shown page.
     */
    public void setDefaultFocus() {
        WizardPage page = getCurrentPage();
        if (page != null) {
            page.requestFocusInWindow();
        }
    }

    /**
     * Updates the buttons and the subtitle from the shown page.
     */
    public void updateState() {
        WizardPage page = getCurrentPage();
        if (page == null) {
            return;
        }
        subTitleLabel.setText(page.getSubTitle());
        // Back stays disabled on the first page, whatever the page says.
        backButton.setEnabled(currentPageIndex > 0 && page.isBackEnabled());
        // Next stays disabled on the last page, whatever the page says.
        nextButton.setEnabled(!isLastPage() && page.isNextEnabled());
        // Finish depends only on the page, so it can be enabled before the last page.
        finishButton.setEnabled(page.isFinishEnabled());
        cancelButton.setEnabled(page.isCancelEnabled());
    }

    private void showPage(int index) {
        currentPageIndex = index;
        pageLayout.show(pagePanel, pageNames.get(index));
        // Runs after the switch, so the buttons reflect the newly shown page.
        updateState();
    }
}
