/*
 * Parses, prints back and applies one section of a number format. parse cuts the section out of a
 * StringParser and rewrites the locale's separators to '.' and ','. tokenize then splits that text
 * into tokens, resolveMinutes turns m and mm into minutes where they sit next to hours or seconds,
 * and classify with countDigits sets type, parts, scale, percents and the fraction fields. format
 * walks the same tokens, branching by type into the General, date, text, fraction or number
 * writer, and applyPrecision rounds a value the way that writer shows it; only parse fills the
 * token state, so both assume a parsed section.
 */
package com.mirafen.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * One section of a number format, such as "#,##0.00" in "#,##0.00;[Red](#,##0.00)": its
 * condition, color and type, and the tokens it shows a value with.
 * <p>
 * type: 0 General, 1 number, 2 currency, 3 date, 4 time, 5 percent, 6 fraction, 7 scientific,
 * 8 text, 9 empty (no section). mode, the condition a number must meet, compares with value:
 * 0 =, 1 &gt;=, 2 &lt;=, 3 &lt;, 4 &lt;&gt;, 5 &gt;, 6 any value, 7 not given (ValueFormat
 * resolves it from the number of sections). color: 0 Black, 1 Blue, 2 Cyan, 3 Green, 4 Magenta,
 * 5 Red, 6 White, 7 Yellow, 8 [ColorN]; colorIndex is the palette index shown. parts[0] is the
 * integer part (comma: digit grouping), parts[1] the decimals, parts[2] the exponent.
 */
public class FormatSection {
    static final short GENERAL = 0, NUMBER = 1, CURRENCY = 2, DATE = 3, TIME = 4, PERCENT = 5,
            FRACTION = 6, SCIENTIFIC = 7, TEXT = 8, EMPTY = 9;
    /**
     * Condition modes; EQ to GT double as indexes into CONDITIONS, while ALWAYS and UNSET fall to
     * the default branch of accepts and take every number.
     */
    static final int EQ = 0, GE = 1, LE = 2, LT = 3, NE = 4, GT = 5, ALWAYS = 6, UNSET = 7;

    /**
     * A color name's position here is its color code, so [Red] gives color 5; bracket matches the
     * names ignoring case.
     */
    private static final String[] COLORS = {"Black", "Blue", "Cyan", "Green", "Magenta", "Red", "White", "Yellow"};
    /** The palette index of each named color: its [ColorN] less one. */
    private static final int[] COLOR_INDEXES = {0, 4, 7, 3, 6, 2, 1, 5};
    /**
     * The operator text of each mode from EQ to GT, indexed by the mode itself.
     */
    private static final String[] CONDITIONS = {"=", ">=", "<=", "<", "<>", ">"};

    /** The placeholders and digit counts of one part of a number. */
    public static class Part {
        /** Whether the digits are grouped by thousands. */
        public boolean comma;
        /** The number of digit placeholders (0, # and ?). */
        public int digits;

        void clear() {
            comma = false;
            digits = 0;
        }
    }

    /** One token of the section. */
    static final class Token {
        /**
         * Token kinds. A DATE token's text is its code: a lowercased run such as yyyy or dd, n1 or
         * n2 for minutes, f followed by the count of fractional-second digits, an elapsed unit
         * such as [h], or an AM/PM or A/P form; DENOM text holds the digits of a fixed
         * denominator, and EXP text the E or e as written.
         */
        static final int LIT = 0, DIGIT = 1, DECIMAL = 2, EXP = 3, SLASH = 4, PERCENT = 5, AT = 6, FILL = 7,
                SPACE = 8, GENERAL = 9, DATE = 10, DENOM = 11, COMMA = 12;
        final int kind;
        final String text;
        /**
         * The character the token came from, except for SPACE, FILL and EXP, where it is the
         * character after the marker; writers that have no other output for a token append this
         * character.
         */
        final char ch;

        Token(int kind, String text, char ch) {
            this.kind = kind;
            this.text = text;
            this.ch = ch;
        }

        boolean isDate(String code) {
            return kind == DATE && text.equals(code);
        }
    }

    /**
     * Until parse succeeds the section is EMPTY with an UNSET condition.
     */
    public short type = EMPTY;
    public int mode = UNSET;
    public double value;
    public boolean isDate, isTime, hasColor, parens;
    public int color, colorIndex;
    public Part[] parts = {new Part(), new Part(), new Part()};

    /** The section text with '.' and ',' as decimal and thousands separators. */
    private String text = "";
    /**
     * copy shares this array; parse always builds a fresh one before resolveMinutes edits it, so
     * re-parsing one section leaves its copies intact.
     */
    private Token[] tokens = new Token[0];
    /** Thousands by which the number is divided: the commas after the last integer digit. */
    private int scale;
    /**
     * The number of % signs; each multiplies the shown number by 100.
     */
    private int percents;
    /** The fixed denominator of a fraction, or 0. */
    private int denominator;
    /** The denominator placeholders of a fraction. */
    private int denominatorDigits;

    /**
     * Resets everything including the condition; parse calls clearTokens instead, so a condition
     * set earlier survives a section text that has none.
     */
    public void clear() {
        type = EMPTY;
        mode = UNSET;
        value = 0;
        clearTokens();
    }

    private void clearTokens() {
        isDate = isTime = hasColor = parens = false;
        color = colorIndex = 0;
        for (Part part : parts)
            part.clear();
        text = "";
        tokens = new Token[0];
        scale = percents = denominator = denominatorDigits = 0;
    }

    /**
     * Compares the canonical text instead of the tokens, since the tokens, parts and derived flags
     * all come from that text through parse.
     */
    public boolean sameAs(FormatSection other) {
        return type == other.type && mode == other.mode && value == other.value && text.equals(other.text)
                && color == other.color && colorIndex == other.colorIndex && hasColor == other.hasColor;
    }

    /**
     * parts are copied field by field so the two sections never share Part objects, while the
     * token array is shared.
     */
    public void copy(FormatSection src) {
        type = src.type;
        mode = src.mode;
        value = src.value;
        isDate = src.isDate;
        isTime = src.isTime;
        hasColor = src.hasColor;
        parens = src.parens;
        color = src.color;
        colorIndex = src.colorIndex;
        for (int i = 0; i < parts.length; i++) {
            parts[i].comma = src.parts[i].comma;
            parts[i].digits = src.parts[i].digits;
        }
        text = src.text;
        tokens = src.tokens;
        scale = src.scale;
        percents = src.percents;
        denominator = src.denominator;
        denominatorDigits = src.denominatorDigits;
    }

    /**
     * Counts the placeholders after the decimal point, so 0.00% gives 2; other types give 0 even
     * when their text has digits after a point.
     */
    public int getDecimalPlaces() {
        return type == NUMBER || type == CURRENCY || type == PERCENT || type == SCIENTIFIC ? parts[1].digits : 0;
    }

    /**
     * Whether the section's condition takes the number.
     */
    public boolean accepts(CellValue cv) {
        // Reads the number of cv whatever kind of value it holds. Under [<0], mode LT with value
        // 0, -3 is taken and 0 is not.
        double n = cv.m_nNumber;
        switch (mode) {
            case EQ: return n == value;
            case GE: return n >= value;
            case LE: return n <= value;
            case LT: return n < value;
            case NE: return n != value;
            case GT: return n > value;
            default: return true;
        }
    }

    // ---- parsing ----

    /**
     * Reads one section from the parser, up to the next section separator (which it leaves to the
     * caller) or the end. The condition is kept when the text gives none. False for a section
     * that is no valid format.
     */
    public boolean parse(CellGroup group, StringParser parser, LocaleInfo loc) {
        // The separator, decimal and thousands characters come from the group's symbols for loc.
        FormatSymbols syms = FormatSymbols.getFormatSymbols(group, loc);
        clearTokens();
        // Scanning starts at the parser's current position. A section that fails the quote and
        // bracket checks leaves the parser where it was; once the end is found, m_nNext moves onto
        // the separator even if tokenizing then fails.
        int start = parser.m_nNext, end = start;
        char[] chars = parser.m_chars;
        // find the end of the section: a separator outside quotes, brackets and escapes
        boolean quoted = false, bracket = false;
        for (; end < parser.m_nLength; end++) {
            char c = chars[end];
            if (quoted) {
                quoted = c != '"';
            } else if (bracket) {
                bracket = c != ']';
            } else if (c == '"') {
                quoted = true;
            } else if (c == '[') {
                bracket = true;
            } else if (c == '\\' || c == '_' || c == '*') {
                // An escape, space or fill marker takes the next character with it, so a separator
                // right after it, as in \;, stays inside the section.
                end++;
            } else if (c == syms.m_ctSeparator) {
                break;
            }
        }
        // An open quote or bracket at the end, or a marker that is the last character of the text
        // (end then passes m_nLength), makes the section invalid.
        if (quoted || bracket || end > parser.m_nLength)
            return false;
        parser.m_nNext = end;
        StringBuilder canonical = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = chars[i];
            // separators of the locale become the canonical ones outside quotes and escapes
            if (c == syms.m_ctDecimal && syms.m_ctDecimal != '.')
                c = '.';
            else if (c == syms.m_ctThousands && syms.m_ctThousands != ',')
                c = ',';
            canonical.append(c);
            // Escaped and quoted characters are copied as they are, so a separator character
            // inside quotes stays text. For a locale with '.' for thousands and ',' for decimals,
            // #.##0,00 becomes #,##0.00.
            if (chars[i] == '\\' || chars[i] == '_' || chars[i] == '*') {
                if (++i < end)
                    canonical.append(chars[i]);
            } else if (chars[i] == '"') {
                while (++i < end && chars[i] != '"')
                    canonical.append(chars[i]);
                // The closing quote is kept; i stays on it so the loop's own step moves past.
                if (i < end)
                    canonical.append('"');
            }
        }
        // text is stored in canonical form; unparse maps '.' and ',' back to a locale's
        // separators.
        text = canonical.toString();
        return tokenize(text);
    }

    /**
     * sawDigit makes '/' a fraction bar and E+ or E- an exponent only after a digit placeholder;
     * currency is set by a [$...] item or a currency symbol and makes an otherwise plain number a
     * CURRENCY section.
     */
    private boolean tokenize(String s) {
        ArrayList<Token> list = new ArrayList<>();
        boolean currency = false, sawDigit = false;
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            char lc = Character.toLowerCase(c);
            switch (c) {
                case '"': {
                    int close = s.indexOf('"', i + 1);
                    if (close < 0)
                        return false;
                    // The quoted run becomes one literal without its quotes.
                    list.add(new Token(Token.LIT, s.substring(i + 1, close), c));
                    i = close;
                    continue;
                }
                case '\\':
                    // parse never ends a section right after one of these markers, so the
                    // character taken with ++i is inside the text.
                    list.add(new Token(Token.LIT, String.valueOf(s.charAt(++i)), c));
                    continue;
                case '_':
                    // '_' leaves a blank as wide as the next character and '*' repeats the next
                    // character to fill, so both keep that character in ch.
                    list.add(new Token(Token.SPACE, null, s.charAt(++i)));
                    continue;
                case '*':
                    list.add(new Token(Token.FILL, null, s.charAt(++i)));
                    continue;
                case '[': {
                    // bracket reads the item between the brackets and may set the color or the
                    // condition; an unknown item or a missing closing bracket fails the section.
                    // Any item starting with $ marks a currency.
                    int close = s.indexOf(']', i);
                    if (close < 0 || !bracket(s.substring(i + 1, close), list))
                        return false;
                    if (s.charAt(i + 1) == '$')
                        currency = true;
                    i = close;
                    continue;
                }
                case '@':
                    list.add(new Token(Token.AT, null, c));
                    continue;
                // 0 pads with zeros, ? with blanks the width of a digit and # with nothing, as the
                // writers below show.
                case '0': case '#': case '?':
                    list.add(new Token(Token.DIGIT, null, c));
                    sawDigit = true;
                    continue;
                case '.': {
                    Token prev = lastDate(list);
                    // A point after a seconds code and before zeros is a fraction of a second:
                    // ss.00 gives the codes ss and f2, and the zeros are consumed here instead of
                    // becoming placeholders.
                    if (prev != null && prev.text.startsWith("s") && i + 1 < n && s.charAt(i + 1) == '0') {
                        int j = i + 1;
                        while (j < n && s.charAt(j) == '0')
                            j++;
                        list.add(new Token(Token.DATE, "f" + (j - i - 1), c));
                        i = j - 1;
                    } else {
                        list.add(new Token(Token.DECIMAL, null, c));
                    }
                    continue;
                }
                case ',':
                    // Whether a comma groups digits or scales the number is left to countDigits.
                    list.add(new Token(Token.COMMA, null, c));
                    continue;
                case '%':
                    list.add(new Token(Token.PERCENT, null, c));
                    percents++;
                    continue;
                case '/':
                    // After the bar, a run of digits not starting with 0 and not followed by a
                    // placeholder is a fixed denominator: # ?/8 gives DENOM 8 and # ?/10 gives 10,
                    // while in # ??/?? the question marks stay placeholders. Before any
                    // placeholder a slash is plain text, as in m/d/yy.
                    if (sawDigit) {
                        list.add(new Token(Token.SLASH, null, c));
                        int j = i + 1;
                        while (j < n && Character.isDigit(s.charAt(j)) && (j > i + 1 || s.charAt(j) != '0'))
                            j++;
                        if (j > i + 1 && (j == n || "0#?".indexOf(s.charAt(j)) < 0)) {
                            list.add(new Token(Token.DENOM, s.substring(i + 1, j), c));
                            i = j - 1;
                        }
                    } else {
                        list.add(new Token(Token.LIT, "/", c));
                    }
                    continue;
                default:
                    break;
            }
            // E+ or E- after a digit placeholder starts the exponent; the token keeps the letter's
            // case, with the sign in ch.
            if ((lc == 'e') && sawDigit && i + 1 < n && (s.charAt(i + 1) == '+' || s.charAt(i + 1) == '-')) {
                list.add(new Token(Token.EXP, String.valueOf(c), s.charAt(++i)));
                continue;
            }
            // General is matched ignoring case; the index skips six characters and the loop step
            // the seventh.
            if (s.regionMatches(true, i, "General", 0, 7)) {
                list.add(new Token(Token.GENERAL, null, c));
                i += 6;
                continue;
            }
            if (s.regionMatches(true, i, "AM/PM", 0, 5)) {
                // The case of the first letter decides whether AM/PM or am/pm is written.
                list.add(new Token(Token.DATE, Character.isLowerCase(c) ? "am/pm" : "AM/PM", c));
                i += 4;
                continue;
            }
            if (s.regionMatches(true, i, "A/P", 0, 3)) {
                list.add(new Token(Token.DATE, Character.isLowerCase(c) ? "a/p" : "A/P", c));
                i += 2;
                continue;
            }
            // A run of one date letter, in any case, becomes one lowercased code: YYYY gives yyyy,
            // and hh:mm gives hh, a literal colon and mm. Such letters are therefore never plain
            // text unless quoted or escaped.
            if ("ymdhs".indexOf(lc) >= 0) {
                int j = i;
                while (j < n && Character.toLowerCase(s.charAt(j)) == lc)
                    j++;
                list.add(new Token(Token.DATE, String.valueOf(lc).repeat(j - i), c));
                i = j - 1;
                continue;
            }
            // '(' only sets parens here; it is still written as a literal.
            if (c == '(')
                parens = true;
            if (c == '$' || Character.getType(c) == Character.CURRENCY_SYMBOL)
                currency = true;
            list.add(new Token(Token.LIT, String.valueOf(c), c));
        }
        // Minutes are resolved before classify, which counts the n codes as time parts rather than
        // as months.
        tokens = list.toArray(new Token[0]);
        resolveMinutes();
        return classify(currency);
    }

    /**
     * The last DATE token read so far, even with other tokens after it.
     */
    private static Token lastDate(ArrayList<Token> list) {
        for (int i = list.size() - 1; i >= 0; i--)
            if (list.get(i).kind == Token.DATE)
                return list.get(i);
        return null;
    }

    /**
     * Reads a bracketed item: a color, a condition, a currency and locale, or an elapsed time.
     */
    private boolean bracket(String item, ArrayList<Token> list) {
        // A color name: [Red] sets color 5 and palette index 2, the same index as [Color3].
        for (int k = 0; k < COLORS.length; k++) {
            if (COLORS[k].equalsIgnoreCase(item)) {
                hasColor = true;
                color = k;
                colorIndex = COLOR_INDEXES[k];
                return true;
            }
        }
        // [ColorN] needs a whole N from 1 to 56; any other text after Color fails the section.
        if (item.regionMatches(true, 0, "Color", 0, 5)) {
            try {
                int index = Integer.parseInt(item.substring(5).trim());
                if (index < 1 || index > 56)
                    return false;
                hasColor = true;
                color = 8;
                colorIndex = index - 1;
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        // the two-character operators first, so that ">=" is not read as ">"
        for (int op : new int[] {GE, LE, NE, LT, GT, EQ}) {
            // [>=100] gives mode GE and value 100, and [<>0] gives NE because NE is tried before
            // LT. The number is in parse's canonical form, so it is read with a point.
            if (item.startsWith(CONDITIONS[op])) {
                try {
                    value = Double.parseDouble(item.substring(CONDITIONS[op].length()).trim());
                } catch (NumberFormatException e) {
                    return false;
                }
                mode = op;
                return true;
            }
        }
        // [$...] puts the text between $ and the first dash into the output as a literal; an item
        // with nothing before the dash adds no token.
        if (item.startsWith("$")) {
            int dash = item.indexOf('-');
            String symbol = item.substring(1, dash < 0 ? item.length() : dash);
            if (!symbol.isEmpty())
                list.add(new Token(Token.LIT, symbol, '$'));
            return true;
        }
        String lower = item.toLowerCase();
        // [h], [mm], [ss] and longer runs show elapsed time; any other item fails the section.
        if (lower.matches("h+|m+|s+")) {
            list.add(new Token(Token.DATE, "[" + lower + "]", '['));
            return true;
        }
        return false;
    }

    /**
     * m and mm are minutes right after hours or right before seconds, months elsewhere.
     */
    private void resolveMinutes() {
        // prev is the previous DATE token after any change made to it, so a code is judged by its
        // resolved neighbour.
        Token prev = null;
        for (int i = 0; i < tokens.length; i++) {
            Token t = tokens[i];
            if (t.kind != Token.DATE)
                continue;
            if (t.text.equals("m") || t.text.equals("mm")) {
                Token next = null;
                for (int j = i + 1; j < tokens.length && next == null; j++)
                    if (tokens[j].kind == Token.DATE)
                        next = tokens[j];
                // Only neighbouring date codes count, whatever literals lie between: h:mm, mm:ss
                // and [h]:mm all give n2, but mm/dd/yy keeps mm as the month. mmm and longer never
                // become minutes.
                boolean minutes = prev != null && prev.text.matches("h+|\\[h+\\]")
                        || next != null && next.text.matches("s+|\\[s+\\]");
                if (minutes)
                    tokens[i] = new Token(Token.DATE, "n" + t.text.length(), t.ch);
            }
            prev = tokens[i];
        }
    }

    /**
     * Date codes outrank all else, then General, @, an empty token list, the exponent, the
     * fraction bar, % and a currency; anything left is NUMBER. For [h]:mm:ss none of the codes is
     * y, m or d, so the section is TIME with isTime set, while m/d/yy h:mm is DATE with isTime
     * clear.
     */
    private boolean classify(boolean currency) {
        boolean general = false, at = false, exp = false, slash = false, dateParts = false, timeParts = false;
        for (Token t : tokens) {
            switch (t.kind) {
                case Token.GENERAL: general = true; break;
                case Token.AT: at = true; break;
                case Token.EXP: exp = true; break;
                case Token.SLASH: slash = true; break;
                case Token.DATE:
                    if (t.text.matches("y+|m+|d+"))
                        dateParts = true;
                    else
                        timeParts = true;
                    break;
                default: break;
            }
        }
        isDate = dateParts;
        isTime = timeParts && !dateParts;
        if (dateParts || timeParts)
            type = dateParts ? DATE : TIME;
        else if (general)
            type = GENERAL;
        else if (at)
            type = TEXT;
        else if (tokens.length == 0)
            type = EMPTY;
        else if (exp)
            type = SCIENTIFIC;
        else if (slash)
            type = FRACTION;
        else if (percents > 0)
            type = PERCENT;
        else if (currency)
            type = CURRENCY;
        else
            type = NUMBER;
        // @ outside a text section, or General outside a General section, is invalid: General @ is
        // classified GENERAL and fails because of the @.
        if ((at && type != TEXT) || (general && type != GENERAL))
            return false;
        // Digit counts are read only for a valid section.
        countDigits();
        return true;
    }

    /**
     * Counts the placeholders of each part and reads the grouping and the thousands scaling.
     */
    private void countDigits() {
        // A comma between integer placeholders turns grouping on; commas after the last
        // placeholder before the point, the exponent or the end each divide by 1000. In #,##0, the
        // first comma groups and the trailing one scales, so 1234567 shows as 1,235.
        int part = 0;
        boolean digitBefore = false;
        int pendingCommas = 0;
        for (Token t : tokens) {
            switch (t.kind) {
                case Token.DIGIT:
                    if (part == 0 && pendingCommas > 0 && digitBefore)
                        parts[0].comma = true;
                    pendingCommas = 0;
                    // In a fraction nothing moves the part on, so parts[0].digits counts every
                    // placeholder: three for # ?/?.
                    parts[part].digits++;
                    digitBefore = true;
                    break;
                case Token.COMMA:
                    // Commas before any placeholder are ignored.
                    if (digitBefore)
                        pendingCommas++;
                    break;
                case Token.DECIMAL:
                    if (part == 0)
                        scale += pendingCommas;
                    pendingCommas = 0;
                    part = 1;
                    break;
                case Token.EXP:
                    if (part == 0)
                        scale += pendingCommas;
                    pendingCommas = 0;
                    part = 2;
                    break;
                case Token.SLASH:
                    pendingCommas = 0;
                    break;
                default:
                    break;
            }
        }
        // Trailing commas also scale after decimal placeholders, as in 0.0, but not after exponent
        // digits.
        if (part < 2)
            scale += pendingCommas;
        // A fixed denominator is read from its DENOM text, and the placeholders after the bar are
        // counted, so # ??/?? allows denominators up to 99.
        boolean afterSlash = false;
        for (Token t : tokens) {
            if (t.kind == Token.DENOM)
                denominator = Integer.parseInt(t.text);
            else if (t.kind == Token.SLASH)
                afterSlash = true;
            else if (t.kind == Token.DIGIT && afterSlash)
                denominatorDigits++;
        }
    }

    // ---- writing the format back ----

    /**
     * Writes the section text, conditions and colors included, with the separators of loc.
     */
    public void unparse(CellGroup group, CharBuffer result, LocaleInfo loc) {
        // Quoted runs and escaped characters are copied unchanged; everything else has '.' and ','
        // turned into loc's separators, brackets included, mirroring what parse did on the way in.
        FormatSymbols syms = FormatSymbols.getFormatSymbols(group, loc);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                int close = text.indexOf('"', i + 1);
                result.append(text, i, close + 1);
                i = close;
            } else if (c == '\\' || c == '_' || c == '*') {
                result.append(c);
                result.append(text.charAt(++i));
            } else {
                result.append(c == '.' ? syms.m_ctDecimal : c == ',' ? syms.m_ctThousands : c);
            }
        }
    }

    // ---- formatting ----

    /**
     * Writes cv as this section shows it into ct; false when the value cannot be shown, such as
     * a date outside the calendar.
     */
    public boolean format(CellGroup group, CellValue cv, ValueFormat vf, FormatOutput ct) {
        // The color is set before any branch, so it applies to text, dates and numbers alike, and
        // it stays set even when the section then fails.
        if (hasColor) {
            ct.m_bIsColorIndex = true;
            ct.m_iColor = colorIndex;
        }
        char decimal = '.', thousands = ',';
        // Without a group or its locale info, the separators default to '.' and ','.
        LocaleInfo info = group != null ? group.getBasicLocaleInfo() : null;
        if (info != null) {
            decimal = info.m_ctDecimalSeparator.m_ch;
            thousands = info.m_ctThousandsSeparator.m_ch;
        }
        // Text and other non-numbers go to formatText whatever the type.
        if (!cv.isNumber())
            return formatText(group, cv, ct);
        double number = cv.m_nNumber;
        // Under [<0] the sign is left to the section's own text: [<0](0) shows -5 as (5).
        // Otherwise the number and fraction writers add the sign and work on the absolute value,
        // while General and dates get the signed number.
        boolean minus = number < 0 && !(mode == LT && value == 0);
        double v = Math.abs(number);
        switch (type) {
            case GENERAL:
                return formatGeneral(number, ct, decimal);
            case DATE:
            case TIME:
                return formatDate(group, number, ct);
            case TEXT:
                return formatText(group, cv, ct);
            case EMPTY:
                // An empty section shows nothing for a number.
                return true;
            case FRACTION:
                return formatFraction(v, minus, ct, decimal, thousands);
            default:
                return formatNumber(v, minus, ct, decimal, thousands);
        }
    }

    private boolean formatText(CellGroup group, CellValue cv, FormatOutput ct) {
        // A General section shows the value's own text, and a section without tokens shows
        // nothing.
        if (type == GENERAL || type == EMPTY && tokens.length == 0) {
            if (type == GENERAL)
                cv.getText(ct, group);
            return true;
        }
        CharBuffer valueText = new CharBuffer();
        cv.getText(valueText, group);
        // Each @ takes the value's text; tokens with no fixed output, such as placeholders, write
        // their own character.
        for (Token t : tokens) {
            if (t.kind == Token.AT)
                ct.append(valueText);
            else if (!literal(t, ct))
                ct.append(t.ch);
        }
        return true;
    }

    /**
     * Writes a token that shows the same for every value; false for the number tokens.
     */
    private boolean literal(Token t, FormatOutput ct) {
        // Shared by every writer for tokens whose output does not depend on the value.
        switch (t.kind) {
            case Token.LIT:
                ct.append(t.text);
                return true;
            case Token.SPACE:
                // The blank is recorded at the current length, and its character gives its width.
                ct.addSpaceChar(t.ch, ct.m_nLength);
                return true;
            case Token.FILL:
                // A fill character already set in ct is kept, with the position it fills from.
                if (ct.m_cFillChar == 0) {
                    ct.m_cFillChar = t.ch;
                    ct.m_nFillPos = ct.m_nLength;
                }
                return true;
            case Token.PERCENT:
                // The multiplication by 100 is done in formatNumber; this only writes the percent
                // sign.
                ct.append('%');
                return true;
            default:
                return false;
        }
    }

    /**
     * Only the first General token writes the number, with precision 11, and records its value and
     * its start and end in ct; further General tokens write nothing, and other tokens go through
     * literal.
     */
    private boolean formatGeneral(double number, FormatOutput ct, char decimal) {
        boolean done = false;
        for (Token t : tokens) {
            if (t.kind == Token.GENERAL && !done) {
                done = true;
                ct.m_bIsGeneral = true;
                ct.m_nGeneralValue = number;
                ct.m_nGeneralPrecision = 11;
                ct.m_nGeneralStart = ct.m_nLength;
                new DoubleTextFormatter().appendDoubleToBuf(number, 11, ct, new CharacterInfo(decimal));
                ct.m_nGeneralEnd = ct.m_nLength;
            } else {
                literal(t, ct);
            }
        }
        return true;
    }

    /**
     * The decimal digits of v rounded to places decimals, without exponent.
     */
    private static BigDecimal round(double v, int places) {
        // Going through Double.toString rounds the shortest decimal form of v: 2.675 becomes 2.68
        // with HALF_UP, where new BigDecimal(2.675) holds 2.67499... and would give 2.67.
        return new BigDecimal(Double.toString(v)).setScale(places, RoundingMode.HALF_UP);
    }

    private boolean formatNumber(double v, boolean minus, FormatOutput ct, char decimal, char thousands) {
        // 0.0% turns 0.125 into 12.5; each scaling comma divides by 1000.
        v = v * Math.pow(100, percents) / Math.pow(1000, scale);
        int exponent = 0;
        if (type == SCIENTIFIC && v != 0) {
            int intDigits = Math.max(parts[0].digits, 1);
            exponent = (int) Math.floor(Math.log10(v));
            // several integer placeholders starting with # keep the exponent a multiple of their
            // count, as in ##0.0E+0
            boolean engineering = parts[0].digits > 1 && firstDigitIs('#');
            // For 0.00E+00 and 12345 the exponent is 4 and the mantissa 1.2345. The engineering
            // form rounds the exponent down to a multiple of the placeholder count: ##0.0E+0 gives
            // exponent 3 and 12.345, written 12.3E+3.
            exponent = engineering ? Math.floorDiv(exponent, intDigits) * intDigits : exponent - (intDigits - 1);
            v = v / Math.pow(10, exponent);
            // rounding may carry into one more integer digit
            if (round(v, parts[1].digits).doubleValue() >= Math.pow(10, intDigits)) {
                // 9.996 under 0.00E+00 rounds to 10.00, so it is redone as 0.9996 times ten to the
                // 1, written 1.00E+01.
                exponent += engineering ? intDigits : 1;
                v /= engineering ? Math.pow(10, intDigits) : 10;
            }
        }
        BigDecimal rounded = round(v, parts[1].digits);
        String plain = rounded.toPlainString();
        int dot = plain.indexOf('.');
        String intText = dot < 0 ? plain : plain.substring(0, dot);
        String fracText = dot < 0 ? "" : plain.substring(dot + 1);
        // A zero integer part is dropped so the placeholders decide: 0.5 shows as 0.50 under 0.00
        // but as .50 under #.00.
        if (intText.equals("0"))
            intText = "";
        // The sign is tested on the rounded value, so -0.001 under 0.00 shows 0.00 without a
        // minus.
        if (minus && rounded.signum() != 0)
            ct.append('-');
        int intIndex = 0, fracIndex = 0, expIndex = 0;
        int intPlaceholders = parts[0].digits;
        String expText = Integer.toString(Math.abs(exponent));
        int expPad = parts[2].digits;
        int part = 0;
        for (Token t : tokens) {
            switch (t.kind) {
                case Token.DIGIT:
                    if (part == 0) {
                        writeIntegerDigit(t.ch, intIndex++, intPlaceholders, intText, ct, thousands);
                    } else if (part == 1) {
                        writeFractionDigit(t.ch, fracIndex++, fracText, ct);
                    } else {
                        int k = expIndex++;
                        // Exponent digits beyond the placeholders go before the first one, and
                        // missing ones are padded: exponent 3 under E+00 gives 03.
                        int lead = expText.length() - expPad;
                        if (k == 0 && lead > 0)
                            ct.append(expText, 0, lead);
                        int idx = k + lead;
                        if (idx >= 0)
                            ct.append(expText.charAt(idx));
                        else if (t.ch == '0')
                            ct.append('0');
                        else if (t.ch == '?')
                            ct.addSpaceChar('0', ct.m_nLength);
                    }
                    break;
                case Token.DECIMAL:
                    // With no integer placeholders, as in .00, the integer digits are still
                    // written before the point: 3.5 gives 3.50.
                    if (part == 0 && intPlaceholders == 0 && !intText.isEmpty())
                        ct.append(intText);
                    ct.append(decimal);
                    part = 1;
                    break;
                case Token.EXP:
                    if (part == 0 && intPlaceholders == 0 && !intText.isEmpty())
                        ct.append(intText);
                    ct.append(t.text);
                    // A negative exponent always shows its minus, and a positive one shows a plus
                    // only under E+.
                    if (exponent < 0)
                        ct.append('-');
                    else if (t.ch == '+')
                        ct.append('+');
                    part = 2;
                    break;
                case Token.COMMA:
                    // Commas write nothing here: grouping comes from writeGrouped, and scaling was
                    // done above.
                    break;
                default:
                    literal(t, ct);
                    break;
            }
        }
        return true;
    }

    /**
     * Tells the engineering form ##0.0E+0 from 000.0E+0, which keeps the plain exponent.
     */
    private boolean firstDigitIs(char c) {
        for (Token t : tokens)
            if (t.kind == Token.DIGIT)
                return t.ch == c;
        return false;
    }

    /**
     * Writes the integer digits that fall on placeholder k of count: the first placeholder takes
     * any digits beyond the placeholders, missing digits are padded as the placeholder says.
     */
    private void writeIntegerDigit(char placeholder, int k, int count, String digits, FormatOutput ct, char thousands) {
        // Under #,##0 and 1234567 there are four placeholders for seven digits, so the first
        // placeholder writes 1, 2 and 3 ahead of its own 4, and writeGrouped adds the separators,
        // giving 1,234,567.
        int lead = digits.length() - count;
        if (k == 0 && lead > 0) {
            for (int i = 0; i < lead; i++)
                writeGrouped(digits, i, ct, thousands);
        }
        int idx = k + lead;
        if (idx >= 0) {
            writeGrouped(digits, idx, ct, thousands);
        } else if (placeholder == '0') {
            ct.append('0');
            if (parts[0].comma && (count - 1 - k) % 3 == 0 && count - 1 - k > 0)
                ct.append(thousands);
        } else if (placeholder == '?') {
            // '?' keeps a blank as wide as a digit; '#' writes nothing.
            ct.addSpaceChar('0', ct.m_nLength);
        }
    }

    private void writeGrouped(String digits, int idx, FormatOutput ct, char thousands) {
        ct.append(digits.charAt(idx));
        // fromRight counts the digits still to come, so a separator follows every third one from
        // the right but never the last.
        int fromRight = digits.length() - 1 - idx;
        if (parts[0].comma && fromRight > 0 && fromRight % 3 == 0)
            ct.append(thousands);
    }

    private void writeFractionDigit(char placeholder, int k, String digits, FormatOutput ct) {
        // From formatNumber fracText has exactly one digit per placeholder. A zero is dropped
        // under # or blanked under ? only when every digit after it is zero too: 1.05 under 0.##
        // keeps its inner 0, while 1.5 under 0.0# shows 1.5.
        char d = k < digits.length() ? digits.charAt(k) : '0';
        boolean restZero = true;
        for (int i = k; i < digits.length(); i++)
            restZero &= digits.charAt(i) == '0';
        if (d != '0' || placeholder == '0' || !restZero)
            ct.append(d);
        else if (placeholder == '?')
            ct.addSpaceChar('0', ct.m_nLength);
    }

    private boolean formatFraction(double v, boolean minus, FormatOutput ct, char decimal, char thousands) {
        // the placeholders before the numerator's run belong to the whole number
        int slash = -1;
        // type FRACTION requires a SLASH token, so slash is found; numStart walks back over the
        // numerator's placeholders and commas and stops at the literal space of # ?/?.
        for (int i = 0; i < tokens.length && slash < 0; i++)
            if (tokens[i].kind == Token.SLASH)
                slash = i;
        int numStart = slash;
        while (numStart > 0 && (tokens[numStart - 1].kind == Token.DIGIT || tokens[numStart - 1].kind == Token.COMMA))
            numStart--;
        int wholeDigits = 0, denomDigits = denominatorDigits;
        for (int i = 0; i < numStart; i++)
            if (tokens[i].kind == Token.DIGIT)
                wholeDigits++;
        // Without whole-number placeholders the numerator takes the whole value: 2.4 under ?/?
        // gives 12/5, and under # ?/? gives 2 2/5.
        long whole = wholeDigits > 0 ? (long) Math.floor(v) : 0;
        double rest = v - whole;
        // A fixed denominator rounds the numerator to it, 2.4 under # ?/8 giving 2 3/8; otherwise
        // the limit is all nines in the denominator's placeholder count, 9 for one and 99 for two.
        long[] f = denominator > 0 ? new long[] {Math.round(rest * denominator), denominator}
                : bestFraction(rest, (long) Math.pow(10, Math.max(denomDigits, 1)) - 1);
        // A numerator rounded up to the denominator carries into the whole number: 2.99 under #
        // ?/8 gives 8/8 and then 3.
        if (f[0] == f[1] && wholeDigits > 0) {
            whole++;
            f[0] = 0;
        }
        // No minus is written when everything shown is zero.
        if (minus && (whole != 0 || f[0] != 0))
            ct.append('-');
        String wholeText = whole == 0 ? "" : Long.toString(whole);
        String numText = Long.toString(f[0]), denText = Long.toString(f[1]);
        // With a whole part and a zero numerator, only the whole number shows and the fraction
        // becomes blanks of the same width, so 0 shows as 0 and 3 stays aligned with 2 3/8.
        boolean hideFraction = f[0] == 0 && wholeDigits > 0;
        if (wholeDigits > 0 && wholeText.isEmpty() && f[0] == 0)
            wholeText = "0";
        int wholeIndex = 0, numIndex = 0, denIndex = 0;
        for (int i = 0; i < tokens.length; i++) {
            Token t = tokens[i];
            if (i < numStart) {
                if (t.kind == Token.DIGIT)
                    writeIntegerDigit(t.ch, wholeIndex++, wholeDigits, wholeText, ct, thousands);
                else if (t.kind != Token.COMMA)
                    literal(t, ct);
            } else if (i < slash) {
                if (t.kind == Token.DIGIT) {
                    // Numerator placeholders treat # like ?, so a short numerator is padded with
                    // blanks.
                    int count = slash - numStart;
                    if (hideFraction)
                        ct.addSpaceChar('0', ct.m_nLength);
                    else
                        writeIntegerDigit(t.ch == '#' ? '?' : t.ch, numIndex++, count, numText, ct, thousands);
                }
            } else if (i == slash) {
                if (hideFraction)
                    ct.addSpaceChar('/', ct.m_nLength);
                else
                    ct.append('/');
            } else if (t.kind == Token.DIGIT) {
                // Under # ??/?? the fraction 2/5 writes 5 at the first denominator placeholder and
                // a blank at the second.
                if (hideFraction) {
                    ct.addSpaceChar('0', ct.m_nLength);
                } else {
                    // the denominator is written left-aligned, padded after
                    if (denIndex == 0)
                        ct.append(denText);
                    else if (denIndex >= denText.length())
                        ct.addSpaceChar('0', ct.m_nLength);
                    denIndex++;
                }
            } else if (t.kind == Token.DENOM) {
                // A fixed denominator is written as its text, or blanked digit by digit when the
                // fraction is hidden.
                if (hideFraction)
                    for (int k = 0; k < t.text.length(); k++)
                        ct.addSpaceChar('0', ct.m_nLength);
                else
                    ct.append(t.text);
            } else {
                literal(t, ct);
            }
        }
        return true;
    }

    /**
     * The fraction nearest to x (0 &lt;= x &lt; 1 or more) with a denominator of at most
     * maxDenominator, found through the continued fraction of x.
     */
    static long[] bestFraction(double x, long maxDenominator) {
        // p and q hold the last two convergents of the continued fraction. The loop stops when the
        // next denominator is over the limit, when p1/q1 matches x within 1e-12, or when the
        // remainder is near zero, which keeps 1/(r - a) from being taken on it.
        long p0 = 0, q0 = 1, p1 = 1, q1 = 0;
        double r = x;
        for (int i = 0; i < 64; i++) {
            long a = (long) Math.floor(r);
            long p2 = a * p1 + p0, q2 = a * q1 + q0;
            if (q2 > maxDenominator)
                break;
            p0 = p1; q0 = q1; p1 = p2; q1 = q2;
            if (Math.abs(x - (double) p1 / q1) < 1e-12 || r - a < 1e-12)
                break;
            r = 1 / (r - a);
        }
        // q1 is still 0 only if even denominator 1 is over the limit; x is then rounded to a whole
        // number.
        if (q1 == 0)
            return new long[] {Math.round(x), 1};
        // the semiconvergent with the largest allowed denominator may lie closer
        long k = (maxDenominator - q0) / q1;
        long ps = k * p1 + p0, qs = k * q1 + q0;
        if (k > 0 && Math.abs(x - (double) ps / qs) < Math.abs(x - (double) p1 / q1))
            return new long[] {ps, qs};
        // bestFraction(0.3, 9) returns 2/7, about 0.2857, which is nearer to 0.3 than 1/3; 3/10
        // would pass the limit.
        return new long[] {p1, q1};
    }

    private boolean formatDate(CellGroup group, double number, FormatOutput ct) {
        // Negative numbers and numbers outside DateTimeParts' valid range cannot be shown as
        // dates.
        if (number < 0 || !DateTimeParts.isValidDate(number))
            return false;
        // The most fractional-second digits of any f code sets the rounding, and any AM/PM or A/P
        // code switches hours to the 12-hour clock.
        int fractionDigits = 0;
        boolean ampm = false;
        for (Token t : tokens) {
            if (t.kind == Token.DATE && t.text.startsWith("f"))
                fractionDigits = Math.max(fractionDigits, Integer.parseInt(t.text.substring(1)));
            if (t.kind == Token.DATE && t.text.indexOf('/') > 0)
                ampm = true;
        }
        // rounded to the shown part of a second
        double unit = Math.pow(10, fractionDigits);
        // Rounding to the shown unit first means 0.99999999 under h:mm:ss shows 0:00:00 of the
        // next day, not 23:59:59, and every part comes from the same rounded seconds.
        double totalSeconds = Math.round(number * 86400 * unit) / unit;
        long wholeSeconds = (long) Math.floor(totalSeconds);
        double secondFraction = totalSeconds - wholeSeconds;
        DateTimeParts parts = new DateTimeParts(wholeSeconds / 86400.0);
        Locale locale = group != null ? LocaleUtils.toLocale(group.getFormatLocale()) : Locale.US;
        DateFormatSymbols names = DateFormatSymbols.getInstance(locale);
        // day indexes the DateFormatSymbols weekdays, where 1 is Sunday: day 0 gives 7, Saturday,
        // and day 1 gives Sunday.
        long day = wholeSeconds / 86400;
        for (Token t : tokens) {
            if (t.kind != Token.DATE) {
                if (!literal(t, ct))
                    ct.append(t.ch);
                continue;
            }
            String code = t.text;
            switch (code) {
                case "y": case "yy":
                    // yy writes the last two digits of the year unless the output asks for four
                    // digits in every year.
                    if (ct.m_bAllYearsYYYY)
                        ct.append(pad(parts.m_nYear, 4));
                    else
                        ct.append(pad(parts.m_nYear % 100, 2));
                    break;
                case "m": ct.append(Integer.toString(parts.m_nMonth)); break;
                case "mm": ct.append(pad(parts.m_nMonth, 2)); break;
                case "mmm": ct.append(names.getShortMonths()[parts.m_nMonth - 1]); break;
                // mmmmm writes the first letter of the month name.
                case "mmmmm": ct.append(names.getMonths()[parts.m_nMonth - 1].substring(0, 1)); break;
                case "d": ct.append(Integer.toString(parts.m_nDay)); break;
                case "dd": ct.append(pad(parts.m_nDay, 2)); break;
                case "ddd": ct.append(names.getShortWeekdays()[(int) ((day + 6) % 7) + 1]); break;
                // hour gives 1 to 12 when the section has AM/PM or A/P, and 0 to 23 otherwise.
                case "h": ct.append(Integer.toString(hour(parts.m_nHour, ampm))); break;
                case "hh": ct.append(pad(hour(parts.m_nHour, ampm), 2)); break;
                case "n1": ct.append(Integer.toString(parts.m_nMinute)); break;
                case "n2": ct.append(pad(parts.m_nMinute, 2)); break;
                case "s": ct.append(Integer.toString(parts.m_nSecond)); break;
                case "ss": ct.append(pad(parts.m_nSecond, 2)); break;
                case "AM/PM": ct.append(parts.m_nHour < 12 ? "AM" : "PM"); break;
                case "am/pm": ct.append(parts.m_nHour < 12 ? "am" : "pm"); break;
                case "A/P": ct.append(parts.m_nHour < 12 ? 'A' : 'P'); break;
                case "a/p": ct.append(parts.m_nHour < 12 ? 'a' : 'p'); break;
                default:
                    // Longer runs: three or more y give four digits, four or more m the full month
                    // name, four or more d the full weekday name, and three or more h or s two
                    // digits.
                    if (code.startsWith("y")) {
                        ct.append(pad(parts.m_nYear, 4));
                    } else if (code.startsWith("mmmm")) {
                        ct.append(names.getMonths()[parts.m_nMonth - 1]);
                    } else if (code.startsWith("d")) {
                        ct.append(names.getWeekdays()[(int) ((day + 6) % 7) + 1]);
                    } else if (code.startsWith("h") || code.startsWith("s")) {
                        ct.append(pad(code.startsWith("h") ? hour(parts.m_nHour, ampm) : parts.m_nSecond, 2));
                    } else if (code.startsWith("f")) {
                        // An f code writes the group's decimal separator and then the fraction
                        // already rounded to its digits: f2 on 12.345 seconds writes 35 after the
                        // separator.
                        int digits = Integer.parseInt(code.substring(1));
                        ct.append(decimalSeparator(group));
                        ct.append(pad(Math.round(secondFraction * Math.pow(10, digits)), digits));
                    } else if (code.startsWith("[")) {
                        char unitChar = code.charAt(1);
                        // Elapsed codes count whole units since day 0, so [h] on 1.5 days writes
                        // 36, padded to the letter count (2 for [hh]).
                        long total = unitChar == 'h' ? wholeSeconds / 3600 : unitChar == 'm' ? wholeSeconds / 60 : wholeSeconds;
                        ct.append(pad(total, code.length() - 2));
                    } else {
                        return false;
                    }
                    break;
            }
        }
        return true;
    }

    private static char decimalSeparator(CellGroup group) {
        LocaleInfo info = group != null ? group.getBasicLocaleInfo() : null;
        return info != null ? info.m_ctDecimalSeparator.m_ch : '.';
    }

    /**
     * On the 12-hour clock both 0 and 12 become 12, and 13 becomes 1.
     */
    private static int hour(int hour, boolean ampm) {
        if (!ampm)
            return hour;
        int h = hour % 12;
        return h == 0 ? 12 : h;
    }

    /**
     * Numbers wider than width are kept whole, not cut.
     */
    private static String pad(long number, int width) {
        String s = Long.toString(number);
        return s.length() >= width ? s : "0".repeat(width - s.length()) + s;
    }

    // ---- precision as displayed ----

    /**
     * Rounds the number of cv to what this section shows of it.
     */
    public void applyPrecision(CellGroup group, CellValue cv) {
        // Mirrors the writers' rounding for the numeric types and leaves General, text, date and
        // time values unchanged.
        double v = cv.m_nNumber;
        switch (type) {
            case NUMBER:
            case CURRENCY:
            case PERCENT: {
                // 0.0% on 0.12345 shows 12.3, so the value becomes 0.123.
                double factor = Math.pow(100, percents) / Math.pow(1000, scale);
                double shown = round(v * factor, parts[1].digits).doubleValue();
                cv.m_nNumber = shown / factor;
                break;
            }
            case SCIENTIFIC: {
                if (v == 0)
                    break;
                int intDigits = Math.max(parts[0].digits, 1);
                int exponent = (int) Math.floor(Math.log10(Math.abs(v)));
                // The same exponent choice as formatNumber, taken on the magnitude of v; dividing
                // v itself keeps its sign.
                exponent = parts[0].digits > 1 && firstDigitIs('#') ? Math.floorDiv(exponent, intDigits) * intDigits
                        : exponent - (intDigits - 1);
                double scaleBy = Math.pow(10, exponent);
                cv.m_nNumber = round(v / scaleBy, parts[1].digits).doubleValue() * scaleBy;
                break;
            }
            case FRACTION: {
                double whole = Math.floor(Math.abs(v));
                // A fraction is rebuilt from the whole part and the chosen fraction with v's sign:
                // 2.4 under # ?/8 becomes 2.375.
                long[] f = denominator > 0 ? new long[] {Math.round((Math.abs(v) - whole) * denominator), denominator}
                        : bestFraction(Math.abs(v) - whole, (long) Math.pow(10, Math.max(denominatorDigits, 1)) - 1);
                cv.m_nNumber = Math.signum(v) * (whole + (double) f[0] / f[1]);
                break;
            }
            default:
                break;
        }
    }
}
