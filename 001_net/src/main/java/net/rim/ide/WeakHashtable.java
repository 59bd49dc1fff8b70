/*
 * Maps keys to values held only through WeakReference, so a value can be garbage collected while
 * its key stays in the table. get unwraps the reference and removes an entry whose value has been
 * collected. values returns only the values still reachable.
 */
package net.rim.ide;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class WeakHashtable {
   static class WeakValue extends WeakReference {
      WeakValue(Object o) {
         super(o);
      }
      /**
       * A cleared reference on either side makes two entries unequal, even to themselves.
       */
      public boolean equals(Object o) {
         WeakValue other = (WeakValue) o;
         Object thisValue = get();
         Object otherValue = other.get();
         if (thisValue == null) {
            return false;
         }
         if (otherValue == null) {
            return false;
         }
         return thisValue.equals(otherValue);
      }
   }

   private Hashtable table = new Hashtable();

   void put(Object key, Object value) {
      table.put(key, new WeakValue(value));
   }

   Object get(Object key) {
      Object found = table.get(key);
      if (found == null) {
         return null;
      }
      WeakValue wr = (WeakValue) found;
      found = wr.get();
      if (found == null) {
         // Cleared entries are dropped only when looked up here; values skips them but leaves them
         // in the table.
         table.remove(key);
      }
      return found;
   }

   Enumeration values() {
      Enumeration entries = table.elements();
      Vector result = new Vector();
      while (entries.hasMoreElements()) {
         WeakValue wr = (WeakValue) entries.nextElement();
         Object value = wr.get();
         if (value == null) {
            continue;
         }
         result.addElement(value);
      }
      // Returns a snapshot of the values still alive, not a view of the table.
      return result.elements();
   }

}
