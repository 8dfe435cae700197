package com.mirafen.paint;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.CopyTarget;
import com.mirafen.util.Guid;
import com.mirafen.util.UndoContext;

/**
	A Brush describes how closed figures are filled: hollow, solid, with a pattern,
	a gradient or a texture. Named textures keep their name and byte patterns or
	textures keep their bytes as the pattern data.
*/
public class Brush extends StyleBase implements CopyTarget {
	public static final short eSubclassed=-1;
	/**
	 * Number of style ids in s_guids, so ids run 0..88. The named texture style 89 and the byte
	 * styles 90 and 91 have no id.
	 */
	public static final short eLastStyle = 89;
    private int fillColor;
    private int patternColor;
    private int pattern;
    private boolean auto;
    /**
     * Holds a String only for pattern 89 and a byte[] only for 90 or 91. set and the colour
     * setters never touch it, so it can keep data from an earlier kind.
     */
    private Object patternData;// byte[] or string

	public Brush() {
	    // Setting auto also resets the brush to a solid fill with fill colour 1 and pattern colour
	    // 0, so a new Brush starts solid, not hollow.
	    setAuto(true);
	}
	
	/**
	 * @param pattern
	 * @param fillColor
	 * @param patternColor
	 * @param auto true when the brush style is defined by auto formatting.
	 */
	public Brush(int pattern, int fillColor, int patternColor, boolean auto) {
	    set(pattern, fillColor, patternColor, auto);
	}

	/**
	 * The new instance is the default brush, auto and solid, until copy fills it.
	 */
	public CopyableNode newInstance(UndoContext si) {
		return new Brush();
	}

	public void copy(ArrayValue source,UndoContext si) {
		// Only a Brush source is copied; any other StyleBase leaves this brush unchanged.
		copy((StyleBase)source);
	}
	
	public void copy(Brush source) {
       fillColor= source.fillColor;
       patternColor= source.patternColor;
       pattern= source.pattern;
       auto= source.auto;
       // The pattern data is shared by reference, so changing the byte array of one brush also
       // changes the other.
       patternData=source.patternData;
	}	
    
	public void copy(StyleBase source) {
		if (source instanceof Brush) {
			copy((Brush) source);
		}
	}
	/**
	 * Compares two byte arrays by content. Anything that is not a byte[] is unequal unless it is
	 * the very same object.
	 */
	private boolean bytesEqual(Object a,Object b) {
		if (a==b) return true;
		if (a==null || b==null) return false;
		if (!(a instanceof byte[])) return false;
		if (!(b instanceof byte[])) return false;
		byte[] pa=(byte[])a;
		byte[] pb=(byte[])b;
		if(pa.length!=pb.length) return false;
		for (int i=0;i<pa.length;i++) {
			if (pa[i]!=pb[i]) return false;
		}
		return true;
	}
	private boolean stringEqual(Object a,Object b) {
		if (a==b) return true;
		if (a==null || b==null) return false;
		if (!(a instanceof String)) return false;
		if (!(b instanceof String)) return false;
		return a.equals(b);
	}
	/**
	 * Strings compare by text and everything else goes through bytesEqual, so two distinct objects
	 * that are neither type never match.
	 */
	private boolean valueEqual(Object a, Object b) {
		if (a==b) return true;
		if (a==null || b==null) return false;
		if (a instanceof String)
			return stringEqual(a,b);
		return bytesEqual(a, b);
	}
	/**
	 * Compares only what the kind of the given brush uses: a solid brush ignores pattern colour, a
	 * standard texture ignores both colours, and auto is never compared. Returns false when the
	 * given brush fits none of the kinds, for example pattern 50, or pattern 89 without String
	 * data.
	 */
	public boolean isEqual(Brush brush) {
	    if (brush.isHollow())
	        return isHollow();
	    if (brush.isSolid())
	        return isSolid() && fillColor == brush.fillColor;
	    if (brush.isPattern() && !brush.isPatternBytes())
	        return isPattern() &&
	            pattern == brush.pattern &&
	            fillColor == brush.fillColor &&
	            patternColor == brush.patternColor
	            ;
	    if (brush.isGradient())
	        return isGradient() &&
	            pattern == brush.pattern &&
	            fillColor == brush.fillColor &&
	            patternColor == brush.patternColor
	            ;
	    if (brush.isStandardTexture())
	        return isStandardTexture() &&
	            pattern == brush.pattern
	            ;
	    if (brush.isNamedTexture())
	        return isNamedTexture() &&
	            stringEqual(patternData, brush.patternData)
	            ;
	    if (brush.isPatternBytes())
	        return isPatternBytes() && bytesEqual(patternData,brush.patternData);
	    if (brush.isTextureBytes())
	        return isTextureBytes() && bytesEqual(patternData, brush.patternData);
	    return false;
	}
	
	/*
	 * @return 0 when equal, 1 otherwise
	 */
	public int compare(ArrayValue arrayValue,UndoContext si) {
		// Returns 0 for equal and 1 otherwise, with no ordering. Unlike isEqual it compares every
		// field, auto and pattern data included, so two brushes isEqual calls equal can still give
		// 1 here.
		if (arrayValue==this) return 0;
		if (!(arrayValue instanceof Brush)) return 1;
		Brush p2=(Brush) arrayValue;
		if (fillColor != p2.fillColor
			|| patternColor != p2.patternColor
			|| pattern != p2.pattern
			|| auto != p2.auto
			||!valueEqual(patternData,p2.patternData)
		) {
			return 1;
		}
		return 0;	
	}
	/**
	 * Returns the index of a style with the best match to the GUID.
	 * @param guid
	 * @return the matching style or 0 for no match.
	 */
	public static int findNearestStyle(Guid guid) {
		// The id table is built on the first call.
		initGUIDs();
		for (int i = 0; i < s_guids.length; i++) {
			Guid guid1 = s_guids[i];
			// Only an exact match counts, and null slots are skipped. A result of 0 means either
			// no match or style 0.
			if (guid1!=null && guid1.equals(guid))
				return i;
		}
		return 0;
	}
		
	/**
	 * @return the fillColor
	 */
	public int getFillColor() {
		return fillColor;
	}
	/**
	 * @return the pattern
	 */
	public int getPattern() {
		return pattern;
	}
	/**
     * When the brush is a named texture the pattern data is the name of the texture.
     * @return a String or null if the pattern type is not named textures.
	 */
	public String getTextureName() {
	    if (isNamedTexture())
	        return (String) patternData;
	    return null;
	}
	
	/**
	 * When the pattern type is pattern bytes or texture bytes then the pattern data is the byte serialization of the
	 * image.
	 * @return a  byte array or null if the pattern is not pattern bytes
	 */
	public byte[] getPatternBytes() {
	    if (isPatternBytes())
	        return (byte[]) patternData;
	    return null;
	}
	/**
	 * When the pattern type is pattern bytes or texture bytes then the pattern data is the byte serialization of the
	 * image.
	 * @return a  byte array or null if the pattern is not texture bytes
	 */
	public byte[] getTextureBytes() {
	    if (isTextureBytes())
	        return (byte[]) patternData;
	    return null;
	}
	/**
	 * @return the patternColor
	 */
	public int getPatternColor() {
		return patternColor;
	}

	public static Guid[] s_guids=null;
	public static void initGUIDs() {
		if (s_guids==null) {
			// Slots 0, 1 and 50..64 stay null, so findNearestStyle never matches them.
			s_guids=new Guid[eLastStyle];
			s_guids[0] =null;
			s_guids[1] =null;
			s_guids[2] = new Guid(-1574573966,58699,7504,41,115,112,58,34,28,77,195);
			s_guids[3] = new Guid(-1308444949,59951,26473,138,126,170,104,81,152,183,89);
			s_guids[4] = new Guid(2011608209,34322,48407,113,214,49,14,23,118,208,38);
			s_guids[5] = new Guid(717434189,7156,25532,155,104,231,72,195,72,159,226);
			s_guids[6] = new Guid(-1562560886,40964,54529,240,72,115,212,160,208,23,163);
			s_guids[7] = new Guid(1568229422,8126,38239,123,96,142,64,164,237,214,85);
			s_guids[8] = new Guid(1666165301,32239,46510,209,131,199,37,144,52,229,1);
			s_guids[9] = new Guid(-296910625,9255,11513,127,44,241,210,204,71,140,140);
			s_guids[10] = new Guid(266726868,62702,23342,93,45,32,61,170,39,165,62);
			s_guids[11] = new Guid(241894294,54929,14167,132,123,212,121,51,229,84,127);
			s_guids[12] = new Guid(-1643384668,12745,43654,61,60,42,182,73,216,156,85);
			s_guids[13] = new Guid(1873618396,35240,64335,193,121,173,253,121,158,64,180);
			s_guids[14] = new Guid(1598241190,31081,40194,117,235,19,209,21,85,255,238);
			s_guids[15] = new Guid(-1118529412,15895,59552,243,248,253,204,127,140,186,230);
			s_guids[16] = new Guid(-572387619,49119,40415,88,111,241,231,242,14,185,152);
			s_guids[17] = new Guid(352806404,13388,49682,179,64,49,209,242,228,129,0);
			s_guids[18] = new Guid(-59231335,29729,50006,36,206,1,160,142,100,236,187);
			s_guids[19] = new Guid(1575961316,45602,33507,73,60,57,107,2,187,223,95);
			s_guids[20] = new Guid(311473663,41265,38162,27,235,218,1,225,164,117,38);
			s_guids[21] = new Guid(1550306983,20435,31216,10,157,180,173,247,69,107,145);
			s_guids[22] = new Guid(1182814584,28670,59874,215,226,245,74,108,47,238,73);
			s_guids[23] = new Guid(204394039,36713,48850,197,223,63,251,79,107,205,185);
			s_guids[24] = new Guid(-1447824953,59422,41489,186,145,43,221,7,184,46,170);
			s_guids[25] = new Guid(1250642660,21572,9921,43,62,241,160,76,128,66,235);
			s_guids[26] = new Guid(-529304895,30437,53698,252,151,42,150,9,34,219,154);
			s_guids[27] = new Guid(213184937,59328,7038,49,62,117,80,212,193,189,44);
			s_guids[28] = new Guid(-1597820123,21190,38651,72,77,146,59,232,227,34,134);
			s_guids[29] = new Guid(746660491,23066,40539,249,159,3,200,68,113,48,139);
			s_guids[30] = new Guid(-395792884,51999,63806,200,193,34,186,102,91,103,210);
			s_guids[31] = new Guid(1841335791,32830,61279,155,236,224,122,54,59,43,220);
			s_guids[32] = new Guid(312528153,61406,5084,129,14,78,240,12,26,24,183);
			s_guids[33] = new Guid(1707183715,26201,18472,73,33,27,62,173,161,101,64);
			s_guids[34] = new Guid(1640852348,58432,63055,43,6,239,56,248,197,107,148);
			s_guids[35] = new Guid(843432996,63492,26291,89,95,44,228,73,150,33,41);
			s_guids[36] = new Guid(-45128924,19793,15994,31,146,14,240,58,173,207,140);
			s_guids[37] = new Guid(-308653064,63728,30124,137,30,237,159,163,78,92,214);
			s_guids[38] = new Guid(264072509,26450,56543,57,5,146,253,119,74,117,179);
			s_guids[39] = new Guid(-1257713076,25012,23996,48,135,151,124,165,209,231,114);
			s_guids[40] = new Guid(160212546,59264,41100,184,157,151,75,232,94,92,221);
			s_guids[41] = new Guid(-1116374583,65408,18715,152,211,152,113,148,16,204,1);
			s_guids[42] = new Guid(-1650745,24392,42230,19,146,197,253,8,45,238,110);
			s_guids[43] = new Guid(1860412000,38653,52344,24,214,188,102,8,151,97,235);
			s_guids[44] = new Guid(-1087253015,4074,9888,83,157,159,207,240,201,21,219);
			s_guids[45] = new Guid(329339845,47948,269,177,177,162,238,25,69,193,181);
			s_guids[46] = new Guid(819810523,50469,12472,234,183,162,195,111,149,39,37);
			s_guids[47] = new Guid(-722205251,43921,24054,6,62,194,212,209,93,70,1);
			s_guids[48] = new Guid(-1848109196,1590,56260,74,198,34,43,122,99,97,190);
			s_guids[49] = new Guid(1488479794,12871,4601,46,78,229,230,176,191,169,255);
			s_guids[50] =null;
			s_guids[51] =null;
			s_guids[52] =null;
			s_guids[53] =null;
			s_guids[54] =null;
			s_guids[55] =null;
			s_guids[56] =null;
			s_guids[57] =null;
			s_guids[58] =null;
			s_guids[59] =null;
			s_guids[60] =null;
			s_guids[61] =null;
			s_guids[62] =null;
			s_guids[63] =null;
			s_guids[64] =null;
			s_guids[65] = new Guid(-1545834085,57377,44522,26,104,61,59,22,154,244,173);
			s_guids[66] = new Guid(1584293674,62157,39165,32,108,65,84,76,25,39,2);
			s_guids[67] = new Guid(-1337550403,17798,44845,81,218,155,98,245,62,135,34);
			s_guids[68] = new Guid(-78713192,42767,56754,97,82,173,65,128,32,199,71);
			s_guids[69] = new Guid(-349365159,40978,28245,109,153,43,200,12,217,114,147);
			s_guids[70] = new Guid(-220506563,27225,19692,230,206,35,61,47,156,125,62);
			s_guids[71] = new Guid(1779180445,64258,5965,122,102,13,88,139,25,250,239);
			s_guids[72] = new Guid(1251508164,4428,62137,199,171,120,63,158,159,204,127);
			s_guids[73] = new Guid(-551170859,53464,6930,21,94,139,113,252,97,121,220);
			s_guids[74] = new Guid(1616179486,53208,57532,94,73,190,41,127,81,3,75);
			s_guids[75] = new Guid(-926732011,18485,16290,140,213,72,84,245,226,61,149);
			s_guids[76] = new Guid(402242934,43297,52662,13,41,78,176,192,250,243,246);
			s_guids[77] = new Guid(-986833859,48585,43000,240,94,65,192,54,78,39,217);
			s_guids[78] = new Guid(-777016090,61497,7988,21,33,174,192,1,248,217,102);
			s_guids[79] = new Guid(-34250930,49292,60042,96,156,222,60,241,42,224,56);
			s_guids[80] = new Guid(-1745929755,26191,30753,249,127,139,130,34,233,187,1);
			s_guids[81] = new Guid(1321392410,17786,4411,217,129,58,104,151,169,235,204);
			s_guids[82] = new Guid(387203280,22157,50973,116,61,32,204,134,208,132,176);
			s_guids[83] = new Guid(1877744063,47207,26136,176,77,81,223,29,214,26,60);
			s_guids[84] = new Guid(1348379443,48127,24113,245,21,175,59,127,151,75,95);
			s_guids[85] = new Guid(308381430,34238,18811,151,37,7,110,245,137,16,131);
			s_guids[86] = new Guid(2106785153,3656,56375,57,226,36,150,167,7,134,19);
			s_guids[87] = new Guid(159666045,41418,25411,242,34,117,60,138,110,209,8);
			s_guids[88] = new Guid(2013937533,12709,11096,155,38,92,37,42,144,205,146);
		}
	}

	/**
	 * @return true when the brush is defined by auto formatting.
	 */
	public boolean isAuto() {
		return auto;
	}

    // 51..64 are gradients
    public static   boolean  isGradient(int pattern) {
        // 50 lies between the standard patterns and the gradients and belongs to no kind.
        return (pattern >=51 && pattern <=64);
    }

    public boolean  isGradient( ) {
        return isGradient(pattern);
    }

    public boolean  isHollow( ) {
        return (pattern == 0 );
    }

    // 2..49 are standard patterns
    public static   boolean  isPattern(int pattern) {
        // Pattern 90 counts as a pattern here without any check of the pattern data.
        return (pattern >=2 && pattern <=49) || isPatternBytes(pattern);
    }

    // 65..88 are standard textures
    public static   boolean  isStandardTexture(int pattern) {
        return (pattern >=65 && pattern <=88);
    }
    /**
     * @return true if style is a named texture. The name is contained within the String which is the pattern data.
     */
    public static   boolean  isNamedTexture(int pattern) {
		// The static checks look at the number only; the instance versions also require data of
		// the right type.
		return pattern==89;
	}
	public static boolean isPatternBytes(int pattern) {
		return pattern==90;
	}
	public static boolean isTextureBytes(int pattern) {
		return pattern==91;
	}
	public static boolean isTexture(int pattern) {
		return isStandardTexture(pattern) || isNamedTexture(pattern) || isTextureBytes(pattern);
	}

    public boolean  isPattern( ) {
        return isPattern(pattern) || isPatternBytes();
    }

    public boolean  isSolid( ) {
        return(pattern ==1);
    }

    public void setSolid( ) {
        pattern=1;
    }

    public boolean  isStandardTexture( ) {
        return isStandardTexture( pattern );
    }
    /**
     * @return true if style is a named texture. The name is contained within the String which is the pattern data.
     */
    public boolean  isNamedTexture( ) {
        // A pattern of 89 whose data is not a String is not a named texture, so getTextureName
        // returns null for it.
        return isNamedTexture(pattern) && patternData!=null && patternData instanceof String;
	}
    
	public boolean isPatternBytes() {
		// Pattern 90 or 91 with missing or non-byte data makes the byte getters return null.
		return isPatternBytes(pattern) && patternData!=null && patternData instanceof byte[];
	}
	public boolean isTextureBytes() {
		return isTextureBytes(pattern) && patternData!=null && patternData instanceof byte[];
	}
	public boolean  isTexture( ) {
		return isStandardTexture() || isNamedTexture() || isTextureBytes();
	}

	public static boolean isValidPattern(int pattern) {
		// With isTexture adding 89 and 91 and isPattern adding 90, the accepted range is 0..91.
		return pattern >= 0 && pattern <= 89 || isTexture(pattern) || isPattern(pattern);
	}

	/*
	 * @param pattern
	 * @param fillColor
	 * @param patternColor
	 * @param bAutoFormat
	 * @return true if the brush was modified.
	 */
	public boolean set(int pattern, int fillColor, int patternColor,
			boolean bAutoFormat) {
	    boolean b=false;
	    // Returns true when any of the four values changed; the pattern data stays as it was.
	    if (this.pattern!=pattern || this.fillColor!=fillColor || this.patternColor!=patternColor || this.auto!=bAutoFormat) {
	        b=true;
	        this.pattern=pattern;
	        this.fillColor= fillColor;
	        this.patternColor= patternColor;
	        this.auto= bAutoFormat;
	    }
	    return b;
	}
	/**
	 * Set auto to true to mark the brush as being defined by auto formatting.
	 * When true the brush is reset to a solid fill.
	 * @param b
	 */
	public void setAuto(boolean b) {
	    // auto is stored first. Clearing it keeps the current fill, while setting it resets to
	    // solid, fill colour 1 and pattern colour 0.
	    this.auto= b;
	    if (b)
		    set(1, 1, 0, b);
	}
	/**
	 * @param i
	 * @return true if the brush was modified. 
	 */
	public boolean setFillColor(int i) {
	    // Every explicit setter clears auto, so passing the current colour still counts as a
	    // modification while auto is set.
	    if (fillColor!=i || auto ) {
	        auto=false;
	        fillColor=i;
	        return true;
	    }
	    return false;
	}

	/**
	 * @param i
	 * @return true if the brush was modified. 
	 */
	public boolean setPattern(int i) {
	    if (pattern!=i || auto) {
	        auto=false;
	        pattern=i;
	        return true;
	    }
	    return false; 
	

	}

	/**
	 * @param i
	 * @return true if the brush was modified. 
	 */
	public boolean setPatternColor(int i) {
	    if (patternColor!=i || auto) {
	        auto=false;
	        patternColor=i;
	        return true;
	    }
	    return false;
	}
	/**
	 * Set this Brush to use a named texture.
	 * @param s the name of the texture or null to use the hollow style instead.
	 * @return true if the Brush was modified.
	 */
	public boolean setTextureName(String s) {
	    // A null name switches to hollow and leaves the old pattern data in place.
	    if (s==null)
	        return setPattern(0);
	    // Only the same name on a brush that is already a named texture is a no-op.
	    if (isNamedTexture() && s.equals(this.patternData))
	        return false;
	    // setPattern clears auto as well; its return value is ignored because storing the name is
	    // itself a change.
	    setPattern(89);
	    this.patternData=s;
	    return true;
	}
	/**
	 * Set this Brush to use a custom byte defined texture.
	 * @param bytes is the serialization of an image.
	 * @return true if the Brush was modified.
	 */
	public boolean setTextureBytes(byte[] bytes) {
	    if (bytes==null)
	        return setPattern(0);
	    // Matching bytes are a no-op only when the brush already holds texture bytes; the same
	    // array under pattern 90 still switches to 91.
	    if (isTextureBytes() && bytesEqual(bytes, this.patternData))
	        return false;
	    setPattern(91);
	    this.patternData=bytes;
	    return true;
	}
	/**
	 * Set this Brush to use a custom byte defined pattern.
	 * @param bytes is the serialization of an image.
	 * @return true if the Brush was modified.
	 */
	public boolean setPatternBytes(byte[] bytes) {
	    if (bytes==null)
	        return setPattern(0);
	    // Matching bytes are a no-op only when the brush already holds pattern bytes.
	    if (isPatternBytes() && bytesEqual(bytes, this.patternData))
	        return false;
	    setPattern(90);
	    this.patternData=bytes;
	    return true;
	}
    /*
     * Returns a string representation of this object; useful for testing and debugging.
     * @return a string representation of this object;.
     */
    public String   toString() {
        return super.toString();
    }

    /*
     * Gradients 55..64 are the multiple gradients.
     */
    public  boolean  isMultipleGradient( ) {
        // Only gradients 55..64 are multiple; 51..54 are not.
        return (isGradient( ) &&
            (pattern ==55 ||pattern ==56 ||
             pattern ==57 ||pattern ==58 ||
             pattern ==59 ||
             pattern ==60 ||
             pattern ==61 ||
             pattern ==62 ||
             pattern ==64 ||
             pattern ==63
        ));
    }

	/**
	 * Swap the pattern color and the fill color;
	 */
	public void invert() {
		// Only the two colours swap; pattern, pattern data and auto stay.
		int t = patternColor;
		patternColor = fillColor;
		fillColor = t;
	}
}
