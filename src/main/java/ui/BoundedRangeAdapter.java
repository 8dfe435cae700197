package ui;

/**
 * The range of a scrolling control as a Swing range model, joined to the source whose user
 * actions move it.
 */
public interface BoundedRangeAdapter extends javax.swing.BoundedRangeModel {

	/** The source that the range belongs to. */
	UIEventSource getSource();
}
