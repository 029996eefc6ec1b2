/*
 * A base wizard page that hands the enabling of the Cancel, Back, Next and Finish buttons to a
 * PageController. next is gated on checkPageContent, which accepts by default, so a subclass
 * overrides it to block moving on. It also carries a progress-finished flag, which subclasses such
 * as ProgressPage set.
 */
package com.telteno.fspms.migrator.ui;

import com.telteno.common.awt.WizardPage;

import java.awt.LayoutManager;

public class WizardPageBase extends WizardPage {

    private PageController pageController = null;

    public boolean isProgressFinished() {
        return progressIsFinished;
    }

    /**
     * Protected so that subclasses set it directly; ProgressPage does so when migration ends.
     */
    protected boolean progressIsFinished = false;

    public WizardPageBase(LayoutManager layout, String name, String subTitle, PageController pageController) {
        super(layout, name, subTitle);
        this.pageController = pageController;
    }

    public boolean checkPageContent() {
        return true;
    }


    /**
     * When the content check fails, returns false without calling the superclass.
     */
    public boolean next () {
        if (checkPageContent()) {
            return super.next();
        } else {
            return false;
        }
    }


    public boolean isCancelEnabled() {
        return pageController.isCancelEnabled();
    }

    public boolean isBackEnabled() {
        return pageController.isBackEnabled();
    }

    public boolean isNextEnabled() {
        return pageController.isNextEnabled();
    }

    public boolean isFinishEnabled() {
        return pageController.isFinishEnabled();
    }

}
