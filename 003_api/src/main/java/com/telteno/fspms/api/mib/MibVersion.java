/*
 * Records one product subtree as a tree of elements, built from balanced MibsVisitor calls made on
 * a Builder and replayed to other visitors through accept in the same order and nesting. The
 * constructor indexes every recorded node by OID into oidToNode, so getNode is a single map
 * lookup. filter builds a pruned tree and passes it through the same private constructor, so the
 * copy gets an index of only the kept nodes. The Builder keeps a stack of open elements: each
 * enter call attaches the new element to the innermost open one (or to the top level) and pushes
 * it, and each leave call pops it and checks that it matches. build refuses to finish while any
 * element is still open.
 */
package com.telteno.fspms.api.mib;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The product subtree of one MIB version, recorded as the visitor calls that built it and replayed
 * to other visitors in the same order.
 */
public final class MibVersion {

    /**
     * Top-level elements in recorded order; nested elements hang off their parent's children.
     */
    private final List<Element> elements;
    /**
     * Filled once by the constructor; if two elements share an OID, the later one in tree order
     * wins because put overwrites.
     */
    private final Map<String, MibNode> oidToNode = new HashMap<>();

    private MibVersion(List<Element> elements) {
        this.elements = elements;
        // Indexing here means every instance, including those made by filter, has an index that
        // matches its own elements.
        elements.forEach(element -> element.index(oidToNode));
    }

    void accept(MibsVisitor visitor) {
        // Each element replays its own enter, children and leave calls, so the visitor sees the
        // same nesting the builder received.
        elements.forEach(element -> element.accept(visitor));
    }

    MibNode getNode(String oid) {
        return oidToNode.get(oid);
    }

    boolean isEmpty() {
        return elements.isEmpty();
    }

    /**
     * Keeps the settings and tables whose OID passes the filter, with the branches above them;
     * branches left empty are dropped.
     */
    MibVersion filter(Predicate<String> oidFilter) {
        List<Element> filtered = new ArrayList<>();
        for (Element element : elements) {
            // Null means nothing under this element passed the filter, so it is left out of the
            // copy.
            Element kept = element.filter(oidFilter);
            if (kept != null) {
                filtered.add(kept);
            }
        }
        // A new instance with its own index; the list of this version is not changed, though kept
        // setting and table elements are shared with it.
        return new MibVersion(filtered);
    }

    private enum Kind { ADMIN_POLICIES, SUBTREE, SETTING, TABLE, COLUMN }

    /**
     * One recorded leaf call, or an enter/leave pair together with the calls recorded between
     * them.
     */
    private static final class Element {
        final Kind kind;
        final MibNode node;
        /**
         * Filled by Builder.add while this element is open, and by filter for the copies it makes.
         */
        final List<Element> children = new ArrayList<>();

        Element(Kind kind, MibNode node) {
            this.kind = kind;
            this.node = node;
        }

        void accept(MibsVisitor visitor) {
            // The casts hold because the Builder pairs each kind only with the node class of the
            // matching visitor call.
            switch (kind) {
                case ADMIN_POLICIES:
                    visitor.enterAdminPolicies((SubtreeMibNode) node);
                    children.forEach(child -> child.accept(visitor));
                    visitor.leaveAdminPolicies((SubtreeMibNode) node);
                    break;
                case SUBTREE:
                    visitor.enterSubtree((SubtreeMibNode) node);
                    children.forEach(child -> child.accept(visitor));
                    visitor.leaveSubtree((SubtreeMibNode) node);
                    break;
                case SETTING:
                    visitor.visitSetting((SettingMibNode) node);
                    break;
                case TABLE:
                    visitor.enterTable((TableMibNode) node);
                    children.forEach(child -> child.accept(visitor));
                    visitor.leaveTable((TableMibNode) node);
                    break;
                case COLUMN:
                    visitor.visitColumn((ColumnMibNode) node);
                    break;
            }
        }

        void index(Map<String, MibNode> oidToNode) {
            // The admin policies wrapper holds the same node as the subtree inside it
            if (kind != Kind.ADMIN_POLICIES) {
                oidToNode.put(node.getOid(), node);
            }
            children.forEach(child -> child.index(oidToNode));
        }

        Element filter(Predicate<String> oidFilter) {
            // Settings and tables are the leaves of filtering, so a table is kept or dropped
            // whole, together with all its columns.
            if (kind == Kind.SETTING || kind == Kind.TABLE) {
                return oidFilter.test(node.getOid()) ? this : null;
            }
            // For example, a subtree holding settings A and B where only B passes becomes a copy
            // holding just B; if neither passes, null is returned and the parent drops this branch
            // in turn.
            Element filtered = new Element(kind, node);
            for (Element child : children) {
                Element kept = child.filter(oidFilter);
                if (kept != null) {
                    filtered.children.add(kept);
                }
            }
            return filtered.children.isEmpty() ? null : filtered;
        }
    }

    /**
     * Records visitor calls; enter and leave calls must be balanced.
     */
    public static final class Builder implements MibsVisitor {
        private final List<Element> elements = new ArrayList<>();
        /**
         * Elements entered but not yet left; the top of the stack is the innermost one.
         */
        private final Deque<Element> openElements = new ArrayDeque<>();

        private Builder() {
        }

        public static Builder mibVersion() {
            return new Builder();
        }

        @Override
        public void enterAdminPolicies(SubtreeMibNode adminPolicies) {
            open(new Element(Kind.ADMIN_POLICIES, adminPolicies));
        }

        @Override
        public void leaveAdminPolicies(SubtreeMibNode adminPolicies) {
            close(Kind.ADMIN_POLICIES, adminPolicies);
        }

        @Override
        public void enterSubtree(SubtreeMibNode node) {
            open(new Element(Kind.SUBTREE, node));
        }

        @Override
        public void leaveSubtree(SubtreeMibNode node) {
            close(Kind.SUBTREE, node);
        }

        @Override
        public void visitSetting(SettingMibNode node) {
            add(new Element(Kind.SETTING, node));
        }

        @Override
        public void enterTable(TableMibNode node) {
            open(new Element(Kind.TABLE, node));
        }

        @Override
        public void visitColumn(ColumnMibNode node) {
            add(new Element(Kind.COLUMN, node));
        }

        @Override
        public void leaveTable(TableMibNode node) {
            close(Kind.TABLE, node);
        }

        public MibVersion build() {
            if (!openElements.isEmpty()) {
                throw new IllegalStateException("Unbalanced MIB version: " + openElements.peek().node + " is not left");
            }
            // The top-level list is copied, so calls made on this builder after build do not
            // change the returned version.
            return new MibVersion(Collections.unmodifiableList(new ArrayList<>(elements)));
        }

        private void add(Element element) {
            // With nothing open, the element is a top-level one.
            if (openElements.isEmpty()) {
                elements.add(element);
            } else {
                openElements.peek().children.add(element);
            }
        }

        private void open(Element element) {
            // Adding before pushing makes the element a child of the enclosing element rather than
            // of itself.
            add(element);
            openElements.push(element);
        }

        private void close(Kind kind, MibNode node) {
            // poll returns null on an empty stack, which covers a leave with no matching enter;
            // the node check is by identity, so a leave must pass the same instance that was
            // entered, not merely an equal one.
            Element element = openElements.poll();
            if (element == null || element.kind != kind || element.node != node) {
                throw new IllegalStateException("Unbalanced MIB version: leaving " + node);
            }
        }
    }
}
