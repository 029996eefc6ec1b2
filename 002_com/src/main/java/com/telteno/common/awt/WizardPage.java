package com.telteno.common.awt;

import java.awt.LayoutManager;

/**
 * One page of a {@link FancyWizardFrame}. The frame asks the shown page which buttons to enable
 * and calls {@link #next()} before leaving it forward.
 */
public class WizardPage extends FPanel {

    private static final long serialVersionUID = 2212864787312154402L;

    private String subTitle;
    /**
     * Null until the page is added to a wizard.
     */
    private FancyWizardFrame wizard;

    /**
     * @param name component name of the page, may be null
     * @param subTitle text shown in the wizard header while the page is shown
     */
    public WizardPage(LayoutManager layout, String name, String subTitle) {
        super(layout);
        setName(name);
        this.subTitle = subTitle;
    }

    /**
     * Returns the wizard the page was added to, or null before that.
     */
    public FancyWizardFrame getWizard() {
        return wizard;
    }

    /**
     * Package-private: only FancyWizardFrame.addPage sets it.
     */
    void setWizard(FancyWizardFrame wizard) {
        this.wizard = wizard;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
        // Refreshes the whole button row, not only the subtitle. A page whose enabled buttons
        // change must call getWizard().updateState() itself.
        if (wizard != null) {
            wizard.updateState();
        }
    }

    /**
     * Called when the user moves on from this page; returning false keeps the page shown.
     */
    public boolean next() {
        return true;
    }

    /**
     * All defaults are true; subclasses override them to disable buttons.
     */
    public boolean isCancelEnabled() {
        return true;
    }

    public boolean isBackEnabled() {
        return true;
    }

    public boolean isNextEnabled() {
        return true;
    }

    public boolean isFinishEnabled() {
        return true;
    }
}
