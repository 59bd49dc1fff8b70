package net.rim.interpreter;

import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import net.rim.codegen.nodes.CompilerEnvironment;

public class ScriptGlobal extends IndexedObject
{
    public static int instanceCount;

    static Hashtable threadGlobals = new Hashtable();

    NativeObject objectPrototype;

    ExecutionContext executionContext;
    ExecutionContext defaultContext;

    ArrayPrototype functionPrototype;
    HostFunction arrayConstructor;
    FunctionPrototype functionPrototypeObject;
    HostFunction functionConstructor;
    NumberPrototype numberPrototype;
    HostFunction numberConstructor;
    ErrorPrototype rangeErrorPrototype;
    HostFunction rangeErrorConstructor;

    /** Head of the pool of finished frames, linked through their caller field. */
    ExecutionContext currentContext;
    /** Set to stop the interpreter loop. */
    boolean halted;
    public static int instructionCount;

    PrintStream debugOut;
    PrintStream stdOut;

    int compilerFlags;

    NativeBoolean booleanPrototype;
    StringPrototype stringPrototype;
    PackagePrototype packagePrototype;
    DateBuiltins datePrototype;
    NamespacePrototype namespacePrototype;
    ScriptObject xmlPrototype;
    ScriptObject xmlListPrototype;
    GlobalObject globalObject;
    RegExpPrototype regExpPrototype;
    /** RegExp.prototype.exec, which calling a regular expression runs. */
    HostFunction regExpExec;
    /** The last successful match of any regular expression. */
    RegExpMatcher.Match lastMatch;
    /** Makes every regular expression match across lines. */
    boolean multilineMode;
    MathPrototype mathPrototype;
    ReferenceErrorType referenceErrorPrototype;
    EvalErrorThrower evalErrorPrototype;
    SyntaxErrorType syntaxErrorPrototype;
    TypeErrorObject typeErrorPrototype;
    UriErrorPrototype uriErrorPrototype;
    ErrorPrototype errorPrototype;

    HostFunction booleanConstructor;
    HostFunction stringConstructor;
    HostFunction errorConstructor;
    HostFunction dateConstructor;
    HostFunction namespaceConstructor;
    HostFunction xmlConstructor;
    HostFunction xmlListConstructor;
    HostFunction regexpConstructor;
    HostFunction objectConstructor;
    HostFunction referenceErrorConstructor;
    HostFunction syntaxErrorConstructor;
    HostFunction typeErrorConstructor;
    HostFunction uriErrorConstructor;
    HostFunction evalErrorConstructor;
    ScriptPackage defaultPackage;


    Hashtable cache;

    int scriptLine = 0;

    TimeZone defaultTimeZone;

    HostFunction defaultFunction;

    boolean cleanupPending;
    String scriptName;

    long[] slots;
    int slotCount;
    private IndexedObject redirect;

    boolean sealPending;

    static boolean globallySealed;

    private Vector packages = null;

    public static final int VERSION_100 = 100;
    public static final int VERSION_110 = 110;
    public static final int VERSION_120 = 120;
    public static final int VERSION_130 = 130;
    public static final int VERSION_140 = 140;
    public static final int VERSION_150 = 150;
    public static final int VERSION_NONE = 0;

    /** Initial slot count. */
    private static final int INITIAL_SLOT_COUNT = 100;

    /** Minimal number to grow the slots by. */
    private static final int MIN_GROWTH = 30;

    String className2;

    String prototypeName;

    // dateformatter
    private DateFormat dateFormat, timeFormat, dateTimeFormat;

    private Thread ownerThread;

    private int entryDepth;

    String formatDate(long time)
    {
        if (dateFormat == null)
        {
            dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        }
        return dateFormat.format(new Date(time));
    }

    String formatTime(long time)
    {
        if (timeFormat == null)
        {
            timeFormat = DateFormat.getTimeInstance(DateFormat.FULL);
        }
        return timeFormat.format(new Date(time));
    }

    String formatDateTime(long time)
    {
        if (dateTimeFormat == null)
        {
            dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.FULL,
                    DateFormat.FULL);
        }
        return dateTimeFormat.format(new Date(time));
    }

    long[] getValues() throws ScriptException
    {
        return getValuesCopy();

    }

    public boolean allowPut(String name, long value) throws ScriptException
    {
        if (redirect != null)
        {
            return redirect.allowPut(name, value);
        }
        return super.allowPut(name, value);
    }

    void addPackage(ScriptPackage pkg)
    {
        if (packages == null)
        {
            packages = new Vector();
        }
        packages.addElement(pkg);
    }

    public long getOwnValue(String name)
            throws ScriptException, ThrownValueSignal, ErrorSignal
    {
        long value;
        if (redirect != null)
        {
            value = redirect.getOwnValue(name);
        }
        else
        {
            value = super.getOwnValue(name);
        }
        if (packages == null)
        {
            return value;
        }
        if (ValueOps.getTag(value) != 2)
        {
            return value;
        }

        int length = packages.size();
        for (int i = 0; i < length; i++)
        {
            ScriptPackage pkg = (ScriptPackage) packages.elementAt(i);
            value = pkg.lookup(name);
            if (ValueOps.getTag(value) != 2)
            {
                break;
            }
        }
        return value;
    }

    public int getAttributes(String name)
    {
        if (redirect != null)
        {
            return redirect.getAttributes(name);
        }
        return 2;
    }

    public void setRedirect(IndexedObject redir)
    {
        redirect = redir;
    }

    public IndexedObject getRedirect()
    {
        return redirect;
    }

    public synchronized void releaseThread()
    {
        freeSlots();

        net.rim.runtime.RuntimeHelper.releasePools();

        Enumeration keys = threadGlobals.keys();
        Vector found = new Vector();

        while (keys.hasMoreElements())
        {
            Object key = keys.nextElement();
            // entries hold weak references to the global
            Object ref = threadGlobals.get(key);
            if (ref instanceof WeakReference && ((WeakReference) ref).get() == this)
            {
                found.addElement(key);
            }
        }

        for (int i = 0; i < found.size(); i++)
        {
            threadGlobals.remove(found.elementAt(i));
        }

    }

    void allocateSlots()
    {
       slotCount = INITIAL_SLOT_COUNT;
       slots = net.rim.runtime.RuntimeHelper.allocateArray(slotCount);
    }

    void freeSlots()
    {
       net.rim.runtime.RuntimeHelper.releaseArray(slots);
       slots = null;
       slotCount = 0;
    }

    void growSlots(int size)
    {
       size -= slotCount;
       if (size < MIN_GROWTH)
       {
           size = MIN_GROWTH;
       }
       slotCount += size;
       slots = net.rim.runtime.RuntimeHelper.resizeLongArray(slots, slotCount);
    }

    void resetSlots()
    {
       freeSlots();
       allocateSlots();
    }

    public static synchronized ScriptGlobal current()
    {
        Thread thread = Thread.currentThread();
        WeakReference wr = (WeakReference) threadGlobals.get(thread);
        if (wr != null)
        {
            ScriptGlobal global = (ScriptGlobal) wr.get();
            if (global != null)
            {
                return global;
            }
        }
        throw new RuntimeException(net.rim.runtime.MessageLookup.lookupMessage(68));
    }

    public Thread bindThread()
    {
        Thread thread = Thread.currentThread();
        threadGlobals.put(thread, new WeakReference(this));

        return thread;
    }

    private synchronized void enterScope() throws ScriptException
    {
        Thread currThread = bindThread();
        sealPending = false;
        if (ownerThread == null)
        {
            ownerThread = currThread;
            entryDepth = 1;
        }
        else
        {
            if (ownerThread != currThread)
            {
                throw ScriptException.create(net.rim.runtime.MessageLookup.lookupMessage(61));
            }

            entryDepth++;
        }
    }

    private synchronized void exitScope()
    {
        if (--entryDepth == 0)
        {
            ownerThread = null;
        }
    }

    public synchronized static ScriptGlobal create()
    {  
        return new ScriptGlobal();
    }

    private ScriptGlobal()
    {

        super("global", new NativeObject());

        className2 = "Object";
        prototypeName = "prototype";

        bindThread();
        

        setGrowthStep(100);

        objectPrototype = (NativeObject) getPrototype();

        functionPrototypeObject = new FunctionPrototype();
        functionPrototype = new ArrayPrototype();
        numberPrototype = new NumberPrototype();
        stdOut = System.out;

        booleanPrototype = new NativeBoolean();
        stringPrototype = new StringPrototype();

        datePrototype = new DateBuiltins();
        namespacePrototype = new NamespacePrototype();
        xmlPrototype = new ScriptObject(NativeNames.XML, objectPrototype);
        xmlListPrototype = new ScriptObject(NativeNames.XML_LIST, objectPrototype);
        globalObject = new GlobalObject();
        regExpPrototype = new RegExpPrototype();
        errorPrototype = new ErrorPrototype();

        packagePrototype = new PackagePrototype();
        mathPrototype = new MathPrototype();
        referenceErrorPrototype = new ReferenceErrorType();
        evalErrorPrototype = new EvalErrorThrower();
        syntaxErrorPrototype = new SyntaxErrorType();
        typeErrorPrototype = new TypeErrorObject();
        rangeErrorPrototype = new ErrorPrototype(NativeNames.RANGE_ERROR, errorPrototype);
        uriErrorPrototype = new UriErrorPrototype();

        functionConstructor = new FunctionPrototype.FunctionConstructor();
        numberConstructor = new NumberPrototype.NumberConstructor();
        rangeErrorConstructor = new ErrorPrototype.ErrorConstructor(NativeNames.RANGE_ERROR, rangeErrorPrototype);
        booleanConstructor = new NativeBoolean.BooleanCtor();
        arrayConstructor = new ArrayPrototype.ArrayConstructor();
        stringConstructor = new StringPrototype.StringConstructor();
        errorConstructor = new ErrorPrototype.ErrorConstructor("Error", errorPrototype);
        dateConstructor = new DateBuiltins.Constructor();
        namespaceConstructor = new NamespacePrototype.NamespaceConstructor();
        xmlConstructor = new XMLObject.Constructor(NativeNames.XML, xmlPrototype, false);
        xmlListConstructor = new XMLObject.Constructor(NativeNames.XML_LIST, xmlListPrototype, true);
        regexpConstructor = new RegExpPrototype.RegExpConstructor();
        objectConstructor = new NativeObject.ObjectCtor();
        referenceErrorConstructor = new ReferenceErrorType.ReferenceErrorSubtype();
        syntaxErrorConstructor = new SyntaxErrorType.SyntaxErrorSubtype();
        typeErrorConstructor = new TypeErrorObject.TypeErrorSubtype();
        uriErrorConstructor = new UriErrorPrototype.UriErrorConstructor();
        evalErrorConstructor = new EvalErrorThrower.EvalErrorFactory();

        cache = new Hashtable();
        try
        {
            defaultTimeZone = TimeZone.getDefault();
        }
        catch (Error e)
        {
            defaultTimeZone = null;
        }

        //这个是新实例化的ScriptGlobal是否封闭这个对象
        sealed = globallySealed;
        allocateSlots();
        globalObject.install(this);
    }

    public synchronized void seal2()
    {
        sealPending = true;
    }

    public synchronized static void sealAll()
    {
        globallySealed = true;
    }

    public long runScript(PrintStream pDebugOut, int pCompilerFlags,
            PrintStream pStdOut, CompiledScript script) throws ScriptException
    {

        stdOut = pStdOut;
        debugOut = pDebugOut;
        compilerFlags = pCompilerFlags;
        return runScript(script);
    }

    public long runScript(PrintStream pStdOut, CompiledScript script)
            throws ScriptException
    {

        stdOut = pStdOut;
        return runScript(script);
    }

    public static String quote(String s)
    {
        return net.rim.runtime.RuntimeHelper.quote(s);
    }

    public static boolean isRunnable(CompiledScript script)
    {
        if (script.languageVersion != CompilerEnvironment.getLanguageVersion())
            return false;

        if (script.languageVersion != VERSION_NONE)
            return true;

        return (script.compatFlags == CompilerEnvironment.getCompatFlags());
    }


    //runScript主要有以下几个过程：
    // * 1、绑定线程
    // * 2、实例化Scope
    // * 3、根据CompiledScript获取FunctionObject
    // * 4、创建初始化ExecutionContext
    // * 5、连接脚本
    // * 6、执行脚本
    // *
    public long runScript(CompiledScript script) throws ScriptException
    {

        if (!isRunnable(script))
            throw ScriptException.createFormatted(net.rim.runtime.MessageLookup.lookupMessage(49),
                    new StringBuffer().append(script.languageVersion).append(".").append(
                            script.compatFlags).toString(),
                    new StringBuffer().append(CompilerEnvironment.getLanguageVersion()).append(
                            ".").append(CompilerEnvironment.getCompatFlags()).toString());

        enterScope();
        try
        {
            Scope globalScope = new Scope(null, this, this);
            scriptLine = script.version;

            //获取FunctionObject
            FunctionObject func = new FunctionObject(script, globalScope);
            //提供脚本执行的上下文
            ExecutionContext context = new ExecutionContext(this, null,
                    globalScope, this, this,
                    4, func, 0, false);
            context.initLocals();
            context.initDeclaredFunctions();
            //脚本绑定，建立索引
            linkScript(script, this);
            //执行编译后的脚本
            long rc = ExecutionContext.execute(context);

            //重置slot
            resetSlots();

            return rc;
        }
        finally
        {
            exitScope();
        }
    }

    private void bindGlobals(CompiledScript script, int[] globals)
    {
        script.globalIndexes = globals;

        for (int i = script.getFunctionExpressionCount() - 1; i >= 0; i--)
        {
            bindGlobals(script.functionExpressions[i], globals);
        }

        for (int i = script.getFunctionDeclarationCount() - 1; i >= 0; i--)
        {
            bindGlobals(script.functionDeclarations[i], globals);
        }
    }

    private void linkScript(CompiledScript script, ScriptObject linkTo)
            throws ScriptException
    {

        int[] locals = script.locals;
        int length = locals.length;
        int[] globals = new int[length];

        for (int i = 0; i < length; i++)
        {
            String id = script.identifiers[locals[i]];
            int index = linkTo.indexOfKey(id);
            if (index == -1)
            {
                throw ScriptException.create(net.rim.runtime.RuntimeHelper.formatOne(net.rim.runtime.MessageLookup.lookupMessage(42), id));
            }
            globals[i] = index;
        }

        bindGlobals(script, globals);
    }

    public long callFunction(FunctionObject func) throws ScriptException
    {
        return callFunction(func, null, null);
    }

    public long callFunction(FunctionObject func, long[] parms)
            throws ScriptException
    {
        return callFunction(func, null, parms);
    }

    public long callFunction(FunctionObject func, ScriptObject thiz, long[] parms)
            throws ScriptException
    {
        return invokeFunction(func, thiz, parms, 0, parms != null ? parms.length
                : 0);
    }

    public long invokeFunction(FunctionObject func, ScriptObject thiz,
            long[] parms, int firstParm, int numParms) throws ScriptException
    {
        enterScope();
        try
        {
            if (thiz == null)
            {
                thiz = this;
            }

            if (parms == null)
            {
                parms = NativeNames.emptyLongArray;
            }

            return ExecutionContext.invokeFunction(func,
                    thiz, parms, firstParm, numParms, false);
        }
        finally
        {
            exitScope();
        }
    }

    public long construct(FunctionObject func) throws ScriptException
    {
        return construct(func, null, null);
    }

    public long construct(FunctionObject func, long[] parms)
            throws ScriptException
    {
        return construct(func, null, parms);
    }

    public long construct(FunctionObject func, ScriptObject thiz, long[] parms)
            throws ScriptException
    {
        return construct(func, thiz, parms, 0, parms != null ? parms.length : 0);
    }

    public long construct(FunctionObject func, ScriptObject thiz,
            long[] parms, int firstParm, int numParms) throws ScriptException
    {
        enterScope();
        try
        {
            if (thiz == null)
            {
                thiz = new ScriptObject();
            }

            if (parms == null)
            {
                parms = NativeNames.emptyLongArray;
            }

            long rc = ExecutionContext.invokeFunction(func,
                    thiz, parms, firstParm, numParms, true);

            if (ValueOps.getTag(rc) != '\u0006')
            {
                return ValueOps.box(thiz);
            }

            return rc;
        }
        finally
        {
            exitScope();
        }
    }

    public void reset2()
    {
        /*NOTHING*/;
    }

    public NativeObject getObjectPrototype()
    {
        return objectPrototype;
    }

    boolean isExtensible()
    {
        return true;
    }


    /** The name of the global property at index, for a global slot not yet assigned. */
    String nameAt(int index)
    {
        return keyAt(index);
    }

    /** Defines a host function as a global. */
    public void add(HostFunction f)
    {
        defineFunction(f);
    }

    /** Installs hooks that see every global read and write first. */
    public void add(IndexedObject hooks)
    {
        setRedirect(hooks);
    }

    public long execute(PrintStream pDebugOut, int pCompilerFlags,
            PrintStream pStdOut, CompiledScript script) throws ScriptException
    {
        return runScript(pDebugOut, pCompilerFlags, pStdOut, script);
    }

    /** Calls the overload of callee that best fits the arguments (first is its first overload). */
    long invokeOverload(JavaMethodFunction first, OverloadedMember callee, long[] args, int offset,
            int count, ScriptObject thiz) throws ScriptException
    {
        OverloadMember m = callee.selectOverload();
        return invokeFunction(m, thiz, args, offset, count);
    }

    /**
     * Makes a Java object of the class owner with the constructor that best fits the arguments.
     * With an adapter object, owner must be an interface, whose methods then call the adapter's
     * functions of the same names.
     */
    long constructJavaObject(JavaClassWrapper owner, ScriptObject adapter, long[] args, int offset,
            int count) throws ScriptException
    {
        if (adapter != null)
            return JavaAdapter.create(this, owner, adapter, count);
        HostFunction constructor = owner.getConstructor();
        if (constructor instanceof OverloadedMember)
            constructor = ((OverloadedMember) constructor).selectOverload();
        if (constructor == null)
            throw ScriptException.newTypeErrorWithParm(net.rim.runtime.MessageLookup.lookupMessage(53),
                    owner.getFullName());
        enterScope();
        try
        {
            return ExecutionContext.invokeFunction(constructor, null, args, offset, count, true);
        }
        finally
        {
            exitScope();
        }
    }
}
