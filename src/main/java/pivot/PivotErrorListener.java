package pivot;

import java.util.EventListener;

/**
 * A listener that will be notified of PivotTable errors.
 */
public interface PivotErrorListener extends EventListener
{
  /**
   * Error kinds passed to onError. Each constant below is a distinct instance of this final class.
   */
  public static final class EType extends com.mirafen.util.EnumBase
  {
    /** Circular reference error. */
    public static final EType eCircularReference = new EType();

    /** Too many items error. */
    public static final EType eTooManyItems = new EType();
  }

  /**
   *	Called when an error occurs.
   *	@param type errorType.
   */
  void onError(final EType type);
}
