package NortaZo.util;

import java.util.Hashtable;

/**
 * Hashtable with typed keys and values, used in stored administrator data.
 */
public class SimpleHashtable<K, V> extends Hashtable<K, V> {
    private static final long serialVersionUID = 4412367062418870337L;
}
