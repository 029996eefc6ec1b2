package com.telteno.psp.service.su;

import java.io.IOException;
import java.util.List;

/**
 * Updates the databases of several SDK versions in turn; a failing one does not stop the others,
 * and the first failure is rethrown at the end.
 */
public class MultiSdkDbUpdater implements XmlDbUpdater {
    private final List<? extends XmlDbUpdater> updaters;

    public MultiSdkDbUpdater(List<? extends XmlDbUpdater> updaters) {
        // List.copyOf rejects null updaters and fixes the list, so later changes by the caller
        // have no effect.
        this.updaters = List.copyOf(updaters);
    }

    @Override
    public void update() throws IOException {
        IOException failure = null;
        // Only IOExceptions are collected; any other exception stops the remaining updaters.
        for (XmlDbUpdater updater : updaters) {
            try {
                updater.update();
            } catch (IOException e) {
                if (failure == null) {
                    failure = e;
                } else {
                    // Later failures are attached to the first one, so none of them is lost.
                    failure.addSuppressed(e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
