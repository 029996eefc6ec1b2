package NortaZo.TelteNo.mib;

/**
 * Callbacks of MIB.accept for the nodes of one MIB version; all of them do nothing by default.
 */
public interface MibVisitor {
    /**
     * Implementors override only the callbacks they need.
     */
    default void visitTrapNode(MIBTrap trapNode, int mibVersion) {
    }

    default void visitTableNode(MIBTable tableNode, int mibVersion) {
    }
}
