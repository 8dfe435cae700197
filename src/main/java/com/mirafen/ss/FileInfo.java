package com.mirafen.ss;

import com.mirafen.util.CharBuffer;
import com.mirafen.util.LocaleLookup;
import com.mirafen.util.CodePageEncoder;

public class FileInfo implements ChartAccess
{
	//---Instance fields---

	Book book;
	int codePage;
	short encryption;
	short fileType;
	boolean readOnlyRecommended;
	String openPassword;
	boolean writeProtected;
	short savePasswordHash;
	String savePasswordUser;
	String autoSavePassword;
	String savePasswordAlt;
	EncryptionMode encryptPassword;

	//---Constructors---

	FileInfo(FileInfo info, boolean bCopy)
	{
		book = info.book;
		codePage = info.codePage;
		encryption = info.encryption;
		fileType = info.fileType;
		readOnlyRecommended = info.readOnlyRecommended;

		// A copy keeps only the book, code page, encryption type, file type and read-only
		// recommendation. Every password and the write protection are cleared.
		if (bCopy)
		{
			openPassword = null;

			writeProtected = false;

			savePasswordHash = 0;

			savePasswordUser = null;

			savePasswordAlt = null;
			autoSavePassword = null;
			encryptPassword = EncryptionMode.AUTO;
		}
		else
		{
			openPassword = info.openPassword;

			writeProtected = info.writeProtected;

			savePasswordHash = info.savePasswordHash;

			savePasswordUser = info.savePasswordUser;
			autoSavePassword = info.autoSavePassword;

			savePasswordAlt = info.savePasswordAlt;

			encryptPassword = info.encryptPassword;
		}
	}

	FileInfo(Book book)
	{
		// openPassword, autoSavePassword and savePasswordAlt are not set here and stay null.
		this.book = book;
		codePage = 0;
		encryption = 0;
		fileType = 18;
		readOnlyRecommended = false;
		writeProtected = false;
		savePasswordHash = 0;
		savePasswordUser = null;
		encryptPassword = EncryptionMode.AUTO;
	}

	//---Instance methods---

	/**
	 * Returns the code page of the current file.
	 *
	 * @return the integer representing the file's code page.
	 */
	public final int getCodePage()
	{
		return codePage;
	}

	/**
	 * Returns the encryption type of the current file.
	 *
	 * @return the encryption type.
	 */
	public final short getEncryption()
	{
		return encryption;
	}

	/**
	 * Returns the type of the current file.
	 *
	 * @return the file type.
	 */
	public short getFileType()
	{
		return fileType;
	}

	/**
	 * Returns the password used to open the current file.
	 *
	 * @return the password.
	 */
	public String getOpenPassword()
	{
		return openPassword;
	}

	/**
	 * Returns the current save password user.
	 *
	 * @return the Save Password user name.
	 */
	public String getSavePasswordUser()
	{
		return savePasswordUser;
	}

	/**
	 * Returns true if no save password is set or if the given password
	 * matches the stored save password hash.
	 */
	public boolean testSavePassword(String password)
	{
		// A zero hash means no save password is set, so any input passes, including null.
		// Otherwise password must be non-null.
		if (savePasswordHash == 0) return true;
		CodePageEncoder tc = LocaleLookup.getTextConverter(book.getGroup());
		CharBuffer cb = new CharBuffer(password);
		// Two bytes per character bounds the converter output, e.g. 6 bytes for "abc". Only the
		// returned length is hashed.
		byte[] data = new byte[password.length() * 2];
		int length = tc.fromUnicode(data, cb, 0, cb.m_nLength);
		return PasswordCrypto.encryptPassword(data, length, true) == savePasswordHash;
	}
}
