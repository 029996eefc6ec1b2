package com.telteno.common.awt;

import java.awt.Point;
import java.net.URI;
import java.util.EventListener;

/**
 * Told when the user clicks a link shown in a component.
 */
public interface HyperlinkActivationListener extends EventListener {

    /**
     * @param point where the click happened, in the coordinates of the component showing the link
     */
    void hyperlinkActivated(URI uri, Point point);
}
