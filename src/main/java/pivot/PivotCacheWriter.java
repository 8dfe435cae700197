/*
 * Serializes a PivotCache into a SpreadsheetML pivotCacheDefinition document written to the given
 * StringWriter. When the cache has records, it also writes a separate records part into the OPC
 * package and returns a Relationships set that links to that part. write emits the root attributes
 * in a fixed order, closes the start tag, then hands off to writeCacheSource, writeCacheFields and
 * writeCalculatedItems in that order. Each field passes through writeCacheField, which picks
 * shared items, a fieldGroup or both from its grouping flags, and every value is written by
 * writeItem. calculatedItemCount is instance state that write sets before writeCalculatedItems
 * reads it.
 */
package pivot;

import opc.Relationship;
import opc.Relationships;
import opc.OpcPackage;

import com.mirafen.ss.Book;
import xml.XmlUtil;
import com.mirafen.util.XmlWriter;

import java.io.IOException;
import java.io.StringWriter;

public class PivotCacheWriter
{
  /**
   * The book is used only to supply the group that writeSharedItems sets on each shared item
   * before writing it.
   */
  public PivotCacheWriter( final Book book )
  {
    this.book = book;
  }


  /**
   * Returns a new Relationships that holds one entry for the records part when stream.hasRecords()
   * is true and is empty otherwise; an IOException from either the writer or the package
   * propagates unchanged.
   */
  public Relationships write( final PivotCache stream, final StringWriter writer, final OpcPackage opc ) throws IOException
  {

    final XmlWriter out = new XmlWriter( writer );
    // Kept in a field because writeCalculatedItems reads it instead of the stream, so it must be
    // set before that method runs.
    calculatedItemCount = stream.getCalculatedItemCount();

    {
      out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

      // The start tag is left open so that the r:id and refresh attributes below can be appended;
      // the write of ">" further down closes it.
      out.write("<pivotCacheDefinition xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" " +
                "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" ");

      final Relationships relationships = new Relationships();

      if ( stream.hasRecords() )
      {
        // Part numbering is one-based: a cache with index 0 produces pivotCacheRecords1.xml.
        final String fileName = "pivotCacheRecords" + (stream.getIndex() + 1) + ".xml";
        final String id = relationships.GenerateRelationId();
        Relationship r = new Relationship( fileName, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheRecords" );
        relationships.Add( id, r );
        // r:id is written only when a records part exists, so a cache without records carries no
        // reference at all.
        out.write("r:id=\"" + id + "\" ");

        final String path = "xl/pivotCache/" + fileName;
        final PivotCacheRecordsWriter w = new PivotCacheRecordsWriter();
        final StringWriter sw = new StringWriter();
        // The records XML is rendered fully in memory, then stored in the part as UTF-8 bytes.
        w.write(stream, sw);
        final String content = sw.toString();
        opc.CreatePart(path, "application/vnd.openxmlformats-officedocument.spreadsheetml.pivotCacheRecords+xml")
          .write( content.getBytes( "UTF-8" ) );
      }
      out.writeAttribute("refreshOnLoad", true, false);
      {
        // For a source type code outside 0 to 4, refresh is turned off here while writeCacheSource
        // still labels the source "worksheet".
        if ( isUnknownSourceType(stream) ) // unknown source type, so refresh is disabled
          out.write("enableRefresh=\"0\" ");

        out.write("refreshedBy=\"" + encodeAttribute( stream.getRefreshedBy() ) + "\" ");
        out.write("refreshedDate=\"" + String.valueOf( stream.getRefreshedDate() ) + "\" ");
        out.write("createdVersion=\"" + stream.getCreatedVersion() + "\" ");
        out.write("refreshedVersion=\"" + stream.getRefreshedVersion() + "\" ");
        out.write("minRefreshableVersion=\"" + stream.minRefreshableVersion() + "\" ");
        out.write("recordCount=\"" + stream.getRecordCount() + "\" ");
      }
      out.write(">");

      {
        // The call order fixes the order of the child elements: cacheSource, then cacheFields,
        // then calculatedItems.
        writeCacheSource(stream, out);

        writeCacheFields( stream, out );

        writeCalculatedItems(stream, out);

        out.write("</pivotCacheDefinition>");
      }

      return relationships;
    }
  }

  private static String encodeAttribute( final Object value )
  {
    return XmlUtil.encodeXML( String.valueOf( value ) );
  }

  /**
   * True for any source type code that sourceTypeName cannot name, meaning any value other than 0
   * to 4.
   */
  private boolean isUnknownSourceType( final PivotCache stream )
  {
    return sourceTypeName( stream.getSourceType() ) == null;
  }

  /**
   * Codes 0 and 3 both map to "worksheet"; every other code outside 0 to 4 returns null, which
   * callers treat as an unknown source.
   */
  private String sourceTypeName( final int t )
  {
    switch( t )
    {
      case 0:
        return "worksheet";
      case 1:
        return "external";
      case 2:
        return "consolidation";
      case 3:
        return "worksheet";
      case 4:
        return "scenario";
      default:
        return null;
    }
  }

  private void writeCacheSource( final PivotCache stream, final XmlWriter out ) throws IOException
  {
    out.write("<cacheSource ");
    final int t = stream.getSourceType();
    final String type = sourceTypeName(t);

    // An unknown code such as 7 writes type="worksheet" but gets no worksheetSource child, because
    // the check below accepts only 0 and 3.
    out.write("type=\"" + (isUnknownSourceType(stream) ? "worksheet" : type ) + "\">");

    // Only worksheet sources carry a ref and sheet; external, consolidation and scenario sources
    // produce an empty cacheSource.
    if ( t == 0 || t == 3 )
    {
      out.write("<worksheetSource ");

      String ref = stream.getRef().toString();
      out.write("ref=\"" + encodeAttribute( ref ) + "\" ");

      String sheet = stream.getSheet();
      out.write("sheet=\"" + encodeAttribute( sheet ) + "\">");

      out.write("</worksheetSource>");
    }

    out.write("</cacheSource>");
  }

  private void writeCacheFields( final PivotCache stream, final XmlWriter out ) throws IOException
  {
    out.write("<cacheFields ");
    int count = stream.getFieldCount();
    // The count attribute is getFieldCount(), and the loop writes exactly that many cacheField
    // elements.
    out.write("count=\"" + count + "\">");
    for(int i = 0; i < count; i++)
    {
      final CacheField field = stream.getField(i);
      writeCacheField(field, out);
    }
    out.write("</cacheFields>");
  }

  private void writeCacheField( final CacheField field, final XmlWriter out ) throws IOException
  {
    // prepare() is called before any property of the field is read here.
    field.prepare();
    out.write("<cacheField ");
    {
      out.write("name=\"" + encodeAttribute( field.getName() ) + "\" ");
      // numFmtId falls back to 0 when the field has no number format.
      out.write("numFmtId=\"" + (field.getNumberFormat() != null? field.getNumberFormat().getLegacyNewIndex() : 0 ) + "\" ");
      if (field.hasFormula() )
        out.write("formula=\"" + encodeAttribute( field.getFormula00() ) + "\" ");
      // Formula fields and grouped fields that are not source fields are marked as non-database
      // fields, whereas a grouped source field is not marked.
      if (field.hasFormula() || (field.isGrouped() && ! field.isSourceField()) )
        out.write("databaseField=\"0\" ");
    }
    out.write(">");
    {
      // A grouped non-source field gets only a fieldGroup, an ungrouped field gets only
      // sharedItems, and a grouped source field gets both.
      if ( (! field.isGrouped()) || (field.isSourceField()) )
        writeSharedItems( field, out );
      if ( field.isGrouped() )
        writeFieldGroup( field, out );
    }
    out.write("</cacheField>");
  }

  private void writeFieldGroup( final CacheField field, final XmlWriter out ) throws IOException
  {
    out.write("<fieldGroup ");
    {
      if ( field.hasParent() )
        out.write("par=\"" + field.getParent() + "\" ");

        // This branch is not nested under the parent check despite its indentation: date and
        // number fields take their own index as base, and other fields take getBase00() unless
        // they are text groups that are also source fields.
        if ( field.containsDate() || field.containsNumber())
          out.write("base=\"" + field.getIndex() + "\" ");
        else
          if (( ! field.isTextGroup()) || (! field.isSourceField()) )
            out.write("base=\"" + field.getBase00() + "\" ");
    }
    out.write(">");
    {
      // Text groups on derived fields list their discrete mapping, non-text groups write a range,
      // and a text-group source field writes neither.
      if ( field.isTextGroup() && ! field.isSourceField() )
        writeDiscreteItems(field, out);
      else
        if (! field.isTextGroup() )
          writeRangePr( field, out );
      // Together with the branch above, this guard keeps writeGroupItems from ever seeing a
      // text-group source field.
      if  (( ! field.isTextGroup()) || ( ! field.isSourceField()) )
        writeGroupItems(field, out);
    }
    out.write("</fieldGroup>");

  }

  /**
   * Text groups list the field's own items, while range groups list the generated group labels.
   */
  private void writeGroupItems( final CacheField field, final XmlWriter out ) throws IOException
  {
    out.write("<groupItems ");
    if ( field.isTextGroup() )
    {
      // Unreachable through writeFieldGroup, whose guard excludes text-group source fields.
      if ( field.isSourceField() )
        throw new AssertionError( );
      else
      {
        int count = field.getItemCount();
        out.write("count=\"" + count + "\" >");
        for( int i = 0; i < count; i++ )
          writeItem(field.getItem(i), out);
      }
    }
    else
    {
      int count = field.getGroupLabelCount();
      out.write("count=\"" + count + "\" >");
      for(int i = 0; i < count; i++ )
      {
        final CacheValue item = field.getGroupLabel( i );
        writeItem(item, out);
      }
    }
    out.write("</groupItems>");
  }

  /**
   * autoStart and autoEnd are written as 1 or 0. groupInterval is omitted when it equals 1.0 and
   * otherwise printed as a Java double, so an interval of 7 becomes "7.0".
   */
  private void writeRangePr( final CacheField field, final XmlWriter out ) throws IOException
  {
    out.write("<rangePr ");
    out.write("autoStart=\"" + (field.wantAutoStart() ? "1" : "0" ) + "\" ");
    out.write("autoEnd=\"" + (field.wantAutoEnd() ? "1" : "0" ) + "\" ");

    if ( field.isDateGroup() )
    {
      int groupBy = field.getGroupBy();
      out.write("groupBy=\"" + groupByName(groupBy) + "\" ");
      {
        out.write("startDate=\"" + XmlWriter.CalendarToString( field.getStartDate() ) + "\" ");
        out.write("endDate=\"" + XmlWriter.CalendarToString( field.getEndDate() ) + "\" ");
        double groupInterval = field.getGroupInterval();
        // For dates, an interval is kept only for day grouping (code 3) on a source field that has
        // no parent.
        if ( (groupBy == 3 ) && (field.isSourceField()) && ( ! field.hasParent() ) && (groupInterval != 1.0) )
          out.write("groupInterval=\"" + groupInterval  + "\" ");

      }
    }
    else
    {
      out.write("startNum=\"" + field.getStartNum() + "\" ");
      out.write("endNum=\"" + field.getEndNum() + "\" ");
      double groupInterval = field.getGroupInterval();
      if ( groupInterval != 1.0 )
        out.write("groupInterval=\"" + groupInterval + "\" ");
    }
    out.write("/>");
  }

  /**
   * Maps group-by codes 0 to 7 to their attribute names and returns null for any other code.
   */
  private String groupByName( final int groupBy )
  {
    switch( groupBy )
    {
      case 0:
        return "seconds";
      case 1:
        return "minutes";
      case 2:
        return "hours";
      case 3:
        return "days";
      case 4:
        return "months";
      case 5:
        return "quarters";
      case 6:
        return "years";
      case 7:
        return "range";
      default:
        return null;
    }
  }

  /**
   * Writes the count first, then one x element per discrete item index in order.
   */
  private void writeDiscreteItems( final CacheField field, final XmlWriter out ) throws IOException
  {
    out.write("<discretePr ");
    int count = field.getDiscreteItemCount();
    out.write("count=\"" + count + "\">");
    for(int i = 0; i < count; i++)
    {
      out.write("<x ");
      out.write("v=\"" + field.getDiscreteItem( i ) + "\" ");
      out.write("/>");
    }
    out.write("</discretePr>");
  }

  private void writeSharedItems( final CacheField field, final XmlWriter out ) throws IOException
  {
    int count = field.getSharedItemCount();
    // A field with zero or a negative number of shared items gets no sharedItems element at all.
    if ( 0 >= count )
      return;
    out.write("<sharedItems ");
    out.writeAttribute("containsSemiMixedTypes", field.containsSemiMixedTypes(), true);
    out.writeAttribute("containsNonDate", field.containsNonDate(), true);
    out.writeAttribute("containsDate", field.containsDate(), false);
    out.writeAttribute("containsString", field.containsString(), true);
    out.writeAttribute("containsBlank", field.containsBlank(), false);
    out.writeAttribute("containsMixedTypes", field.containsMixedTypes(), false);
    out.writeAttribute("containsNumber", field.containsNumber(), false);
    out.writeAttribute("containsInteger", field.containsInteger(), false);
    // Dates take precedence: a grouped field that contains both dates and numbers gets only
    // minDate and maxDate.
    if ( field.isGrouped() && (field.containsDate()) )
    {
      out.write("minDate=\"" + field.getMinDate() + "\" ");
      out.write("maxDate=\"" + field.getMaxDate() + "\" ");
    }
    else
      if ( field.isGrouped() && field.containsNumber() )
      {
        out.write("minValue=\"" + field.getMinValue() + "\" ");
        out.write("maxValue=\"" + field.getMaxValue() + "\" ");
      }


    // Records whether the count write has already closed the start tag; otherwise the tag is
    // closed bare, without a count or any child items.
    boolean flagHasSomeItems = false;

    if ( field.hasSharedItems() )
    {
      flagHasSomeItems = true;
      out.write(" count=\"" + count + "\">");
      for(int i = 0; i < count; i++)
      {
        final CacheValue item = field.getSharedItem(i);
        // Each shared item is given the book's group immediately before it is written.
        item.setGroup(book.getGroup());
        writeItem(item, out);
      }
    }

    if ( ! flagHasSomeItems )
      out.write(">");

    out.write("</sharedItems>");
  }

  /**
   * The element name follows the first type test that matches, in the order number, string, date,
   * boolean, blank, error, and anything unmatched is also tagged "e". Each element is written as
   * an explicit open and close pair.
   */
  private void writeItem(final CacheValue item, final XmlWriter out) throws IOException
  {
    String tag;
    if ( item.isNumber() )
      tag = "n";
    else
      if ( item.isString() )
        tag = "s";
      else
        if ( item.isDate() )
          tag = "d";
        else
          if ( item.isBoolean() )
            tag = "b";
          else
            if ( item.isBlank() )
              tag = "m";
            else
              if ( item.isError() )
                tag = "e";
              else
                tag = "e";

    out.write("<" + tag + " ");

    if ( item.isNumber() )
    {
      out.write("v=\"" + item.getNumberValue() + "\" ");
    }
    else
      if ( item.isString() )
      {
        final String s = item.getStringValue();
        out.write("v=\"" + XmlUtil.encodeXML(s) + "\" ");

        // Only calculated string items are flagged with f="1".
        if (item.isCalculated())
          out.write("f=\"1\" ");
      }
      else
        if ( item.isDate() )
        {
          String s = XmlWriter.CalendarToString(item.getDateValue());
          s = XmlUtil.encodeXML(s);
          out.write("v=\"" + s  + "\" ");
        }
        else
          if ( item.isBoolean() )
          {
            // Booleans are written as 1 or 0 rather than as true or false.
            int i = item.getBooleanValue() ? 1 : 0;
            out.write("v=\"" + String.valueOf( i )  + "\" ");
          }
          else
            if ( item.isBlank() )
            {
              // blank items carry no value
            }
            else
            {
              if ( item.isError() )
              {
                final String err = item.getErrorValue();
                out.write("v=\"" + XmlUtil.encodeXML(err)  + "\" ");
              }

            }

    out.write(">");
    out.write("</" + tag + ">");
  }

  private void writeCalculatedItems( final PivotCache stream, final XmlWriter out  ) throws IOException
  {
    // Nothing is written when there are no calculated items; otherwise a wrapper with the count
    // encloses one writeCalculatedItem call per index.
    if ( 0 < calculatedItemCount )
    {
      out.write("<calculatedItems ");
      out.write("count=\"" + calculatedItemCount + "\">");
      {
        for(int i = 0; i < calculatedItemCount; i++)
          writeCalculatedItem( stream, out, i );
      }
      out.write("</calculatedItems>");
    }
  }

  private void writeCalculatedItem( final PivotCache stream, final XmlWriter out, final int index ) throws IOException
  {
  // calculated item content is not written
  }

  /**
   * Set by write on each call and read by writeCalculatedItems.
   */
  private int calculatedItemCount;
  private final Book book;
}
