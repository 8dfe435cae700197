/*
 * Turns BIFF8 formula token bytes into formula text and back. decode walks the tokens in order and
 * keeps a stack of text pieces. Each operand token pushes its text, and each operator or function
 * pops its operands and pushes the joined text, so exactly one piece must be left at the end.
 * encode runs a recursive descent Encoder over the text, from comparisons down to single operands,
 * and each level writes its operator token after its operands, giving the reverse Polish order
 * that decode reads back. Both give null rather than throw when the input can't be handled.
 */
package com.mirafen.ss;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/**
 * The tokens of a BIFF8 cell formula and the formula text: constants, cell and area references of
 * the own sheet and of other sheets of the book, defined names, the operators, and the common
 * worksheet functions. decode and encode give null for what lies outside that, and the cell keeps
 * its value alone. A reference to another sheet gives its EXTERNSHEET index, which the book's
 * writer makes the sheet's index; a name gives its 1-based place among the book's NAME records.
 */
final class BiffFormula
{
    /**
     * Indexed by token value: tokens 0x03 to 0x0E are the binary operators, so the first three
     * slots are never read; token 0x09, for example, gives "<".
     */
    private static final String[] OPERATORS = {null, null, null, "+", "-", "*", "/", "^", "&", "<", "<=", "=", ">=", ">", "<>"};

    /** Function numbers with their names and argument counts, -1 for a variable count. */
    private static final Object[][] FUNCTIONS = {
        {0, "COUNT", -1}, {1, "IF", -1}, {2, "ISNA", 1}, {3, "ISERROR", 1}, {4, "SUM", -1},
        {5, "AVERAGE", -1}, {6, "MIN", -1}, {7, "MAX", -1}, {10, "NA", 0}, {19, "PI", 0},
        {20, "SQRT", 1}, {24, "ABS", 1}, {25, "INT", 1}, {27, "ROUND", 2}, {32, "LEN", 1},
        {36, "AND", -1}, {37, "OR", -1}, {38, "NOT", 1}, {39, "MOD", 2}, {74, "NOW", 0},
        {112, "LOWER", 1}, {113, "UPPER", 1}, {169, "COUNTA", -1}, {221, "TODAY", 0},
        {336, "CONCATENATE", -1}};

    private BiffFormula()
    {
    }

    /** The text of the tokens at offset, without a leading "=", or null. */
    static String decode(byte[] data, int offset, int length)
    {
        // With empty lists, any defined name or other-sheet token fails its list lookup, and the
        // catch below makes the result null.
        return decode(data, offset, length, Collections.<String>emptyList(), Collections.<String>emptyList());
    }

    /**
     * The text of the tokens at offset, with sheets the sheet names by EXTERNSHEET index and names
     * the defined names in the order of their NAME records.
     */
    static String decode(byte[] data, int offset, int length, List<String> sheets, List<String> names)
    {
        // Holds the text of each operand read so far; the last one pushed is the right-hand
        // operand of the next operator.
        Deque<String> stack = new ArrayDeque<String>();
        int p = offset;
        int end = offset + length;
        try
        {
            while (p < end)
            {
                int ptg = data[p++] & 0xFF;
                // Token values from 0x20 on come in classes that differ only above the low five
                // bits, so this folds them onto 0x20 to 0x3F: 0x41 and 0x21 both give 0x21, and
                // 0x5A gives 0x3A.
                int base = ptg >= 0x20 ? (ptg & 0x1F) | 0x20 : ptg;
                if (ptg >= 0x03 && ptg <= 0x0E)
                {
                    // The right operand was pushed last, so it is popped first; the int tokens for
                    // 1 and 2 followed by 0x03 leave "1+2".
                    String right = stack.pop();
                    stack.push(stack.pop() + OPERATORS[ptg] + right);
                }
                else if (ptg == 0x12 || ptg == 0x13)
                    stack.push((ptg == 0x13 ? "-" : "+") + stack.pop());
                else if (ptg == 0x14)
                    stack.push(stack.pop() + "%");
                else if (ptg == 0x15)
                    stack.push("(" + stack.pop() + ")");
                else if (ptg == 0x16)
                    stack.push("");
                else if (ptg == 0x17)
                {
                    // A string token is a count of characters, then a flag byte whose bit 0 marks
                    // two bytes per character, then the characters. p moves past all of them, and
                    // quotes inside are doubled so encode reads them back.
                    int count = data[p] & 0xFF;
                    boolean wide = (data[p + 1] & 1) != 0;
                    String text = new String(data, p + 2, count * (wide ? 2 : 1), wide ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
                    p += 2 + count * (wide ? 2 : 1);
                    stack.push("\"" + text.replace("\"", "\"\"") + "\"");
                }
                else if (ptg == 0x19)
                {
                    // A flags byte and a word follow. With bit 0x04 set, a table of value + 1
                    // words also follows and is skipped; with bit 0x10 set, the operand on the
                    // stack is shown as SUM of it. Other flag bits leave the text as it is.
                    int flags = data[p] & 0xFF;
                    int value = word(data, p + 1);
                    p += 3;
                    if ((flags & 0x04) != 0)
                        p += (value + 1) * 2;
                    if ((flags & 0x10) != 0)
                        stack.push("SUM(" + stack.pop() + ")");
                }
                else if (ptg == 0x1D)
                    stack.push(data[p++] != 0 ? "TRUE" : "FALSE");
                else if (ptg == 0x1E)
                {
                    // An unsigned 16-bit integer, so 65535 is the largest value it holds.
                    stack.push(Integer.toString(word(data, p)));
                    p += 2;
                }
                else if (ptg == 0x1F)
                {
                    // The eight bytes are read from the last one down, so the first byte ends up
                    // lowest: a little-endian double. Whole values under 1e15 print without a
                    // fraction, so 3.0 gives "3" while 2.5 gives "2.5".
                    long bits = 0;
                    for (int i = 7; i >= 0; i--)
                        bits = (bits << 8) | (data[p + i] & 0xFF);
                    p += 8;
                    double value = Double.longBitsToDouble(bits);
                    stack.push(value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value) : Double.toString(value));
                }
                else if (base == 0x21 || base == 0x22)
                {
                    // Token 0x22 carries its argument count in the next byte, while 0x21 takes the
                    // fixed count from the function table. Only the low 15 bits of the word are
                    // the function number.
                    int argc = base == 0x22 ? data[p++] & 0x7F : -1;
                    int index = word(data, p) & 0x7FFF;
                    p += 2;
                    Object[] function = function(index);
                    // A function number that neither table knows makes the whole formula
                    // undecodable.
                    if (function == null)
                        return null;
                    if (argc < 0)
                        argc = (Integer) function[2];
                    String[] args = new String[argc];
                    // Arguments were pushed left to right, so they are popped into the array from
                    // its end.
                    for (int i = argc - 1; i >= 0; i--)
                        args[i] = stack.pop();
                    stack.push(function[1] + "(" + String.join(",", args) + ")");
                }
                else if (base == 0x24)
                {
                    // A row word, then a column word that also holds the relative flags.
                    stack.push(cell(word(data, p), word(data, p + 2)));
                    p += 4;
                }
                else if (base == 0x25)
                {
                    // The words come as first row, last row, first column, last column, and area
                    // takes them as row and column pairs.
                    stack.push(area(word(data, p), word(data, p + 4), word(data, p + 2), word(data, p + 6)));
                    p += 8;
                }
                else if (base == 0x23)
                {
                    // The index is 1-based; the two bytes after it are skipped.
                    stack.push(names.get(word(data, p) - 1));
                    p += 4;
                }
                else if (base == 0x3A)
                {
                    // The first word is the EXTERNSHEET index, looked up in sheets, then row and
                    // column as for a plain cell.
                    stack.push(sheetPrefix(sheets.get(word(data, p))) + cell(word(data, p + 2), word(data, p + 4)));
                    p += 6;
                }
                else if (base == 0x3B)
                {
                    stack.push(sheetPrefix(sheets.get(word(data, p))) + area(word(data, p + 2), word(data, p + 6), word(data, p + 4), word(data, p + 8)));
                    p += 10;
                }
                else
                    return null;
            }
            // Operands left over, or none at all, mean the tokens did not form one expression.
            return stack.size() == 1 ? stack.pop() : null;
        }
        catch (RuntimeException e)
        {
            // A short array, an empty stack, or an index outside sheets or names all end here.
            return null;
        }
    }

    /** The tokens of a formula text (with or without "="), or null. */
    static byte[] encode(String formula)
    {
        // With empty lists, every sheet reference and defined name is rejected, so the result is
        // null for them.
        return encode(formula, Collections.<String>emptyList(), Collections.<String>emptyList());
    }

    /**
     * The tokens of a formula text, with sheets the sheet names by EXTERNSHEET index and names
     * the defined names in the order of their NAME records; null for what they can't hold.
     */
    static byte[] encode(String formula, List<String> sheets, List<String> names)
    {
        // A leading "=" is dropped, so "=A1+1" and "A1+1" give the same tokens.
        Encoder encoder = new Encoder(formula.startsWith("=") ? formula.substring(1) : formula, sheets, names);
        try
        {
            encoder.comparison();
            encoder.space();
            // Text left over after a full expression, such as "1 2", is rejected.
            return encoder.pos == encoder.text.length() ? encoder.out.toByteArray() : null;
        }
        catch (RuntimeException e)
        {
            // Unclosed strings or parentheses, unparsable numbers, unknown functions and wrong
            // argument counts all end in an exception caught here.
            return null;
        }
    }

    /**
     * Looks in the local table first, then in the engine's table by function number.
     */
    private static Object[] function(int index)
    {
        for (Object[] f : FUNCTIONS)
            if ((Integer) f[0] == index)
                return f;
        return function(formula.FunctionInfo.getFunc(index));
    }

    /** A function of the engine's table (its index is the function number), else null. */
    private static Object[] function(formula.FunctionInfo info)
    {
        // The count is fixed only when the minimum and maximum argument counts agree; otherwise -1
        // marks a variable count.
        return info == null ? null : new Object[] {(int) info.m_iIndex, info.m_name, info.m_nMinArgs == info.m_nMaxArgs ? (int) info.m_nMinArgs : -1};
    }

    /**
     * Matches names exactly, so callers upper-case the name first.
     */
    private static Object[] function(String name)
    {
        for (Object[] f : FUNCTIONS)
            if (f[1].equals(name))
                return f;
        return function(formula.FunctionInfo.find(name));
    }

    private static String cell(int row, int col)
    {
        return column(col) + row(row, col);
    }

    private static String column(int col)
    {
        StringBuilder name = new StringBuilder();
        // Counts in base 26 with digits 1 to 26 over the low byte of the column word: column 27
        // gives c = 28, so first 'B', then c = 1 gives 'A', making "AB".
        for (int c = (col & 0xFF) + 1; c > 0; c = (c - 1) / 26)
            name.insert(0, (char) ('A' + (c - 1) % 26));
        // Bit 0x4000 clear means the column is absolute and gets "$".
        return ((col & 0x4000) == 0 ? "$" : "") + name;
    }

    private static String row(int row, int col)
    {
        // The row's relative flag lives in bit 0x8000 of the column word, not in the row word;
        // rows are 0-based, so row 0 prints as 1.
        return ((col & 0x8000) == 0 ? "$" : "") + (row + 1);
    }

    /** An area: A:C when it holds every row BIFF8 has, 1:3 when every column, else B2:C5. */
    private static String area(int row1, int col1, int row2, int col2)
    {
        // Rows 0 to 0xFFFF are every row, so only the columns print.
        if (row1 == 0 && row2 == 0xFFFF)
            return column(col1) + ":" + column(col2);
        // Columns 0 to 0xFF are every column, so only the rows print; Encoder.area writes these
        // same words for a range such as 1:3.
        if ((col1 & 0xFF) == 0 && (col2 & 0xFF) == 0xFF)
            return row(row1, col1) + ":" + row(row2, col2);
        return cell(row1, col1) + ":" + cell(row2, col2);
    }

    /** The sheet name and "!", quoted where it is more than letters, digits, '_' and '.'. */
    private static String sheetPrefix(String sheet)
    {
        // A name is left bare only when it starts with a letter and has no other characters;
        // "Sheet 1" gets quotes, and "A'B" becomes 'A''B'.
        boolean plain = !sheet.isEmpty() && Character.isLetter(sheet.charAt(0));
        for (int i = 0; i < sheet.length() && plain; i++)
        {
            char c = sheet.charAt(i);
            plain = Character.isLetterOrDigit(c) || c == '_' || c == '.';
        }
        return (plain ? sheet : "'" + sheet.replace("'", "''") + "'") + "!";
    }

    private static int indexOfIgnoreCase(List<String> list, String s)
    {
        // Sheet and name lookups ignore case, so "sheet1!A1" matches a sheet named Sheet1.
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).equalsIgnoreCase(s))
                return i;
        return -1;
    }

    private static int word(byte[] data, int p)
    {
        // A little-endian unsigned 16-bit value; writeWord writes the bytes in the same order.
        return (data[p] & 0xFF) | ((data[p + 1] & 0xFF) << 8);
    }

    /** A recursive descent over the text that writes the tokens in reverse Polish order. */
    private static final class Encoder
    {
        final String text;
        final List<String> sheets;
        final List<String> names;
        /**
         * The next character to read; each parse level leaves it just past the text it consumed.
         */
        int pos;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Encoder(String text, List<String> sheets, List<String> names)
        {
            this.text = text;
            this.sheets = sheets;
            this.names = names;
        }

        void space()
        {
            while (pos < text.length() && text.charAt(pos) == ' ')
                pos++;
        }

        boolean take(String s)
        {
            // Skips spaces before every match, so "1 + 2" gives the same tokens as "1+2".
            space();
            if (text.startsWith(s, pos))
            {
                pos += s.length();
                return true;
            }
            return false;
        }

        void comparison()
        {
            // This is the lowest level. Comparisons are left associative, so "1<2=TRUE" compares
            // the result of 1<2 with TRUE.
            concat();
            for (;;)
            {
                // Two-character operators are tried before "<" and ">", so "<=" is not read as "<"
                // followed by "=". The operator token is written after both operands.
                int op = take("<>") ? 0x0E : take("<=") ? 0x0A : take(">=") ? 0x0C : take("<") ? 0x09 : take(">") ? 0x0D : take("=") ? 0x0B : 0;
                if (op == 0)
                    return;
                concat();
                out.write(op);
            }
        }

        void concat()
        {
            additive();
            // & binds more loosely than + and -, so "1+2&3" joins "3" to the sum.
            while (take("&"))
            {
                additive();
                out.write(0x08);
            }
        }

        void additive()
        {
            multiplicative();
            for (;;)
            {
                int op = take("+") ? 0x03 : take("-") ? 0x04 : 0;
                if (op == 0)
                    return;
                multiplicative();
                out.write(op);
            }
        }

        void multiplicative()
        {
            power();
            for (;;)
            {
                int op = take("*") ? 0x05 : take("/") ? 0x06 : 0;
                if (op == 0)
                    return;
                power();
                out.write(op);
            }
        }

        void power()
        {
            unary();
            // ^ is left associative here and its operands are unary, so "-2^2" is (-2)^2 and
            // "2^3^2" is (2^3)^2.
            while (take("^"))
            {
                unary();
                out.write(0x07);
            }
        }

        void unary()
        {
            // A sign applies to the whole unary that follows it, so "--1" writes two minus tokens
            // after the 1.
            if (take("-"))
            {
                unary();
                out.write(0x13);
            }
            else if (take("+"))
            {
                unary();
                out.write(0x12);
            }
            else
            {
                primary();
                // Percent is a postfix operator and may repeat, each one writing its own token.
                while (take("%"))
                    out.write(0x14);
            }
        }

        void primary()
        {
            space();
            // An empty text, or one that ends right after an operator, throws here, and encode
            // turns that into null.
            char c = text.charAt(pos);
            if (c == '(')
            {
                pos++;
                comparison();
                expect(")");
                // The paren token keeps the brackets, so decode shows them again.
                out.write(0x15);
            }
            else if (c == '"')
            {
                StringBuilder s = new StringBuilder();
                for (pos++;; pos++)
                {
                    if (text.charAt(pos) == '"')
                    {
                        // A doubled quote stands for one quote in the string; running off the end
                        // of the text throws.
                        if (pos + 1 < text.length() && text.charAt(pos + 1) == '"')
                            pos++;
                        else
                            break;
                    }
                    s.append(text.charAt(pos));
                }
                pos++;
                // Text outside Latin-1 is stored with two bytes per character.
                boolean wide = !StandardCharsets.ISO_8859_1.newEncoder().canEncode(s);
                byte[] chars = s.toString().getBytes(wide ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
                // The count byte holds at most 255 characters.
                if (s.length() > 0xFF)
                    throw new IllegalArgumentException();
                out.write(0x17);
                // The count is of characters, not bytes, which is how decode reads it back.
                out.write(s.length());
                out.write(wide ? 1 : 0);
                out.write(chars, 0, chars.length);
            }
            else if (c == '\'')
            {
                StringBuilder s = new StringBuilder();
                for (pos++;; pos++)
                {
                    if (text.charAt(pos) == '\'')
                    {
                        if (pos + 1 < text.length() && text.charAt(pos + 1) == '\'')
                            pos++;
                        else
                            break;
                    }
                    s.append(text.charAt(pos));
                }
                // Moves past the closing quote; "!" must follow, with spaces allowed before it.
                pos++;
                expect("!");
                sheetReference(s.toString());
            }
            else if (text.substring(pos).matches("\\d+:\\$?\\d+.*"))
                name();
            else if (Character.isDigit(c) || c == '.')
            {
                // Reads digits and points, then an optional exponent with its sign; text such as
                // "1.2.3" fails in parseDouble.
                int start = pos;
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
                    pos++;
                if (pos < text.length() && (text.charAt(pos) == 'E' || text.charAt(pos) == 'e'))
                {
                    pos++;
                    if (text.charAt(pos) == '+' || text.charAt(pos) == '-')
                        pos++;
                    while (pos < text.length() && Character.isDigit(text.charAt(pos)))
                        pos++;
                }
                double value = Double.parseDouble(text.substring(start, pos));
                // Whole numbers from 0 to 65535 fit the 2-byte integer token, while others, such
                // as 2.5 or 70000, take the 8-byte double. Negative values never reach here,
                // because the minus is parsed as a unary operator.
                if (value == Math.rint(value) && value >= 0 && value <= 0xFFFF)
                {
                    out.write(0x1E);
                    writeWord((int) value);
                }
                else
                {
                    out.write(0x1F);
                    long bits = Double.doubleToLongBits(value);
                    // Writes the low byte first, the order decode reads back.
                    for (int i = 0; i < 8; i++)
                        out.write((int) (bits >> (8 * i)));
                }
            }
            else
                name();
        }

        void name()
        {
            int start = pos;
            // Reads a word of letters, digits, '$', '.' and '_'. Below it is tried, in order, as a
            // sheet name, a function, a boolean, a defined name and a reference.
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '$' || text.charAt(pos) == '.' || text.charAt(pos) == '_'))
                pos++;
            String raw = text.substring(start, pos);
            String word = raw.toUpperCase(Locale.ROOT);
            // Found before branching, but used only when no "!" or "(" follows and the word is not
            // TRUE or FALSE.
            int name = indexOfIgnoreCase(names, raw);
            // Only a "!" directly after the word makes it a sheet name; quoted sheet names take
            // their own path in primary.
            if (pos < text.length() && text.charAt(pos) == '!')
            {
                pos++;
                sheetReference(raw);
            }
            else if (take("("))
            {
                Object[] function = function(word);
                int argc = 0;
                if (!take(")"))
                {
                    do
                    {
                        comparison();
                        argc++;
                    }
                    while (take(","));
                    expect(")");
                }
                // An unknown function leaves function null, so this line throws and encode gives
                // null. A fixed count must match exactly, so ROUND(1) fails.
                int fixed = (Integer) function[2];
                if (fixed >= 0 && fixed != argc)
                    throw new IllegalArgumentException(word);
                // Fixed-count functions get the token without a count byte; variable ones carry
                // argc, which decode reads under the mask 0x7F.
                out.write(fixed >= 0 ? 0x41 : 0x42);
                if (fixed < 0)
                    out.write(argc);
                writeWord((Integer) function[0]);
            }
            else if (word.equals("TRUE") || word.equals("FALSE"))
            {
                // A defined name spelled TRUE or FALSE is still written as the boolean, since this
                // test comes first.
                out.write(0x1D);
                out.write(word.equals("TRUE") ? 1 : 0);
            }
            else if (name >= 0)
            {
                // The index is 1-based, as decode expects, and is followed by a zero word filling
                // the four bytes that decode skips.
                out.write(0x23);
                writeWord(name + 1);
                writeWord(0);
            }
            else
            {
                // Nothing above matched, so the word must be a reference; anything else throws in
                // reference.
                int[] first = reference(word);
                if (take(":"))
                {
                    int s = pos;
                    while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '$'))
                        pos++;
                    // Reads the end of a range such as A1:B2 or 1:3, which may hold only letters,
                    // digits and '$'.
                    int[] last = reference(text.substring(s, pos).toUpperCase(Locale.ROOT));
                    out.write(0x25);
                    area(first, last);
                }
                else
                {
                    out.write(0x24);
                    // cell rejects a lone column or row such as B or 3.
                    writeWord(cell(first)[0]);
                    writeWord(first[1]);
                }
            }
        }

        /** A cell or area reference after "Sheet!", as a 3D token of the sheet's EXTERNSHEET index. */
        void sheetReference(String sheet)
        {
            // The EXTERNSHEET index is the sheet's place in sheets; an unknown sheet throws.
            int ixti = indexOfIgnoreCase(sheets, sheet);
            if (ixti < 0)
                throw new IllegalArgumentException(sheet);
            int[] first = reference(referenceText());
            if (take(":"))
            {
                int[] last = reference(referenceText());
                out.write(0x3B);
                writeWord(ixti);
                area(first, last);
            }
            else
            {
                out.write(0x3A);
                writeWord(ixti);
                writeWord(cell(first)[0]);
                writeWord(first[1]);
            }
        }

        /** The letters, digits and '$' of a reference at pos, upper case. */
        String referenceText()
        {
            space();
            int s = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '$'))
                pos++;
            return text.substring(s, pos).toUpperCase(Locale.ROOT);
        }

        /**
         * Row and column word of a reference such as $B3, with the relative flags in the column; a
         * column alone (B, $B) has row -1 and a row alone (3, $3) column 0xFF and a third entry 1.
         */
        int[] reference(String ref)
        {
            // For example, "$B3" gives column 2 and row 2. The column word is 1 with no 0x4000
            // (the column is absolute) but with 0x8000 (the row is relative), making 0x8001.
            int i = 0;
            boolean colAbsolute = ref.charAt(i) == '$';
            if (colAbsolute)
                i++;
            int col = 0;
            int letters = i;
            while (i < ref.length() && Character.isLetter(ref.charAt(i)))
                col = col * 26 + ref.charAt(i++) - 'A' + 1;
            if (i == letters && colAbsolute)
            {
                // $3: the sign is the row's
                colAbsolute = false;
                i--;
            }
            boolean rowAbsolute = i < ref.length() && ref.charAt(i) == '$';
            if (rowAbsolute)
                i++;
            // A column alone, with letters and no digits, gets row -1.
            int row = i < ref.length() || rowAbsolute ? Integer.parseInt(ref.substring(i)) - 1 : -1;
            // Rejects text with neither letters nor a row, a column past 256, and rows beyond
            // 65536.
            if ((i == letters && row < 0) || col > 256 || row < -1 || row > 0xFFFF)
                throw new IllegalArgumentException(ref);
            // A row alone stores column 0xFF and the flag 1 in the third entry, which area and
            // cell test.
            return new int[] {row, (col == 0 ? 0xFF : col - 1) | (colAbsolute ? 0 : 0x4000) | (rowAbsolute ? 0 : 0x8000), col == 0 ? 1 : 0};
        }

        /** The reference when it is one cell. */
        int[] cell(int[] ref)
        {
            // A row of -1 (a column alone) or a row-only reference is not a single cell.
            if (ref[0] < 0 || ref[2] != 0)
                throw new IllegalArgumentException();
            return ref;
        }

        /** The row and column words of an area of two cells, two columns (every row) or two rows (every column). */
        void area(int[] first, int[] last)
        {
            // B:D gives columns and 1:3 gives rows; any other pair must be two cells, so a mix
            // such as A:B3 throws.
            boolean columns = first[0] < 0 && last[0] < 0, rows = first[2] != 0 && last[2] != 0;
            if (!columns && !rows)
            {
                cell(first);
                cell(last);
            }
            // Column ranges span rows 0 to 0xFFFF, the words that decode's area prints as A:C.
            writeWord(columns ? 0 : first[0]);
            writeWord(columns ? 0xFFFF : last[0]);
            // For row ranges, the first column number is cleared to 0 while its flag bits stay,
            // and the last keeps 0xFF, so decode sees every column.
            writeWord(rows ? first[1] & 0xFF00 : first[1]);
            writeWord(last[1]);
        }

        void expect(String s)
        {
            // A missing ")" or "!" throws, and encode gives null.
            if (!take(s))
                throw new IllegalArgumentException(s);
        }

        void writeWord(int value)
        {
            // Writes the low byte first, matching word.
            out.write(value & 0xFF);
            out.write((value >> 8) & 0xFF);
        }
    }
}
