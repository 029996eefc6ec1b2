package com.telteno.fspms.status;

/**
 * Watches the changes of one status upload and then updates the host's revision when its status
 * changed, and its policy counter when its MIB versions changed (its policy has to be generated
 * anew). Subclasses do the updates.
 */
public abstract class HostRevisionAndPolicyCounterUpdater implements ChangedStatusCallback {

    private boolean statusChanged;
    private boolean mibVersionsChanged;

    /**
     * The OID and value are ignored: any reported change marks the status as changed.
     */
    @Override
    public void statusValueChanged(Integer oidId, String value) {
        statusChanged = true;
    }

    @Override
    public void someMibVersionsChanged() {
        mibVersionsChanged = true;
    }

    /**
     * The flags are never reset, so an instance serves a single upload; a second call repeats the
     * same updates.
     */
    public void updateIfNeeded(Long domainId) {
        if (statusChanged) {
            updateHostRevision(domainId);
        }
        // Both updates can run for one upload.
        if (mibVersionsChanged) {
            increasePolicyCounter(domainId);
        }
    }

    protected abstract void updateHostRevision(Long domainId);

    protected abstract void increasePolicyCounter(Long domainId);
}
