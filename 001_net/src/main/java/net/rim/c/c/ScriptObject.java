/*
 * Stores a script object's properties as long values in parallel arrays: named slots in keys,
 * values and attributes, plus a dense elements array for integer indices up to 65535, with lookups
 * falling through the prototype chain. Element keys go through toIndex first. Non-negative results
 * use elements, and anything outside that storage falls back to a named property spelled as the
 * decimal index. Objects built with a length also keep a "length" slot and a per-slot indices
 * array, so that writes past the end raise arrayLength and shortening it drops elements and named
 * slots at or beyond the new length. Every name lookup goes through indexOf, which compares by
 * identity and caches its last hit.
 */
package net.rim.c.c;

import java.util.Hashtable;
import java.util.Vector;

public class ScriptObject {
   static final int KIND_0 = 0;
   static final int KIND_1 = 1;
   static final int KIND_2 = 2;
   static final int KIND_3 = 3;
   static final int OBJECT = 4;
   static final int KIND_5 = 5;
   static final int KIND_6 = 6;
   static final int KIND_7 = 7;
   static final int KIND_8 = 8;
   static final int KIND_9 = 9;
   /**
    * Attribute bits stored in one byte per slot: canSet checks bit 1, collectNames checks bit 2
    * and deleteAt checks bit 4, so 6 marks a slot that is neither listed nor deletable.
    */
   public static final int READ_ONLY = 1;
   public static final int DONT_ENUM = 2;
   public static final int DONT_DELETE = 4;
   public static final int ATTR_8 = 8;
   public static final int ATTR_16 = 16;
   public static final int ATTR_24 = 24;
   /**
    * Same bound as the literal 65535 in toIndex and growTo; larger indices are kept as named
    * properties instead.
    */
   static final int MAX_INDEX = 65535;
   /**
    * Same value initialize and clearProperties give to growth.
    */
   static final int DEFAULT_GROWTH = 10;
   static final int NOT_FOUND = -1;
   boolean sealed;
   int kind;
   /**
    * keys, values and attributes are parallel and share one capacity; a deleted slot keeps its
    * position with a null key, so count only falls on clear.
    */
   private String[] keys;
   private long[] values;
   private byte[] attributes;
   /**
    * Holes in elements hold ah.void_; elementCount is the number of usable slots.
    */
   private long[] elements;
   /**
    * Allocated only if lengthIndex is not -1 when keys is first created; each slot holds
    * parseIndex of its name, or -1.
    */
   private long[] indices;
   private int count;
   private int elementCount;
   private int growth;
   private ScriptObject prototype;
   private String className;
   private long arrayLength;
   /**
    * -1 for plain objects; otherwise the slot of "length", whose value is kept equal to
    * arrayLength.
    */
   private int lengthIndex;
   private String cachedKey;
   /**
    * Cache for indexOf; deleteAt and clearProperties reset it to 0 because the cached slot may
    * have been nulled.
    */
   private int lastIndex;

   public ScriptObject() {
      this("Object", g.D().aW);
   }

   private void initialize() {
      this.setKind(0);
      this.growth = 10;
      this.lengthIndex = -1;
   }

   private void initLength(long length) {
      // lengthIndex is set to a non -1 value before defineOwn so that addOwn allocates indices
      // with the first keys array; the real slot is then looked up.
      this.arrayLength = length;
      this.lengthIndex = 0;
      // Attribute 6 makes "length" hidden from collectNames and refused by deleteAt.
      this.defineOwn("length", 6, ah.long_(length));
      this.lengthIndex = this.indexOf("length");
   }

   /**
    * Drops all storage; the next addOwn or growTo allocates fresh arrays.
    */
   private void clearProperties() {
      this.keys = null;
      this.values = null;
      this.elements = null;
      this.attributes = null;
      this.indices = null;
      this.count = 0;
      this.lastIndex = 0;
      this.elementCount = 0;
      this.growth = 10;
      this.lengthIndex = -1;
      if(this.cachedKey != null) {
         this.cachedKey = null;
      }

   }

   void preventExtensions() {
      this.sealed = true;
   }

   void setKind(int kind) {
      this.kind = kind;
   }

   // Returns the element index for a key value, or -1 if it does not name an index.
   private long toIndex(long element) throws a7 {
      // The mask test holds only for 0 through 4294967295, and the int cast turns values above
      // 2147483647 negative, so those are rejected. Example: 5 gives 5, while 3000000000 casts to
      // -1294967296.
      if(element == (element & 4294967295L)) {
         return (long)((int)element);
      } else {
         String name = af.k(element);

         try {
            long index = Long.parseLong(name);
            // Canonical decimal only: "12" gives 12, "012" gives -1, "70000" gives -1. An empty
            // string never reaches charAt because parseLong throws first.
            if(name.charAt(0) == '0' && name.length() != 1) {
               return -1L;
            } else if(index < 0L) {
               return -1L;
            } else {
               return index <= 65535L?index:-1L;
            }
         } catch (NumberFormatException nfe) {
            return -1L;
         }
      }
   }

   public void setGrowth(int increment) {
      this.growth = increment;
   }

   public long getArrayLength() {
      return this.arrayLength;
   }

   void collectNames(Vector names) {
      this.collectNames(names, true);
   }

   /**
    * Walks this object and then each prototype. The shadowed table keeps a name that a nearer
    * object already has from being listed again, even when the nearer slot is hidden. Slots with
    * bit 2 set or holding ah.d_3 are skipped. Every non-void_ element of each object visited is
    * added as its decimal name.
    */
   public void collectNames(Vector names, boolean includePrototype) {
      Hashtable shadowed = new Hashtable();

      for(ScriptObject obj = this; obj != null; obj = obj.prototype) {
         for(int i = 0; i < obj.count; ++i) {
            String name = obj.keys[i];
            if(name != null && shadowed.get(name) == null) {
               shadowed.put(name, name);
               if((obj.attributes[i] & 2) == 0 && obj.values[i] != ah.d_3) {
                  names.addElement(name);
               }
            }
         }

         for(int i = 0; i < obj.elementCount; ++i) {
            if(obj.elements[i] != ah.void_) {
               names.addElement(net.rim.c.a.c.a(Integer.toString(i)));
            }
         }

         // Stops after the object itself when prototypes are excluded.
         if(!includePrototype) {
            break;
         }
      }

   }

   public ScriptObject(String className, ScriptObject prototype) {
      this(className, prototype, false);
   }

   public ScriptObject(String className, ScriptObject prototype, boolean nullPrototypeOK) {
      net.rim.c.a.e.a(nullPrototypeOK || prototype != null);
      this.className = className;
      this.prototype = prototype;
      this.initialize();
   }

   public String getClassName() {
      return this.className;
   }

   void setClassName(String className) {
      this.className = className;
   }

   /**
    * Array-like objects start with a "length" slot and the indices array.
    */
   ScriptObject(String className, ScriptObject prototype, long arrayLength) {
      this.className = className;
      this.prototype = prototype;
      this.initialize();
      this.initLength(arrayLength);
   }

   public void clear() {
      this.clearProperties();
   }

   /**
    * Replaces all properties with a single "length" set to arrayLength.
    */
   protected void reset(long arrayLength) {
      this.clearProperties();
      this.initLength(arrayLength);
   }

   // Names are compared by identity, so callers pass interned strings.
   int indexOf(String name) {
      if(this.keys == null) {
         return -1;
      } else if(name == this.keys[this.lastIndex]) {
         return this.lastIndex;
      } else {
         for(int i = this.count - 1; i >= 0; --i) {
            if(name == this.keys[i]) {
               this.lastIndex = i;
               return i;
            }
         }

         return -1;
      }
   }

   long getOwnValue(String name) {
      net.rim.c.a.e.a(name);
      return this.findValue(name);
   }

   /**
    * Own slots only; returns ah.m when absent and does not consult the prototype.
    */
   private long findValue(String name) {
      int i = this.indexOf(name);
      return i == -1?ah.m:this.values[i];
   }

   public boolean hasOwnProperty(String name) {
      net.rim.c.a.e.a(name);
      return this.hasOwnKey(name);
   }

   private boolean hasOwnKey(String name) {
      return this.indexOf(name) != -1;
   }

   public boolean hasOwn(long element) throws a7 {
      long index = this.toIndex(element);
      return index >= 0L?this.hasOwnIndex(index):this.indexOf(af.d(element)) != -1;
   }

   public boolean hasOwnIndex(long index) throws a7 {
      // Indices inside elements are answered from the dense array; larger ones are looked up by
      // decimal name after passing through net.rim.c.a.c.a.
      return index < (long)this.elementCount?this.elements[(int)index] != ah.void_:this.indexOf(net.rim.c.a.c.a(Long.toString(index))) != -1;
   }

   void setOwn(String name, int attrib, long value) {
      net.rim.c.a.e.a(name);
      this.updateOwn(name, attrib, value);
   }

   /**
    * An existing slot gets both its value and attributes replaced; a missing one is appended.
    */
   private void updateOwn(String name, int attrib, long value) {
      int i = this.indexOf(name);
      if(i == -1) {
         this.defineOwn(name, attrib, value);
      } else {
         this.values[i] = value;
         this.attributes[i] = (byte)attrib;
      }

   }

   /**
    * Creates a placeholder slot holding ah.d_3 with no attributes so the caller gets a stable slot
    * number; collectNames leaves such slots out.
    */
   int ensureIndex(String name) {
      net.rim.c.a.e.a(name);
      int i = this.indexOf(name);
      if(i == -1) {
         this.defineOwn(name, 0, ah.d_3);
         i = this.indexOf(name);
      }

      return i;
   }

   public void finalize() {
      net.rim.c.a.c.a(this.values);
   }

   public void defineOwn(String name, int attrib, long value) {
      net.rim.c.a.e.a(name);
      this.addOwn(name, attrib, value);
   }

   /**
    * Appends at count and never reuses deleted slots. Capacity becomes count + growth when the
    * arrays run out. Example with growth 10: the first add allocates 11 slots, and the 12th add
    * finds count 12 > 11 and grows to 22.
    */
   private void addOwn(String name, int attrib, long value) {
      int i = this.count++;
      int newLength = this.count + this.growth;
      if(this.keys == null) {
         this.keys = new String[newLength];
         this.values = net.rim.c.a.c.if__2(newLength);
         this.attributes = new byte[newLength];
         if(this.lengthIndex != -1) {
            this.indices = new long[newLength];
         }
      } else if(this.count > this.keys.length) {
         this.keys = net.rim.c.a.c.a(this.keys, newLength);
         this.values = net.rim.c.a.c.a(this.values, newLength);
         this.attributes = net.rim.c.a.c.a(this.attributes, newLength);
         if(this.lengthIndex != -1) {
            this.indices = net.rim.c.a.c.a(this.indices, newLength);
         }
      }

      this.keys[i] = name;
      this.values[i] = value;
      this.attributes[i] = (byte)attrib;
      if(this.lengthIndex != -1) {
         // -1 until putInternal stores the parsed index for the new name.
         this.indices[i] = -1L;
      }
   }

   /**
    * Dispatches on the tag from ah.else_. For tag 7 the double must be whole and within 0 to
    * 4294967295: 3.0 gives 3, while 3.5 and -1.0 give -1. Any other tag gives -1.
    */
   static long toArrayIndex(long value) {
      long index;
      switch(ah.else_(value)) {
      case 0:
         index = ah.byte_(value);
         if(index < 0L) {
            return -1L;
         }

         return index;
      case 7:
         double d = ah.a(value);
         if(d < 0.0D) {
            return -1L;
         } else if(d > 4.294967295E9D) {
            return -1L;
         } else {
            index = (long)d;
            return index != d?-1L:index;
         }
      default:
         return -1L;
      }
   }

   /**
    * Comparing with Long.toString rejects non-canonical spellings: "5" gives 5, but "05" and "+5"
    * give -1, as does anything above 4294967295.
    */
   static long parseIndex(String name) {
      try {
         long value = Long.parseLong(name);
         if(value > 4294967295L) {
            return -1L;
         } else if(value < 0L) {
            return -1L;
         } else {
            return name.equals(Long.toString(value))?value:-1L;
         }
      } catch (NumberFormatException nfe) {
         return -1L;
      }
   }

   public void defineFunction(ba func) {
      // Attribute 2 hides the function from collectNames.
      this.defineOwn(func.aa(), 2, ah.a(func));
   }

   /**
    * Both return the live values array, so writes through it change the object.
    */
   long[] getValues() throws a7 {
      return this.values;
   }

   long[] getValuesView() throws a7 {
      return this.values;
   }

   /**
    * Builds a dense copy, filling missing indices with ah.e_2. fromArray reverses this, so holes
    * survive a round trip.
    */
   long[] toLongArray() throws a7 {
      long length;
      if(this.lengthIndex != -1) {
         length = this.arrayLength;
      } else {
         length = af.g(this.get("length"));
      }

      if(length <= 0L) {
         return new long[0];
      } else if(length > 2147483647L) {
         throw a7.try_(net.rim.c.a.d.a(31));
      } else {
         long[] array;
         int i;
         try {
            array = new long[(int)length];
            i = (int)(length - 1L);
         } catch (OutOfMemoryError oome) {
            throw a7.try_(net.rim.c.a.d.a(31));
         }

         for(; i >= 0; --i) {
            if(!this.hasIndexed((long)i)) {
               array[i] = ah.e_2;
            } else {
               array[i] = this.getElement((long)i);
            }
         }

         return array;
      }
   }

   void fromArray(long[] array) throws a7 {
      for(int i = 0; i < array.length; ++i) {
         if(array[i] == ah.e_2) {
            this.deleteIndex((long)i);
         } else {
            this.putIndex((long)i, array[i]);
         }
      }

   }

   protected long getInternal(String name) throws a7 {
      net.rim.c.a.e.a(name);
      return this.getFromChain(name);
   }

   public long get(String name) throws a7 {
      return this.getInternal(name);
   }

   public long getProperty(String name) throws a7, m, y {
      return this.get(name);
   }

   /**
    * "__proto__" is matched by identity and yields the prototype wrapped by ah.a, or ah.g_2 when
    * there is none. Other names fall through the chain via prototype.get, so an overriding get in
    * a prototype is used, and ah.m comes back when no object has the name.
    */
   private long getFromChain(String name) throws a7 {
      if(name == "__proto__") {
         if(this.prototype == null) {
            return ah.g_2;
         }

         return ah.a(this.prototype);
      } else {
         int i = this.indexOf(name);
         if(i != -1) {
            return this.values[i];
         } else if(this.prototype == null) {
            return ah.m;
         } else {
            return this.prototype.get(name);
         }
      }
   }

   long getInternal(long element) throws a7 {
      long index = this.toIndex(element);
      return index >= 0L?this.getIndexedOrChain(index):this.getFromChain(af.d(element));
   }

   public long get(long element) throws a7 {
      return this.getInternal(element);
   }

   public long getProperty(long element) throws a7, m, y {
      return this.get(element);
   }

   /**
    * A null elements array or an index outside it throws, and the catch sends the lookup to the
    * named decimal property. A hole inside storage returns ah.void_ without consulting the
    * prototype.
    */
   long getIndexedOrChain(long index) throws a7 {
      try {
         return this.elements[(int)index];
      } catch (IndexOutOfBoundsException ioobe) {
         ;
      } catch (NullPointerException npe) {
         ;
      }

      return this.getFromChain(net.rim.c.a.c.a(Long.toString(index)));
   }

   public long getElement(long index) throws a7 {
      return this.getIndexedOrChain(index);
   }

   public ScriptObject getPrototype() {
      return this.prototype;
   }

   protected boolean put(String name, long value) throws a7 {
      net.rim.c.a.e.a(name);
      return this.putInternal(name, value);
   }

   /**
    * Writes to indices and to the "length" slot, so it needs an object built with a length.
    * Read-only slots anywhere on the chain refuse the write, and "__proto__" replaces the
    * prototype.
    */
   private boolean putInternal(String name, long value) throws a7 {
      if(name == "__proto__") {
         return this.setPrototypeFrom(value);
      } else if(!this.canSet(name, value)) {
         return false;
      } else {
         int propertyIndex = this.indexOf(name);
         if(propertyIndex == -1) {
            this.addOwn(name, 0, value);
            propertyIndex = this.indexOf(name);
            this.indices[propertyIndex] = parseIndex(name);
         } else {
            // Assigning "length" validates the value, then trims. Example: going from 10 to 3
            // deletes named slots whose index is 3 or more and cuts elements to 3 slots.
            if(propertyIndex == this.lengthIndex) {
               long newLength = af.g(value);
               // With tag 0 the length must fit in an int; otherwise af.g must agree with af.e,
               // and on mismatch a7.new_ is thrown with af.k of the value.
               if(ah.else_(value) == 0) {
                  if(newLength > 2147483647L) {
                     throw a7.new_(af.k(value));
                  }
               } else if(newLength != af.e(value)) {
                  throw a7.new_(af.k(value));
               }

               if(newLength < this.arrayLength) {
                  for(int i = this.indices.length - 1; i >= 0; --i) {
                     long index = this.indices[i];
                     if(index >= newLength) {
                        this.deleteAt(i);
                        // The index is cleared even when deleteAt refuses, so that slot is not
                        // seen as indexed again.
                        this.indices[i] = -1L;
                     }
                  }
               }

               if(this.elementCount > newLength) {
                  this.elements = net.rim.c.a.c.a(this.elements, (int)newLength);
                  this.elementCount = (int)newLength;
               }

               this.arrayLength = newLength;
               this.values[propertyIndex] = ah.long_(newLength);
               return true;
            }

            this.values[propertyIndex] = value;
         }

         // A named numeric property past the end extends "length".
         long arrayIndex = this.indices[propertyIndex];
         // Example: with length 3, storing "7" gives index 7 ≥ 3, so length becomes 8.
         if(arrayIndex >= this.arrayLength) {
            ++arrayIndex;
            this.arrayLength = arrayIndex;
            this.values[this.lengthIndex] = ah.long_(arrayIndex);
         }

         return true;
      }
   }

   protected boolean putElement(long element, long value) throws a7 {
      long index = this.toIndex(element);
      return index >= 0L?this.putIndexed(index, value):this.putInternal(af.d(element), value);
   }

   // Grows the element storage to hold the index; indices above 65535 stay named properties.
   private boolean growTo(long index) {
      // Example with growth 10: index 4 on empty storage allocates 14 slots, all set to ah.void_.
      // A failed allocation returns false, and the caller stores a named property instead.
      if(index < (long)this.elementCount) {
         return true;
      } else if(index > 65535L) {
         return false;
      } else {
         int newElementCount = (int)index + this.growth;

         try {
            if(this.elements == null) {
               this.elements = net.rim.c.a.c.if__2(newElementCount);
            } else {
               this.elements = net.rim.c.a.c.a(this.elements, newElementCount);
            }
         } catch (OutOfMemoryError oom) {
            return false;
         }

         for(int i = this.elementCount; i < newElementCount; ++i) {
            this.elements[i] = ah.void_;
         }

         this.elementCount = newElementCount;
         return true;
      }
   }

   protected boolean putIndexed(long index, long value) throws a7 {
      try {
         int ix = (int)index;
         // Fast path only for indices below arrayLength that already have storage; any exception
         // falls through to growTo.
         if(ix < this.arrayLength) {
            this.elements[ix] = value;
            return true;
         }
      } catch (IndexOutOfBoundsException ioobe) {
         ;
      } catch (NullPointerException npe) {
         ;
      }

      if(this.growTo(index)) {
         this.elements[(int)index] = value;
         // Writing index 5 when length is 3 sets length to 6 and updates the "length" slot.
         if(index >= this.arrayLength) {
            ++index;
            this.arrayLength = index;
            this.values[this.lengthIndex] = ah.long_(index);
         }

         return true;
      } else {
         return this.putInternal(net.rim.c.a.c.a(Long.toString(index)), value);
      }
   }

   /**
    * Returns true on every path. ah.g_2 clears the prototype, and an a7 from af.i also leaves it
    * null.
    */
   boolean setPrototypeFrom(long value) {
      try {
         if(value == ah.g_2) {
            this.prototype = null;
         } else {
            this.prototype = af.i(value);
         }
      } catch (a7 tv) {
         this.prototype = null;
      }

      return true;
   }

   boolean putChecked(String name, long value) throws a7 {
      net.rim.c.a.e.a(name);
      return this.putSimple(name, value);
   }

   public boolean set(String name, long value) throws a7 {
      return this.putChecked(name, value);
   }

   /**
    * Same checks as putInternal but without indices or length bookkeeping, so it works on objects
    * without a "length" slot.
    */
   private boolean putSimple(String name, long value) throws a7 {
      if(name == "__proto__") {
         return this.setPrototypeFrom(value);
      } else if(!this.canSet(name, value)) {
         return false;
      } else {
         int i = this.indexOf(name);
         if(i != -1) {
            this.values[i] = value;
            return true;
         } else {
            this.defineOwn(name, 0, value);
            return true;
         }
      }
   }

   public boolean setElement(long element, long value) throws a7 {
      return this.setElementChain(element, value);
   }

   boolean setElementChain(long element, long value) throws a7 {
      long index = this.toIndex(element);
      return index >= 0L?this.setIndexed(index, value):this.putSimple(af.d(element), value);
   }

   public boolean putIndex(long index, long value) throws a7 {
      return this.setIndexed(index, value);
   }

   /**
    * Writes anywhere inside storage without reading or changing arrayLength; indices beyond 65535
    * or a failed growth become named properties.
    */
   boolean setIndexed(long index, long value) throws a7 {
      try {
         this.elements[(int)index] = value;
         return true;
      } catch (IndexOutOfBoundsException ioobe) {
         ;
      } catch (NullPointerException npe) {
         ;
      }

      if(this.growTo(index)) {
         this.elements[(int)index] = value;
         return true;
      } else {
         return this.putSimple(net.rim.c.a.c.a(Long.toString(index)), value);
      }
   }

   /**
    * The nearest own slot decides through its read-only bit; with no slot on the chain, the write
    * is allowed. The value is not consulted.
    */
   private boolean canSet(String name, long value) {
      int i = this.indexOf(name);
      if(i != -1) {
         return (this.attributes[i] & 1) == 0;
      } else if(this.prototype == null) {
         return true;
      } else {
         return this.prototype.canSet(name, value);
      }
   }

   public boolean hasProperty(String name) {
      net.rim.c.a.e.a(name);
      return this.hasPropertyInChain(name);
   }

   private boolean hasPropertyInChain(String name) {
      int i = this.indexOf(name);
      if(i != -1) {
         return true;
      } else {
         return this.prototype != null?this.prototype.hasProperty(name):false;
      }
   }

   public boolean hasElement(long element) throws a7 {
      long index = this.toIndex(element);
      return index >= 0L?this.hasIndexed(index):this.hasPropertyInChain(af.d(element));
   }

   /**
    * A hole inside storage gives false without asking the prototype; indices past storage are
    * checked along the chain by decimal name.
    */
   public boolean hasIndexed(long index) throws a7 {
      try {
         return this.elements[(int)index] != ah.void_;
      } catch (IndexOutOfBoundsException ioobe) {
         ;
      } catch (NullPointerException npe) {
         ;
      }

      return this.hasPropertyInChain(net.rim.c.a.c.a(Long.toString(index)));
   }

   public boolean delete(String name) {
      net.rim.c.a.e.a(name);
      return this.deleteOwn(name);
   }

   private boolean deleteOwn(String name) {
      int i = this.indexOf(name);
      // A missing name counts as a successful delete.
      if(i == -1) {
         return true;
      } else {
         return this.deleteAt(i);
      }
   }

   public boolean deleteElement(long element) throws a7 {
      long index = this.toIndex(element);
      return index >= 0L?this.deleteIndex(index):this.deleteOwn(af.d(element));
   }

   public boolean deleteIndex(long index) throws a7 {
      try {
         // Only marks a hole; neither elementCount nor arrayLength changes.
         this.elements[(int)index] = ah.void_;
         return true;
      } catch (IndexOutOfBoundsException ioobe) {
         ;
      } catch (NullPointerException npe) {
         ;
      }

      return this.deleteOwn(net.rim.c.a.c.a(Long.toString(index)));
   }

   private boolean deleteAt(int i) {
      this.lastIndex = 0;
      // Slots with the delete-protect bit are kept and reported as false.
      if((this.attributes[i] & 4) != 0) {
         return false;
      } else {
         this.keys[i] = null;
         this.values[i] = ah.m;
         this.attributes[i] = 0;
         return true;
      }
   }

   String keyAt(int index) {
      return this.keys[index];
   }

   int attributesOf(String name) {
      int i = this.indexOf(name);
      return i != -1?this.attributes[i]:0;
   }

   int getAttributesIndex(long index) throws a7 {
      // Indexed elements carry no attribute bits.
      return 0;
   }

   int getAttributes(long element) throws a7 {
      long index = this.toIndex(element);
      return index >= 0L?this.getAttributesIndex(index):this.attributesOf(af.d(element));
   }

   void setAllAttributes(int attrib) {
      // Includes deleted slots up to count.
      for(int i = 0; i < this.count; ++i) {
         this.attributes[i] = (byte)attrib;
      }

   }

   public void setAttributes(String name, int attrib) {
      net.rim.c.a.e.a(name);
      int i = this.indexOf(name);
      if(i != -1) {
         this.attributes[i] = (byte)attrib;
      }

   }

   public long toPrimitive() throws a7 {
      return this.toPrimitiveNumber();
   }

   public long toPrimitiveString() throws a7 {
      // Tries toString before valueOf, taking the first result that ah.goto_ accepts, and throws
      // a7 when neither passes. toPrimitiveNumber uses the reverse order.
      long value = ad.a(this, "toString", ai.q);
      if(ah.goto_(value)) {
         return value;
      } else {
         value = ad.a(this, "valueOf", ai.q);
         if(ah.goto_(value)) {
            return value;
         } else {
            throw a7.a(net.rim.c.a.d.a(59));
         }
      }
   }

   public long toPrimitiveDefault() throws a7 {
      return this.toPrimitiveNumber();
   }

   public long toPrimitiveNumber() throws a7 {
      long value = ad.a(this, "valueOf", ai.q);
      if(ah.goto_(value)) {
         return value;
      } else {
         value = ad.a(this, "toString", ai.q);
         if(ah.goto_(value)) {
            return value;
         } else {
            throw a7.a(net.rim.c.a.d.a(59));
         }
      }
   }

   public void setPrototype(ScriptObject prototype) {
      this.prototype = prototype;
   }

   /**
    * Default behaviour: putSpecial handles nothing and getSpecial returns ah.e_2.
    */
   boolean putSpecial(String name, long value) throws a7 {
      return false;
   }

   long getSpecial(String name) throws a7 {
      return ah.e_2;
   }
}
