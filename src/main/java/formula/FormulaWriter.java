package formula;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Writes a compiled formula's tokens in the file format: biff8 for the current format, else the
 * older one. Jumps to later tokens are written as placeholders and filled in by finish.
 */
public class FormulaWriter {
    public FormulaWriter(boolean biff8) {
        this.biff8 = biff8;
    }

    /**
     * Writes the chain of tokens from first on and returns the bytes.
     */
    public byte[] write(Token first) {
        for (Token t = first; t != null; t = t.m_next) {
            positions.put(t, out.size());
            t.write(this);
        }
        return finish();
    }

    public void putByte(int value) {
        out.write(value & 0xFF);
    }

    public void putShort(int value) {
        putByte(value);
        putByte(value >> 8);
    }

    public void writeId(short id) {
        putByte(id);
    }

    /**
     * Writes the distance to target's start as two bytes, counted from the end of the two bytes
     * and corrected by delta. The distance is filled in by finish, once target is written.
     */
    public void writeToken(Token target, int delta) {
        jumps.add(new int[]{out.size(), delta});
        jumpTargets.add(target);
        putShort(0);
    }

    /**
     * Writes a cell reference. A reference past the format's last row or column keeps its place,
     * and the token id idOffset bytes back becomes errorId, with the id's class bits kept.
     */
    public void writeRef(int row, int col, boolean rowRelative, boolean colRelative, int idOffset, short errorId) {
        int maxRow = biff8 ? 0xFFFF : 0x3FFF;
        int maxCol = 0xFF;
        if (row > maxRow || col > maxCol) {
            byte[] bytes = out.toByteArray();
            int at = bytes.length + idOffset;
            bytes[at] = (byte) ((bytes[at] & 0x60) | (errorId & 0x1F));
            out.reset();
            out.write(bytes, 0, bytes.length);
            row = 0;
            col = 0;
        }
        if (biff8) {
            putShort(row);
            putShort(col | (colRelative ? 0x4000 : 0) | (rowRelative ? 0x8000 : 0));
        } else {
            putShort(row | (colRelative ? 0x4000 : 0) | (rowRelative ? 0x8000 : 0));
            putByte(col);
        }
    }

    public byte[] finish() {
        byte[] bytes = out.toByteArray();
        for (int i = 0; i < jumps.size(); i++) {
            int at = jumps.get(i)[0];
            Integer target = positions.get(jumpTargets.get(i));
            int distance = (target != null ? target : bytes.length) - (at + 2) + jumps.get(i)[1];
            bytes[at] = (byte) distance;
            bytes[at + 1] = (byte) (distance >> 8);
        }
        return bytes;
    }

    public final boolean biff8;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final IdentityHashMap<Token, Integer> positions = new IdentityHashMap<>();
    private final List<int[]> jumps = new ArrayList<>();
    private final List<Token> jumpTargets = new ArrayList<>();
}
