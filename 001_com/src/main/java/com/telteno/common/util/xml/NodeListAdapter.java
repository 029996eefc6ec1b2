/*
 * Shows a DOM NodeList as a read-only List; size and get ask the NodeList on every call, and
 * AbstractList adds iteration and rejects changes.
 */
package com.telteno.common.util.xml;

import java.util.AbstractList;
import java.util.RandomAccess;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A DOM NodeList as a read-only java.util.List.
 */
public class NodeListAdapter extends AbstractList<Node> implements RandomAccess {

    private final NodeList nodeList;

    public NodeListAdapter(NodeList nodeList) {
        this.nodeList = nodeList;
    }

    @Override
    public Node get(int index) {
        // NodeList.item returns null out of range; this check throws instead, as List requires.
        if (index < 0 || index >= nodeList.getLength()) {
            throw new IndexOutOfBoundsException("Index " + index + " out of bounds");
        }
        return nodeList.item(index);
    }

    @Override
    public int size() {
        return nodeList.getLength();
    }
}
