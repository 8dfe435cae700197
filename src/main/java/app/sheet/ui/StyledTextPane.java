/*
 * A Swing styled text pane that implements the application's TextArea. It converts application
 * fonts, whose sizes are in twentieths of a point, to and from document attributes, scaling them
 * by the zoom and the screen resolution. It keeps a current font, a default font and a last input
 * font that typing and replacement fall back on. Paragraph alignment and top margin are applied to
 * the whole document, and painting can be clipped to a rectangle given with the bounds. Document
 * changes, caret moves and right-button releases reach the registered TextAreaListeners under the
 * adapter lock. The pane hooks itself to those event sources only while at least one listener is
 * registered.
 */
package app.sheet.ui;

import app.peer.BaseControlAdapter;

import ui.TextArea;
import ui.TextAreaListener;

import com.mirafen.mvc.ViewRegion;
import com.mirafen.mvc.ViewAdapter;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Font;
import com.mirafen.paint.EdgeOffsets;
import com.mirafen.paint.StyleColor;
import com.mirafen.paint.KZ;
import com.mirafen.paint.RichTextRunList;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JTextPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class StyledTextPane extends JTextPane
   implements TextArea,
              DocumentListener,
              CaretListener,
              MouseListener
{
   /**
    * Copied from the adapter in the constructor. When set, paint turns on text antialiasing.
    */
   private boolean m_bUseAntialiasing = false;

   public static final long serialVersionUID = 1L;
   /**
    * A clip in the same coordinates as the bounds, set by setBoundsWithClip. A zero width or
    * height means paint does not clip.
    */
   private transient Rectangle m_clip = new Rectangle();
   private transient BaseControlAdapter adapter;
   private transient Font currentFont = null;
   /**
    * Zoom as a percentage, where 100 means no scaling. It is used by every font conversion and by
    * the preferred size.
    */
   private transient int zoom = 100;
   private transient Font defaultFont;
   private transient boolean focused;
   private transient ViewRegion contextMenuHandler;
   private transient int resolution = -1;
   /**
    * The font of the input attributes at the last replaceSelection that had a font family. It is
    * restored when the input attributes have lost their family.
    */
   private transient Font lastInputFont = null;
   /**
    * Both this and horzAlign use -79 to mean not set. In that case applyParagraphAttributes uses
    * no space above and left alignment.
    */
   private transient int topMargin = -79;
   private transient int horzAlign = -79;
   private transient boolean wantsMouseEvents = true;
   private transient Object viewData;
   /**
    * Null whenever no listener is registered. Several methods check this to decide whether the
    * pane is hooked to the document, caret and mouse.
    */
   private transient Vector listeners;

   public StyledTextPane(ViewAdapter pAdapter, ViewRegion pContextMenuHandler, int backColor)
   {
      setEtchedBorder();

      this.adapter = (BaseControlAdapter) pAdapter;

      // Colors must be set up before getColor is used, both directly below and through
      // toAttributeSet.
      adapter.initColors();

      this.contextMenuHandler = pContextMenuHandler;

      defaultFont = Font.getLocalSansSerif(pAdapter, 200, false, false);
      defaultFont.setColor(new StyleColor(0));
      // currentFont is still null at this point, so the document and input attributes start out
      // with the default font.
      setCharacterAttributes(toAttributeSet(defaultFont), true);
      setFont(toAwtFont(defaultFont));
      setBackground(adapter.getColor(backColor));

      m_bUseAntialiasing = adapter.m_bTextAntialiasing;
   }

   public char charAt(int n)
   {
      // If n is outside the document, the method returns the zero character instead of throwing.
      char result = 0;
      try
      {
         result = getDocument().getText(n, 1).charAt(0);
      }
      catch (BadLocationException ele)
      {
         ;
      }
      return result;
   }

   public void destroy()
   {
      this.removeAllListeners();
   }

   public void getBounds(KZ rect)
   {
      Rectangle rect2 = super.getBounds();
      rect.setBounds(rect2.x, rect2.y, rect2.width, rect2.height);
   }

   public Dimension getPreferredSize()
   {
      Dimension result = super.getPreferredSize();

      // For example, at zoom 150 a width of 101 becomes (int)(151.5 + 0.5) = 152.
      if (zoom != 100)
      {
         result.width = (int) ((double) result.width * zoom / 100.0 + .5);
         result.height = (int) ((double) result.height * zoom / 100.0 + .5);
      }

      return result;
   }

   public int indexOf(char c)
   {
      return getText().indexOf(c);
   }

   public boolean isFocus()
   {
      return focused;
   }

   public void paint(Graphics graphics)
   {
      if (m_bUseAntialiasing)
      {
         ((Graphics2D) graphics).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
           RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      }
      Shape oldClip = null;
      // The clip applies only when one was set and it does not cover the whole component. The
      // clip's origin is turned into component coordinates, and the region kept runs from there to
      // the component's bottom-right corner. For bounds (50,20,100,30) and a clip at (60,25), the
      // result is setClip(10,5,90,25).
      if (m_clip.width != 0 && m_clip.height != 0)
      {
         Rectangle r2 = this.getBounds();
         if (m_clip.contains(r2) == false)
         {
            oldClip = graphics.getClip();

            int x1 = m_clip.x - r2.x;
            int y1 = m_clip.y - r2.y;
            int x2 = r2.width - x1;
            int y2 = r2.height - y1;
            graphics.setClip(x1, y1, x2, y2);
         }
      }
      super.paint(graphics);
      // The caller's clip is restored so that painting after this component is not affected.
      if (oldClip != null)
         graphics.setClip(oldClip);
   }

   public void replaceSelection(String content)
   {
      // When the input attributes carry no font family, the last known input font is restored
      // before inserting. Otherwise that font is recorded for later.
      if (getInputAttributes().getAttribute(StyleConstants.FontFamily) == null)
      {
         setInputFont(lastInputFont);
      }
      else
      {
         lastInputFont = fontFromAttributes(getInputAttributes());
      }

      // The selection bounds are read before the replacement, because super.replaceSelection moves
      // the caret.
      int oldStart = Math.min(getCaret().getDot(), getCaret().getMark());
      int oldEnd = Math.max(getCaret().getDot(), getCaret().getMark());

      super.replaceSelection(content);

      // When a selection was replaced and the input attributes now differ from the remembered
      // font, the inserted characters are restyled with that font. The input font is then reset to
      // it as well.
      if (oldStart != oldEnd)
      {
         if (lastInputFont != null && lastInputFont.equals(fontFromAttributes(getInputAttributes())) == false)
         {
            setFnt(lastInputFont, oldStart, content.length());
            setInputFont(lastInputFont);
         }
      }

      // Any selection left over is collapsed, and the caret goes to its end.
      setCaretPosition(getSelectionEnd());
   }

   public void setBoundsWithClip(int x, int y, int width, int height,
     int clipX, int clipY, int clipWidth, int clipHeight)
   {
      // The clip is stored before setBounds so that the repaint that follows already uses it.
      m_clip.setBounds(clipX, clipY, clipWidth, clipHeight);

      setBounds(x, y, width, height);
   }

   public void setText(String s)
   {
      // Text set this way takes the current font. If there is none, toAttributeSet and toAwtFont
      // fall back to the default font.
      setTxt(s, currentFont);
   }

   public boolean setTxt(String content, Font font)
   {
      boolean result = true;
      try
      {
         AttributeSet asFont = toAttributeSet(font);

         StyledDocument sd = getStyledDocument();

         int len = sd.getLength();

         // The whole document is cleared first, so the new content replaces all previous text and
         // styling.
         if (len > 0)
            sd.remove(0, len);

         sd.insertString(0, content, asFont);
         setCharacterAttributes(asFont, true);
         // If any step above throws, the method returns false and currentFont keeps its old value.
         currentFont = font;
         setFont(toAwtFont(font));
      }
      catch (Exception exc)
      {
         result = false;
      }
      return result;
   }

   private int pixelsPerInch()
   {
      if (resolution == -1)
      {
         // Queried once and cached; -1 means not yet read. Without a screen (headless) the
         // screen preferences give it.
         resolution = java.awt.GraphicsEnvironment.isHeadless()
               ? com.mirafen.paint.ScreenPreferences.getPreferences(adapter.getGroup()).getScreenResolutionY()
               : getToolkit().getScreenResolution();
      }
      return resolution;
   }

   private int toPixels(int nPoints20)
   {
      // Sizes are in twentieths of a point, which is 1440 per inch, and 144000 also folds in the
      // zoom percentage. At 96 dpi, 200 gives (int)(13.33 + 0.5) = 13 pixels, and at zoom 150 it
      // gives 20.
      if (zoom != 100)
         return (int) ((double) nPoints20 * pixelsPerInch() * zoom / 144000 + .5);
      else
         return (int) ((double) nPoints20 * pixelsPerInch() / 1440 + .5);
   }

   /**
    * Builds the AWT font used to render the given font, falling back to
    * the default font when none is given.
    */
   private java.awt.Font toAwtFont(Font font)
   {
      if (font == null)
         font = defaultFont;

      int style = 0;
      if (font.getBold())
         style |= java.awt.Font.BOLD;
      if (font.getItalic())
         style |= java.awt.Font.ITALIC;

      // The size goes through toPixels, so the AWT font follows both zoom and resolution.
      return new java.awt.Font(font.getName(), style, toPixels(font.getHeight()));
   }

   /**
    * Converts a font into the character attributes of the styled document,
    * falling back to the current and then to the default font.
    */
   private AttributeSet toAttributeSet(Font font)
   {
      if (font == null)
         font = currentFont;
      if (font == null) // still
         font = defaultFont;

      SimpleAttributeSet sas = new SimpleAttributeSet();

      StyleConstants.setFontFamily(sas, font.getName());
      StyleConstants.setFontSize(sas, toPixels(font.getHeight()));
      StyleConstants.setBold(sas, font.getBold());
      StyleConstants.setItalic(sas, font.getItalic());
      StyleConstants.setUnderline(sas, font.getUnderline());
      StyleConstants.setStrikeThrough(sas, font.getStrikeout());
      // The font's color is stored as a palette index, and the adapter resolves it to an AWT
      // color.
      StyleConstants.setForeground(sas, adapter.getColor(font.getColor().getIndex()));

      return sas;
   }

   public boolean setFnt(Font font, int nPosition /* 0-based */, int nNumChars)
   {
      boolean result = true;
      try
      {
         // Styling from position 0 also makes this font the current font and the input font, even
         // when nNumChars does not reach the end of the text.
         if (nPosition == 0)
         {
            currentFont = font;
            setCharacterAttributes(toAttributeSet(font), true);
            setFont(toAwtFont(font));
         }

         StyledDocument sd = getStyledDocument();

         // -1 stands for everything up to the end of the document.
         if (nNumChars == -1)
            nNumChars = sd.getLength();

         // Passing true replaces all earlier character attributes of the range, rather than
         // merging with them.
         sd.setCharacterAttributes(nPosition, nNumChars, toAttributeSet(font), true);
      }
      catch (Exception exc)
      {
         result = false;
      }
      return result;
   }

   private boolean applyParagraphAttributes()
   {
      try
      {
         SimpleAttributeSet sas = new SimpleAttributeSet();

         // The top margin is applied as space above each paragraph, and the alignment codes map as
         // 1 left, 2 center, 3 right and 5 justified. Any other code returns false before the
         // document is touched.
         StyleConstants.setSpaceAbove(sas, topMargin != -79 ? topMargin : 0f);

         if (horzAlign == -79)
            StyleConstants.setAlignment(sas, StyleConstants.ALIGN_LEFT);
         else
            switch (horzAlign)
            {
               case 1:
                  StyleConstants.setAlignment(sas, StyleConstants.ALIGN_LEFT);
                  break;
               case 2:
                  StyleConstants.setAlignment(sas, StyleConstants.ALIGN_CENTER);
                  break;
               case 3:
                  StyleConstants.setAlignment(sas, StyleConstants.ALIGN_RIGHT);
                  break;
               case 5:
                  StyleConstants.setAlignment(sas, StyleConstants.ALIGN_JUSTIFIED);
                  break;
               default:
                  return false;
            }

         StyledDocument sd = getStyledDocument();
         // The attributes go to every paragraph in the document.
         sd.setParagraphAttributes(0, sd.getLength(), sas, true);

         return true;
      }
      catch (Exception exc)
      {
         return false;
      }
   }

   public boolean setTopMargin(int margin)
   {
      // Returns false when the margin is unchanged, or when the attributes could not be applied.
      if (this.topMargin != margin)
      {
         this.topMargin = margin;
         return applyParagraphAttributes();
      }
      return false;
   }

   public boolean setHorzAlign(int align)
   {
      // Returns false when the alignment is unchanged, as well as for an unknown code or when
      // applying fails. In both failure cases the new code is still stored.
      if (align != horzAlign)
      {
         this.horzAlign = align;
         return applyParagraphAttributes();
      }
      return false;
   }

   public String getTxt()
   {
      try
      {
         // On failure the caller receives null, which removeUpdate checks for.
         return getStyledDocument().getText(0, getStyledDocument().getLength());
      }
      catch (Exception exc)
      {
         return null;
      }
   }

   /**
    * Converts character attributes of the styled document back into a font,
    * matching the family name against the available fonts.
    */
   private Font fontFromAttributes(AttributeSet set)
   {
      Font font = new Font(adapter);

      String fontName = StyleConstants.getFontFamily(set);
      String[] asFonts = adapter.getAvailableFonts();

      // The family name is matched against the available fonts without regard to case, and the
      // listed spelling replaces it. If nothing matches, the name is kept as it is.
      for (int k = 0; k < asFonts.length; k++)
      {
         if (fontName.equalsIgnoreCase(asFonts[k]))
         {
            fontName = asFonts[k];
            break;
         }
      }

      font.setFontName(fontName);

      /*
       * Font size in twentieths of a point, rounded to whole points before the zoom is undone
       */

      int fontSize = (int) (StyleConstants.getFontSize(set) * 72.0 / pixelsPerInch() + .5) * 20;
      // Pixels are rounded to whole points, then multiplied by 20, and then the zoom is undone. At
      // 96 dpi, 13 pixels gives 10 points, which is 200. At zoom 150 that becomes (int)(133.33 +
      // 0.5) = 133.
      if (zoom != 100)
         fontSize = (int) (fontSize * 100.0 / zoom + .5);

      font.setSize((short) fontSize);

      font.m_bBold = StyleConstants.isBold(set);
      font.m_bItalic = StyleConstants.isItalic(set);
      font.m_bStrikeout = StyleConstants.isStrikeThrough(set);
      font.m_bUnderline = StyleConstants.isUnderline(set);
      // The foreground color is mapped to the nearest palette index, so colors outside the palette
      // change when read back.
      font.setColor(new StyleColor(adapter.getPalette().getNearestPaletteIndex(
        StyleConstants.getForeground(set).getRGB(), -1)));
      return font;
   }

   public RichTextRunList getRuns()
   {
      StyledDocument doc = getStyledDocument();

      int length = doc.getLength();

      RichTextRunList list = new RichTextRunList();

      // This font stays in the list only when the document is empty. Otherwise the first
      // character's font replaces it.
      list.setFont(this.currentFont != null ? this.currentFont : defaultFont);

      if (length > 0)
      {
         AttributeSet lastSet = null;
         Font lastFont = null;

         // Each character is checked, but fonts are built only where the attribute set changes. A
         // run is added only when the resulting font differs, so attribute changes that do not
         // affect the font do not split runs. For example, with "abXY" where only X and Y are
         // bold, the list gets a plain font and then the bold font at index 2.
         for (int k = 0; k < length; k++)
         {
            Element element = doc.getCharacterElement(k);

            AttributeSet as = element.getAttributes();

            if (as != null)
            {
               if (lastSet == null && lastFont == null)
               {
                  lastSet = as;
                  lastFont = fontFromAttributes(as);
                  list.setFont(lastFont);
               }
               else if (as != lastSet && !as.isEqual(lastSet)) // change?
               {
                  Font font = fontFromAttributes(as);

                  if (font.equals(lastFont) == false)
                  {
                     lastSet = as;
                     lastFont = font;
                     list.addFont(lastFont, k);
                  }
               }
            }
         }
      }

      return list;
   }

   public int getHorzAlign()
   {
      // An unset value (-79), or any other negative value, is reported as 1, which is left.
      return horzAlign >= 0 ? horzAlign : 1;
   }

   public DeviceContextBase getDC()
   {
      // The device context is scaled to the pane's zoom, so drawing through it matches the text's
      // font sizes.
      DeviceContextBase result = adapter.getDC(this, this.getGraphics(), true);
      result.setScale(zoom);
      return result;
   }

   /*
    * (non-Javadoc)
    * @see java.awt.Component#processEvent(java.awt.AWTEvent)
    */
   protected void processEvent(AWTEvent e)
   {
      // The focus flag is updated before default processing. caretUpdate uses this flag to report
      // caret moves only while the pane has focus.
      switch (e.getID())
      {
         case FocusEvent.FOCUS_GAINED:
            focused = true;
            break;
         case FocusEvent.FOCUS_LOST:
            focused = false;
            break;
         default:
            break;
      }

      super.processEvent(e);
   }

   /*
    * (non-Javadoc)
    * @see java.awt.Component#isManagingFocus()
    */
   public boolean isManagingFocus()
   {
      return true;
   }

   public void setWantsMouseEvents(boolean bWantsMouseEvents)
   {
      wantsMouseEvents = bWantsMouseEvents;
   }

   public boolean wantsMouseEvents()
   {
      return wantsMouseEvents;
   }

   public void setViewData(Object obj)
   {
      viewData = obj;
   }

   public Object getViewData()
   {
      return viewData;
   }

   public void setCheckedText(String text)
   {
      // Setting the same text again is skipped, because setText clears and refills the document
      // and resets the fonts.
      if (text.equals(getText()) == false)
      {
         setText(text);
      }
   }

   // Listener support

   private int indexOfListener(TextAreaListener listener)
   {
      // Listeners are compared by identity, not with equals.
      if (listeners != null)
      {
         for (int i = 0; i < listeners.size(); ++i)
         {
            if (listener == listeners.elementAt(i))
            {
               return i;
            }
         }
      }
      return -1;
   }

   /**
    * Duplicates are matched by identity and ignored. The pane hooks itself to the document, the
    * caret and the mouse only while at least one TextAreaListener is registered.
    */
   public void addListener(TextAreaListener listener)
   {
      if (indexOfListener(listener) < 0)
      {
         if (listeners == null)
         {
            getDocument().addDocumentListener(this);
            addCaretListener(this);
            addMouseListener(this);
            listeners = new Vector();
         }
         listeners.addElement(listener);
      }
   }

   public void removeListener(TextAreaListener listener)
   {
      // Removing a listener that was never added does nothing. Removing the last one unhooks the
      // pane from the document, caret and mouse.
      if (indexOfListener(listener) >= 0)
      {
         listeners.removeElement(listener);

         if (listeners.size() < 1)
         {
            getDocument().removeDocumentListener(this);
            removeCaretListener(this);
            removeMouseListener(this);
            listeners = null;
         }
      }
   }

   public void removeAllListeners()
   {
      // When no listeners are registered nothing happens. destroy relies on this method.
      if (listeners != null)
      {
         while (listeners.size() > 0)
         {
            listeners.removeElementAt(0);
         }
         getDocument().removeDocumentListener(this);
         removeCaretListener(this);
         removeMouseListener(this);

         listeners = null;
      }
   }

   private void notifyListeners(int type, int start, int length)
   {
      // Every listener is called while the adapter lock is held. An exception from one listener
      // skips the rest and is printed, and the lock is still released. The type codes are 1
      // changed, 2 inserted, 3 removed and 4 caret.
      if (listeners != null)
      {
         try
         {
            adapter.getLock();
            for (int i = 0; i < listeners.size(); ++i)
            {
               TextAreaListener listener = (TextAreaListener) listeners.elementAt(i);
               listener.update(this, type, start, length);
            }
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
         finally
         {
            adapter.releaseLock();
         }
      }
   }

   // DocumentListener

   public void changedUpdate(DocumentEvent e)
   {
      notifyListeners(1, e.getOffset(), e.getLength());
   }

   public void insertUpdate(DocumentEvent e)
   {
      notifyListeners(2, e.getOffset(), e.getLength());
   }

   public void removeUpdate(DocumentEvent e)
   {
      notifyListeners(3, e.getOffset(), e.getLength());

      // If a removal starting at 0 leaves the document empty, the caret is reset. The input
      // attributes go back to the current font, or the default font, so the next typed text uses
      // it.
      if (e.getOffset() == 0)
      {
         String txt = getTxt();
         if (txt == null || txt.length() == 0)
         {
            setCaretPosition(0);
            setCharacterAttributes(toAttributeSet(null), true);
         }
      }
   }

   // CaretListener

   public void caretUpdate(CaretEvent e)
   {
      if (isFocus())
      {
         // The length is the mark minus the dot, so a backward selection gives a negative value.
         // For example, dot 5 and mark 2 give start 5 and length -3.
         notifyListeners(4, e.getDot(), e.getMark() - e.getDot());
      }
   }

   // MouseListener

   public void mouseClicked(MouseEvent e)
   {
   }

   public void mousePressed(MouseEvent e)
   {
   }

   public void mouseReleased(MouseEvent e)
   {
      // Only a right-button release is passed on, and only while listeners are registered. It goes
      // to the context-menu handler under the adapter lock, and exceptions from the handler are
      // dropped.
      if (listeners != null && (e.getModifiers() & e.BUTTON3_MASK) != 0)
      {
         try
         {
            adapter.getLock();
            contextMenuHandler.rightClick(e.getX(), e.getY());
         }
         catch (Exception ele)
         {
            return;
         }
         finally
         {
            adapter.releaseLock();
         }
      }
   }

   public void mouseEntered(MouseEvent e)
   {
   }

   public void mouseExited(MouseEvent e)
   {
   }

   public void setScale(int nZoom)
   {
      // Only the stored zoom changes. Text already in the document keeps its pixel sizes until a
      // font is set again.
      if (nZoom != zoom)
      {
         zoom = nZoom;
      }
   }

   public EdgeOffsets getBorderMargin()
   {
      EdgeOffsets irMargin = new EdgeOffsets();
      // Needs a border to be present. The constructor sets an etched one.
      Insets rs = this.getBorder().getBorderInsets(this);
      irMargin.set(rs.left, rs.top, rs.right, rs.bottom);
      return irMargin;
   }

   public void setEmptyBorder()
   {
      setBorder(BorderFactory.createEmptyBorder());
   }

   public void setEtchedBorder()
   {
      setBorder(BorderFactory.createEtchedBorder());
   }

   public void setInputFont(Font font)
   {
      // Null falls back to the current font, and then to the default font.
      setCharacterAttributes(toAttributeSet(font), true);
   }

   public void select(int nStart, int nEnd)
   {
      // Reversed bounds are swapped, and both are limited to the document length.
      if (nStart > nEnd)
      {
         int nTemp = nStart;
         nStart = nEnd;
         nEnd = nTemp;
      }

      if (nStart > getStyledDocument().getLength())
         nStart = getStyledDocument().getLength();
      if (nEnd > getStyledDocument().getLength())
         nEnd = getStyledDocument().getLength();

      super.select(nStart, nEnd);

      // The style of the character just before the start becomes the input style, so typing
      // continues in that style. This happens only when that character has a font family.
      if (nStart > 0)
      {
         StyledDocument styleDoc = this.getStyledDocument();

         if (styleDoc != null)
         {
            Element element = styleDoc.getCharacterElement(nStart - 1);
            if (element != null)
            {
               AttributeSet as = element.getAttributes();
               if (as != null)
               {
                  if (as.getAttribute(StyleConstants.FontFamily) != null)
                  {
                     getInputAttributes().removeAttributes(getInputAttributes());
                     getInputAttributes().addAttributes(as);
                  }
               }
            }
         }
      }
   }

   public void cut(Object /* not used */transferTarget)
   {
      this.cut();
   }

   public void copy(Object /* not used */transferTarget)
   {
      this.copy();
   }

   public void paste(Object /* not used */transferTarget)
   {
      this.paste();
   }

   public int getNumRows()
   {
      return 1;
   }

   public void syncTo(TextArea sync)
   {
      // The document listener is moved to the new document only while listeners are registered.
      // The caret and mouse listeners stay attached to the pane itself.
      if (listeners != null)
         getDocument().removeDocumentListener(this);
      // With no TextArea to sync to, the pane gets a new empty document. Otherwise it shares the
      // other component's document.
      setDocument(sync != null ? ((JTextComponent) sync.getNativeTextComponent())
        .getDocument() : new DefaultStyledDocument());
      if (listeners != null)
         getDocument().addDocumentListener(this);
   }

   public Object getNativeTextComponent()
   {
      return this;
   }
}
