package com.mirafen.ss;

import com.mirafen.drawing.ImageData;
import com.mirafen.drawing.PictureShape;
import com.mirafen.drawing.ShapeImpl;

import imaging.ImageLoader;

import java.io.StringWriter;

import opc.PackageRelationship;

import xml.XmlUtil;

/**
 * Writes a header or footer picture into the sheet's header/footer VML part: a picture shape
 * (shape type 75) named after its place (LH, CH, RH, LF, CF, RF), sized in points from its
 * image, whose image data refers through a new relationship of the part to the picture, which
 * the part writer then saves under that relationship's target.
 */
public class HeaderFooterVmlSerializer extends ShapeSerializer
{
    static final String IMAGE_RELATIONSHIP = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";

    /** EMUs in a point. */
    private static final double EMUS_PER_POINT = 12700.0;

    public HeaderFooterVmlSerializer()
    {
    }

    @Override
    public void SerializeShapeType(final StringWriter sw)
    {
        sw.write("<v:shapetype id=\"_x0000_t75\" coordsize=\"21600,21600\" o:spt=\"75\" o:preferrelative=\"t\""
            + " path=\"m@4@5l@4@11@9@11@9@5xe\" filled=\"f\" stroked=\"f\">");
        sw.write("<v:stroke joinstyle=\"miter\"/>");
        sw.write("<v:path o:extrusionok=\"f\" gradientshapeok=\"t\" o:connecttype=\"rect\"/>");
        sw.write("<o:lock v:ext=\"edit\" aspectratio=\"t\"/>");
        sw.write("</v:shapetype>");
    }

    @Override
    public void Serialize(final StringWriter sw, final ShapeImpl shape, final DrawingPartWriter writer)
    {
        final PictureShape picture = (PictureShape)shape;
        final ImageLoader loader = new ImageLoader(picture);
        final int type = picture.isEmf() ? ImageLoader.EMF : loader.getImageType();

        final String rId = "rId" + (writer.DrawingsRelations.getCount() + 1);
        final String partName = writer.GeneratePicturesName(type);
        writer.DrawingsRelations.Add(rId, new PackageRelationship("/" + partName, IMAGE_RELATIONSHIP, rId, false));
        writer.pictureBuffers.put(rId, picture);

        final ImageData image = picture.getImageObj();
        final StringBuilder style = new StringBuilder("position:absolute;margin-left:0;margin-top:0");
        if (image != null && image.m_nWidth != 0 && image.m_nHeight != 0) {
            style.append(";width:").append(image.m_nWidth / EMUS_PER_POINT).append("pt");
            style.append(";height:").append(image.m_nHeight / EMUS_PER_POINT).append("pt");
        }
        style.append(";z-index:1");

        final String name = picture.getName();
        sw.write("<v:shape id=\"" + XmlUtil.encodeXML(name) + "\" o:spid=\"_x0000_s" + (1025 + writer.DrawingsRelations.getCount())
            + "\" type=\"#_x0000_t75\" style=\"" + style + "\">");
        final String title = picture.getString((short)261);
        sw.write("<v:imagedata o:relid=\"" + rId + "\"");
        if (title != null && title.length() > 0) {
            sw.write(" o:title=\"" + XmlUtil.encodeXML(title) + "\"");
        }
        sw.write("/>");
        sw.write("<o:lock v:ext=\"edit\" rotation=\"t\"/>");
        sw.write("</v:shape>");
    }
}
