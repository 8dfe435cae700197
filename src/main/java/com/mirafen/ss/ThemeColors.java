/*
 * Reads the color scheme of a DrawingML theme element into colorMap and serves colors from it by
 * key or by slot index. loadTheme must run first: before it, or after a null element, the map is
 * empty and both lookups give black. Each scheme slot goes through parseColor, which accepts a
 * system color or a hex RGB value, and tx1 and tx2 are added last as aliases of dk1 and dk2.
 */
package com.mirafen.ss;

import java.awt.Color;
import java.util.Hashtable;

import org.w3c.dom.Element;
import xml.XmlUtil;

/**
 * This class loads the theme colors of a theme element. The underlying
 * XML uses the DML namespace for this information
 */
public class ThemeColors
{
    //Theme colors are also accessed with short names, for example dk1.
    //Create a mapping from the table index to a string name
    String themeKeys[] = new String[]
    {
        "LIGHT_1",
        "DARK_1",
        "LIGHT_2",
        "DARK_2",
        "ACCENT_1",
        "ACCENT_2",
        "ACCENT_3",
        "ACCENT_4",
        "ACCENT_5",
        "ACCENT_6",
        "HYPERLINK",
        "FOLLOWED_HYPERLINK",
        "LIGHT_1",
        "LIGHT_2"
    }; 

    /**
     * Both names stay null unless the theme or scheme element carries a name attribute.
     */
    String      themeName;
    String      colorSchemeName;
    /**
     * Every color is stored twice, under its long key and its scheme short name such as dk1.
     * A scheme entry with neither a:sysClr nor a:srgbClr is left out, as Hashtable refuses nulls.
     */
    Hashtable   colorMap = new Hashtable();

    ThemeColors()
    {
    }

    /**
     * Stores each of the twelve scheme slots under both keys only when the slot exists and
     * parseColor gives a color. Nothing is removed, so loading again only adds or replaces
     * entries.
     */
    void loadTheme( Element element )
    {
        if ( element == null )
        {
            return;
        }
        if ( XmlUtil.hasAttribute( element, "name" ) == true )
        {
            themeName = XmlUtil.getAttribute( element, "name" );
        }
        
        Element themeNode = XmlUtil.getChildNodeByTagName( element, "a:themeElements" );
        Element clrSchemeNode = XmlUtil.getChildNodeByTagName( themeNode, "a:clrScheme" );
        if ( XmlUtil.hasAttribute( clrSchemeNode, "name" ) == true )
        {
            colorSchemeName = XmlUtil.getAttribute( clrSchemeNode, "name" );
        }
        
        Element dk1Node = XmlUtil.getChildNodeByTagName( clrSchemeNode, "a:dk1" );
        if ( dk1Node != null && parseColor( dk1Node ) != null )
        {
            Color color = parseColor( dk1Node );
            colorMap.put( "DARK_1", color );
            colorMap.put( "dk1", color );
        }
        
        Element lt1Node = XmlUtil.getChildNodeByTagName( clrSchemeNode, "a:lt1" );
        if ( lt1Node != null && parseColor( lt1Node ) != null )
        {
            Color color = parseColor( lt1Node );
            colorMap.put( "LIGHT_1", parseColor( lt1Node ) );
            colorMap.put( "lt1", parseColor( lt1Node ) );
        }
        
        Element dk2Node = XmlUtil.getChildNodeByTagName( clrSchemeNode, "a:dk2" );
        if ( dk2Node != null && parseColor( dk2Node ) != null )
        {
            Color color = parseColor( dk2Node );
            colorMap.put( "DARK_2", color );
            colorMap.put( "dk2", color );
        }
        
        Element lt2Node = XmlUtil.getChildNodeByTagName( clrSchemeNode, "a:lt2" );
        if ( lt2Node != null && parseColor( lt2Node ) != null )
        {
            Color color = parseColor( lt2Node );
            colorMap.put( "LIGHT_2", color );
            colorMap.put( "lt2", color );
        }
        
        Element accent1Node = XmlUtil.getChildNodeByTagName( clrSchemeNode, "a:accent1" );
        if ( accent1Node != null && parseColor( accent1Node ) != null )
        {
            Color color = parseColor( accent1Node );
            colorMap.put( "ACCENT_1", color );
            colorMap.put( "accent1", color );
        }
        
        Element accent2Node = XmlUtil.getChildNodeByTagName( clrSchemeNode, "a:accent2" );
        if ( accent2Node != null && parseColor( accent2Node ) != null )
        {
            Color color = parseColor( accent2Node );
            colorMap.put( "ACCENT_2", color );
            colorMap.put( "accent2", color );
        }
        
        Element accent3Node = XmlUtil.getChildNodeByTagName( clrSchemeNode, "a:accent3" );
        if ( accent3Node != null && parseColor( accent3Node ) != null )
        {
            Color color = parseColor( accent3Node );
            colorMap.put( "ACCENT_3", color );
            colorMap.put( "accent3", color );
        }
        
        Element accent4Node = XmlUtil.getChildNodeByTagName( clrSchemeNode, "a:accent4" );
        if ( accent4Node != null && parseColor( accent4Node ) != null )
        {
            Color color = parseColor( accent4Node );
            colorMap.put( "ACCENT_4", color );
            colorMap.put( "accent4", color );
        }
        
        Element accent5Node = XmlUtil.getChildNodeByTagName( clrSchemeNode, "a:accent5" );
        if ( accent5Node != null && parseColor( accent5Node ) != null )
        {
            Color color = parseColor( accent5Node );
            colorMap.put( "ACCENT_5", color );
            colorMap.put( "accent5", color );
        }
        
        Element accent6Node = XmlUtil.getChildNodeByTagName( clrSchemeNode, "a:accent6" );
        if ( accent6Node != null && parseColor( accent6Node ) != null )
        {
            Color color = parseColor( accent6Node );
            colorMap.put( "ACCENT_6", color );
            colorMap.put( "accent6", color );
        }
        
        Element hlinkNode = XmlUtil.getChildNodeByTagName( clrSchemeNode, "a:hlink" );
        if ( hlinkNode != null && parseColor( hlinkNode ) != null )
        {
            Color color = parseColor( hlinkNode );
            colorMap.put( "HYPERLINK", color );
            colorMap.put( "hlink", color );
        }
        
        Element folHlinkNode = XmlUtil.getChildNodeByTagName( clrSchemeNode, "a:folHlink" );
        if ( folHlinkNode != null && parseColor( folHlinkNode ) != null )
        {
            Color color = parseColor( folHlinkNode );
            colorMap.put( "FOLLOWED_HYPERLINK", color );
            colorMap.put( "folHlink", color );
        }

        //Map text color names
        colorMap.put( "tx1", getThemeColor( "dk1" ) );
        // getThemeColor(String) never returns null, so tx1 and tx2 are always stored, as black
        // when dk1 or dk2 is absent; a load that reaches this point therefore leaves at least two
        // entries.
        colorMap.put( "tx2", getThemeColor( "dk2" ) );
    }

    /**
     * Returns white for the system color window, black for windowText and
     * BaseControlAdapter.scText for any other system name, reading only the val attribute of
     * a:sysClr. Otherwise the val of a:srgbClr is read as hex, so FF0000 gives red 255, green 0,
     * blue 0, fully opaque; a val that is not hex makes Long.parseLong throw
     * NumberFormatException. With neither child it returns null.
     */
    private Color parseColor( Element node )
    {
        Element sysClrNode = XmlUtil.getChildNodeByTagName( node, "a:sysClr" );
        if ( sysClrNode != null )
        {
            String value = XmlUtil.getAttribute( sysClrNode, "val" );
            if ( value.equalsIgnoreCase("window") == true  )
            {
                return new Color(0xFFFFFF);
            }
            else if ( value.equalsIgnoreCase("windowText") == true  )
            {
                return new Color(0x000000);    
            }
            else
            {
                return app.peer.BaseControlAdapter.scText;                   
            }
        }
        else
        {
            Element srgbClrNode = XmlUtil.getChildNodeByTagName( node, "a:srgbClr" );
            if ( srgbClrNode != null )
            {
                String value = XmlUtil.getAttribute( srgbClrNode, "val" );
                long  longval = Long.parseLong( value, 16 );
                // The cast keeps the low 32 bits, and Color(int) uses only the low 24 as RGB, so
                // any higher digits are dropped.
                int lInt = (int) longval;
                Color color = new Color(lInt);
                return color;
            }
            else
            {
                return null;   
            }
        }
    }

    /**
     * Maps index through themeKeys, whose order starts with LIGHT_1 and DARK_1 rather than the
     * dk1-first order loadTheme reads: 0 gives LIGHT_1, 1 DARK_1, 4 ACCENT_1. An empty map gives
     * black and an index above 11 gives white, so the last two themeKeys entries are never read; a
     * slot that was not loaded gives null, and a negative index throws
     * ArrayIndexOutOfBoundsException.
     */
    public Color getThemeColor( int index )
    {
        if (colorMap.size() == 0)
        {
            return Color.BLACK;
        }
        else
        {
            // if the index passed is beyond our scope
            if (index > 11)
            {
                return Color.WHITE;
            }
            String name = themeKeys[index];            
            return (Color) colorMap.get( name );
        }
    }

    /**
     * Exact-key lookup over both long and short keys; an unknown key gives black, never null.
     */
    public Color getThemeColor( String name )
    {
        Color c = (Color) colorMap.get( name );
        return ( c != null ? c : Color.BLACK );
    }

}
