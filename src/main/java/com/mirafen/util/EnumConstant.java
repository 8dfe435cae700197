package com.mirafen.util;

/**
 * A constant of an enumeration, under the name that the callers of this part derive their
 * enumerations from: an EnumValue, told apart by reference or by its value. Also holds the
 * unescaping of the text that xlsx parts store.
 */
public class EnumConstant extends EnumValue
{
    protected EnumConstant()
    {
    }

    protected EnumConstant(short value)
    {
        super(value);
    }

    /**
     * s with the escapes of xlsx text undone: "_xHHHH_" (four hex digits) stands for the
     * character with that code, so "_x000D_" is a carriage return and "_x005F_" a '_'. Anything
     * else is kept as it is; null gives null.
     */
    public static String unescapeString(String s)
    {
        if (s == null || s.indexOf("_x") < 0)
            return s;
        StringBuilder out = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            if (i + 7 <= s.length() && s.charAt(i) == '_' && s.charAt(i + 1) == 'x' && s.charAt(i + 6) == '_') {
                int code = 0;
                int j = i + 2;
                for (; j < i + 6; j++) {
                    int d = Character.digit(s.charAt(j), 16);
                    if (d < 0)
                        break;
                    code = code * 16 + d;
                }
                if (j == i + 6) {
                    out.append((char) code);
                    i += 7;
                    continue;
                }
            }
            out.append(s.charAt(i++));
        }
        return out.toString();
    }
}
