package com.mirafen;

import com.mirafen.util.ErrorTypeBase;
import com.mirafen.util.CellGroup;
import com.mirafen.util.YD;

/**
 * Exception carrying an error code and an optional error type
 * that formats its message.
 */
public class CellException extends Exception
{

    /**
     * Pairs the class and number handed to ErrorTypeBase with the error code that exceptions of
     * this type carry.
     */
    protected static class EType extends ErrorTypeBase
    {

        //------------------------------------------------------------------------------
        // fields
        private final short errorCode;

        //------------------------------------------------------------------------------
        // accessor methods

        /**
         * Returns the error code
         *
         * @return errorCode
         */
        private short getErrorCode()
        {
            return errorCode;
        }

        //------------------------------------------------------------------------------
        // constructor

        /**
         * Creates a new EType
         */
        public EType(Class cls, int license, short errorCode)
        {
            super(cls, license);
            this.errorCode = errorCode;
        }

        /**
         * Creates a new EType with error code 1
         */
        public EType(Class cls, int license)
        {
            // Defaults to error code 1, the same code the String-only public constructor uses.
            this(cls, license, (short) 1);
        }
    }

    //------------------------------------------------------------------------------
    // fields

    /**
     * Generic exception type
     */
    protected final static EType eGeneric = new EType(classForName("com.mirafen.util.YD"), 1073741835);

    // message resource ids, 1073741834 + index
    private final static int[] messageCodes = new int[]{
            1073741834,
            1073741835,
            1073741836,
            1073741837,
            1073741838,
            1073741839,
            1073741840,
            1073741841,
            1073741842,
            1073741843,
            1073741844,
            1073741845,
            1073741846,
            1073741847,
            1073741848,
            1073741849,
            1073741850,
            1073741851,
            1073741852,
            1073741853,
            1073741854,
            1073741855,
            1073741856,
            1073741857,
            1073741858,
            1073741859,
            1073741860,
            1073741861,
            1073741862,
            1073741863,
            1073741864,
            1073741865,
            1073741866,
            1073741867,
            1073741868,
            1073741869,
            1073741870,
            1073741871,
            1073741872,
            1073741873,
            1073741874,
            1073741875,
            1073741876,
            1073741877,
            1073741878,
            1073741879,
            1073741880,
            1073741881,
            1073741882,
            1073741883,
            1073741884,
            1073741885,
            1073741886,
            1073741887,
            1073741888,
            1073741889,
            1073741890,
            1073741891,
            1073741892,
            1073741893,
            1073741894,
            1073741895,
            1073741896,
            1073741897,
            1073741898,
            1073741899,
            1073741900,
            1073741901,
            1073741902,
            1073741903,
            1073741904,
            1073741905,
            1073741906,
            1073741907,
            1073741908,
            1073741909,
            1073741910,
            1073741911,
            1073741912,
            1073741913,
            1073741914,
            1073741915,
            1073741916,
            1073741917,
            1073741918,
            1073741919,
            1073741920,
            1073741921,
            1073741922,
            1073741923,
            1073741924,
            1073741925,
            1073741926,
            1073741927,
            1073741928,
            1073741929,
            1073741930,
            1073741931,
            1073741932,
            1073741933,
            1073741934,
            1073741935,
            1073741936,
            1073741937,
            1073741938,
            1073741939,
            1073741940
    };

    /**
     * Null unless the exception was built from an EType with arguments; getMessage hands it back
     * to the type for formatting.
     */
    private final String[] messageArgs;
    /**
     * Starts as the short message; the constructor taking only an error code leaves it null.
     */
    private String description = null;
    private short errorCode;
    private final EType type;
    /** The title of the error box that shows this exception, as a failed validation gives it. */
    private String errorBoxTitle;

    //------------------------------------------------------------------------------
    // constructors

    /**
     * Creates a new CellException
     */
    private CellException(short errorCode, String shortMessage, String[] messageArgs, EType type)
    {
        super(shortMessage);
        this.errorCode = errorCode;
        this.description = shortMessage;
        this.type = type;
        this.messageArgs = messageArgs;
    }

    /**
     * Creates a new CellException
     */
    private CellException(short errorCode, String shortMessage, EType type, Throwable cause)
    {
        super(shortMessage, cause);
        this.errorCode = errorCode;
        this.description = shortMessage;
        this.type = type;
        this.messageArgs = null;
    }

    /**
     * Creates a new CellException
     */
    protected CellException(EType type)
    {
        // The type builds the detail message here and formats it again on every getMessage call.
        this(type.getErrorCode(), type.toString((String[]) null), null, type);
    }

    /**
     * Creates a new CellException
     */
    protected CellException(EType type, String[] messageArgs)
    {
        this(type.getErrorCode(), type.toString(messageArgs), messageArgs, type);
    }

    /**
     * Creates a new CellException
     */
    public CellException(String shortMessage)
    {
        this((short) 1, shortMessage);
    }

    /**
     * Creates a new CellException with the text and the title of its error box.
     */
    public CellException(String errorBoxText, String errorBoxTitle)
    {
        this(errorBoxText);
        this.errorBoxTitle = errorBoxTitle;
    }

    public String getErrorBoxTitle()
    {
        return errorBoxTitle;
    }

    /**
     * Creates a new CellException
     */
    protected CellException(EType type, String shortMessage)
    {
        this(type.getErrorCode(), shortMessage, null, type);
    }

    /**
     * Creates a new CellException
     */
    protected CellException(EType type, Throwable cause)
    {
        // With a cause, the detail message comes from the type's toString() with no arguments.
        this(type.getErrorCode(), type.toString(), type, cause);
    }

    /**
     * Creates a new CellException
     */
    protected CellException(EType type, String shortMessage, Throwable cause)
    {
        this(type.getErrorCode(), shortMessage, type, cause);
    }

    /**
     * Creates a new CellException
     */
    public CellException(short errorCode, String shortMessage)
    {
        this(errorCode, shortMessage, null, (Throwable) null);
    }

    /**
     * Creates a new CellException
     */
    public CellException(short errorCode, String shortMessage, Throwable cause)
    {
        this(errorCode, shortMessage, null, cause);
    }

    /**
     * Constructs a <code>CellException</code> with the specified error code.
     * The general string mapping to the error code is
     * used as the detail message.
     *
     * @param errorCode the error code.
     * @see CellException#CellException(short,String)
     */
    public CellException(short errorCode)
    {
        // errorCode indexes messageCodes, which has 107 entries, so only 0 to 106 are valid; for
        // example, code 1 reads resource 1073741835.
        super(getMessage(errorCode, null, 1415342));
        this.errorCode = errorCode;
        this.type = null;
        this.messageArgs = null;
    }

    /**
     * Constructs a <code>CellException</code> with the specified error code and cause
     *
     * @param errorCode the error code.
     * @param cause     the cause.
     *
     * @see CellException#CellException(short,String,Throwable)
     */
    public CellException(short errorCode, Throwable cause)
    {
        // cause must be non-null. Its localized message becomes both the detail message and the
        // description.
        this(errorCode, cause.getLocalizedMessage(), null, cause);
    }

    /**
     * Get error code
     *
     * @return error code (short)
     */
    public short getError()
    {
        return errorCode;
    }

    /**
     * Returns the resource message associated with the specified error code.
     *
     * @param errorCode    the error code
     * @param group        the group
     * @param internalCode the code passed to the resource lookup
     */
    public static String getMessage(short errorCode, CellGroup group, int internalCode)
    {
        // The same index rule applies: errorCode 0 reads 1073741834 and errorCode 5 reads
        // 1073741839.
        return YD.getResources(group, internalCode).getString(messageCodes[errorCode]);
    }

    public static void setMessage(int errorCode, CellGroup group, int internalCode, String message)
    {
        YD.getResources(group, internalCode).setError((short) messageCodes[errorCode], message);
    }

    /**
     * Gets the message formatted by the error type,
     * or the message from the {@link Exception} superclass
     * if that one is missing or empty
     *
     * @return message of this exception
     */
    public String getMessage()
    {
        String message = null;

        // The type's formatted text wins. The stored detail message is used only when there is no
        // type or the type yields null or an empty string.
        if (type != null)
        {
            message = type.toString(messageArgs);
        }

        if (message == null || message.length() == 0)
        {
            message = super.getMessage();
        }

        return message;
    }

    /**
     * Sets the description of this exception
     *
     * @param description the description of this exception
     */
    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Gets the description of this exception or null if no description is present
     *
     * @return the description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Constructs a <code>CellException</code> with error code 1,
     * using the localized message of the cause as the detail message
     *
     * @param cause the cause.
     */
    public CellException(Throwable cause)
    {
        // cause must be non-null. The error code is always 1 here.
        this((short) 1, cause.getLocalizedMessage(), null, cause);
    }

    //------------------------------------------------------------------------------
    // class lookup

    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        } catch (ClassNotFoundException x)
        {
            // Rethrown as an Error that keeps the cause, so static initialisers using this need no
            // checked handling.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x);
        }
    }

}
