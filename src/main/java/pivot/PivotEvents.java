/*
 * Declares how error, decision and change listeners are registered on pivot-related objects.
 */
package pivot;

import com.mirafen.util.ChangeListener;

public interface PivotEvents {

  public void addErrorListener(
    PivotErrorListener pivotErrorListener);

  public void addDecisionListener(
    DecisionListener pivotDecisionListener);

  public void addChangeListener(
    ChangeListener changeListener);

}
