package com.mirafen.drawing;

import com.mirafen.paint.IntRect;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.ss.Sheet;
import com.mirafen.util.Array;
import com.mirafen.util.ArrayUtil;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class EscherDrawingWriter extends ArrayUtil implements ImageFormats, DrawingMarker {
    private EscherDrawingWriter.LegacyShapeIDWriteInfo shapeIds;
    private ClientDataWriter clientWriter;
    private ByteBuffers.Output buffer = ByteBuffers.Output.allocate(4096);
    private int[] lengthPositions = new int[64];
    private int[] recordBodyStarts = new int[64];
    private int depth = 0;
    private Object context;

    public EscherDrawingWriter(ClientDataWriter clientDataWriter) {
        this.clientWriter = clientDataWriter;
    }

    public ByteBuffer write(DrawingGroup dg) throws Exception {
        this.buffer.limit(0);
        if(!dg.isTransient()) {
            dg.prepareForWrite();
            this.beginContainer((short) -4096);
            this.beginRecord((short) -4090, 0, 0);
            this.shapeIds = this.new LegacyShapeIDWriteInfo(dg);
            this.buffer.putInt(this.shapeIds.getObjectCount());
            final int clusterCount = this.shapeIds.getClusterCount();
            this.buffer.putInt(clusterCount);
            this.buffer.putInt(this.countShapeRecords(dg));
            this.buffer.putInt(this.countVisibleShapes(dg));

            for(int k = 1; k < clusterCount; ++k) {
                final EscherDrawingWriter.LegacyShapeIDWriteInfo.Cluster cluster = this.shapeIds.getCluster(k);
                this.buffer.putInt(cluster.getFactory().getIndex());
                this.buffer.putInt(cluster.getNextHandleIndex());
            }

            this.endRecord();
            if(dg.m_nMruColors > 0) {
                this.beginRecord((short) -3814, 0, dg.m_nMruColors);

                for(int j = 0; j < dg.m_nMruColors; ++j) {
                    this.buffer.putInt(dg.m_mruColors[j]);
                }

                this.endRecord();
            }

            if(dg.m_imageTable.hasImages()) {
                BlipStore imageTable = dg.m_imageTable;
                int lenPos = imageTable.getSize();
                this.startRecord((short) -4095, 15, lenPos);

                for(int i = 0; i < lenPos; ++i) {
                    ImageData image = imageTable.getImage(i);
                    String name = image.getName();
                    final int blipType = image.getEscherFormat();
                    this.beginRecord((short) -4089, 2, blipType);
                    this.buffer.put((byte)blipType);
                    this.buffer.put((byte)0);
                    this.buffer.put(image.getPrimaryGUID().m_bytes);
                    this.buffer.putShort((short) 255);
                    // patched below with the size of the embedded image record
                    final int sizeFieldPos = this.buffer.position();
                    this.buffer.putInt(0);
                    this.buffer.putInt(image.size);
                    this.buffer.putInt(0);
                    this.buffer.put((byte)image.tag);
                    this.buffer.put((byte)(name != null?name.length() * 2 + 2:0));
                    this.buffer.put((byte)0);
                    this.buffer.put((byte)0);
                    int imageDataStartPos;
                    if(name != null) {
                        name = image.getName();
                        imageDataStartPos = 0;

                        while(true) {
                            if(imageDataStartPos >= name.length()) {
                                this.buffer.putChar('\u0000');
                                break;
                            }

                            this.buffer.putChar(name.charAt(imageDataStartPos));
                            ++imageDataStartPos;
                        }
                    }

                    if(image.isUsed()) {
                        final int imageRecord = image.getEscherRec(blipType);
                        imageDataStartPos = image.getEscherInst(blipType);
                        final int endRecordPos = this.buffer.position();
                        this.beginRecord((short)imageRecord, 0, (short)imageDataStartPos);
                        image.writeImageData(blipType, this.buffer);
                        this.endRecord();
                        this.buffer.putInt(sizeFieldPos, this.buffer.position() - endRecordPos);
                    }

                    this.endRecord();
                }

                this.endContainer();
                PropertySet properties = new PropertySet();
                properties.putInt((short)191, 524296);
                properties.putInt((short)385, 134217793);
                properties.putInt((short)448, 134217792);
                this.beginRecord((short) -4085, 3, properties.getNumProperties());
                properties.writeProperties(this.buffer);
                this.endRecord();
                properties.clear();
            }

            this.endContainer();
            this.buffer.position(0);
        }

        return this.buffer.getByteBuffer();
    }

    private int countShapeRecords(DrawingGroup dg) throws Exception {
        int count = 0;

        for(int i = 0; i < dg.getDrawingCount(); ++i) {
            count += this.getShapeRecordCount(dg.getDrawing(i));
        }

        return count;
    }

    private int countVisibleShapes(DrawingGroup dg) throws Exception {
        int count = 0;

        for(int i = 0; i < dg.getDrawingCount(); ++i) {
            if(!dg.getDrawing(i).isTransient()) {
                ++count;
            }
        }

        return count;
    }

    public ByteBuffer write(ShapeDrawing drawing, Object data) throws Exception {
        this.buffer.limit(0);
        if(drawing.isTransient()) {
            this.buffer.position(0);
            return this.buffer.getByteBuffer();
        } else {
            this.context = data;
            this.beginContainer((short) -4094);
            EscherDrawingWriter.LegacyShapeIDWriteInfo.HandleFactory factory = this.shapeIds.getFactory(drawing);
            this.beginRecord((short) -4088, 0, factory.getIndex());
            this.buffer.putInt(this.getShapeRecordCount(drawing));
            this.buffer.putInt(factory.getHandle().getValue());
            this.endRecord();
            if(drawing.hasRegroupItems()) {
                Array regroupItems = drawing.getRegroupItems();
                int size = regroupItems.getSize();
                this.beginRecord((short) -3816, 0, size);

                for(int i = 0; i < size; ++i) {
                    RegroupItem item = (RegroupItem)regroupItems.getObject(i);
                    this.buffer.putShort(item.m_fridNew);
                    this.buffer.putShort(item.m_fridOld);
                }

                this.endRecord();
            }

            this.writeShape(drawing.getPatriarchGroupShape());
            this.endContainer();
            this.context = null;
            this.buffer.position(0);
            return this.buffer.getByteBuffer();
        }
    }

    public ByteBuffer write(SelectionManager selection) throws Exception {
        this.context = null;
        this.buffer.limit(0);
        int count = 0;

        int i;
        ShapeImpl shape;
        for(i = 0; i < selection.selectedShapes.getSize(); ++i) {
            shape = (ShapeImpl)selection.selectedShapes.getObject(i);
            if(shape != null && !shape.isTransient() && !shape.isDeleted()) {
                ++count;
            }
        }

        if(count > 0 && selection.focusShape != null) {
            this.beginRecord((short) -3815, 0, 0);
            this.buffer.putInt(count);
            this.buffer.putInt(selection.selectionType & '\uffff');
            this.buffer.putInt(this.shapeIds.getHandle(selection.focusShape));

            for(i = 0; i < selection.selectedShapes.getSize(); ++i) {
                shape = (ShapeImpl)selection.selectedShapes.getObject(i);
                if(shape != null && !shape.isTransient() && !shape.isDeleted()) {
                    this.buffer.putInt(this.shapeIds.getHandle(shape));
                }
            }

            this.endRecord();
        }

        this.buffer.position(0);
        this.context = null;
        return this.buffer.getByteBuffer();
    }

    private int getShapeRecordCount(ShapeDrawing drawing) throws Exception {
        return drawing.isTransient()?0:1 + drawing.getShapeCount();
    }

    private void writeShape(ShapeImpl shape) throws Exception {
        if(!shape.isTransient()) {
            shape.prepareForWrite();
            boolean group = shape.isGroup();
            if(group) {
                this.beginContainer((short) -4093);
            }

            this.beginContainer((short) -4092);
            if(group) {
                this.beginRecord((short) -4087, 1, 0);
                IntRect coordinateSpace = ((GroupShapeImpl)shape).getCoordinateSpaceReadOnly();
                this.buffer.putInt(coordinateSpace.left);
                this.buffer.putInt(coordinateSpace.top);
                this.buffer.putInt(coordinateSpace.right);
                this.buffer.putInt(coordinateSpace.bottom);
                this.endRecord();
            }

            this.beginRecord((short) -4086, 2, this.getShapeTypeId(shape));
            this.buffer.putInt(this.shapeIds.getHandle(shape));
            int flags = 0;
            if(group) {
                flags |= 1;
                if(shape.isPatriarchGroup()) {
                    flags |= 4;
                }
            }

            if(!shape.isPatriarchGroup() && !shape.isTopLevel()) {
                flags |= 2;
            }

            if(shape.isHorizontalFlip()) {
                flags |= 64;
            }

            if(shape.isVerticalFlip()) {
                flags |= 128;
            }

            if(shape.hasAnchor()) {
                flags |= 512;
            }

            if(!group) {
                flags |= 2048;
            }

            this.buffer.putInt(flags);
            this.endRecord();
            int numProperties = shape.getNumProperties();
            if(numProperties > 0) {
                this.beginRecord((short) -4085, 3, numProperties);
                int recordSize = shape.getPropertyDataSize() + 8;
                shape.writeProperties(this.buffer);
                this.endRecord();
            }

            if(!shape.isPatriarchGroup()) {
                if(shape.isTopLevel()) {
                    this.writeClientAnchor(shape);
                } else {
                    this.writeChildAnchor(shape);
                }

                this.writeClientData(shape);
                this.writeClientTextbox(shape);
            }

            this.endContainer();
            if(group) {
                GroupShapeImpl groupShape = (GroupShapeImpl)shape;

                for(int i = 0; i < groupShape.getShapeCount(); ++i) {
                    this.writeShape(groupShape.getShapeImpl(i));
                }

                this.endContainer();
            }

        }
    }

    public ByteBuffer writeGelFrame(PropertySet properties, Object data) throws Exception {
        this.context = data;
        this.buffer.limit(0);
        int numProperties = properties.getNumProperties();
        if(numProperties > 0) {
            this.beginRecord((short) -4085, 3, numProperties);
            properties.writeProperties(this.buffer);
            this.endRecord();
        }

        this.buffer.position(0);
        this.context = null;
        return this.buffer.getByteBuffer();
    }

    private void beginContainer(short recordType) throws Exception {
        this.startRecord(recordType, 15, 0);
    }

    private void startRecord(short recordType, int version, int instance) throws Exception {
        this.beginRecord(recordType, version, instance);
    }

    private void endContainer() throws Exception {
        this.endRecord();
    }

    private void writeChildAnchor(ShapeImpl shape) throws Exception {
        this.beginRecord((short) -4081, 0, 0);
        IntRect childAnchor = shape.getChildAnchorReadOnly();
        this.buffer.putInt(childAnchor.left);
        this.buffer.putInt(childAnchor.top);
        this.buffer.putInt(childAnchor.right);
        this.buffer.putInt(childAnchor.bottom);
        this.endRecord();
    }

    private void writeClientAnchor(ShapeImpl shape) throws Exception {
        this.beginRecord((short) -4080, 0, 0);
        if(shape.getDrawingGroup().legacyAnchors) {
            this.fromDrawingClient(this.buffer, this.context, shape.getClientAnchorReadOnly(), shape.m_dg.getClient());
        } else {
            this.clientWriter.writeClientAnchor(this.buffer, this.context, shape.getClientAnchorReadOnly(), shape.m_dg.getClient());
        }

        this.endRecord();
    }

    private void fromDrawingClient(ByteBuffers.Output output, Object data, ShapeRegion region, DrawingClient client) {
        ClientAnchorImpl anchor = (ClientAnchorImpl)region;
        Sheet.fromDrawingClient(client);

        output.putShort((short)anchor.getCol1());
        output.putShort(anchor.m_nC1);
        output.putShort((short)anchor.getRow1());
        output.putShort(anchor.m_nR1);
    }

    private void writeClientData(ShapeImpl shape) throws Exception {
        if(shape.m_cd != null) {
            this.beginRecord((short) -4079, 0, 0);
            this.clientWriter.writeClientData(this.buffer, this.context, shape);
            this.endRecord();
        }
    }

    private void writeClientTextbox(ShapeImpl shape) throws Exception {
        if(shape.hasClientTextbox()) {
            this.beginRecord((short) -4083, 0, 0);
            this.clientWriter.writeClientTextbox(this.buffer, this.context, shape);
            this.endRecord();
        }
    }

    // Writes the record header; the length field is skipped here and filled in by endRecord.
    private void beginRecord(short recordType, int version, int instance) throws Exception {
        this.buffer.putShort((short)(instance << 4 | version & 15));
        this.buffer.putShort(recordType);
        this.lengthPositions[this.depth] = this.buffer.position();
        this.recordBodyStarts[this.depth] = this.lengthPositions[this.depth] + 4;
        ++this.depth;
        this.buffer.skip(4);
    }

    private void endRecord() throws Exception {
        int position = this.buffer.position();
        --this.depth;
        this.buffer.putInt(this.lengthPositions[this.depth], position - this.recordBodyStarts[this.depth]);
    }

    private int getShapeTypeId(ShapeImpl shape) throws Exception {
        switch(shape.m_eType) {
            case 1:
                switch(shape.m_eShape) {
                    case 0:
                        return 1;
                    case 1:
                        return 3;
                    case 2:
                        return 20;
                    case 3:
                    case 4:
                        return 202;
                    case 9:
                        return 0;
                    case 19:
                        return 19;
                }
                break;
            case 2:
                return 201;
            case 3:
                return 75;
            case 4:
                return 0;
        }

        throw new Exception();
    }

    private class LegacyShapeIDWriteInfo {
        private final Array clusters = new Array(Cluster.class, 1, true);
        private HashMap shapeHandles = new HashMap();
        private HashMap handleFactories = new HashMap();
        private int objectCount = 0;

        private void assignHandles(GroupShapeImpl groupShape, EscherDrawingWriter.LegacyShapeIDWriteInfo.HandleFactory factory) {
            int shapeCount = groupShape.getShapeCount();
            if(this.shapeHandles.get(groupShape) == null) {
                this.shapeHandles.put(groupShape, factory.getOrCreateHandle());
            }

            for(int i = 0; i < shapeCount; ++i) {
                ShapeImpl shape = groupShape.getShapeImpl(i);
                if(shape.isGroup()) {
                    this.assignHandles((GroupShapeImpl)shape, factory);
                } else if(this.shapeHandles.get(shape) == null) {
                    this.shapeHandles.put(shape, factory.getOrCreateHandle());
                }
            }

        }

        int getObjectCount() { return this.objectCount; }

        int getClusterCount() {
            return this.clusters.getSize();
        }

        EscherDrawingWriter.LegacyShapeIDWriteInfo.Cluster getCluster(int index) {
            return (EscherDrawingWriter.LegacyShapeIDWriteInfo.Cluster)this.clusters.getObject(index);
        }

        EscherDrawingWriter.LegacyShapeIDWriteInfo.HandleFactory getFactory(ShapeDrawing drawing) {
            EscherDrawingWriter.LegacyShapeIDWriteInfo.HandleFactory factory = (EscherDrawingWriter.LegacyShapeIDWriteInfo.HandleFactory)this.handleFactories.get(drawing);
            return factory;
        }

        int getHandle(ShapeImpl shape) {
            return ((EscherDrawingWriter.LegacyShapeIDWriteInfo.Handle)this.shapeHandles.get(shape)).getValue();
        }

        private EscherDrawingWriter.LegacyShapeIDWriteInfo.Cluster newClusterFor(EscherDrawingWriter.LegacyShapeIDWriteInfo.Cluster cluster) {
            return this.newCluster(cluster.getFactory());
        }

        EscherDrawingWriter.LegacyShapeIDWriteInfo.Cluster newCluster(EscherDrawingWriter.LegacyShapeIDWriteInfo.HandleFactory factory) {
            int size = this.clusters.getSize();
            EscherDrawingWriter.LegacyShapeIDWriteInfo.Cluster cluster = new Cluster(size, factory);
            this.clusters.add(cluster);
            return cluster;
        }

        void recordObjectId(int id) {
            if(id >= this.objectCount) {
                this.objectCount = id + 1;
            }

        }

        private LegacyShapeIDWriteInfo(DrawingGroup dg) {
            int drawingCount = dg.getDrawingCount();

            for(int i = 0; i < drawingCount; ++i) {
                EscherDrawingWriter.LegacyShapeIDWriteInfo.HandleFactory factory = new HandleFactory(i);
                ShapeDrawing drawing = dg.getDrawing(i);
                if(this.handleFactories.get(drawing) == null) {
                    this.handleFactories.put(drawing, factory);
                }

                this.assignHandles(drawing.getPatriarchGroupShape(), factory);
            }

        }

        class Cluster {
            private final int index;
            private final Handle[] handles = new Handle[1024];
            private int nextHandleIndex = 0;
            private final HandleFactory factory;

            Handle newHandle() {
                if(this.nextHandleIndex > 1023) {
                    return LegacyShapeIDWriteInfo.this.newClusterFor(this).newHandle();
                } else if(this.handles[this.nextHandleIndex] != null) {
                    throw new AssertionError();
                } else {
                    Handle handle = this.handles[this.nextHandleIndex] = LegacyShapeIDWriteInfo.this.new Handle(this.nextHandleIndex, this);
                    ++this.nextHandleIndex;
                    return handle;
                }
            }

            int getIndex() {
                return this.index;
            }

            HandleFactory getFactory() {
                return this.factory;
            }

            int getNextHandleIndex() {
                return this.nextHandleIndex;
            }

            Cluster(int index, HandleFactory factory) {
                this.index = index;
                this.factory = factory;
            }
        }

        private final class Handle {
            private final int index;
            private final Cluster cluster;

            int getValue() {
                return this.cluster.getIndex() << 10 | this.index;
            }

            Cluster getCluster() {
                return this.cluster;
            }

            Handle(int index, Cluster cluster) {
                this.index = index;
                this.cluster = cluster;
                LegacyShapeIDWriteInfo.this.recordObjectId(this.getValue());
            }
        }

        private final class HandleFactory {
            private final int index;
            private Handle handle;

            Handle getOrCreateHandle() {
                this.handle = this.handle != null?this.handle.getCluster().newHandle():LegacyShapeIDWriteInfo.this.newCluster(this).newHandle();
                return this.handle;
            }

            int getIndex() {
                return this.index;
            }

            Handle getHandle() {
                return this.handle;
            }

            HandleFactory(int index) {
                this.index = index;
            }
        }
    }
}
