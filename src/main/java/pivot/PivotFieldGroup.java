/*
 * Groups cache values into one pivot item: its children are the grouped values, and it can also
 * hold the settings of a range grouping (a base field, the bounds, an increment and whether each
 * bound is the default). Fields also chain through it, by next member and next base. Groups sort
 * by their smallest numeric child when both sides have one, and groupName gives the label of the
 * range a number falls in.
 */
package pivot;

import com.mirafen.util.CellGroup;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;

public class PivotFieldGroup extends Calculated implements GroupInfo
{
    /**
     * The values gathered in this group; sharedCopy copies them shallowly from the source.
     */
    private final CacheValue.Array children = new CacheValue.Array();
    /**
     * Set only by setRange; isRangeGrouping tests this for null, and the packed-date getters read
     * the book group through it.
     */
    private CacheField base;
    private CacheField nextMember;
    private CacheField nextBase;
    private boolean defaultInitialValue;
    private boolean defaultFinalValue;
    private double initialValue;
    private double finalValue;
    private double increment;
    
    protected PivotFieldGroup( CharBuffer key )
    {
         super( key );           
    }
    
    @Override
    public Copyable sharedNewInstance( ComputeContext context )
    {
        // The copy starts from the same key only; sharedCopy then fills in the rest.
        return new PivotFieldGroup( getBuffer() );
    }
    
    @Override
    public void sharedCopy(CopySource copySource, ComputeContext context)
    {
        PivotFieldGroup copyme=(PivotFieldGroup)copySource;
        
        // The superclass state is copied first, and then the list of children.
        super.sharedCopy( copySource, context );

        children.shallowCopy( copyme.children, context );                      
    }    
    
    protected int getChildCount()
    {
        return children.getSize();
    }
    
    protected CacheValue getChild( int i )
    {
        return children.get( i );
    }
    
    protected void addChild( CacheValue child )
    {
        children.add( child );
    }

    protected void removeChild( CacheValue child )
    {
        // A child not in the list gives a negative index and is ignored; only the one index that
        // find returns is deleted.
        int index = children.find( child );
        if ( index >= 0 )
            children.delete( index, 1 );
    }      

    /**
     * Groups of numbers or dates sort where their values do, by their smallest value, the groups
     * of a date part by that part (see GroupItem.sortKey); groups of named items sort by name.
     */
    @Override
    protected int compare(CellGroup group, CacheValue other, boolean sortNumericStringAsNumber, boolean caseSensitive)
    {
        // If this group has no numeric child, a is NaN and the generic comparison is used.
        double a = smallestValue();
        // A value that is not a PivotFieldGroup gets NaN, so it too falls back to super.compare.
        double b = other instanceof PivotFieldGroup ? ((PivotFieldGroup) other).smallestValue() : Double.NaN;
        if (!Double.isNaN(a) && !Double.isNaN(b))
        {
            // When the field has a GroupItem grouping, both smallest values are first mapped
            // through sortKey; otherwise the raw numbers are compared, so groups {10, 20} and {5}
            // give 10 against 5, and the second sorts first.
            if (getField() != null && getField().getFieldGroup() instanceof GroupItem)
                return Double.compare(((GroupItem) getField().getFieldGroup()).sortKey(a),
                        ((GroupItem) getField().getFieldGroup()).sortKey(b));
            return Double.compare(a, b);
        }
        return super.compare(group, other, sortNumericStringAsNumber, caseSensitive);
    }

    private double smallestValue()
    {
        // NaN marks that no numeric child has been seen yet; non-numeric children are skipped.
        double smallest = Double.NaN;
        for (int i = 0; i < children.getSize(); i++)
        {
            CacheValue child = children.get(i);
            if (child.isNumeric() && (Double.isNaN(smallest) || child.getDoubleValue() < smallest))
                smallest = child.getDoubleValue();
        }
        return smallest;
    }

    /**
     * Makes this the range grouping of a field: the base values from initialValue to finalValue
     * by increment; a default bound follows the smallest or largest value.
     */
    protected void setRange(CacheField base, boolean defaultInitialValue, boolean defaultFinalValue,
            double initialValue, double finalValue, double increment)
    {
        this.base = base;
        this.defaultInitialValue = defaultInitialValue;
        this.defaultFinalValue = defaultFinalValue;
        this.initialValue = initialValue;
        this.finalValue = finalValue;
        this.increment = increment;
    }

    /**
     * Only the bounds change; the default flags, the increment and the base field are kept.
     */
    protected void setBounds(double initialValue, double finalValue)
    {
        this.initialValue = initialValue;
        this.finalValue = finalValue;
    }

    public boolean useDefaultInitialValue()
    {
        return defaultInitialValue;
    }

    public boolean useDefaultFinalValue()
    {
        return defaultFinalValue;
    }

    public double getInitialValue()
    {
        return initialValue;
    }

    public double getFinalValue()
    {
        return finalValue;
    }

    public double getIncrement()
    {
        return increment;
    }

    public void setIncrement(double increment)
    {
        this.increment = increment;
    }

    public void setUseDefaultInitialValue(boolean useDefault)
    {
        defaultInitialValue = useDefault;
    }

    public void setUseDefaultFinalValue(boolean useDefault)
    {
        defaultFinalValue = useDefault;
    }

    /**
     * The bounds as packed date-times (see DateTimeValue.packDateTime).
     */
    public long getInitialValueAsLong()
    {
        // Needs a range grouping, since base must be set to reach the book group.
        return DateTimeValue.packDateTime(base.getOwner().getBookGroup(), initialValue);
    }

    public long getFinalValueAsLong()
    {
        return DateTimeValue.packDateTime(base.getOwner().getBookGroup(), finalValue);
    }

    public CacheField getFirstBase()
    {
        return base;
    }

    public CacheField getNextBase()
    {
        return nextBase;
    }

    protected void setNextBase(CacheField nextBase)
    {
        this.nextBase = nextBase;
    }

    public CacheField getNextMember()
    {
        return nextMember;
    }

    protected void setNextMember(CacheField nextMember)
    {
        this.nextMember = nextMember;
    }

    /**
     * The last field of the chain of members, or null.
     */
    public CacheField getLastMember()
    {
        // Starts at the next member and follows each field's group to its own next member; it
        // stops at a field with no group or no further member, so a chain of one returns
        // nextMember itself.
        CacheField last = nextMember;
        while (last != null && last.getFieldGroup() != null && last.getFieldGroup().getNextMember() != null)
            last = last.getFieldGroup().getNextMember();
        return last;
    }

    public boolean isRangeGrouping()
    {
        return base != null;
    }

    /**
     * The name of the group a number falls in: the values below the initial value and above the
     * final value make a group each, the others one group for each increment.
     */
    protected String groupName(CellGroup group, double v)
    {
        // A value equal to initialValue or finalValue falls into a range group, not into an outer
        // one.
        if (v < initialValue)
            return "<" + format(group, initialValue);
        if (v > finalValue)
            return ">" + format(group, finalValue);
        // The start of the step holding v, for example initial 0, increment 10, v 25: 0 +
        // floor(2.5) * 10 = 20.
        double first = initialValue + Math.floor((v - initialValue) / increment) * increment;
        // With a whole start and increment, the upper label is one less than the next start, so 20
        // with increment 10 gives 20-29; otherwise the label runs to the next start, as 1-1.5 for
        // step 0.5.
        boolean whole = initialValue == Math.rint(initialValue) && increment == Math.rint(increment);
        return format(group, first) + "-" + format(group, first + increment - (whole ? 1 : 0));
    }

    private static String format(CellGroup group, double d)
    {
        // formatNumber writes the number's text into the buffer using the group's settings.
        CharBuffer text = new CharBuffer();
        formatNumber(group, text, d);
        return text.toString();
    }
}
