package com.mirafen.tools;

import com.mirafen.BookAdapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;

/**
 * Adds a "No Fill" button below the same colour grid. The two panels sit in a split pane whose
 * divider has zero size.
 */
public class PVColorPickerNoFill extends PVColorPicker implements ActionListener {

	
	public static String NOFILL_BUTTON ="noFillButton";
  
  /**
   *  ActionEvent to pass to the listeners
   */
  private ActionEvent event=new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "chooserChanged");

  JPanel colorPanel=null;
  JPanel noFillPanel=null;

	/**
	 * Constructor of {@link PVColorPickerNoFill} class.
	 *
	 * @param book
	 * @param keepFocus
	 */
	public PVColorPickerNoFill(BookAdapter book, boolean keepFocus) {
		// The no-argument superclass constructor builds no grid. The palette must be set here
		// before createColorPanel reads it.
		super();

		palette=book.getPalette();
		setFocusCycleRoot(keepFocus);
    setFocusTraversalPolicyProvider(keepFocus);

		colorPanel=createColorPanel();
		noFillPanel=createNoFillPanel();

    JSplitPane sp = new JSplitPane(JSplitPane.VERTICAL_SPLIT,colorPanel,noFillPanel);
    sp.setDividerSize(0);
    sp.setBorder(BorderFactory.createEmptyBorder());

		add(sp);
		// Left-aligned flow with no gaps, so the split pane sits flush in the corner.
		setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
		setBorder(BorderFactory.createEmptyBorder());

		// Each sub-panel gets its own bindings, so the arrows work whichever panel holds the
		// focused button.
		this.addArrowKeyNavigation(colorPanel);
		this.addArrowKeyNavigation(noFillPanel);
	}

  /**
   * Creates the color panel 
   *
   * @return the panel containing all the colors
   */
  private JPanel createColorPanel(){
    JPanel panel=new JPanel();;
    GridLayout layout=new GridLayout(NUM_ROWS,NUM_COLUMNS);
    panel.setLayout(layout);
    int cell=8;
    ButtonGroup group=new ButtonGroup();
    for (int j=0;j<NUM_ROWS;j++) {
      for (int i=0;i<NUM_COLUMNS;i++) {
        Color c=new Color(palette.getRGB(cell++));
        PVColorButton b=new PVColorButton(c);
        b.setPreferredSize(new Dimension(20,20));
        group.add(b);
        // The inherited actionPerformed records the colour and button name, then notifies the
        // listeners.
        b.addActionListener(this);
        panel.add(b);
      }
    }
    return panel;
  }
  
  /**
   * Creates the no-fill panel for showing the no fill color
   * 
   * @return the panel containing the no fill color
   */
  private JPanel createNoFillPanel(){
    JPanel panel=new JPanel();
    ButtonGroup group=new ButtonGroup();

    Color c=Color.WHITE;
    PVColorButton b=new PVColorButton(c);
    // This name lets listeners tell No Fill apart from a colour through getButtonName. The button
    // itself shows white.
    b.setName(NOFILL_BUTTON);
    b.setPreferredSize(new Dimension(18,18));
    b.setBorderPainted(true);
    b.addActionListener(this);
    group.add(b);
    panel.add(b);
    JLabel noFillLabel =new JLabel("No Fill"); //$NON-NLS-1$
    noFillLabel.setFont(new Font(null, Font.PLAIN, 14));
    noFillLabel.setPreferredSize(new Dimension(120, 20));

    panel.add(noFillLabel);

    return panel;
  }
  
  /**
   * Focus first color cell of color panel
   */
	@Override
  public void focusFirstColor(){
	  // Targets the grid, since this panel's own first child is the split pane.
	  colorPanel.getComponent(0).requestFocus();
	}
	
  /**
   * Selects the button at a certain index of the color panel
   *
   * @param index
   */
	@Override
  public void setSelected(int index){
	  // Targets the grid, since this panel's own first child is the split pane.
	  try {
	    ((AbstractButton)colorPanel.getComponent(index)).doClick();
	  } catch (ArrayIndexOutOfBoundsException e) {
	  }
	}

  /**
   * Adds the arrow key navigation of the color grid on the particular panel.
   *
   * @param panel
   */
  protected void addArrowKeyNavigation(JPanel panel){
    InputMap im=panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap am=panel.getActionMap();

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
      for (int i = 0; i < PVColorPickerNoFill.this.colorPanel.getComponentCount(); i++) {
        Component comp = PVColorPickerNoFill.this.colorPanel.getComponent(i);
        if (Objects.equals(comp,c)) {
         componentIndex = i;
          break;
        }
      }
      int widgetCol = componentIndex % NUM_COLUMNS;
      int widgetRow = componentIndex /NUM_COLUMNS;
      
      
      // Focus outside the grid, for example on the No Fill button, sends any arrow to the first
      // colour.
      if (componentIndex < 0) {
        // focus is not on the color panel(may be on no fill panel)
        // so we request the focus on the first color component
        PVColorPickerNoFill.this.focusFirstColor();
        return;
      }
      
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
      
      // A row of 0 after Down means the move wrapped from the last row, so focus goes to No Fill
      // instead. For example, index 50 (row 6) goes down to No Fill. Up from row 0 still wraps to
      // row 6.
      if((widgetRow % NUM_ROWS == 0) && ( keyCode == KeyEvent.VK_DOWN)){
        PVColorPickerNoFill.this.noFillPanel.getComponent(0).requestFocus();
        return;
      }
      
      componentIndex = widgetRow * NUM_COLUMNS +widgetCol;
      PVColorPickerNoFill.this.colorPanel.getComponent(componentIndex).requestFocus();
    }
  }

}
