package com.mirafen.ss;

import com.mirafen.drawing.ShapeImpl;
import com.mirafen.spreadsheet.ChartShape;

import opc.PackageRelationship;

import java.io.StringWriter;

/**
 * Writes a chart shape into a drawing part: a graphic frame that refers, through a new relationship
 * of the drawing, to a chart part. The chart XML goes into the writer's chart buffers under that
 * relationship id, and DrawingPartWriter.SerializeChartBuffer writes it out.
 */
public class ChartSheetDrawingWriter extends DrawingShapeWriter
{
    static final String CHART_RELATIONSHIP = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart";

    /**
     * A chart on a worksheet, anchored to its cells.
     */
    @Override
    public void Serialize(StringWriter writer, ShapeImpl shape, DrawingPartWriter drawingPartWriter)
    {
        writer.write("<xdr:twoCellAnchor>");
        writeAnchor(shape, writer, drawingPartWriter);
        writeGraphicFrame(writer, (ChartShape) shape, drawingPartWriter);
        writer.write("<xdr:clientData />");
        writer.write("</xdr:twoCellAnchor>");
    }

    /**
     * The single chart of a chart sheet: an absolute anchor at the top left, as large as the
     * chart's anchor.
     */
    public void SerializeChartSheet(StringWriter writer, ChartShape chart, DrawingPartWriter drawingPartWriter)
    {
        long cx = 0;
        long cy = 0;
        if (chart.getClientAnchor() instanceof ClientAnchorImpl)
        {
            ClientAnchorImpl anchor = (ClientAnchorImpl) chart.getClientAnchor();
            // 9525 EMUs to a pixel, the reverse of what the reader does with xdr:ext.
            cx = anchor.m_nWidth * 9525;
            cy = anchor.m_nHeight * 9525;
        }
        writer.write("<xdr:absoluteAnchor>");
        writer.write("<xdr:pos x=\"0\" y=\"0\" />");
        writer.write("<xdr:ext cx=\"" + cx + "\" cy=\"" + cy + "\" />");
        writeGraphicFrame(writer, chart, drawingPartWriter);
        writer.write("<xdr:clientData />");
        writer.write("</xdr:absoluteAnchor>");
    }

    private void writeGraphicFrame(StringWriter writer, ChartShape chart, DrawingPartWriter drawingPartWriter)
    {
        String rId = addChartPart(chart, drawingPartWriter);
        writer.write("<xdr:graphicFrame macro=\"\">");
        writer.write("<xdr:nvGraphicFramePr>");
        writeNonVisualProps(writer, chart, drawingPartWriter);
        writer.write("<xdr:cNvGraphicFramePr />");
        writer.write("</xdr:nvGraphicFramePr>");
        writer.write("<xdr:xfrm><a:off x=\"0\" y=\"0\" /><a:ext cx=\"0\" cy=\"0\" /></xdr:xfrm>");
        writer.write("<a:graphic><a:graphicData uri=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">");
        writer.write("<c:chart xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\""
                + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" r:id=\"" + rId + "\" />");
        writer.write("</a:graphicData></a:graphic>");
        writer.write("</xdr:graphicFrame>");
    }

    /**
     * Serializes the chart into a new chart part name and relates the drawing to it; the relation
     * target carries the leading '/' that SerializeChartBuffer cuts.
     */
    private String addChartPart(ChartShape chart, DrawingPartWriter drawingPartWriter)
    {
        drawingPartWriter.LastChartIndex++;
        String target = "/xl/charts/chart" + drawingPartWriter.LastChartIndex + ".xml";
        String rId = "rId" + (drawingPartWriter.DrawingsRelations.getCount() + 1);
        while (drawingPartWriter.DrawingsRelations.getRelation(rId) != null)
            rId = rId + "_";
        StringWriter chartXml = new StringWriter();
        new ChartXmlWriter().SerializeChart(chartXml, chart);
        drawingPartWriter.m_dicChartBuffers.put(rId, chartXml);
        drawingPartWriter.DrawingsRelations.Add(rId, new PackageRelationship(target, CHART_RELATIONSHIP, rId, false));
        return rId;
    }
}
