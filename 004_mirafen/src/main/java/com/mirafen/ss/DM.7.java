package com.mirafen.ss;

import ZI.D_2;

import com.mirafen.CellException;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Reads sheet-level parts into the current sheet: auto filter criteria, print options, page setup,
 * headers and footers, page breaks, hyperlinks, conditional formats and data validations.
 */
public class DM extends ML {

    /**
     * Differential styles, indexed by the numeric dxfId that filter and conditional format rules
     * refer to.
     */
    private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Style;

    /**
     * Reads a top-ten style filter. Absent attributes leave a top filter, counted by items rather
     * than percent, with rank 0.
     */
    private void dxf(M.M_2 filter, X.F_2 element) throws X.D_2, CellException {
        double filterValue = 0.0D;
        boolean isPercent = false;
        boolean isTop = true;
        double rankValue = 0.0D;
        Iterator iterator = element.attributes().iterator();

        while (iterator.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) iterator.next();
            switch (attribute) {
                case val:
                    rankValue = element.getDouble();
                    break;
                case top:
                    isTop = element.getBoolean();
                    break;
                case filterVal:
                    filterValue = element.getDouble();
                    break;
                case percent:
                    isPercent = element.getBoolean();
                    break;
                default:
                    break;
            }
        }

        // The filter value is passed on as the text of the double, e.g. 10 becomes "10.0". The
        // rank is truncated to int, e.g. 10.9 becomes 10.
        filter.initializeTop10Filter(String.valueOf(filterValue), isTop, isPercent, (int) rankValue);
    }

    /**
     * Turns a dxfId reference into a filter on cell fill colour or, failing that, font colour.
     * With no dxfId, or a style defining neither colour, the filter is left unchanged.
     */
    private void eAny(M.M_2 filter, X.F_2 element) throws X.D_2, CellException {
        Iterator iterator = element.attributes().iterator();

        while (iterator.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) iterator.next();
            switch (attribute) {
                case dxfId:
                    String text = element.getText();
                    if (text != null) {
                        // dxfId is an index into the differential style list. A non-numeric value
                        // throws NumberFormatException, and an index past the end throws
                        // IndexOutOfBoundsException.
                        DD style = (DD) this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Style.get(Integer.parseInt(text));
                        // 8: filter by cell colour, 4: filter by font colour
                        if (style.isPatternFGDefined()) {
                            filter.setFilterCriteria(8, style.getFGColor().getRGB());
                            break;
                        }

                        if (style.isFontColorDefined()) {
                            filter.setFilterCriteria(4, style.getFontColor().getRGB());
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Reads print options. Only attributes that are present change the print settings.
     */
    private void eBetween(X.F_2 element) throws X.D_2, CellException {
        PrintInfo printInfo = Z.sheetImpl().getPrintInfo();
        Iterator iterator = element.attributes().iterator();

        while (iterator.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) iterator.next();
            switch (attribute) {
                case gridLines:
                    printInfo.setShowGridLines(element.getBoolean());
                    break;
                case headings:
                    // A single headings attribute switches row and column headings on or off
                    // together.
                    boolean showHeadings = element.getBoolean();
                    printInfo.setShowRowHeadings(showHeadings);
                    printInfo.setShowColHeadings(showHeadings);
                    break;
                case horizontalCentered:
                    printInfo.setHorizontalCentered(element.getBoolean());
                    break;
                case verticalCentered:
                    printInfo.setVerticalCentered(element.getBoolean());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads page setup and stores every value, defaults included, so earlier settings are always
     * overwritten.
     */
    private void eDate(X.F_2 element) throws X.D_2, CellException {
        // Used when an attribute is absent: paper code 1, 100% scale, numbering from page 1, fit
        // to 1 by 1 page, one copy and colour printing. The empty page order and orientation texts
        // select down-then-over order and portrait below.
        int paperSizeValue = 1;
        int scaleValue = 100;
        int firstPage = 1;
        int fitWidth = 1;
        int fitHeight = 1;
        int copiesValue = 1;
        boolean noColor = false;
        String pageOrderText = "";
        String orientationText = "";
        PrintInfo printInfo = Z.sheetImpl().getPrintInfo();
        Iterator iterator = element.attributes().iterator();

        while (iterator.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) iterator.next();
            switch (attribute) {
                case paperSize:
                    paperSizeValue = element.getInt();
                    // Paper size codes above 41 fall back to 1. Codes of zero or below are mapped
                    // to 1 when stored, so only 1 to 41 reach the print settings.
                    if (paperSizeValue > 41) {
                        paperSizeValue = 1;
                    }
                    break;
                case scale:
                    scaleValue = element.getInt();
                    break;
                case firstPageNumber:
                    firstPage = element.getInt();
                    break;
                case fitToWidth:
                    fitWidth = element.getInt();
                    break;
                case fitToHeight:
                    fitHeight = element.getInt();
                    break;
                case blackAndWhite:
                    noColor = element.getBoolean();
                    break;
                case copies:
                    copiesValue = element.getInt();
                    break;
                case pageOrder:
                    pageOrderText = element.getText();
                    break;
                case orientation:
                    orientationText = element.getText();
                    break;
                default:
                    break;
            }
        }

        // With the check above, the stored paper size is always in 1 to 41, e.g. both 0 and 66
        // become 1.
        printInfo.setPaperSize(paperSizeValue <= 0 ? (short) 1 : (short) paperSizeValue);
        printInfo.setScale(scaleValue);
        printInfo.setFirstPageNumber(firstPage);
        printInfo.setFitToWidth(fitWidth);
        printInfo.setFitToHeight(fitHeight);
        // Case is ignored. Any other value, including an absent one, selects down-then-over order.
        printInfo.setLeftToRight(pageOrderText.equalsIgnoreCase("overThenDown"));
        // Any value other than landscape, including an absent one, gives portrait.
        printInfo.setLandscape(orientationText.equalsIgnoreCase("landscape"));
        printInfo.setNoColor(noColor);
        printInfo.setNumberOfCopies(copiesValue);
    }

    /**
     * Reads header and footer flags first, then the header and footer texts.
     */
    private void eDecimal(X.F_2 element) throws X.D_2, CellException {
        PrintInfo printInfo = Z.sheetImpl().getPrintInfo();
        PrintInfo.OOHeaderFooter headerFooter = printInfo.getHeaderFooter();
        Iterator iterator = element.attributes().iterator();

        while (iterator.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) iterator.next();
            switch (attribute) {
                case alignWithMargins:
                    headerFooter.S = element.getBoolean();
                    break;
                case differentFirst:
                    headerFooter.F = element.getBoolean();
                    break;
                case differentOddEven:
                    headerFooter.D = element.getBoolean();
                    break;
                case scaleWithDoc:
                    headerFooter.J = element.getBoolean();
                    break;
                default:
                    break;
            }
        }

        // Odd-page header and footer go through the print info's full-string setters. Even-page
        // and first-page texts are stored directly on the header/footer object.
        Iterator childIterator = element.childElements().iterator();

        while (childIterator.hasNext()) {
            Element4Sheet child = (Element4Sheet) childIterator.next();
            switch (child) {
                case oddHeader:
                    printInfo.setFullHeaderString(element.getText());
                    break;
                case oddFooter:
                    printInfo.setFullFooterString(element.getText());
                    break;
                case evenHeader:
                    headerFooter.Z = element.getText();
                    break;
                case evenFooter:
                    headerFooter.I = element.getText();
                    break;
                case firstHeader:
                    headerFooter.B = element.getText();
                    break;
                case firstFooter:
                    headerFooter.C = element.getText();
                    break;
                default:
                    break;
            }
        }

    }

    private void eEqual(X.F_2 element) throws X.D_2, CellException {
        // Row and column page breaks share one reader; only the target break list differs.
        eGreater(Z.sheetImpl().getPrintInfo().getRowBreaks(), element);
    }

    private void eFormula(X.F_2 element) throws X.D_2, CellException {
        eGreater(Z.sheetImpl().getPrintInfo().getColBreaks(), element);
    }

    /**
     * Replaces the whole break list with the ids found in the brk children.
     */
    private void eGreater(NA breaks, X.F_2 element) throws X.D_2, CellException {
        int count = 0;
        int manualCount = 0;
        Iterator iterator = element.attributes().iterator();

        while (iterator.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) iterator.next();
            switch (attribute) {
                case count:
                    count = element.getInt();
                    break;
                case manualBreakCount:
                    manualCount = element.getInt();
                    break;
                default:
                    break;
            }
        }

        // Ids are kept in document order. A brk with no id adds nothing, and no breaks at all
        // gives an empty array.
        ArrayList breakList = new ArrayList();
        Iterator childIterator = element.childElements().iterator();

        while (childIterator.hasNext()) {
            Element4Sheet child = (Element4Sheet) childIterator.next();
            switch (child) {
                case brk:
                    Iterator breakAttributes = element.attributes().iterator();

                    while (breakAttributes.hasNext()) {
                        Attribute4Sheet breakAttribute = (Attribute4Sheet) breakAttributes.next();
                        switch (breakAttribute) {
                            case id:
                                breakList.add(Integer.valueOf(element.getInt()));
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        int[] breakIds = new int[breakList.size()];
        for (int index = 0; index < breakIds.length; index++) {
            breakIds[index] = ((Integer) breakList.get(index)).intValue();
        }

        breaks.setBreaks(breakIds);
    }

    /**
     * Each hyperlink child adds one link covering the range in its ref.
     */
    private void eGreaterOrEqual(X.F_2 element, D_2 relations) throws X.D_2, CellException {
        Sheet sheet = Z.sheet();
        Iterator childIterator = element.childElements().iterator();

        while (childIterator.hasNext()) {
            Element4Sheet child = (Element4Sheet) childIterator.next();
            switch (child) {
                case hyperlink:
                    String ref = null;
                    String relationId = null;
                    String tooltip = null;
                    Object display = null;
                    String target = null;
                    Iterator attributeIterator = element.attributes().iterator();

                    while (attributeIterator.hasNext()) {
                        Attribute4Sheet attribute = (Attribute4Sheet) attributeIterator.next();
                        switch (attribute) {
                            case ref:
                                ref = element.getText();
                                break;
                            case id:
                            case r_id:
                                relationId = element.getText();
                                break;
                            case tooltip:
                                tooltip = element.getText();
                                break;
                            case display:
                                element.getText();
                                break;
                            case location:
                                target = element.getText();
                                break;
                            default:
                                break;
                        }
                    }

                    TArea area = new com.mirafen.util.ZS().getArea(ref);
                    int unusedIndex = -1;
                    // link type: 0 inside the workbook, 1 URL or mail, 3 local file, 4 relative file
                    int linkType;
                    // Only an external link carries a relationship id. Its target comes from the
                    // sheet relationships and replaces any location read above. Without an id, the
                    // location attribute is used as an in-workbook reference.
                    if (relationId != null) {
                        target = relations.getTarget(relationId);
                        if (target.startsWith("file:///")) {
                            target = target.substring("file:///".length());
                            linkType = 3;
                        } else if (!target.startsWith("mailto:") && target.indexOf("://") < 0) {
                            linkType = 4;
                        } else {
                            linkType = 1;
                        }
                    } else {
                        linkType = 0;
                    }

                    // An internal link with no location is passed on with an empty target rather
                    // than null.
                    if (target == null) {
                        target = "";
                    }

                    // Only the %20 escape is decoded, e.g. "My%20File.xlsx" becomes "My
                    // File.xlsx"; other percent escapes stay as written. The pattern holds no
                    // regex metacharacters, so replaceAll acts as a plain replace.
                    String decodedTarget = target.replaceAll("%20", " ");
                    sheet.addHyperlink(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), decodedTarget,
                            linkType, tooltip);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads one conditional formatting block, whose cfRule children all apply to the same ranges.
     */
    private void eInfo(X.F_2 element) throws X.D_2, CellException {
        Sheet sheet = Z.sheetImpl();
        String sqref = null;
        boolean pivot = false;
        Iterator iterator = element.attributes().iterator();

        while (iterator.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) iterator.next();
            switch (attribute) {
                case sqref:
                    sqref = element.getText();
                    break;
                case pivot:
                    pivot = element.getBoolean();
                    break;
                default:
                    break;
            }
        }

        int unusedRow = 0;
        int unusedCol = 0;
        // sqref is a space-separated list of ranges, e.g. "A1:B3 D5" gives two areas. Rule
        // formulas are then parsed relative to the top-left cell of their combined bounds, here
        // A1.
        String[] refs = sqref.split(" ");
        int refCount = refs.length;
        Region region = new Region();
        for (int index = 0; index < refCount; index++) {
            String ref = refs[index];
            region.add(new com.mirafen.util.ZS().getArea(ref));
        }

        TAreaConst bounds = region.getBounds();
        int row1 = bounds.getRow1();
        int col1 = bounds.getCol1();
        ArrayList formatList = new ArrayList();
        Iterator childIterator = element.childElements().iterator();

        while (childIterator.hasNext()) {
            Element4Sheet child = (Element4Sheet) childIterator.next();
            switch (child) {
                case cfRule:
                    ConditionalFormat format = new ConditionalFormat(sheet);
                    // Each cfRule gets a new format object, so attributes and formulas never carry
                    // over between rules.
                    this.eInteger(element, format, row1, col1);
                    formatList.add(format);
                    break;
                default:
                    break;
            }
        }

        int size = formatList.size();
        ConditionalFormat[] formats = new ConditionalFormat[size];

        for (int index = 0; index < size; index++) {
            formats[index] = (ConditionalFormat) formatList.get(index);
        }

        // apply the rules in ascending priority order
        Arrays.sort(formats, new Comparator<ConditionalFormat>() {
            public int compare(ConditionalFormat format, ConditionalFormat other) {
                // Equal priorities compare as 0, and Arrays.sort on objects is stable, so rules
                // with the same priority keep document order.
                return format.m_priority > other.m_priority ? 1 : (format.m_priority < other.m_priority ? -1 : 0);
            }
        });
        sheet.addConditionalFormatsWithoutShrink(formats, (TAreaConst[]) region.getAreas().toArray());
    }

    /**
     * Reads one cfRule. Row and col are the base cell for its relative formulas.
     */
    private void eInteger(X.F_2 element, ConditionalFormat format, int row, int col) throws X.D_2, CellException {
        Iterator iterator = element.attributes().iterator();

        while (iterator.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) iterator.next();
            switch (attribute) {
                case operator:
                    format.setOperatorDrectly(this.getCFOperator(element.getText()));
                    break;
                case dxfId: {
                    String text = element.getText();
                    if (text != null) {
                        format.setCustomFormat((DD) this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Style.get(Integer.parseInt(text)));
                    }
                    break;
                }
                case type:
                    format.setType(this.getCFType(element.getText()));
                    break;
                case text:
                    format.setContainText(element.getText());
                    break;
                default:
                    break;
            }
        }

        int formulaCount = 0;
        Iterator childIterator = element.childElements().iterator();

        while (childIterator.hasNext()) {
            Element4Sheet child = (Element4Sheet) childIterator.next();
            switch (child) {
                case formula:
                    // Only the first two formula children are used: the first becomes formula1 and
                    // the second formula2. Later ones are ignored.
                    if (formulaCount == 0) {
                        format.setFormula1(element.getText(), row, col);
                        ++formulaCount;
                    } else if (formulaCount == 1) {
                        format.setFormula2(element.getText(), row, col);
                        ++formulaCount;
                    }
                    break;
                case colorScale:
                    this.eLess(element, format.getColorScale());
                    break;
                case dataBar:
                    this.eNotBetween(element, format.getDatabar());
                    break;
                case iconSet:
                    this.eNotEqual(element, format.getIconSet());
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Reads a colour scale as a list of value points, each later given its colour.
     */
    private void eLess(X.F_2 element, XC colorScale) throws X.D_2, CellException {
        ArrayList criteria = colorScale.getCriteria();
        // Cleared first, so the list holds only the value points of this element.
        criteria.clear();
        int colorIndex = 0;
        Iterator childIterator = element.childElements().iterator();

        while (childIterator.hasNext()) {
            Element4Sheet child = (Element4Sheet) childIterator.next();
            switch (child) {
                case color:
                    // colours follow the value points and are paired with them in order
                    ((WC) criteria.get(colorIndex)).setFormatColorRGB(new Color(this.color(element).getRGB()));
                    ++colorIndex;
                    break;
                case cfvo:
                    WC criterion = new WC();
                    this.eLessOrEqual(element, criterion);
                    criteria.add(criterion);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Reads one value point. The type text is mapped through addNames, while the value is kept as
     * raw text and is null when absent.
     */
    private void eLessOrEqual(X.F_2 element, KB valuePoint) throws X.D_2, CellException {
        String type = null;
        String value = null;
        Iterator iterator = element.attributes().iterator();

        while (iterator.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) iterator.next();
            switch (attribute) {
                case val:
                    value = element.getText();
                    break;
                case type:
                    type = element.getText();
                    break;
                default:
                    break;
            }
        }

        valuePoint.setType(this.addNames(type));
        valuePoint.setValue(value);
    }

    /**
     * Reads a data bar: length limits, value display, bar colour and its minimum and maximum
     * points.
     */
    private void eNotBetween(X.F_2 element, HD dataBar) throws X.D_2, CellException {
        int pointIndex = 0;
        Iterator iterator = element.attributes().iterator();

        while (iterator.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) iterator.next();
            switch (attribute) {
                case minLength:
                    dataBar.setPercentMin(element.getInt());
                    break;
                case maxLength:
                    dataBar.setPercentMax(element.getInt());
                    break;
                case showValue:
                    dataBar.setShowValue(element.getBoolean());
                    break;
                default:
                    break;
            }
        }

        Iterator childIterator = element.childElements().iterator();

        while (childIterator.hasNext()) {
            Element4Sheet child = (Element4Sheet) childIterator.next();
            switch (child) {
                case color:
                    // With several colour children, the last one wins.
                    dataBar.setBarColor(new Color(this.color(element).getRGB()));
                    break;
                case cfvo:
                    KB valuePoint = new KB();
                    this.eLessOrEqual(element, valuePoint);
                    // The first value point sets the bar minimum and the second the maximum.
                    // Further points are parsed but dropped.
                    switch (pointIndex) {
                        case 0:
                            dataBar.setMinPoint(valuePoint);
                            break;
                        case 1:
                            dataBar.setMaxPoint(valuePoint);
                            break;
                        default:
                            break;
                    }

                    ++pointIndex;
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Reads an icon set: options from attributes, then its value points.
     */
    private void eNotEqual(X.F_2 element, VS iconSet) throws X.D_2, CellException {
        Iterator iterator = element.attributes().iterator();

        while (iterator.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) iterator.next();
            switch (attribute) {
                case percent:
                    iconSet.setPercentileValues(element.getBoolean());
                    break;
                case showValue:
                    iconSet.setShowIconOnly(element.getBoolean());
                    break;
                case iconSet:
                    iconSet.setIconSet(this.addHyperlink(element.getText()));
                    break;
                case reverse:
                    iconSet.setReverseOrder(element.getBoolean());
                    break;
                default:
                    break;
            }
        }

        int pointIndex = 0;
        KB[] iconCriteria = iconSet.getIconCriteria();
        Iterator childIterator = element.childElements().iterator();

        while (childIterator.hasNext()) {
            Element4Sheet child = (Element4Sheet) childIterator.next();
            switch (child) {
                case cfvo:
                    KB valuePoint = new KB();
                    this.eLessOrEqual(element, valuePoint);
                    // Value points fill the icon criteria from index 0 in document order. More
                    // points than the array holds throws ArrayIndexOutOfBoundsException, and fewer
                    // leave later slots as they were.
                    iconCriteria[pointIndex] = valuePoint;
                    ++pointIndex;
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Reads the data validation block. The prompt box settings are read once for the block, and
     * each dataValidation child becomes its own record.
     */
    private void eStop(X.F_2 element) throws X.D_2, CellException {
        Sheet sheet = Z.sheetImpl();
        GD validations = new GD();
        Iterator iterator = element.attributes().iterator();

        while (iterator.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) iterator.next();
            switch (attribute) {
                case disablePrompts:
                    validations.setPromtBoxVisible(element.getBoolean());
                    break;
                case xWindow:
                    validations.setPromtBoxHPos(element.getInt());
                    break;
                case yWindow:
                    validations.setPromtBoxVPos(element.getInt());
                    break;
                default:
                    break;
            }
        }

        Iterator childIterator = element.childElements().iterator();

        while (childIterator.hasNext()) {
            Element4Sheet child = (Element4Sheet) childIterator.next();
            switch (child) {
                case dataValidation:
                    DVRecord record = new DVRecord(sheet);
                    Iterator recordAttributes = element.attributes().iterator();

                    while (recordAttributes.hasNext()) {
                        Attribute4Sheet recordAttribute = (Attribute4Sheet) recordAttributes.next();
                        switch (recordAttribute) {
                            case sqref:
                                String[] refs = element.getText().split(" ");
                                int refCount = refs.length;
                                Region region = new Region();

                                for (int index = 0; index < refCount; index++) {
                                    String ref = refs[index];
                                    TArea area = new com.mirafen.util.ZS().getArea(ref);
                                    // Each parsed area is copied into a new TArea before it joins
                                    // the region.
                                    region.add(new TArea(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2()));
                                }

                                record.add(region);
                                break;
                            case operator:
                                record.setOperator(this.add(element.getText()));
                                break;
                            case type:
                                record.setType(this.addExternalBook(element.getText()));
                                break;
                            case allowBlank:
                                element.getText();
                                break;
                            case error:
                                record.setErrorBoxText(element.getText());
                                break;
                            case errorStyle:
                                record.setErrorStyle(this.addConditionalFormatsWithoutShrink(element.getText()));
                                break;
                            case errorTitle:
                                record.setErrorBoxTitle(element.getText());
                                break;
                            case prompt:
                                record.setPromtBoxText(element.getText());
                                break;
                            case promptTitle:
                                record.setPromtBoxTitle(element.getText());
                                break;
                            case showDropDown:
                                element.getText();
                                break;
                            case showErrorMessage:
                                element.getText();
                                break;
                            case showInputMessage:
                                element.getText();
                                break;
                            default:
                                break;
                        }
                    }

                    Iterator recordChildren = element.childElements().iterator();

                    while (recordChildren.hasNext()) {
                        Element4Sheet recordChild = (Element4Sheet) recordChildren.next();
                        switch (recordChild) {
                            case formula1:
                                // Validation formulas are parsed relative to row 0, column 0,
                                // unlike conditional format formulas, which use the top-left of
                                // their range.
                                record.setFormula1(element.getText(), 0, 0);
                                break;
                            case formula2:
                                record.setFormula2(element.getText(), 0, 0);
                                break;
                            default:
                                break;
                        }
                    }

                    // A record is added only after all its attributes and formulas have been read.
                    sheet.addValidation(record);
                    break;
                default:
                    break;
            }
        }

    }
}
