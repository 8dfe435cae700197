package com.mirafen.ss;

import ZI.D_2;

import com.mirafen.CellException;
import com.mirafen.paint.Font;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ValueFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the style part of a workbook. The xf parser looks up fonts, fills and borders by position
 * and number formats by id, using the lists filled from <fonts>, <fills>, <borders> and <numFmts>,
 * so those sections must be read before any <xf>.
 */
public class DM extends ML {

    // border data, indexed by borderId
    private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Relations;
    private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet;

    // differential formats read from <dxfs>
    private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Style;

    // fill pattern data, indexed by fillId
    private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Workbook;

    // fonts, indexed by fontId
    private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations;

    // custom format codes, keyed by numFmtId
    private HashMap $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Sheet;

    /**
     * Constants are spelled exactly as the attribute names in the style part, and each switch
     * below ignores any constant it does not list.
     */
    public enum Attribute4Style {
	numFmtId,
	formatCode,
	count,
	diagonalDown,
	diagonalUp,
	outline,
	style,
	patternType,
	val,
	applyAlignment,
	applyBorder,
	applyFill,
	applyFont,
	applyNumberFormat,
	applyProtection,
	borderId,
	fillId,
	fontId,
	pivotButton,
	quotePrefix,
	xfId,
	name,
	builtinId,
	iLevel,
	hidden,
	customBuiltin,
	horizontal,
	indent,
	justifyLastLine,
	readingOrder,
	relativeIndent,
	shrinkToFit,
	textRotation,
	vertical,
	wrapText,
	locked,
	rgb,
	type,
	top,
	bottom,
	left,
	right,
	degree
    }

    /**
     * Constants are spelled exactly as the element names in the style part.
     */
    public enum Element4Style {
	styleSheet,
	numFmts,
	numFmt,
	borders,
	border,
	bottom,
	diagonal,
	left,
	right,
	top,
	color,
	fills,
	fill,
	patternFill,
	bgColor,
	fgColor,
	fonts,
	font,
	b,
	charset,
	condense,
	extend,
	family,
	name,
	i,
	outline,
	scheme,
	shadow,
	strike,
	sz,
	u,
	vertAlign,
	cellStyleXfs,
	xf,
	alignment,
	protection,
	cellStyles,
	cellStyle,
	cellXfs,
	colors,
	indexedColors,
	rgbColor,
	dxfs,
	dxf,
	extLst,
	rFont,
	gradientFill,
	stop
    }

    // parses an <xf> tag into the given cell format
    private AS IsFirstSymbolApostrophe(X.F_2 xr , AS cf) throws CellException , X.D_2 {

	// Returns cf itself. Only attributes that are present change it, and every other field keeps
	// its earlier value.
	Book book = Z.bookImpl();
	
	String numFmtIdText = null;//kept as string so that the id is looked up in the custom formats by its text.
	String fontIdText = null;
	String fillIdText = null;
	String borderIdText = null;
	String quotePrefixText = null;

	// All attributes are collected before any is applied, so their order in the tag does not
	// matter.
	for (Attribute4Style attr : xr.attributes()) {
	    switch (attr) {
		case numFmtId:
		    numFmtIdText = xr.getText();
		    break;
		case fontId:
		    fontIdText = xr.getText();
		    break;
		case fillId:
		    fillIdText = xr.getText();
		    break;
		case borderId:
		    borderIdText = xr.getText();
		    break;
		case xfId: //do nothing with this attribute.
		    xr.getText();
		    break;
		case quotePrefix:
		    quotePrefixText = xr.getText();
		    break;
		case applyNumberFormat: //do nothing with this attribute.
		    xr.getText();
		    break;
		case applyFont: //do nothing with this attribute.
		    xr.getText();
		    break;
		case applyFill: //do nothing with this attribute.
		    xr.getText();
		    break;
		case applyBorder: //do nothing with this attribute.
		    xr.getText();
		    break;
		case applyAlignment: //do nothing with this attribute.
		    xr.getText();
		    break;
	    }
	}

	// A missing id or "0" leaves m_bUseFormat and the value format as they were. The id text is
	// tried first as a custom-format key, and only if it is absent is it parsed as a built-in
	// index, so non-numeric text that is not a custom key throws NumberFormatException.
	if (numFmtIdText != null && !numFmtIdText.equalsIgnoreCase("0")){
	    cf.m_bUseFormat = true;
	    String customValueFormat = (String) $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Sheet.get(numFmtIdText);
	    if (customValueFormat != null){
		ValueFormat vft = new ValueFormat(0, false);
		
		com.mirafen.util.A_2 locale = book.getGroup().getBasicLocaleInfo(1073741825);
		
		com.mirafen.util.VJ jr2 =
			new com.mirafen.util.VJ(book.getGroup(),
			      new CharBuffer(customValueFormat));

		vft.parse(book.getGroup(),jr2, null, locale);
		cf.I(book.newValueFormat(vft));
	    }
	    else{
		cf.I(book.getValueFormat(Integer.parseInt(numFmtIdText)));
	    }
	}
	
	if (fontIdText != null){
	    cf.m_bUseFont = true;
	    // fontId is a zero-based position in the font list, and an id at or past the list size
	    // throws IndexOutOfBoundsException.
	    int fontID = Integer.parseInt(fontIdText);

	    Font f = (Font) $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations.get(fontID);
	    com.mirafen.paint.Font fnt = book.newFont(f);
	    cf.setFont(fnt);
	    
	    if (fnt.getColor().getIndex() == 4){ //the default font color index 4 is changed to black
		cf.m_font.setColor(new com.mirafen.paint.IZ(0));
	    }
	}

	if (fillIdText != null){
	    // fillId indexes the fill list the same way. The gradient fields are copied together with
	    // the pattern.
	    int fillID = Integer.parseInt(fillIdText);

	    ML.FillPatternData fpd = (ML.FillPatternData) $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Workbook.get(fillID);
	    cf.gradientStyle = fpd.GradientStyle;
	    cf.gradientVar = fpd.GradientVariant;
	    cf.setPattern(fpd.I, fpd.Z, fpd.C);
	    cf.m_bUsePattern = true;
	}

	if (borderIdText != null){
	    cf.m_bUseBorder = true;
	    Z.bookImpl().getPalette();

	    // borderId indexes the border list the same way.
	    int borderID = Integer.parseInt(borderIdText);
	    ML.BordersData bd = (ML.BordersData) $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Relations.get(borderID);
	    
	    // BorderStyle and BorderColorIndex share slots: 0 top, 1 bottom, 2 left, 3 right, 4
	    // diagonal. A style of 0 leaves that side of cf untouched, including its color.
	    if (bd.BorderStyle[0] != 0){
		cf.m_border.m_nTopStyle = (byte) bd.BorderStyle[0];
		cf.m_border.m_nTopColor = bd.BorderColorIndex[0];
	    }
	    if (bd.BorderStyle[1] != 0){
		cf.m_border.m_nBottomStyle = (byte) bd.BorderStyle[1];
		cf.m_border.m_nBottomColor = bd.BorderColorIndex[1];
	    }
	    if (bd.BorderStyle[2] != 0){
		cf.m_border.m_nLeftStyle = (byte) bd.BorderStyle[2];
		cf.m_border.m_nLeftColor = bd.BorderColorIndex[2];
	    }
	    if (bd.BorderStyle[3] != 0){
		cf.m_border.m_nRightStyle = (byte) bd.BorderStyle[3];
		cf.m_border.m_nRightColor = bd.BorderColorIndex[3];
	    }
	    if (bd.BorderStyle[4] != 0){ //DiagonalStyle
		cf.m_border.m_nDiagonalStyle = (byte) bd.BorderStyle[4];
		cf.m_border.m_nDiagonalColor = bd.BorderColorIndex[4];
		// The direction flags are copied only when a diagonal style is set.
		cf.m_border.m_bDiagonalUp = bd.m_bDiagonalUp;
		cf.m_border.m_bDiagonalDown = bd.m_bDiagonalDown;
	    }
	}

	// Children are visited only after all attributes are applied. Only alignment and protection
	// are used.
	for (Element4Style el : xr.childElements()) {
	    switch (el) {
		case alignment:
		    KKLI(xr, cf);
		    break;
		case protection:
		    // The flag is set even when the tag carries neither attribute, and m_bLocked and
		    // m_bHidden then keep their earlier values.
		    cf.m_bUseLockedAndHidden = true;
		    for (Attribute4Style attr : xr.attributes()) {
			switch (attr) {
			    case locked:
				boolean lk = xr.getBoolean();
				cf.m_bLocked = lk;
				break;
			    case hidden:
				boolean hd = xr.getBoolean();
				cf.m_bHidden = hd;
				break;
			}
		    }
		    break;
	    }
	}

	// Only the text "1" (in any case) sets the flag. "true" or any other value leaves it
	// unchanged.
	if (quotePrefixText != null && quotePrefixText.equalsIgnoreCase("1")){
	    cf.IsFirstSymbolApostrophe = true;
	}

	return cf;

    }

    // parses an <alignment> tag into the given cell format
    private void KKLI( X.F_2 xr, AS cf) throws CellException , X.D_2 {


	// Set even when the tag has no recognized attribute.
	cf.m_bUseAlignmentAndWrap = true;
	String vertical = null;		
	String horizontal = null;
	String indent = null;
	String wrapText = null;
	String textRotation = null;
	String readingOrderText = null;
	
	for (Attribute4Style attr : xr.attributes()) {
	    switch (attr) {
		case vertical:
		    vertical = xr.getText();
		    break;
		case horizontal:
		    horizontal = xr.getText();
		    break;
		case indent:
		    indent = xr.getText();
		    break;
		case wrapText:
		    wrapText = xr.getText();
		    break;
		case shrinkToFit: //do nothing with this attribute.
		    xr.getText();
		    break;
		case textRotation:
		    textRotation = xr.getText();
		    break;
		case readingOrder:
		    readingOrderText = xr.getText();
		    break;
	    }
	}

	// Vertical alignment
	if (vertical != null){
		    // Matching is case-insensitive, and an unrecognized value leaves m_eVAlignment as it
		    // was.
		    if (vertical.equalsIgnoreCase("Top")) cf.m_eVAlignment = 0;
		    else if (vertical.equalsIgnoreCase("Center")) cf.m_eVAlignment = 1;
		    else if (vertical.equalsIgnoreCase("Bottom")) cf.m_eVAlignment = 2;
		    else if (vertical.equalsIgnoreCase("justify")) cf.m_eVAlignment = 3;
		    else if (vertical.equalsIgnoreCase("distributed"))  cf.m_eVAlignment = 4;
	}

	// Codes 0 to 7 follow General, Left, Center, Right, Fill, Justify, Across/centerContinuous,
	// distributed. Both spellings of centered-across give 6, and an unknown value leaves the
	// alignment unchanged.
	if (horizontal != null){
	    if (horizontal.equalsIgnoreCase("General")) cf.setHorizontalAlignment((short)0);
	    else if (horizontal.equalsIgnoreCase("Left")) cf.setHorizontalAlignment((short)1);
	    else if (horizontal.equalsIgnoreCase("Center")) cf.setHorizontalAlignment((short)2);
	    else if (horizontal.equalsIgnoreCase("Right")) cf.setHorizontalAlignment((short)3);
	    else if (horizontal.equalsIgnoreCase("Fill")) cf.setHorizontalAlignment((short)4);
	    else if (horizontal.equalsIgnoreCase("Justify")) cf.setHorizontalAlignment((short)5);
	    else if (horizontal.equalsIgnoreCase("Across") || horizontal.equalsIgnoreCase("centerContinuous")) cf.setHorizontalAlignment((short)6);
	    else if (horizontal.equalsIgnoreCase("distributed")) cf.setHorizontalAlignment((short)7);
	}
	if (wrapText != null){
	    cf.m_bWrap = true;
	}
	if (textRotation != null){ //the rotation value is converted before it is stored
	      cf.m_eOrientation = (short)attributes(Integer.parseInt(textRotation));
	}
	// indent, textRotation and readingOrder must be integer text, or NumberFormatException is
	// thrown.
	if (indent != null){ cf.setIndent(Integer.parseInt(indent)); }
	if (readingOrderText != null){
	    cf.m_eReadingOrder = (short)Integer.parseInt(readingOrderText);
	}
    }

    
    //parse <dxfs> tag
    private void LastEdited(X.F_2 xr) throws CellException, X.D_2 {


	Sheet sheet =  Z.sheetImpl();

	// The count attribute is read but not used, so the list grows by the actual <dxf> children.
	ZI.J_2.getAttribute(xr, Attribute4Style.count);

	// Each dxf is appended in document order, so its position in the list equals its zero-based
	// index among the <dxf> children.
	for (Element4Style f : xr.childElements(Element4Style.dxf)){
		
	    // Each differential format is created against the sheet that is current at parse time.
	    DD dks = new DD(sheet);
	    LowestEdited(xr, dks);
	    $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Style.add( dks);
	}
    } 
    
    //parse <dxf> tag
    private void LowestEdited(X.F_2 xr,  DD dks) throws CellException, X.D_2 {

	
	// Every part found sets its own Defined flag, which marks exactly what this dxf overrides.
	// Parts that are absent stay undefined.
	for (Element4Style el : xr.childElements()) {
	    switch(el){
		  case alignment:
			dks.setIsAlignDefined( true);

			String vertical = null;		
			String horizontal = null;
			String indent = null;
			String wrapText = null;
			String textRotation = null;
			String readingOrderText = null;
			
			// reads attributes inside the <alignment> tag
			for (Attribute4Style attr : xr.attributes()) {
			    switch (attr) {
				case vertical:
				    vertical = xr.getText();
				    break;
				case horizontal:
				    horizontal = xr.getText();
				    break;
				case indent:
				    indent = xr.getText();
				    break;
				case wrapText:
				    wrapText = xr.getText();
				    break;
				case shrinkToFit: //do not do anything with this attribute.
				    xr.getText();
				    break;
				case textRotation:
				    textRotation = xr.getText();
				    break;
				case readingOrder:
				    readingOrderText = xr.getText();
				    break;
			    }
			}

			// Vertical alignment
			if (vertical != null){

				dks.setIsVAlignDefined(true);

				    if (vertical.equalsIgnoreCase("Top")) dks.setVAlignment(0);
				    else if (vertical.equalsIgnoreCase("Center")) dks.setVAlignment(1);
				    else if (vertical.equalsIgnoreCase("Bottom")) dks.setVAlignment(2);
				    else if (vertical.equalsIgnoreCase("justify")) dks.setVAlignment(3);
				    else if (vertical.equalsIgnoreCase("distributed"))  dks.setVAlignment(4);
			}

			//Excel: (General), Left, Center, Right, Fill, Justify, centerContinuous, Distributed
			//JXLS: (General)0, Left 1 , Center 2, Right 3, Fill 4, Justify 5, Across(centerContinuous) 6, Distributed 7
			if (horizontal != null){

				dks.setIsHAlignDefined(true);

				if (horizontal.equalsIgnoreCase("General")) dks.setHAlignment((byte)0);
				else if (horizontal.equalsIgnoreCase("Left")) dks.setHAlignment((byte)1);
				else if (horizontal.equalsIgnoreCase("Center")) dks.setHAlignment((byte)2);
				else if (horizontal.equalsIgnoreCase("Right")) dks.setHAlignment((byte)3);
				else if (horizontal.equalsIgnoreCase("Fill")) dks.setHAlignment((byte)4);
				else if (horizontal.equalsIgnoreCase("Justify")) dks.setHAlignment((byte)5);
				else if (horizontal.equalsIgnoreCase("Across") || horizontal.equalsIgnoreCase("centerContinuous")) dks.setHAlignment((byte)6);
				else if (horizontal.equalsIgnoreCase("distributed")) dks.setHAlignment((byte)7);
			}
			if (wrapText != null){
				dks.setIsWrapDefined(true);
				dks.setIsWrap(true);
			}
			if (textRotation != null){ //the rotation value is converted before it is stored
				dks.setIsRotateDefined(true);
				dks.setRotation((short)attributes(Integer.parseInt(textRotation)));
			}
			if (indent != null){
				dks.setIsIndentDefined(true);
				dks.setIndent(Integer.parseInt(indent));
			}
			if (readingOrderText != null){
				dks.setIsReadingOrderDefined(true);
				dks.setReadingOrder((short)Integer.parseInt(readingOrderText));
			}
			break;
		case font:
			dks.setIsFontDefined( true);

			for (Element4Style subEl : xr.childElements()) {
			    switch (subEl) {
				// <b> and <i> turn the style on by presence alone. <strike> instead reads val,
				// which defaults to true when absent.
				case b:
					dks.setIsFontStyleDefined(true);
					dks.setIsFontBoldDefined( true);
					dks.setIsFontBold( true);
					break;
				case i:
					dks.setIsFontStyleDefined(true);
					dks.setIsFontItalicDefined( true);
					dks.setIsFontItalic( true);
					break;
				case u:
					dks.setIsFontUnderlineDefined( true);
					// Underline is always stored as code 1.
					dks.setFontUnderline((short)1);
					break;
				case strike:
					boolean strikeout = I(xr, Attribute4Style.val, true);
					dks.setIsFontStrikeoutDefined(true);
					dks.setIsFontStrikeout(strikeout);
					break;
				case color:
					dks.setIsFontColorDefined( true);

					X.F_2 c = xr.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
					dks.setFontColor( color(c));

					break;
			    }
			}

			break;
		case fill:
			dks.setIsPatternDefined( true);

			for (Element4Style subEl : xr.childElements()) {
			    switch (subEl) {
				case patternFill:
					dks.setIsFillPatternDefined(true);

					// A patternFill without patternType is stored as pattern 1.
					String patternType = ZI.J_2.getAttribute(xr, Attribute4Style.patternType);
					if (patternType != null){
					    dks.setFillPattern((byte)StringToFillPattern(patternType));
					}
					else{
					    dks.setFillPattern((byte)1);
					}

					com.mirafen.paint.IZ colorFG = null;
					com.mirafen.paint.IZ colorBG = null;

					for (Element4Style subsubEl : xr.childElements()) {
					    switch (subsubEl) {
						case fgColor:
							X.F_2 c = xr.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
							colorFG = color(c);
							break;
						case bgColor:
							c = xr.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
							colorBG = color(c);
							break;
					    }
					}

					if (colorFG != null){
					    dks.setIsPatternFGDefined( true);
					    dks.setFGColor( colorFG);
					}
					// Example: with pattern 1, fgColor A and bgColor B give FG = B and BG = A.
					// With bgColor B alone, FG = B and BG stays undefined. With any other pattern,
					// BG = B.
					if (colorBG != null){

					    //with fill pattern 1 the bg color is used as fg color
					    if (dks.getFillPattern() == 1){
						dks.setIsPatternFGDefined( true);
						dks.setFGColor( colorBG);

						//if there was an fg color defined ==> set to bg color
						if (colorFG != null){
						    dks.setIsPatternBGDefined( true);
						    dks.setBGColor( colorFG);
						}
					    }
					    else{
						dks.setIsPatternBGDefined( true);
						dks.setBGColor( colorBG);
					    }
					}
				    
					break;
			    }
			}

			break;
		case border:
			dks.setIsBorderDefined( true);

			String border_style = null;
			

			
			// Each side element's style attribute is read before its color children are visited.
			for (Element4Style subEl : xr.childElements()) {
			    
				for (Attribute4Style attr : xr.attributes()) {
				    switch (attr) {
					case style:
					   border_style = xr.getText();
					   break;
				    }
				}
				
			    switch (subEl) {
				
				case left:

					dks.setIsLeftBorderDefined( true);

					int style_Left = $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet(border_style);
					dks.getBorder().m_nLeftStyle = (byte)style_Left;

					for (Element4Style sub2El : xr.childElements()) {
					    switch (sub2El) {
						case color:
							X.F_2 c = xr.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
							com.mirafen.paint.IZ leftColor = color( c);
							dks.getBorder().m_nLeftColor = leftColor;
					    }
					}
					break;
				case right:

					dks.setIsRightBorderDefined( true);

					int style_Right = $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet(border_style);
					dks.getBorder().m_nRightStyle = (byte)style_Right;

					for (Element4Style sub2El : xr.childElements()) {
					    switch (sub2El) {
						case color:
							X.F_2 c = xr.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
							com.mirafen.paint.IZ rightColor = color( c);
							dks.getBorder().m_nRightColor = rightColor;
					    }
					}
					break;
				case top:

					dks.setIsTopBorderDefined( true);

					int style_Top = $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet(border_style);
					dks.getBorder().m_nTopStyle = (byte)style_Top;

					for (Element4Style sub2El : xr.childElements()) {
					    switch (sub2El) {
						case color:
							X.F_2 c = xr.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
							com.mirafen.paint.IZ topColor = color(c);
							dks.getBorder().m_nTopColor = topColor;
					    }
					}
					break;
				case bottom:

					dks.setIsBottomBorderDefined( true);

					int style_Bottom = $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet(border_style);
					dks.getBorder().m_nBottomStyle = (byte)style_Bottom;

					for (Element4Style sub2El : xr.childElements()) {
					    switch (sub2El) {
						case color:
							X.F_2 c = xr.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
							com.mirafen.paint.IZ bottomColor = color( c);
							dks.getBorder().m_nBottomColor = bottomColor;
					    }
					}
					break;
			    }
			}
			break;
		case numFmt:
			dks.setIsValueFormatDefined( true);

			String numFmtId = null;
			String formatCode = null;
			for (Attribute4Style attr : xr.attributes()) {
			    switch (attr) {
				case numFmtId:
					numFmtId = xr.getText();
					break;
				case formatCode:
					// The format code is unescaped before it is stored.
					formatCode = com.mirafen.util.DF.unescapeString(xr.getText());
					break;
			    }
			}
			// a missing or non-numeric id is passed as -1
			int numFmtId_int = -1;
			try{ numFmtId_int = Integer.parseInt( numFmtId);} catch(Exception d){}
			dks.setValueFormat(getDxfValueFormat(numFmtId_int, formatCode));			 
			
			break;
	    }
	}
    }    
    
}
