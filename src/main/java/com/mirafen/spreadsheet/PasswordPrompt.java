package com.mirafen.spreadsheet;

/**
 * Asks the user for the password of a protected workbook. The prompt hands each password the user
 * gives to the Password it gets, until one is accepted or the user gives up.
 */
public interface PasswordPrompt
{
    void requestPassword(String prompt, Password password);

    /** A password check: testPassword throws when the password does not open the workbook. */
    abstract class Password
    {
        abstract void testPassword(String password) throws LockedCellException;

        /** Tests the password and keeps it when it is accepted. */
        public void submitPassword(final String password) throws LockedCellException
        {
            testPassword(password);
            this.password = password;
        }

        /** The accepted password, or null while none is. */
        public String getPassword()
        {
            return password;
        }

        private String password;
    }
}
