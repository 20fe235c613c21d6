package unnamed;

/**
 * Adds up the number of bytes the nodes it visits take when written.
 */
public final class ValueVisitor {
    public int size;

    public ValueVisitor() {
        size = 0;
    }

    /**
     * Count an item header: the data type byte, the type id and,
     * for elements, binary data and strings, the int length.
     */
    public final void writeHeader(byte dataType, int idBytes) {
        size += 1 + idBytes;
        // These three types add a 4-byte length, so with 2 id bytes the header counts 1 + 2 + 4 =
        // 7.
        if (dataType == 90 || dataType == 88 || dataType == 87) {
            size += 4;
        }
    }
}
