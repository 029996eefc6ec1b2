package NortaZo.TelteNo.mib;

import java.util.List;

/**
 * The row entry of a table; its children are the column leaves.
 */
public class MIBTableEntry extends MIBTree {
    private static final long serialVersionUID = 3094658932436318842L;

    public MIBTableEntry(long id, String name, int firstVersion, int lastVersion) {
        super(id, name, firstVersion, lastVersion);
    }

    /**
     * Position of the column with the given id among the columns of that version, -1 if absent.
     */
    public int indexOf(int columnId, int mibVersion) {
        List<MIBNode> columns = getChildrenAsList(mibVersion);
        for (int i = 0; i < columns.size(); i++) {
            // Positions count only the columns of that version, so one column can have different
            // positions in different versions.
            if (columns.get(i).getId() == columnId) {
                return i;
            }
        }
        return -1;
    }
}
