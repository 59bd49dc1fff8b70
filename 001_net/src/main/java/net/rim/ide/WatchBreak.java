/*
 * Watches one field of an object, or one element of a DerivedType object, in the debugged program
 * and reports when its value changes. The constructor asks DebugAPI for the type behind ref. For a
 * DebugClass it resolves the field by counting fields from the topmost superclass down; for a
 * DerivedType it resolves the element type. It then stores the current value as a long baseline.
 * hasValueChanged re-reads through the same path and compares against that baseline. isAvailable
 * checks the reference still holds, and describeField and describeCast build text labels from the
 * resolved type, ref and index.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import net.rim.dwarf.DerivedType;
import net.rim.dwarf.DebugClass;
import net.rim.dwarf.Type;
import net.rim.dwarf.DebugField;

class WatchBreak extends Break {
   private Type watched;
   private DebugField field;
   private Type value;
   private int ref, index, length;
   private long lastValue;
   private DebugAPI debugApi;

   // Finds the field at index, searching superclasses first; index is reduced by each class's field count.
   private DebugField resolveField(DebugClass ct) throws IDEError {
      DebugField type = null;
      if (ct == null) {
         return type;
      }
      // The recursion resolves superclasses before this class, so indexes count the root
      // ancestor's fields first. For example, with 3 superclass fields and 2 here, index 4 fails 4
      // < 3, drops to 1 and returns this class's getField(1).
      type = resolveField(debugApi.getClassType(ct.getSuperclassId()));
      if (type == null) {
         if (index < ct.getFieldCount()) {
            return ct.getField(index);
         }
         // Decrementing the index field is how the remainder passes down the hierarchy, so the
         // caller has to restore it afterwards.
         index -= ct.getFieldCount();
         return null;
      }
      else {
         return type;
      }
   }

   WatchBreak(DebugAPI debugAPI, int refId, int fieldIndex, int newLength) throws IDEError {
      debugApi = debugAPI;
      ref = refId;
      index = fieldIndex;
      length = newLength;
      watched = debugAPI.getType(ref);
      if (watched instanceof DebugClass) {
         // resolveField consumes index, so the value is saved here and put back below, which lets
         // getIndex and describeCast report the caller's index.
         int saveFieldOffset = index;
         field = resolveField((DebugClass) watched);
         // An index at or past the total field count of the whole hierarchy leaves field null.
         if (field == null) {
            throw new IDEError("Bad field index");
         }
         index = saveFieldOffset;
         value = debugApi.resolveType(field.getSignature());
      } else if (watched instanceof DerivedType) {
         value = debugApi.resolveType(
            ((DerivedType) watched).getElementSignature());
      } else {
         throw new IDEError("Bad WatchBreak Type");
      }
      // The first reading becomes the baseline, so hasValueChanged reports only changes made after
      // this watch exists.
      lastValue = readValue();
   }

   int getRef() {
      return ref;
   }

   int getIndex() {
      return index;
   }

   int getLength() {
      return length;
   }

   /**
    * Both kinds of watch reduce the value to a long with getLongValue, and hasValueChanged
    * compares those longs.
    */
   private long readValue() throws IDEError {
      if (watched instanceof DebugClass) {
         return debugApi.readField(ref, field)
            .getLongValue();
      } else {
         return debugApi.readElement(ref, index)
            .getLongValue();
      }
   }

   boolean isAvailable() throws IDEError {
      if (watched instanceof DebugClass) {
         return debugApi.isValid(ref);
      } else {
         // For element watches, watched is re-fetched from getType(ref), and the watch counts as
         // available only while index is below objectSize(ref).
         if (debugApi.isValid(ref)) {
            DerivedType at = (DerivedType) (watched
               = debugApi.getType(ref));
            return index < debugApi.objectSize(ref);
         } else {
            return false;
         }
      }
   }

   boolean hasValueChanged() throws IDEError {
      long newval = readValue();
      // Storing the new value means each change is reported once; the next call compares against
      // it.
      if (newval != lastValue) {
         lastValue = newval;
         return true;
      }
      return false;
   }

   /**
    * With ref 31 this yields "((T)1f).name" for a field or "((T)1f)[3]" for element 3, where T is
    * the watched type's toString.
    */
   String describeField(DebugAPI debugAPI) {
      if (watched instanceof DebugClass) {
         DebugClass ct = (DebugClass) watched;
         return "(("
            + ct.toString()
            + ")"
            + Integer.toHexString(ref)
            + ")."
            + field.getName();
      } else {
         DerivedType at = (DerivedType) watched;
         return "(("
            + at.toString()
            + ")"
            + Integer.toHexString(ref)
            + ")["
            + index
            + "]";
      }
   }

   /**
    * Same shape as describeField, but wrapped in a cast to the watched value's type, such as
    * "(V)(((T)1f)[3])".
    */
   String describeCast(DebugAPI debugAPI) {
      if (watched instanceof DebugClass) {
         DebugClass ct = (DebugClass) watched;
         return "("
            + value.toString()
            + ")((("
            + ct.toString()
            + ")"
            + Integer.toHexString(ref)
            + ")."
            + field.getName()
            + " "
            + index
            + ")";
      } else {
         DerivedType at = (DerivedType) watched;
         return "("
            + value.toString()
            + ")((("
            + at.toString()
            + ")"
            + Integer.toHexString(ref)
            + ")["
            + index
            + "])";
      }
   }

   public String toString() {
      return "";
   }
}
