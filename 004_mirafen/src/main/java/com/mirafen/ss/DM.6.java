package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.paint.Font;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ZC;

import java.awt.Color;
import java.io.InputStream;
import java.util.ArrayList;

public class DM extends ML {

	// cell formats by style index, shared string table
	private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet, $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Workbook;
	

	private FM BorderColorIndex = new FM();
	
	
	/// parses the attributes of a color element into a color
	com.mirafen.paint.IZ color(X.F_2 xMLStreamReader) throws X.D_2 {

		int index = 0;
		String auto = null;
		String indexed = null;
		String rgb = null;
		String theme = null;
		String tint = null;
		java.util.Iterator iterator = xMLStreamReader.attributes().iterator();
		while (iterator.hasNext()) {
			switch ((Attribute4Sheet) iterator.next()) {
				case auto:
					auto = xMLStreamReader.getText();
					break;
				case indexed:
					indexed = xMLStreamReader.getText();
					break;
				case rgb:
					rgb = xMLStreamReader.getText();
					break;
				case theme:
					theme = xMLStreamReader.getText();
					break;
				case tint:
					tint = xMLStreamReader.getText();
					break;
			}
		}		
		try {
			// Precedence is auto="1", then indexed, then rgb/theme with an optional tint. An
			// indexed color returns before rgb, theme or tint are looked at.
			if (auto != null && auto.equalsIgnoreCase("1")) {
				return new com.mirafen.paint.IZ(0);
			}
			if (indexed != null) {
				index = fixClr(Integer.parseInt(indexed), 0);
				return new com.mirafen.paint.IZ(index);
			}
			int rgbColor = -1;
			if (rgb != null) {
				// Eight-digit ARGB values can exceed Integer.MAX_VALUE, so they are parsed as a
				// long and narrowed. For example, "FFFF0000" gives 4294901760, which becomes
				// -65536 as an int.
				rgbColor = (int) Long.parseLong(rgb, 16);
				index = Z.getBook().getPalette().getNearestPaletteIndex(rgbColor, 8);
			}
			// A theme attribute overrides rgb when both are present, because both rgbColor and
			// index are reassigned here.
			if (theme != null) {
				rgbColor = BorderColorIndex.getThemeColor(Integer.parseInt(theme)).getRGB();
				index = Z.getBook().getPalette().getNearestPaletteIndex(rgbColor, 8);
			}
			if (tint != null) {
				double d = Double.parseDouble(tint);
				double d1 = (1.0 - d);
				int red = (int) Z.getBook().getPalette().getRed(index);
				int green = (int) Z.getBook().getPalette().getGreen(index);
				int blue = (int) Z.getBook().getPalette().getBlue(index);
				int integer = Z.getBook().getPalette().getRGB(index);
				// The tint is applied to the explicit rgb or theme color when there is one.
				// Otherwise it is applied to the palette color at index, which is 0 if neither
				// attribute was given.
				if (rgbColor != -1) {
					integer = rgbColor;
				}
				Color color = new Color(integer);
				int newRgbVal = ML.ConvertColorByTint(new Color(integer), d).getRGB();
				index = Z.getBook().getPalette().getNearestPaletteIndex(newRgbVal, 8);
				return new com.mirafen.paint.IZ(newRgbVal, index);
			}
			return new com.mirafen.paint.IZ(rgbColor, index);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// This is reached only after a malformed number. It keeps whatever index was computed
		// before the failure.
		return new com.mirafen.paint.IZ(index);
	}
	
	/// parses a shared string item into rich text
	private com.mirafen.paint.KI concurrentCalc(X.F_2 xMLStreamReader) throws X.D_2, CellException	{
		com.mirafen.paint.KI rich = new com.mirafen.paint.KI();
		java.util.Iterator iterator = xMLStreamReader.attributes().iterator();
		while (iterator.hasNext()) {
			switch ((Attribute4Sheet) iterator.next()) {
			}
		}

		
		ArrayList list = new ArrayList();

		
		iterator = xMLStreamReader.childElements().iterator();
		
		while (iterator.hasNext()) {
			switch ((Element4Sheet) iterator.next()) {
				case t: {
					rich.append(xMLStreamReader.getText());
					break;
				}
				case r: {
					com.mirafen.paint.W_2 highlightRange = new com.mirafen.paint.W_2();
					connections_xml(xMLStreamReader,rich,highlightRange);
					list.add(highlightRange);
					break;
				}
			}
			
		}

		

		com.mirafen.paint.W_2[] ranges = new com.mirafen.paint.W_2[list.size()];
		for (int i = 0; i < list.size(); i++) {
			ranges[i] = (com.mirafen.paint.W_2)list.get(i);
		}

		rich.m_textRuns = new com.mirafen.paint.MI((com.mirafen.paint.W_2[]) ranges);
		
		return rich;
	}
	
	
	private void connections_xml(X.F_2 xMLStreamReader, com.mirafen.paint.KI rich, com.mirafen.paint.W_2 highlightRange) throws X.D_2, CellException	{
		java.util.Iterator iterator = xMLStreamReader.attributes().iterator();
		while (iterator.hasNext()) {
			switch ((Attribute4Sheet) iterator.next()) {
			}
		}

		
		Book book = Z.getBook();
		
		Font newFont = new Font((ZC) null);
		newFont.copy(book.getDefaultFont());

		
		iterator = xMLStreamReader.childElements().iterator();
		
		while (iterator.hasNext()) {
			switch ((Element4Sheet) iterator.next()) {
				case t: {
					rich.append(xMLStreamReader.getText());
					break;
				}
				case rPr: {
					contains(xMLStreamReader,newFont);
					book.I(newFont);

					highlightRange.m_font = newFont;
					// In a run, rPr comes before t, so the current text length is the start offset
					// of this run's text.
					highlightRange.m_iPos = rich.length();
					break;
				}
			}
			
		}
		// A run without rPr still gets a font, which is a copy of the book default. Its start
		// position stays unset.
		if (highlightRange.m_font == null) {
			highlightRange.m_font = newFont;
		}	
			
	}
	
	
	private void contains(X.F_2 xMLStreamReader, Font newFont) throws X.D_2, CellException	{
		java.util.Iterator iterator = xMLStreamReader.attributes().iterator();
		while (iterator.hasNext()) {
			switch ((Attribute4Sheet) iterator.next()) {
			}
		}


		iterator = xMLStreamReader.childElements().iterator();
		
		while (iterator.hasNext()) {
			switch ((Element4Sheet) iterator.next()) {
					case color:
						try {
							newFont.setColor(color(xMLStreamReader));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						break;
					// rFont in runs and name in fonts fill the same font name.
					case rFont:
					case name: {
						for (java.util.Iterator t = xMLStreamReader.attributes().iterator(); t.hasNext();) {
							Attribute4Sheet tmp = (Attribute4Sheet) t.next();
							switch (tmp) {
								case val: {
									newFont.m_name = xMLStreamReader.getText();
								}
								break;
							}
						}
					}

					break;
				case family: {
					for (java.util.Iterator t = xMLStreamReader.attributes().iterator(); t.hasNext();) {
						switch ((Attribute4Sheet) t.next()) {
							case val: {
								newFont.m_iFamily = xMLStreamReader.getInt();
							}
							break;
						}
					}
				
				}
				break;
				case charset: {
					for (java.util.Iterator t = xMLStreamReader.attributes().iterator(); t.hasNext();) {
						Attribute4Sheet tmp = (Attribute4Sheet) t.next();
						switch (tmp) {
							case val: {
								newFont.m_iCharSet = xMLStreamReader.getInt();
							}
							break;
						}
					}
				
				}
					break;
				case sz: {
					for (java.util.Iterator t = xMLStreamReader.attributes().iterator(); t.hasNext();) {
						Attribute4Sheet tmp = (Attribute4Sheet) t.next();
						switch (tmp) {
							case val: {
								// The size is in points and is stored in twentieths of a point.
								// For example, sz 11 becomes 220 and 10.5 becomes 210.
								newFont.m_nHeight = (int) (xMLStreamReader.getDouble() * 20.0);
							}
							break;
						}
					}
					
				}
					break;
				// Presence alone sets bold. No val attribute is read here, and the same holds for
				// italic, outline and shadow.
				case b:
					newFont.m_bBold = true;
					break;
				case i:
					newFont.m_bItalic = true;
					break;
				case strike:
					newFont.m_bStrikeout = I(xMLStreamReader, Attribute4Sheet.val, true);
					break;
				case u: {
					for (java.util.Iterator t = xMLStreamReader.attributes().iterator(); t.hasNext();) {
						Attribute4Sheet tmp = (Attribute4Sheet) t.next();
						switch (tmp) {
							case val: {
								int style = StringToUnderLine(xMLStreamReader.getText());
								// A style of 0 means no underline. The flag and the style are kept
								// in step.
								newFont.m_bUnderline = style != 0;
								newFont.m_iUnderline = style;
							}
							break;
						}
					}
					
				}
					break;
				
				case outline:
					newFont.m_bOutline = true;
					break;
				case shadow:
					newFont.m_bShadow = true;
					break;
				case vertAlign: {
					for (java.util.Iterator t = xMLStreamReader.attributes().iterator(); t.hasNext();) {
						Attribute4Sheet tmp = (Attribute4Sheet) t.next();
						switch (tmp) {
							case val: {
								String value = xMLStreamReader.getText();
								// Any value other than subscript or superscript, including
								// baseline, clears both flags.
								newFont.m_bSubscript = (value != null && value.equalsIgnoreCase("subscript"));
								newFont.m_bSuperscript = (value != null && value.equalsIgnoreCase("superscript"));
							}
							break;
						}
					}
				}
					break;
				case scheme:
					for (java.util.Iterator t = xMLStreamReader.attributes().iterator(); t.hasNext();) {
						Attribute4Sheet tmp = (Attribute4Sheet) t.next();
						switch (tmp) {
							case val: {
								newFont.m_scheme = xMLStreamReader.getText();
							}
							break;
						}
					}
				
						break;
			}
		}
	

	}
	
	
	private void containsKey(X.F_2 xMLStreamReader) throws X.D_2, CellException	{
	
		Sheet sheet = Z.sheet();
		
		java.util.Iterator iterator = xMLStreamReader.childElements().iterator();
		while (iterator.hasNext()) {
			switch ((Element4Sheet) iterator.next()) {
				case mergeCell:
					String cellRange = null;
					java.util.Iterator iterator2 = xMLStreamReader.attributes().iterator();
					while (iterator2.hasNext()) {
						switch ((Attribute4Sheet) iterator2.next()) {
							case ref: {
								cellRange = xMLStreamReader.getText();
							}
							break;
						}	
					}
					if (cellRange != null) {
						try {
							TArea range = new com.mirafen.util.ZS().getArea(cellRange);
							// The merge is applied with the corner rows and columns of the parsed
							// area.
							sheet.mergeCellsDirect(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), false);
						} catch (Throwable e) {
							throw e;
						}
					}
					break;
			}
		}

	}
	
	
	private void copy(X.F_2 xMLStreamReader) throws X.D_2, CellException	{
		Sheet sheet = Z.sheet();
		Book book = Z.bookImpl();
		
		java.util.Iterator iterator = xMLStreamReader.childElements().iterator();
		while (iterator.hasNext()) {
			switch ((Element4Sheet) iterator.next()) {
				case col: {
					int min = -1;
					int max = -1;
					boolean bestFit = false;
					boolean hidden = false;
					boolean collapsed = false;
					boolean customWidth = false;
					int colStyle = 0;

					int outlineLevel = 0;
					// The default width is in 1/256 character units. It is converted to characters
					// here so the same *256 below works whether or not a width attribute exists.
					// For example, a width of 8.43 is stored as 2158.
					double icumulative = ((double) sheet.getDefaultColWidth() / (double) 256);
					java.util.Iterator iterator2 = xMLStreamReader.attributes().iterator();
					while (iterator2.hasNext()) {
						switch ((Attribute4Sheet) iterator2.next()) {
							case collapsed:
								collapsed = xMLStreamReader.getBoolean();
								break;
							case hidden:
								hidden = xMLStreamReader.getBoolean();
								break;
							case max:
								max = xMLStreamReader.getInt();
								break;
							case min:
								min = xMLStreamReader.getInt();
								break;
							case outlineLevel:
								outlineLevel = xMLStreamReader.getInt();
								break;
							case width:
								icumulative = xMLStreamReader.getDouble();
								break;
							case style:
								colStyle = xMLStreamReader.getInt();
								break;
							case customWidth:
								customWidth = xMLStreamReader.getBoolean();
								break;
							case bestFit:
								bestFit = xMLStreamReader.getBoolean();
								break;
						}
					}
					
					// The outline level is capped at 7, so a deeper level is stored as 7.
					if (outlineLevel > 7) {
						outlineLevel = 7;
					}

					// min and max are one-based in the file and zero-based in the sheet, so min=1,
					// max=3 covers columns 0 to 2. A col element that lacks either attribute is
					// skipped.
					if (min > 0 && max > 0) {
						// colStyle indexes the cell format list and defaults to 0 when no style
						// attribute is given.
						sheet.I(min - 1, max - 1, false, (int) (icumulative * 256), book.newFormat((AS) $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet.get(colStyle)), outlineLevel, collapsed, hidden);
					}
				} 
				break;
			}
		}
	}
	
	
	private void count(X.F_2 xMLStreamReader) throws X.D_2, CellException	{

		PrintInfo pi = Z.sheetImpl().getPrintInfo();

		for (java.util.Iterator iterator2 = xMLStreamReader.attributes().iterator(); iterator2.hasNext();) {
			switch ((Attribute4Sheet) iterator2.next()) {
				case bottom:
					// The margin values are passed on unchanged from the attributes.
					pi.setBottomPageMargin(xMLStreamReader.getDouble());
					break;
				case header:
					pi.setHeaderPageMargin(xMLStreamReader.getDouble());
					break;
				case footer:
					pi.setFooterPageMargin(xMLStreamReader.getDouble());
					break;
				case left:
					pi.setLeftPageMargin(xMLStreamReader.getDouble());
					break;
				case right:
					pi.setRightPageMargin(xMLStreamReader.getDouble());
					break;
				case top:
					pi.setTopPageMargin(xMLStreamReader.getDouble());
					break;
			}
		}
		
	
	}
	
	
	/// reads the shared strings part into the shared string table
	private	void createXMLReader()	{

		X.F_2 xMLStreamReader = null;

		try {
	    	InputStream is = I.GetPart("/xl/sharedStrings.xml");

			if (is != null) {

	    		X.J_2 facty = new X.J_2();
	    		X.Z_2 t_1 = new X.Z_2("http://schemas.openxmlformats.org/spreadsheetml/2006/main");

	    		t_1.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
	    		t_1.add("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");

	    		xMLStreamReader = facty.createXMLReader(t_1, Element4Sheet.class, Attribute4Sheet.class, is, null);

	    		java.util.Iterator iterator = xMLStreamReader.childElements().iterator();
	    		while (iterator.hasNext()) {
	    			switch ((Element4Sheet) iterator.next()) {

	    				case si: {
	    					com.mirafen.paint.KI rich = concurrentCalc(xMLStreamReader);
	    					if (rich.getTextRuns().isEmpty()) {
	    						// Each si adds exactly one entry. This keeps list positions equal
	    						// to shared string indexes. Plain items are stored as CharBuffer
	    						// and items with runs as rich text.
	    						$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Workbook.add(new CharBuffer(rich));

	    					} else {
	    						$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Workbook.add(rich);
	    					}

	    					break;
	    				}
	    			}
	    		}	    		
			}

			if (is != null)
				is.close();

		} catch (Exception e) {
		}

		xMLStreamReader = null;

	}
	
	
	private void cvtNams2Range(X.F_2 xMLStreamReader) throws X.D_2, CellException {
		
		
		M.D_2 dataFilter = Z.sheetImpl().getDataFilter();
		java.util.Iterator iterator = xMLStreamReader.attributes().iterator();
		while (iterator.hasNext()) {
			switch ((Attribute4Sheet) iterator.next()) {
				// The filter range is started from ref before the filterColumn children are read,
				// so decode can look up columns by colId on it.
				case ref:
					String range = xMLStreamReader.getText();
					dataFilter.startAutoFilter(new com.mirafen.util.ZS().getArea(range));
					break;
			}
		}

		iterator = xMLStreamReader.childElements().iterator();
		while (iterator.hasNext()) {
			switch ((Element4Sheet) iterator.next()) {
				case filterColumn:
					decode(xMLStreamReader, dataFilter);
					break;
			}
		}
	}
	
	
	/// Gets the auto filter of the filter column and initializes it from the filter conditions in the xml.
	private void decode(X.F_2 xMLStreamReader, M.D_2 dataFilter) throws X.D_2, CellException {
		M.M_2 autoFilter = null;

		java.util.Iterator iterator = xMLStreamReader.attributes().iterator();
		
		while (iterator.hasNext()) {
			switch ((Attribute4Sheet) iterator.next()) {
				case colId:
					// If colId is absent, autoFilter stays null for the handlers below.
					autoFilter = dataFilter.getAutoFilter(xMLStreamReader.getInt());
					break;
			}
		}
		iterator = xMLStreamReader.childElements().iterator();
		while (iterator.hasNext()) {
			switch ((Element4Sheet) iterator.next()) {

				case customFilters:
					definedName(autoFilter, xMLStreamReader);
					break;
				case filters:
					definedNames(autoFilter, xMLStreamReader);
					break;
				case top10:
					dxf(autoFilter, xMLStreamReader);
					break;
				case colorFilter:
					eAny(autoFilter, xMLStreamReader);
					break;
			
			}

		}
	}
	
	
	private void definedName(M.M_2 autoFilter, X.F_2 xMLStreamReader) throws X.D_2, CellException {
		int[] operators = {0, 0};
		String[] filterValues = {null, null};
		boolean filterOnOr = false;

		int j = 0;
		java.util.Iterator iterator = xMLStreamReader.attributes().iterator();
		while (iterator.hasNext()) {
			switch ((Attribute4Sheet) iterator.next()) {
				case and:
					// The value of the and attribute is what is passed as the last argument to
					// initializeCustomFilter.
					filterOnOr = xMLStreamReader.getBoolean();
					break;
			}

		}

		iterator = xMLStreamReader.childElements().iterator();
		while (iterator.hasNext()) {
			switch ((Element4Sheet) iterator.next()) {
				case customFilter:
					java.util.Iterator iterator2 = xMLStreamReader.attributes().iterator();
					while (iterator2.hasNext()) {
						switch ((Attribute4Sheet) iterator2.next()) {
							case operator:
								// An operator slot left at 0 means no customFilter set it.
								operators[j] = Z(xMLStreamReader.getText()) + 1;
								break;
							case val:
								filterValues[j] = xMLStreamReader.getText();
								break;
						}
					}
					// next custom filter; two of them make one criteria pair
					j++;
					if (j == 2) {
						autoFilter.initializeCustomFilter(operators[0], operators[1], filterValues[0], filterValues[1], filterOnOr);
						j = 0;
					}
					break;
			}	
		}
		
		
		// A single or odd trailing customFilter is still applied. Its second slot is 0 or whatever
		// remains from an earlier pair.
		if (j == 1) {
			autoFilter.initializeCustomFilter(operators[0], operators[1], filterValues[0], filterValues[1], filterOnOr);
		}
	}
	
	
	
	private void definedNames(M.M_2 autoFilter, X.F_2 xMLStreamReader) throws X.D_2, CellException {
		java.util.Iterator iterator = xMLStreamReader.attributes().iterator();
		boolean blank = false;
		while (iterator.hasNext()) {
			switch ((Attribute4Sheet) iterator.next()) {
				case blank:
					blank = xMLStreamReader.getBoolean();
					break;
			}
		}
	
		int iCount = 0;
	
		String[] values2 = new String[2];
		// A blank match takes the first criteria slot as null. This way blank plus one value still
		// forms a full pair inside the loop.
		if (blank) {
			values2[iCount] = null;
			iCount++;
		}
		ArrayList values = new ArrayList();

		iterator = xMLStreamReader.childElements().iterator();
		while (iterator.hasNext()) {
			switch ((Element4Sheet) iterator.next()) {
				case filter:
					java.util.Iterator iterator2 = xMLStreamReader.attributes().iterator();
					while (iterator2.hasNext()) {
						switch ((Attribute4Sheet) iterator2.next()) {
							case val:
								String values3 = xMLStreamReader.getText();
								values.add(values3);
								values2[iCount++] = values3;
								// Criteria are passed on in pairs, and the slot counter restarts
								// after each pair.
								if (iCount == 2) {
									autoFilter.initializeFilterCriteriaValues(values2[0], values2[1]);
									iCount = 0;
								}
								break;
						}
					}
					
					break;
			}
		}

		
		// The column list is set only for two or more explicit values. The blank flag then adds a
		// "(Blanks)" entry that is not counted toward the two.
		if (values.size() >= 2) {
			if (blank) {
				values.add("(Blanks)");
			}
			autoFilter.setFilterColumns((String[]) values.toArray(new String[values.size()]));
		}
		
		// A leftover single value is applied with a null partner.
		if (iCount == 1) {
			autoFilter.initializeFilterCriteriaValues(values2[0], values2[1]);
		}
	
	}
}
