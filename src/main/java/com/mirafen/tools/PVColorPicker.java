package com.mirafen.tools;

import com.mirafen.BookAdapter;
import com.mirafen.paint.Palette;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * A grid of 7 rows by 8 columns of palette colour buttons. Picking one records its colour and
 * name, then notifies the listeners.
 */
public class PVColorPicker extends JPanel implements ActionListener {

	/**
	 * Number of columns and rows
	 */
	protected static final int NUM_COLUMNS = 8;
	protected static final int NUM_ROWS = 7;
	
	/**
	 *  Hold a reference to the listeners
	 */
	protected List<ActionListener> actionListeners=new ArrayList<>();

	/**
	 * Palette
	 */
	protected Palette palette=null;
	
	/**
	 * Selected color
	 */
	protected Color selectedColor;
	
	/**
	 * Button name
	 */
	protected String buttonName;
	
	/**
	 *  ActionEvent to pass to the listeners
	 */
	private ActionEvent event=new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "chooserChanged");

  /**
   * Constructor of {@link PVColorPicker} class.
   */
	public PVColorPicker() {
		// Leaves palette null and builds no grid; subclasses set the palette and build their own
		// content.
		super();
	}

  /**
   * Constructor of {@link PVColorPicker} class.
   * 
   * @param bookAdapter
   *          the book adapter
   * @param cycleFocus
   *          whether this panel is a focus cycle root
   */
	public PVColorPicker(BookAdapter bookAdapter, boolean cycleFocus) {
		super();
		// The palette must be set before create() reads colours from it.
		palette=bookAdapter.getPalette();

		GridLayout layout=new GridLayout(NUM_ROWS,NUM_COLUMNS);
		setLayout(layout);

    // When true, focus traversal cycles within this panel's buttons.
    setFocusCycleRoot(cycleFocus);
    setFocusTraversalPolicyProvider(cycleFocus);

		this.create();

		this.addArrowKeyNavigation();
	}
	
	/**
	 * Adds the arrow key navigation of the color grid on this panel.
	 */
	protected void addArrowKeyNavigation(){
    // The ancestor-of-focused map makes the arrows work while a child button holds focus.
    InputMap im=getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap am=getActionMap();

    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "upArrowKey");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "downArrowKey");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "leftArrowKey");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "rightArrowKey");

    am.put("upArrowKey", new ArrowKeyAction(KeyEvent.VK_UP));
    am.put("downArrowKey", new ArrowKeyAction(KeyEvent.VK_DOWN));
    am.put("leftArrowKey", new ArrowKeyAction(KeyEvent.VK_LEFT));
    am.put("rightArrowKey", new ArrowKeyAction(KeyEvent.VK_RIGHT));
	}

	/**
	 * Add an action listener on this bar.
	 * 
	 * @param actionlistener
	 *          An action listener, notified when the chooser selection changes.
	 */
	public void addActionListener(ActionListener actionlistener) {
		actionListeners.add(actionlistener);
	}

	/**
	 * @param actionListener
	 */
	public void removeActionListener(ActionListener actionListener){
		actionListeners.remove(actionListener);
	}
	/**
	 *  Set another event to send to the listeners
	 *  @param event
	 */
	public void setEvent(String event){
		// Listeners receive this event, whose source is the picker, not the button. They read
		// getSelectedColor and getButtonName instead.
		this.event=new ActionEvent(this, ActionEvent.ACTION_PERFORMED, event);
	}
	/**
	 * Called when a button in the menus are pressed.
	 * 
	 * @param e
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// keep a handle of the button pressed
		PVColorButton pcb=(PVColorButton)e.getSource();
		// Colour and name are stored before notifying, so listeners can read them.
		selectedColor=pcb.getColor();
		buttonName=pcb.getName();
		
		/* notify the listeners */
		for (ActionListener al:actionListeners) {
			al.actionPerformed(event);
		}
	}

	/**
	 * Builds the color-picker
	 */
	private void create(){
		// Palette cells 8 through 63 fill the 56 buttons in row order.
		int cell=8;
		// The group keeps at most one button selected.
		ButtonGroup group=new ButtonGroup();

		for (int j=0;j<NUM_ROWS;j++) {
			for (int i=0;i<NUM_COLUMNS;i++) {
				Color c=new Color(palette.getRGB(cell++));
				PVColorButton b=new PVColorButton(c);
				b.setPreferredSize(new Dimension(20,20));
				group.add(b);
				b.addActionListener(this);
				add(b);
			}
		}
	}

	/**
	 * Selects the button at a certain index
	 * 
	 * @param index
	 */
	public void setSelected(int index){
		try {
			Component c=this.getComponent(index);
			if (c instanceof AbstractButton) {
				AbstractButton b=(AbstractButton)c;
				// doClick fires actionPerformed, so listeners are notified as for a mouse click.
				b.doClick();
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
	}

	/**
	 * @return the selected color, or null if no color was chosen
	 */
	public Color getSelectedColor(){
		return this.selectedColor;
	}
	
	/**
	 * @return the name of the button that was pressed
	 */
	public String getButtonName(){
		return this.buttonName;
	}
	
	/**
	 * Focus first color cell
	 */
	public void focusFirstColor(){
    this.getComponent(0).requestFocus();
	}
	
  /**
   * An action binding up/down/leftright/arrow key actions to this component
   */
  private class ArrowKeyAction extends AbstractAction {
    private static final long serialVersionUID = -976092655139653678L;
    private int keyCode;

    private ArrowKeyAction(int keyCode) {
      this.keyCode = keyCode;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      int componentIndex = -1;
      Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      // find the current component with focus
      for (int i = 0; i < getComponentCount(); i++) {
        Component comp = PVColorPicker.this.getComponent(i);
        if (Objects.equals(comp,c)) {
          componentIndex = i;
          break;
        }
      }
      if (componentIndex < 0) {
        // focus is not left/right/up/down
        // could be another component or no focus at all
        return;
      }
      // Moves wrap within the grid. Right from index 7 (row 0, column 7) goes to index 0; up from
      // row 0 goes to row 6.
      int widgetCol = componentIndex % NUM_COLUMNS;
      int widgetRow = componentIndex /NUM_COLUMNS;
      switch (keyCode) {
      case KeyEvent.VK_LEFT:
        widgetCol = (widgetCol - 1 + NUM_COLUMNS) % NUM_COLUMNS;
        break;
      case KeyEvent.VK_UP:
        widgetRow = (widgetRow - 1 + (NUM_ROWS)) % (NUM_ROWS);
        break;
      case KeyEvent.VK_RIGHT:
        widgetCol = (widgetCol + 1) % NUM_COLUMNS;
        break;
      case KeyEvent.VK_DOWN:
        widgetRow = (widgetRow + 1) % (NUM_ROWS);
        break;
      }
      componentIndex = widgetRow * NUM_COLUMNS +widgetCol;
      PVColorPicker.this.getComponent(componentIndex).requestFocus();
    }
  }
}
