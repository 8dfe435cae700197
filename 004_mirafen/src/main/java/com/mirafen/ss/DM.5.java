package com.mirafen.ss;

import I.MI;

import com.mirafen.CellException;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.UD;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DM extends ML
{
	private class FormulaInfo
	{
		int I;
		int Z;
		int C;
		String B;

		FormulaInfo( int sheetIndex, int row, int col, String formula )
		{
			this.I = sheetIndex;
			this.Z = row;
			this.C = col;
			this.B = formula;
		}
	}
	
	private static final class ArrayFormulaInfo extends TArea
	{
		final MI I;
		
		ArrayFormulaInfo( MI a_formulaInfo, TArea area )
		{
			super( area );
			I = a_formulaInfo;
		}
	}

	private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet;
	private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Workbook;
	private ArrayFormulaInfo[] CodeName;	// array formulas, index is column

	private ArrayList CombinePath;


	private void calcId( X.F_2 a_element ) throws CellException, X.D_2
	{
		final Sheet sheet = Z.sheetImpl();
		final Book book = Z.bookImpl();

		final com.mirafen.util.ZS refParser = new com.mirafen.util.ZS();
		
		ArrayList formulaList = new ArrayList();
		
		Map formulaMap = new HashMap();
		Map formatMap = new HashMap();

		final boolean m_bIgnoreEmptyCellInParsing = book.m_bIgnoreEmptyCellInParsing;

	    java.util.Iterator elements = a_element.childElements().iterator();
	    loopElements: while( elements.hasNext() )
	    {
	        Element4Sheet element = (Element4Sheet)elements.next();
	        switch( element.ordinal() )
			{
				case 7:
			        int rowIndex = -1;
			        int colCount = 0;
			        boolean bCollapsed = false;
			        boolean bCustomFormat = false;
			        boolean bCustomHeight = false;
			        boolean bHidden = false;
			        int rowHeight = sheet.getDefaultRowHeight();
			        int outlineLevel = 0;
			        int atrributeTag = 0;
			        java.util.Iterator attributeIter = a_element.attributes().iterator();
			        while( attributeIter.hasNext() )
					{
						Attribute4Sheet attribute = (Attribute4Sheet)attributeIter.next();
						switch( attribute )
						{
							case r:
								rowIndex = a_element.getInt();
								break;
								
							case spans:
						        String spans = a_element.getText();
								if( spans.indexOf(' ') != -1 )
								{
									spans = spans.substring( 0, spans.indexOf(' ') );
								}

						        TArea spansArea = refParser.getArea( spans );
						        spansArea.transpose();
								colCount =  spansArea.getCol2();
								break;
								
							case s:
								atrributeTag = a_element.getInt();
								break;
								
							case customFormat:
								bCustomFormat = a_element.getBoolean();
								break;

							case ht:
								rowHeight = (int)(a_element.getDouble() * 20.0);
								break;
								
							case customHeight:
								bCustomHeight = a_element.getBoolean();
								break;

							case outlineLevel:
								outlineLevel = a_element.getInt();
								break;
								
							case collapsed:
								bCollapsed = a_element.getBoolean();
								break;

							case hidden:
								bHidden = a_element.getBoolean();
								break;
						}
					}
	
					if( rowIndex < 0 )
					{
						continue loopElements;
					}

					SG rowElements = sheet.initRow( rowIndex-1 );
					
					final int ROWS_LIMIT = 5000;
					final int rowCount = sheet.m_rows.getSize();

					if( rowIndex > ROWS_LIMIT && rowIndex > rowCount )
					{
						sheet.m_rows.setSize( ROWS_LIMIT + rowIndex, false );
					}
					
					// size the cell list once instead of growing it for every added cell
					rowElements.setSize( colCount+1, false );

	        		if( bCustomHeight || bCustomFormat || bHidden || bCollapsed || outlineLevel != 0 )
					{
			        	AS rowFormat = book.newFormat( (AS)$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet.get( bCustomFormat ? atrributeTag : 0 ) );
						
			        	sheet.setRowInfo( rowIndex-1, rowIndex-1, !bCustomHeight, !bCustomHeight && sheet.getDefaultRowHeight() == rowHeight, rowHeight, rowFormat, outlineLevel, bCollapsed, bHidden );
					}
	        	
					if( CodeName.length <= colCount )
					{
						CodeName = (ArrayFormulaInfo[])makeNewArray( CodeName, colCount+1 );
					}

					java.util.Iterator cellIterator = a_element.childElements().iterator();
					loopCellElements: while( cellIterator.hasNext() )
			        {
			            Element4Sheet cellElement = (Element4Sheet)cellIterator.next();
			            switch( cellElement )
						{
							case c:
						        String address = null;
						        String type = null;
						        int atrributeTag2 = 0;
						        java.util.Iterator cellTagIterator = a_element.attributes().iterator();
						        while( cellTagIterator.hasNext() )
								{
						        	Attribute4Sheet cellTag = (Attribute4Sheet)cellTagIterator.next();
									switch( cellTag )
									{
										case r:
									        address = a_element.getText();
											break;
										case s:
									        atrributeTag2 = a_element.getInt();
											break;
										case t:
									        type = a_element.getText();
											break;
									}
								}

						        CC cc = null;
							
								BK cell;
								
								try 
								{
									cell = refParser.getCell( address );
								}
								catch( com.mirafen.util.MC e )
								{
									continue loopCellElements;	// skip cells with an unparsable address
								}

								// value type, 3 (number) when the cell has no type attribute
								int cellType = 3;
								if( type != null )
								{
			            			cellType = arraycopy(type);
								}

				        		AS cellFormat;
			        			
				        		if( formatMap.containsKey( atrributeTag2 ) )
								{
									cellFormat = (AS)formatMap.get( new Integer(atrributeTag2) );
								}
				        		else
				        		{
				        			AS format2;
				        			
      								if( atrributeTag2 >= $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet.size() )
      								{
      									format2 = book.getDefaultFormat();
      								}
      								else
      								{
      									format2 = (AS)$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet.get( atrributeTag2 );
      								}
      								cellFormat = book.newFormat( format2 );
									formatMap.put( new Integer(atrributeTag2), cellFormat );
      							}

								double d = Double.NaN;
								boolean hasValue = false;
									
								CharBuffer text = new CharBuffer();

								if( address.equalsIgnoreCase( "C5" ) )
								{
									int k = 0;
								}
								
								java.util.Iterator cellElementIterator = a_element.childElements().iterator();
								while( cellElementIterator.hasNext() )
						        {
					                Element4Sheet cellElement2 = (Element4Sheet)cellElementIterator.next();
					                switch( cellElement2.ordinal() )
									{
										case 9:
									        try 
									        {
												cc = calcOnSave( sheet, a_element, formulaList, cell, formulaMap );
									        } 
									        catch( Exception e ) 
									        {
									        	// a formula that fails to parse leaves the cell without one
											}
									        break;

										case 10:
									        text = concurrentCalc( a_element );
									        hasValue = true;
											break;

										case 11:
											hasValue = true;
											switch( cellType )
											{
												case 0:
												case 2:
												case 3:
												case 4:
													d = a_element.getDouble();
													break;

												case 1:
											        d = append( a_element.getText() );
													break;

												case 5:
													text = new CharBuffer( a_element.getText() );
													break;
													
												default:
										            hasValue = false;
													break;
											}
											break;

									    default:
										    break;
									}
						        }
	
								// check against array formulas
	
								if( cc == null && CodeName.length > cell.getCol() )
							    {
								    ArrayFormulaInfo arrayInfo = CodeName[ cell.getCol() ];
								    if( arrayInfo != null )
								    {
								    	if( arrayInfo.contains( cell ) )
										{
											cc = addSheets( sheet, cell.getRow(), cell.getCol(), arrayInfo.I );
										}
										else
										{
											CodeName[cell.getCol()] = null;
										}
									}
							    }
							
								if( m_bIgnoreEmptyCellInParsing )
								{
									if( cc == null && !hasValue )
									{
										continue loopCellElements;
									}
								}
							
								if( hasValue )
								{
									if( cc == null )
									{
										cc = new CC( sheet, cellFormat );
									}

									switch( cellType )
									{
									case 0:
										cc.setValue( d != 0.0 );
										break;

									case 1:
										cc.setError( (short)d );
										break;

									case 2:
										cc.setValue( text );
										break;
										
									case 3:
										cc.setValue( d );
										break;
										
									case 4:
										{
											// the value is an index into the workbook's string list
											CharBuffer soBuf = (CharBuffer)$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Workbook.get((int)d);
											if( soBuf instanceof com.mirafen.paint.KI )
											{
												cc.setMFCharBuffer( (com.mirafen.paint.KI)soBuf );
											}
											else
											{
												cc.setValue( soBuf );
											}
										}
										break;

									case 5:
										cc.setValue( text );
										break;
									}
								}

								if( cc == null )
								{
				        			cc = new CC( sheet, cellFormat );
						        }
						        else
						        {
									cc.setFormat( cellFormat );
						        }
							
								rowElements.growCells( cell.getCol() );
								rowElements.setCell( cell.getCol(), cc );
						        
								break;
						}
			        }
					
					rowElements.shrink();
					break;
			}
		}
	}

	private CC calcOnSave( Sheet sheet, X.F_2 a_element, ArrayList formulaList, BK cell, Map formulaMap ) throws com.mirafen.util.MC, IOException, XS, X.D_2
	{
		int attributeTag2 = -1;
		TArea ref = null;
		// 3: shared formula, 0: array formula
		int type = 2;
		
		final com.mirafen.util.ZS refParser = new com.mirafen.util.ZS();

		final Book book = Z.bookImpl();

		java.util.Iterator cellTagIterator = a_element.attributes().iterator();
		while( cellTagIterator.hasNext() )
		{
			Attribute4Sheet cellTag = (Attribute4Sheet)cellTagIterator.next();
			switch( cellTag )
			{
				case si:
			        attributeTag2 = a_element.getInt();
					break;
				case ref:
			    	ref = refParser.getArea( a_element.getText() );

					break;
				case t:
			        type = addValidation(a_element.getText());
					break;
			}
		}
		
		String fs = a_element.getText();

		CC cc = null;

		if( type == 3 && attributeTag2 < formulaList.size() )
		{
			// formula already parsed.
        	MI rpn = (MI)formulaList.get( attributeTag2 );
    		if( rpn != null )
    		{
		        cc = addSheets( sheet, cell.getRow(), cell.getCol(), rpn );
    		}
		}
		else
		{
			boolean bNotInRange = true;

			if( type == 0 )
			{
				formulaMap.put( new TArea(ref), fs );
			}
			else
			{
				for( java.util.Iterator iterator = formulaMap.keySet().iterator(); iterator.hasNext(); )
				{
					if( ((TArea)iterator.next()).contains( cell ) )
					{
						bNotInRange = false;
					}
				}
			}
			
			if( !bNotInRange )
			{
				return cc;
			}
			
			fs = I( fs );
			if( fs == null || fs.indexOf("#REF") != -1 )
			{
				fs = "#REF!";
			}

			if( fs.equalsIgnoreCase( "+P40*0.485" ) )
			{
				int k = 0;
				k++;
			}
			
			final com.mirafen.util.VJ parser = book.getGroup().getStringParser( fs );
			final OZ calcEngine = book.getCalcEngine();
			MI formulaInfo = null;
			try 
			{
				formulaInfo = (MI)calcEngine.parse(parser, book, sheet, cell.getRow(), cell.getCol(), 0x3000 | (type == 0 ? 16384 : 0) | 0x400000, null, book.getGroup().getBasicLocaleInfo( 1073741828 ) );
			}
			catch( XS e )
			{
				if( CombinePath == null )
				{
					CombinePath = new ArrayList();
				}
				
				CombinePath.add( new FormulaInfo( sheet.E, cell.getRow(), cell.getCol(), fs ) );

				throw e;
			}
			finally
			{
				book.getGroup().release( parser );
			}

			if( type == 3 )
			{
    			while( formulaList.size() <= attributeTag2 )
    			{
    				formulaList.add( null );
    			}
    			formulaList.set( attributeTag2, formulaInfo );
			}

			if( type == 0 )
			{
		    	if( CodeName.length <= ref.getCol2() )
		    	{
		    		ArrayFormulaInfo formulas[] = new ArrayFormulaInfo[ref.getCol2()+1];
		    		if( CodeName.length > 0 )
		    		{
			    		System.arraycopy( CodeName, 0, formulas, 0, CodeName.length );
		    		}
		    		CodeName = formulas;
		    	}

		    	formulaInfo.setArrayRange( calcEngine, ref.getRow1(), ref.getCol1(), ref.getRow2(), ref.getCol2() );
		    	
	    		ArrayFormulaInfo arrayInfo = new ArrayFormulaInfo( formulaInfo, ref );
				for( int col = ref.getCol1(); col <= ref.getCol2(); col++ )
				{
					CodeName[col] = arrayInfo;
				}
			}

	        if( formulaInfo != null )
	        {
	        	cc = addSheets( sheet, cell.getRow(), cell.getCol(), formulaInfo );
	        }
		}
		
		return cc;
	}
	
	private void childElements( X.F_2 a_element ) throws CellException, X.D_2
	{
		Sheet sheet = Z.sheetImpl();

		java.util.Iterator attributeIter = a_element.attributes().iterator();
		while( attributeIter.hasNext() )
		{
			Attribute4Sheet attribute = (Attribute4Sheet)attributeIter.next();
			switch( attribute )
			{
				case defaultRowHeight:
					sheet.setDefaultRowHeight((int)(a_element.getDouble() * 20.0));
					break;
				case customHeight:
					sheet.setDefRowHeightAuto( !a_element.getBoolean() );
					break;
				case defaultColWidth:
					sheet.setDefaultColumnWidth( (int)(a_element.getDouble() * 256.0) );
					break;
			}
		}
	}
	
	private void clear( X.F_2 a_element ) throws CellException, X.D_2
	{
		Sheet sheet = Z.sheetImpl();
		
		java.util.Iterator attributeIter = a_element.attributes().iterator();
		while( attributeIter.hasNext() )
		{
			Attribute4Sheet attribute = (Attribute4Sheet)attributeIter.next();
			switch( attribute )
			{
				case ref:
			        String range = a_element.getText();
			        com.mirafen.util.ZS refParser = new com.mirafen.util.ZS();
			        TArea refs = refParser.getArea( range );
		
					sheet.m_rows.setSize( refs.getRow2()+1, false );
					if( CodeName.length <= refs.getCol2() )
					{
						CodeName = new ArrayFormulaInfo[refs.getCol2()+1];
					}
					break;
			}
		}
	}
	
	private void clearAllComments( X.F_2 a_element, Sheet sheet ) throws CellException, X.D_2
	{
		final SheetViewInfo sheetViewInfo = Z.getSheetViewInfo();
		final com.mirafen.util.ZS refParser = new com.mirafen.util.ZS();

		java.util.Iterator elements = a_element.childElements().iterator();
		while( elements.hasNext() )
		{
			Element4Sheet element = (Element4Sheet)elements.next();
			switch( element )
			{
				case sheetView:
		    		boolean bTabSelected = false;
		    		boolean bShowZeros = true;
		    		boolean bShowGridLines = true;
		    		boolean bShowRowColHeaders = true;
		    		boolean bGridLinesColor = true;
		    		boolean bRightToLeft = false;
		    		boolean bShowFormulas = false;
		    		int topLeftColumn = 0;
		    		int topLeftRow = 0;
		    		boolean bPageLayoutView = false;
		    		boolean bPageBreakView = false;
		    		int nZoom = 100;

			        java.util.Iterator attributeIter = a_element.attributes().iterator();
			        while( attributeIter.hasNext() )
					{
						Attribute4Sheet attribute = (Attribute4Sheet)attributeIter.next();
						switch( attribute )
						{
							case tabSelected:
								bTabSelected = a_element.getBoolean();
								break;
							case showRowColHeaders:
								bShowRowColHeaders = a_element.getBoolean();
								break;
							case showZeros:
								bShowZeros = a_element.getBoolean();
								break;
							case windowProtection:
								a_element.getBoolean();
								break;
							case defaultGridColor:
								bGridLinesColor = a_element.getBoolean();
								break;
							case rightToLeft:
								bRightToLeft = a_element.getBoolean();
								break;
							case showGridLines:
								bShowGridLines = a_element.getBoolean();
								break;
							case showFormulas:
								bShowFormulas = a_element.getBoolean();
								break;
							case topLeftCell:
								BK cell = refParser.getCell( a_element.getText() );
								topLeftRow = cell.getRow();
								topLeftColumn = cell.getCol();
								break;
							case zoomScale:
								nZoom = a_element.getInt();
								Z.getSheetViewInfo().I( (short)nZoom, (UD)null );
								break;
							case view:
								String view = a_element.getText();
								bPageLayoutView = view.equalsIgnoreCase( "pageLayout" );
								bPageBreakView = view.equalsIgnoreCase( "pageBreakPreview" );
								nZoom = 100;
								break;
							case zoomScalePageLayoutView:
								nZoom = a_element.getInt();
								break;
						}
					}
					
					if( bPageBreakView )
					{
						sheetViewInfo.Z( true, bPageBreakView );
					}

					if( bPageLayoutView || nZoom != 100 )
					{
						sheetViewInfo.I( (short)nZoom, bPageLayoutView );
					}

					sheetViewInfo.I( bShowFormulas, bShowGridLines, bShowRowColHeaders, false, bShowZeros, bGridLinesColor, bRightToLeft, false, false, bTabSelected, topLeftRow, topLeftColumn, null );
	
			        java.util.Iterator elements3 = a_element.childElements().iterator();
			        while( elements3.hasNext() )
			        {
				        Element4Sheet element3 = (Element4Sheet)elements3.next();
				        switch( element3 )
						{
							case pane:
					        	int h2 = 0;
					        	int v2 = 0;
					        	int topLeftRow2 = 0;
					        	int topLeftColumn2 = 0;
					        	int activePane = 3;
					        	String state = "";

						        java.util.Iterator attributeIter4 = a_element.attributes().iterator();
					        	while( attributeIter4.hasNext() )
								{
									Attribute4Sheet attribute = (Attribute4Sheet)attributeIter4.next();
									switch( attribute )
									{
										case xSplit:
									        h2 = a_element.getInt();
											break;
										case ySplit:
									        v2 = a_element.getInt();
											break;
										case topLeftCell:
											{
												BK paneCell = refParser.getCell( a_element.getText() );
												topLeftRow2 = paneCell.getRow();
												topLeftColumn2 = paneCell.getCol();
											}
											break;
										case state:
											state = a_element.getText();
											break;
									    case activePane:   
									    	activePane = SetGradientStyleVariant( a_element.getText() );
									        break;  
									}
								}
					        	
								if( state == null )
								{
									state = "";
								}

								sheetViewInfo.setPane( state.equalsIgnoreCase( "frozen" ) || state.equalsIgnoreCase( "frozenSplit" ), state.equalsIgnoreCase( "frozen" ), h2, v2, topLeftRow2, topLeftColumn2, activePane );
								break;
							
							case selection:
				        		BK activeCell = null;
				        		TArea selectedRange = null;

				        		java.util.Iterator attributeIter3 = a_element.attributes().iterator();
			        			while( attributeIter3.hasNext() )
								{
									Attribute4Sheet attribute = (Attribute4Sheet)attributeIter3.next();
									switch( attribute )
									{
									    case activeCell:
							        		activeCell = refParser.getCell( a_element.getText() );
										    break;
									    case sqref:
									    	String range = a_element.getText();
									    	String rangs[] = range.split(" ");
									    	if( rangs.length > 1 )
									    	{
									    		range = rangs[0];
									    	}
									    	
								    		selectedRange = refParser.getArea( range );
									        break;
									}
								}

				        		if( selectedRange != null )
								{
									sheetViewInfo.getSelection().setSelection( selectedRange.getRow1(), selectedRange.getCol1(), selectedRange.getRow2(), selectedRange.getCol2() );
								}

				        		if( activeCell != null )
								{
									sheetViewInfo.getSelection().setActive( activeCell.getRow(), activeCell.getCol() );
								}

								break;
						}
			        }
			}
		}
	}
	
	private void close( X.F_2 a_element ) throws CellException, X.D_2
	{
		final Sheet sheet = Z.sheetImpl();

		java.util.Iterator attributeIter = a_element.attributes().iterator();
		while( attributeIter.hasNext() )
		{
			Attribute4Sheet attribute = (Attribute4Sheet)attributeIter.next();
			switch( attribute )
			{
				case codeName:
					String codeName = a_element.getText();
					sheet.setCodeNameDirect( codeName );
					break;
			}
		}

		java.util.Iterator elements = a_element.childElements().iterator();
		while( elements.hasNext() )
		{
			Element4Sheet element = (Element4Sheet)elements.next();
			switch( element )
			{
				case tabColor:
					com.mirafen.paint.IZ color = color( a_element );
					sheet.setSheetTabColor( color.getIndex() );
					break;
			}
		}
	}
}
