package com.mirafen.spreadsheet;

/**
 * What a read of a damaged file keeps for a later try: the failure that it met, with a cookie
 * that tells where in the stream it was met.
 */
public class RecoveryContext
{
    /** A failure of a read that a later read may go round. */
    public static class RecoverableFileException extends Exception
    {
        private final Object cookie;

        public RecoverableFileException(Throwable cause, Object cookie)
        {
            super(cause);
            this.cookie = cookie;
        }

        public Object getCookie()
        {
            return cookie;
        }
    }

    private RecoverableFileException recoverable;

    public RecoverableFileException getRecoverableFileException()
    {
        return recoverable;
    }

    public void setRecoverableFileException(RecoverableFileException exception)
    {
        recoverable = exception;
    }
}
