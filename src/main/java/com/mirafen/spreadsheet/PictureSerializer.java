package com.mirafen.spreadsheet;

import com.mirafen.drawing.PictureShape;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.ss.DrawingPartWriter;

import imaging.ImageLoader;

import java.io.StringWriter;

import opc.PackageRelationship;

/**
 * Writes a picture shape into a drawing part: a two-cell anchor holding a pic element whose blip
 * refers, through a new relationship of the drawing, to an image part. The picture goes into the
 * writer's picture buffers under that relationship id, and the writer saves it under the target.
 */
public class PictureSerializer extends ShapeXmlWriter
{
    static final String IMAGE_RELATIONSHIP = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";

    public void Serialize(StringWriter writer, ShapeImpl shape, DrawingPartWriter ctx)
    {
        PictureShape picture = (PictureShape) shape;
        int type = picture.isEmf() ? ImageLoader.EMF : new ImageLoader(picture).getImageType();
        String rId = "rId" + (ctx.DrawingsRelations.getCount() + 1);
        while (ctx.DrawingsRelations.getRelation(rId) != null)
            rId = rId + "_";
        String partName = ctx.GeneratePicturesName(type);
        ctx.DrawingsRelations.Add(rId, new PackageRelationship("/" + partName, IMAGE_RELATIONSHIP, rId, false));
        ctx.pictureBuffers.put(rId, picture);

        writer.write("<xdr:twoCellAnchor editAs=\"oneCell\">");
        writeAnchor(shape, writer, ctx);
        writer.write("<xdr:pic>");
        writer.write("<xdr:nvPicPr>");
        writeClientData(writer, shape, ctx);
        writer.write("<xdr:cNvPicPr /></xdr:nvPicPr>");
        writer.write("<xdr:blipFill><a:blip xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" r:embed=\""
            + rId + "\" /><a:stretch><a:fillRect /></a:stretch></xdr:blipFill>");
        writer.write("<xdr:spPr><a:prstGeom prst=\"rect\"><a:avLst /></a:prstGeom></xdr:spPr>");
        writer.write("</xdr:pic>");
        writer.write("<xdr:clientData />");
        writer.write("</xdr:twoCellAnchor>");
    }
}
