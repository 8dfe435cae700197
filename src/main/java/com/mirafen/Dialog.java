/*
 * Provides a base JDialog owned by the nearest JFrame enclosing a given component, with OK and
 * Cancel buttons and itself registered as its own window, focus and key listener. The OK button
 * and Enter in a text field call onOK; Cancel, Escape and the window close control call canceled,
 * which records the cancel before disposing. show places the dialog near the component and clamps
 * it to the screen before it appears. Closing returns focus to the component and drops the
 * listeners. Subclasses override onOK, getFocusComponent and setSelected.
 */
package com.mirafen;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

/**
 *
 * Base class for dialogs.
 *
 */
abstract public class Dialog extends JDialog
							 implements WindowListener, ActionListener,
										FocusListener, KeyListener,ChangeListener, DocumentListener, ListSelectionListener{
								 
	protected JComponent m_component;
	public JButton btOK;
	public JButton btCancel;
	
	/**
	 * Set only by canceled and read through wasCanceled; it stays false when the dialog closes
	 * through onOK.
	 */
	private boolean canceled;
	private boolean restoreFocus;
	/**
	 * Guards dispose so its body runs once, even though canceled, onOK and windowClosing can each
	 * reach it.
	 */
	private boolean bottom;

	/**
	 * Created lazily and shared by every dialog whose component has no enclosing frame.
	 */
	private static JFrame sharedOwner;

	protected Dialog( JComponent component, String title, boolean isModal) {

		super( getParentFrame(component), title, isModal);

		m_component = component;

		addWindowListener(this);
		addFocusListener(this);
		addKeyListener(this);

		btOK = new JButton("OK");
		btCancel = new JButton("Cancel");
			
		// Making OK the default button lets the root pane fire it when Enter is pressed.
		getRootPane().setDefaultButton(btOK);
		
		restoreFocus = true;
	}

	public void actionPerformed( ActionEvent evt) {

        Object src = evt.getSource();
		if ( src == btOK)
			onOK();

		else if ( src == btCancel)
			canceled();

		return;
	}

	protected void canceled() {
		canceled = true;
		dispose();
		return;
	}

	public void changedUpdate(DocumentEvent e){
	}
	
	public void dispose() {
		if (!bottom){
			bottom=true;
			setVisible(false);
			super.dispose();
		}
	}

    public void focusGained( FocusEvent evt) {

        // These selection changes happen only for text components that have this dialog added as
        // their focus listener; the dialog itself never matches.
        if ( evt.getSource() instanceof JTextComponent)
            ((JTextComponent) evt.getSource()).selectAll();

        return;
    }

	public void focusLost( FocusEvent evt) {

        if ( evt.getSource() instanceof JTextComponent)
            ((JTextComponent) evt.getSource()).select(0,0);

		return;
	}
    
	protected JComponent getFocusComponent() { return btOK; }

	public Insets getInsets() {
		
		Insets in = super.getInsets();
		// Every edge gets an extra 10 pixels, so a top inset of 30 becomes 40.
		return new Insets( in.top + 10, in.left + 10, in.bottom + 10, in.right + 10);
	}

	
	/**
	 * If no JFrame encloses the component, or it is null, a shared JFrame that is never shown
	 * becomes the owner.
	 */
	protected static JFrame getParentFrame( Component component) {

		// Walks up the parent chain until it reaches a JFrame or runs out at null.
		for ( ; component != null && !(component instanceof JFrame); component = component.getParent())
			;
		if ( component != null)
			return (JFrame) component;
		if ( sharedOwner == null)
			sharedOwner = new JFrame();
		return sharedOwner;
	}

	public void insertUpdate(DocumentEvent arg0) {
		
		setSelected();
	}

	public void keyPressed( KeyEvent evt) {

		int key = evt.getKeyCode();

		if ( key == KeyEvent.VK_ESCAPE)
			canceled();

		else if ( key == KeyEvent.VK_ENTER &&
			      evt.getSource() instanceof JTextField)
			onOK();

		return;
	}

	public void keyReleased( KeyEvent evt) { return; }

	public void keyTyped( KeyEvent evt) { return; }

	protected void onOK() {
		
		dispose();
		return;
	}

	public void removeUpdate(DocumentEvent arg0) {
		
		setSelected();
	}
	
	protected void setCmd( boolean restoreFocus){
		
		this.restoreFocus = restoreFocus;
	}

	protected void setPlacement() {

		pack();

		Dimension dialogSize = getSize();
		Dimension screenSize = getToolkit().getScreenSize();
		Dimension size = m_component.getSize();
		// getLocationOnScreen requires the component to be showing, so show must be called while
		// it is on screen.
		Point screenOrigin = m_component.getLocationOnScreen();
		double spacer = 0.2;
		double rightSide = 0.1;

		// The dialog starts 20 percent into the component and keeps 10 percent of the screen width
		// free on the right: a component 1000 wide at x 100 on a 1920 screen gives offsetX 300 and
		// leaves 1920 - 300 - 192 = 1428 pixels, enough for a 400 wide dialog, while a 1500 wide
		// one moves to 1920 - 1500 - 192 = 228.
		int offsetX = (int) (spacer * size.width) + screenOrigin.x;
		int offsetY = (int) (spacer * size.height) + screenOrigin.y;
		rightSide *= screenSize.width;
		int pixelsLeft = screenSize.width - offsetX - (int) rightSide;

		// Check for the right side of the dialog running off the screen.
		if ( pixelsLeft < dialogSize.width)
			offsetX = screenSize.width - dialogSize.width - (int) rightSide;

		// The bottom margin is 10 percent of the screen height, applied the same way; the Math.max
		// below keeps the origin from going negative when the dialog is larger than the room
		// available.
		double frameWidth = 0.1;
		frameWidth *= screenSize.height;
		int topOfFrame = (int)frameWidth;
		pixelsLeft = screenSize.height - offsetY - topOfFrame;

		// Check for the bottom of the dialog running off the screen.
		if ( pixelsLeft < dialogSize.height)
			offsetY = screenSize.height - dialogSize.height - topOfFrame;

		setLocation( Math.max( offsetX, 0), Math.max( offsetY, 0));

		// The layout is cleared after pack, so components keep the bounds pack gave them and are
		// not laid out again.
		getContentPane().setLayout(null);
		
		return;
	}

	public void show() {

		// Placement runs before super.show so the dialog appears already at its final size and
		// location.
		setPlacement();

		setResizable(false);
		RepaintManager rm = RepaintManager.currentManager(this);
		rm.paintDirtyRegions();
		
		super.show();

		return;
	}

	public void stateChanged(ChangeEvent arg0) {
	}
	
	protected void setSelected(){}

	public void valueChanged(ListSelectionEvent evt) {
	}

	public boolean wasCanceled() { return canceled; }
	public void windowActivated( WindowEvent evt) { return; }

	public void windowClosed( WindowEvent evt) {

		try{
			// After this cleanup m_component is null, so the dialog cannot be placed and shown
			// again; any Throwable raised here is swallowed so closing still completes.
			if (restoreFocus)
				m_component.requestFocus();
			
			m_component = null;

			removeWindowListener(this);

			removeFocusListener(this);
			removeKeyListener(this);
			
			Component c = getFocusOwner();
			if ( c instanceof JTextComponent)
				((JTextComponent) c).setCaret(null);
		}catch(Throwable e){
			// cleanup failures are ignored
		}
		return;
	}

	public void windowClosing( WindowEvent evt) {

		// The window's close control counts as a cancel, so wasCanceled returns true afterwards.
		canceled();
		return;
	}

	public void windowDeactivated( WindowEvent evt) { return; }

	public void windowDeiconified( WindowEvent evt) { return; }

	public void windowIconified( WindowEvent evt) { return; }

	public void windowOpened( WindowEvent evt) {

		setBackground(getContentPane().getBackground());

		// Focus goes to btOK unless a subclass overrides getFocusComponent.
		getFocusComponent().requestFocus();
		return;
	}
}
