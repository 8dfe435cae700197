/*
 * Defines two sheet-related exception types, each tied to the UiResources class and a resource
 * number. The static initialisers run in declaration order: the first loads the class by name and
 * caches it in resourcesClass, and the second reuses the cached class. A missing class surfaces as
 * NoClassDefFoundError with the ClassNotFoundException as its cause.
 */
package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.util.TypedException;

public class SheetExceptionTypes extends TypedException
{
    static Class<?> resourcesClass;

    public static final CellException.EType eInvalidSheetName = new CellException.EType(
                    resourcesClass == null ? (resourcesClass = loadClass("com.mirafen.ss.UiResources")) : resourcesClass,
                    1073741859);
    public static final CellException.EType eInvalidCodeName = new CellException.EType(
                    resourcesClass == null ? (resourcesClass = loadClass("com.mirafen.ss.UiResources")) : resourcesClass,
                    1073741860);

    public SheetExceptionTypes(CellException.EType exceptionType)
    {
        super(exceptionType);
    }
    static Class<?> loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex)
        {
            throw (NoClassDefFoundError) (new NoClassDefFoundError().initCause(ex));
        }
    }
}
