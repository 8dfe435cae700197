/*
 * Defines the edit exception for pivot-table edits and the EType constants that identify its
 * failures, each built from a shared resource class and its own numeric code. The resource class
 * is loaded once by name during static initialization. The first constant's initializer calls
 * loadClass and stores the result in resourcesClass, and the later constants reuse it. loadClass
 * turns a missing class into an error that stops initialization, with rethrow carrying it out
 * without a throws clause. findClass is a lookup that yields null instead of throwing.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.spreadsheet.EditException;

/**
 * Exception raised for pivot-table edits; each kind of failure is one of the EType constants
 * below.
 */
public class PivotEditException
  extends EditException {
  /**
   * The type is passed unchanged to EditException, so callers tell errors apart by comparing it
   * with these constants.
   */
  public PivotEditException(CellException.EType type) {
    // The class adds no instance state of its own; all an instance carries beyond this type comes
    // from EditException.
    super(type);
  }
  
  /**
   * Every constant repeats this expression: the first one to run loads the resource class, and the
   * rest reuse the cached reference. The qualified name PivotEditException.resourcesClass is what lets
   * an initializer refer to a field declared further down. A simple name there would be an illegal
   * forward reference. Each numeric code is distinct among these constants.
   */
  public static final CellException.EType eAllItemsHidden =
    new CellException.EType(PivotEditException.resourcesClass==null
                            ?
                            (PivotEditException.resourcesClass = loadClass("pivot.PivotResources"))
                            :
                            PivotEditException.resourcesClass, 1073741841);
  /**
   * Static initializers run in textual order, so when this constant is built resourcesClass
   * already holds the class loaded for eAllItemsHidden, and the conditional takes its second
   * branch without calling Class.forName again.
   */
  public static final CellException.EType eCannotChangeThisPart =
    new CellException.EType(PivotEditException.resourcesClass==null
                            ?
                            (PivotEditException.resourcesClass = loadClass("pivot.PivotResources"))
                            :
                            PivotEditException.resourcesClass, 1073741829);
  /**
   * If loading fails in eAllItemsHidden, the error leaves the static initializer, so this and
   * every later constant are never built; the JVM then marks the class as failed and later uses of
   * it throw NoClassDefFoundError.
   */
  public static final CellException.EType eNoFormulasAllowed =
    new CellException.EType(PivotEditException.resourcesClass==null
                            ?
                            (PivotEditException.resourcesClass = loadClass("pivot.PivotResources"))
                            :
                            PivotEditException.resourcesClass, 1073741828);
  public static final CellException.EType eNoNullName =
    new CellException.EType(PivotEditException.resourcesClass==null
                            ?
                            (PivotEditException.resourcesClass = loadClass("pivot.PivotResources"))
                            :
                            PivotEditException.resourcesClass, 1073741827);
  public static final CellException.EType eNotAnItem =
    new CellException.EType(PivotEditException.resourcesClass==null
                            ?
                            (PivotEditException.resourcesClass = loadClass("pivot.PivotResources"))
                            :
                            PivotEditException.resourcesClass, 1073741830);
  public static final CellException.EType ePartialChange =
    new CellException.EType(PivotEditException.resourcesClass==null
                            ?
                            (PivotEditException.resourcesClass = loadClass("pivot.PivotResources"))
                            :
                            PivotEditException.resourcesClass, 1073741826);
  /**
   * The JVM runs static initialization on one thread under its class initialization lock, so the
   * unsynchronized check-then-set on resourcesClass cannot race here.
   */
  public static final CellException.EType eMustUngroup =
    new CellException.EType(PivotEditException.resourcesClass==null
                            ?
                            (PivotEditException.resourcesClass = loadClass("pivot.PivotResources"))
                            :
                            PivotEditException.resourcesClass, 1073741845);
  public static final CellException.EType eFieldUsedMultipleTimes =
    new CellException.EType(PivotEditException.resourcesClass==null
                            ?
                            (PivotEditException.resourcesClass = loadClass("pivot.PivotResources"))
                            :
                            PivotEditException.resourcesClass, 1073741865);
  public static final CellException.EType eCannotUseCustomSubtotals =
    new CellException.EType(PivotEditException.resourcesClass==null
                            ?
                            (PivotEditException.resourcesClass = loadClass("pivot.PivotResources"))
                            :
                            PivotEditException.resourcesClass, 1073741864);
  public static final CellException.EType eBadFormula =
    new CellException.EType(PivotEditException.resourcesClass==null
                            ?
                            (PivotEditException.resourcesClass = loadClass("pivot.PivotResources"))
                            :
                            PivotEditException.resourcesClass, 1073741847);
  public static final CellException.EType eTooManyItems =
    new CellException.EType(PivotEditException.resourcesClass==null
                            ?
                            (PivotEditException.resourcesClass = loadClass("pivot.PivotResources"))
                            :
                            PivotEditException.resourcesClass, 1073741860);
  public static final CellException.EType eTooManyColumnItems =
    new CellException.EType(PivotEditException.resourcesClass==null
                            ?
                            (PivotEditException.resourcesClass = loadClass("pivot.PivotResources"))
                            :
                            PivotEditException.resourcesClass, 1073741861);
  public static final CellException.EType eTooManyRowsColumns =
    new CellException.EType(PivotEditException.resourcesClass==null
                            ?
                            (PivotEditException.resourcesClass = loadClass("pivot.PivotResources"))
                            :
                            PivotEditException.resourcesClass, 1073741867);
  public static final CellException.EType eCircularFields =
    new CellException.EType(PivotEditException.resourcesClass==null
                            ?
                            (PivotEditException.resourcesClass = loadClass("pivot.PivotResources"))
                            :
                            PivotEditException.resourcesClass, 1073741868);
  public static final CellException.EType eFieldNotInPageArea =
    new CellException.EType(PivotEditException.resourcesClass==null
                            ?
                            (PivotEditException.resourcesClass = loadClass("pivot.PivotResources"))
                            :
                            PivotEditException.resourcesClass, 1073741870);
  public static final CellException.EType eFieldNotCalcField =
    new CellException.EType(PivotEditException.resourcesClass==null
                            ?
                            (PivotEditException.resourcesClass = loadClass("pivot.PivotResources"))
                            :
                            PivotEditException.resourcesClass, 1073741871);
  public static final CellException.EType eFieldNotCalcItem =
    new CellException.EType(PivotEditException.resourcesClass==null
                            ?
                            (PivotEditException.resourcesClass = loadClass("pivot.PivotResources"))
                            :
                            PivotEditException.resourcesClass, 1073741872);
  public static final CellException.EType eItemFormulaWithIndexName =
    new CellException.EType(PivotEditException.resourcesClass==null
                            ?
                            (PivotEditException.resourcesClass = loadClass("pivot.PivotResources"))
                            :
                            PivotEditException.resourcesClass, 1073741869);
  public static final CellException.EType ePivotRangesOverlap =
    new CellException.EType(PivotEditException.resourcesClass==null
                            ?
                            (PivotEditException.resourcesClass = loadClass("pivot.PivotResources"))
                            :
                            PivotEditException.resourcesClass, 1073741874);
  /**
   * The code sits on its own line here, but the arguments keep the same order, resource class
   * first and code second.
   */
  public static final CellException.EType eNotOverwritingValues =
    new CellException.EType(PivotEditException.resourcesClass==null
                            ?
                            (PivotEditException.resourcesClass = loadClass("pivot.PivotResources"))
                            :
                            PivotEditException.resourcesClass,
                            1073741875);
  public static final CellException.EType eCantMoveItemsWhenSorting =
    new CellException.EType(PivotEditException.resourcesClass==null
                            ?
                            (PivotEditException.resourcesClass = loadClass("pivot.PivotResources"))
                            :
                            PivotEditException.resourcesClass, 1073741876);
  /**
   * An assignment is an expression whose value is the value assigned, so the first branch both
   * stores the loaded class and passes it to the EType constructor.
   */
  public static final CellException.EType eEndingLessThanStart =
    new CellException.EType(PivotEditException.resourcesClass==null
                            ?
                            (PivotEditException.resourcesClass = loadClass("pivot.PivotResources"))
                            :
                            PivotEditException.resourcesClass, 1073741838);
  public static final CellException.EType eIncrementNotPositive =
    new CellException.EType(PivotEditException.resourcesClass==null
                            ?
                            (PivotEditException.resourcesClass = loadClass("pivot.PivotResources"))
                            :
                            PivotEditException.resourcesClass,
                            1073741839);
  /**
   * resourcesClass, declared just below, has no initializer, so nothing resets it after these
   * constants set it; an explicit = null there would run after them in textual order and clear the
   * stored reference, though the constants would keep their class.
   */
  public static final CellException.EType eCannotSummarizeCalcField =
    new CellException.EType(PivotEditException.resourcesClass==null
                            ?
                            (PivotEditException.resourcesClass = loadClass("pivot.PivotResources"))
                            :
                            PivotEditException.resourcesClass, 1073741877);
  // Resource class holding the messages, loaded lazily by name
  static Class resourcesClass;

  /**
   * Returns null when the class cannot be found, after printing the stack trace. Unlike loadClass,
   * it never throws.
   */
  static Class findClass(String str) {
    // Starting from null is what makes the not-found path return null.
    Class classType = null;
    try {
      // Class.forName with one argument uses the loader of this class and also initializes the
      // class it finds; only ClassNotFoundException is caught, so errors from that class's
      // initializer still propagate.
      classType = Class.forName(str);
    }
    catch (ClassNotFoundException ex) {
      ex.printStackTrace();

    }
    // Callers must check for null, since a failed lookup shows only as a stack trace on standard
    // error.
    return classType;

  }
  /**
   * Used during static initialization. A missing class becomes a NoClassDefFoundError, so class
   * initialization fails rather than a constant silently getting a null resource class.
   */
  static Class loadClass(String strname) {
    // The outer handler sees both the NoClassDefFoundError built below and any error Class.forName
    // raises by itself, such as one from the loaded class's own initializer.
    try {
      try {
        // On success the Class object goes back to the calling constant's initializer, which
        // stores it in resourcesClass.
        return Class.forName(strname);
      }
      catch (ClassNotFoundException e) {
        // initCause keeps the ClassNotFoundException as the cause for diagnosis.
        throw new NoClassDefFoundError().initCause(e);
      }
    }
    catch (Throwable t) {
      // Rethrows the throwable as it is, with no further wrapping.
      throw rethrow(t);
    }
  }

  /**
   * Unchecked cast lets any Throwable, checked ones included, propagate without a throws clause.
   * It never returns normally. The RuntimeException return type only lets callers write "throw
   * rethrow(t)" so the compiler sees the branch end.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site and generics are erased, so the cast
    // checks nothing at run time and the original object is thrown as it is, checked or not.
    throw (T) thrown;
  }

}
