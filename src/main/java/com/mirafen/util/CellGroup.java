package com.mirafen.util;

import com.mirafen.CellException;

import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Locale;

/**
 * <code>CellGroup</code> class describes a group of members which share a lock, locale information and string parsing resources.
 */
public class CellGroup extends SharedObject
{
/**
 * Guards all static state: the named-group list, groupRefs, sharedThreadPool and tokenCounter.
 */
private static final Object lock = new Object();
private static volatile MoveTypeEnum sharedThreadPool;
/**
 * Head of the list of named groups, chained through nextGroup. Unnamed groups are never linked.
 * Read and change it only under lock.
 */
private static CellGroup groupHead;    
/**
 * Every constructed group is registered here. Entries whose get() returns null are dropped by
 * GroupRef.compact on each construction and in findAvailable.
 */
private static GroupRef groupRefs;    
private MoveTypeEnum threadPool;
private String name;
private CellGroup nextGroup;
private String applicationName;
private String userName;
private int readDepth;
/**
 * Reentrancy depth for owner. It is meaningful only while owner is non-null.
 */
private int lockCount;
/**
 * Key holding the group lock, often a Thread; null when the lock is free.
 */
private Object owner;
/**
 * Number of threads blocked in getLock. releaseLock notifies only when this is non-zero, and
 * checkForInterrupt reads contention from it.
 */
private int waitCount;
/**
 * Fired when the outermost lock level is released and then cleared, so each registration fires
 * once.
 */
private final ReleaseLockListenerList releaseListeners = new ReleaseLockListenerList();
private final MemberList members = new MemberList(GroupMember.class);
private final LocaleObjectCache localeObjects = new LocaleObjectCache(16);
final StringComparator stringComparator;
private final CollationWeightTable weightTable;
private StringParser parserPool;
private StringParser initParserPool;
private final boolean ready;

final Date created = new Date();

/**
 * scratch objects used internally, usually not thread safe
 */
final CellValue scratchValue = new CellValue();
final CharBuffer leftBuffer = new CharBuffer();
final CharBuffer rightBuffer = new CharBuffer();
public final DateTimeValue tmpDateTime = new DateTimeValue();
final DoubleTextFormatter scratchParser = new DoubleTextFormatter();
final DateTimeValue tmpBuffer = new DateTimeValue();
private final DoubleTextFormatter doubleFormatter = new DoubleTextFormatter();

/**
 * Per-group values indexed by tokens from nextToken; setSlot grows the array.
 */
private Object[] slots = new Object[32];
/**
 * Shared by all groups, so a token names the same slot index in every group.
 */
private static int tokenCounter;    
final FormatCache[] formatCaches = new FormatCache[4];
    
/**
 * Event used to notify the release lock listeners
 */
private final Event releaseEvent = new Event(this)
{
    protected void notify(ReleaseListener releaseListener)
    {
        releaseListener.onRelease();
    }
};

/**
 * fields are convenience final copies of LocaleInfo fields
 */
private final int formatLocale;
private final int uiLocale;
private final short codePage;
private short digitSubstitution = 2;

/**
 * fields are convenience final copies of LocaleInfo fields
 */
private final LocaleInfo m_localeInfo;
private final ExtendedLocaleInfo m_extendedLocaleInfo;
public final StringToken m_stTrue;
public final StringToken m_stFalse;
public final CharacterInfo m_ctDecimalSeparator;;

public boolean m_bMetric;
public boolean m_bShowChartTips = true;

/**
 * Creates a <code>CellGroup</code> object with the phrase locale and formatting locale specified with default locale values
 */
public CellGroup()
{
    this(0, 0);
}

/**
 * Creates a <code>CellGroup</code> object with the phrase locale and format locale based on the locales specified
 * @param uiLocale the locale specific to phrase resources
 * @param formatLocale the locale specific to formatting such as how dates and times are displayed
 */
public CellGroup(Locale uiLocale, Locale formatLocale)
{
    this(LocaleUtils.makeLocaleID(uiLocale.getLanguage(), uiLocale.getCountry(), (short) 0), 
         LocaleUtils.makeLocaleID(formatLocale.getLanguage(), formatLocale.getCountry(), (short) 0));
}

/**
 * Creates a <code>CellGroup</code> object from locale ids; 0 selects the default locale
 * @param uiLocale the locale id for phrase resources
 * @param formatLocale the locale id for formatting
 */
public CellGroup(int uiLocale, int formatLocale)
{            
    synchronized (lock) 
    {   
        // Registration happens under the static lock so that concurrent constructions do not lose
        // entries. Dead references are compacted at the same time.
        groupRefs = new GroupRef(this, GroupRef.compact(groupRefs));
    }
    
    // Installed before any of the locale lookups below.
    LocaleUtils.setDefaultLocaleInfoFactory();
    for (int i = 0; i < formatCaches.length; i++)
        formatCaches[i] = new FormatCache(this);

    // A locale id of 0 selects LocaleUtils.getDefault().
    this.formatLocale = (formatLocale != 0) ? formatLocale : LocaleUtils.getDefault();
    int tmp = (uiLocale != 0) ? uiLocale : LocaleUtils.getDefault();
    // A UI locale without resources falls back to the fixed id 1415342.
    this.uiLocale = LocaleUtils.isAvailableUILocale(tmp) ? tmp : 1415342;
    // Create final Locale objs
    m_localeInfo = getBasicLocaleInfo(this.formatLocale, this.uiLocale);
    m_extendedLocaleInfo = getExtendedLocaleInfo(this.formatLocale, this.uiLocale);
    codePage = LocaleUtils.getCodePage(this.uiLocale);
    // Reads m_localeInfo through getBasicLocaleInfo(), so this must stay after that field is set.
    m_bMetric = getBasicLocaleInfo().m_bMetric;
    // Resources are looked up only after both locale ids are set.
    ResourceFactory.ResourceSet resources = ResourceFactory.ResourceSet.getResources(this);

    m_ctDecimalSeparator = m_localeInfo.m_ctDecimalSeparator;
    stringComparator = LocaleUtils.getStringComparator(this);
    weightTable = CollationWeightTable.getWeightTable(this);
    // Both tokens need weightTable, so they must follow its creation.
    m_stFalse = resources.getStringToken(weightTable, 1073741871); 
    m_stTrue = resources.getStringToken(weightTable, 1073741870);
    // Set last, after every final field has been assigned.
    ready = true;
}
/**
 * Creates a <code>CellGroup</code> sharing the locale settings of another group
 */
protected CellGroup(CellGroup other, ComputeContext cc)
{    
    // Locale ids and locale info objects are shared by reference with other. The comparator,
    // weight table and format caches are built fresh for this group. Members, name and lock state
    // start empty.
    super(other, cc); 
    synchronized (lock) 
    {   
        groupRefs = new GroupRef(this, GroupRef.compact(groupRefs));
    }
    formatLocale = other.formatLocale;
    uiLocale     = other.uiLocale;
    codePage     = other.codePage;
    m_localeInfo         = other.m_localeInfo;
    m_extendedLocaleInfo = other.m_extendedLocaleInfo;
    m_stTrue     = other.m_stTrue;
    m_stFalse    = other.m_stFalse;
    this.m_ctDecimalSeparator = other.m_ctDecimalSeparator;
    stringComparator = LocaleUtils.getStringComparator(this);
    weightTable = CollationWeightTable.getWeightTable(this);
    for (int i = 0; i < formatCaches.length; i++)
        formatCaches[i] = new FormatCache(this);
    ready = true;
}

protected Copyable sharedNewInstance(ComputeContext cc)
{
    // sharedNewInstance builds the locale-sharing copy, and sharedCopy then brings over the
    // mutable settings that the constructor leaves at their defaults.
    return new CellGroup(this, cc);
}

protected void sharedCopy(CopySource copySrc, ComputeContext cc)
{
    CellGroup  cellGroup = (CellGroup)copySrc;
    // The copy constructor leaves this at 2 and m_bMetric at false, so both are copied here.
    digitSubstitution    = cellGroup.digitSubstitution;

    // Properties.
    m_bMetric     = cellGroup.m_bMetric;
    m_bShowChartTips = cellGroup.m_bShowChartTips;
    super.sharedCopy(copySrc, cc);
}

/**
 * use the thread pool shared by all groups
 */
public void useThreadPool()
{
    // The recheck inside lock keeps two threads from each creating a pool. Once it exists, every
    // group that calls this shares the same instance.
    if (threadPool == null)
    {
        if (sharedThreadPool == null)
        {
            synchronized (lock)
            {
                if (sharedThreadPool == null)
                {
                    sharedThreadPool = new MoveTypeEnum(1, 64);
                }
            }
        }
        threadPool = sharedThreadPool;
    }
}

public MoveTypeEnum getThreadPool() {
    return threadPool;
}

/**
 * returns the name of the group
 */
public String getName()
{
    return name;
}

/**
 * 
 * used by a GroupMember when becomes a member of this group
 * @see GroupMember
 */
public synchronized void add(GroupMember groupMember)
{
    // Synchronized on the group monitor, which is the same monitor getLock waits on.
    members.add(groupMember);
    groupMember.setGroup(this);
}
/**
 * 
 * used by a GroupMember when removed from this group
 * @see GroupMember
 */
public synchronized void remove(GroupMember groupMember)
{
    groupMember.setGroup(null);
    members.remove(groupMember);
    // A named group leaves the named list once its last member is removed; unnamed groups were
    // never linked.
    if (members.getSize() == 0 && name != null)
    {
        unlinkGroup(this);
        name = null;
    }
}
/**
 * sets the name of this group; the caller is moved to another group when the name is shared or this group has other members
 * @exception CellException 
 */
public CellGroup setName(String name, GroupMember caller) throws CellException
{
    // Returns the group the caller belongs to afterwards. An empty name is treated as null. An
    // existing group with the same name is joined. Otherwise this group is renamed when the caller
    // is its only member, or a new group is created. members.getSize() == 1 assumes that the sole
    // member is the caller.
    CellGroup group = this;
    // Captured before any move so the lock can be carried over to the target group.
    Object owner    = this.owner;
    if (name != null && name.length() == 0)
    {
        name = null;
    }
    if (name != null)
    {
        synchronized (lock)
        {
            // group.name is never null in this walk because only named groups are linked. If this
            // group already has the name, the walk finds this group and nothing moves.
            for (group = groupHead; ; group = group.nextGroup)
            {
                if (group == null)
                {
                    if (members.getSize() == 1)
                    {
                        group = this;
                        // A null name means this group is not yet in the named list, so it is
                        // linked only once.
                        if (this.name == null)
                        {
                            linkGroup(this);
                        }
                        this.name = name;
                    }
                    else
                    {
                        group = new CellGroup();
                        linkGroup(group);
                        group.name = name;
                    }
                    break;
                }
                if (group.name.equals(name)) break;
            }
        }
    }
    else if (this.name != null)
    {
        synchronized (lock)
        {
            // A sole member unnames the group in place. Otherwise the caller moves to a fresh
            // unnamed group and the others keep the name.
            if (members.getSize() == 1)
            {
                this.name = null;
                unlinkGroup(this);
            }
            else
            {
                group = new CellGroup();
            }
        }
    }
    if (group != this)
    {
        // The target is locked first so no other thread can take it while the caller moves. Lock
        // depth transfers: if the caller held this group 3 deep, unwindLock frees it and returns
        // 3, the target reaches 1 + 3 = 4, and the finally release leaves it at 3.
        group.getLock(owner);
        try
        {
            remove(caller);
            group.rewindLock(owner, unwindLock());
            group.add(caller);
        }
        finally
        {
            group.releaseLock();
        }
    }
    return group;
}
/**
 * returns <code>true</code> if the current thread holds the lock on this group    
 */
public boolean hasLock()
{
    // Identity comparison only: true only when the thread itself was used as the key.
    return (owner == Thread.currentThread());
}

/**
 * returns <code>true</code> if passed in object has a lock on this group; <code>false</code> otherwise
 * @param key the key to check if it has a lock on this group
 */
public boolean hasLock(Object key)
{
    return (owner == key);
}

/**
 * attempts to aquire a lock on this group
 */
public void getLock()
{
    getLock(Thread.currentThread());
}

/**
 * returns <code>true</code> if this group can be locked by the current thread
 */
public boolean canGetLock()
{
    return canGetLock(Thread.currentThread());
}

/**
 * returns <code>true</code> if this group can be locked by th object key passed in
 */
public boolean canGetLock(Object key)
{
    // Takes or re-enters the lock when it is free or already held by key; otherwise returns false
    // without waiting. The test and the take are one step under the monitor: a lock taken by
    // another thread in between would make getLock wait.
    synchronized (this)
    {
        if (owner == null || owner == key)
        {
            getLock(key);
            return true;
        }
    }
    return false;
}

/**
 * attempts to aquire a lock on this group given the object passed in as the key
 * @param key the key object to use for locking this group
 */
public void getLock(Object key)
{
    // Re-entry by the current holder only bumps the depth.
    if (key == owner)
    {
        lockCount++;
        return;
    }
    while (true)
    {
        synchronized(this)
        {
            if (owner == null)
            {
                owner = key;
                lockCount = 1;
                return;
            }
            try
            {
            	waitCount++;
                // An interrupt does not abort the wait; it is printed and the loop waits again.
                // Each wakeup rechecks owner, because the woken thread may still find the lock
                // taken.
                wait();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            finally
            {
                waitCount--;
            }
        }
    }
}
/**
 * Release the current lock
 */
public void releaseLock()
{
    releaseLock(Thread.currentThread());
}
/**
 * Release the lock
 * @param key key to check for the lock
 */
public void releaseLock(Object key)
{
    // Listeners run while the key still holds the lock, before the count drops to 0.
    if (lockCount == 1)
    {
        fireReleaseListeners();
    }
    // Inner releases only decrement; the monitor is entered only when the outermost level ends.
    if (--lockCount != 0)
    {
         return;
    }
    synchronized(this)
    {                        
        owner = null;
        if (waitCount != 0)
        {
            // Wakes a single waiter; the rest keep waiting for later releases.
            notify();
        }
        return;
    }
}

/**
 * unwinds the current lock and returns the former lock count
 */
public int unwindLock()
{
    return unwindLock(Thread.currentThread());
}

/**
 * Unwinds the lock for an object and gets the former lock count
 * @param key - the key
 * @return int the former lock count, 0 if the key holds no lock
 */
public int unwindLock(Object key)
{
    int result = 0;
    if (hasLock(key))
    {
        // Setting the depth to 1 lets one releaseLock free the lock fully. For example, depth 3
        // returns 3 and leaves the group free; rewindLock(3) then restores depth 3.
        result = lockCount;
        lockCount = 1;
        releaseLock(key);
    }
    return result;
}

public void rewindLock(int count)
{
    // A count of 0, which unwindLock returns for a key without the lock, restores nothing. getLock
    // sets depth 1, so count - 1 is added on top.
    if (count > 0)
    {
        getLock(Thread.currentThread());
        lockCount += count - 1;
    }
}

public void rewindLock(Object key, int count)
{
    if (count > 0)
    {
        getLock(key);
        lockCount += count - 1;
    }
}

public void checkForInterrupt() throws InterruptedException
{
    // Thrown when another thread waits in getLock, which lets the current holder stop and release
    // the group.
    if (waitCount > 0)
    {
        throw new InterruptedException();
    }
}

private static void linkGroup(CellGroup group)
{
    synchronized(lock)
    {
        // Prepends, so the most recently named group is found first.
        group.nextGroup = groupHead;
        groupHead = group;                
    }
}

private static void unlinkGroup(CellGroup groupToRemove)
{
    synchronized(lock)
    {
        // The group must be in the list; otherwise the walk reaches null and throws
        // NullPointerException.
        if (groupHead == groupToRemove)
        {
            groupHead = groupToRemove.nextGroup;
        }
        else
        {
            CellGroup group = groupHead;
            while (group.nextGroup != groupToRemove)
            {
                group = group.nextGroup;
            }
            group.nextGroup = groupToRemove.nextGroup;
        }
        groupToRemove.nextGroup = null;
    }
}
public final int getFormatLocale()
{
    return formatLocale;
}
/**
 * returns the id value for the current locale used in resources
 */
public final int getUILocale()
{
    return uiLocale;
}
/**
 * returns the Java Locale object for the current locale used in resources
 */
public final Locale getJavaUILocale()
{
    // Only the first two characters of the language are used. A shorter language throws
    // StringIndexOutOfBoundsException.
    return new Locale(LocaleUtils.getLanguage( uiLocale ).substring(0,2), LocaleUtils.getCountry( uiLocale ));
}
/**
 * returns the codePage
 */
public final short getCodePage() {
	return codePage;
}
/**
 * get a LocaleObject from the cache
 */
public final LocaleObject getLocaleObj(int localeID, int type, int index)
{
    return localeObjects.get(localeID, type, index);
}
/**
 * add a LocaleObject to the cache
 */
public final void addLocaleObj(LocaleObject obj)
{
    localeObjects.add(obj);
}

/**
 * get LocaleInfo for the current format and ui locales
 */
public final LocaleInfo getBasicLocaleInfo()
{
    return m_localeInfo;
}

/**
 * Return LocaleInfo for requested Locale.
 * @param locale the locale id
 * @return LocaleInfo contains cell formatting information for a locale
 */
public final LocaleInfo getBasicLocaleInfo(int locale)
{
    return LocaleUtils.getBasicLocaleInfo( this, locale, locale);
}

/**
 * Return LocaleInfo for requested Format and UI Locales.
 * @param format the format locale
 * @param ui the ui locale
 * @return LocaleInfo contains cell formatting information for a locale
 */
public final LocaleInfo getBasicLocaleInfo(int format, int ui)
{
    return LocaleUtils.getBasicLocaleInfo( this, format, ui);
}

/**
 * Returns an ExtendedLocaleInfo object containing extended locale information for the current locales.
 */
public final ExtendedLocaleInfo getExtendedLocaleInfo()
{
    return m_extendedLocaleInfo;
}

/**
 * Return ExtendedLocaleInfo for requested Locales.
 * @param format the format locale
 * @param ui the ui locale
 * @return ExtendedLocaleInfo contains extended cell formatting information specific to a locale
 */
public final ExtendedLocaleInfo getExtendedLocaleInfo(int format, int ui)
{
    return LocaleUtils.getExtendedLocaleInfo( this, format, ui);
}

/**
 * Returns the string comparator of this group.
 */
public final StringComparator getStringComparator()
{
    return stringComparator;
}

/**
 * Returns true, if the input Strings are equal ignoring case; otherwise false is returned.
 * @param s1 the first string
 * @param s2 the second string
 * @return boolean true if the string are equal; otherwise false
 */
public boolean equalsIgnoreCase(String s1, String s2)
{
    // Uses the group's shared scratch buffers, so calls on one group must not overlap across
    // threads.
    leftBuffer.init(s1);
    rightBuffer.init(s2);
    return leftBuffer.equalsIgnoreCase(rightBuffer);
}

public short getDigitSubstitution ()
{
    return digitSubstitution;   
}

/**
 * get the collation weight table for this Locale.
 */
public final CollationWeightTable getWeightTable()
{
    return weightTable;
}

/**
 * Returns a StringParser object associated with this CellGroup.
 * @return com.mirafen.util.StringParser
 */
public GroupStringParser getStringParser()
{
    // The pools are singly linked through m_next and are not synchronized; parsers come back
    // through release. A popped parser is detached so the rest of the chain is not reachable from
    // it.
    StringParser tmp = parserPool;
    if (tmp != null)
    {
        parserPool = tmp.m_next;
        tmp.m_next = null;
        return (GroupStringParser) tmp;
    }
    return new GroupStringParser(this);
}

/**
 * get a StringParser initialized with a String
 */
public GroupStringParser getStringParser(String initStr)
{
    StringParser tmp = initParserPool;
    if (tmp != null)
    {
        initParserPool = tmp.m_next;
        tmp.m_next = null;
    }
    else
    {
        tmp = new GroupStringParser(this);
    }
    tmp.init(initStr);
    return (GroupStringParser) tmp;
}

public void release(StringParser tmp)
{
    // initPooled picks which pool the parser returns to. A plain parser drops its character
    // reference so the pool does not hold the text.
    if (tmp.initPooled)
    {
        tmp.m_next = initParserPool;
        initParserPool = tmp;
    }
    else
    {
        tmp.m_chars = null;
        tmp.m_next = parserPool;
        parserPool = tmp;
    }
}

/**
 * get a StringParser initialized with a character array
 */
public GroupStringParser getStringParser(char[] chars, int offset, int length)
{
    GroupStringParser parser = getStringParser();
    parser.init(chars, offset, length);
    return parser;
}

/**
 * get a StringParser initialized with a StringParser
 */
public GroupStringParser getStringParser(StringParser init)
{
    GroupStringParser parser = getStringParser();
    parser.copy(init);
    return parser;
}

/**
 * get a StringParser initialized with a CharBuffer
 */
public GroupStringParser getStringParser(CharBuffer initStr)
{
    GroupStringParser tmp = getStringParser();
    tmp.init(initStr);
    return tmp;
}

public void append(double value, CharBuffer result, CharacterInfo decimalSeparator)
{
    doubleFormatter.appendDoubleToBuf(value, result, decimalSeparator);
}

public void init(double value, CharBuffer result, CharacterInfo decimalSeparator)
{
    // Unlike append, the buffer is cleared first.
    result.clear();
    doubleFormatter.appendDoubleToBuf(value, result, decimalSeparator);
}

public void gc()
{
    // Drops both parser pools. Parsers still in use are unaffected and go into fresh pools through
    // release.
    initParserPool = null;
    parserPool = null;
}

/**
 * return an application name for this CellGroup
 */ 
public String getApplicationName()
{
    if (applicationName == null)
    {
        // Looked up once and cached for the lifetime of the group.
        ResourceLookup resources = ResourceLookup.getResources(this);
        applicationName = resources.getString(1073742045);
    }
    return applicationName;
}

public String getUserName()
{
    if (userName == null)
    {
    	try
    	{
    		// Reading the property can throw under a security manager. Any failure or missing
    		// property leaves the empty string, which is cached, so the property is read at most
    		// once.
    		userName = System.getProperty("user.name");
    	}
    	catch (Throwable e) {}
		if (userName == null)
        {
            userName = "";
        }
    }
    return userName;
}

public static CellGroup findAvailable(boolean force)
{
    synchronized (lock)
    {
        // Returns the first live group that is either held by the current thread or, when force is
        // false, free. With force true, only a group already held by this thread qualifies.
        // Returns null when none matches.
        Thread thread = Thread.currentThread();
        // Compaction here also trims dead entries for later constructors.
        groupRefs = GroupRef.compact(groupRefs);
        for (GroupRef groupRef = groupRefs; groupRef != null; groupRef = groupRef.m_next)
        {
            CellGroup result = (CellGroup)groupRef.get();
            if (result != null)
            {
                if (result.owner == thread)
                {
                    return result;
                }
                if (result.owner == null)
                {
                    if (!force)
                    {
                        return result;
                    }
                }
            }
        }
    }
    return null;
}


/**
 * increment the read depth.
 */
public void beginReadingFile()
{
    // Not synchronized; begin and end calls must pair.
    this.readDepth++;
}
/**
 * decrement the read depth.
 */
public void endReadingFile()
{
    this.readDepth--;
}

/**
 * get next token;
 */
static int nextToken()
{
    Object lock = CellGroup.lock;
    synchronized (lock)
    {
        // Tokens start at 0 and are unique across all groups.
        return tokenCounter++;
    }
}

Object getSlot(int token)
{
    // A token beyond the array was never set in this group, so null is returned.
    return (token >= this.slots.length) ? null : this.slots[token];
}

Object setSlot(int token, Object object)
{
    if (token >= this.slots.length)
    {
        // Grows to at least double, then keeps doubling until it covers every token issued so far.
        // For example, length 32 with tokenCounter 100 grows to 64, then 128.
        int size = this.slots.length * 2;
        while (tokenCounter > size)
        {
            size += size;
        }
        Object[] slots = new Object[size];
        System.arraycopy(this.slots, 0, slots, 0, this.slots.length);
        this.slots = slots;
    }
    this.slots[token] = object;
    return object;
}
private void fireReleaseListeners()
{
	try
	{
    	// Listener failures are swallowed so the lock release goes on; the list is cleared either
    	// way.
    	releaseListeners.notifyAll(releaseEvent);
	}
	catch (Throwable e) {}
	releaseListeners.clear();
}

 /**
  * add a release lock listener
  */
public void addReleaseLockListener(ReleaseListener listener)
{
    releaseListeners.addListener(listener);
}

public void removeReleaseLockListener(ReleaseListener listener)
{
    releaseListeners.removeListener(listener);
}


/*******************************************************************************************************************************
|   Nested types
******************************************************************************************************************************/


private abstract static class Event extends EventObject
{
    Event(CellGroup source)
    {
        super(source);
    }
    /**
     * Each concrete event chooses the listener method to call; releaseEvent calls onRelease.
     */
    protected abstract void notify(ReleaseListener listener);
}

private static class ReleaseLockListenerList extends ListenerRegistry
{

    /**
     * Elements must be ReleaseListener and events must be Event; other types throw
     * ClassCastException.
     */
    protected void notifyListener(EventListener element, EventObject event)
    {
        ((Event)event).notify((ReleaseListener)element);
    }
}
}
