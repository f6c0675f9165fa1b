public final class HashEntry {

    public final int symbol;
    public short[] codes;
    public short codeLength;
    public HashEntry next;

    public HashEntry(int symbol, short[] codes) {
        this.symbol = symbol;
        this.codes = codes;
    }
}
