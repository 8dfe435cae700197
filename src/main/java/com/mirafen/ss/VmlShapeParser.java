/*
 * Reads VML shape elements of a sheet's header and footer drawing. ParseShape copies the picture
 * part named by the imagedata relationship into a byte array and registers it as a header/footer
 * picture. ParseShapeType only records the shape type id in the writer's map and keeps the sheet
 * in currentSheet.
 */
package com.mirafen.ss;

import com.mirafen.drawing.ShapeImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.w3c.dom.Element;

import opc.OpcPackage;
import opc.PackageRelationship;
import xml.XmlUtil;

public class VmlShapeParser
{
	protected Sheet currentSheet;
	
	/**
	 * Takes the picture from v:imagedata, resolves o:relid through the relationships table and
	 * adds it as a header/footer picture. Returns false when the picture part cannot be read.
	 */
	public boolean ParseShape(OpcPackage opcPackage, Element shapeNode, Sheet sheet, Hashtable relationshipsHashtable)
	{
		String shapeId = null;
		if(XmlUtil.hasAttribute(shapeNode, "id"))
		{
			shapeId = XmlUtil.getAttribute(shapeNode, "id");
		}
		Element imagedata = XmlUtil.getChildNodeByTagName(shapeNode, "v:imagedata");
		String relationshipId = null; 
		if(XmlUtil.hasAttribute(imagedata, "o:relid"))
		{
			relationshipId = XmlUtil.getAttribute(imagedata, "o:relid");
		}
		String title = null; 
		if(XmlUtil.hasAttribute(imagedata, "o:title"))
		{
			title = XmlUtil.getAttribute(imagedata, "o:title");
		}
		// The imagedata element must carry an o:relid found in the table: Hashtable rejects a null
		// key and an unknown id returns null, so either case throws here instead of returning
		// false.
		PackageRelationship relationship = (PackageRelationship) relationshipsHashtable.get(relationshipId);
		String uri = WorkbookReader.getAbsolutePath(relationship.getTarget());
		byte[] data = null;
		InputStream is = null;
		try {
			is = opcPackage.GetPart(uri);

			data = new byte[is.available()];
			ByteArrayOutputStream out = new ByteArrayOutputStream(); 
			byte[] buffer = new byte[2048];
			int read;
			// Copies the whole part in 2048-byte chunks until read returns -1, so the result does
			// not depend on what available reported.
			while ((read = is.read(buffer)) != -1) {
				out.write(buffer, 0,read);            
			}
			data = out.toByteArray();
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
		// The metafile flag depends only on a lowercase .emf or .wmf ending of the part path.
		boolean embedMetafile = uri.endsWith(".emf")||uri.endsWith(".wmf");
		com.mirafen.drawing.PictureShape shape = sheet.getHeaderFooterShapes().SetPicture(shapeId, data, -1, embedMetafile);
		if(title != null){
			// store the image title as a shape property
			shape.putString((short) 261, title);
		}
		return true;
	}

	public ShapeImpl ParseShapeType(Element shapeNode, Sheet sheet, DrawingPartWriter drawingPartWriter)
	{
		currentSheet = sheet;
		String id = XmlUtil.getAttribute(shapeNode, "id"); 
		// every shape type is registered as type 75
		drawingPartWriter.shapeTypeNames.put(id, "75");
		return null;
	}
}
