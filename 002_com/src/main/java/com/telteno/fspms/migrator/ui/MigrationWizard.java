/*
 * Two-page wizard frame: a key page collects the key pair and a progress page shows the migration.
 * start centers and shows the frame and, when modal, blocks the caller until endRunning is called
 * from finish or cancel. Finish on the key page submits the migration to the executor with the
 * progress page as observer. The PageController methods derive button states from the current page
 * and the progress page's state, and canClose and cancel rely on the same flags.
 */
package com.telteno.fspms.migrator.ui;

import com.telteno.common.awt.CommonStrings;
import com.telteno.common.awt.FancyWizardFrame;
import com.telteno.common.awt.UiResourceUtils;
import com.telteno.common.awt.WizardPage;
import com.telteno.common.lang.ThreadUtils;
import com.telteno.common.style.Style;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.migrator.CommDirData;
import com.telteno.fspms.migrator.Migrator;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

public final class MigrationWizard extends FancyWizardFrame implements PageController {
    private final KeysPage keysPage;
    private final ProgressPage progressPage;
    /**
     * Set by start before the frame is shown; used by the migration task and by cancel.
     */
    private Migrator migrator;
    private final ExecutorService executor;

    public void setMigrator(Migrator migrator) {
        this.migrator = migrator;
    }

    /**
     * Set on the executor thread when migration begins and cleared by cancel; it decides whether
     * cancel stops a migration or closes the wizard.
     */
    private boolean migrationStarted = false;
    private final List<WizardPageBase> pages;
    /**
     * True while a modal start call is blocked; endRunning clears it and notifies the waiting
     * thread.
     */
    private volatile boolean isRunning;
    private boolean isModal;

    /**
     * Once a running migration is cancelled, the Cancel button stays disabled.
     */
    private boolean isCanceled = false;

    MigrationWizard(ExecutorService executor) {
        super(ResourceUtils.getResourceString("title"), false);
        setPreferredSize(new Dimension(640, 640));
        setIconImages(Style.COMPANY_ICONS);

        setProductLogo(ResourceUtils.getResourceIcon(ResourceUtils.getResourceString("productLogo")));
        setFinishButtonName(ResourceUtils.getResourceString("start"), UiResourceUtils.getMnemonicFromResources("startButtonMnemonic"));


        this.executor = executor;
        keysPage = new KeysPage(this);
        progressPage = new ProgressPage(this);
        // Order matters: the button rules treat the last page as the progress page and the
        // second-to-last page as the keys page.
        pages = Arrays.asList(new WizardPageBase[]{keysPage, progressPage});

        for (int i = 0; i < pages.size(); i++) {
            addPage(pages.get(i), "page" + i); // no icons
        }
        isRunning = false;
        isModal = true;
    }

    public void start(final Migrator migrator, CommDirData commDirData) {
        this.setMigrator(migrator);
        keysPage.setCommDirData(commDirData);

        start();

        Dimension scr = getToolkit().getScreenSize();
        Rectangle me = this.getBounds();
        int x = me.x;
        int y = me.y;
        Dimension ss = this.getToolkit().getScreenSize();
        // Centers the frame; for example, a 640 by 640 frame on a 1920 by 1080 screen lands at
        // 640, 220.
        x = (ss.width - me.width) / 2;
        y = (ss.height - me.height) / 2;
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (x + me.width > scr.width) {
            x = scr.width - me.width;
        }
        if (y + me.height > scr.height) {
            y = scr.height - me.height;
        }
        this.setLocation(x, y);

        setVisible(true);
        this.toFront();

        // When modal, the calling thread blocks here on this frame's monitor until endRunning
        // clears isRunning; the loop re-checks the flag after every wake-up.
        if (this.isModal()) {
            synchronized(this) {
                isRunning = true;
                while (isRunning) {
                    ThreadUtils.waitWithoutInterruption(this);
                }
            }
        }
    }

    public void setDefaultFocus() {
        keysPage.setDefaultFocus();
    }

    @Override
    public boolean canClose() {
        // On the progress page, closing is allowed once Finish is enabled (migration done) and
        // refused while Cancel is disabled; the keys page may always close.
        if (isLastPage()) {
            if(isFinishEnabled()) { // that is after migration is finished - allow to close
                return true;
            }
            if (!isCancelEnabled()) {
                return false;
            }
        } else if (getCurrentPage() == keysPage) {
            return true;
        }
        return super.canClose();
    }

    @Override
    public void cancel() {
        // Three cases: after completion, cancel closes the wizard; during migration, it requests
        // cancellation and stays open, with a second press handled by the progress page's
        // close-when-done; before migration, it closes normally.
        if (progressPage.isProgressFinished()) {
            finish();
            endRunning();
        } else if (migrationStarted) {
            isCanceled = true;
            progressPage.setCloseWhenDone(); // Migration was started, if user hits cancel again, just hide the Dialog
            migrationStarted = false;
            updateState();
            migrator.cancel();
            // shutdown stops the executor from accepting new tasks.
            executor.shutdown();
        } else {
            super.cancel();
            endRunning();
        }
    }

    /**
     * Wakes the thread blocked in a modal start.
     */
    private void endRunning() {
        synchronized (this) {
            isRunning = false;
            notifyAll();
        }
    }


    @Override
    public void finish() {
        if(isLastPage()) {
            super.finish();
            endRunning();
        } else if(next()) { // just move to the next page
            setFinishButtonName(CommonStrings.CLOSE, CommonStrings.CLOSE_MNEMONIC);
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // Set on the executor thread, so cancel sees true only once this task has
                    // begun.
                    migrationStarted = true;
                    migrator.migrate(keysPage.getKeyPair(), progressPage);
                }
            });
        }
    }

    @Override
    public boolean isCancelEnabled() {
        // On the progress page, Cancel is off after a cancel request or after completion;
        // otherwise the progress page decides whether the current task can be cancelled.
        if (isLastPage()) {
            if (isCanceled) {
                return false;
            }
            if (progressPage.isProgressFinished()) {
                return false;
            }
            return progressPage.isTaskCanBeCanceled();
        } else {
            return true;
        }
    }

    @Override
    public boolean isBackEnabled() {
        return !isLastPage();
    }

    @Override
    public boolean isNextEnabled() {
        // Next is enabled only on pages before the second-to-last. With the two pages here, the
        // keys page is pages.get(0), the second-to-last, so Next is never enabled and navigation
        // goes through Finish.
        int pageCount = pages.size();
        if (pageCount > 0) {
            if (isLastPage()) {
                return false;
            } else {
                WizardPage currentPage = getCurrentPage();
                if (pageCount > 1 && currentPage != pages.get(pageCount - 2)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isFinishEnabled() {
        // Finish serves as Start on the keys page, and as Close on the progress page once its
        // progress has finished.
        int pageCount = pages.size();
        if (pageCount > 0) {
            if (isLastPage()) {
                return pages.get(pageCount - 1).isProgressFinished();
            } else {
                WizardPage currentPage = getCurrentPage();
                if (pageCount > 1 && currentPage == pages.get(pageCount - 2)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isModal() {
        return isModal;
    }

    /**
     * Takes effect only if called before start, which checks it to decide whether to block.
     */
    public void setModal(boolean modal) {
        isModal = modal;
    }
}
