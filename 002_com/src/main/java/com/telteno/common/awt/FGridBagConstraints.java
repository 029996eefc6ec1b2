package com.telteno.common.awt;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Grid bag constraints built in one call, with typed anchor and fill values.
 */
public class FGridBagConstraints extends GridBagConstraints {

    private static final long serialVersionUID = 3719447254370311539L;

    public enum Anchor {
        GB_CENTER(GridBagConstraints.CENTER),
        GB_NORTH(GridBagConstraints.NORTH),
        GB_NORTHWEST(GridBagConstraints.NORTHWEST),
        GB_WEST(GridBagConstraints.WEST);

        private final int value;

        Anchor(int value) {
            this.value = value;
        }
    }

    public enum Fill {
        GB_NONE(GridBagConstraints.NONE),
        GB_HORIZONTAL(GridBagConstraints.HORIZONTAL),
        GB_BOTH(GridBagConstraints.BOTH);

        private final int value;

        Fill(int value) {
            this.value = value;
        }
    }

    /**
     * The last four values are the top, left, bottom and right insets in pixels.
     */
    public FGridBagConstraints(int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty,
                               Anchor anchor, Fill fill, int top, int left, int bottom, int right) {
        // No internal padding: ipadx and ipady are 0.
        super(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor.value, fill.value,
                new Insets(top, left, bottom, right), 0, 0);
    }
}
