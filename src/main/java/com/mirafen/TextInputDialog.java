/*
 * Modal dialog that asks for one text value. It shows a label made from the title, a single-line
 * field or a wrapping text area, and the Dialog's OK and Cancel buttons. The entered value is read
 * back through getText.
 */
package com.mirafen;

import com.mirafen.tools.DialogGridLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class TextInputDialog extends Dialog {
    private JTextComponent textComponent;
    public TextInputDialog(Component parent,String title,String defaultText,int rows,int columns) {
        // The parent must be a JComponent, or this cast throws ClassCastException.
        super((JComponent)parent,title,true);
            
        // A null default becomes an empty string, so both text components start with non-null
        // text.
        if (defaultText==null) {
            defaultText = "";
        }
                
        JComponent textComp;
        
        // Only a row count of exactly 1 gives a JTextField. Any other count gives a JTextArea,
        // whose constructor throws IllegalArgumentException for a negative count.
        if (rows==1) {
            JTextField text = new JTextField(defaultText,columns);
            textComponent = text;
            textComp = text;
            
        } else {
            JTextArea text = new JTextArea(rows,columns);
            text.setLineWrap(true);
            text.setText(defaultText);
            // Only the multi-line area registers this dialog as focus and document listener; the
            // single-line field does not.
            text.addFocusListener(this);
            text.getDocument().addDocumentListener(this);
            textComponent = text;
            
            // The scroll pane is what goes into the layout, while textComponent keeps the area
            // itself, so getText reads the area.
            JScrollPane pane = new JScrollPane(text);
            textComp = pane;
            
        }
        
        Container contentPane = getContentPane();
        
        DialogGridLayout layout = new DialogGridLayout();
        // The label is the title plus a colon, so the title "Name" gives "Name:".
        layout.insertHW(this,contentPane, new JLabel(title+":"), 0, 0);
        layout.insert(this,contentPane, textComp, 0, 1);

        layout.insert(this,
            contentPane, 
            btOK, 
            1, 0, 1, 1, 0,0,0,0,
            new Insets(5,10,0,0),
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.NORTH
        );
            
        layout.insert(this,
            contentPane, 
            btCancel, 
            1, 1, 1, 1, 0,0,0,0,
            new Insets(5,10,0,0),
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.NORTH
        );
        
    }

    public String getText() {
        return textComponent.getText();
    }

}
