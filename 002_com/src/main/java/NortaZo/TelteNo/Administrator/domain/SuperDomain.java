package NortaZo.TelteNo.Administrator.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class represents one domain or super domain
 */
public final class SuperDomain
    extends Domain
{
    /**
     * This indicates the mode of domain properties.
     */
    public boolean autoupdateProperties = false;

    /**
     * Child IDs, written separately after the default fields.
     */
    public transient String[] childIDs = new String[0];

    public SuperDomain(String name, long id)
    {
        super(name, id);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // read the default fields first, then the child IDs
        in.defaultReadObject();
        // Must mirror writeObject: the default fields first, then the array. Swapping the order
        // corrupts the stream.
        this.childIDs = (String[])in.readObject();
    }
    private void writeObject(ObjectOutputStream out) throws IOException {
        // childIDs is transient, so it is written here explicitly after the defaults. readObject
        // reads it back in the same order.
        out.defaultWriteObject();
        out.writeObject(this.childIDs);
    }

    @Override
    public String toString()
    {
        return name;
    }

    /**
     * Changing this value breaks reading of stored domain trees.
     */
    private static final long serialVersionUID = -2136504812381232490L;
}
