/*
 * Parses nested binary records, each behind an 8-byte header, into a drawing group, its drawings
 * and shapes, a selection, or a property set. Each public read method binds a byte range with
 * setBuffer, checks the type of the first record, and walks into container records with
 * enterRecord and exitRecord, which save and restore the end of the enclosing container. The
 * cursor fields pos, recEnd, containerEnd and bufferLimit are shared by all readers; when a record
 * runs past bufferLimit, fillBuffer gets more bytes from the callback and shifts those offsets.
 * read must come before readDrawing, which fails without a group, and readSelection does nothing
 * until readDrawing has set m_dg. Malformed input throws through fail.
 */
package com.mirafen.drawing;

import com.mirafen.paint.IntRect;
import com.mirafen.util.ArrayUtil;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.RecoveryContext;
import com.mirafen.util.StringUtil;
import com.mirafen.util.UniqueId;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance keeps its drawing group across calls and passes itself to the drawings and shapes
 * it creates.
 */
public class EscherDrawingReader extends ArrayUtil
  implements RecoveryContext, ImageFormats, DrawingMarker, com.mirafen.util.RecordInput, com.mirafen.util.ShapeData
{
  /**
   * Set by read and required by readDrawing; read fails if it is already set, and clears it again
   * when reading fails.
   */
  public DrawingGroup m_dgg;
  /**
   * Drawing built by the latest readDrawingContainer; readSelection resolves shape IDs against it,
   * and it is cleared when readDrawing fails.
   */
  public ShapeDrawing m_dg;
  /**
   * Shape being built by readShapeRecords; it is null once a shape has been discarded.
   */
  public ShapeImpl m_sp;
  /**
   * Group that new shapes are created in; readShapeContainer restores it after each nested
   * container.
   */
  public GroupShapeImpl m_spgr;
  byte[] buffer;
  /**
   * Where the data starts in buffer; after each refill, fillBuffer puts pos back here.
   */
  int bufferBase;
  int bufferLimit;
  int pos;
  /**
   * End of the enclosing container, relative to the current buffer; Integer.MAX_VALUE at top
   * level.
   */
  int containerEnd;
  int recInstance;
  int recVersion;
  short recType;
  int recLength;
  /**
   * End of the current record body, which is also where nextRecord looks for the next header.
   */
  int recEnd;
  /**
   * Total bytes dropped by refills; enterRecord adds it to make a saved end absolute.
   */
  int bufferOffset;
  DrawingReaderCallback source;
  public Object m_context;
  private final LegacyShapeIDReadInfo shapeIds = new LegacyShapeIDReadInfo();

  /**
   * A reader built this way has no drawing group, so read must be called before readDrawing.
   */
  public EscherDrawingReader(DrawingReaderCallback source) {
    this.source = source;
  }

  /**
   * Shares the group already read by another reader, so readDrawing can be called without read;
   * the cursor and shape state start empty.
   */
  public EscherDrawingReader(EscherDrawingReader other, DrawingReaderCallback source) {
    this.m_dgg = other.m_dgg;
    this.source = source;
  }

  public void read(DrawingGroup drawingGroup, Object context, byte[] data, int offset, int limit) throws Exception {
    try {
      // A reader holds one drawing group; a second read on the same reader fails.
      if (this.m_dgg != null) {
        fail();
      }
      setBuffer(context, data, offset, limit);
      this.m_dgg = drawingGroup;
      // The data must open with a record of type -4096, which is read as the group container.
      if ((!nextRecord()) || (this.recType != -4096)) {
        fail();
      }
      readDrawingGroup();
    } catch (Exception e) {
      // Clearing the group on failure lets read be called again on this reader.
      this.m_dgg = null;
      throw e;
    }
    releaseBuffer();
  }

  /**
   * Reads one drawing container of type -4094 against the group read earlier and returns the
   * drawing built from it.
   */
  public ShapeDrawing readDrawing(Object context, DrawingClient client, byte[] data, int offset, int limit) throws Exception {
    ShapeDrawing shapeDrawing;
    try {
      if (this.m_dgg == null) {
        fail();
      }
      setBuffer(context, data, offset, limit);
      if ((!nextRecord()) || (this.recType != -4094)) {
        fail();
      }
      shapeDrawing = readDrawingContainer(client);
    } catch (Exception e) {
      // With m_dg cleared, a later readSelection leaves the selection empty.
      this.m_dg = null;
      throw e;
    }
    releaseBuffer();
    return shapeDrawing;
  }

  /**
   * Reads a single record and hands its whole body to properties only when its type is -4085; any
   * other type is ignored.
   */
  public void readGelFrame(PropertySet properties, Object context, byte[] data, int offset, int limit) throws Exception {
    setBuffer(context, data, offset, limit);
    this.recVersion = 15;
    if (nextRecord()) {
      this.containerEnd = this.recEnd;
      switch (this.recType) {
      case -4085:
        properties.readProperties(ByteBuffers.Wrapper.wrap(readRest()), this.m_dgg, this.recInstance);
      }
    }
    releaseBuffer();
  }

  public void readSelection(SelectionManager selection, Object context, byte[] data, int offset, int limit)
    throws Exception
  {
    // The selection is reset first, so it stays empty when no drawing has been read or the record
    // is not of type -3815.
    selection.selectionType = 0;
    selection.focusShape = null;
    selection.selectedShapes.clear();
    selection.dirty = true;

    if (this.m_dg == null) return;
    setBuffer(context, data, offset, limit);
    if (nextRecord()) {
      this.containerEnd = this.recEnd;
      ShapeImpl selected;
      switch (this.recType) {
      case -3815:
        // Body layout: count of shape IDs, selection type (low 16 bits kept), focus shape ID, then
        // that many shape IDs.
        int i = readInt();
        selection.selectionType = ((short)(readInt() & 0xFFFF));
        selection.focusShape = this.m_dg.findShape(readInt());
        // IDs not found in the drawing are dropped, so the selection can hold fewer than i shapes.
        for (int j = 0; j < i; j++) {
          selected = this.m_dg.findShape(readInt());
          if (selected != null) {
            selection.selectedShapes.add(selected);
          }
        }
        // Without a valid focus, the first selected shape becomes the focus; e.g. an unknown focus
        // ID with IDs 5 and 7 found gives focus 5.
        if ((selection.focusShape == null) && (selection.selectedShapes.getSize() > 0))
          selection.focusShape = ((ShapeImpl)selection.selectedShapes.getObject(0));
        break;
      }
    }
    releaseBuffer();
  }

  /**
   * recEnd starts at offset so the first nextRecord reads the header there, and an unbounded
   * containerEnd lets top-level records run past limit through refills.
   */
  protected void setBuffer(Object context, byte[] data, int offset, int limit)
    throws Exception
  {
    this.m_context = context;
    this.buffer = data;
    this.recEnd = offset;
    this.pos = offset;
    this.bufferBase = offset;
    this.bufferLimit = limit;
    this.containerEnd = 2147483647;
    this.bufferOffset = 0;
  }

  /**
   * New bytes are placed from bufferBase, so the size of the dropped chunk is taken off recEnd and
   * containerEnd; e.g. base 0, limit 100, recEnd 130 gives recEnd 30 and bufferOffset 100. Without
   * a source, running off the end fails.
   */
  protected void fillBuffer()
    throws Exception
  {
    if (this.source == null) fail();
    int i = this.bufferLimit - this.bufferBase;
    this.recEnd -= i;
    this.containerEnd -= i;
    this.bufferOffset += i;
    this.bufferLimit = this.source.getMoreBytes(this.m_context);
    this.pos = this.bufferBase;
  }

  protected void releaseBuffer()
    throws Exception
  {
    this.buffer = null;
    this.bufferLimit = 0;
    this.m_context = null;
  }

  /**
   * Returns false exactly when the current record ends at containerEnd; otherwise it reads the
   * header at the old recEnd and sets recEnd to the header end plus the record length.
   */
  boolean nextRecord()
    throws Exception
  {
    while (this.recEnd > this.bufferLimit) fillBuffer();
    this.pos = this.recEnd;
    if (this.recEnd == this.containerEnd)
      return false;
    // The 8 header bytes must fit in the container, e.g. containerEnd 100 with recEnd 96 fails;
    // raising recEnd first also lets the header reads pass their bound checks.
    if ((this.recEnd += 8) > this.containerEnd) fail();
    readRecordHeader();
    this.recEnd = (this.pos + this.recLength);
    return true;
  }

  // 8-byte record header: version and instance, type, length.
  final void readRecordHeader()
    throws Exception
  {
    int i = readShort();
    // The mask removes the sign extension of the short; e.g. 0x0F12 gives version 2 and instance
    // 0x0F1 (241).
    this.recVersion = (i & 0xF);
    this.recInstance = ((i & 0xFFF0) >>> 4);
    this.recType = readShort(); this.recLength = readInt();
  }

  /**
   * Makes the current record the container: containerEnd becomes its end and recEnd its body
   * start, so nextRecord reads its first child. It returns the old containerEnd plus bufferOffset,
   * which stays valid across refills and must be passed to exitRecord.
   */
  final int enterRecord()
    throws Exception
  {
    int i = this.containerEnd + this.bufferOffset;
    this.containerEnd = this.recEnd;
    this.recEnd = this.pos;
    return i;
  }

  /**
   * Jumps to the end of the container, skipping any children not read, and turns the saved
   * absolute end back into a buffer-relative one; e.g. saved 500 with bufferOffset 100 gives
   * containerEnd 400.
   */
  final void exitRecord(int savedEnd)
    throws Exception
  {
    while (this.containerEnd > this.bufferLimit) fillBuffer();
    this.recEnd = (this.pos = this.containerEnd);
    this.containerEnd = (savedEnd - this.bufferOffset);
  }

  void readBlipStore()
    throws Exception
  {
    // The container instance sizes the image table before its entries are added.
    this.m_dgg.m_imageTable.preAllocate(this.recInstance);
    int i = enterRecord();
    // Each child of type -4089 becomes one ImageData appended to the table; other children are
    // skipped.
    while (nextRecord()) {
      switch (this.recType) {
      case -4089:
        byte b = readByte();
        // The first byte indexes s_imageFormats; a value out of range fails.
        if ((b < 0) || (b >= s_imageFormats.length)) fail();
        int format = s_imageFormats[b];
        UniqueId identifier1 = new UniqueId();
        UniqueId identifier2 = new UniqueId();
        skip(1);
        readBytes(identifier1.m_bytes, 16);
        skip(2);
        // j is the size of the embedded image record; zero gives an entry with null data and the
        // error format.
        int j = readInt();
        int k = readInt();
        skip(4);
        short usage = (short)readByte();
        int nameLength = readByte();
        skip(2);
        String str = null;
        // The name is read as 16-bit characters up to a zero terminator; nameLength only decides
        // whether a name is there.
        if (nameLength > 0) {
          CharBuffer name = new CharBuffer();
          char ch;
          while ((ch = (char)readShort()) != 0) {
            name.append(ch);
          }
          str = name.toString();
        }
        byte[] data;
        char flagByte = 'ÿ';
        boolean hasExtraId = false;
        if (j > 0) {
          // The nested header is read in place without moving recEnd, so remaining() runs to the
          // end of the outer record.
          readRecordHeader();

          // Bit 0 of the nested instance means a second 16-byte identifier follows, which replaces
          // the one read from the outer record.
          hasExtraId = (this.recInstance & 0x1) != 0;
          switch (b) {
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
            readBytes(identifier2.m_bytes, 16);
            if (hasExtraId)
              readBytes(identifier1.m_bytes, 16);
            // Non-metafile formats carry one flag byte before the data; metafiles keep the default
            // 0xFF.
            if (!ImageData.isFormatMetafile(format))
              flagByte = (char)readByte();
            data = new byte[remaining()];
            readBytes(data, remaining());
            break;
          default:
            data = new byte[remaining()];
            readBytes(data, remaining());
          }

        }
        else
        {
          data = null;
          format = ImageData.eFormatError;
        }

        ImageData image = new ImageData(data, format, str, usage, k, identifier1, identifier2, hasExtraId, this.m_dgg.getGroup(), flagByte);

        this.m_dgg.m_imageTable.add(image);
      }
    }

    exitRecord(i);
  }

  void readDrawingGroup()
    throws Exception
  {
    // A child of type -4090 is required; without one, the group fails to read.
    int i = enterRecord();
    int j = 0;
    while (nextRecord())
      switch (this.recType) {
      case -4090:
        j = 1;
        readInt();

        // k counts clusters; each of the k-1 pairs that follow appends cluster m to the list of
        // its group ID; e.g. groups 1, 2, 1 give group 1 the clusters [1, 3] and group 2 the
        // cluster [2].
        int k = readInt();
        readInt();
        readInt();

        this.m_dgg.idClusters.clear();
        for (int m = 1; m < k; m++) {
          int n = readInt();
          this.shapeIds.addShapeId(n, m);
          readInt();
        }

        break;
      case -3814:
        // The count comes from the instance and is capped at the array size, so extra colors are
        // left unread.
        int mruCount = Math.min(this.recInstance, this.m_dgg.m_mruColors.length);
        this.m_dgg.m_nMruColors = mruCount;
        for (int i1 = 0; i1 < mruCount; i1++) {
          this.m_dgg.m_mruColors[i1] = readInt();
        }

        // For example, 10 colors gives position 2.
        this.m_dgg.m_nMruPos = (this.m_dgg.m_nMruColors % 8);
        break;
      case -4095:
        readBlipStore();
      }

    if (j == 0) fail();
    exitRecord(i);
  }

  /**
   * A -4088 child creates the drawing and registers it with the group; -4093 children add shapes
   * and -3816 children add regroup items. Any of these before the drawing exists fails, as does a
   * container without a -4088 child.
   */
  ShapeDrawing readDrawingContainer(DrawingClient client) throws Exception {
    this.m_dg = null;
    int i = enterRecord();
    while (nextRecord()) {
      switch (this.recType) {
      case -4088:
        // The instance is the drawing ID; it also picks the cluster list that resolveShapeId uses.
        this.m_dg = client.createDrawing(this.m_dgg, this.recInstance, this);
        this.shapeIds.setGroupId(this.recInstance);

        skip(4);

        readInt();
        this.m_dgg.addDrawing(this.m_dg, this.recInstance, this);

        if (!this.m_dgg.bHeaderFooter) {
          this.source.initDrawingClient(client, this.m_dg);
        }
        break;
      case -4093:
        if (this.m_dg == null) fail();
        readShapeContainer(true);

        break;
      case -3816:
        if (this.m_dg == null) fail();
        for (int k = 0; k < this.recInstance; k++) {
          // The record holds the new ID first, as the writer writes it.
          short fridNew = readShort();
          this.m_dg.attachRegroupItem(new RegroupItem(readShort(), fridNew), null);
        }

      }

    }

    if (this.m_dg == null) fail();
    exitRecord(i);
    return this.m_dg;
  }

  /**
   * The first child must be a -4092 record holding -4087 and then -4086; the -4086 record creates
   * the patriarch group and fails unless the low 3 bits of its flags equal 5.
   */
  void readSpgrContainer()
    throws Exception
  {
    if ((nextRecord()) && (this.recType == -4092)) {
      int i = enterRecord();

      int j = 0;
      int k = 0;
      while (nextRecord())
        switch (this.recType) {
        case -4087:
          j = 1;
          break;
        case -4086:
          if (j == 0) fail();
          k = 1;
          int m = readInt();
          // This group becomes m_spgr, the parent of the shapes created next.
          this.m_spgr = new GroupShapeImpl(this.m_dg, m, null, this);
          this.m_dg.setPatriarchGroup(this.m_spgr, null);

          if ((readInt() & 0x7) != 5)
            fail();
        }

      if (k == 0) fail();
      exitRecord(i); return;
    }

    fail();
  }

  void readShapeContainer(boolean topLevel)
    throws Exception
  {
    int i = enterRecord();
    if (topLevel) {
      readSpgrContainer();
    } else if (nextRecord()) {
      if (this.recType != -4092) fail();
      readShapeRecords(true);
    }

    while (nextRecord())
      switch (this.recType) {
      case -4093:
        // After the nested call, m_spgr is restored so that later siblings go back into this
        // container's group.
        GroupShapeImpl savedGroup = this.m_spgr;
        readShapeContainer(false);
        this.m_spgr = savedGroup;

        break;
      case -4092:
        readShapeRecords(false);
      }

    exitRecord(i);
  }

  /**
   * Builds m_sp from a shape's records and appends it to its parent group. It returns early,
   * without appending, when the type is unknown or the flags or client data discard the shape;
   * records that need a shape fail if they come before -4086.
   */
  void readShapeRecords(boolean isGroup) throws Exception {
    this.m_sp = null;
    int i = enterRecord();
    IntRect coordinateSpace = null;
    while (nextRecord()) {
      int k;
      switch (this.recType) {
      case -4085:
        if (this.m_sp == null) fail();
        ByteBuffer propertyData = ByteBuffers.Wrapper.wrap(readRest());
        this.m_sp.readProperties(propertyData, this.m_dgg, this.recInstance);
        // The shape serves as its own property set, so name and rotation come from the properties
        // just read.
        applyProperties(this.m_sp, this.m_sp);
        break;
      case -4083:
        if (this.m_sp == null) fail();
        // When the body lies wholly in the buffer, the callback reads it in place; otherwise
        // readRest copies it across refills.
        if (this.recEnd <= this.bufferLimit) {
          this.source.readClientTextbox(this.m_context, this.m_sp, this.buffer, this.pos, this.recEnd - this.pos);
        } else {
          byte[] data = readRest();
          this.source.readClientTextbox(this.m_context, this.m_sp, data, 0, data.length);
        }

        break;
      case -4081:
        if (this.m_sp == null) fail();
        this.m_sp.setChildAnchor(new IntRect(readInt(), readInt(), readInt(), readInt()));

        break;
      case -4080:
        if (this.m_sp == null) fail();
        if (this.recEnd <= this.bufferLimit) {
          this.m_sp.initClientAnchor(this.source.readClientAnchor(this.m_context, this.buffer, this.pos, this.recEnd - this.pos));
        } else {
          byte[] data = readRest();
          this.m_sp.initClientAnchor(this.source.readClientAnchor(this.m_context, data, 0, data.length));
        }

        break;
      case -4079:
        if (this.m_sp == null) fail();
        if (this.recEnd <= this.bufferLimit) {
          this.m_sp = this.source.readClientData(this.m_context, this.m_sp, this.buffer, this.pos, this.recEnd - this.pos);
        } else {
          byte[] data = readRest();
          this.m_sp = this.source.readClientData(this.m_context, this.m_sp, data, 0, data.length);
        }
        // The callback may replace the shape; a null or Stub result discards it and ends the shape
        // early.
        if ((this.m_sp == null) || ((this.m_sp instanceof ShapeBase.Stub))) {
          this.m_sp = null;
          exitRecord(i);
          return;
        }break;
      case -4087:
        coordinateSpace = new IntRect(readInt(), readInt(), readInt(), readInt());
        break;
      case -4086:
        // A group needs the coordinate rectangle from -4087 before its -4086 record.
        if ((isGroup) && (coordinateSpace == null)) {
          fail();
        }
        k = readInt();

        if (!isGroup) {
          // The instance gives the shape type; an unknown type yields null, and the shape is
          // skipped.
          this.m_sp = createShape(this.recInstance, k);
          if (this.m_sp == null) {
            exitRecord(i);
            return;
          }
          // The default name uses the ID as resolved through the drawing's cluster list.
          String str = this.m_sp.getDefaultName(this.shapeIds.resolveShapeId(k));
          this.m_sp.setName(str);
          int j = readInt();
          // Flag rules: bit 2 must be clear, bit 0 must be clear for a non-group, and bit 1 must
          // be set exactly when the shape is top-level.
          if ((j & 0x4) != 0) {
            fail();
          }
          if ((j & 0x1) != 0 ^ isGroup) {
            fail();
          }
          if ((((j & 0x2) != 0 ? 1 : 0) ^ (this.m_sp.isTopLevel() ? 0 : 1)) != 0) {
            fail();
          }
          // Bit 3, or bit 8 or bit 10, discards the shape; otherwise bits 6 and 7 give horizontal
          // and vertical flip.
          if ((j & 0x8) == 0) {
            this.m_sp.setHorizontalFlip((j & 0x40) != 0);
            this.m_sp.setVerticalFlip((j & 0x80) != 0);

            if ((j & 0x500) != 0) {
              this.m_sp = null;
              exitRecord(i);
              return;
            }
          }
          else
          {
            this.m_sp = null;
            exitRecord(i);
            return;
          }
        }
        else {
          // The new group becomes the parent of the shapes that follow in the enclosing container.
          this.m_sp = (this.m_spgr = createGroupShape(k));
          this.m_spgr.setCoordinateSpace(coordinateSpace);
        }
      }
    }

    // m_sp must be set by now, which takes a -4086 record that did not discard the shape.
    this.m_sp.getParentGroupShape().appendShape(this.m_sp, false);

    exitRecord(i);
  }

  final int remaining() {
    return this.recEnd - this.pos;
  }

  /**
   * Copies count bytes, draining the buffer and refilling as needed; fails if the record has fewer
   * than count bytes left.
   */
  final void readBytes(byte[] target, int count) throws Exception {
    if (this.recEnd - this.pos < count) fail();
    int j = 0;
    while (this.bufferLimit - this.pos < count) {
      int i = this.bufferLimit - this.pos;
      System.arraycopy(this.buffer, this.pos, target, j, i);
      j += i;
      this.pos += i;
      count -= i;
      fillBuffer();
    }
    System.arraycopy(this.buffer, this.pos, target, j, count);
    this.pos += count;
  }

  // Little-endian read of count bytes that may span a buffer refill.
  final int readUnsigned(int count) throws Exception {
    int i = 0;
    for (int j = 0; j < count; j++) {
      if (this.pos == this.bufferLimit) fillBuffer();
      i |= (this.buffer[(this.pos++)] & 0xFF) << j * 8;
    }
    return i;
  }

  /**
   * Each reader checks the record bound first, then reads straight from the buffer when all the
   * bytes are there, or through readUnsigned across a refill.
   */
  final byte readByte() throws Exception {
    if (this.recEnd - this.pos < 1) fail();
    return this.bufferLimit - this.pos >= 1 ? 
      (byte)(this.buffer[(this.pos++)] & 0xFF) : 
      (byte)readUnsigned(1);
  }

  /**
   * Little-endian; e.g. bytes 01 02 00 00 give 513.
   */
  final int readInt() throws Exception {
    if (this.recEnd - this.pos < 4) fail();
    return this.bufferLimit - this.pos >= 4 ? 
      this.buffer[(this.pos++)] & 0xFF | (this.buffer[(this.pos++)] & 0xFF) << 8 | (this.buffer[(this.pos++)] & 0xFF) << 16 | (this.buffer[(this.pos++)] & 0xFF) << 24 : 
      readUnsigned(4);
  }

  /**
   * The cast keeps bit 15 as the sign, e.g. FF FF gives -1, so record types compare against
   * negative constants.
   */
  final short readShort() throws Exception {
    if (this.recEnd - this.pos < 2) fail();
    return this.bufferLimit - this.pos >= 2 ? 
      (short)(this.buffer[(this.pos++)] & 0xFF | (this.buffer[(this.pos++)] & 0xFF) << 8) : 
      (short)readUnsigned(2);
  }

  /**
   * An overshoot past bufferLimit carries into the refilled buffer; e.g. limit 100, pos 98, skip 5
   * refills and leaves pos at bufferBase + 3.
   */
  final void skip(int count) throws Exception {
    if (this.recEnd - this.pos < count) fail();
    int i = 0;
    this.pos += count;
    while (this.pos > this.bufferLimit) {
      this.pos = (this.pos - this.bufferLimit);
      i = this.pos;
      fillBuffer();
    }
    if (i != 0)
      this.pos += i;
  }

  /**
   * Copies the body from pos to recEnd, across refills if needed.
   */
  final byte[] readRest()
    throws Exception
  {
    byte[] data = new byte[this.recEnd - this.pos];
    int i = 0;
    while (this.recEnd > this.bufferLimit) {
      System.arraycopy(this.buffer, this.pos, data, i, this.bufferLimit - this.pos);
      i += this.bufferLimit - this.pos;
      this.pos = this.bufferLimit;
      fillBuffer();
    }
    System.arraycopy(this.buffer, this.pos, data, i, this.recEnd - this.pos);
    return data;
  }

  /**
   * Format errors found by this reader are thrown as FileFormatException.
   */
  static final void fail()
    throws Exception
  {
    throw new com.mirafen.util.FileFormatException();
  }

  /**
   * Maps the record instance to a shape in the current group; 109 and 202 share a kind, 201 gives
   * a Stub carrying its resolved number, and any other type returns null.
   */
  protected ShapeImpl createShape(int shapeType, int shapeId)
    throws Exception
  {
    switch (shapeType) {
    case 3:
      return new AutoShapeImpl(this.m_dg, shapeId, this.m_spgr, (short)1, this);
    case 1:
      return new AutoShapeImpl(this.m_dg, shapeId, this.m_spgr, (short)0, this);
    case 75:
      return new PictureShape(this.m_dg, shapeId, this.m_spgr, this);
    case 20:
      return new AutoShapeImpl(this.m_dg, shapeId, this.m_spgr, (short)2, this);
    case 0:
      return new AutoShapeImpl(this.m_dg, shapeId, this.m_spgr, (short)9, this);
    case 19:
      return new AutoShapeImpl(this.m_dg, shapeId, this.m_spgr, (short)19, this);
    case 109:
    case 202:
      return new AutoShapeImpl(this.m_dg, shapeId, this.m_spgr, (short)3, this);
    case 201:
      ShapeBase.Stub stub = new ShapeBase.Stub(this.m_dg, shapeId, this.m_spgr, this);
      stub.setShapeNumber(this.shapeIds.resolveShapeId(shapeId), this);
      return stub;
    }
    return null;
  }

  protected GroupShapeImpl createGroupShape(int shapeId)
    throws Exception
  {
    // Group shape records must have instance 0.
    if (this.recInstance != 0) {
      fail();
    }

    return new GroupShapeImpl(this.m_dg, shapeId, this.m_spgr, this);
  }

  public Object getFileRecoveryCookie() {
    return this.source.getFileRecoveryCookie();
  }

  private void applyName(ShapeImpl shape, PropertySet properties) {
    // Only a non-empty name from property 896 replaces the default name.
    String str = properties.getString((short)896);
    if (StringUtil.isNotNullOrEmpty(str, true))
      shape.setName(str);
  }

  private void applyRotation(ShapeImpl shape, PropertySet properties) {
    // Unlike the name, the rotation is applied without a check.
    double d = properties.getDouble((short)4);
    shape.setRotationInDegrees(d);
  }

  private void applyProperties(ShapeImpl shape, PropertySet properties)
  {
    applyName(shape, properties);
    applyRotation(shape, properties);
  }

  /**
   * Maps drawing IDs to the ordered cluster numbers read from the group record, so that shape IDs
   * can be turned into per-drawing numbers.
   */
  private class LegacyShapeIDReadInfo
  {
    private int groupId;
    HashMap idsByGroup = new HashMap();

    void setGroupId(int id) {
      this.groupId = id;
    }

    void addShapeId(int group, int cluster) {
      ArrayList ids = (ArrayList)this.idsByGroup.get(group);
      if (ids == null) {
        ids = new ArrayList();
        this.idsByGroup.put(group, ids);
      }
      ids.add(Integer.valueOf(cluster));
    }

    // Keeps the low 10 bits; each cluster listed before the id's cluster adds 1024.
    int resolveShapeId(int shapeId) {
      ArrayList ids = (ArrayList)this.idsByGroup.get(this.groupId);
      if ((ids != null) && (ids.size() > 0)) {
        // e.g. clusters [1, 3] and shapeId 3077 (cluster 3, low bits 5): cluster 3 is at index 1,
        // so the result is 5 + 1024 = 1029; a cluster not in the list adds 1024 for every entry.
        int id = shapeId & 1023;
        int cluster = shapeId >>> 10;

        for (int index = 0; (index < ids.size()) && 
          (((Integer)ids.get(index)).intValue() != cluster); index++) {
          id += 1024;
        }
        return id;
      }

      // Without clusters for the current drawing, only the low 10 bits are kept.
      return shapeId & 1023;
    }
  }
}
