/*
 * Reads the pivot records of a workbook stream as a state machine. read dispatches each record
 * number to a handler. Each handler checks the state code kept through setAddItem/getAddItem
 * before it reads, then advances it. A cache record builds a PivotCache and its source. A header
 * record then opens a PivotRangeImpl, which the following field, item, page, data-entry and line
 * records fill in order. An info record attaches the range to the sheet and validates it, and
 * onBookFinished finishes every range opened once the whole book is loaded.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.spreadsheet.BinaryReader;
import com.mirafen.ss.Book;
import com.mirafen.ss.CompoundReader;
import com.mirafen.ss.RecordReader;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.ReferenceBase;
import com.mirafen.ss.Sheet;
import com.mirafen.util.Array;
import com.mirafen.util.BitIterator;
import com.mirafen.util.CellFileException;
import com.mirafen.util.CharBuffer;

import listener.BookFinishListener;

import java.io.IOException;
import java.util.Iterator;

/**
 * A SubReader to process the pivotRange child records.
 */
public class PivotRangeReader extends PivotViewParser
	implements CompoundReader.SubReader, BookFinishListener
{
    /**
     * The book being read
     */
    private final Book book;

    /**
     * The pivot ranges read so far. Each of them is finished once the
     * whole book has been read.
     */
    private final Array pivotRanges;

    /**
     * The pivot field currently being processed
     */
    private FieldItems currentField;

    /**
     * The index of the pivot field we are parsing now
     */
    private int fieldIndex;

    /**
     * The row field value of the pivot range header; also the number of
     * row entries in each item record
     */
    private int rowCount;

    /**
     * The column field value of the pivot range header; also the number of
     * column entries in each item record
     */
    private int colCount;

    /**
     * The number of page fields in the pivot range
     */
    private int pageCount;

    /**
     * The data field value of the pivot range header
     */
    private int dataCount;

    /**
     * The number of row item records
     */
    private int rowLineCount;

    /**
     * The number of column item records
     */
    private int colLineCount;

    /**
     * The number of source references the pivot range may hold
     */
    private int sourceRefLimit;

    /**
     * The data source currently being read
     */
    private PivotAreaFormat dataSource;

    /**
     * Constructor.
     */
    public PivotRangeReader( Book book, BinaryReader stream )
    {
        super( stream );
        // State 0 is one of the three states readCache accepts, so a stream may open with a cache
        // record.
        setAddItem((short)0); //initial state
        this.book = book;
        // The list is typed by the PivotRangeImpl class, which is loaded by name once and kept in
        // the static pivotRangeImplClass for later readers.
        this.pivotRanges = new Array( ((pivotRangeImplClass == null) ? (pivotRangeImplClass = classForName("pivot.PivotRangeImpl")) : pivotRangeImplClass) );
        // No cache is current until readCache or readPivotRangeHeader sets one.
        setAddItemIndex(null);
    }

    /**
     * Returns the record reader as a BinaryReader.
     * @return the binary reader
     */
    protected BinaryReader getReader()
    {
        // readSource needs the filter as a BinaryReader to reach getCalcReader; if the filter is
        // another type, the cast throws ClassCastException.
        return (BinaryReader)getAddFilter();
    }

    /**
     * Returns the Book to which this PivotRangeReader corresponds
     * @return the parent Book object
     */
    protected Book getBook()
    {
        return book;
    }

    /**
     * Processes the given record.
     * @return true if the record was processed.
     */
    public boolean read( int record, Sheet sheet )
        throws Exception
    {
        // Most record numbers are handled here and reported as processed; the flag turns false
        // only for the cases below that leave a record alone.
        boolean onePassCompletion = true;

        switch(record)
        {
        // readCache reads these record numbers itself through expectRecord right after a cache
        // record, so when they arrive here on their own they are reported as not processed.
        case 81:
        case 82:
        case 227:
        case 437:
            onePassCompletion = false;
            break;

        case 176:
            readPivotRangeHeader(sheet);
            break;

        case 177:
            readPivotRangeItem();
            break;

        case 178:
            readFieldItem();
            break;

        case 256:
            readFieldExtension();
            break;

        case 197:
            readFieldEntry();
            break;

        case 180:
            readItemSet();
            break;

        case 182:
            readPageFields(sheet);
            break;

        case 241:
            readPivotRangeInfo(sheet);
            break;

        case 247:
            skipRecordData();
            break;

        case 251:
            readSourceRef();
            break;

        case 213:
            readCache();
            break;

        case 2064:
            readCacheSettings();
            break;

        case 2148:
            readConsolidationInfo();
            break;

        // Record 240 also reaches readDataArea through readSourceRef, which expects it directly
        // after a source-reference record.
        case 240:
            readDataArea();
            break;

        case 181:
            readItemRecords();
            break;

        // Any record number not listed is reported as not processed.
        default:
            onePassCompletion = false;
        }

        return onePassCompletion;
    }

    public void onBookFinished()
        throws CellException
    {
        // Nothing is done unless the book has a pivot group.
        if( book.hasPivotGroup() )
        {
            book.getPivotGroupImpl().compactCaches();
            book.getPivotGroupImpl().validate();

            // Ranges are finished in the order their headers were read, after the group-level
            // compaction and validation; a range whose cache was missing was never added and is
            // not finished.
            for( Iterator i = pivotRanges.iterator(); i.hasNext(); )
            {
                PivotRangeImpl group = (PivotRangeImpl)i.next();
                group.finishRead();
            }
        }
    }

    /**
     * Begin a new cache.
     */
    private void readCache()
        throws Exception
    {
        // A cache may start only at the beginning (state 0), after an earlier cache whose source
        // was read (state 3), or while skipping (-1); any other state marks the file corrupt.
        if( getAddItem() != 0 && getAddItem() != 3 && getAddItem() != -1 )
            RecordReader.throwCorruptFile();

        // State 1 is the only state readCacheInfo accepts.
        setAddItem((short)1);

        setAddItemIndex(new PivotCache(book));
        // The stream id read here is passed to CacheBuilder together with this reader.
        short streamId = getAddFilter().getShort();

        //register the cache with the pivot group before its records are read
        book.getPivotGroupImpl().addCache( getAddItemIndex() );

        CacheBuilder builder = new CacheBuilder( this, streamId );

        try
        {
            builder.build(getAddItemIndex());
        }
        finally
        {
            // Closing in finally releases the builder even when build throws, for example on a
            // corrupt record.
            builder.close();
        }

        // The cache-info record must follow at once; it moves the state from 1 to 2.
        expectRecord( 227 );
        readCacheInfo();

        // The next record is peeked, not consumed, to choose the source form: 81, 82 and 437 read
        // a source of type 0, and 63448 reads one of type 3.
        switch( getAddFilter().peekRecord() )
        {
        case 81:
            expectRecord( 81 );
            readSource( 0 );
            break;

        case 82:
            expectRecord( 82 );
            readSource( 0 );
            break;

        case 208:
            // This form reads no source: the trailing 81 records are consumed and the cache stays
            // registered, but state -1 makes the following records be ignored until the next
            // header or cache record.
            expectRecord( 208 );

            while( getAddFilter().peekRecord() == 81 )
            {
                expectRecord( 81 );
            }

            setAddItemIndex(null);
            setAddItem((short)-1);
            break;

        case 220:
            expectRecord( 220 );

            // Every 205 record that follows is consumed.
            while( getAddFilter().peekRecord() == 205 )
            {
                expectRecord( 205 );
            }

            // Unlike the 208 case, this case clears the cache in the pivot group before dropping
            // it and switching to state -1.
            book.getPivotGroupImpl().clearCache(getAddItemIndex());
            setAddItemIndex(null);
            setAddItem((short)-1);
            break;

        case 437:
            expectRecord( 437 );
            readSource( 0 );
            break;

        case 63448:
            expectRecord( 63448 );
            readSource( 3 );
            break;

        default:
            // Any other record after the cache info marks the file corrupt.
            RecordReader.throwCorruptFile();
        }
    }

    /**
     * Reads the data producer of the cache if the cache has the given source type
     */
    private boolean readSource( int type )
        throws Exception
    {
        // Nothing is read when the cache's source type differs from the type the record implies;
        // the method then returns false and the state stays 2.
        if( getAddItemIndex().getSourceType() == type )
        {
            setAddItem((short)3); //Cache state

            Object ds = null;
            // Type 3 carries a file name followed by a sheet name, read in that order.
            if( type == 3 )
            {
                String fileName = getAddFilter().getString();
                String sheetName = getAddFilter().getString();
                ds = new ExternalDataSource( fileName, sheetName );
            }
            else
            {
                // Any other type reads a consolidation range through the calc reader of the
                // BinaryReader.
                ds = getReader().getCalcReader().
                    readConsolidationRange( getReader(), true );
            }

            // The cast throws ClassCastException if the produced object is not a ReferenceBase.
            getAddItemIndex().setProducer( (ReferenceBase)ds );
        }
        else
        {
            return false;
        }

        return true;
    }

    private void readCacheInfo()
        throws CellFileException, IOException
    {
        // Valid only right after readCache has set state 1.
        if( getAddItem() != 1 )
            RecordReader.throwCorruptFile();

        setAddItem((short)2);
        // The one value this record carries is read and discarded.
        getAddFilter().getShort();
    }

    private void readPivotRangeHeader(Sheet sheet)
        throws CellFileException, IOException
    {
        //create a new pivot table
        int row1 = getAddFilter().getWord();
        int row2 = getAddFilter().getWord();
        int col1 = getAddFilter().getWord();
        int col2 = getAddFilter().getWord();
        int rowFirstHead = getAddFilter().getWord();

        //rows stored below the first row are wrapped around
        if( rowFirstHead < row1 )
            rowFirstHead += 0x10000;

        // The same wrap applies here: with row1 65530 and a stored value 4, the data row becomes 4
        // + 65536 = 65540.
        int rowFirstData = getAddFilter().getWord();

        if( rowFirstData < row1 )
            rowFirstData += 0x10000;

        int colFirstData = getAddFilter().getWord();
        int cacheIndex = getAddFilter().getWord();
        setAddItemIndex(book.getPivotGroupImpl().getCacheImpl(cacheIndex));

        // With no cache the range is dropped: no PivotRangeImpl is made or listed, and state -1
        // makes the following range records be ignored until the next header or cache record.
        if ( getAddItemIndex() == null) //the cache is missing, skip this pivot range
        {
            setAddItem((short)-1);
            setCreateBlankColumnHeaderRule((PivotRangeImpl)null);
            return;
        }

        // Besides state 5, state 4 is the only state in which readPivotRangeItem reads a field.
        setAddItem((short)4); //PivotRangeHeader state
        // The range made here is the one the later getFieldSet calls in this reader work on.
        setCreateBlankColumnHeaderRule(new PivotRangeImpl(book, sheet, getAddItemIndex()));

        //add to our list so we can call its .finishRead() after all
        //of the workbook records are loaded...
        this.pivotRanges.add( getFieldSet() );
        getFieldSet().setBounds( row1, col1, row2, col2 );
        getFieldSet().setHeaderRow( rowFirstHead );
        getFieldSet().setDataRow( rowFirstData );
        getFieldSet().setDataColumn( colFirstData );

        // Two values are skipped here, and a word after the data position is read and discarded,
        // so the reader stays aligned with the fixed header layout.
        getAddFilter().skip( 2 );

        // Any stored value other than 1 selects index 2.
        getFieldSet().setActiveAreaIndex( getAddFilter().getWord() != 1 ? (short)2 : (short)1 );

        getFieldSet().setDataPositionValue( getAddFilter().getShort() );
        getAddFilter().getWord();

        // These four counts reserve space in each area; rowCount and colCount also set how many
        // entries readItemSet and readItemRecords read per record, and pageCount sets how many
        // entries readPageFields reads.
        this.rowCount = getAddFilter().getWord();
        this.colCount = getAddFilter().getWord();
        this.pageCount = getAddFilter().getWord();
        this.dataCount = getAddFilter().getWord();

        getFieldSet().getRowArea().fields.ensureCapacity( rowCount );
        getFieldSet().getColumnArea().fields.ensureCapacity( colCount );
        getFieldSet().getPageArea().fields.ensureCapacity( pageCount );
        getFieldSet().getDataFieldArea().fields.ensureCapacity( dataCount );

        // These give how many lines readItemRecords reads for the row block and then for the
        // column block.
        this.rowLineCount = getAddFilter().getWord();
        this.colLineCount = getAddFilter().getWord();

        if( rowLineCount < 0 )
            RecordReader.throwCorruptFile();

        int flags = getAddFilter().getWord();
        // Each bit from 1 to 512 maps to one setting; for example, flags 0x0003 asks for both
        // grand totals and clears every other setting.
        getFieldSet().setWantRowGrand( (flags & 1) != 0 );
        getFieldSet().setWantColGrand( (flags & 2) != 0 );
        getFieldSet().setAutoFormat( (flags & 8) != 0 );
        getFieldSet().setFieldFlag( (flags & 16) != 0 );
        getFieldSet().setUseDefaultFormat( (flags & 32) != 0 );
        getFieldSet().setDrawingFlag( (flags & 64) != 0 );
        getFieldSet().setDstBook( (flags & 128) != 0 );
        getFieldSet().setDstSheet( (flags & 256) != 0 );
        getFieldSet().setFirstFlag( (flags & 512) != 0 );
        getAddFilter().skip( 2 );

        // Both lengths are read before either string, so the strings follow in this order; a
        // length of zero or less reads no string.
        short cchAutoTitle = getAddFilter().getShort();
        short cchTable = getAddFilter().getShort();

        if( cchAutoTitle > 0 )
        {
            getFieldSet().setCacheName( new CharBuffer( getAddFilter().readString(cchAutoTitle) ) );
        }

        if( cchTable > 0 )
        {
            getFieldSet().getDataField().setName( new CharBuffer( getAddFilter().readString(cchTable) ) );
        }

        // readPivotRangeItem increments the index before use, so the first field gets index 0.
        this.fieldIndex = -1;
    }

    private void readPivotRangeItem()
        throws CellException, IOException
    {
        // A field may start right after the header (state 4) or follow another field (state 5).
        if( getAddItem() != 4 &&
            getAddItem() != 5 &&
            getAddItem() != -1 )
        {
             RecordReader.throwCorruptFile();
        }

        // A skipped range returns without reading any of the record's values.
        if( getAddItem() == -1 )
        {
            return;
        }

        //create a new field
        this.setAddItem((short)5);
        this.fieldIndex++;

        int flags = getAddFilter().getWord();

        short item = getAddFilter().getShort();
        int grbitSub = getAddFilter().getWord();
        int cItm = getAddFilter().getWord();
        short entryCaptionSize = getAddFilter().getShort();

        // A caption length of -1 means no caption; any other length is read as the string.
        CharBuffer entryCaption = (entryCaptionSize == -1) ?
            (CharBuffer)null : new CharBuffer(getAddFilter().readString(entryCaptionSize));

        // The new field becomes currentField, which readFieldItem and readFieldExtension fill
        // until the next field record.
        this.currentField = getFieldSet().addField( fieldIndex, cItm, entryCaption );

        // The values 0 and 1 are taken whole; any other value is read as a set of subtotal bits.
        if( grbitSub == 0 )
        {
            currentField.setSubtotalType(FieldSettings.ESubtotalType.eNone);
        }
        else if ( grbitSub == 1)
         {
            currentField.setSubtotalType(FieldSettings.ESubtotalType.eAutomatic);
        }
        else
         {
            currentField.setSubtotalType(FieldSettings.ESubtotalType.eCustom);

            BitIterator is = new BitIterator( grbitSub);

            while( is.hasNext() )
            {
                // Only the values 2 through 2048 pick a subtotal slot, with 2 giving slot 0 and
                // each doubling moving up by one; for example, 8 gives slot 2, and any value
                // outside the switch, such as 1, is ignored.
                int subtotal = (1 << is.next()-1);
                int subTypeIndex = -1;
                switch (subtotal)
                {
                    case 2: subTypeIndex = 0; break;
                    case 4: subTypeIndex = 1; break;
                    case 8: subTypeIndex = 2; break;
                    case 16: subTypeIndex = 3; break;
                    case 32: subTypeIndex = 4; break;
                    case 64: subTypeIndex = 5; break;
                    case 128: subTypeIndex = 6; break;
                    case 256: subTypeIndex = 7; break;
                    case 512: subTypeIndex = 8; break;
                    case 1024: subTypeIndex = 9; break;
                    case 2048: subTypeIndex = 10; break;
                }

                if( subTypeIndex != -1 )
                {
                    currentField.setSubtotal( subTypeIndex, true );
                }
            }
        }

        PivotArea fieldRef = null;

        // The area bits are tested row first, then column, then page, so a field with several bits
        // set goes to the first match; with none set, the area is null.
        if( (flags & 1) != 0 )
            fieldRef = getFieldSet().getRowArea();
        else if( (flags & 2) != 0 )
            fieldRef = getFieldSet().getColumnArea();
        else if( (flags & 4) != 0 )
            fieldRef = getFieldSet().getPageArea();

        currentField.setArea( fieldRef );
        // Data-area membership is kept apart from the area, so a field can be both a row field and
        // a data field.
        currentField.setIsInDataArea( (flags & 8) != 0 );
    }

    private void readFieldItem()
        throws CellFileException, IOException
    {
        // Items belong to currentField, so only state 5 is accepted.
        if( getAddItem() != 5 && getAddItem() != -1 )
            RecordReader.throwCorruptFile();

        if( getAddItem() == -1 )
        {
            return;
        }

        short grbitSub = getAddFilter().getShort();
        int ifmt = getAddFilter().getWord();
        int seed = getAddFilter().readExcelShortOrSXIntWithMinMaxValues();
        short entryCaptionSize = getAddFilter().getShort();
        CharBuffer cb = ( entryCaptionSize == -1 ) ?
            (CharBuffer)null : new CharBuffer( getAddFilter().readString(entryCaptionSize) );

        // The calculated bit is also copied onto the cache item when that item is not yet marked.
        if( (ifmt & 8) != 0 && !(currentField.getCacheField().getItem(seed).isCalculated()) )
            ((Calculated)currentField.getCacheField().getItem(seed)).setCalculated(true);

        ItemRef ii = currentField.makeItem( grbitSub, seed );
        if( cb != null )
            ii.setUserCaption( cb.toString() );
        // Example: ifmt 0x11 marks the item hidden and missing, and because bit 2 is clear the
        // item shows detail.
        ii.setIsHidden((ifmt & 1) != 0);
        ii.setIsShowingDetail((ifmt & 2) == 0);
        ii.setIsCalculated((ifmt & 8) != 0);
        ii.setIsMissing((ifmt & 16) != 0);
    }

    private void readFieldExtension()
        throws CellFileException, IOException
    {
        // Extensions apply to currentField, so only state 5 is accepted.
        if( getAddItem() != 5 && getAddItem() != -1 )
            RecordReader.throwCorruptFile();

        if( getAddItem() == -1 )
        {
            return;
        }

        int flag = getAddFilter().getWord();

        currentField.setWantAllItemsShown( ( flag & 0x0001 ) != 0 );
        currentField.setAllowDragToRow( ( flag & 0x0002 ) != 0 );
        currentField.setAllowDragToColumn( ( flag & 0x0004 ) != 0 );
        currentField.setAllowDragToPage( ( flag & 0x0008 ) != 0 );
        currentField.setAllowDragOff( ( flag & 0x0010 ) != 0 );
        // 0x0200 sorts the items, 0x0400 in ascending order: sort type 0 keeps them unsorted.
        currentField.setSortType( (short)( ( flag & 0x0200 ) == 0 ? 0 : ( flag & 0x0400 ) != 0 ? 1 : 2 ) );
        currentField.setAutoShow( ( flag & 0x0800 ) != 0 );
        currentField.setWantTopAutoShow( ( flag & 0x1000 ) != 0 );
        currentField.setInsertPageBreak( ( flag & 0x4000 ) != 0 );


        // The next single value holds three more layout bits.
        flag = getAddFilter().get();
        currentField.setWantOutline( ( flag & 0x20 ) != 0 );
        currentField.setWantBlankRows( ( flag & 0x40 ) != 0 );
        currentField.setWantTopSubtotals( ( flag & 0x80 ) != 0 );

        // Masking with 0xFF keeps the drill value within 0 to 255.
        int ipfldDrill = getAddFilter().get() & 0xFF;
        int ipfldOther = getAddFilter().getWord();
        // The value 65535 in either index becomes -1, which resolveFieldRefs turns into a null
        // link.
        if( ipfldOther == 65535 )
            ipfldOther = -1;
        int ipfldTitles = getAddFilter().getWord();
        if( ipfldTitles == 65535 )
            ipfldTitles = -1;

        currentField.setItemPageCount( ipfldDrill );
        currentField.setAutoShowRankBy( ipfldTitles );
        currentField.setAutoSortBy( ipfldOther );

        int itm = getAddFilter().getWord();
        currentField.setNumFmtId( itm );


        //longer records carry the field name
        if( getAddFilter().getLength() > 14 )
        {
            // The double after the name length is read and discarded before the name.
            short cchName = getAddFilter().getShort();
            getAddFilter().getDouble();

            String name = ( cchName == -1 ) ? (String)null :
                getAddFilter().readString(cchName);

            currentField.setSubtotalCaption( name );
        }
    }

    private void readItemSet()
        throws CellException, IOException
    {
        // An item set may follow the fields (state 5) or an earlier item set, page or data-entry
        // record (state 6).
        if( getAddItem() != 5 &&
            getAddItem() != 6 &&
            getAddItem() != -1 )
        {
            RecordReader.throwCorruptFile();
        }

        if( getAddItem() == -1 )
        {
            return;
        }

        // Only an item set read in state 5 fills the row area, and only when there are row fields;
        // once the state is 6, every item set fills the column area. So with rowCount 0, or after
        // a page or data-entry record, the first item set already goes to the column area.
        boolean isRow = getAddItem() != 6 && rowCount > 0;

        this.setAddItem((short)6);

        int size = isRow ? rowCount : colCount;

        AxisFields itm = isRow ? getFieldSet().getRowArea() : getFieldSet().getColumnArea();

        for( int i = 0; i < size; i++ )
        {
            // 65534 adds the data field; any other value must be a valid field index.
            int ilm = getAddFilter().getWord();

            if( ilm == 65534 )
            {
                // Each field is appended at the current end of the area.
                itm.addField( null, getFieldSet().getDataField(), itm.getFieldCount() );
            }
            else
            {
                if( ilm >= getFieldSet().getFieldCount() )
                    RecordReader.throwCorruptFile();

                itm.addField( null, getFieldSet().getItem(ilm), itm.getFieldCount() );
            }
        }
    }

    private void readPageFields(Sheet sheet)
        throws CellException, IOException
    {
        if( getAddItem() != 5 &&
            getAddItem() != 6 &&
            getAddItem() != -1 )
        {
            RecordReader.throwCorruptFile();
        }

        if( getAddItem() == -1 )
        {
            return;
        }

        this.setAddItem((short)6);

        BodyArea pageArea = getFieldSet().getPageArea();

        // Each page entry is three values: a field index, a page item index and a shape id looked
        // up on the sheet.
        for( int i = 0; i < pageCount; i++ )
        {
            short fieldIdx = getAddFilter().getShort();
            // A negative or out-of-range field index marks the file corrupt before any field is
            // touched.
            if( fieldIdx < 0 || fieldIdx >= getFieldSet().getFieldCount() )
                RecordReader.throwCorruptFile();

            FieldItems field = getFieldSet().getItem( fieldIdx );
            pageArea.addField( null, field, pageArea.getFieldCount() );
            // An index past the field's items (0x7FFD) shows all of them: no page item.
            short pageItem = getAddFilter().getShort();
            field.setPageItem( pageItem >= 0 && pageItem < field.getItemCount() ? field.getItem( pageItem ) : null );
            // The shape returned for the word read is cast to ComboCell, which throws
            // ClassCastException if it is another type.
            field.setDuplicateField((ComboCell)sheet.getShape( getAddFilter().getWord() ));
        }
    }

    private void readFieldEntry()
        throws CellException, IOException
    {
        if( getAddItem() != 5 &&
            getAddItem() != 6 &&
            getAddItem() != -1 )
        {
            RecordReader.throwCorruptFile();
        }

        if( getAddItem() == -1 )
        {
            return;
        }

        this.setAddItem((short)6);

        short fieldIdx = getAddFilter().getShort();
        if( fieldIdx < 0 || fieldIdx >= getFieldSet().getFieldCount() )
            RecordReader.throwCorruptFile();

        FieldItems field = getFieldSet().getItem( fieldIdx );
        short grbitTxt = getAddFilter().getShort();
        int iCache = getAddFilter().getWord();
        int ix = getAddFilter().getWord();
        int isSpec = getAddFilter().readExcelShortOrSXIntWithMinMaxValues();
        int cchName = getAddFilter().getWord();
        // The name length is the last fixed value; -1 leaves the name null.
        short size = getAddFilter().getShort();
        CharBuffer cb = ( size != -1 ) ? new CharBuffer(getAddFilter().readString(size)) : null;

        // The entry is created in the data field area first, then its base field and item are
        // filled in below.
        PivotSummary ie = getFieldSet().getDataFieldArea().createFieldEntry( field, grbitTxt, iCache, cb);

        // Calculation codes 1 to 4 need a base field, whose index must be within the field count.
        if( iCache == 1 || iCache == 2 || iCache == 3 || iCache == 4 )
        {
            if( ix >= getFieldSet().getFieldCount() )
                RecordReader.throwCorruptFile();

            ie.setBaseFieldRef( getFieldSet().getItem( ix ) );
        }

        ie.setBaseItemIndex( isSpec );

        // Codes 1 to 3 also take a base item: 32763 is stored as -1 and 32764 as -2, and any other
        // value is looked up as an item of the base field, with the index set to 0 and the item
        // kept as a reference. Code 4 keeps the raw value read.
        if( iCache == 1 || iCache == 2 || iCache == 3 )
        {
            if( isSpec == 32763 )
                ie.setBaseItemIndex(-1);
            else if( isSpec == 32764 )
                ie.setBaseItemIndex(-2);
            else
            {
                ie.setBaseItemIndex( 0 );
                ie.setBaseItemRef( ie.getBaseFieldRef().getItem( isSpec ) );
            }
        }

        ie.setValueFormatIndex( cchName );
    }

    private void readItemRecords()
        throws CellFileException, IOException
    {
        // Line records may follow fields, item sets, or an earlier block of lines.
        if( getAddItem() != 5 &&
            getAddItem() != 6 &&
            getAddItem() != 7 &&
            getAddItem() != -1  )
        {
            RecordReader.throwCorruptFile();
        }

        if( getAddItem() == -1 )
        {
            return;
        }

        // The first line block fills the row axis and the next one, in state 7, fills the column
        // axis; a row block with rowLineCount 0 still moves to state 7, so the following block
        // goes to the column axis.
        boolean isRow = getAddItem() != 7;
        this.setAddItem((short)7);
        AxisFields itm = isRow ? getFieldSet().getRowArea() : getFieldSet().getColumnArea();

        int numItems = isRow ? rowCount : colCount;
        int count = isRow ? rowLineCount : colLineCount;
        itm.ensureLineCapacity(count);

        for( int i = 0; i < count; i++ )
        {
            short rowNum = getAddFilter().getShort();
            short index = getAddFilter().getShort();
            // items is how many leading entries of the line are real; for non-data fields, the
            // positions after it get the null item.
            int items = getAddFilter().getWord();

            int flags = getAddFilter().getWord();

            PivotLine record = itm.addLine( rowNum, index, items );
            record.setFlags( flags );
            // Bits 1 to 8 of the flags hold the data field index; for flags 0x0006 this is (0x0006
            // & 0x1FE) >> 1 = 3.
            record.setDataFieldIndex( (flags & 0x1FE) >> 1 );
            // Only a default-type line with fewer real entries than axis fields is marked visible.
            record.setVisibility( record.isDefaultType() && items < numItems );

            // Each line holds one index per axis field, and each index is read even when a null
            // item is used, which keeps the reader aligned.
            for( int c = 0; c < numItems; c++ )
            {
                int index2 = getAddFilter().readExcelShortOrSXIntWithMinMaxValues();
                PivotFieldBase ba = itm.getField(c);

                // Entries past items get the null item unless the field is the data field.
                if( c >= items && !( ba.isDataField() ) )
                {
                    record.addItem( ba.getNullItem() );
                }
                else if( record.isSubtotal() && ba.isDataField() )
                {
                    DataFieldArea.DataField df = ( DataFieldArea.DataField)ba;
                    record.addItem( df.getItem(i-count+df.getItemCount()) );
                }
                else if( index2 < 0 ) //negative index means the default item
                {
                    record.addItem( ba.getNullItem() );
                }
                else
                {
                    record.addItem( ba.getAbstractItem(index2) );
                }
            }
        }
    }

    private void readPivotRangeInfo(Sheet sheet)
        throws CellException, IOException
    {
        if( getAddItem() != 5 &&
            getAddItem() != 6 &&
            getAddItem() != 7 &&
            getAddItem() != -1 )
        {
            RecordReader.throwCorruptFile();
        }

        if( getAddItem() == -1 )
        {
            return;
        }

        // State 14 starts the trailing records; readSourceRef, readCacheSettings,
        // readConsolidationInfo and skipRecordData each require it.
        this.setAddItem((short)14); //Items state
        // This value caps how many source references readSourceRef accepts for the range.
        this.sourceRefLimit = getAddFilter().getWord();
        // Six string lengths are read here and after the flags, and the six strings follow in the
        // same order at the end, each left null when its length is -1.
        short sizeTitle = getAddFilter().getShort();
        short sizeSub = getAddFilter().getShort();
        short sizeFormat = getAddFilter().getShort();
        getAddFilter().getWord();
        // Java evaluates the arguments left to right, so the two page counts are passed in stream
        // order.
        getFieldSet().setPageCounts( getAddFilter().getWord(), getAddFilter().getWord() );
        int grbit2 = getAddFilter().getWord();
        getFieldSet().setNameSourceFlag( (grbit2 & 1) != 0 );
        getFieldSet().setPivotGroupFlag( (grbit2 & 512) != 0 );
        getFieldSet().setPivotRangeFlag( (grbit2 & 1024) != 0 );
        // Bits 1 to 8 of grbit2 give the default name index; for grbit2 0x0401 the index is 0,
        // with the name-source and pivot-range flags set.
        getFieldSet().setDefaultNameIndex( (grbit2 & 0x1FE) >> 1 );
        int grbit = getAddFilter().getWord();
        getFieldSet().setImplFlag( (grbit & 1) != 0 );
        getFieldSet().setPositionFlag( (grbit & 2) != 0 );
        getFieldSet().setResourcesFlag( (grbit & 4) != 0 );
        getFieldSet().setResultFlag( (grbit & 8) != 0 );
        getFieldSet().setRow1Flag( (grbit & 16) != 0 );
        getFieldSet().setRow2Flag( (grbit & 32) != 0 );
        getFieldSet().setRulesFlag( (grbit & 64) != 0 );
        getFieldSet().setSelectionFlag( (grbit & 128) != 0 );
        short labelRow = getAddFilter().getShort();
        short labelCol = getAddFilter().getShort();
        short labelPage = getAddFilter().getShort();
        getFieldSet().setErrorCaptionBuffer( (sizeTitle == -1) ? (CharBuffer)null : new CharBuffer(getAddFilter().readString(sizeTitle)) );
        getFieldSet().setMissingCaptionBuffer( (sizeSub == -1) ? (CharBuffer)null : new CharBuffer(getAddFilter().readString(sizeSub)) );
        getFieldSet().setTagBuffer( (sizeFormat == -1) ? (CharBuffer)null : new CharBuffer(getAddFilter().readString(sizeFormat)) );
        getFieldSet().setPageStyleBuffer( (labelRow == -1) ? (CharBuffer)null : new CharBuffer(getAddFilter().readString(labelRow)) );
        getFieldSet().setPivotRangeStyleBuffer( (labelCol == -1) ? (CharBuffer)null : new CharBuffer(getAddFilter().readString(labelCol)) );
        getFieldSet().setVacatedStyleBuffer( (labelPage == -1) ? (CharBuffer)null : new CharBuffer(getAddFilter().readString(labelPage)) );

        //Always add the pivot range to the sheet
        sheet.addPivotRange( getFieldSet() );

        // Field links are resolved before the range is marked loaded and the layout is rebuilt
        // from the cache read from its stream (its source sheet may come later in the file). Each
        // field is updated last.
        resolveFieldRefs();
        getFieldSet().addPending(1);

        getFieldSet().validate();


        for( int i = 0; i < getFieldSet().getFieldCount(); i++ )
        {
            getFieldSet().getItem(i).update();
        }
    }


    private void skipRecordData()
        throws CellFileException, IOException
    {
        // Accepted only among the trailing records of a loaded range.
        if( getAddItem() != 14 && getAddItem() != -1 )
            RecordReader.throwCorruptFile();

        if( getAddItem() == -1 )
        {
            return;
        }

        // The thirteen words are read and discarded so the whole record is consumed.
        getAddFilter().getWord();
        getAddFilter().getWord();
        getAddFilter().getWord();
        getAddFilter().getWord();
        getAddFilter().getWord();
        getAddFilter().getWord();
        getAddFilter().getWord();
        getAddFilter().getWord();
        getAddFilter().getWord();
        getAddFilter().getWord();
        getAddFilter().getWord();
        getAddFilter().getWord();
        getAddFilter().getWord();
    }

    private void readSourceRef()
        throws PivotReadException, CellFileException, IOException
    {
        if( getAddItem() != 14 && getAddItem() != -1 )
            RecordReader.throwCorruptFile();

        if( getAddItem() == -1 )
        {
            return;
        }

        // The limit is checked before the new reference is added, so with a limit of 2 a third
        // reference marks the file corrupt.
        if( getFieldSet().arrayItemCount() >= sourceRefLimit )
            RecordReader.throwCorruptFile();

        int dstFmt = getAddFilter().getWord();
        getAddFilter().getWord();

        // The format is kept in the dataSource field while the data-area record is read.
        dataSource = new PivotAreaFormat(getFieldSet());
        dataSource.setFlag( ( dstFmt & 0x0001 ) != 0 );
        // A data-area record must follow at once; it is read here rather than through read.
        expectRecord( 240 );

        PivotRule sourceRef = readDataArea();

        sourceRef.setData( dataSource );

        // A custom format is followed by its own record, which is read into the same format
        // object.
        if( dataSource.isCustom() )
        {
            expectRecord( 244 );
            ( (BinaryReader)getAddFilter() ).readCustomFormat(dataSource);
        }

        getFieldSet().addArrayItem(sourceRef);
    }


    private void readCacheSettings()
        throws CellException, IOException
    {
        if( getAddItem() != 14 && getAddItem() != -1 )
            RecordReader.throwCorruptFile();

        if( getAddItem() == -1 )
        {
            return;
        }

        // Only flags, grbit and the layout name are kept from this record.
        getAddFilter().getWord();
        getAddFilter().skip( 2 );
        getAddFilter().skip( 2 );

        int flags = getAddFilter().getWord();

        getAddFilter().skip( 2 );
        int grbit = getAddFilter().getWord();
        short size = getAddFilter().getShort();
        // A zero length leaves the name null.
        String name = (size == 0)?null:getAddFilter().readString(size);

        // With bit 0x1000 clear the format state is cleared; otherwise, when bits 0x15 are all set
        // the format is 21, and any other value gives its low byte plus one. For grbit 0x1003 that
        // is 3 + 1 = 4; for 0x1015 it is 21.
        boolean reserved = ((grbit & 0x1000) == 0);
        PivotSettings cacheInfo = getFieldSet().formatStateGetter();
        if( reserved )
            cacheInfo.clearFormatState();
        else if( (grbit & 0x15) == 0x15 )
            cacheInfo.setFormat((short) 21);
        else
            cacheInfo.setFormat( (short) ((grbit & 0xFF) + 1));

        cacheInfo.setLayoutName(name);
        cacheInfo.setWantFieldPrintTitles( (flags & 2) != 0 );
        cacheInfo.setWantItemPrintTitles( (flags & 32) != 0 );

        getFieldSet().addPending(1);
    }

    private void readConsolidationInfo()
        throws CellFileException, IOException
    {
        getAddFilter().skip( 2 );
        // The type is read before the state check, so a record whose type has either low bit set
        // returns at once in any state.
        int consTyp = getAddFilter().getWord();

        //only types with the two low bits clear are read
        if( (consTyp & 0x0003) != 0 )
            return;

        if( getAddItem() != 14 && getAddItem() != -1 )
            RecordReader.throwCorruptFile();

        if( getAddItem() == -1 )
        {
            return;
        }

        // charUsed stays 0 for every type but 0, so only type 0 can have a trailing string.
        short charUsed = 0;

        switch( consTyp )
        {
        case 0:
        {
            charUsed = getAddFilter().getShort();
            break;
        }

        case 512:
        {
            // For type 512, bit 0x0100 of this value sets the formula flag.
            short flags  = getAddFilter().getShort();
            getFieldSet().setFormulaFlag( ( flags & 0x0100 ) != 0 );
            break;
        }

        case 65280:
        {
            getAddFilter().skip( 2 );
            break;
        }

        default:
            break;
        }

        // Two more values are skipped for every type.
        getAddFilter().skip( 2 );
        getAddFilter().skip( 2 );

        if( charUsed > 0 )
        {
            // The string is read only to consume it; its text is not kept.
            short size = getAddFilter().getShort();
            getAddFilter().readString( size );
        }
    }

    /**
     * Links every field of the pivot range to the data fields named by its indexes
     */
    private void resolveFieldRefs()
    {
        DataFieldArea dataFieldRef = getFieldSet().getDataFieldArea();
        int i = getFieldSet().getFieldCount();
        // Fields are visited from the last index down to 0.
        while( --i >= 0 )
        {
            FieldItems field = getFieldSet().getItem(i);
            int idx1 = field.getAutoSortBy();
            int idx2 = field.getAutoShowRankBy();

            // An index of -1, which readFieldExtension stores for 65535, leaves the link null; any
            // other index is looked up in the data field area.
            field.setAutoSortField( (idx1 != -1) ? dataFieldRef.getField(idx1) : null );
            field.setAutoShowField( (idx2 != -1) ? dataFieldRef.getField(idx2) : null );
        }
    }

    /**
     * Filled by the constructor on first use and reused by later readers.
     */
    static Class pivotRangeImplClass;

    /**
     * Loads a class by name, reporting a missing class as a NoClassDefFoundError.
     * @param className the class name, ex. "java.lang.String".
     * @return the class object.
     */
    static Class classForName( String className )
    {
        try
        {
            return Class.forName( className );
        }
        catch( ClassNotFoundException e )
        {
            // The checked ClassNotFoundException becomes an unchecked error that carries it as
            // cause, so callers such as the constructor need no throws clause.
            NoClassDefFoundError error = new NoClassDefFoundError();
            error.initCause( e );
            throw error;
        }
    }
}
