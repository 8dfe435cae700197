package formula;

/**
 * Builds the hash of a formula from the parts of its tokens, so that equal formulas, which
 * compare their tokens alike, hash alike.
 */
public class HashBuilder {
    public void addHash(int value) {
        hash = hash * 31 + value;
    }

    public void addHash(short value) {
        addHash((int) value);
    }

    public int getHash() {
        return hash;
    }

    private int hash = 17;
}
