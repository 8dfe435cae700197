package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.paint.AreaIndex;
import com.mirafen.util.BaseException;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.CopyableObject;
import com.mirafen.util.UndoContext;

import java.lang.reflect.UndeclaredThrowableException;

public class Sheet extends CopyableObject implements RangeSource
{
    public com.mirafen.spreadsheet.CellFormat2 getTmpFormat (com.mirafen.spreadsheet.Cell pCell, int nRow, int nCol, int nDefaultAlign)
    {
        // With no cell, the format comes from the position and default alignment. Otherwise the
        // cell's own format is used as is.
        if (pCell == null)
        {
            return getTmpFormat(nRow,nCol,nDefaultAlign);
        } else
        {
            return pCell.m_format;
        }
    }

    public com.mirafen.util.StringParser m_tmpStringParser;

    private com.mirafen.util.DataTable dataTable;

    private com.mirafen.util.Array auxArray;

    public void setArrayFormula (int row1, int col1, int row2, int col2, String a1FormulaStr)
                                        throws com.mirafen.CellException
    {
        try
        {
            m_tmpStringParser.init(a1FormulaStr);
            // Uses the sheet's shared m_tmpStringParser, which is re-initialised on every call.
            // Runtime failures from parsing are reported as CellException.
            setArrayFormula(row1,col1, row2, col2, m_tmpStringParser, m_book.getGroup().getBasicLocaleInfo(536870912));
        } catch( RuntimeException e )
        {
            throw new com.mirafen.CellException(e);
        }
    }

    CellFormat2 rowFormats[];
    CellFormat2 cachedFormatSources[];
    CellFormat2 cacheCols[];
    TArea formulaArea;
    boolean transposed;
    int sortKeys[];
    int sortKeyCount;

    private TArea oldPictureArea = new TArea();

    public void setColSummaryBeforeDetail (boolean v)
    {
        m_colInfo.setSummaryBeforeDetail(v);

        invalidateAll(false,true);
    }

    public void setColOutlineLevel (int startCol, int endCol, int level, boolean updateDefaults)
                            throws com.mirafen.CellException
    {
        beginFixup(false,true,0,startCol);

        m_colInfo.setOutlineLevel(startCol,endCol,level,updateDefaults);

        invalidateAll(false,true);

        endFixup(false,true,0,startCol);
    }

    public void setColOutlineCollapsed (int col, boolean closed)
                            throws com.mirafen.CellException
    {
        // The list is updated only when the collapsed state actually changes.
        if( getColInfo(col).isCollapsed()!=closed )
            m_colInfo.setOutlineCollapsed(col,closed);
    }

    public void setColText (int nCol, String szText) throws com.mirafen.CellException
    {
        auxListB.setText(nCol, szText);
        // A null text removes the entry, and the store is then shrunk.
        if( szText==null )
        {
            auxListB.shrink();
        }

        invalidateAll(false,false);
    }

    public void setEnableProtection (boolean nvProtect)
    {
        // This overload takes no password, so a sheet protected with a password cannot be changed
        // through it. The checked exception is wrapped because the method declares none.
        if( protectionEnabled && protectionPassword!=0 )
        {
            throw new UndeclaredThrowableException( new LockedCellException(BaseException.eInvalidPassword) );
        }

        protectionEnabled = nvProtect;

        if ( protectionEnabled )
        {
            // set default protection
            protectionFlags = 17408;

            fullFlagK = true;
        }

        protectionPassword = 0;
        m_book.modified(true);
        m_book.invalidate(131072);
    }

    public void setEnableProtection (boolean nvProtect, String szPassword) throws com.mirafen.CellException
    {
        try
        {
            setProtection(nvProtect, szPassword, 17408);
        } catch( RuntimeException ex )
        {
            throw new com.mirafen.CellException(ex);
        }
    }

    public void setProtection (boolean nvProtect, String szPassword, int flags)
                                        throws LockedCellException, CellCFC
    {
        short usPwKey = 0;

        if(szPassword!=null && szPassword.length()>0)
        {
            com.mirafen.util.TextConverter converter = com.mirafen.util.LocaleUtil.getTextConverter( m_book.getGroup());

            com.mirafen.util.CharBuffer pwBuf = new com.mirafen.util.CharBuffer(szPassword);

            // Two bytes per character as the output buffer. Only the outLen bytes the converter
            // actually wrote are hashed into the 16-bit key.
            byte[] pBytes = new byte[szPassword.length()*2];

            int outLen = converter.fromUnicode(pBytes, pwBuf, 0, pwBuf.m_nLength);

            usPwKey = PasswordUtil.encryptPassword(pBytes, outLen, false);
        }

        // A wrong password is rejected before any protection field changes. An empty or null
        // password gives key 0, which matches only an unprotected sheet or one with no password.
        if ( protectionEnabled && protectionPassword!=0 && protectionPassword!=usPwKey )
        {
            throw new LockedCellException(BaseException.eInvalidPassword);
        }

        protectionEnabled = nvProtect;

        if ( protectionEnabled )
        {
            // Only the low 15 bits may be set, and bit 0x400 is rejected unless 0x4000 is set too.
            // The default 17408 (0x4400) passes.
            if((flags & ~0x7fff)!=0 || (flags & 0x4400)==0x400)
                throw new CellCFC(CellCFC.eGeneric);

            protectionFlags = flags;

            fullFlagK = true;
        }

        // The password key is stored only while protection is on. Turning protection off always
        // clears it.
        protectionPassword = (short)(protectionEnabled?usPwKey:0);
        m_book.modified(true);
        m_book.invalidate(131072);
    }

    // Returns the password key in the low 16 bits and the enabled state in the sign bit
    public int suspendProtection ()
    {
        int ret = protectionPassword&0xffff;

        if( protectionEnabled )
            ret |= 0x80000000;

        protectionEnabled = false;
        protectionPassword = 0;

        return ret;
    }

    /**
     * Takes the value returned by suspendProtection. An int with the sign bit set widens to a long
     * that still has bit 31 set, so the enabled state survives.
     */
    public void resumeProtection (long v)
    {
        protectionPassword = (short)(v&0xffff);
        protectionEnabled = ( (v&0x80000000) != 0 );
    }

    public com.mirafen.util.NumberFormatBuffer m_tmpBuffer = new com.mirafen.util.NumberFormatBuffer();

    public void setEntry (int row, int col, String szText) throws com.mirafen.CellException
    {
        enter(null, getBook().getGroup().getBasicLocaleInfo(), row, col, m_tmpBuffer.init(szText) );
    }

    public void setEntry (String szCellAddress, String szText) throws com.mirafen.CellException
    {
        checkAnchors(szCellAddress);
        entrySheet.setEntry(activeRow,activeCol,szText);
        checkCodeName();
    }

    public void setFormula (int row, int col, String a1formulaStr) throws com.mirafen.CellException
    {
        m_tmpStringParser.init(a1formulaStr);
        setFormula(row,col,false,m_tmpStringParser,false,m_book.getGroup().getBasicLocaleInfo(536870912));
    }

    public void setLogical (int row, int col, boolean v) throws com.mirafen.CellException
    {
        checkLocked(row,col,row,col,(short)8);

        if ( isArrayArea() )
        {
            FormatHolder pBirthday=getArrayValueHolder();
            pBirthday.m_value.setValue(v);

            // When the target is in the array area and writeToArray accepts the value, no cell is
            // created. Otherwise the value is stored as an ordinary cell.
            if ( writeToArray(row,col,pBirthday,true) )
                return ;
        }

        Cell pCell = newCell(row,col,false, true, true);

        pCell.setValue(v);
    }

    public void setLotusEvaluation (boolean v)
    {
        // The sheet is marked modified and cancel() is called only when the setting actually
        // changes.
        if( m_bLotusEvaluation!=v )
        {
            m_bLotusEvaluation = v;
            m_book.modified(true);
            cancel();
        }
    }

    /**
     * Writes the value with no lock or array-area checks. Callers that need those go through
     * setNumber.
     */
    public void setNumberDirect (int row, int col, double dValue)
    {
        Cell pBirthday = newCell(row,col,false, true, true);

        pBirthday.setValue(dValue);

        // With precision-as-displayed on, the stored value is adjusted to match its displayed
        // format.
        if ( m_book.isPrecisionAsDisplayed() )
        {
            pBirthday.m_format.m_valueFormat.setPrecisionAsDisplayed(getGroup(), pBirthday);
        }
    }

    public void setNumber (int row, int col, double dValue)
                throws BaseException, EditException, com.mirafen.CellException
    {
        checkLocked(row,col,row,col,(short)8);

        if ( isArrayArea() )
        {
            FormatHolder pBirthday=getArrayValueHolder();

            pBirthday.m_value.setValue(dValue);

            if ( writeToArray(row,col,pBirthday,true) )
                return ;
        }

        setNumberDirect(row,col,dValue);
    }

    public void setRowSummaryBeforeDetail (boolean v)
    {
        m_rowInfo.setSummaryBeforeDetail(v);
        invalidateAll(false,true);
    }

    public void setRowOutlineLevel (int row1, int row2, int nLevel, boolean updateDefaults)
                throws com.mirafen.CellException
    {
            m_book.getLock();
            beginFixup(true,false,row1,0);

            m_rowInfo.setOutlineLevel(row1,row2,nLevel,updateDefaults);

            invalidateAll(false,true);

            endFixup(true,false,row1,0);
            m_book.releaseLock();
    }

    public void setRowOutlineCollapsed (int ndx, boolean val) throws com.mirafen.CellException
    {
        if( getRowInfo(ndx).isCollapsed()!=val )
            m_rowInfo.setOutlineCollapsed(ndx,val);
    }

    public void setRowText (int nRow, String szText) throws com.mirafen.CellException
    {
        auxListA.setText(nRow, szText);
        if( szText==null )
        {
            auxListA.shrink();
        }

        beginIteration(nRow,true,false);
    }

    static public void checkInvalidSheetName (String szNewSheetName)
        throws SheetExceptionTypes
    {
        // Null is accepted without checks. Otherwise the name must be 1 to 31 characters, contain
        // none of : \ / ? * [ ], and not start or end with an apostrophe.
        if( szNewSheetName!=null )
            if ( szNewSheetName.length()<1 || szNewSheetName.length()>31 ||
                    szNewSheetName.indexOf(':')>=0 ||
                    szNewSheetName.indexOf('\\')>=0 ||
                    szNewSheetName.indexOf('/')>=0 ||
                    szNewSheetName.indexOf('?')>=0 ||
                    szNewSheetName.indexOf('*')>=0 ||
                    szNewSheetName.indexOf('[')>=0 ||
                    szNewSheetName.indexOf(']')>=0 ||
                    szNewSheetName.startsWith("'") ||
                    szNewSheetName.endsWith("'") )
            {
                throw new SheetExceptionTypes(SheetExceptionTypes.eInvalidSheetName);
            }
    }

    private void checkUniqueSheetName(String szNewSheetName)
        throws CellExceptionTypes
    {
        for(int i=m_book.getSheetCount(); --i>=0;)
        {
            Sheet pSheet = m_book.getSheetImpl(i);

            // This sheet is skipped so it can be renamed to its own current name, and unnamed
            // sheets are skipped too.
            if( pSheet!=this )
            {
                if( pSheet.getName()!=null )
                {
                    if( pSheet.isSheetName(szNewSheetName) )
                        throw new CellExceptionTypes(CellExceptionTypes.eDuplicateSheetName);
                }
            }
        }
    }

    private void validateSheetName(String szNewSheetName)
        throws SheetExceptionTypes,CellExceptionTypes
    {
        checkInvalidSheetName(szNewSheetName);

        checkUniqueSheetName(szNewSheetName);
    }

    public void setName (String szNewSheetName)
        throws com.mirafen.CellException
    {
        validateSheetName(szNewSheetName);

        setSheetName(szNewSheetName,true,true);
    }

    String codeName;

    public void setCodeName (String codeName) throws com.mirafen.CellException
    {
        m_book.checkCodeName(codeName,this);
        this.codeName = codeName;
    }

    public void setCodeNameDirect(String codeName) throws com.mirafen.CellException
    {
        this.codeName = codeName;
    }

    public short m_eSheetType;
    public void setSheetType (short s) { m_eSheetType = s; }

    public void setText (int row, int col, String szText) throws BaseException, EditException, com.mirafen.CellException
    {
        // Only flag 8 is passed, so this runs the edit-listener change check and does not test
        // locked cells.
        checkLocked(row,col,row,col,(short)8);

        // 32767 characters is the longest text accepted. Longer text fails with code 25 before any
        // cell changes.
        if( szText!=null )
            if (szText.length()>32767)
            {
                throw new com.mirafen.CellException( (short)25 );
            }

        if ( isArrayArea() )
        {
            FormatHolder pBirthday=getArrayValueHolder();

            pBirthday.m_value.setText(szText);

            if ( writeToArray(row,col,pBirthday,true) )
                return ;
        }

        Cell pCell = newCell(row,col,false, true, true);
        pCell.setText(szText);
    }

    String topLeftText;

    public void setTopLeftText (String value)
    {
        topLeftText = value;
        invalidateAll(false,false);
    }

    public void setHeadlessSheetViewInfo (SheetViewInfo pView)
    {
        SheetViewInfo pMyView = getHeadlessSheetViewInfo();

        pMyView.copy(pView);

        // Passes false to modified, unlike the protection setters.
        m_book.modified(false);
    }

    public boolean isCellLocked (int nRow, int nCol)
    {
        Cell pCell = getCell(nRow,nCol);

        CellFormat2 pFormat;

        // Precedence is the cell's own format, then the row format when it carries locked/hidden
        // settings, then the column format.
        if( pCell==null )
        {
            // check row properties
            pFormat = getRowInfo(nRow).getFormat();

            if( !pFormat.isUseLockedAndHidden() )
            {
                // check col properties
                pFormat = getColInfo(nCol).getFormat();
            }
        } else
        {
            pFormat = pCell.getFormat();
        }

        return pFormat.isLocked();
    }

    // flags: 0x01 locked cells, 0x02 partial array formulas, 0x04 anchors,
    //        0x08/0x10/0x20 edit listener checks, 0x4000 deletion
    public void checkLocked (int row1, int col1, int row2, int col2, short flags)
            throws LockedCellException, EditException
    {
        // Locked cells are checked only when flag 0x01 is set and permission 268435456 is not
        // granted. If permission 536870912 is also missing, the edit fails at once without looking
        // at any cell.
        boolean bCheckLockedCells = ( (flags & 1)!=0 ) && !isAllowed(268435456);

        boolean bCheckArray = ( (flags & 2)!=0 ) && m_book.hasArrayFormulas();

        boolean bDeletions = ((flags & 0x4000)!=0 );

        if (bCheckLockedCells | bCheckArray)
        {
            if(bCheckLockedCells && !isAllowed(536870912))
                throw new LockedCellException( LockedCellException.eLockedCells );

            int residualEndCol = col2;

            int r = row1;
            int lastRow = row2;

            // Only rows up to the last populated row have Row records. Rows after that are handled
            // by the row-info loop below.
            if( lastRow>getRow2() ) lastRow = getRow2();

            for( ; r <= lastRow; ++r)
            {
                int cell = col1;
                int endCol = col2;

                Row rec = m_rows.get(r);

                if( rec!=null )
                {
                    // Cells past the row's last populated cell have no Cell object. Those columns
                    // are checked against the row and column layers after this loop.
                    if( endCol>rec.getCell2() ) endCol = rec.getCell2();

                    for(; cell<=endCol; ++cell)
                    {
                        Cell pCell = rec.m_cells[cell];

                        if(bCheckLockedCells)
                        {
                            CellFormat2 pFormat;

                            if( pCell==null )
                            {
                                // check row properties
                                pFormat = getRowInfo(r).getFormat();
                                if( !pFormat.isUseLockedAndHidden() )
                                    // check col properties
                                    pFormat = getColInfo(cell).getFormat();
                            } else
                                pFormat = pCell.getFormat();

                            if( pFormat.isLocked() )
                                throw new LockedCellException(LockedCellException.eLockedCells);
                        }

                        if(pCell!=null)
                        {
                            if(bCheckArray && pCell.isArrayFormula())
                            {
                                CompiledFormula pFormula = pCell.getFormula();

                                // An array formula that reaches outside the edited rectangle
                                // cannot be changed in part. For example, an array B2:C3 fails
                                // when the range is B2:B3.
                                if(pFormula.getArrayRow1() < row1
                                || pFormula.getArrayRow2() > row2
                                || pFormula.getArrayCol1() < col1
                                || pFormula.getArrayCol2() > col2 )

                                    throw new EditException(EditException.ePartialArrayFormula);
                            }
                        }
                    }
                }

                // Here `cell` is the first column of this row not yet checked. It equals col1 when
                // the row has no record, so the whole row span falls to the layer checks.
                if(bCheckLockedCells && cell<=col2 )
                {
                    CellFormat2 pRowFormat = getRowInfo(r).getFormat();

                    if( pRowFormat.isUseLockedAndHidden() )
                    {   // row layer wins over col layer

                        if( pRowFormat.isLocked() )
                            throw new LockedCellException(LockedCellException.eLockedCells);
                    } else if( cell<=residualEndCol )
                    {   // check col layer

                        // The column layer does not depend on the row. Once columns
                        // cell..residualEndCol have passed, later rows only need columns left of
                        // `cell`.
                        int nLockedColEndOfBlock = residualEndCol;

                        residualEndCol = cell-1;

                        do
                        {
                            RowColInfo pInfo = getColInfo(cell);

                            if( pInfo.getFormat().isLocked() )
                            {
                                throw new LockedCellException(LockedCellException.eLockedCells);
                            }

                            // Step over the whole run of columns sharing this RowColInfo instead
                            // of visiting each column.
                            cell = pInfo.getLastRC()+1;
                        } while( cell<=nLockedColEndOfBlock );
                    }
                }
            }

            if(bCheckLockedCells)
            {
                // rows past the last populated row
                RowColInfo pInfo;

                // Rows are visited one RowColInfo run at a time. The loop runs only when row2 lies
                // past the last populated row.
                for(;r<=row2; r=pInfo.getLastRC()+1)
                {
                    pInfo = getRowInfo(r);

                    if( pInfo.getFormat().isUseLockedAndHidden() )
                    { // row layer wins over col layer

                        if( pInfo.getFormat().isLocked() )
                            throw new LockedCellException(LockedCellException.eLockedCells);
                    } else if( col1<=residualEndCol )
                    { // check col layer

                        RowColInfo pInfoEx;

                        for(int c=col1; c<=residualEndCol; c=pInfoEx.getLastRC()+1)
                        {
                            pInfoEx = getColInfo(c);

                            if( pInfoEx.getFormat().isLocked() )
                                throw new LockedCellException(LockedCellException.eLockedCells);
                        }

                        residualEndCol = col1;
                    }
                }
            }
        }

        if((flags&4)!=0)
        {
            // Anchors (such as merged cells) that cross the edge of the range may refuse a change
            // that covers only part of them.
            CellAnchor.Params p = CellAnchor.Params.getCheckLockedParams(this,row1,col1,row2,col2);

            AreaIndex.Iterator it = m_anchors.getIterator(null, row1, col1, row2, col2);

            while( it.next() )
            {
                CellAnchor pAnchor = (CellAnchor)it.get();

                if( !pAnchor.isContainedBy(row1, col1, row2, col2) )
                    pAnchor.checkPartialChange(p);
            }

            it.release();
        }

        // 0x38 covers the three edit-listener checks. Each listener whose area meets the range is
        // asked only for the checks whose bits are set.
        if( (flags & 0x38)!=0 )
        {
            boolean bCheckChange = ( (flags & 8)!=0 );
            boolean bCheckNewFormula = ( (flags & 0x10)!=0 );
            boolean bAmalgam = ( (flags & 0x20)!=0 );

            AreaIndex.Iterator it = m_anchorsEx.getIterator(null, row1, col1, row2, col2);

            while( it.next() )
            {
                CellEditListener pListener = (CellEditListener)it.get();

                if(bCheckChange)
                    pListener.checkLocked(row1, col1, row2, col2,bDeletions);

                if(bCheckNewFormula)
                    pListener.checkNewArrayFormula(row1, col1, row2, col2);

                if(bAmalgam)
                    pListener.checkMultiSheetCellEdit(row1, col1, row2, col2);
            }

            it.release();
        }
    }

    public void checkAllowed (int permission) throws LockedCellException
    {
        if ( !isAllowed(permission) )
            throw new LockedCellException(LockedCellException.eSheetIsProtected);
    }

    private _Clear clearOp;

    /**
     * Only prepares the clear. finishClear must follow to clear the cells, and cleanupClear drops
     * a prepared clear that will not be run.
     */
    public void prepareForClear(int row1, int col1, int row2, int col2, boolean bStyleDark,
                           short nFlags, short clearFlag, boolean clearFlags)
                 throws LockedCellException, EditException
    {
        initClear(row1,col1,row2,col2,bStyleDark,nFlags,clearFlag,clearFlags, true, false, false);
    }

    private void initClear(int row1, int col1, int row2, int col2, boolean bStyleDark,
                           short nFlags, short clearFlag, boolean clearFlags, boolean activeSheetUpdate,
                           boolean bPermitUndoDeletionsOutsideArray, boolean bTranslateFormulas)
        throws LockedCellException, EditException
    {
        clearOp = new _Clear(row1,col1,row2,col2,bStyleDark,nFlags,clearFlag,clearFlags,activeSheetUpdate,
                             bPermitUndoDeletionsOutsideArray,bTranslateFormulas);
    }

    public void cleanupClear()
    {
        // Does nothing when no clear is pending, so it may be called more than once.
        if (clearOp!=null)
        {
            clearOp.release2();

            clearOp = null;
        }
    }

    private void clearAndFinish(int row1, int col1, int row2, int col2, boolean bStyleDark,
                           short nFlags, short clearFlag, boolean clearFlags, boolean activeSheetUpdate,
                           boolean bPermitUndoDeletionsOutsideArray, boolean bTranslateFormulas)
        throws LockedCellException, EditException
    {
        initClear(row1,col1,row2,col2,bStyleDark,nFlags,clearFlag,clearFlags,activeSheetUpdate,
                   bPermitUndoDeletionsOutsideArray,bTranslateFormulas);

        finishClear();
    }

    /**
     * Requires a preceding prepareForClear or initClear, because clearOp is used without a null
     * check.
     */
    public void finishClear()
    {
        clearOp.clearCells();

        cleanupClear();
    }

    public void clear(int row1, int col1, int row2, int col2, boolean bStyleDark,
                           short nFlags, short clearFlag, boolean clearFlags)
                 throws LockedCellException, EditException, com.mirafen.CellException
    {
        clearAndFinish(row1,col1,row2,col2,bStyleDark,nFlags,clearFlag,clearFlags,true,false,false);
    }

    public boolean hasIntersectingMergedCells(int nStartRow, int nStartCol, int nEndRow, int nEndCol)
    {
        // Merged cells lying wholly inside the range do not count. Only merged cells that cross
        // the range edge return true.
        CellAnchor anchors = m_anchors.getAnchorsLinkedList(CellAnchor.eMergedCell,nStartRow,nStartCol,nEndRow,nEndCol);

        for( ; anchors!=null; anchors = anchors.getNextHit() )
        {
            if( !anchors.isContainedBy(nStartRow, nStartCol, nEndRow, nEndCol) )
            {
                if( anchors.intersects(nStartRow, nStartCol, nEndRow, nEndCol) )
                {
                    return true;
                }
            }
        }

        return false;
    }

    private _CopyRange copyOp;

    public void cleanupCopyRange()
    {
        if( copyOp!=null )
        {
            copyOp.cleanup();
            copyOp = null;
        }
    }

    /**
     * Only prepares the copy. finishCopyRange runs it, and cleanupCopyRange discards it.
     */
    public void prepareForCopyRange(TAreaConst srcArea,Sheet srcSheet,
                      TAreaConst dstArea,Sheet dstSheet,
                      short dstPasteAttributes, boolean bQuickColumn, short crCopyFlag,
                      boolean bSrcArray, boolean bPermitUndoDeletionsOutsideArray, boolean bTranslateFormulas)
    throws LockedCellException,EditException,SheetErrorTypes
    {
        copyOp = new _CopyRange(srcArea,srcSheet,dstArea,dstSheet,dstPasteAttributes,bQuickColumn,
                                 crCopyFlag, bSrcArray, bPermitUndoDeletionsOutsideArray,
                                 bTranslateFormulas);
    }

    public void copyRange(TAreaConst srcArea,Sheet srcSheet,
                      TAreaConst dstArea,Sheet dstSheet,
                      short dstPasteAttributes, boolean bQuickColumn,
                                short crCopyFlag, boolean bSrcArray)

                 throws com.mirafen.CellException
    {
      copyRange(srcArea,srcSheet,dstArea,dstSheet,dstPasteAttributes,
                 bQuickColumn,crCopyFlag,bSrcArray,false);
    }

    public void copyRange(TAreaConst srcArea,Sheet srcSheet,
                      TAreaConst dstArea,Sheet dstSheet,
                      short dstPasteAttributes, boolean bQuickColumn,
                      short crCopyFlag, boolean bSrcArray, boolean bPermitUndoDeletionsOutsideArray)
                 throws LockedCellException,EditException,CellCFC, SheetErrorTypes
    {
        prepareForCopyRange(srcArea,srcSheet,dstArea,dstSheet,dstPasteAttributes,
                            bQuickColumn,crCopyFlag,bSrcArray, bPermitUndoDeletionsOutsideArray, false);

        finishCopyRange();
    }

    public void copyRange(TAreaConst srcArea,Sheet srcSheet,
                      TAreaConst dstArea,Sheet dstSheet,
                      short dstPasteAttributes, boolean bQuickColumn,
                      short crCopyFlag, boolean bSrcArray, boolean bPermitUndoDeletionsOutsideArray, boolean bTranslateFormulas)
                 throws com.mirafen.CellException
    {
        prepareForCopyRange(srcArea,srcSheet,dstArea,dstSheet,dstPasteAttributes,
                            bQuickColumn,crCopyFlag,bSrcArray, bPermitUndoDeletionsOutsideArray, bTranslateFormulas);

        finishCopyRange();
    }

    /**
     * Requires a preceding prepareForCopyRange. The pending copy is discarded after it runs.
     */
    public void finishCopyRange()
                 throws LockedCellException,EditException,CellCFC, SheetErrorTypes
    {
        _CopyRange.execute(copyOp);

        cleanupCopyRange();
    }

    public RowColInfo getColInfo (int nCol)
    {
        return m_colInfo.getInfo(nCol);
    }

    public RowColInfo getRowInfo (int nRow)
    {
        return m_rowInfo.getInfo(nRow);
    }

    int activeRow;

    int activeCol;

    Sheet entrySheet;

    public void clear ()
    {
        addOldPicture(false);
    }

    protected CopyableNode newInstanceEx (UndoContext xb)
    {
        return new Sheet(this,xb);
    }

    // Compares two rows (or columns when not transposed) by the sort keys;
    // a negative key sorts descending, empty cells sort last.
    public int compare (int index1, int index2)
    {
        int result = 0;

        // With two or more keys the comparison makes three passes, each using multiPassCompare for
        // that pass. A single key uses one plain compare.
        int passCount = sortKeyCount<=1 ? 1 : 3;

        for(int pass=0; pass<passCount; ++pass)
        {
            for(int k=0; k<sortKeyCount; ++k)
            {
                int key = sortKeys[k];

                // Keys are 1-based offsets from the start of formulaArea, and the sign gives the
                // direction. For example, with formulaArea starting at row 5, key -2 sorts
                // descending on row 6.
                if( key<0 )
                    key = -key;

                Cell pCell1;
                Cell pCell2;

                if( transposed )
                {
                    int col = formulaArea.getCol1()+key-1;

                    pCell1 = getCell(index1,col);
                    pCell2 = getCell(index2,col);
                } else
                {
                    int row = formulaArea.getRow1()+key-1;

                    pCell1 = getCell(row,index1);
                    pCell2 = getCell(row,index2);
                }

                if( pCell1!=null && !pCell1.isEmpty() )
                {
                    // A non-empty cell sorts before an empty one. The early return comes before
                    // the sign flip, so this holds for descending keys as well.
                    if( pCell2==null || pCell2.isEmpty() )
                        return -1;

                    result = passCount<=1 ? pCell1.compare(m_book.getGroup(), pCell2, true, true)
                                          : pCell1.multiPassCompare(pass, m_book.getGroup(), pCell2, true, true);
                } else
                {
                    if( pCell2!=null && !pCell2.isEmpty() )
                        return 1;

                    result = 0;
                }

                if( result!=0 )
                {
                    if( sortKeys[k]<0 )
                        result = -result;

                    return result;
                }
            }
        }

        // Ties fall back to the original index, so equal entries keep their order.
        return index1-index2;
    }

    public void propagateViewInfo (SheetViewInfo info)
    {
        propagateViewInfo(info, new ViewCopyContext());
    }

    void propagateViewInfo (SheetViewInfo info, ViewCopyContext context)
    {
        Sheet sourceSheet = info.getSheet();

        // The context is told about the source sheet only when the settings come from a different
        // sheet.
        if( sourceSheet!=this )
            context.setSheets(this, sourceSheet);

        // copy the settings into every other view of this sheet
        for(int i=viewInfoCollection.getCount(); --i>=0;)
        {
            SheetViewInfo view = viewInfoCollection.get(i);

            // The view that supplied the settings is not copied onto itself.
            if( view==info )
                continue;

            // Each view is copied inside its own begin/end pair on the shared context.
            context.beginIteration();
            view.copy(info, context);
            context.endIteration();
        }
    }

    int anchorUpdateCount;

    public final Book m_book;

    public boolean m_bLotusEvaluation;

    boolean protectionEnabled;
    int protectionFlags;
    boolean fullFlagK;
    short protectionPassword;

    ColumnTextStore auxListA = new ColumnTextStore();
    ColumnTextStore auxListB = new ColumnTextStore();

    public RowColInfoList m_rowInfo;
    public RowColInfoList m_colInfo;

    public Row.Array m_rows = new Row.Array();

    private boolean sheetFlag;

    private final SheetViewInfoCollection viewInfoCollection;

    public final AnchorIndex m_anchors;
    public final AnchorIndex m_anchorsEx;
}
