/*
 * Holds the settings used when a book is saved: code page, file type, encryption, read-only state,
 * and the open, modify and save passwords. A copy can keep or drop the password state.
 * testSavePassword checks a candidate password against the stored save-password hash.
 */
package com.mirafen.ss;

import com.mirafen.util.CharBuffer;
import com.mirafen.util.LocaleUtils;
import com.mirafen.util.TextConverter;

/**
 * @exclude Internal class, please ignore.
 */
public class FileSaveOptions
implements ChartAccess
{ 
	Book book;
	String autoPassword;
	String openPassword;
	String modifyPassword;
	String savePasswordUser;

	EncryptionMode encryptPassword;

	int codePage;
	short fileType;
	short encryption;
	short savePasswordHash;

	boolean readOnly;
	boolean hasSavePassword;

	/**
	 * The non-password settings are always copied. With bDataOnly set, every password field is
	 * reset to the same empty state the Book constructor starts with.
	 */
	FileSaveOptions(FileSaveOptions source, boolean bDataOnly)
	{
		book = source.book;
		codePage = source.codePage;
		encryption = source.encryption;
		fileType = source.fileType;
		readOnly = source.readOnly;

		if (bDataOnly) 
		{
			openPassword = null;
			hasSavePassword = false;
			savePasswordHash = 0;
			savePasswordUser = null;
			modifyPassword = null;
			autoPassword = null;
			encryptPassword = EncryptionMode.AUTO;
		} 
		else 
		{
			openPassword = source.openPassword;
			hasSavePassword = source.hasSavePassword;
			savePasswordHash = source.savePasswordHash;
			savePasswordUser = source.savePasswordUser;
			autoPassword = source.autoPassword;
			modifyPassword = source.modifyPassword;
			encryptPassword = source.encryptPassword;
		}
	}

	/**
	 * No save password is set and the hash is zero; openPassword, modifyPassword and autoPassword
	 * keep their null defaults.
	 */
	FileSaveOptions(Book book)
	{
		this.book = book;
		codePage = 0;
		encryption = 0;
		fileType = 18;
		readOnly = false;
		hasSavePassword = false;
		savePasswordHash = 0;
		savePasswordUser = null;
		encryptPassword = EncryptionMode.AUTO;
	}

	/**
	 * Returns the code page.
	 */
	public final int getCodePage()
	{
		return codePage;
	}

	/** 
	 * Return encryption type.
	 */
	public final short getEncryption()
	{
		return encryption;
	}

	/** 
  *  Return FileType
	 */
	public short getFileType()
	{
		return fileType;
	}

	/**
	 * Returns the open password or null if none is set.
	 */
	public String getOpenPassword()
	{
		return openPassword;
	}

	/** 
	 * Get user name stored in record
	 */
	public String getSavePasswordUser()
	{
		return savePasswordUser;
	}

	/** 
	 * Check save password
	 */
	public boolean testSavePassword(String password)
	{
		// A zero hash means no save password is set, so any input passes.
		if (savePasswordHash == 0)
			return true;

		TextConverter translator = LocaleUtils.getTextConverter(book.getGroup());

		CharBuffer sbPassword = new CharBuffer(password);
		// Allows two bytes per character; fromUnicode returns the byte count actually written, and
		// only that many bytes are hashed.
		byte b[] = new byte[password.length() * 2];
		int i = translator.fromUnicode(b, sbPassword, 0, sbPassword.m_nLength);
		int hash = PasswordCrypto.encryptPassword(b, i, true);

		return (hash == savePasswordHash);
	}
}
