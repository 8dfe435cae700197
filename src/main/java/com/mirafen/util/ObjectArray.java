/*
 * A growable list of object references backed by a Java array whose runtime component type is
 * fixed when the list is created. size counts the slots in use, and capacity grows in steps from
 * getGrowSize. Size changes only through setCount, which calls onSizeChanged, and each new backing
 * array passes through setElements, so subclasses can watch both. Copying delegates element
 * handling to a Strategy that ArrayStrategyFactory chooses per component type from a public static
 * s_arrayStrategy field, caching the result per thread and in a shared map. The Iterator stops at
 * the first null, while the Enumeration skips nulls.
 */
package com.mirafen.util;

import java.lang.reflect.Field;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.NoSuchElementException;

public class ObjectArray extends ObjectBase implements Copyable {
   /**
    * Taken from getInstanceCopy; StrategyImpl returns itself, so such arrays share one instance.
    */
   private final Strategy copyStrategy;

   public ObjectArray(Class componentType) {
      this(componentType, strategyFor(componentType));
   }

   /**
    * Only the strategy and an empty backing array of the source's component type are taken here;
    * elements are filled by a later copy call.
    */
   public ObjectArray(ObjectArray src, UndoContext undoContext) {
      super(src, undoContext);
      this.copyStrategy = src.copyStrategy.getInstanceCopy();
      this.preAllocate(src.elements.getClass().getComponentType(), 0);
   }

   public ObjectArray(Class componentType, int initialSize) {
      this(componentType, initialSize, strategyFor(componentType), false);
   }

   public ObjectArray(Class componentType, int initialSize, boolean allocateElements) {
      this(componentType, initialSize, strategyFor(componentType), allocateElements);
   }

   public ObjectArray(Class componentType, Strategy copyStrategy) {
      this(componentType, 0, copyStrategy);
   }

   public ObjectArray(Class componentType, int initialSize, Strategy copyStrategy) {
      this(componentType, initialSize, copyStrategy, false);
   }

   /**
    * count sets the capacity and, with allocateElements, also the size. For example,
    * (String.class, 10, s, true) gives 10 null slots in use; with false it gives capacity 10 and
    * size 0. The capacity is 0 + getGrowSize() = 4, raised to the requested 10.
    */
   public ObjectArray(Class componentType, int count, Strategy copyStrategy, boolean allocateElements) {
      super();
      this.copyStrategy = copyStrategy.getInstanceCopy();
      this.preAllocate(componentType, count);
      this.setCount(allocateElements ? count : 0);
   }

   private static Strategy strategyFor(Class componentType) {
      // Each thread resolves strategies through its own factory, which is seeded from the shared
      // cache.
      Strategy strategy = ((ArrayStrategyFactory)ArrayStrategyFactory.threadLocalFactory.get()).strategyFor(componentType);
      // Elements of the Copyable side that declare no strategy are deep copied through
      // CopyStrategies' (new instances filled from the sources).
      if (strategy.getClass() == StrategyImpl.class && componentType != null
            && Copyable.class.isAssignableFrom(componentType))
         return COPYABLE_STRATEGY;
      return strategy;
   }

   /**
    * Shared by every array that takes the Copyable route; whether each array gets its own instance
    * depends on its getInstanceCopy.
    */
   private static final Strategy COPYABLE_STRATEGY = new CopyStrategies.ArrayStrategy();

   protected final Strategy getStrategy() {
      return this.copyStrategy;
   }

   /**
    * The returned array is the backing store itself; its length is the capacity, not getSize.
    */
   public Object[] getObjects() {
      return this.elements;
   }

   /**
    * Appends at index size, growing the capacity when needed, and returns the index used.
    */
   public int add(Object element) {
      int result = this.size;
      this.setSize(result + 1, false);
      this.elements[result] = element;
      return result;
   }

   public boolean allowDups() {
      return false;
   }

   public void insert(Object element, int index) {
      // The tail from index upward shifts one slot up first, and the freed slot is nulled before
      // being set.
      this.insert(index, 1);
      this.elements[index] = element;
   }

   /**
    * Indexes outside the used size are ignored, and the size is unchanged.
    */
   public void clear(int iPos) {
      if (iPos < this.size) {
         this.elements[iPos] = null;
      }

   }

   public void clear(int iFirst, int iNum) {
      // Bounds are clamped to the capacity, not to size, so slots past the used size can also be
      // cleared.
      int start = Math.min(iFirst, this.elements.length);
      int end = Math.min(start + iNum, this.elements.length);
      Arrays.fill(this.elements, start, end, null);
   }

   /**
    * The backing array is replaced with a zero-length one of the same component type, so later
    * growth keeps the type.
    */
   public void clear() {
      this.setCount(0);
      if (this.elements.length > 0) {
         this.setElements(this.allocateElements(0));
      }

   }

   public void deepClear() {
      throw new UnsupportedOperationException();
   }

   /**
    * Unlike clear(), the capacity is kept and only the references are dropped.
    */
   public void clearContents() {
      if (this.elements != null) {
         Arrays.fill(this.elements, null);
      }

      this.setCount(0);
   }

   /**
    * The strategy comes from the component type again, not from this array's strategy.
    */
   public CopyableNode newInstance(UndoContext undoContext) {
      return new ObjectArray(this.getComponentType());
   }

   /**
    * The empty copy that newInstance(ComputeContext) makes; subclasses make one of their own class.
    */
   protected Copyable createInstance(ComputeContext context) {
      return this.sharedNewInstance(context);
   }

   /**
    * The same hook under the name that other subclasses override.
    */
   protected Copyable sharedNewInstance(ComputeContext context) {
      // Ends in newInstance(UndoContext) through StrategyCopyContext.of, so a subclass that
      // overrides only that method still decides the class produced.
      return (Copyable)this.newInstance(StrategyCopyContext.of(context));
   }

   public Copyable newInstance(ComputeContext context) {
      return this.createInstance(context);
   }

   /**
    * The ComputeContext form of shallowCopy(ArrayValue, UndoContext).
    */
   public final void shallowCopy(ArrayValue src, ComputeContext context) {
      this.shallowCopy(src, StrategyCopyContext.of(context));
   }

   public CopyableNode deepNewInstance(UndoContext undoContext) {
      throw new UnsupportedOperationException();
   }

   public void preallocateForCopy(ArrayValue a, UndoContext undoContext) {
      throw new UnsupportedOperationException();
   }

   /**
    * Compares by identity, not equals.
    */
   public boolean contains(Object element) {
      for(int i = 0; i < this.size; ++i) {
         if (element == this.elements[i]) {
            return true;
         }
      }

      return false;
   }

   /**
    * An empty source outside undo releases the backing store. Otherwise the strategy picks the new
    * size, and only min(new size, source size) elements are copied. With a source of 3 and a
    * destination of 5 under StrategyImpl, the size becomes 3, slots 3 and 4 are nulled by setSize,
    * and 3 references are copied.
    */
   protected void copyFrom(ArrayValue src, UndoContext undoContext, boolean bDeep) {
      ObjectArray srcArray = (ObjectArray)src;
      if (srcArray.size == 0 && !undoContext.isUndo()) {
         this.clear();
      } else {
         this.setSize(this.copyStrategy.pickSize(srcArray.size, this.size, undoContext), false);
         if (bDeep) {
            this.copyStrategy.deepCopy(srcArray.elements, this.elements, Math.min(this.size, srcArray.size), srcArray, this.size, undoContext);
         } else {
            this.copyStrategy.shallowCopy(srcArray.elements, this.elements, Math.min(this.size, srcArray.size), srcArray, this.size, undoContext);
         }

      }
   }

   /**
    * Deep copy: element handling goes to the strategy's deepCopy, which StrategyImpl does not
    * support.
    */
   public final void copy(ArrayValue src, UndoContext undoContext) {
      this.copyFrom(src, undoContext, true);
   }

   public final void shallowCopy(ArrayValue src, UndoContext undoContext) {
      this.copyFrom(src, undoContext, false);
   }

   public final ArrayValue shallowClone(UndoContext undoContext) {
      // The clone has the class that newInstance produces and is filled by the strategy's
      // shallowCopy.
      ObjectArray result = (ObjectArray)this.newInstance(undoContext);
      result.shallowCopy(this, undoContext);
      return result;
   }

   /**
    * Bypasses the strategy: the size becomes the source size and the references are copied as they
    * are.
    */
   public void directCopy(ArrayValue src, UndoContext undoContext) {
      ObjectArray srcArray = (ObjectArray)src;
      this.setSize(srcArray.getSize(), false);
      System.arraycopy(srcArray.elements, 0, this.elements, 0, this.getSize());
   }

   public final ArrayValue directClone(UndoContext undoContext) {
      ObjectArray result = (ObjectArray)this.newInstance(undoContext);
      result.directCopy(this, undoContext);
      return result;
   }

   /**
    * Indexes are not checked. For example, size 5 with delete(1, 2) moves slots 3 and 4 down to 1
    * and 2, nulls slots 3 and 4, and leaves size 3.
    */
   public void delete(int iPos, int iNum) {
      int newSize = this.size - iNum;

      int j
              ;
      for(j = iPos + iNum; j < this.size; ++j) {
         this.elements[j - iNum] = this.elements[j];
      }

      for(j = newSize; j < this.size; ++j) {
         this.elements[j] = null;
      }

      this.setCount(this.size - iNum);
   }

   /**
    * Identity match on the first occurrence; null is never found, even when a slot holds null.
    */
   public int find(Object o) {
      if (o != null) {
         for(int i = 0; i < this.size; ++i) {
            if (o == this.elements[i]) {
               return i;
            }
         }
      }

      return -1;
   }

   public Class getComponentType() {
      return this.elements.getClass().getComponentType();
   }

   /**
    * Returns the first non-null index within size, or -1. For [null, x], pos passes 0 and stops at
    * 1; for an empty array pos stays -1.
    */
   public int getFirst() {
      int pos = -1;

      while(pos + 1 < this.size && this.elements[++pos] == null) {
      }

      return pos >= 0 && this.elements[pos] != null ? pos : -1;
   }

   /**
    * Returns the last non-null index, or -1 when every slot in use is null.
    */
   public int getLast() {
      int pos;
      for(pos = this.size - 1; pos >= 0 && this.elements[pos] == null; --pos) {
      }

      return pos;
   }

   /**
    * An index at or past size gives null rather than an exception; a negative index still throws.
    */
   public final Object getObject(int index) {
      return index < this.size ? this.elements[index] : null;
   }

   /**
    * No size check, so slots between size and the capacity can be read.
    */
   public final Object getObjectFast(int index) {
      return this.elements[index];
   }

   public final int getSize() {
      return this.size;
   }

   public void growSize(int iMinSize) {
      if (iMinSize > this.size) {
         this.setSize(iMinSize, false);
      }

   }

   /**
    * Inside the used size, the tail moves up by number and the opened slots are nulled. Past the
    * end, the size simply grows to iPos + number.
    */
   public void insert(int iPos, int number) {
      if (iPos < this.size) {
         this.move(iPos, iPos + number, this.size - iPos);
      } else {
         this.setSize(iPos + number, false);
      }

   }

   public final boolean isEmpty() {
      return this.size == 0;
   }

   /**
    * Moves up to number elements, limited to those in use from iFrom. Moving up grows the size to
    * fit; moving down never reduces it. Only vacated slots that nothing was copied into are
    * nulled. For example, size 4 with move(1, 3, 3) copies slots 1 to 3 into 3 to 5, grows the
    * size to 6 and nulls slots 1 and 2.
    */
   public void move(int iFrom, int to, int number) {
      int copyCount = Math.max(0, Math.min(number, this.size - iFrom));
      if (iFrom < to) {
         this.growSize(to + copyCount);
      }

      if (iFrom < this.size) {
         System.arraycopy(this.elements, iFrom, this.elements, to, copyCount);
      }

      if (iFrom < to) {
         this.clear(iFrom, Math.min(copyCount, to - iFrom));
      } else if (iFrom < to + copyCount) {
         this.clear(to + copyCount, iFrom - to);
      } else {
         this.clear(iFrom, copyCount);
      }

   }

   /**
    * Replaces the backing array outright with a new one of componentType, holding at least
    * initSize slots, and sets the size to 0; the old contents are dropped.
    */
   public void preAllocate(Class componentType, int initSize) {
      int allocSize = this.capacityFor(initSize, false);
      Object[] newArray = this.newArray(componentType, allocSize);
      this.setElements(newArray);
      this.setCount(0);
   }

   /**
    * Guarantees a capacity of at least initSize and nulls those slots, then sets the size to 0.
    */
   public void preAllocate(int initSize) {
      this.setSize(initSize, false);
      this.clear(0, this.size);
      this.setCount(0);
   }

   /**
    * Grows the capacity but keeps the current count. When initSize is below the count, slots from
    * initSize onward are nulled while the count stays.
    */
   public void safePreAllocate(int initSize) {
      int oldCount = this.size;
      this.setSize(initSize, false);
      this.setCount(oldCount);
   }

   public void remove(Object o) {
      assert this.find(o) >= 0;
      // The assert only runs with assertions enabled; otherwise a missing element is silently
      // ignored.
      int i = this.find(o);
      if (i >= 0) {
         this.delete(i, 1);
      }
   }

   public void reverse() {
      if (this.size > 1) {
         // For an odd size the middle slot stays in place.
         int mid = this.size / 2;
         int p1 = 0;

         for(int p2 = this.size - 1; p1 < mid; --p2) {
            Object temp = this.elements[p1];
            this.elements[p1] = this.elements[p2];
            this.elements[p2] = temp;
            ++p1;
         }
      }

   }

   /**
    * Grows the size to iIndex + 1 when needed, so the slot is inside getSize afterwards.
    */
   public final void growAndSetObject(int iIndex, Object o) {
      this.growSize(iIndex + 1);
      this.elements[iIndex] = o;
   }

   public final void setObject(int iIndex, Object o) {
      // Does not change the size; an index past getSize but inside the capacity is written and not
      // counted.
      this.elements[iIndex] = o;
   }

   public int getGrowSize() {
      // The growth step is a sixth of the size, clamped to 4..1024: size 12 gives 4, size 600
      // gives 100, and size 10000 gives 1024.
      return Math.min(1024, Math.max(4, this.size / 6));
   }

   /**
    * Without bExact the capacity never shrinks, and it grows by one step, or to desiredSize if
    * more is needed. For example, capacity 10 and size 10 asking for 11 gives 10 + 4 = 14. With
    * bExact it is desiredSize.
    */
   protected final int capacityFor(int desiredSize, boolean bExact) {
      int allocSize = this.elements != null ? this.elements.length : 0;
      if (!bExact) {
         if (desiredSize > allocSize) {
            allocSize += this.getGrowSize();
            if (allocSize < desiredSize) {
               allocSize = desiredSize;
            }
         }
      } else {
         allocSize = desiredSize;
      }

      return allocSize;
   }

   private void setCount(int count) {
      this.size = count;
      this.onSizeChanged();
   }

   protected void onSizeChanged() {
   }

   /**
    * Slots being cut off are nulled before any reallocation. A smaller allocation can only come
    * from bExact; if it runs out of memory, the larger array is kept. A target of 0 releases the
    * array through clear().
    */
   public void setSize(int newSize, boolean bExact) {
      int allocSize = this.elements != null ? this.elements.length : 0;
      int newAllocSize = this.capacityFor(newSize, bExact);
      if (newSize < this.size) {
         this.clear(newSize, this.size - newSize);
      }

      if (newAllocSize != allocSize) {
         if (newAllocSize > allocSize) {
            Object[] newElements = this.allocateElements(newAllocSize);
            if (allocSize > 0) {
               System.arraycopy(this.elements, 0, newElements, 0, allocSize);
            }

            this.setElements(newElements);
         } else if (newAllocSize > 0) {
            try {
               Object[]
                       newElements = this.allocateElements(newAllocSize);
               System.arraycopy(this.elements, 0, newElements, 0, newAllocSize);
               this.setElements(newElements);
            } catch (OutOfMemoryError e) {
            }
         } else {
            this.clear();
         }
      }

      this.setCount(newSize);
   }

   /**
    * Trims trailing nulls from both the size and the capacity; any failure leaves the array as it
    * was.
    */
   public void shrink() {
      int newSize;
      for(newSize = this.size; newSize > 0 && this.elements[newSize - 1] == null; --newSize) {
      }

      if (newSize < this.size) {
         try {
            this.setSize(newSize, true);
         } catch (Throwable e) {
         }
      }

   }

   /**
    * Trims the spare storage of the element at index, when it is itself an array or node.
    */
   public void shrink(int index) {
      // getObject gives null past size, so an out-of-range index does nothing.
      Object element = this.getObject(index);
      if (element instanceof CopyableNode) {
         ((CopyableNode)element).shrink();
      }

   }

   /**
    * Trims every element as shrink(index) does, then this array.
    */
   public void shrinkArrayOfArrays() {
      for(int i = 0; i < this.size; ++i) {
         this.shrink(i);
      }

      this.shrink();
   }

   protected void setElements(Object[] newElements) {
      this.setObjects(newElements);
   }

   /**
    * Every new backing array passes here; subclasses override it to keep a typed view of it.
    */
   protected void setObjects(Object[] newElements) {
      this.elements = newElements;
   }

   /**
    * Uses the current array's component type, so the backing array must already exist.
    */
   protected Object[] allocateElements(int size) {
      return this.newArray(this.elements.getClass().getComponentType(), size);
   }

   protected Object[] newArray(Class componentType, int size) {
      // Reflection gives the backing array the real runtime type, for example String[], so typed
      // casts such as the ones in CopyableElement.ArrayStrategy succeed.
      return (Object[])java.lang.reflect.Array.newInstance(componentType, size);
   }

   public java.util.Enumeration getElements() {
      return new Enumeration();
   }

   public java.util.Iterator iterator() {
      return new Iterator();
   }

   protected Object[] elements;
   private int size;

   /**
    * sharedFactory holds the process-wide cache under its own lock. Each thread's factory starts
    * as a copy of it and fills its own map as lookups happen.
    */
   private static class ArrayStrategyFactory {
      static ArrayStrategyFactory sharedFactory = new ArrayStrategyFactory();
      static ThreadLocalValue perThreadFactory = new ThreadLocalValue() {
         protected synchronized Object initialValue(CellGroup context) {
            return new ArrayStrategyFactory(ObjectArray.ArrayStrategyFactory.sharedFactory);
         }
      };
      static ThreadLocal threadLocalFactory = new ThreadLocal() {
         protected synchronized Object initialValue() {
            return new ArrayStrategyFactory(ObjectArray.ArrayStrategyFactory.sharedFactory);
         }
      };
      final HashMap strategiesByClass = new HashMap();
      private final StrategyImpl defaultStrategy;

      /**
       * Resolution starts with a public static s_arrayStrategy declared by the class itself. If
       * there is none, the superclass and each interface are resolved recursively, and the most
       * derived declaring class among non-default results wins. For a class implementing
       * CopyableElement, its own getFields also lists the inherited field, but the declaring-class
       * check rejects it; the recursion into CopyableElement then accepts it. Two unrelated
       * candidates cause an InstantiationException, and the result is cached in both maps.
       */
      Strategy strategyFor(Class arrayClass) {
         if (arrayClass == null) {
            return this.defaultStrategy;
         } else {
            try {
               Strategy result = (Strategy)this.strategiesByClass.get(arrayClass);
               if (result != null) {
                  return result;
               } else {
                  // The lock guards the shared HashMap; the recursive calls below take it again,
                  // which Java monitors allow.
                  synchronized(sharedFactory) {
                     if (this != sharedFactory) {
                        result = (Strategy)sharedFactory.strategiesByClass.get(arrayClass);
                     }

                     if (result == null) {
                        Field[] fields = arrayClass.getFields();

                        Strategy subStrategy;
                        Class bestClass;
                        for(int i = 0; i < fields.length && result == null; ++i) {
                           Field f = fields[i];
                           if (f.getName().equals("s_arrayStrategy") && f.getDeclaringClass() == arrayClass) {
                              // A static field, so no instance is needed; an access failure is
                              // rethrown wrapped in UndeclaredThrowableException.
                              result = (Strategy)f.get((Object)null);
                           }
                        }

                        if (result == null) {
                           bestClass = null;
                           Class[] interfaces = arrayClass.getInterfaces();
                           int num = interfaces.length;

                           // the superclass is checked first, then the interfaces from last to first
                           for(int index = num; index >= 0; --index) {
                              Class superclass = index >= interfaces.length ? arrayClass.getSuperclass() : interfaces[index];
                              if (superclass != null) {
                                 subStrategy = this.strategyFor(superclass);
                                 if (subStrategy != this.defaultStrategy) {
                                    Class subStrategyClass = subStrategy.getClass();
                                    Class declaringClass = subStrategyClass.getDeclaringClass();
                                    if (result == null || bestClass.isAssignableFrom(declaringClass)) {
                                       result = subStrategy;
                                       bestClass = declaringClass;
                                    } else if (!declaringClass.isAssignableFrom(bestClass)) {
                                       throw new InstantiationException((new StringBuffer()).append("Ambiguous Strategy implementations for ").append(arrayClass.getName()).append("  (Inherits from both ").append(declaringClass.getName()).append(" and ").append(bestClass.getName()).append(")").toString());
                                    }
                                 }
                              }
                           }

                           if (result == null) {
                              result = this.defaultStrategy;
                           }
                        }

                        sharedFactory.strategiesByClass.put(arrayClass, result);
                     }

                     this.strategiesByClass.put(arrayClass, result);
                  }

                  return result;
               }
            } catch (InstantiationException e) {
               throw new UndeclaredThrowableException(e);
            } catch (IllegalAccessException e) {
               throw new UndeclaredThrowableException(e);
            }
         }
      }

      ArrayStrategyFactory() {
         this.defaultStrategy = new StrategyImpl();
      }

      /**
       * Copies a snapshot of the shared cache under its lock; the default strategy is the same
       * instance, so identity checks against it work across factories.
       */
      ArrayStrategyFactory(ArrayStrategyFactory a_basis) {
         synchronized(a_basis) {
            this.strategiesByClass.putAll(a_basis.strategiesByClass);
         }
         this.defaultStrategy = a_basis.defaultStrategy;
      }
   }

   /**
    * Fallback strategy: source-sized, reference-only copies. A Copyable component type given this
    * strategy is switched to CopyStrategies' strategy when the array is created.
    */
   public static class StrategyImpl implements Strategy {
      private static Class[] classes = new Class[0];

      public Strategy getInstanceCopy() {
         return this;
      }

      public int pickSize(int srcSize, int dstSize, UndoContext undoContext) {
         return srcSize;
      }

      public void deepCopy(Object[] srcArray, Object[] dstArray, int count, ObjectArray srcObjectArray, int dstSize, UndoContext undoContext) {
         throw new UnsupportedOperationException();
      }

      public void shallowCopy(Object[] srcArray, Object[] dstArray, int count, ObjectArray srcObjectArray, int dstSize, UndoContext undoContext) {
         System.arraycopy(srcArray, 0, dstArray, 0, count);
      }
   }

   /**
    * getInstanceCopy runs once per array, pickSize decides the destination size before any
    * elements are copied, and the copy methods then handle count leading slots.
    */
   public interface Strategy {
      public Strategy getInstanceCopy();

      public int pickSize(int srcSize, int dstSize, UndoContext undoContext);

      public void deepCopy(Object[] srcArray, Object[] dstArray, int count, ObjectArray srcObjectArray, int dstSize, UndoContext undoContext);

      public void shallowCopy(Object[] srcArray, Object[] dstArray, int count, ObjectArray srcObjectArray, int dstSize, UndoContext undoContext);
   }

   /**
    * Reads one element ahead, so iteration ends at the first null slot even when later slots are
    * filled.
    */
   protected class Iterator implements java.util.Iterator {
      private Object current;
      private Object nextElement;
      private int index;
      private final ObjectArray outer = ObjectArray.this;

      public void reset() {
         this.index = 0;
         this.nextElement = this.outer.getObject(this.index);
         this.current = null;
      }

      public Object next() {
         this.current = this.nextElement;
         if (this.current == null) {
            throw new NoSuchElementException();
         } else {
            this.nextElement = this.outer.getObject(++this.index);
            return this.current;
         }
      }

      public boolean hasNext() {
         return this.nextElement != null;
      }

      public void remove() {
         if (this.current == null) {
            throw new IllegalStateException();
         } else {
            // Removes the first identical occurrence and steps back one index. For [a, b, c],
            // after next() returns a, removing it leaves index 0, so the following next()
            // prefetches c at index 1.
            this.outer.remove(this.current);
            --this.index;
         }
      }

      protected Iterator() {
         this.reset();
      }
   }

   /**
    * The count is fixed when the enumeration is created, so slots added later are not visited;
    * null slots are skipped.
    */
   protected class Enumeration implements java.util.Enumeration {
      private int index;
      private int count;
      private final ObjectArray outer = ObjectArray.this;

      public boolean hasMoreElements() {
         while(true) {
            if (this.index < this.count) {
               if (this.outer.getObject(this.index) == null) {
                  ++this.index;
                  continue;
               }

               return true;
            }

            return false;
         }
      }

      public Object nextElement() {
         if (!this.hasMoreElements()) {
            throw new NoSuchElementException();
         } else {
            return this.outer.getObject(this.index++);
         }
      }

      protected Enumeration() {
         this.index = 0;
         this.count = ObjectArray.this.getSize();
      }
   }
}
