/*
 * Supplies the spreadsheet view with its peer controls: scrollbars, range adapters, combo popups,
 * panels, edit-bar and in-cell text areas, and a chart listener, most of them built around this
 * adapter. While keyPressed runs, it records whether the key came from the numeric keypad, so code
 * running inside the superclass's key handling can call isNumPad and getNumPadChar. The container
 * is expected to be a View, and both event-source conversion and the chart listener reach it
 * through that cast. The chart listener is built once and then reused.
 */
package com.mirafen;

import app.peer.BaseControlAdapter;
import app.peer.BoundedRangeAdapterImpl;
import app.peer.EditBarTextArea;
import app.peer.ScrollbarImpl;
import app.sheet.ui.ComboPopup;
import app.sheet.ui.EditorScrollPane;
import app.sheet.ui.StyledTextPane;

import chart.ChartViewListener;

import ui.BoundedRangeAdapter;
import ui.PanelComponent;
import com.mirafen.mvc.Controls.Scrollbar;
import ui.TextArea;
import ui.TextAreaHost;
import ui.UIEvent;
import ui.UIEventSource;

import com.mirafen.mvc.PanelController;
import com.mirafen.mvc.PanelLayout;
import com.mirafen.mvc.ViewBase;
import com.mirafen.mvc.ViewRegion;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.ListSelectionAdjuster;
import com.mirafen.spreadsheet.EditBar;

import java.awt.AWTEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

public class BookAdapter extends BaseControlAdapter implements com.mirafen.ss.SSViewFactory
{

    /** The key code of the key being pressed when it came from the numeric keypad, else -1. */
    private transient int numPadKey = -1;

    /**
     * The keypad key code is set only for the length of the superclass call, and the finally block
     * resets it to -1 even when handling throws, so a later key never sees a stale value.
     */
    @Override
    public void keyPressed(KeyEvent event)
    {
        numPadKey = event.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD ? event.getKeyCode() : -1;
        try
        {
            super.keyPressed(event);
        } finally
        {
            numPadKey = -1;
        }
    }

    /** Whether the key being handled came from the numeric keypad. */
    public boolean isNumPad()
    {
        return numPadKey >= 0;
    }

    /**
     * The key code that the numeric keypad key stands for: a digit or operator key gives its
     * character, a navigation key the matching arrow or page key.
     */
    public int getNumPadChar()
    {
        int key = numPadKey;
        // Digits map by offset, so VK_NUMPAD7 gives '0' + 7, the code of '7'. Keypad keys not
        // listed here come back unchanged, as does the -1 of a non-keypad key.
        if (key >= KeyEvent.VK_NUMPAD0 && key <= KeyEvent.VK_NUMPAD9)
            return '0' + key - KeyEvent.VK_NUMPAD0;
        switch (key)
        {
            case KeyEvent.VK_ADD: return '+';
            case KeyEvent.VK_SUBTRACT: return '-';
            case KeyEvent.VK_MULTIPLY: return '*';
            case KeyEvent.VK_DIVIDE: return '/';
            case KeyEvent.VK_DECIMAL: return '.';
            case KeyEvent.VK_KP_UP: return KeyEvent.VK_UP;
            case KeyEvent.VK_KP_DOWN: return KeyEvent.VK_DOWN;
            case KeyEvent.VK_KP_LEFT: return KeyEvent.VK_LEFT;
            case KeyEvent.VK_KP_RIGHT: return KeyEvent.VK_RIGHT;
            default: return key;
        }
    }

    /**
     * Converts APIObjects in this structure into internal versions.
     */
    @Override
    public void convertUIEventSource(UIEvent e)
    {
        e.m_source = getView2().getAPIObject(e.m_source);
    }

    public Scrollbar createScrollbar(boolean iscVertical)
    {
        return new ScrollbarImpl(this, iscVertical);
    }

    public BoundedRangeAdapter createBoundedRangeAdapter(UIEventSource adaptee)
    {
        return new BoundedRangeAdapterImpl(adaptee);
    }

    public ListSelectionAdjuster createComboBoxPopup(ComboCell.View view)
    {
        // Only the popup handle is returned, and the ComboPopup wrapper is not kept.
        return ((new ComboPopup(view))).m_ssPopup;
    }

    public EditBarTextArea createEditBarTextArea(EditBar editbar)
    {
        return new EditBarTextArea(getGroup(), editbar);
    }

    public PanelComponent createPanel(PanelLayout panel, PanelController ctrl)
    {
        // Each panel gets a new adapter of its own rather than sharing this one, and init must run
        // on it before the panel is returned.
        Panel p = new Panel(new BookAdapter());
        p.getAdapter().init(panel, ctrl);
        return p;
    }

    public TextArea createTextArea(int iColAlign)
    {
        // No region is passed, unlike the in-cell and multi-font editors.
        return new StyledTextPane(this, null, iColAlign);
    }

    public TextAreaHost createInCellTextArea(
            final com.mirafen.ss.SSView view,
            com.mirafen.mvc.EditorData region,
            int iColAlign,
            boolean bClip
    )
    {
        // After each focus event is handled normally, this subclass invalidates the whole edit bar
        // while holding the view lock, but only if the book shows an edit bar.
        StyledTextPane textArea = new StyledTextPane(this, region, iColAlign)
        {
            @Override
            protected void processEvent(AWTEvent event)
            {
                super.processEvent(event);
                if (event instanceof FocusEvent)
                {
                    try
                    {

                        view.getLock();

                        if (view.getBookViewInfo().isShowEditBar())
                        {
                            EditBar xbar = view.getEditBar();
                            com.mirafen.mvc.ViewAdapter vEditBar = xbar.getAdapter();
                            xbar.invalidate(0, 0, vEditBar.getWidth(), vEditBar.getHeight());
                        }
                    }
                    catch (Exception e)
                    {
                        // ignore...
                    } finally
                    {
                        // The lock is released in finally, and any exception from the repaint step
                        // is swallowed.
                        view.releaseLock();
                    }
                }
            }
        };
        return new TextAreaHost(this, textArea, null/*MFTA*/);
    }

    public String editText(String sInitialText, String sFont, int nFontHeight, int nMinRows, int nRows, int nWidth)
    {
        return null;
    }

    public TextAreaHost createMultiFontTextArea(ViewRegion region, int iColAlign, boolean bClip)
    {
        // With clipping, the text area sits inside an EditorScrollPane and the host gets both the
        // pane's text area and the pane. Without clipping, the host gets a bare StyledTextPane and
        // no wrapper.
        if (bClip)
        {
            EditorScrollPane f = new EditorScrollPane(this, region, iColAlign);
            return new TextAreaHost(this, f.getMFTextArea(), f);
        } else
        {
            StyledTextPane textArea = new StyledTextPane(this, region, iColAlign);
            return new TextAreaHost(this, textArea, null/*MFTA*/);
        }
    }

    /** The View's chart listener as the chart views of the sheets call it; made once. */
    private transient app.chart.ChartViewListener chartViewListener;

    /**
     * The listener that the chart views of the sheets tell of their changes: it hands each change
     * on to the View, whose chart listeners hear it.
     */
    public app.chart.ChartViewListener getChartViewListener()
    {
        // The listener is built on the first call and cached in a transient field. The View is
        // looked up only once here, so later calls keep reporting to that same View.
        if (chartViewListener == null)
        {
            final ChartViewListener view = getView2();
            chartViewListener = new app.chart.ChartViewListener()
            {
                public void selectionChanged(app.chart.ViewEvent event)
                {
                    // Each callback wraps the chart view's model, cast to chart.ChartModel, in a
                    // new ChartSourceEvent. A model of any other type makes the cast throw.
                    view.selectionChanged(new chart.ChartSourceEvent((chart.ChartModel) event.getChartView().getModel()));
                }

                public void viewChanged(app.chart.ViewEvent event)
                {
                    view.viewChanged(new chart.ChartSourceEvent((chart.ChartModel) event.getChartView().getModel()));
                }
            };
        }
        return chartViewListener;
    }

    private View getView2()
    {
        // The cast throws ClassCastException when the container is not a View, and both
        // convertUIEventSource and getChartViewListener depend on it.
        return (View) getContainer();
    }
}
