package com.mirafen.ss;

/**
*	This class is used to specify the file format when opening and
 *	saving a file.
*/
public final class FileFormat
{
	/**
	 * Must stay above the format constants. Static fields initialise in textual order, so placed
	 * after them this "= null" would erase the list the constructors have built.
	 */
	private static FileFormat registry = null;

	/**
	*	Microsoft Excel 97 workbook file format.
	*/
	public static final FileFormat EXCEL_97_WORKBOOK =
		new FileFormat((short) 11, ".xls", 2106);

	/**
	*	The current file format.
	*/
	public static final FileFormat CURRENT_FORMAT = FileFormat.EXCEL_97_WORKBOOK;

	/**
	*	Tab separated text file format.
	*/
	public static final FileFormat TABBED_TEXT =
		new FileFormat((short) 3, ".txt", 2112);

	/**
	*	Tab separated text file format with values only.
	*/
	public static final FileFormat TABBED_TEXT_VALUES_ONLY =
		new FileFormat((short) 6, ".txt", 2368);

	/**
	*	Unicode tab separated text file format.
	*/
	public static final FileFormat UNICODE_TEXT =
		new FileFormat((short) 15, ".txt", 2240);

	/**
	*	Unicode tab separated text file format with values only.
	*/
	public static final FileFormat UNICODE_TEXT_VALUES_ONLY =
		new FileFormat((short) 16, ".txt", 2496);

	private final short formatCode;
	private final FileFormat previous;
	/**
	 * Bit set read by the is... methods. EXCEL_97_WORKBOOK's 2106 holds 0x2, 0x8, 0x20 and 0x800,
	 * so it is a spreadsheet with passwords, reports format 8 and is preferred by findByCode.
	 */
	private final int flags;

	public boolean isSpreadsheet()
	{
		return (flags & 2) != 0;
	}

	public boolean supportsPasswordProtection()
	{
		return (flags & 8) != 0;
	}

	/**
	 * Whether the format may be written (0x800, set on every format here).
	 */
	public boolean isSupported()
	{
		return (flags & 0x800) != 0;
	}

	/**
	 * Whether the text is written in a Unicode encoding (0x80: the Unicode text formats).
	 */
	public boolean usesEncoding()
	{
		return (flags & 0x80) != 0;
	}

	/**
	 * The text form that Sheet.writeTabbedText takes: true for the "values only" formats (0x100).
	 */
	public boolean getTextFormat()
	{
		return (flags & 0x100) != 0;
	}

	public boolean isExcelSpreadsheet()
	{
		return isSpreadsheet() && currentFormat() == 8;
	}

	int currentFormat()
	{
		return (flags & 0x20) == 0
				? 5
				: 8;
	}

	boolean isCompressed()
	{
		return (flags & 0x40) != 0;
	}

	boolean isBinary()
	{
		return (flags & 0x80) != 0;
	}

	boolean isXmlBased()
	{
		return (flags & 0x100) != 0;
	}

	private FileFormat(short formatCode, String extension, int flags)
	{
		this(formatCode, new String[] {extension}, flags);
	}

	private FileFormat(
			short formatCode,
			String[] extensions,
			int flags)
	{
		this.formatCode = formatCode;
		this.flags = flags;

		// Each new format becomes the head of a singly linked registry. The lock covers the
		// two-step swap.
		synchronized (FileFormat.class)
		{
			previous = registry;
			registry = this;
		}
	}

	short getFormatCode()
	{
		return formatCode;
	}

	/**
	 * Walks from newest to oldest. The newest match is kept unless a match with 0x800 set exists;
	 * then the oldest such one wins. Returns null if no format has the code.
	 */
	static FileFormat findByCode(short formatCode)
	{
		FileFormat best = null;
		for (FileFormat format = registry; format != null; format = format.previous)
		{
			if (format.getFormatCode() != formatCode)
				continue;

			if ((best == null) || ((format.flags & 0x800) != 0))
				best = format;
		}
		return best;
	}
}
