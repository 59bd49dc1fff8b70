/*
 * Interprets compiled script bytecode. Each ExecutionContext is one activation frame holding its
 * code, instruction pointer, scope chain, locals and try records, while all frames share the
 * expression stack kept in the global's slots array. invokeFunction and callMethod enter from
 * outside: they set up slots, build a frame with newFrame and run execute, which dispatches
 * opcodes until the frame with no caller returns. Script-to-script calls do not recurse in Java:
 * callFunction builds the callee frame on top of the caller's arguments and execute switches to
 * it, and the return opcodes write the result into the caller's slots and switch back. Finished
 * frames are pushed onto a pool in the global, linked through their caller field, for newFrame to
 * reuse, and exceptions unwind along the caller chain to the nearest try record.
 */
package net.rim.interpreter;

import net.rim.codegen.nodes.Executable;
import net.rim.runtime.Assert;
import net.rim.runtime.MessageLookup;
import net.rim.runtime.RuntimeHelper;

/**
 * Instances are either built by the public constructor for createCallContext or recycled by
 * newFrame. A frame's running state lives in local variables of execute and is written back to
 * these fields only when execute switches frames or catches an exception.
 */
class ExecutionContext implements Executable {

    /**
     * Calling frame, or null for a frame entered from outside the interpreter; once the frame
     * returns, the same field links it into the global's pool of free frames.
     */
    private ExecutionContext caller;

    /**
     * Activation object holding named variables when the code needs a scope; null otherwise, in
     * which case initLocals gives the frame a plain array of locals.
     */
    private ScriptObject variables;
    /**
     * Innermost entry of the scope chain searched by name lookups; opcode 112 pushes onto it, 94
     * pops it and unwindToHandler restores it from a try record.
     */
    Scope scope;
    /**
     * Array holding the local slots starting at localOffset: a fresh array, the array returned by
     * the variable object's getValues, or the global's slots array when arguments are used in
     * place.
     */
    private long[] locals;
    private int localOffset;
    /**
     * Stack of open try blocks linked through next; opcode 110 pushes, 93 pops, and
     * unwindToHandler pops the one whose handler it jumps to.
     */
    private TryRecord tryRecord;
    private ScriptObject thisObject;
    /**
     * Attribute flags passed to defineProperty for locals and declared functions; newFrame sets 4
     * and createCallContext passes 0.
     */
    private int variableFlags;

    private FunctionObject function;
    private CompiledScript code;
    /**
     * Bytecode of code, cached so the call opcodes can read operand bytes through the saved
     * instruction pointer.
     */
    private byte[] codeBytes;

    /**
     * Saved instruction pointer; it is current only while this frame is not the one execute is
     * running.
     */
    private int instructionPointer;
    /**
     * Index in the global's slots where this frame's temp slots begin: temp slot n is
     * slots[frameBase + n], and the expression stack starts numTemps above it.
     */
    private int frameBase;
    /**
     * Saved expression stack top; after a call it points just past the this value pushed for that
     * call.
     */
    private int stackTop;

    /**
     * Set by opcode 20; once set, createArgumentsObject returns UNDEFINED for this frame.
     */
    private boolean argumentsCreated;
    /**
     * True for frames entered through a construct call; the return opcodes then keep the caller's
     * this slot unless an object is returned.
     */
    private boolean constructCall;
    /**
     * Set on the calling frame by opcode 5 before a call; the opcode shows which frame gets it
     * cleared afterwards.
     */
    private boolean nestedCall;

    /**
     * Where this frame's arguments came from: argCount values in passedArgs starting at argOffset,
     * read by createArgumentsObject and reported by lookupArgumentCount.
     */
    private long[] passedArgs;
    private int argOffset;
    private int argCount;

    /**
     * Set by lookupReference to the with object of the scope where a name was found, and pushed by
     * opcode 41 as the this value for a call.
     */
    private ScriptObject referenceScope;

    private boolean resumed;

    private ExecutionContext() {
        // reused through the global's context pool, see newFrame
    }

    /**
     * Builds a frame whose temps start at stackTop, first calling growSlots when the code's
     * maxStack would not fit, e.g. stackTop 100, maxStack 20 and slotCount 120 or less calls
     * growSlots(120). Locals are not set up here; createCallContext calls initLocals and
     * initDeclaredFunctions afterwards.
     */
    ExecutionContext(ScriptGlobal g, ExecutionContext caller, Scope scope, ScriptObject thiz, ScriptObject variables,
            int variableProperties, FunctionObject callee, int stackTop, boolean calledAsConstructor) {

        this.caller = caller;
        this.scope = scope;
        this.tryRecord = null;
        this.thisObject = thiz;
        this.variables = variables;
        this.variableFlags = variableProperties;
        this.code = callee.getScript();
        if (code.maxStack + stackTop >= g.slotCount) {
            g.growSlots(stackTop + code.maxStack);
        }
        this.function = callee;
        this.codeBytes = code.code;
        this.instructionPointer = 0;
        this.argumentsCreated = false;
        this.frameBase = stackTop;
        // Temp slots occupy frameBase up to frameBase + numTemps - 1, so the expression stack
        // starts right after them.
        this.stackTop = stackTop + code.numTemps;
        this.constructCall = calledAsConstructor;
    }

    /**
     * Runs code with this frame's scope, this object and variable object in a new frame that has
     * no caller, so its final return ends the execute call running it instead of resuming this
     * frame. Its slots start at this frame's stackTop, above everything live here.
     */
    ExecutionContext createCallContext(ScriptGlobal g, CompiledScript code) throws ScriptException {

        // wrap the code in a new function object bound to this scope
        FunctionObject callee = new FunctionObject(code, scope);

        // Flags 0 are used here, unlike the 4 newFrame sets, so names defined by this code get
        // different attributes than a function's locals.
        ExecutionContext context = new ExecutionContext(g, null, scope, thisObject, variables, 0, callee, this.stackTop, false);
        // initLocals comes before initDeclaredFunctions so that function declarations are defined
        // after the UNDEFINED placeholders for locals with the same names.
        context.initLocals();
        context.initDeclaredFunctions();
        return context;
    }

    boolean isNestedCall() {
        return nestedCall;
    }

    boolean isConstructCall() {
        return constructCall;
    }

    ExecutionContext getCaller() {
        return caller;
    }

    CompiledScript getCode() {
        return code;
    }

    int getInstructionPointer() {
        return instructionPointer;
    }

    /**
     * Without a variable object, the locals are a new array of lastRealLocal slots filled with
     * UNDEFINED. With one, the first lastRealLocal names of code.locals are defined as UNDEFINED
     * properties, the rest are only ensured to exist, and the locals array is taken from
     * getValues; e.g. lastRealLocal 2 with five local indexes defines two properties and ensures
     * three.
     */
    void initLocals() throws ScriptException {
        int length = code.lastRealLocal;
        int i;
        if (variables == null) {
            locals = RuntimeHelper.allocateArray(code.lastRealLocal);
            localOffset = 0;
            for (i = length - 1; i >= 0; i--) {
                locals[i] = ValueOps.UNDEFINED;
            }
            return;
        }
        int[] localIndexes = code.locals;
        for (i = 0; i < length; i++) {
            variables.defineProperty(code.identifiers[localIndexes[i]], variableFlags, ValueOps.UNDEFINED);
        }
        // i keeps its value from the previous loop, so the next loop continues at index
        // lastRealLocal.
        length = localIndexes.length;

        // reserve properties for the remaining locals
        for (; i < length; i++) {
            variables.ensureProperty(code.identifiers[localIndexes[i]]);
        }
        // The local opcodes 38, 79, 80, 118 and 119 address this array with localOffset 0.
        locals = variables.getValues();
        localOffset = 0;
    }

    /**
     * Binds each function declaration of code as a new function that closes over this frame's
     * scope, under the declaration's own identifier fd.identifiers[fd.id]. Does nothing without a
     * variable object, so frames whose locals are a plain array get no declared functions here.
     */
    void initDeclaredFunctions() {
        if (variables == null) {
            return;
        }
        int length = code.getFunctionDeclarationCount();
        for (int i = 0; i < length; i++) {
            CompiledScript fd = code.functionDeclarations[i];
            FunctionObject f = new FunctionObject(fd, scope);
            variables.defineProperty(fd.identifiers[fd.id], variableFlags, ValueOps.fromFunction(f));
        }
    }

    /**
     * Big-endian 32-bit read; b1 needs no mask because shifting it by 24 drops its sign bits, e.g.
     * bytes 00 03 00 50 give 0x00030050.
     */
    private static int decodeInt(byte b1, byte b2, byte b3, byte b4) {
        return (b1 << 24) + ((b2 & 0xFF) << 16) + ((b3 & 0xFF) << 8) + (b4 & 0xFF);
    }

    /**
     * Big-endian 16-bit read with the high byte sign-extended, so results run from -32768 to
     * 32767: bytes 01 2C give 300 and FF FF give -1.
     */
    private static int decodeShort(byte b1, byte b2) {
        return (b1 << 8) + (b2 & 0xFF);
    }

    /**
     * @param stackTop where to start the expression stack: 0 for a call from outside the interpreter, the caller's
     *            stack top for a nested call
     * @return The new execution context.
     * @throws ScriptException
     */
    private static ExecutionContext newFrame(ScriptGlobal g, ExecutionContext caller, ScriptObject thiz, CompiledScript code,
            FunctionObject function, boolean calledAsConstructor, long[] passedParms, int passedParmOffset, int parmCount,
            int stackTop) throws ScriptException {
        // The activation object and a scope linking it under the function's own scope are built
        // only when the code needs a scope; otherwise variables stays null and initLocals uses a
        // plain array.
        ScriptObject activationObject = null;
        Scope scope = null;
        if (code.needsScope) {
            activationObject = new ScriptObject("activation", g.objectPrototype);
            scope = new Scope(function.getScope(), activationObject, g);
        }
        // The pool is a stack of finished frames linked through caller and pushed by opcodes 125
        // and 126, so taking a frame means advancing the head to its caller link.
        ExecutionContext newContext = g.currentContext;
        if (newContext == null) {
            newContext = new ExecutionContext();
        } else {
            g.currentContext = newContext.caller;
        }
        // The arguments are remembered where they lie in the caller's array, for
        // createArgumentsObject and lookupArgumentCount.
        newContext.passedArgs = passedParms;
        newContext.argOffset = passedParmOffset;
        newContext.argCount = parmCount;
        newContext.caller = caller;
        newContext.scope = scope;
        newContext.tryRecord = null;
        newContext.thisObject = thiz;
        newContext.variables = activationObject;
        newContext.variableFlags = 4;
        newContext.code = code;
        newContext.function = function;
        newContext.codeBytes = code.code;
        newContext.instructionPointer = 0;
        newContext.argumentsCreated = false;
        newContext.constructCall = calledAsConstructor;
        // Room is reserved for the locals as well as the stack because the in-place case below
        // keeps the locals inside the slots array, e.g. stackTop 50, maxStack 10 and lastRealLocal
        // 4 call growSlots(64) when slotCount is 64 or less.
        if (code.maxStack + stackTop + code.lastRealLocal >= g.slotCount) {
            g.growSlots(stackTop + code.maxStack + code.lastRealLocal);
        }

        int[] parmLocations = code.parmLocations;
        int expectedParms = code.numParms;
        int i;

        // special case where we will use the parm array directly as the local variable array

        if (code.needsActivation && passedParms == g.slots && parmCount == expectedParms) {
            newContext.locals = passedParms;
            newContext.localOffset = passedParmOffset;
            i = passedParmOffset + expectedParms;

            // set the rest of the locals to undefined
            int end = passedParmOffset + code.lastRealLocal;
            for (; i < end; i++) {
                passedParms[i] = ValueOps.UNDEFINED;
            }
            newContext.frameBase = i;
            newContext.stackTop = i + code.numTemps;

            // initLocals and initDeclaredFunctions are not run on this path.
            return newContext;
        }

        // the general case

        newContext.frameBase = stackTop;
        // Temps start at the given stackTop, which for a nested call is the caller's top and so
        // lies above the arguments.
        newContext.stackTop = stackTop + code.numTemps;
        // initLocals runs first so that the parameters copied next replace the UNDEFINED values it
        // placed.
        newContext.initLocals();
        if (parmLocations == null) {
            // parameters occupy the first local slots, so copy them as a block
            try {
                // fast path for getting parm values
                try {
                    // Copies parmCount arguments into locals 0 to parmCount - 1; a null
                    // passedParms throws NullPointerException here, which is swallowed and leaves
                    // those slots as initLocals set them.
                    System.arraycopy(passedParms, passedParmOffset, newContext.locals, 0, parmCount);
                } catch (NullPointerException ignored) {
                } // ignore null parms
                // Parameters that were not passed become UNDEFINED, e.g. two passed of three
                // declared sets locals[2].
                i = parmCount;
                while (i < expectedParms) {
                    newContext.locals[i++] = ValueOps.UNDEFINED;
                }
            } catch (ArrayIndexOutOfBoundsException ignored) {
                // Reached when an index runs outside an array, as when more arguments are passed
                // than the locals array holds; this loop copies just the first expectedParms
                // arguments.
                for (i = 0; i < expectedParms; i++, passedParmOffset++) {
                    newContext.locals[i] = passedParms[passedParmOffset];
                }
            }
        } else {
            // parameters map to individual local slots
            i = 0;
            // Argument k goes to locals[parmLocations[k]] and missing ones get UNDEFINED; an index
            // past the end of any array ends the copying with the slots filled so far.
            try {
                while (i < parmCount) {
                    newContext.locals[parmLocations[i++]] = passedParms[passedParmOffset++];
                }
                while (i < expectedParms) {
                    newContext.locals[parmLocations[i++]] = ValueOps.UNDEFINED;
                }
            } catch (ArrayIndexOutOfBoundsException ignored) {
            }
        }
        // Declared functions need the activation object, which exists only when needsScope is set.
        if (code.needsScope) {
            newContext.initDeclaredFunctions();
        }

        return newContext;
    }

    /**
     * Performs a call whose operands the caller pushed as this, the function, then parmCount
     * arguments. For a script function it returns the new frame for execute to switch to; for a
     * host function it runs the call at once, stores the result in the this slot and returns the
     * caller.
     */
    private static ExecutionContext callFunction(ScriptGlobal g, ExecutionContext callerContext, int parmCount,
            boolean calledAsConstructor) throws ScriptException {

        // get the function and this for the function
        int returnStack = callerContext.stackTop - parmCount - 1;
        long funcValue = g.slots[returnStack];
        FunctionObject func = ValueOps.asFunction(funcValue);
        // A value that is not a function cannot be called; the error carries its string form.
        if (func == null) {
            throw ScriptException.withDetail(MessageLookup.lookupMessage(0x35), Conversions.toStringValue(funcValue));
        }
        ScriptObject thiz = ValueOps.asScriptObject(g.slots[returnStack - 1]);
        if (thiz == null) {
            // not an object, so convert it
            thiz = Conversions.toObject(g.slots[returnStack - 1]);
        }
        CompiledScript code = func.getScript();
        // Script function: the callee reads its arguments from slot returnStack + 1 onward, and
        // its temps start at the caller's current top, above the arguments.
        if (code != null) {
            ExecutionContext rc = newFrame(g, callerContext, thiz, code, func, calledAsConstructor, g.slots,
                    returnStack + 1, parmCount, callerContext.stackTop);
            // Cutting the caller's top to returnStack leaves the this slot at stackTop - 1, which
            // is where the return opcodes write the result (slot 16 in the example above).
            callerContext.stackTop = returnStack;
            return rc;
        }

        // truncate stack

        callerContext.stackTop = returnStack;

        // invoke the function

        HostFunction hostFunc = (HostFunction) func;
        // Host functions keep their call state in fields, so arguments still being set means a
        // call is already running; only reentrant host functions accept another one.
        if (hostFunc.arguments != null && !hostFunc.reentrant) {
            throw ScriptException.withMessage(MessageLookup.lookupMessage(0x3e));
        }
        // The host function reads its arguments in place from the slots array.
        hostFunc.arguments = g.slots;
        hostFunc.argCount = parmCount;
        hostFunc.argOffset = returnStack + 1;
        hostFunc.thisObject = thiz;
        hostFunc.constructCall = calledAsConstructor;
        hostFunc.caller = callerContext;
        long temp;
        // arguments is cleared also when call throws, so a later call is not taken for a recursive one.
        try {
            temp = hostFunc.call();
        } finally {
            hostFunc.arguments = null;
        }
        // The result replaces the this slot, which is now the top of the caller's stack.
        g.slots[returnStack - 1] = temp;
        return callerContext;
    }

    /**
     * Calls the named method of thiz with every element of parms as arguments. A missing or
     * non-function property and any ScriptException from the lookup or the call both yield FAILED.
     */
    static long callMethod(ScriptObject thiz, String funcName, long[] parms) {
        try {
            long funcValue = thiz.get(funcName);
            FunctionObject func = ValueOps.asFunction(funcValue);
            if (func == null) {
                return ValueOps.FAILED;
            }
            return invokeFunction(func, thiz, parms, 0, parms.length, false);
        } catch (ScriptException thrown) {
        }
        return ValueOps.FAILED;
    }

    /**
     * Invokes a script function from outside the interpreter.
     * 
     * @return The result of the function.
     * @throws ScriptException
     */

    static long invokeFunction(FunctionObject func, ScriptObject thiz, long[] parms, int firstParm, int numParms,
            boolean calledAsConstructor) throws ScriptException {

        CompiledScript code = func.getScript();
        if (code != null) {
            // A fresh slots array is set up for the call, and the previous array and count are put
            // back afterwards even on an exception, so the frames that were using them find them
            // again in g.slots.
            ScriptGlobal g = ScriptGlobal.current();
            long[] stack = g.slots;
            int stackSize = g.slotCount;
            try {
                g.allocateSlots();
                // No caller and a stack start of 0, so the frame's return opcode makes execute
                // return its value here.
                ExecutionContext calledContext = newFrame(g, null, thiz, code, func, calledAsConstructor, parms, firstParm, numParms, 0);
                return execute(calledContext);
            } finally {
                g.freeSlots();
                g.slots = stack;
                g.slotCount = stackSize;
            }
        }
        HostFunction hostFunc = (HostFunction) func;
        // A host function that is already running is rejected unless it is reentrant (it saves and
        // restores its call fields around the calls it makes).
        if (hostFunc.arguments != null && !hostFunc.reentrant) {
            throw ScriptException.withMessage(MessageLookup.lookupMessage(0x3e));
        }
        hostFunc.arguments = parms;
        hostFunc.argCount = numParms;
        hostFunc.argOffset = firstParm;
        hostFunc.thisObject = thiz;
        hostFunc.constructCall = calledAsConstructor;
        // Unlike callFunction, caller is null because no interpreter frame made this call.
        hostFunc.caller = null;
        try {
            return hostFunc.call();
        } finally {
            hostFunc.arguments = null;
        }
    }

    /**
     * Finds the innermost scope object that has name, deletes name from it and returns whether the
     * delete succeeded; when no scope has the name the result is NULL. Opcodes 20 and 21 push this
     * result.
     */
    private static long lookupValue(Scope scope, String name) throws ScriptException {
        while (scope != null) {
            ScriptObject o = scope.object;
            if (o.has(name)) {
                return ValueOps.fromBoolean(o.deleteKey(name));
            }
            scope = scope.parent;
        }
        return ValueOps.NULL;
    }

    /**
     * Returns the typeof result of the innermost binding of name; an unbound name gives the typeof
     * of UNDEFINED rather than a not-defined error. Used by opcode -120.
     */
    private static long lookupPropertyValue(Scope scope, String name) throws ScriptException {
        while (scope != null) {
            ScriptObject o = scope.object;
            if (o.has(name)) {
                return ValueOps.typeOfValue(o.get(name));
            }
            scope = scope.parent;
        }
        return ValueOps.typeOfValue(ValueOps.UNDEFINED);
    }

    /**
     * Returns the value of the innermost binding of name and records that scope's with object in
     * referenceScope for opcode 41; an unbound name throws notDefined. Signals from getGeneric
     * pass out to execute, which turns them into argument values.
     */
    private long lookupReference(Scope scope, String name) throws ScriptException, ThrownValueSignal, ErrorSignal {
        while (scope != null) {
            ScriptObject o = scope.object;
            if (o.has(name)) {
                referenceScope = scope.with;
                return o.getGeneric(name);
            }
            scope = scope.parent;
        }
        throw ScriptException.notDefined(name);
    }

    /**
     * Stores value on the innermost scope object that has name; when none has it, the outermost
     * scope object receives it, because the loop also stops at the scope with no parent. scope
     * must not be null.
     */
    private static void assignVariable(Scope scope, String name, long value) throws ScriptException {
        Scope next;
        ScriptObject o;
        for (;;) {
            o = scope.object;
            next = scope.parent;
            if (next == null || o.has(name)) {
                break;
            }
            scope = next;
        }
        o.put(name, value);
    }

    /**
     * Uses the same search as assignVariable and then marks name READONLY on the object it finds:
     * opcode 116 follows the store of an initialized const.
     */
    private static void markConstant(Scope scope, String name) throws ScriptException {
        Scope next;
        ScriptObject o;
        for (;;) {
            o = scope.object;
            next = scope.parent;
            if (next == null || o.has(name)) {
                break;
            }
            scope = next;
        }
        o.setAttributes(name, ScriptObject.READONLY);
    }

    /**
     * Searches from c outward through callers for the first frame with an open try record, pops
     * that record, and resumes the frame at its handler with the scope saved when the try began.
     * With no try record anywhere the exception is rethrown out of execute.
     */
    private static ExecutionContext unwindToHandler(ScriptException exception, ExecutionContext c) throws ScriptException {
        ExecutionContext search = c;
        while (search != null) {
            TryRecord tryBlock;
            if ((tryBlock = search.tryRecord) != null) {
                search.tryRecord = tryBlock.next;
                search.instructionPointer = tryBlock.handlerIp;
                search.scope = tryBlock.scope;
                // Whatever the try body left on the expression stack is discarded, and the
                // exception handle is pushed as the handler's only operand.
                search.stackTop = search.frameBase + search.code.numTemps;
                ScriptGlobal.current().slots[search.stackTop++] = exception.getHandle();
                return search;
            }
            search = search.caller;
        }
        throw exception;
    }

    /**
     * Builds the arguments object from the argCount values at argOffset in passedArgs, with length
     * and callee properties, and caches it as arguments on the variable object when there is one.
     * An existing arguments property is returned instead, and once argumentsCreated is set the
     * result is UNDEFINED.
     */
    private long createArgumentsObject() throws ScriptException {
        if (argumentsCreated) {
            return ValueOps.UNDEFINED;
        }
        if (variables != null && variables.hasKey("arguments")) {
            return variables.get("arguments");
        }
        ScriptObject args = new ScriptObject("Arguments", ScriptGlobal.current().objectPrototype);
        // The values are copied when the object is built, so later stores into the parameter slots
        // do not show through it.
        for (int i = 0; i < argCount; i++) {
            args.setIndex(i, passedArgs[argOffset + i]);
        }
        args.setAllAttributes(2);
        args.addProperty("length", 2, ValueOps.fromInt(argCount));
        args.addProperty("callee", 2, ValueOps.fromFunction(function));
        long rc = ValueOps.fromObject(args);
        if (variables != null) {
            variables.addProperty("arguments", 2, rc);
        }
        return rc;
    }

    /**
     * Finds the innermost frame on this frame's caller chain that runs func and returns its actual
     * argument count; when no frame runs it, falls back to the declared parameter count of func's
     * script.
     */
    private long lookupArgumentCount(FunctionObject func) throws ScriptException {
        ExecutionContext search = this;
        while (search != null) {
            if (search.function == func) {
                return ValueOps.fromInt(search.argCount);
            }
            search = search.caller;
        }
        return ValueOps.fromInt(func.getScript().numParms);
    }

    /**
     * Finds the innermost frame on the caller chain that runs func and returns its arguments
     * object through createArgumentsObject, or EMPTY when func is not on the chain.
     */
    private long lookupArgumentsObject(FunctionObject func) throws ScriptException {
        ExecutionContext search = this;
        while (search != null) {
            if (search.function == func) {
                return search.createArgumentsObject();
            }
            search = search.caller;
        }
        return ValueOps.EMPTY;
    }

    /**
     * Executes the context that has already built an execution environment via a prior call to a newFrame method.
     * 
     * @return The result of executing the context.
     * @throws ScriptException
     */

    static long execute(ExecutionContext context) throws ScriptException {

        ScriptGlobal g = ScriptGlobal.current();
        // Globals are read and written by position in this array: each code's globalIndexes maps
        // an operand to a position, and UNRESOLVED marks a position whose value must be fetched by
        // name.
        long[] globalValues = g.getValues();

        // Refuses to run at all when the global object is not extensible.
        if (!g.isExtensible()) {
            throw ScriptException.withMessage(MessageLookup.lookupMessage(33));
        }
        // Each pass of this outer loop loads the running frame's state into locals; every opcode
        // that switches frames saves sp and ip to the old frame and continues here, so the new
        // frame's state and the current g.slots array are loaded fresh.
        dispatch: while (!g.halted) {

            int sp = context.stackTop;
            int ip = context.instructionPointer;
            byte[] code = context.codeBytes;
            long[] locals = context.locals;
            int localOffset = context.localOffset;
            int[] globalIndexes = context.code.globalIndexes;
            long[] stack = g.slots;

            try {
                while (!g.halted) {
                    byte op = code[ip++];
                    // The counter is static and so counts across all globals; onTick runs whenever
                    // it reaches a multiple of 65536, e.g. at 65536 and 131072.
                    int count = ++ScriptGlobal.instructionCount;
                    // periodic callback every 65536 instructions
                    if ((count & 0xffff) == 0) {
                        RuntimeHelper.onTick();
                    }
                    int parmCount;
                    int offset;
                    int index;
                    long temp;
                    String name;
                    ScriptObject obj;
                    PropertyEnumerator enumerator;
                    FunctionObject func;
                    ExecutionContext caller;
                    switch (op) {
                        case -128:
                            // Copies the top value into temp slot n without popping it.
                            stack[code[ip++] + context.frameBase] = stack[sp - 1];
                            continue;
                        case -127:
                            {
                                // With an object below a script function, gives the object the
                                // function's prototype property as its prototype; both values stay
                                // on the stack, and nothing changes for a non-object, a host
                                // function or a non-object prototype.
                                obj = ValueOps.asScriptObject(stack[sp - 2]);
                                if (obj == null) {
                                    continue;
                                }
                                func = ValueOps.asFunction(stack[sp - 1]);
                                if (func == null || func.getScript() == null) {
                                    // skip host functions
                                    continue;
                                }
                                ScriptObject prototype = ValueOps.asScriptObject(func.get("prototype"));
                                if (prototype != null) {
                                    obj.setPrototype(prototype);
                                }
                                continue;
                            }
                        case -126:
                            // Binary operators pop the right operand and replace the left one with
                            // the result.
                            sp--;
                            stack[sp - 1] = Operators.subtract(stack[sp - 1], stack[sp]);
                            continue;
                        case -125:
                            temp = stack[sp - 1];
                            stack[sp - 1] = stack[sp - 2];
                            stack[sp - 2] = temp;
                            continue;
                        case -124:
                            stack[sp - 1] = ValueOps.fromBoolean(!Conversions.toBoolean(stack[sp - 1]));
                            continue;
                        case -123:
                            stack[sp - 1] = ValueOps.fromBoolean(Conversions.toBoolean(stack[sp - 1]));
                            continue;
                        case -122:
                            stack[sp - 1] = Conversions.toNumberValue(stack[sp - 1]);
                            continue;
                        case -121:
                            // Wraps the popped value in a ScriptException; the catch at the end of
                            // the inner loop routes it to the nearest try handler.
                            throw new ScriptException(stack[--sp]);
                        case -120:
                            // The identifier is selected by a two-byte index.
                            stack[sp] = lookupPropertyValue(context.scope, context.code.identifiers[decodeShort(code[ip++], code[ip++])]);
                            sp++;
                            continue;
                        case -119:
                            stack[sp - 1] = ValueOps.typeOfValue(stack[sp - 1]);
                            continue;
                        case -118:
                            sp--;
                            stack[sp - 1] = Operators.shiftRightUnsigned(stack[sp - 1], stack[sp]);
                            continue;
                        case -116:
                        case -115:
                        case 34:
                        case 35:
                            // Opcodes -116 and 34 carry a one-byte identifier index, -115 and 35 a
                            // two-byte one; all four then read that property of the value on top.
                            switch (op) {
                                case -116:
                                case 34:
                                    name = context.code.identifiers[code[ip++]];
                                    break;
                                default:
                                    name = context.code.identifiers[decodeShort(code[ip++], code[ip++])];
                                    break;
                            }
                            try {
                                temp = stack[sp - 1];
                                // The value's tag selects the source: tag 0 and unlisted tags read
                                // numberPrototype, 4 booleanPrototype, 5 the string's own length
                                // or stringPrototype, and 6 the object itself, while 2 and 3 throw
                                // with undefined or null in the message.
                                switch (ValueOps.getTag(temp)) {
                                    case 0:
                                        temp = g.numberPrototype.get(name);
                                        break;
                                    case 2:
                                        throw ScriptException.withDetail(MessageLookup.lookupMessage(41), "undefined");
                                    case 3:
                                        throw ScriptException.withDetail(MessageLookup.lookupMessage(41), "null");
                                    case 4:
                                        temp = g.booleanPrototype.get(name);
                                        break;
                                    case 5:
                                        // The reference comparison matches only when name is the
                                        // same String instance as the literal length.
                                        if (name == "length") {
                                            temp = ValueOps.fromInt(ValueOps.stringValue(temp).length());
                                            break;
                                        }
                                        temp = g.stringPrototype.get(name);
                                        break;
                                    case 6:
                                        temp = ValueOps.objectValue(temp).getGeneric(name);
                                        break;
                                    default:
                                        temp = g.numberPrototype.get(name);
                                        break;
                                }
                            } catch (ThrownValueSignal e) {
                                // A ThrownValueSignal is answered with the argument count of the
                                // frame running the signal's function, and an ErrorSignal with
                                // that frame's arguments object; opcodes -114, 33, 36, 41 and 78
                                // convert signals the same way.
                                temp = context.lookupArgumentCount(e.getFunction());
                            } catch (ErrorSignal h) {
                                temp = context.lookupArgumentsObject(h.getFunction());
                            }
                            stack[sp - 1] = temp;
                            continue;
                        case -114:
                        case 33:
                            // Pops the object and the key, converts the object, and pushes the
                            // indexed value back in the object's place.
                            sp -= 2;
                            obj = Conversions.toObject(stack[sp]);
                            try {
                                temp = obj.getIndexedChecked(stack[sp + 1]);
                            } catch (ThrownValueSignal e) {
                                temp = context.lookupArgumentCount(e.getFunction());
                            } catch (ErrorSignal h) {
                                temp = context.lookupArgumentsObject(h.getFunction());
                            }
                            stack[sp++] = temp;
                            continue;
                        case 0:
                            sp--;
                            stack[sp - 1] = Operators.add(stack[sp - 1], stack[sp]);
                            continue;
                        case 1:
                            sp--;
                            stack[sp - 1] = Operators.bitwiseAnd(stack[sp - 1], stack[sp]);
                            continue;
                        case 2:
                            stack[sp - 1] = Operators.bitwiseNot(stack[sp - 1]);
                            continue;
                        case 3:
                            sp--;
                            stack[sp - 1] = Operators.bitwiseOr(stack[sp - 1], stack[sp]);
                            continue;
                        case 4:
                            sp--;
                            stack[sp - 1] = Operators.bitwiseXor(stack[sp - 1], stack[sp]);
                            continue;
                        case 5:
                            // Marks the calling frame before the call. Afterwards the flag is
                            // cleared on the returned frame, which is the new callee frame for a
                            // script function, so the caller keeps it set while the callee runs,
                            // or the caller itself after a host call.
                            context.nestedCall = true;
                            context.stackTop = sp;
                            context.instructionPointer = ip;
                            // The operand bytes are read through the saved instruction pointer, so
                            // that pointer is already past them when the callee returns and this
                            // frame resumes.
                            parmCount = decodeShort(context.codeBytes[context.instructionPointer++], context.codeBytes[context.instructionPointer++]);
                            context = callFunction(g, context, parmCount, false);
                            context.nestedCall = false;
                            continue dispatch;
                        case 6:
                            context.stackTop = sp;
                            context.instructionPointer = ip;
                            // Opcodes 6 and 8 take a one-byte argument count; 5, 7 and 9 take a
                            // two-byte one.
                            parmCount = context.codeBytes[context.instructionPointer++];
                            context = callFunction(g, context, parmCount, false);
                            continue dispatch;
                        case 7:
                            context.stackTop = sp;
                            context.instructionPointer = ip;
                            parmCount = decodeShort(context.codeBytes[context.instructionPointer++], context.codeBytes[context.instructionPointer++]);
                            context = callFunction(g, context, parmCount, false);
                            continue dispatch;
                        case 8:
                            context.stackTop = sp;
                            context.instructionPointer = ip;
                            parmCount = context.codeBytes[context.instructionPointer++];
                            // Construct call: for a script constructor, the value the caller
                            // pushed in the this slot remains as the result unless the constructor
                            // returns an object.
                            context = callFunction(g, context, parmCount, true);
                            // afterConstruct runs as soon as callFunction returns, which for a
                            // script constructor is before its body executes.
                            RuntimeHelper.afterConstruct();
                            continue dispatch;
                        case 9:
                            context.stackTop = sp;
                            context.instructionPointer = ip;
                            parmCount = decodeShort(context.codeBytes[context.instructionPointer++], context.codeBytes[context.instructionPointer++]);
                            context = callFunction(g, context, parmCount, true);
                            RuntimeHelper.afterConstruct();
                            continue dispatch;
                        case 11:
                            sp--;
                            stack[sp - 1] = ValueOps.fromBoolean(Operators.looseEquals(stack[sp - 1], stack[sp]));
                            continue;
                        case 12:
                            sp--;
                            stack[sp - 1] = ValueOps.fromBoolean(Operators.greaterOrEqual(stack[sp - 1], stack[sp]));
                            continue;
                        case 13:
                            sp--;
                            stack[sp - 1] = ValueOps.fromBoolean(Operators.greaterThan(stack[sp - 1], stack[sp]));
                            continue;
                        case 14:
                            sp--;
                            stack[sp - 1] = ValueOps.fromBoolean(Operators.lessOrEqual(stack[sp - 1], stack[sp]));
                            continue;
                        case 15:
                            sp--;
                            stack[sp - 1] = ValueOps.fromBoolean(Operators.lessThan(stack[sp - 1], stack[sp]));
                            continue;
                        case 16:
                            sp--;
                            stack[sp - 1] = ValueOps.fromBoolean(!Operators.looseEquals(stack[sp - 1], stack[sp]));
                            continue;
                        case 17:
                            sp--;
                            stack[sp - 1] = ValueOps.fromBoolean(Operators.strictEquals(stack[sp - 1], stack[sp]));
                            continue;
                        case 18:
                            sp--;
                            stack[sp - 1] = ValueOps.fromBoolean(!Operators.strictEquals(stack[sp - 1], stack[sp]));
                            continue;
                        case 19:
                            stack[sp - 1] = Operators.subtract(stack[sp - 1], ValueOps.ONE);
                            continue;
                        case 20:
                            // Pushes the result of lookupValue on arguments, which deletes the
                            // innermost arguments binding, and sets argumentsCreated so
                            // createArgumentsObject returns UNDEFINED for this frame from then on.
                            stack[sp++] = lookupValue(context.scope, "arguments");
                            context.argumentsCreated = true;
                            continue;
                        case 21:
                            // The same scope search and delete for an identifier given by a
                            // two-byte index.
                            stack[sp++] = lookupValue(context.scope, context.code.identifiers[decodeShort(code[ip++], code[ip++])]);
                            continue;
                        case 22:
                            // Deletes a named property of the converted object and replaces it
                            // with whether the delete succeeded.
                            obj = Conversions.toObject(stack[sp - 1]);
                            name = context.code.identifiers[decodeShort(code[ip++], code[ip++])];
                            stack[sp - 1] = ValueOps.fromBoolean(obj.deleteKey(name));
                            continue;
                        case 23:
                            sp--;
                            // Pops the key, then replaces the object with whether deleting that
                            // element succeeded.
                            obj = Conversions.toObject(stack[sp - 1]);
                            stack[sp - 1] = ValueOps.fromBoolean(obj.deleteElement(stack[sp]));
                            continue;
                        case 24:
                            sp--;
                            stack[sp - 1] = Operators.divide(stack[sp - 1], stack[sp]);
                            continue;
                        case 25:
                            stack[sp] = stack[sp - 1];
                            sp++;
                            continue;
                        case 26:
                            // Duplicates the top under the second value: a, b becomes b, a, b.
                            stack[sp] = stack[sp - 1];
                            stack[sp - 1] = stack[sp - 2];
                            stack[sp - 2] = stack[sp];
                            sp++;
                            continue;
                        case 27:
                            // Duplicates the top under the third value: a, b, c becomes c, a, b,
                            // c.
                            stack[sp] = stack[sp - 1];
                            stack[sp - 1] = stack[sp - 2];
                            stack[sp - 2] = stack[sp - 3];
                            stack[sp - 3] = stack[sp];
                            sp++;
                            continue;
                        case 28:
                            // Duplicates the top pair: a, b becomes a, b, a, b.
                            stack[sp] = stack[sp - 2];
                            stack[sp + 1] = stack[sp - 1];
                            sp += 2;
                            continue;
                        case 29:
                            // Replaces the value with an enumerator over the converted object's
                            // properties.
                            obj = Conversions.toObject(stack[sp - 1]);
                            stack[sp - 1] = ValueOps.fromObject(new PropertyEnumerator(obj));
                            continue;
                        case 30:
                            // Replaces the enumerator with whether it has more elements,
                            // overwriting the enumerator in that slot.
                            enumerator = (PropertyEnumerator) ValueOps.objectValue(stack[sp - 1]);
                            stack[sp - 1] = ValueOps.fromBoolean(enumerator.hasNext());
                            continue;
                        case 31:
                            {
                                enumerator = (PropertyEnumerator) ValueOps.objectValue(stack[sp - 1]);
                                // Replaces the enumerator with its next element: strings and
                                // script objects keep their kind, and anything else becomes its
                                // String.valueOf text.
                                Object element = enumerator.next();
                                if (element instanceof String) {
                                    temp = ValueOps.fromString((String) element);
                                } else if (element instanceof ScriptObject) {
                                    temp = ValueOps.fromObject((ScriptObject) element);
                                } else {
                                    temp = ValueOps.fromString(String.valueOf(element));
                                }
                                stack[sp - 1] = temp;
                                continue;
                            }
                        case 32:
                            {
                                // Only the side effect matters: the object is cached on the
                                // variable object, when there is one, for later arguments lookups.
                                context.createArgumentsObject();
                                continue;
                            }
                        case 36:
                            name = context.code.identifiers[decodeShort(code[ip++], code[ip++])];
                            try {
                                // Pushes the value of the named binding through lookupReference;
                                // an unbound name throws notDefined.
                                temp = context.lookupReference(context.scope, name);
                            } catch (ThrownValueSignal e) {
                                temp = context.lookupArgumentCount(e.getFunction());
                            } catch (ErrorSignal h) {
                                temp = context.lookupArgumentsObject(h.getFunction());
                            }
                            stack[sp++] = temp;
                            continue;
                        case 37:
                            // Breaks out of the switch to the shared code after it, which pushes a
                            // local by one-byte index.
                            break;
                        case 43:
                            // Pushes the global object as the this value for a following call,
                            // then falls through to push the local.
                            stack[sp++] = ValueOps.fromObject(g);
                            // fall through
                        case 38:
                            // Two-byte local index, offset by localOffset for frames whose locals
                            // live inside the slots array.
                            stack[sp++] = locals[decodeShort(code[ip++], code[ip++]) + localOffset];
                            continue;
                        case 44:
                            stack[sp++] = ValueOps.fromObject(g);
                            // fall through
                        case 39:
                            // Maps the one-byte operand through globalIndexes; an UNRESOLVED
                            // position is fetched by name from the global, and a result with tag 2
                            // throws notDefined. A signal during that fetch leaves temp as
                            // UNRESOLVED, and the fetched value is pushed without being stored
                            // back into globalValues.
                            index = globalIndexes[code[ip++]];
                            temp = globalValues[index];
                            if (temp == ValueOps.UNRESOLVED) {
                                name = g.nameAt(index);
                                try {
                                    temp = g.getOwnValue(name);
                                } catch (ThrownValueSignal ignored) {} // handled below
                                catch (ErrorSignal ignored) {}
                                if (ValueOps.getTag(temp) == 2) {
                                    throw ScriptException.notDefined(name);
                                }
                            }
                            stack[sp++] = temp;
                            continue;
                        case 45:
                            stack[sp++] = ValueOps.fromObject(g);
                            // fall through
                        case 40:
                            // The same as opcode 39 with a two-byte operand.
                            index = globalIndexes[decodeShort(code[ip++], code[ip++])];
                            temp = globalValues[index];
                            if (temp == ValueOps.UNRESOLVED) {
                                name = g.nameAt(index);
                                try {
                                    temp = g.getOwnValue(name);
                                } catch (ThrownValueSignal ignored) {} // handled below
                                catch (ErrorSignal ignored) {}
                                if (ValueOps.getTag(temp) == 2) {
                                    throw ScriptException.notDefined(name);
                                }
                            }
                            stack[sp++] = temp;
                            continue;
                        case 41:
                            // Pushes the pair a call expects: the with object of the scope where
                            // name was found, as this, then the value.
                            name = context.code.identifiers[decodeShort(code[ip++], code[ip++])];
                            try {
                                temp = context.lookupReference(context.scope, name);
                            } catch (ThrownValueSignal e) {
                                temp = context.lookupArgumentCount(e.getFunction());
                            } catch (ErrorSignal h) {
                                temp = context.lookupArgumentsObject(h.getFunction());
                            }
                            stack[sp++] = ValueOps.fromObject(context.referenceScope);
                            stack[sp++] = temp;
                            continue;
                        case 42:
                            // Pushes the global object, then breaks to the shared code that pushes
                            // a local by one-byte index.
                            stack[sp++] = ValueOps.fromObject(g);
                            break;
                        case 46:
                            // Pushes temp slot n, addressed from frameBase in the slots array.
                            stack[sp++] = stack[code[ip++] + context.frameBase];
                            continue;
                        case 47:
                            stack[sp++] = stack[decodeShort(code[ip++], code[ip++]) + context.frameBase];
                            continue;
                        case 48:
                            // Long conditional jumps carry an absolute two-byte target; this one
                            // pops a value and jumps when its low 32 bits are zero.
                            offset = decodeShort(code[ip++], code[ip++]);
                            sp--;
                            if ((int) stack[sp] == 0) {
                                ip = offset;
                            }
                            continue;
                        case 49:
                            // Short jumps carry one signed byte relative to that byte's own
                            // position: when taken, ip += code[ip], e.g. an offset byte at 40
                            // holding 5 continues at 45; when not taken, ip++ just skips the byte.
                            sp--;
                            if ((int) stack[sp] == 0) {
                                ip += code[ip];
                                continue;
                            }
                            ip++;
                            continue;
                        case 50:
                            // Jumps when the low 32 bits of the popped value are nonzero.
                            offset = decodeShort(code[ip++], code[ip++]);
                            sp--;
                            if ((int) stack[sp] != 0) {
                                ip = offset;
                            }
                            continue;
                        case 51:
                            sp--;
                            if ((int) stack[sp] != 0) {
                                ip += code[ip];
                                continue;
                            }
                            ip++;
                            continue;
                        case 52:
                            // Compare-and-branch opcodes pop both operands and jump when the
                            // comparison holds; from 52 to 75 the even opcodes carry an absolute
                            // target and the odd ones a relative byte.
                            sp -= 2;
                            offset = decodeShort(code[ip++], code[ip++]);
                            if (Operators.looseEquals(stack[sp + 0], stack[sp + 1])) {
                                ip = offset;
                            }
                            continue;
                        case 53:
                            sp -= 2;
                            if (Operators.looseEquals(stack[sp + 0], stack[sp + 1])) {
                                ip += code[ip];
                                continue;
                            }
                            ip++;
                            continue;
                        case 54:
                        case 56:
                            sp -= 2;
                            offset = decodeShort(code[ip++], code[ip++]);
                            // The first argument tells greaterOrEqualCore whether the opcode was
                            // 56 rather than 54; the other comparison pairs pass their second
                            // opcode the same way.
                            if (Operators.greaterOrEqualCore(op == 56, stack[sp + 0], stack[sp + 1])) {
                                ip = offset;
                            }
                            continue;
                        case 55:
                        case 57:
                            sp -= 2;
                            if (Operators.greaterOrEqualCore(op == 57, stack[sp + 0], stack[sp + 1])) {
                                ip += code[ip];
                                continue;
                            }
                            ip++;
                            continue;
                        case 58:
                        case 60:
                            sp -= 2;
                            offset = decodeShort(code[ip++], code[ip++]);
                            if (Operators.greaterThanCore(op == 60, stack[sp + 0], stack[sp + 1])) {
                                ip = offset;
                            }
                            continue;
                        case 59:
                        case 61:
                            sp -= 2;
                            if (Operators.greaterThanCore(op == 61, stack[sp + 0], stack[sp + 1])) {
                                ip += code[ip];
                                continue;
                            }
                            ip++;
                            continue;
                        case 62:
                        case 64:
                            sp -= 2;
                            offset = decodeShort(code[ip++], code[ip++]);
                            if (Operators.lessOrEqualCore(op == 64, stack[sp + 0], stack[sp + 1])) {
                                ip = offset;
                            }
                            continue;
                        case 63:
                        case 65:
                            sp -= 2;
                            if (Operators.lessOrEqualCore(op == 65, stack[sp + 0], stack[sp + 1])) {
                                ip += code[ip];
                                continue;
                            }
                            ip++;
                            continue;
                        case 66:
                        case 68:
                            sp -= 2;
                            offset = decodeShort(code[ip++], code[ip++]);
                            if (Operators.lessThanCore(op == 68, stack[sp + 0], stack[sp + 1])) {
                                ip = offset;
                            }
                            continue;
                        case 67:
                        case 69:
                            sp -= 2;
                            if (Operators.lessThanCore(op == 69, stack[sp + 0], stack[sp + 1])) {
                                ip += code[ip];
                                continue;
                            }
                            ip++;
                            continue;
                        case 70:
                            sp -= 2;
                            offset = decodeShort(code[ip++], code[ip++]);
                            if (!Operators.looseEquals(stack[sp + 0], stack[sp + 1])) {
                                ip = offset;
                            }
                            continue;
                        case 71:
                            sp -= 2;
                            if (!Operators.looseEquals(stack[sp + 0], stack[sp + 1])) {
                                ip += code[ip];
                                continue;
                            }
                            ip++;
                            continue;
                        case 72:
                            sp -= 2;
                            offset = decodeShort(code[ip++], code[ip++]);
                            if (Operators.strictEquals(stack[sp + 0], stack[sp + 1])) {
                                ip = offset;
                            }
                            continue;
                        case 73:
                            sp -= 2;
                            if (Operators.strictEquals(stack[sp + 0], stack[sp + 1])) {
                                ip += code[ip];
                                continue;
                            }
                            ip++;
                            continue;
                        case 74:
                            sp -= 2;
                            offset = decodeShort(code[ip++], code[ip++]);
                            if (!Operators.strictEquals(stack[sp + 0], stack[sp + 1])) {
                                ip = offset;
                            }
                            continue;
                        case 75:
                            sp -= 2;
                            if (!Operators.strictEquals(stack[sp + 0], stack[sp + 1])) {
                                ip += code[ip];
                                continue;
                            }
                            ip++;
                            continue;
                        case 76:
                            {
                                sp--;
                                // Pops the object and replaces the key below it with whether the
                                // object has that key; a right operand that is not an object
                                // throws with its string form.
                                long objValue = stack[sp];
                                obj = ValueOps.asScriptObject(objValue);
                                if (obj == null) {
                                    throw ScriptException.withDetail(MessageLookup.lookupMessage(54), Conversions.toStringValue(objValue));
                                }
                                stack[sp - 1] = ValueOps.fromBoolean(obj.hasIndexed(stack[sp - 1]));
                                continue;
                            }
                        case 77:
                            stack[sp - 1] = Operators.addInt(stack[sp - 1], 1);
                            continue;
                        case 78:
                            // Adds the signed byte that follows the name index to the named
                            // binding and stores the sum back through assignVariable, pushing
                            // nothing.
                            name = context.code.identifiers[decodeShort(code[ip++], code[ip++])];
                            try {
                                temp = context.lookupReference(context.scope, name);
                            } catch (ThrownValueSignal e) {
                                temp = context.lookupArgumentCount(e.getFunction());
                            } catch (ErrorSignal h) {
                                temp = context.lookupArgumentsObject(h.getFunction());
                            }
                            temp = Operators.addInt(temp, code[ip++]);
                            assignVariable(context.scope, name, temp);
                            continue;
                        case 79:
                            // Adds a signed byte delta to a local in place; opcode 80 does the
                            // same with a two-byte local index.
                            index = code[ip++] + localOffset;
                            locals[index] = Operators.addInt(locals[index], code[ip++]);
                            continue;
                        case 80:
                            index = decodeShort(code[ip++], code[ip++]) + localOffset;
                            locals[index] = Operators.addInt(locals[index], code[ip++]);
                            continue;
                        case 81:
                            // Resolves the global as opcode 39 does, then writes the incremented
                            // value into its position, which leaves that position resolved.
                            index = globalIndexes[code[ip++]];
                            temp = globalValues[index];
                            if (temp == ValueOps.UNRESOLVED) {
                                name = g.nameAt(index);
                                try {
                                    temp = g.getOwnValue(name);
                                } catch (ThrownValueSignal ignored) {} // handled below
                                catch (ErrorSignal ignored) {}
                                if (ValueOps.getTag(temp) == 2) {
                                    throw ScriptException.notDefined(name);
                                }
                            }
                            globalValues[index] = Operators.addInt(temp, code[ip++]);
                            continue;
                        case 82:
                            index = globalIndexes[decodeShort(code[ip++], code[ip++])];
                            temp = globalValues[index];
                            if (temp == ValueOps.UNRESOLVED) {
                                name = g.nameAt(index);
                                try {
                                    temp = g.getOwnValue(name);
                                } catch (ThrownValueSignal ignored) {} // handled below
                                catch (ErrorSignal ignored) {}
                                if (ValueOps.getTag(temp) == 2) {
                                    throw ScriptException.notDefined(name);
                                }
                            }
                            globalValues[index] = Operators.addInt(temp, code[ip++]);
                            continue;
                        case 83:
                            {
                                sp--;
                                // Pops the function and replaces the tested value with the answer
                                // of hasInstance; a non-function gives NULL rather than an error.
                                long funcValue = stack[sp];
                                func = ValueOps.asFunction(funcValue);
                                if (func == null) {
                                    stack[sp - 1] = ValueOps.NULL;
                                    continue;
                                }
                                stack[sp - 1] = ValueOps.fromBoolean(func.hasInstance(stack[sp - 1]));
                                continue;
                            }
                        case 84:
                            // Unconditional jump to an absolute two-byte target; opcode 85 jumps
                            // relative to its offset byte.
                            ip = decodeShort(code[ip++], code[ip++]);
                            continue;
                        case 85:
                            ip += code[ip];
                            continue;
                        case 86:
                            {
                                // high half: temp slot for the return address, low half: jump target
                                offset = decodeInt(code[ip++], code[ip++], code[ip++], code[ip++]);
                                // Example: operand 0x00030050 stores the ip that follows the four
                                // operand bytes into temp slot 3 and jumps to 80, and opcode 124
                                // later jumps back to that stored ip; the char casts read each
                                // half as unsigned.
                                int local = (char) (offset >> 16);
                                offset = (char) offset;
                                stack[local + context.frameBase] = ValueOps.fromInt(ip);
                                ip = offset;
                                continue;
                            }
                        case 87:
                            sp--;
                            stack[sp - 1] = Operators.shiftLeft(stack[sp - 1], stack[sp]);
                            continue;
                        case 88:
                            sp--;
                            stack[sp - 1] = Operators.remainder(stack[sp - 1], stack[sp]);
                            continue;
                        case 89:
                            sp--;
                            stack[sp - 1] = Operators.multiply(stack[sp - 1], stack[sp]);
                            continue;
                        case 90:
                            stack[sp - 1] = Operators.negate(stack[sp - 1]);
                            continue;
                        case 91:
                            {
                                // Creates a closure over the current scope chain, so the names it
                                // uses resolve through the scopes active at this point, including
                                // with-scopes.
                                CompiledScript script = context.code.functionExpressions[decodeShort(code[ip++], code[ip++])];
                                FunctionObject newFunc = new FunctionObject(script, context.scope);
                                stack[sp++] = ValueOps.fromFunction(newFunc);
                                continue;
                            }
                        case 92:
                            sp--;
                            continue;
                        case 93:
                            // Leaves the innermost try block, so its handler is no longer a target
                            // for unwindToHandler.
                            context.tryRecord = context.tryRecord.next;
                            continue;
                        case 94:
                            // Pops the innermost scope, ending a with block.
                            context.scope = context.scope.parent;
                            continue;
                        case 95:
                            stack[sp++] = ValueOps.FALSE;
                            continue;
                        case 96:
                            stack[sp++] = ValueOps.fromDouble(context.code.doubles[decodeShort(code[ip++], code[ip++])]);
                            continue;
                        case 97:
                            // Pushes a pre-encoded value from the script's integers table,
                            // selected by a one-byte index.
                            stack[sp++] = context.code.integers[code[ip++]];
                            continue;
                        case 98:
                            // Pushes the four-byte operand zero-extended to 64 bits, e.g. bytes FF
                            // FF FF FF give 4294967295.
                            stack[sp++] = decodeInt(code[ip++], code[ip++], code[ip++], code[ip++]) & 0xFFFFFFFFL;
                            continue;
                        case 99:
                            // Pushes the signed byte's low 32 bits zero-extended, so byte -1 also
                            // becomes 4294967295.
                            stack[sp++] = code[ip++] & 0xFFFFFFFFL;
                            continue;
                        case 100:
                            stack[sp++] = ValueOps.ZERO;
                            continue;
                        case 101:
                            stack[sp++] = ValueOps.ONE;
                            continue;
                        case 102:
                            stack[sp++] = ValueOps.EMPTY;
                            continue;
                        case 103:
                            stack[sp++] = ValueOps.fromObject(g);
                            continue;
                        case 104:
                            stack[sp++] = ValueOps.fromString(context.code.strings[code[ip++]]);
                            continue;
                        case 105:
                            stack[sp++] = ValueOps.fromString(context.code.strings[decodeShort(code[ip++], code[ip++])]);
                            continue;
                        case 106:
                            stack[sp++] = ValueOps.fromObject(context.thisObject);
                            continue;
                        case 107:
                            stack[sp++] = ValueOps.fromObject(new ScriptObject());
                            continue;
                        case 108:
                            {
                                // Array from a single argument: a value with tag 0 goes through
                                // toInt32 and a negative length throws, tag 7 goes through
                                // valueToIndex and -1 throws, and any other value becomes the sole
                                // element of a one-element array.
                                temp = stack[sp - 1];
                                long size;
                                switch (ValueOps.getTag(temp)) {
                                    case 0:
                                        size = Conversions.toInt32(temp);
                                        if (size < 0L) {
                                            throw ScriptException.invalidLength(Conversions.toStringValue(temp));
                                        }
                                        obj = new NativeArray(size);
                                        break;
                                    case 7:
                                        size = NativeArray.valueToIndex(temp);
                                        if (size == -1L) {
                                            throw ScriptException.invalidLength(Conversions.toStringValue(temp));
                                        }
                                        obj = new NativeArray(size);
                                        break;
                                    default:
                                        {
                                            obj = new NativeArray(1L);
                                            obj.setIndex(0L, temp);
                                            break;
                                        }
                                }
                                stack[sp - 1] = ValueOps.fromObject(obj);
                                continue;
                            }
                        case 109:
                            stack[sp++] = ValueOps.TRUE;
                            continue;
                        case 110:
                            // Opens a try block: records the enclosing record, the current scope
                            // and the two-byte handler address, so an exception restores exactly
                            // this scope.
                            context.tryRecord = new TryRecord(context.tryRecord, context.scope, decodeShort(code[ip++], code[ip++]));
                            continue;
                        case 111:
                            stack[sp++] = ValueOps.UNDEFINED;
                            continue;
                        case 112:
                            sp--;
                            obj = Conversions.toObject(stack[sp]);
                            // Enters a with block: the converted object becomes both the scope's
                            // object and its with object, so a call of a name found on it gets it
                            // as this through opcode 41.
                            context.scope = new Scope(context.scope, obj, obj);
                            continue;
                        case 113:
                            {
                                // Pops the object, key and value, from bottom to top, and stores
                                // the element; nothing is pushed.
                                sp -= 3;
                                obj = Conversions.toObject(stack[sp]);
                                obj.putElement(stack[sp + 1], stack[sp + 2]);
                                continue;
                            }
                        case 114:
                            {
                                // Pops the value, then the object, and stores the property named
                                // by a one-byte index; opcode 115 uses a two-byte index.
                                sp--;
                                temp = stack[sp];
                                sp--;
                                obj = Conversions.toObject(stack[sp]);
                                name = context.code.identifiers[code[ip++]];
                                obj.put(name, temp);
                                continue;
                            }
                        case 115:
                            {
                                sp--;
                                temp = stack[sp];
                                sp--;
                                obj = Conversions.toObject(stack[sp]);
                                name = context.code.identifiers[decodeShort(code[ip++], code[ip++])];
                                obj.put(name, temp);
                                continue;
                            }
                        case 116:
                            name = context.code.identifiers[decodeShort(code[ip++], code[ip++])];
                            markConstant(context.scope, name);
                            continue;
                        case 117:
                            {
                                name = context.code.identifiers[decodeShort(code[ip++], code[ip++])];
                                // Pops the value into the innermost scope object that holds the
                                // name, or else into the outermost one.
                                Scope currentScope = context.scope;
                                sp--;
                                assignVariable(currentScope, name, stack[sp]);
                                continue;
                            }
                        case 118:
                            {
                                // Pops into a local; the slot index adds localOffset like the push
                                // opcodes do.
                                int slot = code[ip++] + localOffset;
                                sp--;
                                locals[slot] = stack[sp];
                                continue;
                            }
                        case 119:
                            {
                                int slot = decodeShort(code[ip++], code[ip++]) + localOffset;
                                sp--;
                                locals[slot] = stack[sp];
                                continue;
                            }
                        case 120:
                            index = globalIndexes[code[ip++]];
                            sp--;
                            temp = stack[sp];
                            // A store into an UNRESOLVED global position first asks allowPut, and
                            // when it refuses the popped value is dropped; once a value is stored,
                            // later stores skip the check.
                            if (globalValues[index] == ValueOps.UNRESOLVED) {
                                name = g.nameAt(index);
                                if (!g.allowPut(name, temp)) {
                                    continue;
                                }
                            }
                            globalValues[index] = temp;
                            continue;
                        case 121:
                            index = globalIndexes[decodeShort(code[ip++], code[ip++])];
                            sp--;
                            temp = stack[sp];
                            if (globalValues[index] == ValueOps.UNRESOLVED) {
                                name = g.nameAt(index);
                                if (!g.allowPut(name, temp)) {
                                    continue;
                                }
                            }
                            globalValues[index] = temp;
                            continue;
                        case 122:
                            {
                                // Pops into temp slot n.
                                int slot = code[ip++] + context.frameBase;
                                sp--;
                                stack[slot] = stack[sp];
                                continue;
                            }
                        case 123:
                            {
                                int slot = decodeShort(code[ip++], code[ip++]) + context.frameBase;
                                sp--;
                                stack[slot] = stack[sp];
                                continue;
                            }
                        case 124:
                            // Returns from a subroutine entered by opcode 86 by jumping to the ip
                            // saved in the given temp slot.
                            ip = Conversions.toInt32(stack[decodeShort(code[ip++], code[ip++]) + context.frameBase]);
                            continue;
                        case 125:
                            // Return with a value: the finished frame goes back on the pool first,
                            // while the value is still read from the shared slots array.
                            caller = context.caller;
                            // return this context to the pool
                            context.caller = g.currentContext;
                            g.currentContext = context;
                            sp--;
                            temp = stack[sp];
                            // A frame without a caller was entered from outside the interpreter,
                            // so execute returns the value.
                            if (caller == null) {
                                return temp;
                            }
                            // A construct call keeps the caller's this slot unless the returned
                            // value has tag 6; otherwise the value replaces it. callFunction set
                            // the caller's stackTop so that slot stackTop - 1 is the this slot.
                            if (!context.constructCall || ValueOps.getTag(temp) == 6) {
                                stack[caller.stackTop - 1] = temp;
                            }
                            context = caller;
                            continue dispatch;
                        case 126:
                            // Return without a value: a plain call gets UNDEFINED, and a construct
                            // call leaves the this slot untouched.
                            caller = context.caller;
                            context.caller = g.currentContext;
                            g.currentContext = context;
                            if (caller == null) {
                                return ValueOps.UNDEFINED;
                            }
                            if (!context.constructCall) {
                                stack[caller.stackTop - 1] = ValueOps.UNDEFINED;
                            }
                            context = caller;
                            continue dispatch;
                        case 127:
                            sp--;
                            stack[sp - 1] = Operators.shiftRight(stack[sp - 1], stack[sp]);
                            continue;
                        case -113:
                        case -112:
                            {
                                // new JavaClass(args) { adapter }: the class, the arguments and the
                                // adapter object are replaced by the new Java object.
                                parmCount = op == -113 ? code[ip++] : decodeShort(code[ip++], code[ip++]);
                                // Example: parmCount 2 and sp 10 read the class from slot 6, the
                                // arguments from slots 7 and 8 and the adapter from slot 9; sp
                                // then becomes 6 and the result is written to slot 5.
                                obj = ValueOps.asScriptObject(stack[sp - 2 - parmCount]);
                                if (!(obj instanceof JavaClassWrapper)) {
                                    throw ScriptException.newTypeError(MessageLookup.lookupMessage(66));
                                }
                                temp = g.constructJavaObject((JavaClassWrapper) obj, ValueOps.asScriptObject(stack[sp - 1]),
                                        stack, sp - 1 - parmCount, parmCount);
                                sp -= parmCount + 2;
                                stack[sp - 1] = temp;
                                continue;
                            }
                        default:
                            // An unknown opcode fails the assertion.
                            Assert.isTrue(false);
                            continue;
                    }
                    // reached from 37 and 42: push a local addressed by a byte index
                    stack[sp++] = locals[code[ip++] + localOffset];
                }
                // Reached only when the global is halted in the middle of a frame.
                return ValueOps.UNDEFINED;

            } catch (ScriptException exception) {
                // Records the frame where the exception surfaced and saves sp and ip so that frame
                // is consistent before the search; the frame holding the handler becomes the
                // running context for the next dispatch pass.
                exception.addFrame(context);
                context.stackTop = sp;
                context.instructionPointer = ip;

                context = unwindToHandler(exception, context);
            }

        }

        // Reached when the global is halted before the next dispatch pass.
        return ValueOps.UNDEFINED;
    }
}
