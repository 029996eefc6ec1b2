/*
 * Lays out a help label above a control panel in a grid bag; callers add their widgets to
 * getControlPanel and set the text through setHelpText. When indentLeft is true, both parts are
 * shifted right by a left inset of 20.
 */
package com.telteno.fspms.migrator.ui;

import com.telteno.common.awt.FGridBagConstraints;
import com.telteno.common.awt.FGridBagLayout;
import com.telteno.common.awt.FPanel;
import com.telteno.common.awt.MultiLineLabel;

public class WizardPagePanel extends FPanel {
	
    final FPanel controlPanel = new FPanel();
    final MultiLineLabel helpLabel = new MultiLineLabel(0.35, 0.5);    
	
	public WizardPagePanel(boolean indentLeft) {
		super(new FGridBagLayout());
        final int left = indentLeft ? 20 : 0;
        this.add(helpLabel, FGridBagLayout.getSharedConstraints(1, 0, 2, 1, 1.0, 0.0, FGridBagConstraints.Anchor.GB_NORTH, FGridBagConstraints.Fill.GB_BOTH, 0, left, 0, 0));
        // The top inset of 10 separates the controls from the help text; only this cell has a
        // vertical weight (1.0), so it takes the extra height.
        this.add(controlPanel, FGridBagLayout.getSharedConstraints(1, 1, 1, 1, 1.0, 1.0, FGridBagConstraints.Anchor.GB_CENTER, FGridBagConstraints.Fill.GB_BOTH, 10, left, 0, 0));
        // Gets its own grid bag layout so callers can add widgets with grid bag constraints, as
        // ProgressPage does.
        controlPanel.setLayout(new FGridBagLayout());
	}	

	public void setHelpText(String value){
		 helpLabel.setText(value);		
	}
	
	public FPanel getControlPanel(){
		return controlPanel;
	}
}
