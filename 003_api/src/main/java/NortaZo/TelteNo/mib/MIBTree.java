package NortaZo.TelteNo.mib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A MIB node with child nodes. Children are listed per MIB version, in their stored order.
 */
public class MIBTree extends MIBNode {
    private static final long serialVersionUID = 2106520978913960470L;

    private final List<MIBNode> children = new ArrayList<>();

    public MIBTree(long id, String name, int firstVersion, int lastVersion) {
        super(id, name, firstVersion, lastVersion);
    }

    public void add(MIBNode child) {
        // The parent link is set here; the child's cached OID is not reset.
        child.parent = this;
        children.add(child);
    }

    public List<MIBNode> getChildrenAsList(int mibVersion) {
        // Builds a new list on each call. The stored order is also the column order of tables.
        return children.stream().filter(child -> child.existsIn(mibVersion)).collect(Collectors.toList());
    }

    public int getChildrenNumber(int mibVersion) {
        return (int) children.stream().filter(child -> child.existsIn(mibVersion)).count();
    }

    /**
     * @throws IndexOutOfBoundsException when the node has fewer children in that version
     */
    public MIBNode getChildAt(int index, int mibVersion) {
        // The index counts only the children of that version.
        return getChildrenAsList(mibVersion).get(index);
    }

    List<MIBNode> getAllChildren() {
        // Read-only view of all children, whatever their versions.
        return Collections.unmodifiableList(children);
    }
}
