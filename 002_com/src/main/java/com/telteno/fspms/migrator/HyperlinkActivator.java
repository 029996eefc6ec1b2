/*
 * Callback that activates the hyperlink shown by the given component.
 */
package com.telteno.fspms.migrator;

import java.awt.Component;

public interface HyperlinkActivator {

    void activate(Component hyperlinkComponent);

}
