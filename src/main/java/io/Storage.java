/*
 * Reads a whole compound file into memory and keeps each stream's bytes in a map keyed by its
 * path, or builds such a file from streams put into that map. Reading goes open, then parse, which
 * takes the header, the FAT, the directory and the mini stream, then walk, which fills the map
 * through readChain and readMiniChain. Writing goes putStream or createStream, then release, which
 * lays the file out in toBytes with appendChain and writeEntry and sends it to the sink. Lookups
 * ignore case but keep the stored spelling of a name. A storage that was read has no sink, so
 * release writes nothing for it.
 */
package io;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stream.DataSink;
import stream.DataSource;

/**
 * A compound file: named streams in sectors, as the binary workbook and the encrypted package
 * are held. One opened to read holds every stream of its root storage (and of sub storages,
 * named "storage/stream"); one created to write collects the streams and writes the file, with
 * 512-byte sectors and a mini stream for the small ones, on release.
 */
public class Storage
{
    /**
     * The eight bytes that open every compound file; hasSignature compares a prefix of them.
     */
    static final byte[] SIGNATURE = {(byte)0xD0, (byte)0xCF, 0x11, (byte)0xE0, (byte)0xA1, (byte)0xB1, 0x1A, (byte)0xE1};

    /**
     * Link values stored in the FAT and mini FAT; NOSTREAM marks an absent sibling or child in a
     * directory entry.
     */
    private static final int FREESECT = -1;
    private static final int ENDOFCHAIN = -2;
    private static final int FATSECT = -3;
    private static final int NOSTREAM = -1;
    /**
     * When writing, streams shorter than this go into the mini stream, and the same value is saved
     * in the header.
     */
    private static final int MINI_CUTOFF = 4096;

    private Storage(final DataSink target)
    {
        this.target = target;
    }

    /** Reads a compound file from the source. */
    public static Storage open(final DataSource source) throws IOException
    {
        // Reading starts from offset 0 wherever the source was left, and stops when read returns
        // zero or less.
        source.seek(0);
        final ByteArrayOutputStream all = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        int n;
        while ((n = source.read(buf, 0, buf.length)) > 0) {
            all.write(buf, 0, n);
        }
        // A null sink marks this storage as read, so release leaves it alone.
        final Storage storage = new Storage(null);
        storage.parse(all.toByteArray());
        return storage;
    }

    /** A new, empty compound file that is written to the sink on release. */
    public static Storage create(final DataSink target)
    {
        return new Storage(target);
    }

    public static boolean hasSignature(final byte[] head, final int length)
    {
        // Only min(length, 8) bytes are compared, so a head of six or seven bytes that matches the
        // start of the signature counts.
        if (head == null || length < 6 || head.length < length) {
            return false;
        }
        for (int i = 0; i < Math.min(length, SIGNATURE.length); i++) {
            if (head[i] != SIGNATURE[i]) {
                return false;
            }
        }
        return true;
    }

    private void parse(final byte[] file) throws IOException
    {
        // Parsing needs the full signature and at least one 512-byte header.
        if (!hasSignature(file, 8) || file.length < 512) {
            throw new IOException("Not a compound file");
        }
        final ByteBuffer h = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        // The header stores sizes as powers of two: a shift of 9 gives 512-byte sectors, and a
        // mini shift of 6 gives 64-byte blocks.
        final int sectorSize = 1 << h.getShort(0x1E);
        final int miniSize = 1 << h.getShort(0x20);
        final int firstDir = h.getInt(0x30);
        final int cutoff = h.getInt(0x38);
        final int firstMiniFat = h.getInt(0x3C);
        final int firstDifat = h.getInt(0x44);
        final int difatCount = h.getInt(0x48);

        // the sector numbers of the FAT: 109 in the header, the rest in DIFAT sectors
        final List fatSectors = new ArrayList();
        // The header holds 109 FAT sector numbers at 0x4C, and negative ones (free) are skipped.
        for (int i = 0; i < 109; i++) {
            final int s = h.getInt(0x4C + i * 4);
            if (s >= 0) {
                fatSectors.add(Integer.valueOf(s));
            }
        }
        int difat = firstDifat;
        for (int k = 0; k < difatCount && difat >= 0; k++) {
            // Sector s begins at (s + 1) * sectorSize because the header fills the first slot;
            // with 512-byte sectors, sector 0 starts at 512.
            final int base = (difat + 1) * sectorSize;
            // The last int of each DIFAT sector links to the next one, so a 512-byte sector holds
            // 127 entries.
            for (int i = 0; i < sectorSize / 4 - 1; i++) {
                final int s = h.getInt(base + i * 4);
                if (s >= 0) {
                    fatSectors.add(Integer.valueOf(s));
                }
            }
            difat = h.getInt(base + sectorSize - 4);
        }
        final int perSector = sectorSize / 4;
        final int[] fat = new int[fatSectors.size() * perSector];
        for (int i = 0; i < fatSectors.size(); i++) {
            final int base = (((Integer)fatSectors.get(i)).intValue() + 1) * sectorSize;
            for (int j = 0; j < perSector; j++) {
                // FAT entries that lie past the end of a short file read as free rather than
                // throwing here.
                fat[i * perSector + j] = base + j * 4 + 4 <= file.length ? h.getInt(base + j * 4) : FREESECT;
            }
        }

        // A size of -1 follows the chain to its end, as the directory and mini FAT have no stored
        // length.
        final byte[] dir = readChain(file, fat, firstDir, sectorSize, -1);
        final ByteBuffer d = ByteBuffer.wrap(dir).order(ByteOrder.LITTLE_ENDIAN);
        // Each directory entry is 128 bytes.
        final int entries = dir.length / 128;
        final byte[] miniFatBytes = firstMiniFat >= 0 ? readChain(file, fat, firstMiniFat, sectorSize, -1) : new byte[0];
        final ByteBuffer mf = ByteBuffer.wrap(miniFatBytes).order(ByteOrder.LITTLE_ENDIAN);
        final int[] miniFat = new int[miniFatBytes.length / 4];
        for (int i = 0; i < miniFat.length; i++) {
            miniFat[i] = mf.getInt(i * 4);
        }
        // Entry 0 is the root, and its start and size locate the mini stream in regular sectors.
        final byte[] miniStream = entries > 0
            ? readChain(file, fat, d.getInt(0x74), sectorSize, (int)d.getLong(0x78)) : new byte[0];
        if (entries > 0) {
            // The root's child link at 0x4C is the top of the tree of top-level entries.
            walk(file, fat, miniFat, miniStream, d, entries, d.getInt(0x4C), "", sectorSize, miniSize, cutoff);
        }
    }

    /** Visits the red-black tree of a storage's children by their left and right links. */
    private void walk(final byte[] file, final int[] fat, final int[] miniFat, final byte[] miniStream,
                      final ByteBuffer d, final int entries, final int id, final String prefix,
                      final int sectorSize, final int miniSize, final int cutoff) throws IOException
    {
        // A negative link ends a branch, and ids outside the directory are ignored.
        if (id < 0 || id >= entries) {
            return;
        }
        final int base = id * 128;
        final int nameLength = d.getShort(base + 0x40) & 0xffff;
        // The stored name length counts bytes including the two-byte terminator, so 10 gives
        // "Book" in 8 bytes.
        final String name = new String(d.array(), base, Math.max(0, nameLength - 2), StandardCharsets.UTF_16LE);
        final int type = d.get(base + 0x42);
        // Left subtree, then the entry, then the right subtree, so names go into the map in tree
        // order.
        walk(file, fat, miniFat, miniStream, d, entries, d.getInt(base + 0x44), prefix, sectorSize, miniSize, cutoff);
        // Type 2 is a stream and type 1 a storage; other types add nothing but their siblings are
        // still visited.
        if (type == 2) {
            final int start = d.getInt(base + 0x74);
            // The size is read as unsigned 32 bits, and streams below the header's cutoff come
            // from the mini stream.
            final long size = d.getInt(base + 0x78) & 0xffffffffL;
            final byte[] data = size < cutoff
                ? readMiniChain(miniStream, miniFat, start, miniSize, (int)size)
                : readChain(file, fat, start, sectorSize, (int)size);
            // A later entry with the same path replaces an earlier one.
            streams.put(prefix + name, data);
        }
        else if (type == 1) {
            // A storage's children get its name and a slash as their prefix, as in
            // "storage/stream".
            walk(file, fat, miniFat, miniStream, d, entries, d.getInt(base + 0x4C), prefix + name + "/", sectorSize, miniSize, cutoff);
        }
        walk(file, fat, miniFat, miniStream, d, entries, d.getInt(base + 0x48), prefix, sectorSize, miniSize, cutoff);
    }

    private static byte[] readChain(final byte[] file, final int[] fat, final int start, final int sectorSize, final int size) throws IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int s = start;
        int guard = 0;
        // The chain stops at a negative link or once size bytes are gathered when size is given.
        while (s >= 0 && (size < 0 || out.size() < size)) {
            final int offset = (s + 1) * sectorSize;
            // guard counts sectors visited, so a chain longer than the FAT, as a loop would make,
            // throws instead of running forever.
            if (offset >= file.length || ++guard > fat.length + 1) {
                throw new IOException("Broken sector chain");
            }
            out.write(file, offset, Math.min(sectorSize, file.length - offset));
            // A link beyond the FAT ends the chain.
            s = s < fat.length ? fat[s] : ENDOFCHAIN;
        }
        final byte[] data = out.toByteArray();
        // Whole sectors are read, then cut: size 1000 with 512-byte sectors reads 1024 bytes and
        // keeps 1000.
        return size >= 0 && data.length > size ? java.util.Arrays.copyOf(data, size) : data;
    }

    private static byte[] readMiniChain(final byte[] mini, final int[] miniFat, final int start, final int miniSize, final int size) throws IOException
    {
        // The result is always size bytes, and blocks missing when the chain ends early stay zero.
        final byte[] data = new byte[size];
        int s = start;
        int pos = 0;
        while (s >= 0 && pos < size) {
            // Mini blocks are numbered from the start of the mini stream with no header slot;
            // block 2 of 64 bytes starts at 128.
            final int offset = s * miniSize;
            if (offset >= mini.length) {
                throw new IOException("Broken mini sector chain");
            }
            final int n = Math.min(Math.min(miniSize, size - pos), mini.length - offset);
            System.arraycopy(mini, offset, data, pos, n);
            pos += n;
            s = s < miniFat.length ? miniFat[s] : ENDOFCHAIN;
        }
        return data;
    }

    public boolean hasStream(final String name)
    {
        return find(name) != null;
    }

    private String find(final String name)
    {
        // A linear, case-insensitive search that returns the first stored key in insertion order.
        for (final Object key : streams.keySet()) {
            if (((String)key).equalsIgnoreCase(name)) {
                return (String)key;
            }
        }
        return null;
    }

    /** The named stream's bytes, from their start. */
    public ByteInputStream openStream(final String name, final int mode) throws IOException
    {
        final String key = find(name);
        if (key == null) {
            throw new FileNotFoundException(name);
        }
        return new ByteInputStream((byte[])streams.get(key));
    }

    public byte[] getStreamData(final String name) throws IOException
    {
        final String key = find(name);
        if (key == null) {
            throw new FileNotFoundException(name);
        }
        // The map's own array is returned, so changes to it change the stored stream.
        return (byte[])streams.get(key);
    }

    /** Sets the bytes of a stream of the root storage. */
    public void putStream(final String name, final byte[] data)
    {
        final String key = find(name);
        // Reusing an existing key means a name differing only in case replaces that stream instead
        // of adding another.
        streams.put(key != null ? key : name, data);
    }

    /** A new stream of the root storage; its bytes are taken when the stream is closed. */
    public OutputStream createStream(final String name)
    {
        return new ByteArrayOutputStream() {
            public void close()
            {
                // The bytes are stored only on close, and each further close stores them again.
                putStream(name, toByteArray());
            }
        };
    }

    /** Writes a created storage to its sink; a storage that was read is only dropped. */
    public void release() throws IOException
    {
        if (target != null) {
            final byte[] file = toBytes();
            target.seek(0);
            target.write(file, 0, file.length);
            // Clearing the sink makes a second release write nothing.
            target = null;
        }
    }

    /** The compound file of the root streams (version 3, 512-byte sectors). */
    byte[] toBytes() throws IOException
    {
        // Every key is written as a stream of the root storage, slashes included.
        final List names = new ArrayList(streams.keySet());
        // Siblings are kept in the order the format's lookup expects: shorter names first, then
        // by upper-case name; a chain of right links in that order is a valid tree.
        java.util.Collections.sort(names, new java.util.Comparator() {
            public int compare(final Object a, final Object b)
            {
                final String x = (String)a;
                final String y = (String)b;
                return x.length() != y.length() ? x.length() - y.length() : x.toUpperCase().compareTo(y.toUpperCase());
            }
        });
        final int count = names.size();
        final ByteArrayOutputStream sectors = new ByteArrayOutputStream();
        final List fat = new ArrayList();
        final int[] start = new int[count];
        final ByteArrayOutputStream mini = new ByteArrayOutputStream();
        final List miniFat = new ArrayList();

        for (int i = 0; i < count; i++) {
            final byte[] data = (byte[])streams.get(names.get(i));
            if (data.length < MINI_CUTOFF) {
                // An empty stream takes no blocks; mini stays padded to 64 bytes, so its size over
                // 64 is the next block index.
                start[i] = data.length == 0 ? ENDOFCHAIN : mini.size() / 64;
                final int blocks = (data.length + 63) / 64;
                for (int b = 0; b < blocks; b++) {
                    // Each block links to the one after it: 100 bytes starting at block 0 give
                    // entries 1 and ENDOFCHAIN.
                    miniFat.add(Integer.valueOf(b == blocks - 1 ? ENDOFCHAIN : mini.size() / 64 + b + 1));
                }
                mini.write(data, 0, data.length);
                pad(mini, 64);
            }
            else {
                start[i] = appendChain(sectors, fat, data);
            }
        }
        final byte[] miniBytes = mini.toByteArray();
        // The mini stream follows the large streams in regular sectors, and the root entry records
        // its start and size.
        final int miniStart = miniBytes.length == 0 ? ENDOFCHAIN : appendChain(sectors, fat, miniBytes);
        final ByteBuffer mf = ByteBuffer.allocate(miniFat.size() * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < miniFat.size(); i++) {
            mf.putInt(((Integer)miniFat.get(i)).intValue());
        }
        final int miniFatStart = miniFat.isEmpty() ? ENDOFCHAIN : appendChain(sectors, fat, mf.array());
        // The mini FAT's length in 512-byte sectors: 130 entries take 520 bytes, so 2.
        final int miniFatSectors = (miniFat.size() * 4 + 511) / 512;

        // the directory: the root, then the streams as a chain of right siblings
        final ByteBuffer dir = ByteBuffer.allocate(((count + 1 + 3) / 4) * 512).order(ByteOrder.LITTLE_ENDIAN);
        // The root (type 5) points its child link at entry 1, the first stream in sorted order.
        writeEntry(dir, 0, "Root Entry", 5, NOSTREAM, NOSTREAM, count > 0 ? 1 : NOSTREAM, miniStart, miniBytes.length);
        for (int i = 0; i < count; i++) {
            final byte[] data = (byte[])streams.get(names.get(i));
            // Each stream's right link names the next entry, so the tree is one chain of right
            // siblings.
            writeEntry(dir, i + 1, (String)names.get(i), 2, NOSTREAM, i + 1 < count ? i + 2 : NOSTREAM, NOSTREAM, start[i], data.length);
        }
        for (int i = count + 1; i < dir.capacity() / 128; i++) {
            writeEntry(dir, i, "", 0, NOSTREAM, NOSTREAM, NOSTREAM, 0, 0);
        }
        final int dirStart = appendChain(sectors, fat, dir.array());

        // FAT sectors go last; they map themselves as FATSECT
        int fatCount = 0;
        // The smallest count whose 128 entries per sector cover the data sectors and the FAT
        // sectors themselves; with 200 data sectors, one gives 128 < 201, so the count is 2.
        while (fatCount * 128 < fat.size() + fatCount) {
            fatCount++;
        }
        // The header lists at most 109 FAT sectors and no DIFAT is written.
        if (fatCount > 109) {
            throw new IOException("Compound file too large");
        }
        // FAT sectors are numbered after every data sector, matching their place at the end of the
        // file.
        final int firstFat = fat.size();
        for (int i = 0; i < fatCount; i++) {
            fat.add(Integer.valueOf(FATSECT));
        }
        final ByteBuffer fb = ByteBuffer.allocate(fatCount * 512).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < fatCount * 128; i++) {
            fb.putInt(i < fat.size() ? ((Integer)fat.get(i)).intValue() : FREESECT);
        }

        final ByteBuffer hdr = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        hdr.put(SIGNATURE);
        hdr.position(0x18);
        // From 0x18: minor version 0x3E, major version 3, the byte order mark, a sector shift of 9
        // and a mini shift of 6.
        hdr.putShort((short)0x3E).putShort((short)3).putShort((short)0xFFFE).putShort((short)9).putShort((short)6);
        hdr.position(0x2C);
        // From 0x2C: FAT sector count, first directory sector, a zero transaction signature, the
        // cutoff, the mini FAT start and sector count, then no DIFAT.
        hdr.putInt(fatCount).putInt(dirStart).putInt(0).putInt(MINI_CUTOFF)
           .putInt(miniFatStart).putInt(miniFatSectors).putInt(ENDOFCHAIN).putInt(0);
        for (int i = 0; i < 109; i++) {
            hdr.putInt(i < fatCount ? firstFat + i : FREESECT);
        }
        // Header, data sectors, then FAT sectors, so that sector s lies at (s + 1) * 512 as the
        // FAT numbers assume.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(hdr.array());
        out.write(sectors.toByteArray());
        out.write(fb.array());
        return out.toByteArray();
    }

    private static int appendChain(final ByteArrayOutputStream sectors, final List fat, final byte[] data)
    {
        // Each appended sector gets one FAT entry, so the FAT size before the append is the number
        // of the first new sector.
        final int first = fat.size();
        // Even empty data owns one sector: 1000 bytes at FAT size 3 give entries 4 and ENDOFCHAIN,
        // and 3 is returned.
        final int n = Math.max(1, (data.length + 511) / 512);
        for (int i = 0; i < n; i++) {
            fat.add(Integer.valueOf(i == n - 1 ? ENDOFCHAIN : first + i + 1));
        }
        sectors.write(data, 0, data.length);
        pad(sectors, 512);
        if (data.length == 0) {
            // pad adds nothing to empty data, so the one sector it owns is written here as zeros.
            sectors.write(new byte[512], 0, 512);
        }
        return first;
    }

    private static void pad(final ByteArrayOutputStream out, final int unit)
    {
        final int rest = out.size() % unit;
        if (rest != 0) {
            out.write(new byte[unit - rest], 0, unit - rest);
        }
    }

    private static void writeEntry(final ByteBuffer dir, final int id, final String name, final int type,
                                   final int left, final int right, final int child, final int start, final int size)
    {
        final int base = id * 128;
        final byte[] chars = name.getBytes(StandardCharsets.UTF_16LE);
        // Names are cut to 62 bytes (31 UTF-16 units) so the name and its terminator fit the
        // 64-byte field.
        final int len = Math.min(chars.length, 62);
        System.arraycopy(chars, 0, dir.array(), base, len);
        dir.putShort(base + 0x40, (short)(type == 0 ? 0 : len + 2));
        dir.put(base + 0x42, (byte)type);
        // Every entry is marked black in the red-black tree.
        dir.put(base + 0x43, (byte)1);
        dir.putInt(base + 0x44, left);
        dir.putInt(base + 0x48, right);
        dir.putInt(base + 0x4C, child);
        dir.putInt(base + 0x74, type == 0 ? 0 : start);
        dir.putInt(base + 0x78, size);
    }

    /**
     * Null for a storage that was read or one already released.
     */
    private DataSink target;
    /**
     * Insertion order is kept, so find returns the earliest key that matches.
     */
    private final Map streams = new LinkedHashMap();
}
