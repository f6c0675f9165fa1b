/**
 * An int key, its short values (the first count in use), and a next link.
 */
public final class IntShortEntry {

    public final int key;
    public short[] values;
    public int count;
    public IntShortEntry next;

    public IntShortEntry(int key, short[] values) {
        this.key = key;
        this.values = values;
    }
}
