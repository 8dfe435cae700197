/*
 * Defines the exception raised for cell file errors: a CellException subclass carrying an EType,
 * with two type constants and constructors that default to the generic type or wrap a cause.
 */
package com.mirafen.util;

import com.mirafen.CellException;

public class CellFileException extends CellException {
   /**
    * Each constant looks up resourcesClass by name on first use and stores it. Because
    * resourcesClass has no initializer, the value set here survives static initialisation; giving
    * it one would reset it after these constants are built.
    */
   public static final CellException.EType eInvalidFile =
           new CellException.EType(CellFileException.resourcesClass == null ?
                   (resourcesClass = loadClass("com.mirafen.util.YD")) :
                   CellFileException.resourcesClass, 1073741829, (short) 12);

   public static final CellException.EType eGeneric =
           new CellException.EType(CellFileException.resourcesClass == null ?
                   (resourcesClass = loadClass("com.mirafen.util.YD")) :
                   CellFileException.resourcesClass, 1073741829, (short) 12);

   public CellFileException() {
      this(eGeneric);
   }

   public CellFileException(CellException.EType type) {
      super(type);
   }

   public CellFileException(CellException.EType type, Throwable ie) {
      super(type, ie);
   }

   public CellFileException(Throwable inner) {
      super(inner);
   }

   static Class resourcesClass;

   static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         // A missing resources class fails class initialisation as a NoClassDefFoundError, with
         // the ClassNotFoundException kept as its cause.
         throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
      }
   }
}
