package com.mirafen.ss;

import I.MI;

import ZI.D_2;

import com.mirafen.CellException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import org.xml.sax.SAXException;

/**
 *  This class reads the parts of a xlsx file.
 */

public class DM extends ML {
    public enum Element4Workbook {
        workbook,
        fileVersion,
        workbookPr,
        bookViews,
        workbookView,
        sheets,
        sheet,
        workbookProtection,
        definedNames,
        definedName,
        calcPr,
        externalReferences,
        externalReference,
        pivotCaches,
        pivotCache
    }

    public enum Attribute4Workbook {
        appName,
        lastEdited,
        lowestEdited,
        rupBuild,
        codeName,
        name,
        sheetId,
        state,
        r_id,
        activeTab,
        firstSheet,
        minimized,
        showSheetTabs,
        tabRatio,
        windowHeight,
        windowWidth,
        xWindow,
        yWindow,
        lockStructure,
        lockWindows,
        workbookPassword,
        localSheetId,
        hidden,
        function,
        functionGroupId,
        vbProcedure,
        cacheId,
        calcId,
        calcMode,
        refMode,
        calcOnSave,
        concurrentCalc
    }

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

    public enum Element4Relations {
        Relationship
    }

    public enum Attribute4Relations {
        Type,
        Id,
        Target,
        TargetMode
    }

    public enum Element4Sheet {
        worksheet,
        chartsheet,
        dimension,
        sheetViews,
        sheetView,
        sheetFormatPr,
        sheetData,
        row,
        c,
        f,
        is,
        v,
        pageMargins,
        drawing,
        conditionalFormatting,
        cfRule,
        formula,
        cols,
        col,
        hyperlinks,
        hyperlink,
        pane,
        selection,
        autoFilter,
        filterColumn,
        customFilters,
        customFilter,
        filters,
        filter,
        top10,
        colorFilter,
        pageSetup,
        sheetPr,
        pageSetUpPr,
        outlinePr,
        rowBreaks,
        colBreaks,
        brk,
        headerFooter,
        oddFooter,
        oddHeader,
        evenFooter,
        evenHeader,
        firstFooter,
        firstHeader,
        printOptions,
        mergeCells,
        mergeCell,
        sheetProtection,
        tabColor,
        r,
        rPr,
        t,
        color,
        b,
        i,
        u,
        strike,
        shadow,
        sz,
        name,
        charset,
        rFont,
        si,
        colorScale,
        dataBar,
        iconSet,
        cfvo,
        dataValidations,
        dataValidation,
        formula1,
        formula2,
        legacyDrawing,
        legacyDrawingHF,
        controls,
        control,
        externalBook,
        sheetNames,
        sheetName,
        sheetDataSet,
        definedNames,
        definedName,
        mc_AlternateContent,
        vertAlign,
        family,
        scheme,
        outline,
        tableParts,
        tablePart
    }

    public enum Attribute4Sheet {
        ref,
        tabSelected,
        workbookViewId,
        defaultRowHeight,
        defaultColWidth,
        r,
        spans,
        t,
        left,
        right,
        top,
        bottom,
        header,
        footer,
        aca,
        bx,
        ca,
        del1,
        del2,
        dt2D,
        dtr,
        r1,
        r2,
        si,
        r_id,
        sqref,
        dxfId,
        operator,
        type,
        priority,
        stopIfTrue,
        bestFit,
        collapsed,
        customWidth,
        customHeight,
        hidden,
        max,
        min,
        outlineLevel,
        style,
        width,
        tooltip,
        location,
        showFormulas,
        showGridLines,
        showZeros,
        showRowColHeaders,
        showOutlineSymbols,
        zoomScale,
        topLeftCell,
        rightToLeft,
        defaultGridColor,
        activePane,
        state,
        xSplit,
        ySplit,
        activeCell,
        activeCellId,
        pane,
        ht,
        s,
        customFormat,
        colId,
        blank,
        val,
        and,
        filterVal,
        percent,
        blackAndWhite,
        copies,
        firstPageNumber,
        fitToHeight,
        fitToWidth,
        orientation,
        pageOrder,
        paperSize,
        scale,
        codeName,
        enableFormatConditionsCalculation,
        filterMode,
        published,
        syncHorizontal,
        syncRef,
        syncVertical,
        transitionEntry,
        transitionEvaluation,
        autoPageBreaks,
        fitToPage,
        applyStyles,
        summaryBelow,
        summaryRight,
        count,
        manualBreakCount,
        id,
        display,
        gridLines,
        gridLinesSet,
        headings,
        horizontalCentered,
        verticalCentered,
        password,
        autoFilter,
        deleteColumns,
        deleteRows,
        formatCells,
        formatColumns,
        formatRows,
        insertColumns,
        insertHyperlinks,
        insertRows,
        objects,
        pivotTables,
        scenarios,
        selectLockedCells,
        selectUnlockedCells,
        sheet,
        sort,
        zoomToFit,
        windowProtection,
        indexed,
        rgb,
        theme,
        tint,
        minLength,
        maxLength,
        showValue,
        iconSet,
        reverse,
        disablePrompts,
        xWindow,
        yWindow,
        allowBlank,
        error,
        errorStyle,
        errorTitle,
        prompt,
        promptTitle,
        showDropDown,
        showErrorMessage,
        showInputMessage,
        name,
        shapeId,
        text,
        view,
        zoomScalePageLayoutView,
        auto,
        alignWithMargins,
        differentFirst,
        differentOddEven,
        scaleWithDoc,
        pivot
    }

    private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations;
    private ArrayList CombinePath;

    /**
     * Resolves r:id through the sheet relations and loads the VML shapes in comment-linked mode.
     * The comments part is then read, or the comments are dropped. Attributes other than r:id are
     * ignored.
     */
    private void eTextLength(X.F_2 xmlReader, D_2 relations) throws X.D_2, CellException {
        Sheet sheet = Z.sheetImpl();
        for (java.util.Iterator e = xmlReader.attributes().iterator(); e.hasNext();) {
            switch ((Attribute4Sheet) e.next()) {
                case r_id:
                    String path = relations.getTarget(xmlReader.getText());

                    // VML shapes are linked to comment
                    C.ParseVmlShapes(I, Z, path, true);

                    // The comments part is parsed only when the VML pass left comments on the
                    // sheet. If the sheet has no comments relation, those comments have no text to
                    // fill them, so they are all removed.
                    if (sheet.getCommentsCount() > 0) {
                        path = relations.FindRelationByContentType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");
                        if (path != null) {
                            C.ParseComments(I, Z, path, this);
                        } else {
                            sheet.clearAllComments();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Same r:id lookup as the comment-linked case, but the VML shapes are loaded without tying
     * them to comments, and the comments part is not touched.
     */
    private void eTime(X.F_2 xmlReader, D_2 relations) throws X.D_2, CellException {
        for (java.util.Iterator e = xmlReader.attributes().iterator(); e.hasNext();) {
            switch ((Attribute4Sheet) e.next()) {
                case r_id:
                    String path = relations.getTarget(xmlReader.getText());

                    // VML shapes not linked to comments
                    C.ParseVmlShapes(I, Z, path, false);
                    break;
            }
        }
    }

    /**
     * Resolves r:id through the sheet relations and loads the drawings part it points to. Other
     * attributes are ignored.
     */
    private void eUser(X.F_2 xmlReader, D_2 relations) throws X.D_2, CellException {
        for (java.util.Iterator e = xmlReader.attributes().iterator(); e.hasNext();) {
            switch ((Attribute4Sheet) e.next()) {
                case r_id:
                    String path = relations.getTarget(xmlReader.getText());
                    C.ParseDrawings(I, Z, path);
                    break;
            }
        }
    }

    private void eWarning(Sheet sheet, X.F_2 xmlReader) throws X.D_2, CellException {
        Sheet.RWSheetImpl prot = sheet.getRWSheet();

        // Set only when the objects attribute appears, so the check after the loop can tell an
        // explicit value from a missing one.
        boolean objectsAttribute = false;

        boolean scenariosAttribute = false;

        for (java.util.Iterator e = xmlReader.attributes().iterator(); e.hasNext();) {
            switch ((Attribute4Sheet) e.next()) {
                case autoFilter:
                    prot.setAutoFilterLocked(xmlReader.getBoolean());
                    break;

                case deleteColumns:
                    prot.setDeleteColumnsLocked(xmlReader.getBoolean());
                    break;

                case deleteRows:
                    prot.setDeleteRowsLocked(xmlReader.getBoolean());
                    break;

                case formatCells:
                    prot.setFormatCellsLocked(xmlReader.getBoolean());
                    break;

                case formatColumns:
                    prot.setFormatColumnsLocked(xmlReader.getBoolean());
                    break;

                case formatRows:
                    prot.setFormatRowsLocked(xmlReader.getBoolean());
                    break;

                case insertColumns:
                    prot.setInsertColumnsLocked(xmlReader.getBoolean());
                    break;

                case insertHyperlinks:
                    prot.setInsertHyperlinksLocked(xmlReader.getBoolean());
                    break;

                case insertRows:
                    prot.setInsertRowsLocked(xmlReader.getBoolean());
                    break;

                case objects:
                    objectsAttribute = true;
                    prot.setObjectsLocked(xmlReader.getBoolean());
                    break;

                case password:
                    // The password is read as hexadecimal and narrowed to 16 bits, so values above
                    // 0x7FFF come out negative. For example, "CC3D" gives 52285, which is stored
                    // as -13251.
                    prot.setProtectionPassword((short) ZI.J_2.getHexInt(xmlReader.getText()));
                    break;

                case pivotTables:
                    prot.setPivotTablesLocked(xmlReader.getBoolean());
                    break;

                case scenarios:
                    scenariosAttribute = true;
                    prot.setScenariosLocked(xmlReader.getBoolean());
                    break;

                case selectLockedCells:
                    prot.setSelectLockedCellsLocked(xmlReader.getBoolean());
                    break;

                case selectUnlockedCells:
                    prot.setSelectUnlockedCellsLocked(xmlReader.getBoolean());
                    break;

                case sheet:
                    prot.setSheetLocked(xmlReader.getBoolean());
                    break;

                case sort:
                    prot.setSortLocked(xmlReader.getBoolean());
                    break;
            }
        }

        // On a locked sheet, an objects or scenarios flag that the element does not carry is
        // forced to false. An explicit attribute is never overwritten, because the two flags
        // record which attributes were present.
        if (prot.isSheetLocked()) {
            if (!objectsAttribute) {
                prot.setObjectsLocked(false);
            }
            if (!scenariosAttribute) {
                prot.setScenariosLocked(false);
            }
        }
    }

    /**
     * Collects the sheet's controls in document order. Each AlternateContent block adds one
     * control for its fallback and then one per choice relation id. Each plain control element
     * adds one control.
     */
    private void equalsIgnoreCase(Sheet sheet, X.F_2 xmlReader, D_2 relations) throws X.D_2, CellException {
        Element4Sheet element = null;
        Attribute4Sheet attribute = null;

        for (java.util.Iterator e0 = xmlReader.childElements().iterator(); e0.hasNext();) {
            element = (Element4Sheet) e0.next();
            switch (element) {
                case mc_AlternateContent: {
                    // <mc:AlternateContent>
                    //   <mc:Choice Requires="x14">
                    //      <control shapeId="2060" r:id="rId5" name="Control 460">
                    //   </mc:Choice>
                    //   <mc:Fallback></mc:Fallback>
                    // </mc:AlternateContent>

                    HashMap choices = new HashMap();
                    // The choice relation ids are gathered into the map as a side effect, and the
                    // fallback text is returned.
                    String fallback = xmlReader.getElementText(e0, choices);
                    ML.Control control = new ML.Control();
                    control.D = fallback;
                    // The fallback control is added before the choice controls, so within one
                    // block it always comes first in the list.
                    sheet.getControls().add(control);
                    // Set for every AlternateContent block met, even one with no choices.
                    sheet.setUseAlternateContent(true);
                    for (java.util.Iterator e = choices.keySet().iterator(); e.hasNext();) {
                        String relId = (String) e.next();
                        control = new ML.Control();
                        control.Z = relId;
                        control.B = relations.getRelation(control.Z);
                        sheet.getControls().add(control);
                    }
                }
                break;

                // Attributes missing from the element leave the control's fields at their
                // defaults. The control is added even when it has no r:id.
                case control: {
                    ML.Control control = new ML.Control();
                    for (java.util.Iterator e = xmlReader.attributes().iterator(); e.hasNext();) {
                        attribute = (Attribute4Sheet) e.next();
                        switch (attribute) {
                            case r_id:
                                control.Z = xmlReader.getText();
                                control.B = relations.getRelation(control.Z);
                                break;

                            case name:
                                control.C = xmlReader.getText();
                                break;

                            case shapeId:
                                control.I = xmlReader.getInt();
                                break;
                        }
                    }
                    sheet.getControls().add(control);
                }
                break;
            }
        }
    }

    /**
     * loads table settings
     */
    private void externalReference(Sheet sheet, X.F_2 xmlReader, D_2 relations) throws X.D_2, CellException, IOException {
        // Loads the sheet's table parts. The count attribute defaults to 0 when absent.
        Element4Sheet element = null;
        Attribute4Sheet attribute = null;

        int count = 0;
        int currentCount = sheet.getListObjects().getSize();

        Book book = Z.bookImpl();

        for (java.util.Iterator e0 = xmlReader.attributes().iterator(); e0.hasNext();) {
            attribute = (Attribute4Sheet) e0.next();
            switch (attribute) {
                case count:
                    count = xmlReader.getInt();
                    break;
            }
        }

        // When the declared count already equals the number of list objects on the sheet, nothing
        // is read, so tables are not loaded a second time. A missing count on a sheet with no
        // tables also returns here.
        if (count == currentCount) {
            return;
        }

        for (java.util.Iterator e0 = xmlReader.childElements().iterator(); e0.hasNext();) {
            element = (Element4Sheet) e0.next();
            switch (element) {
                case tablePart:
                    for (java.util.Iterator e1 = xmlReader.attributes().iterator(); e1.hasNext();) {
                        attribute = (Attribute4Sheet) e1.next();
                        switch (attribute) {
                            case r_id:
                                // parse xml for tablePart
                                String target = CombinePath("xl/worksheets/", relations.getRelation(xmlReader.getText()).getTarget());
                                String tpath = PL.GetCorrespondingRelations(target);
                                D_2 dictionary = $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations("/" + tpath);
                                Hashtable part_rels = dictionary.getRelations();

                                InputStream entryStream = I.GetPart("/" + target);
                                // A table part missing from the package is skipped and no error is
                                // raised.
                                if (entryStream != null) {
                                    EK reader = new EK();
                                    reader.ParseTablePart(entryStream, book, sheet, part_rels);
                                }
                                break;
                        }
                    }
                    break;
            }

        }
    }

    /**
     * Reads an external link part and registers each externalBook it holds with the calculation
     * engine. Returns the path of the last externalBook, or null when there is none.
     */
    private String fill(String partName, D_2 relations) throws CellException, X.D_2, IOException, SAXException, ParserConfigurationException {
        String bookPath = null;

        try {

            Book book = Z.bookImpl();
            OZ engine = book.getCalcEngine();

            InputStream entryStream = I.GetPart(partName);

            X.J_2 factory = new X.J_2();
            X.Z_2 map = new X.Z_2("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            map.add(
                    "r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            map.add(
                    "mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
            X.F_2 xmlReader = factory.createXMLReader(map, Element4Sheet.class, Attribute4Sheet.class, entryStream, null);

            Element4Sheet element = null;

            for (java.util.Iterator elements = xmlReader.childElements().iterator(); elements.hasNext();) {
                element = (Element4Sheet) elements.next();
                switch (element) {
                    case externalBook:
                        bookPath = fixClr(xmlReader, book, engine, relations);
                        break;
                }
            }

            return bookPath;

        } finally {
        }

    }

    /**
     * Builds an external book from the r:id target, the sheet names and the defined names, then
     * registers it with the engine. Returns the resolved path, which is also the book's name.
     */
    private String fixClr(X.F_2 xmlReader, Book book,
            OZ engine, D_2 relations) throws X.D_2, CellException {
        Element4Sheet element = null;

        I.YC.RWExternalBook bookImpl = engine.makeExternalBook().getRWExternalBook();
        ArrayList sheetNames = new ArrayList();
        ArrayList definedNames = new ArrayList();
        String path = null;

        for (java.util.Iterator e = xmlReader.attributes().iterator(); e.hasNext();) {
            switch ((Attribute4Sheet) e.next()) {
                case r_id:
                    path = relations.getTarget(xmlReader.getText());
                    break;
            }
        }

        for (java.util.Iterator elements = xmlReader.childElements().iterator(); elements.hasNext();) {
            element = (Element4Sheet) elements.next();
            switch (element) {
                case sheetNames:
                    get(xmlReader, sheetNames);
                    break;

                case definedNames:
                    getAbsolutePath(xmlReader, definedNames);
                    break;
            }
        }

        String bookPath = I.getZipFilePath();
        // A target starting with "/" is kept as it is. Other targets are resolved only when the
        // package was read from a file path, since the base folder comes from that path.
        if (bookPath != null && !path.startsWith("/")) {
            path = font(bookPath, path);
        }

        // The name is set before sheets and names are added, and the book is registered with the
        // engine only after it is complete.
        bookImpl.setName(path);
        bookImpl.addSheets(sheetNames);
        bookImpl.addNames(book.getGroup(), definedNames);

        engine.addExternalBook(bookImpl.getSupBook(), book);

        return path;
    }

    private String font(String baseFile, String path) {
        boolean isLocal = true;
        try {
            path = new URL(path).toURI().getPath();
            isLocal = false;
        } catch (Exception x) {
            // MalformedURLException, URISyntaxException, or possibly IllegalArgumentException
            try {
                // Decoding also turns "+" into a space, as URLDecoder does for form encoding.
                path = URLDecoder.decode(path, "UTF-8");
            } catch (UnsupportedEncodingException y) {
                // this should not occur, but let's proceed anyway...
            }
        }

        if (path == null) {
            throw new AssertionError();
        }

        File file;

        if (isLocal) {
            // The parent of baseFile may be null for a bare file name, in which case the path is
            // taken relative to the working directory.
            file = new File(new File(baseFile).getParent(), path);
        } else {
            file = new File(path);
        }

        try {
            // The canonical form resolves "." and ".." segments. If that fails, the absolute path
            // is returned with those segments left in place.
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * Appends the val attribute of each sheetName child in document order. Other child elements
     * and attributes are ignored.
     */
    private void get(X.F_2 xmlReader, ArrayList sheetNames) throws X.D_2, CellException {
        Element4Sheet element = null;
        for (java.util.Iterator elements = xmlReader.childElements().iterator(); elements.hasNext();) {
            element = (Element4Sheet) elements.next();
            switch (element) {
                case sheetName:
                    Attribute4Sheet attribute = null;
                    for (java.util.Iterator e = xmlReader.attributes().iterator(); e.hasNext();) {
                        attribute = (Attribute4Sheet) e.next();

                        switch (attribute) {
                            case val:
                                // sheet name
                                sheetNames.add(xmlReader.getText());
                                break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Appends the name attribute of each definedName child in document order. Other attributes of
     * a defined name are not kept.
     */
    private void getAbsolutePath(X.F_2 xmlReader,
            ArrayList definedNames) throws X.D_2, CellException {
        Element4Sheet element = null;
        for (java.util.Iterator elements = xmlReader.childElements().iterator(); elements.hasNext();) {
            element = (Element4Sheet) elements.next();
            switch (element) {
                case definedName:
                    Attribute4Sheet attribute = null;
                    for (java.util.Iterator e = xmlReader.attributes().iterator(); e.hasNext();) {
                        attribute = (Attribute4Sheet) e.next();

                        switch (attribute) {
                            case name:
                                // defined name
                                definedNames.add(xmlReader.getText());
                                break;
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Holds one formula with its id, row and column, taken straight from the constructor
     * arguments.
     */
    private class FormulaInfo {

        FormulaInfo(int _id, int _row_id, int _col_id, String _formula) {
            I = _id;
            Z = _row_id;
            C = _col_id;
            B = _formula;

        }

        int I;
        int Z;
        int C;
        String B;
    }

    /**
     * An area tied to its record. The range is handed to the superclass constructor, and the
     * record is held in a final field.
     */
    private static final class ArrayFormulaInfo extends TArea {

        ArrayFormulaInfo(MI _record, TArea range) {
            super(range);
            I = _record;
        }

        final MI I;
    }

}
