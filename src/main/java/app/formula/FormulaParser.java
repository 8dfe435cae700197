/*
 * Turns formula text into a token stream for a workbook by recursive descent. parseFormula reads
 * the flag bits and separators, then primes the lexer with nextToken and descends through
 * parseExpr, which recurses over precedence levels down to parseToken. parseToken emits
 * references, names, constants, array literals, parenthesised groups and, through parseFunction,
 * function calls. nextToken is the lexer and tries numbers, separators, strings, operators,
 * built-in names, sheet-prefixed references, plain references, table references and defined names,
 * in that order. Every step passes its results through shared instance fields (tokenId, area,
 * refInfo, tableRef, cellValue, definedName, currentFunc), so a token's data must be used before
 * the next nextToken call overwrites it. finishFormula can then demand that the result resolves to
 * a cell, area or region.
 */
package app.formula;

import com.mirafen.CellException;
import com.mirafen.ss.Book;
import com.mirafen.ss.DefinedName;
import com.mirafen.ss.TableReferenceResolver;
import com.mirafen.ss.IndexTokenSource;
import com.mirafen.ss.FormulaParseException;
import com.mirafen.ss.Region;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import com.mirafen.ss.Table;
import com.mirafen.ss.SheetCell;
import com.mirafen.util.FormulaSeparators;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.DS;
import com.mirafen.util.WeightTableBase;
import com.mirafen.util.LocaleLookup;
import com.mirafen.util.ObjectNotFoundException;
import com.mirafen.util.GroupStringParser;
import com.mirafen.util.CellValueMatrix;
import com.mirafen.util.ValueFormat;
import com.mirafen.util.FunctionNameToken;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parser whose lexer and parser state lives entirely in instance fields that parseFormula resets,
 * so one instance handles one formula at a time and must not be re-entered during a parse.
 */
class FormulaParser
  extends BaseParser
{
  /**
   * Flag word of the running parseFormula call; finishFormula reads its bits 0x7FF to decide which
   * result shapes are accepted.
   */
  int formulaFlags;
  /**
   * Taken from flag bit 0x4000; it is passed to startTokens and changes how adjustTokenType
   * classifies tokens.
   */
  boolean arrayMode;
  /**
   * Function most recently matched by matchBuiltin or parseDefinedName; parseFunction keeps its
   * own copy and writes it back at the end because nested calls replace it.
   */
  FuncToken currentFunc;
  GroupStringParser input;
  /**
   * Flag bit 0x1000; when set, unknown names are created as defined names or external names
   * instead of being rejected.
   */
  boolean advanceFlag;
  /**
   * Flag bit 0x2000; it picks the initial argType (64 instead of 32), offsetMode and aggregateCtx,
   * and a separate branch of adjustTokenType.
   */
  boolean r1c1;
  boolean convertArea;
  boolean resolveNames;
  /**
   * Flag bit 0x200000; when set, parsed coordinates are stored unchanged and every relative flag
   * handed to the token builder is false.
   */
  boolean absolute;
  /**
   * Flag bit 0x40000; it allows a '#' followed by an encoded number to be read as a numeric
   * constant.
   */
  boolean allowTokens;
  /**
   * Argument class expected by the function argument being parsed (32, 64 or 96); parseFunction
   * sets it per argument and restores the outer value afterwards.
   */
  short argType;
  boolean special;
  TokenStream tokens;
  ParserContext context;
  WeightTableBase weights;
  /**
   * Id of the current token set by nextToken; ids from 16385 up are structural (opening and
   * closing parenthesis, list separator, operator, array start, end of input), lower ids are
   * operands.
   */
  short tokenId;
  /**
   * Coordinates of the last parsed reference, reused for every reference; relative parts hold
   * offsets from the base cell once parseArea has run.
   */
  TArea area;
  com.mirafen.ss.RangeParser refInfo;
  FormulaSeparators locale;
  /**
   * Nonzero only inside a function's argument list, where the list separator reads as an argument
   * separator; a parenthesised group sets it back to 0 while it is parsed.
   */
  int nestingDepth;
  TableReferenceResolver nameMaps;
  OpToken opCursor;
  /**
   * First and last sheet of the parsed sheet prefix, after ordering: supSheetIndex holds the lower
   * index and sheetFirst the higher, -1 when the external book's sheet is unknown and -2 for a
   * book-level reference.
   */
  int supSheetIndex;
  int sheetFirst;
  /**
   * First error code raised during the current parse; later raises leave it unchanged.
   */
  short errorCode;
  ExternSheet tableRef;
  IndexTokenSource tokenIndex;
  DS cellValue;
  /**
   * Value format index found for the formula result, -1 until a referenced cell or a function
   * supplies one; parseFormula copies it to the caller's array.
   */
  short resultIndex;
  /**
   * Set once a referenced cell has supplied resultIndex, so later references do not overwrite it.
   */
  boolean areaFound;
  DefinedName definedName;
  ErrorName errorName;
  StructRef structRef;
  FuncTable funcTable;
  FormulaParser parent;
  com.mirafen.util.CharToken arrayColSep;
  /**
   * Class of the operand just emitted: 32 after references and names, 64 after constants and index
   * tokens, 96 after an array literal, or what an operator or function reports.
   */
  int returnType;
  boolean aggregateCtx;
  /**
   * State 0, 1 or 2 read by adjustTokenType; an operand nested under an operator or a
   * non-aggregate argument turns 1 into 2, and 0 stays 0.
   */
  int offsetMode;
  /**
   * Characters of the list separator, which matchOperator compares for the operator with code 16
   * in place of that operator's own characters.
   */
  char[] listSepChars;
  boolean lenient;
  /**
   * Scratch buffer that collects the book and sheet prefix text before '!' in parseSheetRef.
   */
  CharBuffer bookName;
  com.mirafen.util.CharToken listSep;
  boolean colCountEnabled = false;
  com.mirafen.util.CharToken arrayRowSep;
  
  /**
   * Allocates the reusable scratch objects; weights is the table owned by input, so operator, name
   * and separator matching all compare the same weights.
   */
  FormulaParser(ParserContext parserContext)
  {
    this.context = parserContext;
    this.area = new TArea();
    this.input = new GroupStringParser(this.context.m_group);
    this.weights = this.input.m_wt;
    this.bookName = new CharBuffer();
    this.cellValue = new DS();
    this.refInfo = new com.mirafen.ss.RangeParser();
  }
  
  /**
   * Always throws, so no statement after a call runs; errorCode keeps the earliest nonzero code
   * until the next parseFormula call resets it.
   */
  void raiseError(short code)
    throws FormulaParseException
  {
    if (this.errorCode == 0) {
      this.errorCode = code;
    }
    throw new FormulaParseException(FormulaParseException.eBadFormula);
  }
  
  /**
   * Gathers the table name maps of every sheet into one resolver; nameMaps ends up null when no
   * sheet has a table, which makes nextToken skip parseTableRef.
   */
  void rebuildNameMaps()
  {
    if (this.currentBook == null) {
      return;
    }
    this.nameMaps = null;
    int i = this.currentBook.getSheetCount();
    ArrayList tableList = new ArrayList();
    HashMap tableMap = new HashMap();
    for (int j = 0; j < i; j++) {
      this.currentBook.getSheetImpl(j).getListObjects().getNameMaps(tableList, tableMap);
    }
    if (tableList.size() > 0) {
      this.nameMaps = new TableReferenceResolver(tableList, tableMap);
    }
  }
  
  /**
   * Operators are appended after their operands, so the stream is in postfix order.
   */
  void endOp(OpToken op)
  {
    this.tokens.addOperator(op, refFlags());
  }
  
  /**
   * Parses the whole text and returns the finished token list; the builder is released in the
   * finally block whether parsing succeeds or throws.
   */
  BookReference parseFormula(GroupStringParser parser, int flags, short[] formatIndex, FormulaSeparators separators)
    throws FormulaParseException
  {
    // -12288 selects lenient parsing of unterminated strings
    if (flags == -12288)
    {
      // Worked case: -12288 becomes 12288, which is 0x3000, so the later bit tests switch on both
      // r1c1 (0x2000) and advanceFlag (0x1000).
      flags = -flags;
      this.lenient = true;
    }
    else
    {
      this.lenient = false;
    }
    this.formulaFlags = flags;
    this.tokens = this.context._getFormulaBuilder();
    try
    {
      // Rebuilt on every call so tables added since the previous parse are found.
      rebuildNameMaps();
      this.resultIndex = -1;
      this.areaFound = false;
      this.arrayMode = ((flags & 0x4000) != 0);
      this.tokens.startTokens(this.arrayMode);
      this.errorCode = 0;
      this.input.copy(parser);
      this.r1c1 = ((flags & 0x2000) != 0);
      this.convertArea = ((flags & 0x100000) != 0);
      this.absolute = ((flags & 0x200000) != 0);
      this.resolveNames = ((flags & 0x10000) != 0);
      this.argType = (this.r1c1 ? (short)64 : (short)32);
      this.advanceFlag = ((flags & 0x1000) != 0);
      this.special = false;
      this.allowTokens = ((flags & 0x40000) != 0);
      this.aggregateCtx = (!this.r1c1);
      this.offsetMode = (this.r1c1 ? 0 : 1);
      this.locale = separators;
      // Internal locales get fixed separators: ',' serves as both the list separator and the array
      // column separator, ';' as the array row separator.
      if (!LocaleLookup.isAnyInternalLocale(this.locale.m_lcidFormat))
      {
        this.listSep = this.locale.m_ctListSeparator;
        this.listSepChars = this.locale.m_listSepAsArray;
        this.arrayColSep = this.locale.m_ctArrayColSeparator;
        this.arrayRowSep = this.locale.m_ctArrayRowSeparator;
      }
      else
      {
        this.listSep = (this.arrayColSep = new com.mirafen.util.CharToken(this.context.m_group, separators.m_lcidUI, ','));
        this.arrayRowSep = new com.mirafen.util.CharToken(this.context.m_group, separators.m_lcidUI, ';');
        this.listSepChars = new char[1];
        this.listSepChars[0] = ',';
      }
      this.funcTable = FuncTable.getFuncLists(this.context.m_group, separators.m_lcidUI);
      this.nestingDepth = 0;
      // The first token is read in operand position; empty input yields no token and the formula
      // is rejected.
      if (!nextToken((short)0)) {
        throw new FormulaParseException(FormulaParseException.eBadFormula);
      }
      // Level 9 is the loosest precedence, so this call parses the complete expression.
      parseExpr(9);
      // Anything left over, such as a surplus ')', stops parsing before the end-of-input id and
      // fails the formula.
      if (this.tokenId != 16393) {
        throw new FormulaParseException(FormulaParseException.eBadFormula);
      }
      if ((flags & 0x8000) != 0) {
        this.tokens.markFormulaFlag();
      }
      return finishFormula();
    }
    finally
    {
      // tokens is null here when finishFormula already released it, which keeps the builder from
      // being released twice.
      if (this.tokens != null) {
        this.context.release(this.tokens);
      }
      this.tokens = null;
      // Written even when parsing throws, so the caller gets -1 or whatever format had been found
      // by then.
      if (formatIndex != null) {
        formatIndex[0] = this.resultIndex;
      }
    }
  }
  
  /**
   * With none of the bits 0x7FF set, the built formula is returned unchecked. Otherwise bit 0x1
   * accepts a cell, 0x2 a cell or area, 0x4 a cell, area or region, 0x8 a constant and 0x10 a
   * token with base id 32; a formula whose shape is not settled by its tokens is evaluated and
   * replaced by a plain reference to the result.
   */
  private BookReference finishFormula()
    throws FormulaParseException
  {
    BookReference formula = (BookReference)this.tokens.finishTokens();
    if ((this.formulaFlags & 0x7FF) == 0) {
      return formula;
    }
    checks:
    {
      // Name-based formula: the first token is a name and, after it, tokens come in pairs of a
      // name followed by the operator with code 16 (name, name, op, name, op ...). Only that
      // postfix shape is evaluated here.
      if ((formula.m_firstToken.isNameToken()) && ((this.formulaFlags & 0x800) == 0))
      {
        Token next;
        for (Token token = formula.m_firstToken.m_next; token != null; token = next.m_next)
        {
          if (!token.isNameToken()) {
            break checks;
          }
          next = token.m_next;
          if ((next == null) || (next.m_eToken != 16)) {
            break checks;
          }
        }
        // Evaluated at the base cell; if the result kind is not allowed, control falls out of the
        // block, evaluates again and ends in the exception.
        Argument result = (Argument)this.context.evaluate(formula, this.currentSheet, baseRow(), baseCol(), false);
        if (result.isCell())
        {
          if ((this.formulaFlags & 0x7) != 0) {
            return formula;
          }
        }
        else if ((result.isArea()) || (result.isArea3d()))
        {
          if ((this.formulaFlags & 0x6) != 0) {
            return formula;
          }
        }
        else if ((result.isRegion()) && ((this.formulaFlags & 0x4) != 0))
        {
          return formula;
        }
      }
      else if ((formula.m_firstToken.m_next == null) && (formula.m_firstToken.isReference()))
      {
        if (formula.m_firstToken.isRefToken())
        {
          if ((this.formulaFlags & 0x7) != 0) {
            return formula;
          }
        }
        else if (formula.m_firstToken.isAreaToken())
        {
          if ((this.formulaFlags & 0x6) != 0) {
            return formula;
          }
        }
        else if (formula.m_firstToken.getBaseToken() == 32)
        {
          if ((this.formulaFlags & 0x10) != 0) {
            return formula;
          }
        }
        else if (formula.isConstant())
        {
          if ((this.formulaFlags & 0x8) != 0) {
            return formula;
          }
        }
      }
      else if ((formula.m_firstToken.isReference()) && ((this.formulaFlags & 0x4) != 0))
      {
        // Reference chain: after the first reference, each further pair of tokens must both be
        // references; a shape that passes is accepted under bit 0x4 without evaluation.
        Token next;
        for (Token token = formula.m_firstToken.m_next; token != null; token = next.m_next)
        {
          if (!token.isReference()) {
            break checks;
          }
          next = token.m_next;
          if ((next == null) || (!next.isReference())) {
            break checks;
          }
        }
        return formula;
      }
    }
    // Released before evaluating so the finally block in parseFormula does not release it a second
    // time.
    this.context.release(this.tokens);
    this.tokens = null;
    Object result = (Argument)this.context.evaluate(formula, this.currentSheet, baseRow(), baseCol(), false);
    if (((Argument)result).isCell())
    {
      if ((this.formulaFlags & 0x7) != 0)
      {
        ((Argument)result).getArea(this.area);
        // The evaluated cell or area is turned into a new formula that refers to it directly, in
        // place of the original expression.
        return (BookReference)this.context.areaToFormula(((Argument)result).getSheet(), this.currentBook, this.area);
      }
    }
    else if ((((Argument)result).isArea()) || (((Argument)result).isArea3d()))
    {
      if ((this.formulaFlags & 0x6) != 0)
      {
        ((Argument)result).getArea(this.area);
        return (BookReference)this.context.areaToFormula(((Argument)result).getSheet(), this.currentBook, this.area);
      }
    }
    else if ((((Argument)result).isRegion()) && ((this.formulaFlags & 0x4) != 0))
    {
      Region region = ((Argument)result).getRegion();
      return (BookReference)this.context.regionToFormula(((Argument)result).getSheet(), this.currentBook, region);
    }
    // Reached when the result kind is not allowed by the flags.
    throw new FormulaParseException(ObjectNotFoundException.eGeneric);
  }
  
  /**
   * Reads the operand after an operator; a ')' or argument separator right there means the operand
   * is missing and raises error 1.
   */
  void checkArgEnd()
    throws FormulaParseException
  {
    nextToken((short)0);
    if ((this.tokenId == 16386) || (this.tokenId == 16387)) {
      raiseError((short)1);
    }
  }
  
  /**
   * level is a precedence from 9 (loosest) down to 0 (primary operands). Operators at each level
   * bind left to right: the right operand is parsed one level tighter, so a-b-c is emitted as a b
   * - c -.
   */
  void parseExpr(int level)
    throws FormulaParseException
  {
    // Prefix operator of this level: its operand is parsed at the same level, so stacked prefixes
    // such as --x nest, and the operator is emitted after it.
    if ((this.tokenId == 16388) && (level == this.opCursor.precedence) && (this.opCursor.unary))
    {
      OpToken op = this.opCursor;
      checkArgEnd();
      parseExpr(level);
      endOp(op);
      this.returnType = (!op.returnsReference ? 64 : 32);
    }
    else
    {
      if (level > 0)
      {
        parseExpr(level - 1);
      }
      else
      {
        // A primary operand under any operator context runs with offsetMode 2 (1 and 2 both become
        // 2, 0 stays 0); the outer value is restored afterwards.
        int i = this.offsetMode;
        this.offsetMode = (this.offsetMode != 0 ? 2 : 0);
        parseToken();
        this.offsetMode = i;
      }
      while ((this.tokenId == 16388) && (level == this.opCursor.precedence))
      {
        OpToken op = this.opCursor;
        // Postfix operators apply to the operand already emitted, and the next token is read in
        // operator position so further operators can follow.
        if (op.postfix)
        {
          endOp(op);
          this.returnType = (!op.returnsReference ? 64 : 32);
          nextToken((short)1);
        }
        else
        {
          int j = this.offsetMode;
          this.offsetMode = (this.offsetMode != 0 ? 2 : 0);
          checkArgEnd();
          if (level > 0) {
            parseExpr(level - 1);
          } else {
            parseToken();
          }
          this.offsetMode = j;
          endOp(op);
          this.returnType = (!op.returnsReference ? 64 : 32);
        }
      }
    }
  }
  
  /**
   * Flags attached to every emitted token; 0 here.
   */
  int refFlags()
  {
    return 0;
  }
  
  /**
   * Looks up the format of the cell a reference points to. Relative parts are stored as offsets,
   * so the base cell is added back and wrapped to the sheet size (20 bits for rows, 14 for
   * columns). Example: base row 10 with stored offset 0xFFFFD gives (10 + 0xFFFFD) & 0xFFFFF = 7.
   */
  void resolveCellFormat(Sheet sheet)
  {
    if ((sheet == null) || (this.areaFound)) {
      return;
    }
    int i = this.refInfo.isRow1Relative() ? baseRow() + this.area.getRow1() & 0xFFFFF : this.area.getRow1();
    int j = this.refInfo.isCol1Relative() ? baseCol() + this.area.getCol1() & 0x3FFF : this.area.getCol1();
    SheetCell cell = sheet.getCell(i, j);
    if (cell != null)
    {
      ValueFormat format = cell.getValueFormat();
      this.resultIndex = ((short)sheet.m_book.findValueFormat(format));
      this.areaFound = (this.resultIndex >= 0);
    }
  }
  
  /**
   * Falls back to the format the current function declares when no cell supplied one; indexes 18
   * and 19 are replaced by the locale's preferred time format, queried with false and true
   * respectively.
   */
  void resolveFormat()
  {
    if ((this.currentFunc != null) && (this.resultIndex < 0))
    {
      this.resultIndex = this.currentFunc.formatIndex;
      switch (this.resultIndex)
      {
      case 18: 
        this.resultIndex = this.currentBook.getGroup().getExtendedLocaleInfo().getPreferredTimeFormatIndex(false);
        break;
      case 19: 
        this.resultIndex = this.currentBook.getGroup().getExtendedLocaleInfo().getPreferredTimeFormatIndex(true);
      }
    }
  }
  
  void parseToken()
    throws FormulaParseException
  {
    // Cleared for ')' and the argument separator, which are left unconsumed for parseFunction to
    // see.
    int i = 1;
    // Operand ids may have been shifted by 32 in adjustTokenType, so ids below 16385 are reduced
    // to a base id before the switch; structural ids are used unchanged.
    int id = this.tokenId >= 16385 ? this.tokenId : getBaseTokenId(this.tokenId);
    tokenSwitch:
    switch (id)
    {
    case 35: 
      addNameToken(false);
      this.returnType = 32;
      break;
    case 2176: 
      this.tokens.addIndexToken(this.tokenId, this.tokenIndex.getCurrentIndex(), refFlags());
      this.returnType = 64;
      break;
    case 2464: 
      this.tokens.addStructToken(this.structRef, this.tokenId, refFlags());
      this.returnType = 32;
      break;
    case 33: 
    // Function call: the matched function's format is picked up before parseFunction reads the
    // arguments, and nested calls only fill resultIndex if it is still unset.
    case 34: 
      resolveFormat();
      parseFunction();
      break;
    case 2688: 
      this.returnType = 64;
      break;
    case 57: 
      addNameToken(true);
      this.returnType = 32;
      break;
    case 6424: 
      {
        int j = 0;
        int k = 0;
        int m = 0;
        int n = 0;
        int listIndex = this.nameMaps.listIndex;
        int columns = this.nameMaps.columns;
        int rowType = this.nameMaps.rowType;
        int colFirst = this.nameMaps.colFirst;
        int colLast = this.nameMaps.colLast;
        this.tokens.addTableRef(this.tableRef, listIndex, columns, rowType, colFirst, colLast, this.area.getRow1(), this.area.getCol1(), this.area.getRow2(), this.area.getCol2(), !this.absolute && j != 0, !this.absolute && m != 0, !this.absolute && k != 0, !this.absolute && n != 0, (short)59, refFlags());
        this.returnType = 32;
        break;
      }
    case 58: 
    case 60: 
      // 3-D reference; id 60 also arrives here from an error literal that follows a sheet prefix.
      this.tokens.addRef3d(this.tableRef, this.area.getRow1(), this.area.getCol1(), !this.absolute && this.refInfo.isRow1Relative(), !this.absolute && this.refInfo.isCol1Relative(), this.tokenId, refFlags());
      
      this.returnType = 32;
      // The referenced cell's format is looked up only when the external book is loaded and
      // supSheetIndex is a valid sheet index in it.
      if ((this.tableRef.supBook.book != null) && (this.supSheetIndex >= 0) && (this.supSheetIndex < this.tableRef.supBook.book.getSheetCount()))
      {
        Sheet sheet = this.tableRef.supBook.book.getSheetImpl(this.supSheetIndex);
        resolveCellFormat(sheet);
      }
      break;
    case 59: 
      this.tokens.addArea3d(this.tableRef, this.area.getRow1(), this.area.getCol1(), this.area.getRow2(), this.area.getCol2(), !this.absolute && this.refInfo.isRow1Relative(), !this.absolute && this.refInfo.isCol1Relative(), !this.absolute && this.refInfo.isRow2Relative(), !this.absolute && this.refInfo.isCol2Relative(), this.tokenId, refFlags());
      
      this.returnType = 32;
      this.returnType = 32;
      if ((this.tableRef.supBook.book != null) && (this.supSheetIndex >= 0) && (this.supSheetIndex < this.tableRef.supBook.book.getSheetCount()))
      {
        Sheet sheet = this.tableRef.supBook.book.getSheetImpl(this.supSheetIndex);
        resolveCellFormat(sheet);
      }
      break;
    case 37: 
      this.tokens.addArea(this.area.getRow1(), this.area.getCol1(), this.area.getRow2(), this.area.getCol2(), !this.absolute && this.refInfo.isRow1Relative(), !this.absolute && this.refInfo.isCol1Relative(), !this.absolute && this.refInfo.isRow2Relative(), !this.absolute && this.refInfo.isCol2Relative(), this.tokenId, refFlags());
      
      this.returnType = 32;
      resolveCellFormat(this.currentSheet);
      break;
    case 16385: 
      {
        // Parenthesised group: depth 0 makes a list separator inside the parentheses an operator
        // instead of an argument separator, so "(A1,B1)" parses as one operand.
        int savedDepth = this.nestingDepth;
        this.nestingDepth = 0;
        nextToken((short)0);
        // "()" is rejected with error 1, and a group without its closing parenthesis with error 2.
        if (this.tokenId == 16386) {
          raiseError((short)1);
        }
        parseExpr(9);
        if (this.tokenId != 16386) {
          raiseError((short)2);
        }
        this.tokens.addParen();
        this.nestingDepth = savedDepth;
        break;
      }
    // Array literal. Elements must be constants (ids 23 string, 28 error, 29 boolean, 31 number,
    // as nextToken sets them), and the literal is not allowed while tokenIndex is set.
    case 16392: 
      {
        if (this.tokenIndex != null) {
          raiseError((short)18);
        }
        int row = 0;
        int width = 0;
        int col = 0;
        CellValueMatrix values = new CellValueMatrix();
        for (;;)
        {
          nextToken((short)0);
          switch (this.tokenId)
          {
          case 23: 
          case 28: 
          case 29: 
          case 31: 
            // The matrix grows to cover the new element; rows may grow longer than earlier ones
            // here, and the width check below rejects the mismatch.
            if ((row >= values.getRowCount()) || (col >= values.getColCount())) {
              values.setSize(Math.max(row + 1, values.getRowCount()), Math.max(col + 1, values.getColCount()));
            }
            values.getValue(row, col).copy(this.cellValue);
            col++;
            this.input.clipWhiteSpace();
            short s1 = this.input.getNextWeight();
            // After each element the next character decides: the column separator continues the
            // row, the row separator or '}' (weight 125) ends the row, and anything else is an
            // error.
            if (s1 != this.arrayColSep.m_nWeight)
            {
              if ((s1 != this.arrayRowSep.m_nWeight) && (s1 != 125))
              {
                raiseError((short)1);
                continue;
              }
              // The first row fixes the width and every later row must match it. Example
              // "{1,2;3,4}": row 0 sets width 2, row 1 also ends with col 2, giving a 2x2 matrix.
              if (row++ == 0) {
                width = col;
              } else if (col != width) {
                raiseError((short)1);
              }
              if (s1 == 125)
              {
                // The array's class goes through adjustTokenType with the current function
                // context, like any value operand.
                this.tokens.addArray(values, true, adjustTokenType(this.currentFunc, (short)64), refFlags());
                
                this.returnType = 96;
                break tokenSwitch;
              }
              col = 0;
            }
            continue;
          default: 
            raiseError((short)1);
            return;
          }
        }
      }
    case 16386: 
    case 16387: 
      // Empty argument or argument end: nothing is emitted and the token is not consumed.
      i = 0;
      break;
    case 36: 
      this.tokens.addRef(this.area.getRow1(), this.area.getCol1(), !this.absolute && this.refInfo.isRow1Relative(), !this.absolute && this.refInfo.isCol1Relative(), this.tokenId, refFlags());
      
      this.returnType = 32;
      resolveCellFormat(this.currentSheet);
      break;
    case 23: 
    case 28: 
    case 29: 
    case 31: 
      // Constant value that nextToken stored in cellValue.
      this.tokens.putTokenValue(this.cellValue, refFlags());
      this.returnType = 64;
      break;
    default: 
      raiseError((short)1);
    }
    if (i != 0) {
      nextToken((short)1);
    }
  }
  
  /**
   * External form: errorName and definedName come from parseDefinedName, which leaves one of them
   * null depending on whether the name lives in the current book.
   */
  void addNameToken(boolean external)
  {
    if (!external) {
      this.tokens.addToken(new DefinedNameToken(this.definedName, this.tokenId, refFlags()), 1);
    } else {
      this.tokens.addToken(new FieldSettings(this.tableRef.supBook, this.definedName, this.errorName, this.tokenId, refFlags()), 1);
    }
  }
  
  /**
   * Parses the parenthesised arguments of currentFunc and emits the call after its arguments.
   * Function number 255 is a name or external function with no count limits, whose name token was
   * already emitted and is counted as one extra argument.
   */
  void parseFunction()
    throws FormulaParseException
  {
    FuncToken func = this.currentFunc;
    int i = func.m_eFuncNum == 255 ? 1 : 0;
    // A name that equals "sumifs" ignoring case and is called through number 255 gets the
    // reference class 32 for every argument.
    int j = (func.m_eFuncNum == 255) && (this.definedName != null) && (this.definedName.getName() != null) && (this.definedName.getName().equalsIgnoreCase("sumifs")) ? 1 : 0;
    short s1 = func.m_eFuncNum;
    int k = 0;
    // Kept because nested parsing overwrites tokenId before the call is emitted.
    short s3 = this.tokenId;
    // Makes the list separator act as an argument separator inside this call.
    this.nestingDepth += 1;
    short s4 = this.argType;
    if ((this.tokenIndex != null) && (func.restricted)) {
      raiseError((short)18);
    }
    // A function token must be followed directly by '(' or error 3 is raised.
    if ((!nextToken((short)0)) || (this.tokenId != 16385)) {
      raiseError((short)3);
    }
    for (;;)
    {
      if (j != 0) {
        this.argType = 32;
      } else {
        // Argument class, special marker and aggregate setting are looked up by the 1-based
        // position of the argument about to be parsed.
        this.argType = func.getArgType(k + 1);
      }
      this.special = func.getSpecial(k + 1);
      int n = this.offsetMode;
      if (func.getAggregate(k + 1)) {
        this.offsetMode = 1;
      } else if (this.offsetMode == 1) {
        this.offsetMode = 2;
      }
      boolean savedAggregate = this.aggregateCtx;
      this.aggregateCtx = ((!this.r1c1) || ((this.arrayMode) && (((this.aggregateCtx) || (func.getAggregate(k + 1))))));
      if (func.kind == 2)
      {
        this.offsetMode = 0;
        this.aggregateCtx = false;
      }
      // End of input inside the argument list leaves the loop; the check for ')' below then raises
      // error 2.
      if (!nextToken((short)0)) {
        break;
      }
      if (this.tokenId == 16386)
      {
        // ')' right after a separator means a trailing empty argument, which becomes
        // missing-argument token 22 and is counted. Example: "F(a,)" ends with k = 2, while "F()"
        // keeps k = 0 and emits nothing.
        if (k != 0)
        {
          k++;
          this.tokens.addSimpleToken((short)22, refFlags(), 1);
        }
        // Too few arguments: the loop ends and error 7 follows below.
        if ((i == 0) && (k < func.m_nMinArgs)) {
          break;
        }
      }
      else if ((i == 0) && (k == func.maxArgs))
      {
        raiseError((short)2);
      }
      else
      {
        // An empty argument is emitted as missing-argument token 22 when more arguments may follow
        // it.
        if ((this.tokenId == 16387) && ((i != 0) || (k + 1 < func.maxArgs))) {
          this.tokens.addSimpleToken((short)22, refFlags(), 1);
        } else {
          parseExpr(9);
        }
        k++;
      }
      this.aggregateCtx = savedAggregate;
      this.offsetMode = n;
      // Function numbers 1 and 100 get attribute tokens between argument runs: after the first
      // argument an if attribute (1) or choose attribute (100), after each later one a skip
      // attribute.
      if ((s1 == 1) || (s1 == 100)) {
        if (k != 1) {
          this.tokens.addSkipAttr();
        } else if (s1 == 1) {
          this.tokens.addIfAttr();
        } else {
          this.tokens.addChooseAttr();
        }
      }
      if (this.tokenId != 16387) {
        break;
      }
      // A separator after the last allowed argument fails at once.
      if ((i == 0) && (k == func.maxArgs)) {
        raiseError((short)2);
      }
    }
    if (i == 0) {
      if (k < func.m_nMinArgs) {
        raiseError((short)7);
      } else if (k > func.maxArgs) {
        raiseError((short)2);
      }
    }
    if (this.tokenId != 16386) {
      raiseError((short)2);
    }
    // Fixed-count functions are emitted without an argument count; all others carry k. Example: a
    // number 255 function with two arguments is emitted with count 3, the name token included.
    if ((i == 0) && (func.m_nMinArgs == func.maxArgs))
    {
      this.tokens.addFunc(s1, s3, refFlags());
      this.returnType = func.getReturnType();
    }
    else
    {
      if (i != 0) {
        k++;
      }
      this.tokens.addFuncVar(s1, k, s3, refFlags());
      this.returnType = func.getReturnType();
    }
    this.argType = s4;
    this.special = false;
    this.nestingDepth -= 1;
    // Restored because nested function calls changed currentFunc, and later class adjustment and
    // format lookup read it.
    this.currentFunc = func;
  }
  
  /**
   * expected 0 means an operand is expected and 1 means an operator is expected. Numbers, names
   * and references are only tried in operand position. In operator position, a space followed by
   * something that is not an operator becomes operator 15. The input is rewound to one character
   * past the start, so only the space is consumed.
   */
  /**
   * Reads a field or item name of tokenIndex; a name that it refuses makes the formula bad.
   */
  private boolean nextIndexToken()
    throws FormulaParseException
  {
    try
    {
      return this.tokenIndex.getNextIndexToken(this.input);
    }
    catch (FormulaParseException e)
    {
      throw e;
    }
    catch (CellException e)
    {
      raiseError((short)1);
      return false;
    }
  }
  
  boolean nextToken(short expected)
    throws FormulaParseException
  {
    // Saved before lexing, because matching a function name replaces currentFunc.
    FuncToken func = this.currentFunc;
    // Start of the token, used to rewind for error positions and for the space operator.
    int i = this.input.m_nNext;
    boolean spaceBefore = (expected == 1) && (this.input.clipChar((short)32));
    this.input.clipWhiteSpace();
    boolean hasToken = true;
    short s1 = this.input.getNextWeightWithoutAdvance();
    label:
    {
      // Numbers are tried only in operand position, using the locale's decimal separator.
      if ((expected == 0) && (this.input.clipDouble(this.locale.m_ctDecimalSeparator)))
      {
        this.cellValue.setValue(this.input.m_nDouble);
        this.tokenId = 31;
      }
      else if ((s1 == this.listSep.m_nWeight) && (this.nestingDepth != 0))
      {
        this.tokenId = 16387;
        this.input.advance();
      }
      else if (s1 == 123)
      {
        this.tokenId = 16392;
        this.input.advance();
      }
      else if (s1 == 40)
      {
        // '(' after a space in operator position, as in "A1 (B1)", is the space operator 15; the
        // position is set just past the space so the '(' is read as the next token.
        if (spaceBefore)
        {
          this.tokenId = 16388;
          this.opCursor = OpToken.getOp((short)15);
          this.input.m_nNext = (i + 1);
        }
        else
        {
          this.tokenId = 16385;
          this.input.advance();
        }
      }
      else if (s1 == 41)
      {
        this.tokenId = 16386;
        this.input.advance();
      }
      else if (s1 == 34)
      {
        this.input.advance();
        CharBuffer text = this.cellValue.makeEmptyText(0);
        for (;;)
        {
          s1 = this.input.getNextWeight();
          if (s1 == 0)
          {
            // An unterminated string is an error (code 5, position rewound to the token start)
            // unless parsing is lenient, in which case the collected text is kept.
            if (!this.lenient)
            {
              this.input.m_nNext = i;
              raiseError((short)5);
            }
            this.tokenId = 23;
            break;
          }
          else if (s1 == 34)
          {
            // a doubled quote stands for one quote character
            if (this.input.getNextWeightWithoutAdvance() != 34)
            {
              this.tokenId = 23;
              break;
            }
            this.input.advance();
          }
          else if (text.m_nLength > 255)
          {
            this.input.m_nNext = i;
            raiseError((short)6);
          }
          // Offset -1 is the character just consumed by getNextWeight, so the text keeps the
          // original character rather than its weight.
          text.append(this.input.getCharFromOffset(-1));
        }
      }
      else
      {
        if ((this.allowTokens) && (s1 == 35))
        {
          // A '#' that is not followed by a second '#' and an encoded number rewinds to the first
          // '#' and goes through the normal lookups.
          int j = this.input.m_nNext++;
          if ((this.input.clipChar((short)35)) && (this.input.clipBase32EncodedDouble()))
          {
            this.cellValue.setValue(this.input.m_nDouble);
            this.tokenId = 31;
            break label;
          }
          this.input.m_nNext = j;
        }
        if (s1 != 0)
        {
          // Text starting with a letter skips operator matching and goes to the name and reference
          // lookups; other text is tried as an operator first.
          if ((this.weights.isLetter(s1)) || (!matchOperator(expected)))
          {
            if (expected == 0)
            {
              // The first lookup that succeeds wins: built-in function or boolean constant,
              // sheet-prefixed reference, plain cell or area, table reference, defined name. So
              // text that reads both as a cell address and as a name becomes a cell. With
              // tokenIndex set, prefixed references, plain references and names are skipped.
              if ((matchBuiltinName()) || ((this.tokenIndex == null) && (parseSheetRef())) || ((this.tokenIndex == null) && (parseArea(false))) || ((this.nameMaps != null) && (parseTableRef(this.currentBook, null))) || ((this.tokenIndex == null) && (parseDefinedName(this.currentBook, null)))) {
                break label;
              }
              if ((this.tokenIndex != null) && (nextIndexToken()))
              {
                this.tokenId = this.tokenIndex.getCurrentTokenID();
                break label;
              }
              if (this.cellValue.getErrorToken(this.input))
              {
                this.tokenId = 28;
                break label;
              }
            }
            else if (spaceBefore)
            {
              this.tokenId = 16388;
              this.opCursor = OpToken.getOp((short)15);
              this.input.m_nNext = (i + 1);
              break label;
            }
            this.input.m_nNext = i;
            raiseError((short)1);
            this.tokenId = 16393;
            hasToken = false;
          }
        }
        else
        {
          this.tokenId = 16393;
          hasToken = false;
        }
      }
    }
    // Only operand ids change here: structural ids such as 16385 (0x4001) have no bits in 0x60 and
    // pass through unchanged.
    this.tokenId = adjustTokenType(func, this.tokenId);
    return hasToken;
  }
  
  /**
   * Only ids whose bits 0x60 equal 64 change: adding 32 moves them to the 96 class, subtracting 32
   * to the 32 class. Example: area id 68 (0x44) gives 100 or 36. Ids 65 and 66 are function calls
   * and also depend on the current function's return class.
   */
  short adjustTokenType(FuncToken func, short token)
  {
    if ((token & 0x60) == 64)
    {
      boolean isFunction = (token == 65) || (token == 66);
      if ((this.r1c1) && (!this.arrayMode))
      {
        if ((this.argType == 96) && ((!isFunction) || (this.currentFunc.returnClass == 96)))
        {
          token = (short)(token + 32);
        }
        else if ((this.argType == 32) && ((!isFunction) || (this.currentFunc.returnClass == 32)))
        {
          token = (short)(token - 32);
          // A bare 64 that would become 32 is mapped to 64 or 96 by offsetMode instead.
          if (token == 32) {
            token = this.offsetMode == 0 ? (short)64 : (short)96;
          }
        }
        else if ((this.argType == 64) && (!isFunction) && (this.offsetMode == 2))
        {
          token = (short)(token + 32);
        }
        else if ((token == 64) && (!isFunction) && (this.offsetMode != 0))
        {
          token = 96;
        }
      }
      else if (((isFunction) && (this.currentFunc.kind != 2) && ((this.aggregateCtx) || ((this.argType == 96) && ((this.currentFunc.returnClass == 96) || (this.currentFunc.returnClass == 79))))) || ((!isFunction) && ((this.offsetMode == 2) || (this.argType == 96) || ((token == 64) && (this.offsetMode == 1)) || (this.special)))) {
        token = (short)(token + 32);
      } else if ((this.argType == 32) && ((!isFunction) || ((isFunction) && (this.currentFunc.kind == 2))) && (((this.offsetMode == 0) && (token != 64)) || (this.offsetMode == 1))) {
        token = (short)(token - 32);
      }
    }
    return token;
  }
  
  /**
   * Walks the operator list in order and compares weights character by character; the first full
   * match with the right arity wins, so when one operator's text begins another's, list order
   * decides. Operand position accepts only unary operators, operator position only the others.
   */
  boolean matchOperator(short expected)
  {
    this.opCursor = OpToken.first;
    while (this.opCursor != null)
    {
      char[] chars = this.opCursor.m_eOpToken != 16 ? this.opCursor.chars : this.listSepChars;
      int i = 0;
      while ((i != chars.length) && (this.weights.getParseWeight(chars[i]) == this.input.getWeightFromOffset(i))) {
        i++;
      }
      if ((i == chars.length) && (expected != 0 ? !this.opCursor.unary : this.opCursor.unary))
      {
        this.input.skip(i);
        this.tokenId = 16388;
        return true;
      }
      this.opCursor = this.opCursor.next;
    }
    return false;
  }
  
  /**
   * The first weight was already matched by the caller, so comparison starts at offset 1; when the
   * loop ends, s1 is the weight right after the name.
   */
  boolean matchBuiltin(FuncToken func, FunctionNameToken name)
  {
    int i = 1;
    short s1;
    for (;;)
    {
      s1 = this.input.getWeightFromOffset(i);
      if (i == name.m_weights.length) {
        break;
      }
      if (name.m_weights[i] != s1) {
        return false;
      }
      i++;
    }
    boolean letterOrDigitFollows = this.weights.isLetterOrDigit(s1);
    // Whitespace between the name and '(' is allowed and is consumed along with the name.
    while (this.input.isWhiteSpaceAtOffset(i)) {
      i++;
    }
    if (this.input.getWeightFromOffset(i) != 40)
    {
      // Without '(' and with no letter or digit following, function numbers 34 and 35 are read as
      // the boolean constants true and false.
      if (!letterOrDigitFollows) {
        if (func.m_eFuncNum == 34)
        {
          this.cellValue.setValue(true);
          this.tokenId = 29;
          this.input.skip(i);
          return true;
        }
        if (func.m_eFuncNum == 35)
        {
          this.cellValue.setValue(false);
          this.tokenId = 29;
          this.input.skip(i);
          return true;
        }
      }
      return false;
    }
    this.currentFunc = func;
    // The input stops at '(' so parseFunction finds it; 65 marks a fixed argument count and 66 a
    // variable one.
    this.tokenId = (func.variableArgs ? (short)66 : (short)65);
    this.input.skip(i);
    return true;
  }
  
  /**
   * Each table is scanned up to the first entry whose first weight is at least the next input
   * weight, then only the run of entries with exactly that weight is tried. This finds every
   * candidate only if entries sharing a first weight are adjacent in ascending order.
   * Locale-specific names are tried after the built-in ones.
   */
  boolean matchBuiltinName()
  {
    short s1 = this.input.getNextWeightWithoutAdvance();
    FunctionNameToken[] names = this.funcTable.m_builtInNames;
    FuncToken[] funcs = this.funcTable.m_builtInFuncs;
    int i;
    builtIn:
    for (i = 0; i < names.length; i++) {
      if (s1 <= names[i].m_weights[0]) {
        while (i < names.length)
        {
          if (s1 != names[i].m_weights[0]) {
            break builtIn;
          }
          if (matchBuiltin(funcs[i], names[i])) {
            return true;
          }
          i++;
        }
      }
    }
    names = this.funcTable.m_localebuiltInNames;
    funcs = this.funcTable.m_localebuiltInFuncs;
    for (i = 0; i < names.length; i++) {
      if (s1 <= names[i].m_weights[0]) {
        while (i < names.length)
        {
          if (s1 != names[i].m_weights[0]) {
            return false;
          }
          if (matchBuiltin(funcs[i], names[i])) {
            return true;
          }
          i++;
        }
      }
    }
    return false;
  }
  
  /**
   * A sheet name counts only when followed by end of text or ':', otherwise the position is
   * restored. Example: with sheets "Q" and "Q2", text "Q2" rejects "Q" because '2' follows and
   * then matches "Q2".
   */
  private SupSheet findSupSheet(SupBook supBook, GroupStringParser parser) {
	    for (int i = 0; i < supBook.getSupSheetCount(); i++)
	    {
	      SupSheet supSheet = supBook.getSupSheet(i);
	      int j = parser.m_nNext;
	      if ((supSheet != null) && (parser.clipToken(supSheet.name))) {
	        switch (parser.getNextCharWithoutAdvance())
	        {
	        case '\000': 
	        case ':': 
	          return supSheet;
	        default: 
	          parser.m_nNext = j;
	        }
	      }
	    }
	    return null;
	  }
  
  /**
   * Resolution order: an existing entry by name; else, if the text is an integer, 0 gives an entry
   * for the current book, another number an existing entry with that number or a new one named by
   * the text. Text that is not an integer yields null.
   */
  private SupBook findSupBookByName(String name)
  {
    SupBook supBook = this.context.findSupBook(name);
    if (supBook != null) {
      return supBook;
    }
    GroupStringParser parser = this.context.m_group.getStringParser(name);
    if (!parser.clipInt())
    {
      this.context.m_group.release(parser);
      supBook = null;
    }
    else
    {
      if (parser.m_nInt == 0)
      {
        supBook = this.context.makeSupBook(this.currentBook, false, null, this.currentBook);
        this.context.m_group.release(parser);
        return supBook;
      }
      supBook = this.context.findSupBook(parser.m_nInt);
      if (supBook != null)
      {
        this.context.m_group.release(parser);
        return supBook;
      }
      this.context.m_group.release(parser);
      supBook = this.context.makeSupBook(null, false, name, this.currentBook);
    }
    return supBook;
  }
  
  /**
   * A new entry for an open book gets all its sheet names in sheet order, so findSupSheet can
   * match them.
   */
  private SupBook findSupBookForBook(Book book) {
	    SupBook supBook = this.context.findSupBookFor(book);
	    if (supBook == null)
	    {
	      supBook = this.context.makeSupBook(book, false, null, this.currentBook);
	      for (int i = 0; i < book.getSheetCount(); i++) {
	        supBook.addSheet(book.getSheet(i).getName());
	      }
	      this.context.checkSupBooks();
	    }
	    return supBook;
	  }
  
  /**
   * parser holds the prefix text before '!'. An optional bracketed book name comes first, trying
   * open books before entries by name; without brackets the current book is used. Then one sheet
   * name or a "first:last" range follows.
   */
  private SupBook parseSupBookRef(GroupStringParser parser)
  {
    SupBook supBook = null;
    int i = 0;
    int j = parser.m_nNext;
    int k = parser.findChar((short)91);
    if (k >= 0)
    {
      parser.getString(0, k);
      int m = parser.findChar((short)93);
      if (m < 0) {
        return null;
      }
      int n = k + 1;
      String name = parser.getString(n, m - n);
      Book book = this.context.books.findBook(name);
      if (book != null) {
        supBook = findSupBookForBook(book);
      }
      if (supBook == null)
      {
        supBook = findSupBookByName(name);
        if (supBook == null) {
          return null;
        }
        // The book was resolved only by name, so its sheet names may be unknown; a missing sheet
        // then gives the -1 range instead of failing.
        i = 1;
      }
      parser.m_nNext = (m + 1);
    }
    else
    {
      supBook = findSupBookForBook(this.currentBook);
    }
    SupSheet firstSheet = findSupSheet(supBook, parser);
    if (firstSheet == null)
    {
      if (i != 0)
      {
        this.sheetFirst = (this.supSheetIndex = -1);
        return supBook;
      }
      Book book;
      // With no bracket part and no sheet match, the whole prefix may name an open book, which
      // gives a book-level reference with the range -2.
      if ((parser.m_nNext == j) && ((book = this.context.books.findBook(parser)) != null))
      {
        this.sheetFirst = (this.supSheetIndex = -2);
        return findSupBookForBook(book);
      }
      return null;
    }
    SupSheet lastSheet = firstSheet;
    if (!parser.atEnd())
    {
      if (parser.getNextWeightWithoutAdvance() != 58) {
        throw new AssertionError();
      }
      parser.advance();
      if ((lastSheet = findSupSheet(supBook, parser)) == null) {
        return null;
      }
    }
    supBook.sheetMap.setNewIndexToIdentity();
    this.supSheetIndex = firstSheet.getLegacyNewIndex();
    this.sheetFirst = lastSheet.getLegacyNewIndex();
    // Kept in ascending order. Example: "B:A" with B at index 2 and A at 0 stores supSheetIndex 0
    // and sheetFirst 2.
    if (this.supSheetIndex > this.sheetFirst)
    {
      int firstIndex = this.supSheetIndex;
      this.supSheetIndex = this.sheetFirst;
      this.sheetFirst = firstIndex;
    }
    return supBook;
  }
  
  /**
   * hasSheet says whether a sheet prefix was parsed; the id is 68 for a cell, 69 for an area, and
   * 90 and 91 for their prefixed forms.
   */
  boolean parseArea(boolean hasSheet)
  {
    if (this.refInfo.cvtArea(this.input, this.area, true))
    {
      if ((!hasSheet) && (this.convertArea) && (this.currentSheet != null))
      {
        int i = this.currentSheet.getSheetNumber();
        this.tableRef = this.context.getBookExternSheet(this.currentBook, i, i, this.currentBook);
        
        hasSheet = true;
      }
      // hasSheet means the reference already has a sheet prefix. convertArea also turns a
      // plain reference into one on the current sheet.
      this.tokenId = (hasSheet ? (short)90 : (short)68);
      if (!this.absolute)
      {
        if (this.refInfo.isRow1Relative()) {
          // Relative parts become offsets from the base cell, wrapped to the sheet size. Example:
          // base row 10 and row 7 give (7 - 10) & 0xFFFFF = 0xFFFFD; with base column 5, column 2
          // gives 0x3FFD.
          this.area.setRow1(this.area.getRow1() - baseRow() & 0xFFFFF);
        }
        if (this.refInfo.isCol1Relative()) {
          this.area.setCol1(this.area.getCol1() - baseCol() & 0x3FFF);
        }
      }
      if (this.refInfo.isArea())
      {
        this.tokenId = (hasSheet ? (short)91 : (short)69);
        if (!this.absolute)
        {
          if (this.refInfo.isRow2Relative()) {
            this.area.setRow2(this.area.getRow2() - baseRow() & 0xFFFFF);
          }
          if (this.refInfo.isCol2Relative()) {
            this.area.setCol2(this.area.getCol2() - baseCol() & 0x3FFF);
          }
        }
      }
      return true;
    }
    return false;
  }
  
  /**
   * Collects the prefix up to '!' into bookName, then resolves it and reads a reference, name or
   * error constant after it. In quotes, a doubled quote stands for one quote, and a closing quote
   * must be followed by '!'. Whenever nothing is found the position is restored, so the later
   * lookups in nextToken see the same text.
   */
  boolean parseSheetRef()
  {
    boolean found = false;
    int i = this.input.m_nNext;
    boolean quoted = this.input.clipChar((short)39);
    this.bookName.clear();
    for (;;)
    {
      short s = this.input.getNextWeight();
      if ((quoted) && (s == 39))
      {
        s = this.input.getNextWeight();
        if (s == 39)
        {
          this.bookName.append('\'');
          continue;
        }
        if (s != 33) {
          break;
        }
        quoted = false;
      }
      if ((!quoted) && (s == 33))
      {
        GroupStringParser parser = this.context.m_group.getStringParser(this.bookName);
        SupBook supBook = parseSupBookRef(parser);
        if (supBook == null)
        {
          int j = parser.findChar((short)91);
          int k = parser.findChar((short)93);
          // an unclosed '[' means the '!' still belongs to the book name
          if ((j >= 0) && (k < 0))
          {
            this.context.m_group.release(parser);
            this.bookName.append(this.input.getCharFromOffset(-1));
            continue;
          }
        }
        this.context.m_group.release(parser);
        if (supBook != null)
        {
          this.tableRef = this.context.getSupBookExternSheet(supBook, this.supSheetIndex, this.sheetFirst);
          // After the prefix, a cell or area is tried first, then a defined name of that book; an
          // error constant gets id 60.
          found = (parseArea(true)) || (parseDefinedName(supBook.book, this.tableRef.supBook));
          if ((!found) && (found = this.cellValue.getErrorToken(this.input))) {
            this.tokenId = 60;
          }
        }
      }
      else if (s != 0)
      {
        this.bookName.append(this.input.getCharFromOffset(-1));
        continue;
      }
      break;
    }
    if (!found) {
      this.input.m_nNext = i;
    }
    return found;
  }
  
  /**
   * Registers a name the external book cannot resolve here; index -1 scopes it to the whole book,
   * and id 89 marks an external name.
   */
  private void addExternalName(String name, SupBook supBook, Sheet sheet)
  {
    this.errorName = new ErrorName(this.context);
    this.errorName.name = name;
    this.errorName.sheetIndex = (sheet != null ? sheet.getSheetNumber() : -1);
    supBook.externNames.add(this.errorName);
    this.tokenId = 89;
  }
  
  /**
   * Name characters: the first is a letter, '_' or '\', later ones may also be digits, '.', '?' or
   * combining characters, up to 255 characters. Returns true and consumes the name only when it
   * resolves; an unknown name followed by '(' may still become an add-in call.
   */
  boolean parseDefinedName(Book book, SupBook supBook)
  {
    boolean found = false;
    int i = 0;
    short s1 = this.input.getNextWeightWithoutAdvance();
    if ((s1 == 95) || (s1 == 92) || (this.weights.isLetter(s1))) {
      do
      {
        s1 = this.input.getWeightFromOffset(++i);
      } while (((this.weights.isLetterOrDigit(s1)) || (s1 == 95) || (s1 == 46) || (s1 == 92) || (s1 == 63) || (this.weights.isCombiningChar(s1))) && (i < 255));
    }
    if (i != 0)
    {
      String str = new String(this.input.m_chars, this.input.m_nNext, i);
      Sheet sheet = this.currentSheet;
      // Without a prefix and with resolveNames set, the current sheet gets an extern sheet entry,
      // so the name goes through the external path.
      if ((supBook == null) && (this.resolveNames))
      {
        supSheetIndex = (this.sheetFirst = this.currentSheet.getSheetNumber());
        this.tableRef = this.context.getBookExternSheet(book, supSheetIndex, supSheetIndex, this.currentBook);
        
        supBook = this.tableRef.supBook;
      }
      if (supBook != null) {
        // A sheet-scoped lookup needs a single-sheet range in a loaded book; otherwise only
        // book-level names are searched.
        if ((supSheetIndex >= 0) && (supSheetIndex == sheetFirst) && (supBook.book != null)) {
          sheet = supBook.book.getSheetImpl(supSheetIndex);
        } else {
          sheet = null;
        }
      }
      if (book == null)
      {
        // Names in books that are not loaded are accepted only with advanceFlag, as new external
        // names.
        if (!this.advanceFlag) {
          return false;
        }
        addExternalName(str, supBook, sheet);
        this.input.skip(i);
        this.input.clipWhiteSpace();
        found = true;
      }
      else
      {
        this.definedName = book.findBestDefinedName(str, sheet);
        // With advanceFlag an unknown name is created empty and looked up again; if creating it
        // fails, the name stays unresolved.
        if ((this.definedName == null) && (this.advanceFlag)) {
          try
          {
            book.setDefinedName(null, null, 0, 0, str, null, book.getGroup().getBasicLocaleInfo(536870912));
            
            this.definedName = book.findBestDefinedName(str, sheet);
          }
          catch (CellException e) {}
        }
        if (this.definedName != null)
        {
          this.input.skip(i);
          if (supBook != null)
          {
            DefinedName foundName = this.definedName;
            // A name in the current book keeps definedName and no extern name; a name from another
            // book becomes an extern name and definedName is cleared, so addNameToken gets exactly
            // one of them.
            if (supBook.book == this.currentBook)
            {
              this.errorName = null;
            }
            else
            {
              this.errorName = supBook.addExternName(book.getGroup(), str, sheet != null ? sheet.getSheetNumber() : -1);
              
              this.definedName = null;
            }
            // A book-level name reached through a sheet-specific prefix is switched to the
            // book-level range -2.
            if ((foundName.m_sheet == null) && ((this.tableRef.firstSheet != -2) || (this.tableRef.lastSheet != -2))) {
              this.tableRef = this.context.getBookExternSheet(supBook.book, -2, -2, this.currentBook);
            }
            this.tokenId = 89;
          }
          else
          {
            this.tokenId = 67;
          }
          found = true;
          // A name followed by '(' is called as a function. Its name token is emitted now and id
          // 34 sends parseToken into parseFunction, which counts the name as an extra argument.
          if (this.input.getNextWeightWithoutAdvance() == 40) {
            if (supBook != null)
            {
              this.currentFunc = FuncToken.m_funcs[255];
              addNameToken(true);
            }
            else if (((this.currentFunc = FuncToken.getAddin(this.funcTable, str, this.context.m_group)) == null) || (this.definedName.isKnownName()))
            {
              this.currentFunc = FuncToken.m_funcs[255];
              addNameToken(false);
            }
            else
            {
              // An add-in goes through an external book entry with an empty name; id 57 is set
              // only while the name token is built.
              this.tokenId = 57;
              this.tableRef = this.context.getSupBookExternSheet(this.context.makeSupBook(null, true, "", this.currentBook), -2, -2);
              
              this.errorName = this.tableRef.supBook.addExternName(book.getGroup(), str, -1);
              
              this.definedName = null;
              addNameToken(true);
            }
            this.tokenId = 34;
          }
        }
        else if (supBook == null)
        {
          this.input.skip(i);
          this.input.clipWhiteSpace();
          if (this.input.getNextWeightWithoutAdvance() == 40)
          {
            this.currentFunc = FuncToken.getAddin(this.funcTable, str, this.context.m_group);
            if (this.currentFunc != null)
            {
              this.tokenId = 57;
              this.tableRef = this.context.getSupBookExternSheet(this.context.makeSupBook(null, true, "", this.currentBook), -2, -2);
              
              this.errorName = this.tableRef.supBook.addExternName(book.getGroup(), str, -1);
              
              this.definedName = null;
              addNameToken(true);
              found = true;
              this.tokenId = 34;
            }
          }
        }
      }
    }
    return found;
  }
  
  /**
   * Two forms: a '[' spec directly, allowed only when the current cell lies inside a table and
   * meaning that table, or a table name with an optional '[' spec. m is the length of the spec
   * text and k whether a closing ']' follows it.
   */
  boolean parseTableRef(Book book, SupBook supBook)
  {
    boolean found = false;
    int k = 1;
    int i = this.input.m_nNext;
    int j = 0;
    int m = 0;
    Table table = null;
    short s1 = this.input.getNextWeightWithoutAdvance();
    Sheet sheet;
    String str;
    if (s1 == 91)
    {
      if (this.nameMaps.isContainCell(this.currentSheet, this.currentRow, this.currentCol))
      {
        table = this.nameMaps.getTable(this.currentSheet, this.currentRow, this.currentCol);
        this.input.advance();
        m = matchBrackets(this.input.m_nNext, this.input.m_nNext) - this.input.m_nNext;
      }
    }
    else
    {
      if ((s1 == 95) || (s1 == 92) || (this.weights.isLetter(s1))) {
        do
        {
          s1 = this.input.getWeightFromOffset(++j);
        } while (((this.weights.isLetterOrDigit(s1)) || (s1 == 95) || (s1 == 46) || (s1 == 92) || (s1 == 63) || (this.weights.isCombiningChar(s1))) && (j < 255));
      }
      if (j != 0)
      {
        str = new String(this.input.m_chars, this.input.m_nNext, j);
        sheet = this.currentSheet;
        if (book != null)
        {
          table = this.nameMaps.getTable(str);
          if (table != null)
          {
            this.input.skip(j);
            found = true;
            this.input.clipSpaces();
            if (this.input.getNextWeightWithoutAdvance() == 91) {
              this.input.advance();
              m = matchBrackets(this.input.m_nNext, this.input.m_nNext) - this.input.m_nNext;
            } else {
              // A bare table name has no bracket part, so nothing past the name is consumed.
              k = 0;
            }
          }
        }
      }
    }
    // A negative m means no closing ']' was found, and no table token is built.
    if ((m >= 0) && (table != null))
    {
      sheet = table.getWorksheet();
      str = new String(this.input.m_chars, this.input.m_nNext, m);
      GroupStringParser parser = this.context.m_group.getStringParser(str);
      // The spec text is converted to an area of the table, relative to the current row and
      // column.
      TArea tableArea = this.nameMaps.cvtNams33Range(table, parser, this.currentRow, this.currentCol);
      this.context.m_group.release(parser);
      this.area.set(tableArea.getRow1(), tableArea.getCol1(), tableArea.getRow2(), tableArea.getCol2());
      found = true;
      int n = sheet.getSheetNumber();
      this.tableRef = this.context.getBookExternSheet(this.currentBook, n, n, this.currentBook);
      
      this.tokenId = 6424;
      // m is measured from the current position, and k adds 1 to consume the closing ']' when a
      // bracket part was read.
      this.input.skip(m + k);
    }
    if (!found) {
      this.input.m_nNext = i;
    }
    return found;
  }
  
  // Locates the closing ']' starting from the given offsets, recursing into a nested '[' that comes first.
  int matchBrackets(int openStart, int closeStart)
  {
    int i = this.input.m_nNext;
    this.input.m_nNext = openStart;
    int j = this.input.findChar((short)91);
    int k = j + 1;
    this.input.m_nNext = closeStart;
    int m = this.input.findChar((short)93);
    int n = m + 1;
    if ((j > 0) && (j < m)) {
      m = matchBrackets(k, n);
    }
    this.input.m_nNext = i;
    return m;
  }
}
