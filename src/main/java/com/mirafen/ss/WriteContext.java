package com.mirafen.ss;

import com.mirafen.util.ComputeContext;

/** How a book is saved: the code page of text and the passwords and encryption of the file. */
public class WriteContext extends ComputeContext
{
    /** The passwords of a saved file and the encryption that the open password brings. */
    public static class Protection
    {
        public String getOpenPassword()
        {
            return openPassword;
        }

        public void setOpenPassword(final String password)
        {
            openPassword = password;
        }

        public String getModifyPassword()
        {
            return modifyPassword;
        }

        public void setModifyPassword(final String password)
        {
            modifyPassword = password;
        }

        public DocumentEncryption getDocumentEncryption()
        {
            return encryption;
        }

        public void setDocumentEncryption(final DocumentEncryption encryption)
        {
            this.encryption = encryption != null ? encryption : DocumentEncryption.DEFAULT;
        }

        private String openPassword;
        private String modifyPassword;
        private DocumentEncryption encryption = DocumentEncryption.DEFAULT;
    }

    public WriteContext()
    {
    }

    public int getCodePage()
    {
        return codePage;
    }

    public void setCodePage(final int codePage)
    {
        this.codePage = codePage;
    }

    /** The code page of saved text; the same as getCodePage. */
    public int getEncoding()
    {
        return codePage;
    }

    public Protection getProtection()
    {
        return protection;
    }

    private int codePage;
    private final Protection protection = new Protection();
}
