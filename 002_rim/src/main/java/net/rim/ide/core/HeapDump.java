/*
 * Loads every heap object through a BaseDebugAPI session and writes them to a file in the HPROF
 * binary format with 4-byte ids. doit runs the phases in a fixed order. readObjects builds the
 * lookup tables, then the header, a single stack trace and the string and class-load records are
 * written, followed by one heap dump record holding class dumps, instances, arrays and roots.
 * Records whose length must come first are buffered by NestedStream, which temporarily swaps the
 * shared `out` stream. Ids for strings and classes are invented by nextUnusedRef, which counts
 * down and skips ids already taken by real objects. writeClassDumps must run before writeObjects,
 * and a stop request from the callback ends any phase early.
 */
package net.rim.ide.core;

import net.rim.ide.DebugAddress;
import net.rim.ide.DebugValue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.Hashtable;

import net.rim.dwarf.DerivedType;
import net.rim.dwarf.DebugClass;
import net.rim.dwarf.DebugField;
import net.rim.dwarf.DebugStaticField;
import net.rim.dwarf.Type;

// Writes the heap in the HPROF binary format.
// $ stands for a written number indicating a length

// header: "JAVA PROFILE 1.0.1", 0, identifier size (4), time of dump (64 bits)
// record: TAG  =  8 bits
//         TIME = 32 bits  ms since 'time of dump' field
//         $    = 32 bits  number of bytes following

// 0x01    UTF8 string record
//         32 bits  id
//          n bits  string
// 0x02    Class load record
//         32 bits  serial number
//         32 bits  id of class
//         32 bits  stack trace serial number
//         32 bits  class name string id
// 0x05    Stack trace record
// 0x0c    Heap Dump record
//         0x FF Root unknown     32 bits (object id)

//         0x 08 Thread           32 bits (object id)
//                                32 bits (thread serial number)
//                                32 bits (stack trace serial number)
//         0x 03 Java frame root  32 bits (object id)
//                                32 bits (thread serial number)
//                                32 bits (frame number)
//         0x 20 Class dump

//         0x 21 Instance         32 bits (object id)
//                                32 bits (stack trace serial number)
//                                32 bits (class id)
//                                32 bits ($) field data size

//         0x 22 Object Array     32 bits (object id)
//                                32 bits (stack trace serial number)
//                                32 bits (number of elements)
//                                32 bits (element class id)

//         0x 23 Primitive Array  32 bits (object id)
//                                32 bits (stack trace serial number)
//                                32 bits (number of elements)
//                                08 bits (element type)
//         0x 04 Bool      element size =  1
//         0x 05 Char                      2
//         0x 08 Byte                      1
//         0x 09 Short                     2
//         0x 0A Int                       4
//         0x 0B Long                      8

public class HeapDump {

    /**
     * Maps each string text to a JavaObject whose invented ref becomes that string's HPROF id and
     * whose sig holds the text; later name lookups rely on this table.
     */
    private Hashtable stringsByName = new Hashtable();
    /**
     * Maps a boxed object id to its JavaObject, only for objects whose type the API could resolve;
     * writeObjects skips ids absent here.
     */
    private Hashtable objectsByRef = new Hashtable();
    /**
     * Set of every id already in use, both real object ids and invented ones, so nextUnusedRef
     * never hands out an id twice.
     */
    private Hashtable usedRefs = new Hashtable();
    /**
     * Maps a type signature to the class JavaObject carrying its class id and load serial; the
     * same signatures name the strings used for class names.
     */
    private Hashtable classObjects = new Hashtable();
    private DebugClass[] resolvedClasses;
    /**
     * Object ids returned by bulkObjectLoad; readObjects, writeObjects and writeRoots all walk
     * this same array.
     */
    private int[] objectIds;

    /**
     * Entry for one dumped item. It can be an object, a class or a string, which is told apart by
     * which table holds it. type is null for strings and the ClassLoader placeholder, and ser is
     * non-zero only for class entries.
     */
    class JavaObject {
        int ref;
        Integer key;
        Type type;
        int ser;
        String sig;

        JavaObject(int ref, Integer key, Type type, String sig, int ser) {
            this.ref = ref;
            this.key = key;
            this.type = type;
            this.ser = ser;
            this.sig = sig;
        }
    }

    /**
     * Redirects the shared `out` to a memory buffer so a record body can be measured before its
     * length is written. The constructor and pop must be paired LIFO, because each instance
     * restores whatever stream was current when it was created.
     */
    class NestedStream {
        private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private DataOutputStream junk;

        NestedStream() {
            junk = out;
            out = new DataOutputStream(buffer);
        }
        byte[] pop() throws IOException {
            DataOutputStream inner = out;
            inner.flush();
            out = junk;
            byte[] data = buffer.toByteArray();
            // The buffer is dropped after the bytes are copied out, so each NestedStream can be
            // popped only once.
            buffer = null;
            inner.close();
            return data;
        }
    }

    /**
     * Current destination of every write. It is the buffered file stream except while a
     * NestedStream is active.
     */
    private DataOutputStream out;
    private FileOutputStream fileOut;

    /**
     * Writes the HPROF header. writeBytes emits the low byte of each char, then a NUL terminator,
     * an id size of 4 matching every writeInt id below, and the dump time in milliseconds.
     */
    void writeHeader() throws IOException {
        out.writeBytes("JAVA PROFILE 1.0.1");
        out.writeByte(0);
        out.writeInt(4); // ID SIZE
        out.writeLong(System.currentTimeMillis());
    }

    /**
     * Tag of the record currently being built. It is a single field, so startRecord/endRecord
     * pairs cannot be nested inside each other.
     */
    private int recordTag;

    NestedStream startRecord(int tag) throws IOException {
        recordTag = tag;
        return new NestedStream();
    }

    /**
     * Pops the buffer and writes tag, a zero time offset, the body length and the body. For
     * example, a string record with id 0x5FFFFFFE and text "abc" has a body of 4+3 = 7 bytes.
     */
    void endRecord(NestedStream nested) throws IOException {
        byte[] data = nested.pop();
        out.writeByte(recordTag);
        out.writeInt(0);   // millis since time of dump
        out.writeInt(data.length);
        out.write(data);
    }

    /**
     * Defines stack trace serial 1 with no frames; every class load, instance, array and thread
     * record below refers to serial 1.
     */
    void writeStackTrace()  throws IOException {
        NestedStream nested = startRecord(0x05); // Stack Trace
        out.writeInt(1); // stack trace serial number
        out.writeInt(0); // thread serial number
        out.writeInt(0); // number of frames
        endRecord(nested);
    }

    // refs made up for the dump are taken downward from here
    int _unusedRef = 0x60000000;

    /**
     * Pre-decrements before testing, so the first call returns 0x5FFFFFFF. If that value is a real
     * object id in usedRefs, it moves on to 0x5FFFFFFE. The chosen id is recorded, and the cursor
     * stays there for the next call.
     */
    int nextUnusedRef() {
        int ref = _unusedRef;
        Integer key;
        do {
            key = new Integer(--ref);
        } while (usedRefs.get(key) != null);
        usedRefs.put(key,key);
        _unusedRef = ref;
        return ref;
    }

    void addString(DebugField f) {
        addString(f.getName());
    }

    /**
     * Adds a string record once per distinct text. A repeated name keeps its first id, so every
     * field with the same name shares one string id.
     */
    void addString(String name) {
        if (stringsByName.get(name) != null) {
            return;
        }
        int ref = nextUnusedRef();
        JavaObject obj = new JavaObject(ref, new Integer(ref), null, name, 0);
        stringsByName.put(name, obj);
    }

    /**
     * For a DebugClass, returns its full name with Util.replace applied to turn '.' into '/'. With
     * swap set, the device WeakReference class is reported under the standard name. Any other type
     * goes through typeSignature, for example to "[I"-style array signatures.
     */
    String getDebugTypeSignature(Type type, boolean swap) {
        if (type instanceof DebugClass) {
            String name = ((DebugClass)type).getFullName();
            name = Util.replace(name, ".", "/");
            if (swap) {
                // report the device WeakReference class under the standard Java name
                if (name.equals("net/rim/vm/WeakReference")) {
                    name = "java/lang/ref/WeakReference";
                }
            }
            return name;
        }
        return typeSignature(type);

    }

    /**
     * Progress sink for the dump. Each phase sets a title and reports progress, and stopRequested
     * is polled in every loop. stopped is called before the phase returns false.
     */
    public interface LoadProgressCallback {
        void setTitle(String title);
        void setProgress(int worked, int totalWork);
        boolean stopRequested();
        void stopped();
    }

    private BaseDebugAPI api;

    /**
     * Loads all objects in batches until bulkObjectLoadBatch returns -1. It then records each
     * object's type signature, adds every resolved class and its superclass chain, and creates
     * class and name-string entries per signature plus a java/lang/ClassLoader placeholder.
     * Returns false if a stop was requested.
     */
    boolean readObjects(LoadProgressCallback callback) throws IDEError {
        objectIds = api.bulkObjectLoad(0, 0, 0, false);
        int index = 0;
        int ref;
        Integer key;
        JavaObject obj;
        Type type;
        Enumeration e;

        callback.setTitle(Resources.get("InfoHeapDumpLoadingObjects"));
        callback.setProgress(0, objectIds.length);

        // index is both the progress value and the resume point handed back by
        // bulkObjectLoadBatch; -1 means all batches are done.
        do {
            callback.setProgress(index, objectIds.length);

            if (callback.stopRequested()) {
                callback.stopped();
                return false;
            }
            index = api.bulkObjectLoadBatch(objectIds, index);
            if (index == -1) {
                break;
            }
        } while (!callback.stopRequested());
        // Reaching here with index not -1 means the while condition saw a stop request after a
        // batch, so the bulk load is cancelled rather than completed.
        if (index != -1) {
            api.bulkObjectLoadCancelled(0, 0, 0, false);
            callback.stopped();
            return false;
        }
        api.bulkObjectLoadDone();

        // Signature to Type for every type that needs a class record, both from live objects and
        // from resolved classes; keys are unique, so each class is dumped once.
        Hashtable sigs = new Hashtable();

        callback.setTitle(Resources.get("InfoHeapDumpProcessingObjects"));

        for (int i = 0; i < objectIds.length; i++) {
            callback.setProgress(i, objectIds.length);
            if (callback.stopRequested()) {
                callback.stopped();
                return false;
            }

            ref = objectIds[i];
            key = new Integer(ref);
            type = api.getObjectType(ref);
            if (type != null) {
                String sig = getDebugTypeSignature(type, true);
                obj = new JavaObject(ref, key, type, sig, 0);
                objectsByRef.put(key, obj);
                // Real object ids must be in usedRefs before any addString or nextUnusedRef call
                // below, or an invented id could collide with a heap object.
                usedRefs.put(key,key);
                sigs.put(sig, type);
            }
        }

        resolvedClasses = api.getResolvedClasses();
        for (int i = 0; i < resolvedClasses.length; i++) {
            // Walks each resolved class up through its superclasses. Signatures already present
            // from live objects keep their existing Type.
            for (DebugClass ct = resolvedClasses[i]; ct != null; ct = api.getSuperClass(ct)) {
                String sig = getDebugTypeSignature(ct, false);
                if (sigs.get(sig) == null) {
                    sigs.put(sig,ct);
                }
            }
        }
        e = sigs.keys();
        int ser = 0;

        // The ClassLoader entry gets serial 1 and a name string, but a null type, so its class
        // dump has no super class, statics or fields.
        String sig = "java/lang/ClassLoader";
        addString(sig);
        ref = nextUnusedRef();
        obj = new JavaObject(ref, new Integer(ref), null, sig, ++ser);
        classObjects.put(sig,obj);

        callback.setTitle(Resources.get("InfoHeapDumpProcessingClasses"));

        // Each signature gets a class entry with the next serial and its own name string.
        // stringsByName.put overwrites any earlier entry for that text, so the class name id is
        // the one created here.
        while (e.hasMoreElements()) {
            callback.setProgress(ser, sigs.size());
            if (callback.stopRequested()) {
                callback.stopped();
                return false;
            }
            sig = (String)e.nextElement();
            type = (Type)sigs.get(sig);
            ref = nextUnusedRef();
            obj = new JavaObject(ref, new Integer(ref), type, sig, ++ser);
            classObjects.put(sig,obj);
            ref = nextUnusedRef();
            obj = new JavaObject(ref, new Integer(ref), null, sig, 0);
            stringsByName.put(sig, obj);

            // Array and primitive types have no fields to name; only DebugClass entries contribute
            // field-name strings.
            if (!(type instanceof DebugClass)) {
                continue;
            }
            DebugClass ct = (DebugClass)type;
            for (int fi = 0; fi < ct.getNumFields(); fi++) {
                addString(ct.getField(fi));
            }
            for (int fi = 0; fi < ct.getNumStatics(); fi++) {
                DebugField field = ct.getStatic(fi);
                // Statics that are DebugStaticField instances are skipped here and in
                // writeClassDumps alike, so no name string is created for a static that is never
                // written.
                if (field instanceof DebugStaticField) {
                    continue;
                }
                addString(ct.getStatic(fi));
            }
        }
        return true;
    }

    /**
     * Writes one UTF8 record per entry in stringsByName; the text has no length prefix because the
     * record length already bounds it.
     */
    void writeStrings() throws IOException {
        Enumeration e = stringsByName.elements();

        // string recs
        while (e.hasMoreElements()) {
            JavaObject obj = (JavaObject)e.nextElement();
            NestedStream nested = startRecord(0x01);
            out.writeInt(obj.ref);
            out.write(obj.sig.getBytes("utf8"));
            endRecord(nested);
        }
    }

    /**
     * Writes a class load record for each class entry, including the ClassLoader placeholder,
     * linking its serial and class id to the string id of its signature.
     */
    boolean writeClassLoads(LoadProgressCallback callback) throws IOException {
        Enumeration e = classObjects.elements();

        callback.setTitle(Resources.get("InfoHeapDumpDumpingClasses"));

        for (int i = 0, end = classObjects.size(); e.hasMoreElements(); ++i) {
            callback.setProgress(i, end);
            if (callback.stopRequested()) {
                callback.stopped();
                return false;
            }
            JavaObject obj = (JavaObject)e.nextElement();
            // class record
            NestedStream nested = startRecord(0x02);
            out.writeInt(obj.ser);   // serial number
            out.writeInt(obj.ref);   // object ref
            out.writeInt(1);         // stack trace serial number
            // Relies on readObjects having created a name string for every signature put in
            // classObjects.
            out.writeInt(((JavaObject)stringsByName.get(obj.sig)).ref); // class name string ref
            endRecord(nested);
        }
        return true;
    }

    int getTypeByte(Type t) {
        return getTypeByte(t.getId());
    }

    /**
     * Maps the debug API's basic type ids to HPROF basic type codes. Any id not listed, such as 7
     * used for nested arrays, maps to 0x02 object, which is 4 bytes wide with this id size.
     */
    int getTypeByte(int id) {
        switch (id) {
        case 1: return 0x04; // boolean
        case 2: return 0x08; // byte
        case 3: return 0x05; // char
        case 4: return 0x09; // short
        case 5: return 0x0a; // int
        case 6: return 0x0b; // long
        case 11: return 0x06; // float
        case 12: return 0x07; // double
        default:
            return 0x02; // object
        }
    }

    void writeBasic(Type t, DebugValue v) throws IOException {
        writeBasic(t.getId(), v);
    }

    /**
     * Writes a value using the width implied by getTypeByte for the same id. Double (12) shares
     * the 8-byte raw long path, and float, int and references all fall to a 4-byte raw int. A
     * width mismatch would misalign every following field in the record.
     */
    void writeBasic(int id, DebugValue v) throws IOException {
        switch (id) {
        case 1: out.writeByte(v.getBool() ? 0x01:0x00); break;
        case 2: out.writeByte((byte)v.getRawInt()); break;
        case 3: out.writeChar((char)v.getRawInt()); break;
        case 4: out.writeShort((short)v.getRawInt()); break;
        case 6:
        case 12: out.writeLong(v.getRawLong()); break;
        default:
            out.writeInt(v.getRawInt());
            break;
        }
    }

    /**
     * Same widths as writeBasic but all zero; boolean and byte both take one byte.
     */
    void writeBasicZero(int id) throws IOException {
        switch (id) {
        case 1:
        case 2: out.writeByte(0); break;
        case 3: out.writeChar(0); break;
        case 4: out.writeShort(0); break;
        case 6:
        case 12: out.writeLong(0L); break;
        default:
            out.writeInt(0);
            break;
        }
    }

    /**
     * Appends root sub-records inside the open heap dump record. It writes root-unknown entries
     * for objects the API flags as roots, then a thread entry per thread, and then frame-root
     * entries for each valid reference in every frame's locals and operand stack.
     */
    void writeRoots() throws IOException, IDEError {
        int i;
        int ref;
        for (i = 0; i < objectIds.length; i++) {
            ref = objectIds[i];
            if (api.getIsRootObject(ref)) {
                out.writeByte(0xff);
                out.writeInt(ref);
            }
        }
        // The API's current thread and frame are changed while walking frames, so they are saved
        // here and restored after the loop.
        int[] threads = api.getThreads();
        // tid is pre-incremented before use, so the first thread gets serial 2 and its frame roots
        // reuse that same value.
        int tid = 1; // thread serial number counter
        int saveThread = api.getThread();
        int saveFrame = api.getFrame();
        for (int j = 0; j < threads.length; j++) {
            int thread = threads[j];
            out.writeByte(0x08);
            out.writeInt(thread);
            out.writeInt(++tid);
            out.writeInt(1);
            api.setThread(thread);
            int frames = api.getNumFrames();
            for (int k = 0; k < frames; k++) {
                api.setFrame(k);
                int locals = api.getNumLocals();
                for (i = 0; i < locals; i++) {
                    int local = api.getLocal(i);
                    if (!api.isValidRef(local)) {
                        continue;
                    }
                    out.writeByte(0x03);  // JAVA LOCAL
                    out.writeInt(local);
                    out.writeInt(tid);
                    // Frame number -1 is written for every frame root, so roots are not tied to a
                    // specific frame.
                    out.writeInt(-1);
                }
                int stacks = api.getNumStack();
                for (i = 0; i < stacks; i++) {
                    int stack = api.getStack(i);
                    if (!api.isValidRef(stack)) {
                        continue;
                    }
                    out.writeByte(0x03);  // JAVA LOCAL
                    out.writeInt(stack);
                    out.writeInt(tid);
                    out.writeInt(-1);
                }
            }
        }
        api.setThread(saveThread);
        api.setFrame(saveFrame);
    }

    /**
     * This must run after writeClassDumps, because it compares against stringClassObject, which is
     * set only there. Ids in objectIds that have no entry in objectsByRef are skipped.
     */
    boolean writeObjects(LoadProgressCallback callback) throws IOException, IDEError {
        int i;
        int ref;
        JavaObject obj;
        Type type;

        // Writes an instance dump for each object whose type is a class and an array dump for each
        // array type, all as sub-records of the open heap dump record.
        callback.setTitle(Resources.get("InfoHeapDumpWritingObjects"));

        for (i = 0; i < objectIds.length; i++) {
            callback.setProgress(i, objectIds.length);
            if (callback.stopRequested()) {
                callback.stopped();
                return false;
            }
            ref = objectIds[i];
            Integer key = new Integer(ref);
            obj = (JavaObject)objectsByRef.get(key);
            if (obj == null) {
                continue;
            }
            type = obj.type;
            if (type instanceof DebugClass) {
                DebugClass ct = (DebugClass)type;
                // Assumes readObjects created a class entry for every object signature it stored.
                JavaObject clsObj = (JavaObject)classObjects.get(obj.sig);
                out.writeByte(0x21);
                out.writeInt(obj.ref);
                out.writeInt(1);
                out.writeInt(clsObj.ref);
                if (clsObj == stringClassObject) {
                    // String: one reference field, followed by its char array record
                    int newRef = nextUnusedRef();
                    // Field data size 4 holds the one object id matching the single "value" field
                    // declared for String in writeClassDumps. The char array record that id names
                    // follows immediately.
                    out.writeInt(4);
                    out.writeInt(newRef);
                    out.writeByte(0x23);
                    out.writeInt(newRef);
                    out.writeInt(1);
                    Type at = api.getStringType(obj.ref);
                    if (at instanceof DerivedType) {
                        String str = api.arrayToString(at, obj.ref, 0, -1, false);
                        out.writeInt(str.length());
                        out.writeByte(0x05);
                        for (int j = 0; j < str.length(); j++) {
                            out.writeChar(str.charAt(j));
                        }
                    }
                    else {
                        // When the string's storage type is not an array, an empty char array is
                        // still written so the invented id resolves to a record.
                        out.writeInt(0);
                        out.writeByte(0x05);
                    }
                }
                else {
                    // Buffers field values so the data size can precede them. Values go in order
                    // of the class's own fields, then each superclass's, which is the order HPROF
                    // uses when reading against the class dumps' per-class field lists.
                    NestedStream innerNested = new NestedStream();
                    do {
                        int fieldCount = ct.getNumFields();
                        for (int j = 0; j < fieldCount; j++) {

                            DebugField f = ct.getField(j);
                            DebugValue v = api.getObjectField(ref, f);
                            Type t = f.getType();
                            writeBasic(t, v);
                        }
                        ct = api.getSuperClass(ct);
                    } while (ct != null);
                    byte[] data = innerNested.pop();
                    out.writeInt(data.length);
                    out.write(data);
                }
            }
            else if (type instanceof DerivedType) {
                DerivedType at = (DerivedType)type;
                int typeId;
                boolean isRef;

                // Arrays of arrays store references, so they use id 7, which getTypeByte maps to
                // object and writeBasic writes as a 4-byte id.
                if (at.getNesting() > 1) {
                    typeId = 7; // nested arrays hold references
                    isRef = true;
                }
                else {
                    Type elementType = api.getBaseType(at);
                    typeId = elementType.getId();
                    isRef = getTypeByte(typeId) == 0x02;
                }

                // Reference-element arrays become object array records (0x22) carrying an element
                // class id; others become primitive array records (0x23) carrying an element type
                // byte.
                out.writeByte(isRef ? 0x22 : 0x23);
                out.writeInt(obj.ref);
                out.writeInt(1);
                int size = at.getSize();
                out.writeInt(size);
                if (isRef) {
                    // The class id written is the class entry for the array's own signature, such
                    // as "[Ljava/lang/String;", which readObjects created from the object's type.
                    String sig = getDebugTypeSignature(at, false);
                    JavaObject arrayType = (JavaObject)classObjects.get(sig);
                    out.writeInt(arrayType.ref);
                }
                else {
                    out.writeByte(getTypeByte(typeId));
                }
                // The element data is taken from whichever typed Java array getEntireArray
                // returns. Without one, reference arrays are read element by element, and any
                // other kind is written as zeros of the element width so the byte count still
                // matches size.
                Object wholeArray = null;
                wholeArray = api.getEntireArray(obj.ref);
                if (wholeArray instanceof byte[]) {
                    byte[] bytes = (byte[])wholeArray;
                    for (int j = 0; j < bytes.length; j++) {
                        out.writeByte(bytes[j]);
                    }
                }
                else if (wholeArray instanceof char[]) {
                    char[] chars = (char[])wholeArray;
                    for (int j = 0; j < chars.length; j++) {
                        out.writeChar(chars[j]);
                    }
                }
                else if (wholeArray instanceof short[]) {
                    short[] shorts = (short[])wholeArray;
                    for (int j = 0; j < shorts.length; j++) {
                        out.writeShort(shorts[j]);
                    }
                }
                else if (wholeArray instanceof int[]) {
                    int[] ints = (int[])wholeArray;
                    for (int j = 0; j < ints.length; j++) {
                        out.writeInt(ints[j]);
                    }
                }
                else if (wholeArray instanceof long[]) {
                    long[] longs = (long[])wholeArray;
                    for (int j = 0; j < longs.length; j++) {
                        out.writeLong(longs[j]);
                    }
                }
                else if (isRef) {
                    for (int j = 0; j < size; j++) {
                        DebugValue v = api.getArrayElement(obj.ref, j);
                        writeBasic(typeId, v);
                    }
                }
                else {
                    for (int j = 0; j < size; j++) {
                        writeBasicZero(typeId);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Class entries picked out by signature while class dumps are written; they stay null until
     * writeClassDumps reaches them.
     */
    private JavaObject stringClassObject;
    private JavaObject objectClassObject;
    private JavaObject referenceClassObject;
    private JavaObject charArrayClassObject;

    /**
     * First gathers static field values for each class, then writes one class dump per class
     * entry. A dump lists the super class id, non-zero statics and the class's own instance
     * fields. Statics are read either in one call per field or per process through one thread
     * each.
     */
    boolean writeClassDumps(LoadProgressCallback callback) throws IOException, IDEError {
        JavaObject obj;

        // Keeps one thread per process; if a process has several threads, the last one seen is
        // used to read its statics.
        int threads[] = api.getThreads();
        Hashtable processThreads = new Hashtable();
        int i;
        for (i = 0; i < threads.length; i++) {
            int thread = threads[i];
            int process = api.getProcess(thread);
            processThreads.put(new Integer(process), new Integer(thread));
        }

        int saveThread = api.getThread();

        Enumeration e = processThreads.elements();
        int maxThread = processThreads.size();

        Hashtable staticValues = new Hashtable();

        callback.setTitle(Resources.get("InfoHeapDumpCollectingStatics"));

        // Newer targets return every value of a static in one call, so no thread switching is
        // needed.
        if (api.versionCheck(1,50)) {
            int cix = 0;
            int cend = classObjects.size();
            for (Enumeration h = classObjects.elements(); h.hasMoreElements(); ) {
                callback.setProgress(cix++, cend);
                if (callback.stopRequested()) {
                    callback.stopped();
                    return false;
                }
                obj = (JavaObject)h.nextElement();
                Type type = obj.type;
                if (!(type instanceof DebugClass)) {
                    continue;
                }
                DebugClass ct = (DebugClass)type;
                for (int si = 0; si < ct.getNumStatics(); si++) {
                    DebugField field = ct.getStatic(si);
                    if (field instanceof DebugStaticField) {
                        continue;
                    }
                    JavaObject name = (JavaObject)stringsByName.get(field.getName());
                    Type fieldType = field.getType();
                    DebugValue[] values = api.allStaticValues(field);
                    staticValues.put(field, values);
                }
            }

        }
        else {

            // Older targets are queried once per process thread. values[i] holds the value seen in
            // the i-th process, so arrays have one slot per process.
            for (i = 0; i < maxThread; i++) {
                callback.setProgress(i, maxThread);
                if (callback.stopRequested()) {
                    callback.stopped();
                    return false;
                }
                int thread = ((Integer)e.nextElement()).intValue();
                api.setThread(thread);
                for (Enumeration h = classObjects.elements(); h.hasMoreElements(); ) {
                    obj = (JavaObject)h.nextElement();
                    Type type = obj.type;
                    if (!(type instanceof DebugClass)) {
                        continue;
                    }
                    DebugClass ct = (DebugClass)type;
                    for (int si = 0; si < ct.getNumStatics(); si++) {
                        DebugField field = ct.getStatic(si);
                        if (field instanceof DebugStaticField) {
                            continue;
                        }
                        JavaObject name = (JavaObject)stringsByName.get(field.getName());
                        Type fieldType = field.getType();
                        DebugValue v = api.staticValue(field);
                        DebugValue[] values = (DebugValue[]) staticValues.get(field);
                        if (values == null) {
                            values = new DebugValue[maxThread];
                            staticValues.put(field, values);
                        }
                        values[i] = v;
                    }
                }
                // The original thread is restored after each process so the API's selection is
                // left unchanged.
                api.setThread(saveThread);
            }
        }
        // Class dump sub-records follow, with one for each entry in classObjects.
        e = classObjects.elements();
        while (e.hasMoreElements()) {
            obj = (JavaObject)e.nextElement();
            out.writeByte(0x20);
            out.writeInt(obj.ref);
            out.writeInt(1); // stack trace ob id

            if (obj.sig.equals("[C")) {
                charArrayClassObject = obj;
            }
            else if (obj.sig.equals("java/lang/Object")) {
                objectClassObject = obj;
            }
            else if (obj.sig.equals("java/lang/ref/Reference")) {
                referenceClassObject = obj;
            }
            DebugClass ct = null;
            Type type = obj.type;
            if (type instanceof DebugClass) {
                ct = (DebugClass)type;
                // A class's super id comes from its superclass's class entry; arrays report
                // java/lang/Object; the placeholder and primitive types write 0.
                DebugClass sooper = api.getSuperClass((DebugClass)type);
                if (sooper == null) {
                    out.writeInt(0);
                }
                else {
                    String sig = getDebugTypeSignature(sooper, false);
                    JavaObject superObj = (JavaObject)classObjects.get(sig);
                    out.writeInt(superObj.ref);
                }
            }
            else if (type instanceof DerivedType) {
                JavaObject superObj = (JavaObject)classObjects.get("java/lang/Object");
                out.writeInt(superObj.ref);
            }
            else {
                out.writeInt(0);
            }
            // Class loader, signers, protection domain, two reserved ids and an instance size are
            // all written as zero.
            out.writeInt(0); // class loader
            out.writeInt(0); // signers
            out.writeInt(0); // protection domain
            out.writeInt(0); // 2 reserved
            out.writeInt(0);
            out.writeInt(0); // instance size
            // constant pool size
            out.writeChar(0);

            // Types that are not classes get zero statics and zero instance fields.
            if (ct == null) {
                out.writeChar(0);
                out.writeChar(0);
                continue;
            }
            // Counts only non-zero values across all processes, so the count matches the entries
            // written below. A static that is non-zero in two processes yields two entries with
            // the same name.
            int staticCount = 0;
            for (int si = 0; si < ct.getNumStatics(); si++) {
                DebugField field = ct.getStatic(si);
                if (field instanceof DebugStaticField) {
                    continue;
                }
                DebugValue[] values = (DebugValue[]) staticValues.get(field);
                for (int ii = 0; ii < values.length; ii++) {
                    // A zero raw value, whether null, 0 or false, is treated as absent and never
                    // written.
                    if (values[ii].getRawLong() != 0L) {
                        ++staticCount;
                    }
                }
            }
            out.writeChar(staticCount);

            //  static fields
            for (int si = 0; si < ct.getNumStatics(); si++) {
                DebugField field = ct.getStatic(si);
                if (field instanceof DebugStaticField) {
                    continue;
                }
                JavaObject name = (JavaObject)stringsByName.get(field.getName());
                Type fieldType = field.getType();
                DebugValue v, values[];
                values = (DebugValue[]) staticValues.get(field);
                for (int ii = 0; ii < values.length; ii++) {
                    v = values[ii];
                    if (v.getRawLong() == 0L) {
                        continue;
                    }
                    // Each static entry is name string id, type byte and value, written with the
                    // same widths writeBasic uses for instance data.
                    out.writeInt(name.ref);
                    out.writeByte(getTypeByte(fieldType));
                    writeBasic(fieldType, v);
                }
            }
            if (obj.sig.equals("java/lang/String")) { // weird handling of String
                stringClassObject = obj;
                // String is declared with one object field named "value", which writeObjects fills
                // with the id of an invented char array.
                out.writeChar(1);
                JavaObject name = (JavaObject)stringsByName.get("value");
                out.writeInt(name.ref);
                out.writeByte(0x02);
            }
            else  {
                // instance field count
                out.writeChar(ct.getNumFields());
                // instance fields
                for (int fi = 0; fi < ct.getNumFields(); fi++) {
                    DebugField field = ct.getField(fi);
                    JavaObject name = (JavaObject)stringsByName.get(field.getName());
                    out.writeInt(name.ref);
                    // For java/lang/ref/Reference, the second field is declared as int, so readers
                    // treat that 4-byte slot as a number instead of an object id.
                    if (obj == referenceClassObject && fi == 1) {
                        out.writeByte(0x0a); // int
                    }
                    else {
                        out.writeByte(getTypeByte(field.getType()));
                    }
                }
            }
        }
        return true;
    }

    /**
     * Runs all phases in order and writes to the given file. The heap dump record's length is
     * unknown until the end, so a zero placeholder is written and patched afterwards. A stop
     * request returns early, and an IOException is rethrown as IDEError.
     */
    void doit(LoadProgressCallback callback, BaseDebugAPI api, File out) throws IDEError {
        try {
            this.api = api;
            if (!readObjects(callback)) {
                return;
            }

            // The file is opened only after readObjects succeeds, so a stop during loading creates
            // no file.
            fileOut = new FileOutputStream(out);
            FileChannel fchan = fileOut.getChannel();
            // A 1 MiB (0x100000 bytes) buffer sits between the data stream and the file.
            this.out = new DataOutputStream(new BufferedOutputStream(fileOut, 0x100000));

            writeHeader();
            writeStackTrace();
            writeStrings();
            if (!writeClassLoads(callback)) {
                return;
            }

            // write a heap dump record
            this.out.writeByte(0x0C);
            this.out.writeInt(0); // millis since start
            // Flushing first makes the channel position equal to the bytes already written, so it
            // marks where the length field starts.
            this.out.flush();
            long recordStartPos = fchan.position();
            this.out.writeInt(0); // length

            if (!writeClassDumps(callback)) {
                return;
            }
            if (!writeObjects(callback)) {
                return;
            }
            writeRoots();

            this.out.flush();
            // For example, with the length field at 1000 and the final position 5004, len is 5004
            // - 1000 - 4 = 4000 bytes of sub-records.
            int len = (int)(fchan.position() - recordStartPos - 4); // don't count length field itself
            this.out.close();
            this.out = null;
            // The length is patched through a separate RandomAccessFile after the main stream is
            // closed; the record must stay under 2^31 bytes to fit the int.
            RandomAccessFile ra = new RandomAccessFile(out, "rw");
            ra.seek(recordStartPos);
            ra.writeInt(len);
            ra.close();
        }
        catch (IOException ioe) {
            throw new IDEError(ioe);
        }
        finally {
            try {
                // Closes the stream only when an early return or exception left it open; close
                // errors here are ignored.
                if (this.out != null) this.out.close();
            }
            catch (IOException ioe) {}
        }
    }

    /**
     * Entry point; a fresh instance is used per dump because every table and the id cursor are
     * instance state.
     */
    public static void dump(LoadProgressCallback callback, BaseDebugAPI api, File out) throws IDEError {
        HeapDump instance = new HeapDump();
        instance.doit(callback, api, out);
    }

    /**
     * HPROF basic type codes, the same values returned by getTypeByte.
     */
    private static final int TYPE_BOOLEAN  = 4;
    private static final int TYPE_BYTE     = 8;
    private static final int TYPE_CHAR     = 5;
    private static final int TYPE_SHORT    = 9;
    private static final int TYPE_INT      = 10;
    private static final int TYPE_LONG     = 11;
    private static final int TYPE_FLOAT    = 6;
    private static final int TYPE_DOUBLE   = 7;
    private static final int TYPE_OBJECT   = 2;


    /** The JVM type signature of a debug type, as HPROF records name types. */
    static String typeSignature(Type type) {
        // An array signature is its base type's signature with one '[' per nesting level, so a
        // two-level int array becomes "[[I".
        if (type instanceof DerivedType) {
            DerivedType at = (DerivedType) type;
            String s = typeSignature(at.getBaseType());
            for (int i = 0; i < at.getNesting(); i++) s = "[" + s;
            return s;
        }
        // Class signatures use the L...; form with '/' separators, for example
        // "Ljava/lang/String;".
        if (type instanceof DebugClass) return "L" + ((DebugClass) type).getClassName().replace('.', '/') + ";";
        // A null type is treated as code 10, which has no case and so, like any unknown code,
        // yields "V".
        switch (type == null ? 10 : type.getTypeCode()) {
        case 1: return "Z";
        case 2: return "B";
        case 3: return "C";
        case 4: return "S";
        case 5: return "I";
        case 6: return "J";
        case 11: return "F";
        case 12: return "D";
        default: return "V";
        }
    }
}
