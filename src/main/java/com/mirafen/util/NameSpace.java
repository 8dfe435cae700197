/*
 * Holds a set of Name entries whose lookups compare NameToken values built against one weight
 * table, and tells NameListener subscribers when names are added, removed or changed. Names and
 * their Alias entries are inner instances, so each reaches its space's table and listener list.
 * Copying runs through the copy constructor, which maps the group and table, and copyFrom, which
 * copies names and listeners; copied names clashing case-insensitively get numeric suffixes.
 */
package com.mirafen.util;

import com.mirafen.CellException;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;

public class NameSpace
    extends ObjectContainer
    implements ListenerSource
{
    /**
     * The table every NameToken here is built against; it is shared with the source when there is
     * no group, and otherwise taken from the group's copy.
     */
    private final CollationBase store;
    private final CellGroup group;
    private final NameCollection names = new NameCollection(Name.class);
    private final ListenerList listeners = new ListenerList();

    protected NameSpace(NameSpace src, UndoContext undoContext)
    {
        super(src, undoContext);
        // Registers this space's collection as the destination of the source's collection before
        // the group is copied.
        src.names.setDstCopy(names, undoContext);
        if (src.group == null) {
            group = null;
            store = src.store;
        }
        else {
            group = (CellGroup)src.group.getDstCopy(undoContext);
            store = group.getWeightTable();
        }
    }

    protected CopyableNode createCopy(UndoContext undoContext)
        {return new NameSpace(this, undoContext);}

    protected void copyFrom(ArrayValue src, UndoContext undoContext)
    {
        final NameSpace that = (NameSpace)src;
        this.names.copy(that.names, undoContext);
        this.listeners.copy(that.listeners, undoContext);
        super.copyFrom(src, undoContext);
    }

    private class ListenerList
        extends EventDispatcher
    {
        /**
         * There is one reused event object per kind and it carries no name, so the name to report
         * sits here and notify reads it while notifyAll runs.
         */
        private Name currentName;

        public ListenerList()
            {super(NameListener.class);}

        private final NameListener.Event addedEvent = new AddedEvent(this);
        private final NameListener.Event removedEvent = new RemovedEvent(this);
        private final NameListener.Event changedEvent = new ChangedEvent(this);

        protected void notifyListener(EventListener listener, EventObject event)
            throws CellException
        {
            ((NameListener.Event)event).notify((NameListener)listener);
        }

        class AddedEvent
            extends NameListener.Event
        {
            public AddedEvent(Object source) {super(source);}
            public void notify(NameListener listener)
                {listener.onNameAdded(this, currentName);}
        }

        class RemovedEvent
            extends NameListener.Event
        {
            public RemovedEvent(Object source) {super(source);}
            public void notify(NameListener listener)
                {listener.onNameRemoved(this, currentName);}
        }

        class ChangedEvent
            extends NameListener.Event
        {
            public ChangedEvent(Object source) {super(source);}
            public void notify(NameListener listener)
                {listener.onNameChanged(this, currentName);}
        }

        private void fireNameAdded(Name name)
        {
            currentName = name;
            try {
                // A CellException thrown by a listener is swallowed, so callers of the fire
                // methods never see that type of failure.
                notifyAll(addedEvent);
            } catch (CellException ignored) {
            }
        }

        private void fireNameRemoved(Name name)
        {
            currentName = name;
            try {
                notifyAll(removedEvent);
            } catch (CellException ignored) {
            }
        }

        private void fireNameChanged(Name name)
        {
            currentName = name;
            try {
                notifyAll(changedEvent);
            } catch (CellException ignored) {
            }
        }
    }

    public void remove(Name name)
    {
        // Aliases go first, each through this method, so their removal events fire before this
        // name's; the text is cleared only after listeners have seen it.
        name.removeAliases();
        names.remove(name);
        listeners.fireNameRemoved(name);
        name.setName(null);
    }

    private void addName(final Name name, boolean makeUnique, boolean notifyListeners)
        throws InvalidNameException
    {
        int n = 0;
        // The suffix is built from name.get(), which setName changes only after validation passes,
        // so clashes try Tax, Tax_1, Tax_2 rather than piling suffixes the way ensureUniqueName
        // does.
        for (String localName = name.get();; n++, localName = name.get() + "_" + n) {
            try {
                validate(localName);
                name.setName(localName);
            } catch (DuplicateNameException d) {
                // Only a DuplicateNameException is retried, and only when makeUnique is set; other
                // exceptions from validate propagate and the name is not added.
                if (!makeUnique) throw d;
                continue;
            }
            break;
        }
        names.add(name);
        if (notifyListeners)
            listeners.fireNameAdded(name);
    }

    private NameToken newStringToken(String name)
        {return new NameToken(store, name);}

    public Name find(NameToken token)
    {
        // This is a linear scan by token equality that returns the first match or null, so its
        // cost grows with the number of names.
        for (Object elm : names) {
            final Name name = (Name)elm;
            if (name.getStringToken().equals(token))
                return name;
        }
        return null;
    }

    /**
     * Builds a throwaway token against this space's table, so the string compares the same way
     * stored names do.
     */
    public Name find(String name)
        { return find(newStringToken(name)); }

    public void validate(String name) throws InvalidNameException
    {
        // Input flagged by ItemSet.isNullOrEmpty is rejected before any lookup, so find never sees
        // it.
        if (ItemSet.isNullOrEmpty(name, true))
            throw new InvalidNameException();

        if (find(name) != null)
            throw new DuplicateNameException();
    }

    public EventDispatcher getListenerList()
        {return listeners;}

    public interface NameListener
        extends EventListener
    {
        void onNameAdded(Event event, Object name);
        void onNameRemoved(Event event, Object name);
        void onNameChanged(Event event, Object name);

        /**
         * Each event subclass picks the listener method it calls, so dispatch needs only this one
         * notify.
         */
        abstract class Event
            extends EventObject
        {
            public Event(Object source) {super(source);}
            public abstract void notify(NameListener listener);
        }
    }

    public class Name extends CopyableEntry
    {
        /**
         * Holds the text from before the last setName call and is shown by toString.
         */
        private String previousName;
        private String nameText;
        private NameToken token;
        private Array aliases;

        {
            aliases = new Array(Alias.class);
        }

        public String get()
            {return nameText;}

        public NameToken getStringToken()
            {return token;}

        /**
         * Keeps the old text in previousName and rebuilds the token against the enclosing space's
         * table; null clears both text and token.
         */
        protected void setName(String name)
        {
            previousName = this.nameText;
            this.nameText = name;
            if (nameText != null)
                token = new NameToken(NameSpace.this.store, nameText);
            else
                token = null;
        }

        public NameSpace getNameSpace(){ return NameSpace.this; }

        public void remove(){ getNameSpace().remove(this); }

        /**
         * The copy is created as an inner instance of the NameSpace obtained from getDstCopy, so
         * it reads that space's table and names.
         */
        protected CopyableNode sharedNewInstance(UndoContext undoContext)
        {
            //noinspection ConstantConditions
            return ((NameSpace)getDstCopy(undoContext)).new Name(this, undoContext);
        }

        protected Name(Name src, UndoContext undoContext)
        {
            super(src, undoContext);
        }

        protected void sharedCopy(ArrayValue src, UndoContext undoContext)
        {
            final Name that = (Name)src;
            this.nameText = that.nameText;
            // Uniqueness is enforced only on forward copies, and an undo keeps the source text
            // unchanged.
            if (!undoContext.isUndo())
                ensureUniqueName();
            // This is a reference comparison: a rename in ensureUniqueName yields a new String,
            // and a different table in either space also needs a fresh token; otherwise the source
            // token is shared.
            if (this.nameText != that.nameText
                || this.getNameSpace().store != that.getNameSpace().store)
                this.token = new NameToken(NameSpace.this.store, this.nameText);
            else
                this.token = that.token;
            super.sharedCopy(src, undoContext);
            this.aliases.shallowCopy(that.aliases, undoContext);
        }

        public int compare(ArrayValue elm2)
        {
            final Name n = (Name)elm2;
            // Ordering is case-insensitive, matching the uniqueness check in ensureUniqueName.
            return this.get().compareToIgnoreCase(n.get());
        }

        // remove all aliases that refer to this name
        private void removeAliases()
        {
            // Walks from the end so that removing the current alias does not shift any alias not
            // yet visited.
            for (int p = aliases.getSize(); --p >= 0;) {
                final Alias alias = (Alias)aliases.getObject(p);
                // Removes the alias from the whole space, which fires its own removal event,
                // before dropping it from this list.
                alias.remove();
                aliases.remove(alias);
            }
        }

        public Iterator iterator() {return aliases.iterator();}

        /**
         * Compares case-insensitively with the names in this space, skipping itself. Suffixes
         * pile up because get() already holds the last rename: "Tax" clashes, so "Tax_1"; if that
         * clashes too, "Tax_1_2".
         */
        private void ensureUniqueName()
        {
            for (int uid = 1;; uid++) {
                boolean uniqueFound = true;
                for (Iterator iter = NameSpace.this.names.iterator(); iter.hasNext();) {
                    final Name name = (Name)iter.next();
                    if (name == this) continue;
                    uniqueFound = !get().equalsIgnoreCase(name.get());
                    if (!uniqueFound) break;
                }
                if (uniqueFound)
                    break;
                // After each rename the scan restarts against all other names, with the next uid.
                setName(get() + "_" + uid);
            }
        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            // previousName is appended as is, so a name set only once shows previous:null.
            sb.append(nameText != null ? nameText : "<null>");
            sb.append("  previous:");
            sb.append(previousName);
            sb.append("  alias count:");
            sb.append(aliases.getSize());
            return sb.toString();
        }
    }

    public class Alias extends Name
    {
        /**
         * The name this alias stands for; in a copy it is the destination copy of the source
         * alias's target.
         */
        private final Name target;

        protected CopyableNode sharedNewInstance(UndoContext undoContext)
        {
            //noinspection ConstantConditions
            return ((NameSpace)getDstCopy(undoContext)).new Alias(this, undoContext);
        }
        protected Alias(Alias src, UndoContext undoContext)
        {
            super(src, undoContext);
            target = (Name)ObjectFactory.getDstCopy(src.target, undoContext);
        }
    }

}
