/*
 * Grid layout set up in one call with row and column counts and the pixel gaps between cells.
 */
package com.telteno.common.awt;

import java.awt.GridLayout;

public class FGridLayout extends GridLayout {

    private static final long serialVersionUID = 5101744516203400722L;

    public FGridLayout(int rows, int columns, int horizontalGap, int verticalGap) {
        super(rows, columns, horizontalGap, verticalGap);
    }
}
