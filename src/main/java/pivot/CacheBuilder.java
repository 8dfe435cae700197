package pivot;

import com.mirafen.ss.RecordReader;
import com.mirafen.util.CharBuffer;

import io.Storage;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a pivot cache of a binary workbook from its stream, the one of the _SX_DB_CUR storage
 * that the four hex digits of its stream id name: the fields (SXFDB records) with the shared
 * items that follow each (SXSTRING, SXNUM, SXBOOL, SXERR, SXDTR, SXNIL), then the records (SXDBB,
 * indexes into the shared items, each followed by the values of the fields that keep none),
 * handed to the cache row by row.
 */
class CacheBuilder
{
    private static final int SXFDB = 0xC7;
    private static final int SXDBB = 0xC8;
    private static final int SXNUM = 0xC9;
    private static final int SXBOOL = 0xCA;
    private static final int SXERR = 0xCB;
    private static final int SXSTRING = 0xCD;
    private static final int SXDTR = 0xCE;
    private static final int SXNIL = 0xCF;
    private static final int EOF = 0x0A;

    /** The value of an SXNIL record: an empty cell. */
    private static final Object EMPTY = new Object();

    private final PivotRangeReader reader;
    private final int streamId;
    private RecordReader records;

    CacheBuilder(PivotRangeReader reader, short streamId)
    {
        this.reader = reader;
        this.streamId = streamId & 0xFFFF;
    }

    void build(PivotCache cache) throws Exception
    {
        Storage storage = reader.getReader().getStorage();
        String name = "_SX_DB_CUR/" + String.format("%04X", streamId);
        if (storage == null || !storage.hasStream(name))
            RecordReader.throwCorruptFile();
        records = new RecordReader(storage.getStreamData(name));

        List<CharBuffer> names = new ArrayList<CharBuffer>();
        // per field: its shared items, and whether its record index is two bytes
        List<List<Object>> shared = new ArrayList<List<Object>>();
        List<Boolean> wide = new ArrayList<Boolean>();
        List<Object[]> rows = new ArrayList<Object[]>();
        // the items still to come of the field read last, and where they go (null: not kept)
        int itemsLeft = 0;
        List<Object> items = null;
        while (records.readRecord() && records.getRecordType() != EOF)
        {
            switch (records.getRecordType())
            {
            case SXFDB:
                int flags = records.getWord();
                records.skip(10);
                int count = records.getWord();
                names.add(new CharBuffer(records.readString()));
                // fAllAtoms: the records index the shared items; else they hold the values
                shared.add((flags & 1) != 0 && count > 0 ? new ArrayList<Object>(count) : null);
                wide.add((flags & 0x200) != 0);
                itemsLeft = count;
                items = shared.get(shared.size() - 1);
                break;
            case SXDBB:
                itemsLeft = 0;
                readIndexes(shared, wide, rows);
                break;
            case SXNUM:
            case SXBOOL:
            case SXERR:
            case SXSTRING:
            case SXDTR:
            case SXNIL:
                Object value = readValue();
                if (itemsLeft > 0)
                {
                    itemsLeft--;
                    if (items != null)
                        items.add(value);
                }
                else
                {
                    putInline(rows, shared, value);
                }
                break;
            default:
                break;
            }
        }

        cache.start(names.toArray(new CharBuffer[names.size()]), null);
        for (Object[] row : rows)
        {
            cache.startRow();
            for (int i = 0; i < row.length; i++)
                put(cache, i, row[i]);
        }
        cache.done(true);
    }

    void close()
    {
        records = null;
    }

    /** The records of an SXDBB record: for each field with shared items, the index of its item. */
    private void readIndexes(List<List<Object>> shared, List<Boolean> wide, List<Object[]> rows) throws IOException
    {
        int size = 0;
        for (int i = 0; i < shared.size(); i++)
            if (shared.get(i) != null)
                size += wide.get(i) ? 2 : 1;
        while (size > 0 && records.position + size <= records.getLength())
        {
            Object[] row = new Object[shared.size()];
            for (int i = 0; i < row.length; i++)
            {
                List<Object> items = shared.get(i);
                if (items == null)
                    continue;
                int index = wide.get(i) ? records.getWord() : records.get() & 0xFF;
                row[i] = index < items.size() ? items.get(index) : null;
            }
            rows.add(row);
        }
    }

    /**
     * A value of a record, for the first field of the last row that keeps no shared items and has
     * no value yet; where there is none, the value begins a new row.
     */
    private static void putInline(List<Object[]> rows, List<List<Object>> shared, Object value)
    {
        Object[] row = rows.isEmpty() ? null : rows.get(rows.size() - 1);
        for (int pass = 0; pass < 2; pass++)
        {
            for (int i = 0; row != null && i < row.length; i++)
            {
                if (shared.get(i) == null && row[i] == null)
                {
                    row[i] = value;
                    return;
                }
            }
            row = new Object[shared.size()];
            rows.add(row);
        }
    }

    private Object readValue() throws IOException
    {
        switch (records.getRecordType())
        {
        case SXNUM:
            return records.getDouble();
        case SXBOOL:
            return records.getWord() != 0;
        case SXERR:
            return new int[] { records.getWord() };
        case SXSTRING:
            return new CharBuffer(records.readString());
        case SXNIL:
            return EMPTY;
        case SXDTR:
            int year = records.getWord();
            int month = records.getWord();
            int day = records.get();
            int hour = records.get();
            int minute = records.get();
            int second = records.get();
            // days from 1899-12-30, the serial date's origin
            double days = LocalDate.of(year, month, day).toEpochDay() - LocalDate.of(1899, 12, 30).toEpochDay();
            return new double[] { days + (hour * 3600 + minute * 60 + second) / 86400.0 };
        default:
            return EMPTY;
        }
    }

    private static void put(PivotCache cache, int field, Object value)
    {
        if (value instanceof Double)
            cache.putDouble(field, (Double) value);
        else if (value instanceof Boolean)
            cache.putBoolean(field, (Boolean) value);
        else if (value instanceof int[])
            cache.putError(field, ((int[]) value)[0]);
        else if (value instanceof CharBuffer)
            cache.putText(field, (CharBuffer) value);
        else if (value instanceof double[])
            cache.putDateTime(field, ((double[]) value)[0]);
        else
            cache.putEmpty(field);
    }
}
