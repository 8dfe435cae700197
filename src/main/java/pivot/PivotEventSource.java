/*
 * Lets callers register listeners for pivot error, decision and change events; no removal methods
 * are declared.
 */
package pivot;

import com.mirafen.util.ChangeListener;

public interface PivotEventSource
{
    /**
     * Adds an error listener.
     */
    public abstract void addErrorListener(PivotErrorListener listener);

    public abstract void addDecisionListener(DecisionListener listener);

    public abstract void addChangeListener(ChangeListener listener);
}
