/*
 * Writes a table definition part into an OPC package as SpreadsheetML table XML.
 * SerializeTableParts creates the part and builds the whole document in a StringWriter from the
 * table's name, location, totals settings, auto filter, columns and built-in style. It then writes
 * the document to the part's stream as UTF-8 in one call. AutoFilterStream supplies the text form
 * of a range, both for the table's ref and for a generated autoFilter ref.
 */
package com.mirafen.ss;

import opc.OpcPackage;
import xml.XmlUtil;

import com.mirafen.CellException;
import com.mirafen.RangeRef;
import com.mirafen.TableStyle;
import com.mirafen.util.CharBuffer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

public class TablePartsWriter
{
    /**
     * Passes the region's corner rows and columns, with fixed boolean flags, to
     * Helpers.formatArea; the exact text, including any absolute markers, comes from that helper.
     */
    private String AutoFilterStream(RangeRef aRegion)
    {
        aRegion.getSheet1();
        int nFirstRow = 0, nFirstCol = 0, nLastRow = 0, nLastCol = 0;
                                
        nFirstRow = aRegion.getRow1();
        nFirstCol = aRegion.getCol1();
        nLastRow = aRegion.getRow2();
        nLastCol = aRegion.getCol2();    
    
        CharBuffer cb = new CharBuffer();
        Helpers.formatArea(nFirstRow, nFirstCol, nLastRow, nLastCol, false, false, false, false, true, cb);
        
        String sr = cb.toString();
        return sr;
    }
    
    
    public void SerializeTableParts(OpcPackage pkg, Sheet sheet,
            Table table, String partName) throws IOException, CellException
    {
      OutputStream os = pkg.CreatePart(partName, "application/vnd.openxmlformats-officedocument.spreadsheetml.table+xml");
      StringWriter s = new StringWriter();
      int index = table.getIndex();
      String name = table.getName();
      String displayName = table.getDisplayName();
      String tableType = table.getTableType();
      RangeRef aRegion = table.getLocation();
      String range = AutoFilterStream(aRegion);
      int insertRowShift = table.getInsertRowShift();
      
      int totalRowCount = table.getTotalRowCount();
      // A nonzero total row count counts as shown even when the flag is off. For example, count 1
      // writes totalsRowCount="1" and no totalsRowShown, while count 0 with the flag off writes
      // totalsRowShown="0".
      boolean totalsRowShown = table.isTotalRowShown() || totalRowCount != 0;
      s.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
      s.write("<table xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" ");
      s.write("id=\"" + index + "\" ");
      s.write("name=\"" + name + "\" ");
      s.write("displayName=\"" + displayName + "\" ");
      s.write("ref=\"" + range + "\" ");
      
        // The tableType attribute is left out when it is null or "worksheet" in any case.
        if(tableType!=null && !tableType.equalsIgnoreCase("worksheet"))
        {
            s.write("tableType=\"" + tableType + "\" ");
        }
       

      if(insertRowShift!=0)
      {
          s.write("insertRowShift=\"" + insertRowShift + "\" ");
      }
          if(!totalsRowShown)
          {
              s.write("totalsRowShown=\"0\" ");
          }
          if(totalRowCount!=0)
          {
            s.write("totalsRowCount=\"" + totalRowCount + "\" ");
          }
      s.write(">");
      
      //autofilter
      String autofilter = table.AutoFilterStream;
      // Filter text already held by the table is written as is, in place of a generated filter;
      // when there is none, only a worksheet-type table gets one.
      if (null != autofilter)
      {
          s.write(autofilter);
      }
      else
      {
          if (tableType!=null && tableType.equalsIgnoreCase("worksheet"))
          {
              RangeRef autotableRange = table.getLocation();
         
              // the total row is left out of the filtered range
              if (totalRowCount > 0)
              {
                  // For a table on rows 0 to 10 with one total row, the filter covers rows 0 to 9.
                  autotableRange = new RangeRef(autotableRange.getRow1(), autotableRange.getCol1(), 
                          autotableRange.getRow2() - totalRowCount, autotableRange.getCol2(), autotableRange.getSheet1());
              }
          
              range = AutoFilterStream(autotableRange);
              s.write("<autoFilter ref=\"" + range + "\"/>");
          }
      }
      int numCols = table.getColumns().size();
      if(numCols>0)
      {
          s.write("<tableColumns count=\"" + numCols + "\">");

          for(int a=0;a<numCols;a++)
          {
              TableColumn column = (TableColumn)table.getColumns().get(a);
              int colId = column.getId();
              String colName = column.getName();
              String uniqueName = column.getUniqueName();
              String totalRowLabel = column.getTotalRowLabel();
              String totalRowFunction = column.getTotalscalculation();
              String calculatedColFormula = column.getCalculatedFormula();             
              // The column's stored properties XML is written verbatim inside tableColumn after
              // the formula, while the name, unique name, label and formula go through
              // XmlUtil.encodeXML.
              String columnPr = column.m_xmlColumnPr;
              
              s.write("<tableColumn id=\"" + colId + "\" ");
              s.write("name=\"" + XmlUtil.encodeXML(colName) + "\" ");
              if(uniqueName!=null)
              {
                  s.write("uniqueName=\"" + XmlUtil.encodeXML(uniqueName) + "\" ");
              }

              if(totalRowLabel!=null)
              {
                  s.write("totalsRowLabel=\"" + XmlUtil.encodeXML(totalRowLabel) + "\" ");
              }
              
              // A totals function of "none", in any case, is treated as no function.
              if(totalRowFunction!=null && !totalRowFunction.equalsIgnoreCase("none"))
              {
                  s.write("totalsRowFunction=\"" + totalRowFunction + "\" ");
              }

              s.write(">");            

              if(calculatedColFormula!=null)
              {
                  s.write("<calculatedColumnFormula>" + XmlUtil.encodeXML(calculatedColFormula) + "</calculatedColumnFormula>");
              }
              if(columnPr!=null)
              {
                  s.write(columnPr);
              }
              s.write("</tableColumn>");                        
          }
          s.write("</tableColumns>");
      }
      TableStyle tableStyle = table.getTableBuiltInStyles();
      
      // The style element is left out when there is no built-in style or its name is
      // TableStyleMedium28. The first and last column flags are always written as 0.
      if(tableStyle!=null && !tableStyle.name().equalsIgnoreCase("TableStyleMedium28"))
      {
          boolean bandedCols = table.isColumnStripes();
          boolean bandedRows = table.isRowStripes();
          s.write("<tableStyleInfo name=\"" + tableStyle + "\" ");
          s.write("showFirstColumn=\"0\" showLastColumn=\"0\" ");
          s.write("showRowStripes=\"" + (bandedRows ? "1" : "0") + "\" ");
          s.write("showColumnStripes=\"" + (bandedCols ? "1" : "0") + "\" ");          
          s.write("/>");
      }
      s.write("</table>");
      // The bytes are encoded as UTF-8 to match the declaration written at the start.
      byte[] bytes = s.toString().getBytes("UTF-8");
      os.write(bytes);
    }
}
