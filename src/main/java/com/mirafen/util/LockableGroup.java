/*
 * Groups members that share one re-entrant lock, together with per-group locale data, string
 * parsers and scratch buffers. Every group is tracked in a static weak-reference chain, so
 * findAvailable can find one owned by, or free for, the current thread. Named groups are also kept
 * in a static linked list, so setName can move a member into an existing group of the same name.
 * The lock records an owner object and a depth: getLock and releaseLock pair up, and the final
 * release first notifies release listeners once. unwindLock and rewindLock let a caller drop a
 * held lock completely and later restore the same depth.
 */
package com.mirafen.util;

import com.mirafen.CellException;

import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Locale;

public class LockableGroup extends AbstractCopyableNode {

    private static final Object lock = new Object();
    /**
     * Weak-reference chain of every constructed group, compacted on each addition and in
     * findAvailable, and guarded by lock.
     */
    private static WeakRefNode instanceRefs;

    private String name;
    /**
     * Link in the static list of named groups that starts at head; it is only changed under lock,
     * and a listed group has a non-null name.
     */
    private LockableGroup next;
    private static LockableGroup head;

    private final ObjectArray members = new ObjectArray(Member.class);

    private static volatile ThreadPool sharedPool;
    private ThreadPool threadPool;

    private String applicationName;
    private String userName;

    /**
     * Threads currently blocked in getLock; releaseLock notifies only when this is non-zero, and
     * checkForInterrupt reads it.
     */
    private int waiters;
    /**
     * Re-entrance depth of the current owner; the lock is free when owner is null.
     */
    private int lockCount;
    private Object owner;
    private int readingFileCount;


    private final LocaleObjectCache localeObjects = new LocaleObjectCache(16);


    final StringComparator stringComparator;


    private final WeightTableBase weightTable;
    /**
     * Two parser pools chained through m_next: freeParsers for general use and cachedParsers for
     * parsers initialised from a String.
     */
    private StringParser freeParsers;
    private StringParser cachedParsers;

    private final boolean pooling;

    final Date created = new Date();


    final CellValue cellValue = new CellValue();

    final CharBuffer firstBuffer = new CharBuffer();
    final CharBuffer secondBuffer = new CharBuffer();

    public final DateTimeValue tmpDateTime = new DateTimeValue();
    final NumberFormatter digits = new NumberFormatter();
    final DateTimeValue scratch = new DateTimeValue();

    private final NumberFormatter doubleFormatter = new NumberFormatter();

    /**
     * Per-group storage addressed by indexes from nextIndex, which are shared across all groups;
     * setSlot grows it on demand.
     */
    private Object[] slots = new Object[32];
    private static int indexCounter;

    final FormatSlot[] formatSlots = new FormatSlot[4];
    private final Event releaseEvent = new Event(this) {
        protected void notify(ReleaseListener listener) {
            listener.onRelease();
        }
    };
    private final int formatLocale;
    private final int uiLocale;
    private final short codePage;

    public final StringToken m_stTrue;
    public final StringToken m_stFalse;
    public final CharHolder m_ctDecimalSeparator;

    private final BasicLocaleInfo basicLocaleInfo;
    private final ExtendedLocaleInfo extendedLocaleInfo;

    private final ReleaseLockListenerList releaseListeners = new ReleaseLockListenerList();

    private short digitSubstitution = 2;
    public boolean m_bMetric;
    public boolean m_bShowChartTips = true;

    public LockableGroup() {
        this(0, 0);
    }

    /**
     * A locale argument of 0 means the system default; every locale-derived field is computed here
     * and stays fixed for the group's life.
     */
    public LockableGroup(int uiLocale, int formatLocale) {
        synchronized (lock) {
            instanceRefs = new WeakRefNode(this, WeakRefNode.compact(instanceRefs));
        }

        LocaleUtil.setDefaultLocaleInfoFactory();

        for (int i = 0; i < formatSlots.length; i++) {
            formatSlots[i] = new FormatSlot(this);
        }

        this.formatLocale = formatLocale != 0 ? formatLocale : LocaleUtil.getDefault();

        // falls back to a fixed locale when the requested UI locale is unavailable
        uiLocale = uiLocale != 0 ? uiLocale : LocaleUtil.getDefault();
        this.uiLocale = LocaleUtil.isAvailableUILocale(uiLocale) ? uiLocale : 1415342;


        basicLocaleInfo = getBasicLocaleInfo(this.formatLocale, this.uiLocale);
        extendedLocaleInfo = getExtendedLocaleInfo(this.formatLocale, this.uiLocale);

        codePage = LocaleUtil.getCodePage(this.uiLocale);
        m_bMetric = getBasicLocaleInfo().m_bMetric;

        StringResources.Bundle res = StringResources.Bundle.getResources(this);

        m_ctDecimalSeparator = basicLocaleInfo.m_ctDecimalSeparator;
        stringComparator = LocaleUtil.getStringComparator(this);
        weightTable = WeightTableBase.getWeightTable(this);

        m_stFalse = res.getStringToken(weightTable, 1073741871);
        m_stTrue = res.getStringToken(weightTable, 1073741870);
        pooling = true;
    }

    /**
     * Shares the source's locale ids, locale info and true/false tokens, but builds its own
     * comparator, weight table and format slots; name, members and lock state start empty.
     */
    protected LockableGroup(LockableGroup src, UndoContext undoContext) {
        super(src, undoContext);

        synchronized (lock) {
            instanceRefs = new WeakRefNode(this, WeakRefNode.compact(instanceRefs));
        }

        formatLocale = src.formatLocale;
        uiLocale = src.uiLocale;
        codePage = src.codePage;
        basicLocaleInfo = src.basicLocaleInfo;
        extendedLocaleInfo = src.extendedLocaleInfo;
        m_stTrue = src.m_stTrue;
        m_stFalse = src.m_stFalse;
        m_ctDecimalSeparator = src.m_ctDecimalSeparator;
        stringComparator = LocaleUtil.getStringComparator(this);
        weightTable = WeightTableBase.getWeightTable(this);


        for (int i = 0; i < formatSlots.length; i++) {
            formatSlots[i] = new FormatSlot(this);
        }
        pooling = true;
    }

    protected CopyableNode createInstance(final UndoContext undoManager) {
        return new LockableGroup(this, undoManager);
    }

    protected void copyFrom(final ArrayValue x, final UndoContext undoManager) {
        LockableGroup src = (LockableGroup) x;

        digitSubstitution = src.digitSubstitution;
        m_bMetric = src.m_bMetric;
        m_bShowChartTips = src.m_bShowChartTips;

        super.copyFrom(x, undoManager);
    }

    /**
     * Creates at most one pool shared by all groups, using double-checked locking on the volatile
     * field, and attaches it to this group on the first call.
     */
    public void useThreadPool() {
        if (threadPool == null) {
            if (sharedPool == null) {
                synchronized (lock) {
                    if (sharedPool == null) {
                        sharedPool = new ThreadPool(1, 64);
                    }
                }
            }
            threadPool = sharedPool;
        }
    }

    public ThreadPool getThreadPool() {
        return threadPool;
    }


    public String getName() {
        return name;
    }

    public synchronized void add(Member member) {
        members.add(member);
        member.setGroup(this);
    }

    public synchronized void remove(Member member) {
        member.setGroup(null);
        members.remove(member);

        // A named group that loses its last member leaves the named list, so an empty group can no
        // longer be found by name.
        if (members.getSize() == 0 && name != null) {
            removeFromList(this);
        }

    }


    /**
     * Moves member to the group that should carry name and returns that group, which may be this
     * one; an empty name counts as null. With a name, an existing group of that name wins;
     * otherwise this group is renamed if it has a single member, or a new named group is made.
     * With null, a named single-member group just loses its name, and a larger one yields a new
     * unnamed group. The member's lock depth moves with it.
     */
    public LockableGroup setName(String name, Member member) throws CellException {
        LockableGroup rc = this;
        // The owner is captured before any change, so the target group is locked for the same
        // owner that holds this one.
        Object owner = this.owner;

        if (name != null && name.length() == 0) {
            name = null;
        }

        if (name != null) {
            synchronized (lock) {
                for (rc = head; rc != null; rc = rc.next) {
                    if (rc.name.equals(name)) {
                        break;
                    }
                }

                if (rc == null) {
                    if (members.getSize() == 1) {
                        rc = this;
                        if (rc.name == null) {
                            addToList(this);
                        }

                        rc.name = name;
                    } else {
                        rc = new LockableGroup();
                        addToList(rc);
                        rc.name = name;
                    }
                }
            }
        } else if (this.name != null) {
            synchronized (lock) {
                if (members.getSize() == 1) {
                    rc = this;
                    rc.name = null;
                    removeFromList(rc);
                } else {
                    rc = new LockableGroup();
                }
            }
        }

        // Lock transfer trace: if this group is held twice, rc.getLock gives depth 1, unwindLock
        // frees this group and returns 2, rewindLock raises rc to depth 3, and the final release
        // leaves rc at depth 2.
        if (rc != this) {
            rc.getLock(owner);
            try {
                // calls remove
                remove(member);
                rc.rewindLock(owner, unwindLock());
                rc.add(member);
            } finally {
                rc.releaseLock();
            }
        }
        return rc;
    }


    public boolean hasLock() {
        return (owner == Thread.currentThread());
    }

    public boolean hasLock(Object owner) {
        return (this.owner == owner);
    }

    public void getLock() {
        getLock(Thread.currentThread());
    }

    public boolean canGetLock() {
        return canGetLock(Thread.currentThread());
    }

    /**
     * Never waits: when the lock is free or already held by owner, it is acquired, adding one
     * level the caller must release, and true is returned.
     */
    public boolean canGetLock(Object owner) {
        boolean rc;

        if (this.owner == null || this.owner == owner) {
            getLock(owner);
            rc = true;
        } else {
            rc = false;
        }
        return rc;

    }

    public void getLock(Object owner) {
        // re-entrant for the same owner; otherwise waits until the lock is free
        if (owner == this.owner) {
            lockCount++;
        } else {
            for (; ; ) {
                synchronized (this) {
                    if (this.owner == null) {
                        this.owner = owner;
                        lockCount = 1;
                        break;
                    } else {
                        try {
                            waiters++;
                            // An interrupt does not end the wait; it is printed and the loop
                            // checks the owner again.
                            this.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            waiters--;
                        }
                    }
                }
            }
        }
    }

    public void releaseLock() {
        releaseLock(Thread.currentThread());
    }

    /**
     * On the last level, release listeners run while the lock is still held; then the owner is
     * cleared and one waiting thread is woken.
     */
    public void releaseLock(Object owner) {
        if (lockCount == 1) {
            add();
        }
        if (--lockCount == 0) {
            synchronized (this) {
                this.owner = null;
                if (waiters != 0) {
                    notify();
                }
            }
        }
    }

    public int unwindLock() {
        return unwindLock(Thread.currentThread());
    }

    /**
     * Frees the lock in one call and returns the depth it had, or 0 when owner does not hold it;
     * forcing the depth to 1 first makes releaseLock run the listeners and wake a waiter.
     */
    public int unwindLock(Object owner) {
        int rc = 0;
        if (hasLock(owner)) {
            rc = lockCount;
            lockCount = 1;
            releaseLock(owner);
        }
        return rc;
    }

    /**
     * Reacquires the lock, waiting if needed, and restores a depth returned by unwindLock: 3 gives
     * one getLock plus 2 more levels, and 0 does nothing.
     */
    public void rewindLock(int lockCount) {
        if (lockCount > 0) {
            getLock(Thread.currentThread());
            this.lockCount += (lockCount - 1);
        }
    }

    public void rewindLock(Object owner, int lockCount) {
        if (lockCount > 0) {
            getLock(owner);
            this.lockCount += (lockCount - 1);
        }
    }

    /**
     * Throws while another thread is blocked on this lock, so a holder that calls this during long
     * work can stop and release.
     */
    public void checkForInterrupt() throws InterruptedException {
        if (waiters > 0) {
            throw new InterruptedException();
        }

    }

    private static void addToList(LockableGroup group) {
        synchronized (lock) {
            group.next = head;
            head = group;
        }
    }

    /**
     * The group must be in the list, because the walk stops only when it finds the group's
     * predecessor.
     */
    private static void removeFromList(LockableGroup group) {
        synchronized (lock) {
            if (head == group) {
                head = group.next;
            } else {
                LockableGroup g = head;
                while (g.next != group) {
                    g = g.next;
                }
                g.next = group.next;
            }
            group.next = null;
        }
    }


/////////////////////////////////////////////////////////////////////////////
// access to locale specific details

    public final int getFormatLocale() {
        return formatLocale;
    }

    public final int getUILocale() {
        return uiLocale;
    }

    /**
     * Builds the Java locale from the first two letters of the UI locale's language name and its
     * country.
     */
    public final Locale getJavaUILocale() {
        return new Locale(LocaleUtil.getLanguage(uiLocale).substring(0, 2), //For java, we need a two/three? letter language and LCID without the language
                LocaleUtil.getCountry(uiLocale));
    }


    public final short/*LCID::Charset*/ getCodePage() {
        return codePage;
    }


    public final LocaleObject getLocaleObj(int format, int collation, int scope) {
        return localeObjects.get(format, collation, scope);
    }

    public final void addLocaleObj(LocaleObject obj) {
        localeObjects.add(obj);
    }


    public final BasicLocaleInfo getBasicLocaleInfo() {
        return basicLocaleInfo;
    }

    public final BasicLocaleInfo getBasicLocaleInfo(int locale) {
        return LocaleUtil.getBasicLocaleInfo(this,
                locale,
                locale);
    }

    public final BasicLocaleInfo getBasicLocaleInfo(int formatLocale, int UILocale) {
        return LocaleUtil.getBasicLocaleInfo(this,
                formatLocale,
                UILocale);
    }

    public final ExtendedLocaleInfo getExtendedLocaleInfo() {
        return extendedLocaleInfo;
    }

    public final ExtendedLocaleInfo getExtendedLocaleInfo(int locale, int UILocale) {
        return LocaleUtil.getExtendedLocaleInfo(this,
                locale,
                UILocale);
    }

/////////////////////////////////////////////////////////////////////////////
// string utilities


    public final StringComparator getStringComparator() {
        return stringComparator;
    }

    /**
     * Loads both strings into the group's two shared scratch buffers, replacing what they held,
     * and compares them with CharBuffer.equals.
     */
    public boolean equalsIgnoreCase(String a, String b) {
        firstBuffer.init(a);
        secondBuffer.init(b);
        return firstBuffer.equals(secondBuffer);
    }

    public short getDigitSubstitution() {
        return digitSubstitution;
    }


    public final WeightTableBase getWeightTable() {
        return weightTable;
    }


    /**
     * The pools are used without synchronization; each parser should go back through release,
     * which picks its pool from m_bFromString.
     */
    public StringParser getStringParser() {
        StringParser rc;
        if (freeParsers != null) {
            rc = freeParsers;
            freeParsers = freeParsers.m_next;
            rc.m_next = null;
        } else {
            rc = new StringParser(this);
        }
        return rc;
    }

    public StringParser getStringParser(String str) {
        StringParser rc;
        if (cachedParsers != null) {
            rc = cachedParsers;
            cachedParsers = cachedParsers.m_next;
            rc.m_next = null;
        } else {
            rc = new StringParser(this);
        }

        rc.init(str);
        return rc;
    }

    /**
     * A parser not built from a String has its character array dropped before pooling, so the pool
     * does not keep that array reachable.
     */
    public void release(StringParser parser) {
        if (parser.m_bFromString) {
            parser.m_next = cachedParsers;
            cachedParsers = parser;
        } else {
            parser.m_chars = null;
            parser.m_next = freeParsers;
            freeParsers = parser;
        }
    }

    public StringParser getStringParser(char[] buf, int start, int len) {
        StringParser rc = getStringParser();
        rc.init(buf, start, len);
        return rc;
    }

    public StringParser getStringParser(StringParser parser) {
        StringParser rc = getStringParser();
        rc.copy(parser);
        return rc;
    }

    public StringParser getStringParser(CharBuffer buf) {
        StringParser rc = getStringParser();
        rc.init(buf);
        return rc;
    }


    public void append(double n, CharBuffer sb, CharHolder formatter) {
        doubleFormatter.appendDoubleToBuf(n, sb, formatter);
    }

    public void init(double n, CharBuffer sb, CharHolder formatter) {
        sb.clear();
        doubleFormatter.appendDoubleToBuf(n, sb, formatter);
    }

    public void gc() {
        cachedParsers = null;
        freeParsers = null;
    }

    public String getApplicationName() {
        if (applicationName == null) {
            applicationName = Resources.getResources(this).getString(1073742045);
        }
        return applicationName;
    }

    /**
     * Cached on the first call; an absent user.name property becomes an empty string.
     */
    public String getUserName() {
        if (userName == null) {
            userName = System.getProperty("user.name");
            if (userName == null) {
                userName = "";
            }
        }
        return userName;
    }


    /**
     * Returns the first live group in chain order that the current thread owns, or that has no
     * owner when myGroup is false, and null if none matches; the returned group is not locked.
     */
    public static LockableGroup findAvailable(boolean myGroup) {
        LockableGroup rc = null;
        synchronized (lock) {
            Thread owner = Thread.currentThread();

            // remove any weak references that refer to objects which have
            // been collected.
            instanceRefs = WeakRefNode.compact(instanceRefs);

            for (WeakRefNode n = instanceRefs; n != null; n = n.m_next) {
                LockableGroup item = (LockableGroup) n.get();
                if (item != null) {
                    if (item.owner == owner) {
                        rc = item;
                        break;
                    } else if (item.owner == null && !myGroup) {
                        rc = item;
                        break;
                    }
                }
            }
        }
        return rc;
    }


    public void beginReadingFile() {
        readingFileCount += 1;
    }

    public void endReadingFile() {
        readingFileCount -= 1;
    }


    static int nextIndex() {
        int rc;
        synchronized (lock) {
            rc = indexCounter++;
        }
        return rc;
    }

    Object getSlot(int index) {
        return index >= slots.length ? null : slots[index];
    }

    /**
     * Doubles the size until it covers the global index count, so one growth fits every index
     * issued so far: with 32 slots, 70 indexes issued and index 40, the array becomes 128 long.
     */
    Object setSlot(int index, Object object) {
        if (index >= slots.length) {
            int len = slots.length * 2;
            while (indexCounter > len) {
                len *= 2;
            }
            Object[] temp = new Object[len];
            System.arraycopy(slots, 0, temp, 0, slots.length);
            slots = temp;
        }
        slots[index] = object;
        return object;
    }

    // notifies the release-lock listeners once, then clears them
    private void add() {
        // A failing listener cannot stop the release, and clearing afterwards means each listener
        // hears only the next final release.
        try {
            releaseListeners.notifyAll(releaseEvent);
        } catch (Throwable t) {
            // listener failures are ignored
        }
        releaseListeners.clear();
    }

    public void addReleaseLockListener(ReleaseListener listener) {
        releaseListeners.addListener(listener);
    }

    public void removeReleaseLockListener(ReleaseListener listener) {
        releaseListeners.removeListener(listener);
    }

    private static abstract class Event extends EventObject {
        protected abstract void notify(ReleaseListener listener);

        Event(LockableGroup source) {
            super(source);
        }
    }

    private static class ReleaseLockListenerList extends ListenerList {
        protected void notifyListener(EventListener listener, EventObject evt) {
            ((Event) evt).notify((ReleaseListener) listener);
        }
    }
}
