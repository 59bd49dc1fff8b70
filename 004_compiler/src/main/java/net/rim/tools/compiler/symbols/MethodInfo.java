/*
 * Symbol for one method: it records the parameters, the return and thrown types and the code
 * region, and links overriding methods into a parent/children graph. registerIn places the method
 * in a virtual table and links it to the entry it overrides. compile then marks the method and
 * every child. Only marked methods go on through resolve, finishCode and writeDescriptor.
 * Bindings, references and compiled values are cached per LookupKey in arrays indexed by the key's
 * index, and signatures are built lazily in one static buffer shared under a lock.
 */
package net.rim.tools.compiler.symbols;

import java.util.Vector;

import net.rim.tools.compiler.Compiler;
import net.rim.tools.compiler.optimizer.CodeRegion;
import net.rim.tools.compiler.debug.CodeBlock;
import net.rim.tools.compiler.debug.Context;
import net.rim.tools.compiler.debug.Expression;
import net.rim.tools.compiler.debug.Label;
import net.rim.tools.compiler.debug.LocalVar;
import net.rim.tools.compiler.debug.SourceSpan;
import net.rim.tools.compiler.errors.CodeException;
import net.rim.tools.compiler.linker.Binding;
import net.rim.tools.compiler.linker.Branch;
import net.rim.tools.compiler.linker.Dispatcher;
import net.rim.tools.compiler.linker.FallbackInvocation;
import net.rim.tools.compiler.linker.Intrinsic;
import net.rim.tools.compiler.linker.Invocation;
import net.rim.tools.compiler.linker.RangeEntry;
import net.rim.tools.compiler.linker.Reference;
import net.rim.tools.compiler.linker.Value;
import net.rim.tools.compiler.flow.LocalVarInfo;
import net.rim.tools.compiler.util.ArrayUtil;
import net.rim.tools.compiler.util.Output;

public final class MethodInfo extends Member {
    public static final class Kind {
        public static final int NORMAL = 0;
        public static final int STATIC = 1;
        public static final int FINAL = 2;
        public static final int ABSTRACT = 3;
        public static final int NATIVE = 4;
        public static final int SYNTHETIC = 5;
    }

    /**
     * Parameter members in declaration order; null when the method takes none, which getParamCount
     * reports as zero.
     */
    private Member[] params;
    /**
     * Running count of local slots taken by the receiver and parameters; each new parameter's
     * local index is this value before its type's slot size is added.
     */
    private int paramSlots;
    private CodeRegion code;

    /**
     * Entry this method overrides, set by setParent; it stays null when registerIn found no
     * compatible entry.
     */
    private MethodInfo parent;
    /**
     * Methods that override this one, added by setParent and markOverridden; compile walks them
     * recursively.
     */
    private MethodInfo[] children;
    /**
     * Offset stored by getSlot together with cachedOwner, the method it was read for.
     */
    private int cachedSlot;
    private MethodInfo cachedOwner;
    private boolean instance;
    /**
     * Set by markOverridden, and makes shouldEmit return true for any overridable method.
     */
    private boolean overridden;
    private boolean exported;
    private boolean accessor;

    /**
     * One buffer for every instance; getSignature and getFullSignature clear it before use, so
     * both lock on it.
     */
    private static StringBuffer signatureBuffer = new StringBuffer();
    private Vector thrownTypes;
    private Vector localVars;
    private Vector localRanges;

    private String fullSignature;
    private String signature;

    /**
     * Index returned by getDispatchIndex and set on invocations by getReference when flag 262144
     * is present.
     */
    private int targetIndex;
    /**
     * Virtual-table position from assignIndex, or -1 while none is assigned; markOverridden copies
     * it from the overridden method.
     */
    private int index;

    private boolean trivial;

    /**
     * Per-key caches, sized from the first key seen and indexed by LookupKey.getIndex.
     */
    private Binding[] cachedCodes;
    private Value[] cachedValues;

    private int group;

    public MethodInfo(MethodDecl parent, String name, ConstantSymbol type, int paramCount, int modifiers)
        throws CodeException {
        // The superclass receives the modifiers with 8 added, and -1 as its last argument.
        super(name, type, parent, modifiers | 8, -1);
        if (paramCount > 0) {
            params = new Member[paramCount];
        }
        // The method counts as an instance method unless modifier 2 is set and 0x10 is not; an
        // instance method's receiver takes slot 0, so its first parameter starts at slot 1.
        if ((modifiers & 2) == 0 || (modifiers & 0x10) != 0) {
            instance = true;
            paramSlots = 1;
        }
        index = -1;
    }

    public void setExported(boolean exported) {
        this.exported = exported;
    }

    public boolean isExported() {
        return this.exported;
    }

    public boolean isAccessor() {
        return this.accessor;
    }

    public boolean isExportedIn(MethodDecl clazz) {
        boolean result = this.exported;
        // When the method is not exported, has no slot index, or its owner has no exported flags,
        // the exported field alone is the answer; otherwise the entry at this slot in the given
        // class's flags decides.
        if (result && slotIndex != -1 && owner.getExportedFlags() != null) {
            boolean[] flags = clazz.getExportedFlags();
            if (flags != null) {
                result = flags[slotIndex];
            }
        }
        return result;
    }

    public void setParameter(int index, String name, ConstantSymbol parameterType) throws CodeException {
        // Parameters must be set in index order, because each takes the running slot count as its
        // local index: in an instance method a first parameter of slot size 1 gets index 1, a
        // second of slot size 2 gets index 2, and paramSlots ends at 4.
        Member param = new Member(name, parameterType, owner, 1024, paramSlots);
        params[index] = param;

        paramSlots += parameterType.getSlotSize();
        // The 255-slot limit counts the receiver slot as well as every parameter.
        if (paramSlots > 255) {
            throw new CodeException(owner.getPosition(), "Too many parameters in method " + this.getFullSignature());
        }
    }

    /**
     * Builds and caches the full method signature.
     */
    public void ensureSignature() {
        getFullSignature();
    }

    public void setTargetIndex(int targetIndex) {
        this.targetIndex = targetIndex;
    }

    public void addThrownType(MethodDecl thrownType) {
        if (thrownTypes == null) {
            thrownTypes = new Vector();
        }
        thrownTypes.addElement(thrownType);
    }

    public boolean isTrivial() {
        // The code region is asked about a trivial return only while the tested flags are absent;
        // otherwise the stored result is returned.
        if (!hasFlag(805306368)) {
            setFlag(536870912);
            this.trivial = code.isTrivialReturn();
        }
        return this.trivial;
    }

    public int getParamSlots() {
        return paramSlots;
    }

    public int getParamCount() {
        return params == null ? 0 : params.length;
    }

    public Member getParam(int n) {
        return params[n];
    }

    public ConstantSymbol getParamType(int n) {
        return getParam(n).getType();
    }

    public boolean isInstance() {
        return this.instance;
    }

    public boolean hasReturnType() {
        return type != null;
    }

    public ConstantSymbol getReturnType() {
        if (hasReturnType()) {
            return type;
        }
        return null;
    }

    public int getReturnSize() {
        int size = 0;
        if (hasReturnType()) {
            size = type.getSlotSize();
        }
        return size;
    }

    public int getCodeSize() {
        return code.getNextLocal();
    }

    public int getMaxStack() {
        return code.getMaxLocals();
    }

    public boolean isCompatibleWith(MethodInfo that) {
        // The parameter count is compared first as a cheap reject, then Member-level equality,
        // then each parameter type with equals.
        int count = getParamCount();
        if (count != that.getParamCount()) {
            return false;
        }
        if (!super.equals(that)) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            ConstantSymbol type = getParamType(i);
            if (!type.equals(that.getParamType(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isOverridable() {
        return !hasFlag(1049106);
    }

    public void setCode(CodeRegion code) {
        this.code = code;
    }

    public CodeRegion getCode() {
        return this.code;
    }

    public int getMaxLocals() {
        return this.code.getEntryOffset();
    }

    /**
     * The array is resized to hold one more element on every call, and the child goes in the new
     * last slot.
     */
    private void addChild(MethodInfo child) {
        int count = 0;
        if (children == null) {
            children = new MethodInfo[count + 1];
        } else {
            count = children.length;
            children = ArrayUtil.grow(children, count + 1);
        }

        children[count] = child;
    }

    public void setParent(Compiler compiler, MethodInfo parent) throws CodeException {
        // Relinking to the same parent does nothing, so the child is not listed twice; linking to
        // a new parent does not remove it from an earlier parent's children.
        if (this.parent == parent) {
            return;
        }

        this.parent = parent;
        parent.addChild(this);

        // If the parent already carries the tested flags, this method is compiled at once instead
        // of later.
        if (parent.hasFlag(268566528)) {
            compile(compiler);
        }
    }

    public void markOverridden(Compiler compiler, MethodInfo that) throws CodeException {
        overridden = true;
        that.addChild(this);

        // As in setParent, the tested flags on the overridden method trigger compilation right
        // away.
        if (that.hasFlag(270663680)) {
            compile(compiler);
        }

        // A method without its own table index takes the overridden method's index, so both share
        // a slot.
        if (this.index == -1 && that.index != -1) {
            this.index = that.index;
        }
    }

    /**
     * Stores a non-negative index and returns the next free one, e.g. assignIndex(3) sets index to
     * 3 and returns 4; -1 passes through and leaves index untouched.
     */
    int assignIndex(int index) {
        if (index != -1) {
            this.index = index++;
        }
        return index;
    }

    int getIndex() {
        return index;
    }

    public void compile(Compiler compiler) throws CodeException {
        // The flag set here stops repeat work and ends the recursion if children lead back to this
        // method; resolve, finishCode and writeDescriptor do nothing until it is set.
        if (hasFlag(268435456)) {
            return;
        }
        setFlag(268435456);
        // Methods with flag 131072 skip registration and owner generation but still pass
        // compilation on to their children.
        if (!hasFlag(131072)) {
            compiler.registerMethod(this);
            owner.generate(compiler, true);
        }
        // Compiling one method compiles every overrider reachable through children.
        if (children != null) {
            int size = children.length;
            for (int i = 0; i < size; i++) {
                MethodInfo childMethod = children[i];
                childMethod.compile(compiler);
            }
        }
    }

    public String getSignature() {
        if (signature == null) {
            synchronized (signatureBuffer) {
                signatureBuffer.setLength(0);
                signatureBuffer.ensureCapacity(256);

                // Builds ".name(d1,d2)" from parameter descriptors: the first pass only arms the
                // separator and later passes write it before the descriptor, so foo with
                // descriptors A and B gives ".foo(A,B)" and foo with no parameters gives ".foo()".
                signatureBuffer.append(".");
                signatureBuffer.append(name);

                signatureBuffer.append("(");
                String text = null;
                if (params != null) {
                    int count = params.length;
                    for (int i = 0; i < count; i++) {
                        if (text == null) {
                            text = ",";
                        } else {
                            signatureBuffer.append(text);
                        }
                        ConstantSymbol sym = getParamType(i);
                        signatureBuffer.append(sym.getDescriptor());
                    }
                }
                signatureBuffer.append(")");

                signature = signatureBuffer.toString();
            }
        }
        return signature;
    }

    public boolean isOverridden() {
        return this.overridden;
    }

    public String getFullSignature() {
        getName();
        // getSignature must run before the lock because it reuses and clears the same buffer; the
        // owner's type name is then prefixed, so owner T gives "T.foo(A,B)".
        if (fullSignature == null) {
            getSignature();
            synchronized (signatureBuffer) {
                signatureBuffer.setLength(0);
                signatureBuffer.ensureCapacity(256);

                signatureBuffer.append(owner.getTypeName());
                signatureBuffer.append(signature);

                fullSignature = signatureBuffer.toString();
            }
        }
        return fullSignature;
    }

    public boolean shouldEmit(Compiler compiler) {
        // The checks run in order and the first that applies decides: non-overridable methods are
        // never emitted, while overridden ones and those with flag 32 always are.
        if (!isOverridable()) {
            return false;
        }
        if (overridden) {
            return true;
        }

        if (hasFlag(32)) {
            return true;
        }
        // The remaining rules drop a method with flag 64 but not 131072 in a class without a
        // superclass, and a method of a flagged owner that lacks flag 524288 and has no parent and
        // no children.
        if (owner.getSuperclass() == null && hasFlag(64) && !hasFlag(131072)) {
            return false;
        }

        if (owner.testOwnerFlag(65536) && !hasFlag(524288) && parent == null && children == null) {
            return false;
        }

        return true;
    }

    private boolean checkOverride(Compiler compiler, MethodInfo method) throws CodeException {
        // Here method is the existing table entry that this method would override; apart from flag
        // 128, the decision rests on the package keys of the two owners.
        if (method.hasFlag(128)) {
            return true;
        }

        MethodDecl child = method.getOwner();
        MethodDecl ancestor = this.getOwner();

        String childPackage = child.getOwnerKey();
        String ancestorPackage = ancestor.getOwnerKey();

        // When both keys are null, or both are equal, the override is allowed.
        if (childPackage == null && ancestorPackage == null) {
            return true;
        }

        // Across packages the override stands only if the existing entry has flag 256; otherwise a
        // compiler error is reported and registerIn leaves that entry in place.
        if (childPackage == null || ancestorPackage == null || !childPackage.equals(ancestorPackage)) {
            if (method.hasFlag(256)) {
                return true;
            }
            compiler.error(
                true,
                this.getOwner().getTypeName(),
                "Method " + getSignature() + " does not override " + child.getTypeName() + this.getSignature());
            return false;
        }
        return true;
    }

    public void registerIn(Compiler compiler, Vector vtab) throws CodeException {
        setExported(true);

        // Entries are scanned from the end, so the last compatible one wins. In a table of 5 with
        // a match at index 2, this method becomes that entry's child, takes index 2 and replaces
        // it; with no match it gets index 5 and is appended.
        int size = vtab.size();
        for (int i = size - 1; i >= 0; i--) {
            MethodInfo method = (MethodInfo) vtab.elementAt(i);
            if (isCompatibleWith(method) && checkOverride(compiler, method)) {
                setParent(compiler, method);
                assignIndex(i);
                vtab.setElementAt(this, i);
                return;
            }
        }
        assignIndex(size);
        vtab.addElement(this);
    }

    public int indexOfOverridden(Vector vtab) {
        // The same backward search as registerIn, but with no override check and no change to the
        // table.
        for (int i = vtab.size() - 1; i >= 0; i--) {
            if (isCompatibleWith((MethodInfo) vtab.elementAt(i))) {
                return i;
            }
        }
        return -1;
    }

    public int getDispatchIndex(Compiler compiler) {
        int result = -1;
        // An exported method uses its slot index only when the owner flag test passes or the
        // analysis reports the slot live; otherwise the result is -1.
        if (exported) {
            if (owner.testOwnerFlag(327680) || compiler.getAnalysis().isLive(slotIndex)) {
                result = slotIndex;
            }
        } else if (hasFlag(262144)) {
            result = targetIndex;
        }
        return result;
    }

    private void resolveType(Compiler compiler, ConstantSymbol type) throws CodeException {
        // Wrapped types are unwrapped, so the class declaration underneath is the one generated.
        if (type instanceof TypeWrapper) {
            type = ((TypeWrapper) type).getWrapped();
        }
        if (type instanceof MethodDecl) {
            ((MethodDecl) type).generate(compiler, !hasFlag(131072));
        }
    }

    public void resolve(Compiler compiler) throws CodeException {
        // Runs once per method, and only after compile has marked it.
        if (hasFlag(536870912) || !hasFlag(268435456)) {
            return;
        }
        setFlag(536870912);

        if (hasFlag(16)) {
            owner.prepare(compiler);
        }

        resolveType(compiler, type);
        if (params != null) {
            int size = params.length;
            for (int i = 0; i < size; i++) {
                ConstantSymbol paramType = getParamType(i);
                resolveType(compiler, paramType);
            }
        }

        // Only methods with code and without flag 131072 compile their routine. For "access$"
        // methods with any of the tested flags, the stack analysis sets the accessor field, and
        // that field later makes finishCode skip the weighting and writeDescriptor drop the code.
        if (!hasFlag(131072) && code != null) {
            code.compileRoutine(compiler);
            if (hasAnyFlag(33554434) && name.startsWith("access$")) {
                accessor = code.analyzeStack(compiler);
            }
        }
    }

    public void finishCode(Compiler compiler) throws CodeException {
        // The same run-once, compiled-only guard as resolve, with its own flag.
        if (hasFlag(1073741824) || !hasFlag(268435456)) {
            return;
        }
        setFlag(1073741824);

        if (code != null && !accessor) {
            code.computeCodeWeight(compiler);
        }
    }

    public Binding getCachedCode(LookupKey key) throws CodeException {
        // The cache is sized from the first key's getSize and never resized, so every later key
        // must have an index below that size.
        if (cachedCodes == null) {
            cachedCodes = new Binding[key.getSize()];
        }

        int pos = key.getIndex();
        if (cachedCodes[pos] == null) {
            MethodDecl methodDecl = null;
            // Instance methods bind the owner as receiver; for static ones null is passed.
            if (instance) {
                methodDecl = owner;
            }
            cachedCodes[pos] = ConstantSymbol.createBinding(key, methodDecl, params);
        }
        return cachedCodes[pos];
    }

    boolean canInline(Compiler compiler) {
        // Inlining is refused when the first tested flags are present, when a method without flag
        // 2 is exported, and when flag 512 is missing and either hasFlag(384) holds or the
        // compiler is not optimizing.
        if (hasFlag(137363473)) {
            return false;
        }
        if (!hasFlag(2) && exported) {
            return false;
        }
        if (!hasFlag(512) && (hasFlag(384) || !compiler.isOptimizing())) {
            return false;
        }
        return true;
    }

    public Reference getReference(Compiler compiler, LookupKey key) throws CodeException {
        int pos = key.getIndex();
        // The invocation is built only once per key index: it joins the owner's dispatcher for the
        // key, a return binding and the cached parameter binding, then cache stores it.
        Reference result = findCached(pos, key.getSize());
        if (result == null) {
            boolean inline = canInline(compiler);
            Intrinsic intrinsic = key.getIntrinsic();
            Dispatcher dispatcher = owner.getDispatch(key);
            Binding row = ConstantSymbol.createReturnBinding(key, this.type);
            Binding paramBinding = getCachedCode(key);
            Invocation invocation = dispatcher.createInvocation(intrinsic, name, inline, row, paramBinding);
            if (!hasFlag(131072)) {
                // Without flag 131072, a fallback invocation is linked to this method's reference
                // under the owner's fallback key, and a branch takes its kind from the modifiers
                // and registers with the dispatcher when needsRegistration allows.
                if (invocation instanceof FallbackInvocation) {
                    ((FallbackInvocation) invocation).setFallback((Branch) getReference(compiler, owner.getFallback()));
                } else if (invocation instanceof Branch) {
                    ((Branch) invocation).setKind(Builtins.branchKind(modifiers));
                    if (needsRegistration()) {
                        dispatcher.register(invocation);
                    }
                }
            } else {
                // With flag 131072, the invocation gets the slot index if the analysis marks it
                // live, and gets both indexes when flag 262144 is set.
                if (compiler.getAnalysis().isLive(slotIndex)) {
                    invocation.setDispatchIndex(slotIndex);
                }
                if (hasFlag(262144)) {
                    invocation.setTargetIndex(targetIndex);
                    invocation.setDispatchIndex(slotIndex);
                }
            }
            result = cache(invocation, pos);
        }
        return result;
    }

    public Value getCompiledValue(Compiler compiler, LookupKey key) throws CodeException {
        if (cachedValues == null) {
            cachedValues = new Value[key.getSize()];
        }

        int pos = key.getIndex();
        if (cachedValues[pos] == null) {
            Value val = null;
            Intrinsic fn = key.getIntrinsic();
            // A typed owner yields a value built from the invocation bound for this key; any other
            // owner gets the intrinsic's empty value.
            if (owner.isTyped()) {
                Invocation invocation = (Invocation) getReference(compiler, key);
                invocation.bind(key.getIntrinsic(), true);
                val = fn.toValue((Reference) invocation);
            } else {
                val = fn.emptyValue();
            }
            cachedValues[pos] = val;
        }
        return cachedValues[pos];
    }

    public int getSlot(LookupKey key, MethodInfo mi) {
        // The key's offset is read only when mi differs from the last one seen; repeated calls
        // with the same mi return the stored offset whatever key is passed.
        if (cachedOwner != mi) {
            cachedSlot = key.getOffset();
            cachedOwner = mi;
        }
        return cachedSlot;
    }

    public boolean writeDescriptor(Compiler compiler, LookupKey key) throws CodeException {
        if (hasFlag(-2147352576)) { return false; }
        if (!hasFlag(268435456)) { return false; }
        // Accessor methods lose their code here, so they are never written.
        if (accessor) {
            code = null;
        }
        if (code == null) {
            return false;
        }
        Output out = compiler.getOutput();
        // With flag 512 the element's header and body are skipped, but the code is still written.
        boolean shortFormat = hasFlag(512);
        if (!shortFormat) {
            out.write("        <method name=");
        }

        setFlag(Integer.MIN_VALUE);
        super.writeTo(compiler);
        // Writes one param line per parameter, a return line that says "void" when there is no
        // return type, and one throws line per thrown type, then the closing tag; type names go
        // through writeEscaped.
        if (!shortFormat) {
            out.write(">\n");

            if (params != null) {
                int size = params.length;
                for (int i = 0; i < size; i++) {
                    Member param = params[i];
                    out.write("            <param type=\"");
                    out.writeEscaped(param.getType().getTypeName());
                    out.write("\"/>\n");
                }
            }

            out.write("            <return type=\"");
            if (type != null) {
                out.writeEscaped(type.getTypeName());
            } else {
                out.write("void");
            }
            out.write("\"/>\n");

            if (thrownTypes != null) {
                int size = thrownTypes.size();
                for (int i = 0; i < size; i++) {
                    MethodDecl thrownType = (MethodDecl) thrownTypes.elementAt(i);
                    out.write("            <throws type=\"");
                    out.writeEscaped(thrownType.getTypeName());
                    out.write("\"/>\n");
                }
            }

            out.write("        </method>\n");
        }

        // getReference runs first so the invocation for this key exists and is cached before the
        // code is written.
        getReference(compiler, key);
        code.writeMethod(compiler, key);
        // With code cleared, any later call returns false at the null check, so each method is
        // written at most once.
        code = null;

        return true;
    }

    public CodeBlock buildCodeBlock(Compiler compiler, Context ctx, LookupKey key) {
        // The block is built only once, and later calls return it; this matters because the local
        // variables and ranges it uses are discarded below.
        if (block == null) {
            int pos = key.getIndex();
            Branch branch = (Branch) findCached(pos, key.getSize());
            // With no cached branch for this key, or a branch without an offset, no block is
            // stored, so a later call tries again.
            if (branch == null) {
                return null;
            }

            int startOff = branch.getOffset();
            // The block spans the branch's target, from its offset to the offset plus the target
            // size.
            int endOff = startOff + branch.getTarget().size();

            if (startOff == -1) {
                return null;
            }
            Expression return0;
            if (hasReturnType()) {
                return0 = type.toExpression(ctx, key);
            } else {
                return0 = compiler.getCodeGen().toExpression(ctx, key);
            }
            SourceSpan pos0 = new SourceSpan(startOff, endOff);

            CodeBlock b = new CodeBlock(name, return0, Builtins.intrinsicFor(modifiers), startOff, pos0);
            block = b;

            // The receiver becomes the first input, and it becomes a local "this" at index 0
            // unless a recorded local variable already uses index 0.
            if (instance) {
                Expression input = owner.toExpression(ctx, key);
                b.addInput(input);
                boolean addLocal = true;
                if (localVars != null) {
                    int size = localVars.size();
                    for (int i = 0; i < size; i++) {
                        LocalVarInfo localVar = (LocalVarInfo) localVars.elementAt(i);
                        if (localVar.getIndex() == 0) {
                            addLocal = false;
                            break;
                        }
                    }
                }

                if (addLocal) {
                    b.addLocal(new LocalVar("this", input, 0, pos0));
                }
            }

            if (params != null) {
                int size = params.length;
                for (int i = 0; i < size; i++) {
                    Member param = params[i];
                    Expression input = param.getType().toExpression(ctx, key);
                    b.addInput(input);

                    // Each parameter is added as a local only when no recorded variable uses its
                    // local index; an unnamed parameter at index 2 is called "_2".
                    int pos2 = param.getLocalIndex();
                    boolean addLocal = true;
                    if (localVars != null) {
                        int localSize = localVars.size();
                        for (int j = 0; j < localSize; j++) {
                            LocalVarInfo v2 = (LocalVarInfo) localVars.elementAt(j);
                            if (v2.getIndex() == pos2) {
                                addLocal = false;
                                break;
                            }
                        }
                    }

                    String name2 = null;

                    if (addLocal) {
                        name2 = param.getName();
                        if (name2 == null) {
                            name2 = "_" + pos2;
                        }
                        b.addLocal(new LocalVar(name2, input, pos2, pos0));
                    }
                }
            }

            if (localVars != null) {
                int size = localVars.size();
                // Trim ranges of same-named locals so they do not overlap
                for (int i = 0; i < size; i++) {
                    LocalVarInfo v1 = (LocalVarInfo) localVars.elementAt(i);
                    String name = v1.getName();
                    for (int j = i + 1; j < size; j++) {
                        LocalVarInfo v2 = (LocalVarInfo) localVars.elementAt(j);
                        if (name.equals(v2.getName())) {
                            // An earlier variable is cut to end just before a later one of the
                            // same name starts: start 10 and length 20, followed by a start of 25,
                            // becomes length 25 - 10 - 1 = 14.
                            int end1 = v1.getStart() + v1.getLength();
                            int start2 = v2.getStart();
                            if (end1 > start2) {
                                v1.setLength(start2 - v1.getStart() - 1);
                            }
                        }
                    }
                }

                // Variable starts are relative to the method, so startOff is added to place each
                // in the output.
                for (int i = 0; i < size; i++) {
                    LocalVarInfo v1 = (LocalVarInfo) localVars.elementAt(i);
                    int start = v1.getStart();
                    int end = start + v1.getLength();
                    String name1 = v1.getName();

                    Expression type = ((ConstantSymbol) v1.getType()).toExpression(ctx, key);

                    SourceSpan pos2 = new SourceSpan(startOff + start, startOff + end);
                    b.addLocal(new LocalVar(name1, type, v1.getIndex(), pos2));
                }
            }
            localVars = null;

            if (localRanges != null) {
                int size = localRanges.size();
                for (int i = 0; i < size; i++) {
                    RangeEntry range = (RangeEntry) localRanges.elementAt(i);
                    // Ranges become labels shifted by startOff in the same way; both lists are
                    // then dropped, since the block now holds their data.
                    b.addLabel(new Label(startOff + range.getStart(), range.getLength()));
                }
            }
            localRanges = null;

        }
        return (CodeBlock) block;
    }

    public void addLocalVar(LocalVarInfo localVar) {
        if (localVars == null) {
            localVars = new Vector();
        }
        localVars.addElement(localVar);
    }

    public void addRange(RangeEntry range) {
        if (localRanges == null) {
            localRanges = new Vector();
        }
        localRanges.addElement(range);
    }

    /**
     * Unlike isCompatibleWith, the name is compared with equals, while the return type and each
     * parameter type are compared by identity against a Vector of types.
     */
    public boolean matchesSignature(String name, ConstantSymbol type, Vector params) {
        if (!this.name.equals(name)) {
            return false;
        }
        if (this.type != type) {
            return false;
        }
        int count = getParamCount();
        if (count != params.size()) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (this.getParamType(i) != (ConstantSymbol) params.elementAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two methods are equal when their names match and the return type and each parameter type are
     * the same objects; owners are not compared.
     */
    public boolean equals(Object obj) {
        if (obj instanceof MethodInfo) {
            MethodInfo that = (MethodInfo) obj;
            if (this == that) {
                return true;
            }

            if (!name.equals(that.getName())) {
                return false;
            }

            if (type != that.getType()) {
                return false;
            }

            int count = getParamCount();
            if (count != that.getParamCount()) {
                return false;
            }
            for (int i = 0; i < count; i++) {
                if (getParamType(i) != that.getParamType(i)) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    public int hashCode() {
        // Combines the name, the return type (0 when void) and each parameter type, so methods
        // that are equal under equals hash alike.
        int result = name.hashCode() * 31 + (type == null ? 0 : type.hashCode());

        int count = getParamCount();
        for (int i = 0; i < count; i++) {
            result = result * 31 + getParamType(i).hashCode();
        }
        return result;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public boolean isGroup(int group) {
        return this.group == group;
    }

    public int getGroup() {
        return this.group;
    }
}
