/*
 * Presents a Java class to scripts as an object whose properties are its public constructors,
 * static fields and static methods, found by reflection. Constructors are registered when the
 * wrapper is built. Public fields are gathered once, on the first read, write or instance setup
 * that needs them, and static methods only when a missing name is looked up. Instance methods are
 * cached in the separate members object and instance field slots in two parallel vectors, and
 * every JavaObjectWrapper2 of the class reaches both through lookupMember and defineFieldsOn.
 * Field values are held as ObjectProperty slots, which reads and writes turn into reflective field
 * access.
 */
package net.rim.interpreter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

import net.rim.runtime.RuntimeHelper;

/**
 * ECMA Object that wraps a Java class.
 */
class JavaClassWrapper
    extends IndexedObject
{

    /**
     * Name under which exportTo publishes this wrapper; it also names the constructor group when
     * there are several constructors.
     */
    private String shortName;
    private String fullName;

    /**
     * Set once collectFields has run, so public fields are reflected at most once per class
     * wrapper.
     */
    private boolean initialized;

    /**
     * Cache of instance methods, filled lazily by lookupMember and kept apart from this wrapper's
     * own properties, which hold static members.
     */
    private ScriptObject members = new ScriptObject();
    /**
     * fieldSlots and fieldNames run in parallel: the slot at index i serves the instance field
     * named at index i.
     */
    private Vector fieldSlots;
    private Vector fieldNames;

    private Class javaClass;
    /**
     * Null when the class has no public constructor; a single ConstructorMember when it has one,
     * otherwise a JavaConstructorFunction grouping all of them.
     */
    private HostFunction constructor;


    JavaClassWrapper(String fullName, String shortName, Class javaClass)
    {
        super("JavaClass", ScriptGlobal.current().objectPrototype);
        this.fullName = fullName;
        this.shortName = shortName;

        fieldSlots = new Vector();
        fieldNames = new Vector();
        this.javaClass = javaClass;
        // Constructors are registered now, unlike fields and methods, which are reflected on
        // demand.
        collectConstructors();
    }

    Class getJavaClass()
    {
        return javaClass;
    }

    long lookupMember(String name) throws ScriptException
    {
        return resolveMember(members, name, false);
    }

    HostFunction getConstructor()
    {
        return constructor;
    }

    /**
     * Converts an internal array class name such as "[[I" into
     * Java source form such as "int[][]".
     */
    static String toJavaTypeName(String internalName)
    {
        // Counts leading '[' characters to get the dimension; a name with none, such as a plain
        // class name, is returned unchanged.
        int arrayDimension = 0;
        int length = internalName.length();
        for (int i = 0; i < length; i++)
            if (internalName.charAt(i) == '[')
                arrayDimension++;
            else
                break;
        if (arrayDimension == 0)
            return internalName;
        StringBuffer buf = new StringBuffer();
        // The character after the brackets gives the element type; e.g. "[Ljava.lang.String;" has
        // dimension 1, takes substring(2, length - 1) to get "java.lang.String", and becomes
        // "java.lang.String[]". An unknown letter appends nothing, leaving only the brackets.
        switch (internalName.charAt(arrayDimension)) {
        case 'B':
            buf.append("byte");
            break;
        case 'C':
            buf.append("char");
            break;
        case 'D':
            buf.append("double");
            break;
        case 'F':
            buf.append("float");
            break;
        case 'I':
            buf.append("int");
            break;
        case 'J':
            buf.append("long");
            break;
        case 'L':
            buf.append(internalName.substring(arrayDimension + 1, length - 1));
            break;
        case 'S':
            buf.append("short");
            break;
        case 'Z':
            buf.append("boolean");
            break;
        default:
            break;
        }
        while (--arrayDimension >= 0)
            buf.append("[]");
        return RuntimeHelper.intern(buf.toString());
    }


    /**
     * Builds a key of the form name(type,type) from source-form type names, e.g. name "foo" with
     * int and String[] parameters gives "foo(int,java.lang.String[])"; constructors pass an empty
     * name, giving keys like "(int)".
     */
    private static String signatureOf(String name, Class [] parms)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(name);
        buf.append("(");
        int parmCount = parms.length;
        if (parmCount != 0) {
            buf.append(toJavaTypeName(RuntimeHelper.intern(parms[0].getName())));
            for (int i=1; i < parmCount; i++) {
                buf.append(",");
                buf.append(toJavaTypeName(RuntimeHelper.intern(parms[i].getName())));
            }
        }
        buf.append(")");
        return RuntimeHelper.intern(buf.toString());
    }


    /**
     * Collects the public fields of this class, and its superclasses.
     */
    private void collectFields()
    {
        Field [] fields = javaClass.getFields();
        for (int i = 0, length = fields.length; i < length; i++) {
            Field f = fields[i];
            boolean isStatic = Modifier.isStatic(f.getModifiers());
            String fieldName = RuntimeHelper.intern(f.getName());
            // Static fields become properties of this wrapper itself, unless that name is already
            // taken there.
            if (isStatic) {
                if (!hasKey(fieldName))
                    addProperty(
                        fieldName, 5,
                        ValueOps.valueOf(ObjectProperty.of(javaClass, f))
                    );
            } else {
                // Instance fields go to the parallel vectors, keeping only the first field seen
                // for each name.
                if (!fieldNames.contains(fieldName)) {
                    fieldNames.addElement(fieldName);
                    fieldSlots.addElement(ObjectProperty.of(javaClass, f));
                }
            }
        }
    }


    /**
     * Any member that is not a single JavaMethodFunction is cast to OverloadedJavaMethod. A group
     * is stored under its base name and every overload also under its own getName key, so a script
     * can pick one overload; finish runs only after all are stored. A single method is stored
     * under both its short name and its full name.
     */
    private void defineMember(ScriptObject target, HostFunction member)
    {
        if (!(member instanceof JavaMethodFunction)) {
            OverloadedJavaMethod overloads = (OverloadedJavaMethod)member;
            String memberName = overloads.getName();
            target.addProperty(
                memberName, 5,
                ValueOps.valueOf(overloads)
            );
            for (int j=overloads.overloadCount()-1; j >= 0; j--) {
                JavaMethodFunction m = (JavaMethodFunction)overloads.getOverloadAt(j);
                target.addProperty(
                    m.getName(), 5,
                    ValueOps.valueOf(m)
                );
            }
            overloads.finish();
        } else {
            JavaMethodFunction m = (JavaMethodFunction) member;
            target.addProperty(
                m.getShortName(), 5,
                ValueOps.valueOf(m)
            );
            target.addProperty(
                m.getName(), 5,
                ValueOps.valueOf(m)
            );
        }
    }

    /**
     * Collects every public method named exactly name whose static-ness matches wantStatic into a
     * fresh overload group, then lets simplify choose null, the sole method or the group; with no
     * match nothing is defined.
     */
    private void defineMethods(ScriptObject target, String name, boolean wantStatic)
    {
        OverloadedJavaMethod overloads = new OverloadedJavaMethod(this, name);
        Method [] methods = javaClass.getMethods();
        int length = methods.length;
        for (int i = 0; i < length; i++) {
            Method m = methods[i];
            boolean isStatic = Modifier.isStatic(m.getModifiers());
            // Passes static methods only when wantStatic is true and instance methods only when it
            // is false.
            if (isStatic ? wantStatic : !wantStatic) {
                String finalName = m.getName();
                if (finalName.equals(name)) {
                    Class returnType = m.getReturnType();
                    Class [] parms = m.getParameterTypes();
                    overloads.addOverload(
                        new JavaMethodFunction(this, name, signatureOf(name, parms), javaClass, m, returnType, parms)
                    );
                }
            }
        }
        HostFunction member = overloads.simplify();
        if (member != null)
            defineMember(target, member);
    }

    /**
     * With no public constructor the method returns early and constructor stays null.
     */
    private void collectConstructors()
    {
        Constructor[] constructors = javaClass.getConstructors();
        if (constructors.length == 0)
            return;
        if (constructors.length == 1) {
            // There is only one constructor, so go with it.
            Constructor onlyConstructor = constructors[0];
            Class [] parms = onlyConstructor.getParameterTypes();
            constructor = new ConstructorMember(this, signatureOf("", parms), javaClass, onlyConstructor, parms);
            // The constructor is also stored as a property so it can be reached by its own name.
            addProperty(
                constructor.getName(), 5,
                ValueOps.valueOf(constructor)
            );
            return;
        } else {
            // There are several constructors, so we must build a group
            // of overloads.
            JavaConstructorFunction group = new JavaConstructorFunction(this, shortName);
            constructor = group;
            for (int i = 0, length = constructors.length; i < length; i++) {
                Constructor ctor = constructors[i];
                Class [] parms = ctor.getParameterTypes();
                ConstructorMember overload = new ConstructorMember(this, signatureOf("", parms), javaClass, ctor, parms);
                addProperty(
                    overload.getName(), 5,
                    ValueOps.valueOf(overload)
                );
                group.addOverload(overload);
            }
            group.finish();
        }
    }


    /**
     * Returns the ObjectProperty held by the given value, or null if
     * the value holds none.
     * @param v  the value stored under the name
     * @param name name looked up
     * @return the ObjectProperty, or null
     * @throws ScriptException if a problem occurs which needs to be reported
     */
    static ObjectProperty fieldSlotFor(long v, String name)
        throws ScriptException
    {
        // Values tagged 2 are skipped without unwrapping; any other value yields its object only
        // when that object is an ObjectProperty.
        if (ValueOps.getTag(v) != 2) {
            Object o = ValueOps.asObject(v);
            if (o != null && o instanceof ObjectProperty)
                return (ObjectProperty) o;
        }
        return null;
    }
    
    /** defineFieldsOn
     * applies all instance fields in javaClass to argument wrapper object.
     **/
    void defineFieldsOn(JavaObjectWrapper wrapper){
        // The same flag guards getOwnValue and allowPut, so collectFields runs once per class
        // wrapper whichever path reaches it first.
        if (!initialized){
            collectFields();
            initialized = true;
        }
        // Walks the parallel vectors from the end and adds each instance slot to the wrapper under
        // its field name; the same ObjectProperty objects are shared by all wrappers of the class.
        for (int i = fieldSlots.size() - 1; i >= 0; i--) {
            ObjectProperty f = (ObjectProperty)fieldSlots.elementAt(i);
            wrapper.addProperty(
                (String)fieldNames.elementAt(i),
                5,
                ValueOps.valueOf(f)
            );
        }
    }
    
    /**
     * Looks the key up through the prototype chain; when it holds a field slot, the value is
     * written to the static field with a null instance. Returns true in every case.
     */
    public boolean allowPut(String key, long value) throws ScriptException {
        if (!initialized){
            collectFields();
            initialized = true;
        }
        long fieldValue = getWithPrototype(key);
        ObjectProperty f = fieldSlotFor(fieldValue, key);
        if (f != null) f.setValue(null, value);
        return true;
    }

    /**
     * Returns a stored value at once; otherwise strips any parameter list, defines all methods of
     * that base name, and reads the originally requested key again. E.g. "foo(int)" defines "foo"
     * and its overload keys, then returns whatever is stored under "foo(int)".
     */
    private long resolveMember(ScriptObject target, String name, boolean wantStatic)
        throws ScriptException
    {
        long v = target.getRaw(name);
        if (v != ValueOps.UNDEFINED)
            return v;
        // methods are defined lazily, by name without the parameter list
        int paren = name.indexOf('(');
        String nameWithoutParms = name;
        if (paren != -1)
            nameWithoutParms = RuntimeHelper.intern(name.substring(0, paren));
        defineMethods(target, nameWithoutParms, wantStatic);
        return target.getRaw(name);
    }

    /**
     * A tag-2 raw result first triggers one-time field collection and a retry, then a lazy
     * static-method lookup on this wrapper itself. A value holding a field slot is replaced by the
     * static field's current value, read with a null instance.
     */
    public long getOwnValue(String key) throws ScriptException
    {
        long value = JavaClassWrapper.this.getRaw(key);
        if (ValueOps.getTag(value) == 2) {
            if (!initialized){
                collectFields();
                initialized = true;
                value = JavaClassWrapper.this.getRaw(key);
            }
            if (ValueOps.getTag(value) == 2)
                value = resolveMember(JavaClassWrapper.this, key, true);
        }
        ObjectProperty f = ValueOps.asFieldAccessor(value);
        if (f != null)
            value = f.getValue((Object) null);
        // A name the class does not have is looked for on the prototype.
        return ValueOps.getTag(value) == 2 ? ValueOps.NOT_FOUND : value;
    }
    
    public long describe() throws ScriptException {
        return ValueOps.valueOf(
            new StringBuffer()
            .append("[JavaClass ")
            .append(fullName)
            .append("]")
            .toString()
        );
    }
    
    void exportTo(ScriptObject toObject) throws ScriptException {
        // Publishes this wrapper on toObject under shortName rather than the full name.
        toObject.put(shortName, ValueOps.valueOf(this));
    }
    
    String getFullName(){
        return fullName;
    }

    /**
     * Reports the instance methods defined so far in members as well as this wrapper's own keys.
     */
    void collectKeys(Vector v){
        members.collectKeys(v);
        super.collectKeys(v);
    }

    /** forObject
     * @param o the object whose class is wanted
     * @return the JavaClassWrapper for the class of Object o
     * @throws ScriptException
     */
    static JavaClassWrapper forObject(Object o) throws ScriptException {
        // A null o throws NullPointerException here. The class name is normalised with
        // toJavaTypeName so array classes use the source form as cache key, e.g. an int[][] object
        // looks up "int[][]"; on a cache miss ScriptPackage.classFor resolves it.
        Class oClass = o.getClass();
        String fullName = toJavaTypeName(RuntimeHelper.intern(oClass.getName()));
        JavaClassWrapper jc = (JavaClassWrapper)ScriptGlobal.current().cache.get(fullName);
        if (jc != null) return jc;
        else return ScriptPackage.classFor(fullName);
    }
}
