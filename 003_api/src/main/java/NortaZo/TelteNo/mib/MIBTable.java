package NortaZo.TelteNo.mib;

import java.util.Arrays;
import java.util.List;

/**
 * A table node. Its child is the row entry, whose children are the column leaves; index columns
 * are identified by column id.
 */
public class MIBTable extends MIBTree {
    private static final long serialVersionUID = -5398221683063839224L;

    private final long[] indexes;
    private final String[][] defaultRows;
    private final boolean lockedOnClientByDefault;

    public MIBTable(long id, String name, int firstVersion, int lastVersion, long[] indexes,
                    String[][] defaultRows, boolean lockedOnClientByDefault) {
        super(id, name, firstVersion, lastVersion);
        // Copied here and again in getIndexes, so no caller shares the stored ids. defaultRows are
        // instead copied row by row when read.
        this.indexes = indexes.clone();
        this.defaultRows = defaultRows;
        this.lockedOnClientByDefault = lockedOnClientByDefault;
    }

    public MIBTableEntry getEntry(int mibVersion) {
        for (MIBNode child : getChildrenAsList(mibVersion)) {
            if (child instanceof MIBTableEntry) {
                return (MIBTableEntry) child;
            }
        }
        return null;
    }

    /**
     * Ids of the index columns.
     */
    public long[] getIndexes() {
        return indexes.clone();
    }

    /**
     * Positions of the index columns among the columns of that version.
     */
    public int[] getIndexColumns(int mibVersion) {
        MIBTableEntry entry = getEntry(mibVersion);
        // Needs a row entry in that version. The ids are narrowed to int for indexOf, and an index
        // column missing in that version gives -1.
        return Arrays.stream(indexes).mapToInt(id -> entry.indexOf((int) id, mibVersion)).toArray();
    }

    public int getColumnCount(int mibVersion) {
        // Needs a row entry in that version; getEntry gives null otherwise.
        return getEntry(mibVersion).getChildrenNumber(mibVersion);
    }

    /**
     * The column at the given position, or null when the table has no such column in that version.
     */
    public MIBLeaf getColumnNode(int index, int mibVersion) {
        List<MIBNode> columns = getEntry(mibVersion).getChildrenAsList(mibVersion);
        // Every column is cast to MIBLeaf. An index outside 0..size-1 gives null instead of
        // throwing.
        return index >= 0 && index < columns.size() ? (MIBLeaf) columns.get(index) : null;
    }

    /**
     * The default value of each column, used to fill the fields of a new row.
     */
    public String[] getRowDefaults(int mibVersion) {
        // One element per column of that version, in column order. A column without a default
        // contributes "".
        return getEntry(mibVersion).getChildrenAsList(mibVersion).stream()
                .map(column -> ((MIBLeaf) column).getDefaultValue())
                .toArray(String[]::new);
    }

    /**
     * The rows the table holds by default, or null when it has none.
     */
    public String[][] getDefaultRowValues(int mibVersion) {
        if (defaultRows == null) {
            return null;
        }
        // Each row is cloned so callers cannot change the stored default rows.
        return Arrays.stream(defaultRows).map(String[]::clone).toArray(String[][]::new);
    }

    public boolean isLockedOnClientByDefault() {
        return lockedOnClientByDefault;
    }
}
