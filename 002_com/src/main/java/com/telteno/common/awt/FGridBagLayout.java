package com.telteno.common.awt;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

public class FGridBagLayout extends GridBagLayout {

    private static final long serialVersionUID = -2620569606745458094L;

    /**
     * Returns constraints for one add call. The layout copies constraints when a component is
     * added, so the returned object is not kept by it.
     */
    public static GridBagConstraints getSharedConstraints(int gridx, int gridy, int gridwidth, int gridheight,
                                                          double weightx, double weighty,
                                                          FGridBagConstraints.Anchor anchor,
                                                          FGridBagConstraints.Fill fill,
                                                          int top, int left, int bottom, int right) {
        // A new object is returned on every call, so a caller may change it without affecting
        // components already added.
        return new FGridBagConstraints(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill,
                top, left, bottom, right);
    }
}
