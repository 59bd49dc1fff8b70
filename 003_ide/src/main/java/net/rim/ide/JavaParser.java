/*
 * Builds a browse model of Java source by walking a token stream from the Tokenizer and recording
 * the package, imports, classes, fields, methods, constructors and locals. Parsing runs entirely
 * inside the constructor. parseClassBody and parseMethodBody recurse through brace-delimited
 * blocks. Each block pushes a scope so every recorded item gets an end line when its scope is
 * popped. Members are filed under a '$'-joined qualified class name kept on a class-name stack.
 * The getters sort those per-class lists once, on first request. parseGood is cleared whenever the
 * token stream does not fit the expected shapes.
 */
package net.rim.ide;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import net.rim.ide.core.ObjectCounter;
import net.rim.ide.core.Util;

class JavaParser implements JavaBrowseInfo, Tokens {
    /**
     * Shared by every parse method; each nextToken call advances the same stream, so the order of
     * calls across methods defines what each one sees.
     */
    private Tokenizer tokenizer;
    /**
     * Starts true in the constructor and is only ever set to false, so one mismatch anywhere marks
     * the whole parse as not good.
     */
    private boolean parseGood;
    /**
     * In quick mode an EOFException is thrown at the first package statement or class/interface
     * keyword. The constructor catches it, so only the leading part of the source is recorded.
     */
    private boolean quick;

    private File file;
    
    private String packageName = "";
    private Vector<String> imports = new Vector<>();
    private String packagePrefix = "";
    
    /**
     * Every class and interface found at any nesting depth, in source order; the index used by
     * getClass and getClassName refers to this list.
     */
    private Vector<BrowseClass> classes = new Vector<>();
    
    /**
     * Keyed by the qualified class name in currentClassName, e.g. "Outer$Inner"; the lists are
     * created lazily by fieldsFor, methodsFor and constructorsFor.
     */
    private Hashtable<String, Vector<BrowseField>> fieldsByClass = new Hashtable<>();
    private Hashtable<String, Vector<BrowseMethod>> methodsByClass = new Hashtable<>();
    private Hashtable<String, Vector<BrowseMethod>> constructorsByClass = new Hashtable<>();

    /**
     * Set once by sortResults and never reset; later additions are not expected because parsing
     * finishes inside the constructor.
     */
    private boolean sorted = false;

    /**
     * Stack of scopes with the innermost at index 0, since pushScope inserts at the front; each
     * scope lists the items whose end line is set when it is popped.
     */
    private Vector<Vector<BrowseItem>> scopes = new Vector<>();

    /**
     * Balances the ObjectCounter.add made in the constructor.
     */
    public void finalize() throws Throwable {
        ObjectCounter.remove(this);
        super.finalize();
    }

    /**
     * Line stamped onto each item as it is created; setLine is called at the name token just
     * before the corresponding add method runs.
     */
    private int currentLine;
    
    /**
     * Runs the whole parse. The top level is parsed with no enclosing class and with fields and
     * methods disallowed, so only package, import and type declarations are recorded there.
     */
    JavaParser(File filename, Reader reader, boolean quickMode) {
        ObjectCounter.add(this);

        // A null reader is rejected before any state is built.
        if (reader == null) {
            throw new IllegalArgumentException();
        }

        file = filename;
        tokenizer = new Tokenizer(new CleanupReader(reader));
        quick = quickMode;
        parseGood = true;

        // Quick mode's EOFException, like any other IOException from the tokenizer, ends parsing
        // here and leaves whatever was recorded so far.
        try {
            pushScope();
            parseClassBlock(null, false);
            // Pops every scope still open, including ones left open by an early return or
            // exception, so every recorded item receives an end line.
            while (popScope()) {
                continue;
            }
        } catch (IOException e) {
        }
    }

    /**
     * Delegates to the Reader constructor, reading the given lines through a StringVectorReader.
     */
    JavaParser(File filename, Vector lines, boolean quickMode) {
        this(filename, new StringVectorReader(lines), quickMode);
    }

    public boolean isParseGood() {
        return parseGood;
    }

    public boolean isFromDebugInfo() {
        return false;
    }

    public File getFile() {
        return file;
    }

    public String getPackage() {
        return packageName;
    }

    public int getClassCount() {
        return classes.size();
    }

    public String getPackageClassName(int i) {
        return packagePrefix + getClass(i).getShortName();
    }

    public String getClassName(int i) {
        return getClass(i).getShortName();
    }

    /**
     * True when the class's access bits (mask 3) are exactly 1, the value adjustModifiers forces
     * onto interface members.
     */
    public boolean isClassPublic(int i) {
        return (getClass(i).getModifiers() & 3) == 1;
    }

    public BrowseClass getClass(int i) {
        return (BrowseClass) classes.elementAt(i);
    }

    /**
     * Returns the live list held in the map, not a copy; an unknown class name gets a new empty
     * list inserted for it.
     */
    public Vector getMethods(String className) {
        sortResults();
        return methodsFor(className);
    }

    public Vector getConstructors(String className) {
        sortResults();
        return constructorsFor(className);
    }

    public Vector getFields(String className) {
        sortResults();
        return fieldsFor(className);
    }

    /**
     * Sorts each per-class list in place with one shared BrowseItem comparator. The sorted flag
     * makes later calls return immediately.
     */
    private void sortResults() {
        if (sorted) {
            return;
        }

        Enumeration e = constructorsByClass.elements();

        BrowseItem.a_2 comp = new BrowseItem.a_2();

        while (e.hasMoreElements()) {
            Util.vectorSort((Vector) e.nextElement(), comp);
        }

        e = fieldsByClass.elements();

        while (e.hasMoreElements()) {
            Util.vectorSort((Vector) e.nextElement(), comp);
        }

        e = methodsByClass.elements();

        while (e.hasMoreElements()) {
            Util.vectorSort((Vector) e.nextElement(), comp);
        }

        sorted = true;
    }

    private void setLine(int line) {
        currentLine = line;
    }

    /**
     * Names of the classes currently being parsed, outermost first; pushClass and popClass keep
     * currentClassName in step with it.
     */
    private Stack<String> classNameStack = new Stack<>();
    private String currentClassName = null;

    /**
     * Must be called before parsing a class body so that members are filed under that class's
     * qualified name, and popClass must follow afterwards.
     */
    private void pushClass(String name) {
        classNameStack.push(name);
        currentClassName = qualifiedName(null);
    }

    private void popClass() {
        classNameStack.pop();
        currentClassName = qualifiedName(null);
    }

    /**
     * Joins the stack entries with '$' and appends name if given. For example, the stack [Outer,
     * Inner] with name "X" gives "Outer$Inner$X". An empty stack with name "A" gives "A", and an
     * empty stack with a null name gives "".
     */
    private String qualifiedName(String name) {
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < classNameStack.size(); i++) {
            if (i != 0) {
                result.append('$');
            }

            result.append((String) classNameStack.elementAt(i));
        }

        if (name != null) {
            if (classNameStack.size() > 0) {
                result.append('$');
            }

            result.append(name);
        }

        return result.toString();
    }

    /**
     * Records a class under its qualified name and adds it to the innermost scope. The caller
     * pushes a fresh scope first, so the class's end line is set when that scope is popped after
     * its body.
     */
    private BrowseClass addClass(int modifiers, boolean iface, String name,
            String superClass, String extension) {
        BrowseClass bc = new BrowseClass(imports, modifiers, iface, false,
                packageName, qualifiedName(name), superClass, extension, file,
                currentLine, -1);

        classes.add(bc);
        addItem(bc);

        return bc;
    }

    /**
     * Creates and stores an empty list on first use, so callers can always add to the result.
     */
    private Vector fieldsFor(String className) {
        Vector result = (Vector) fieldsByClass.get(className);

        if (result == null) {
            result = new Vector();
            fieldsByClass.put(className, result);
        }

        return result;
    }

    /**
     * Adds to the innermost scope, so the item's end line becomes the tokenizer line at the moment
     * that scope is popped.
     */
    private void addItem(BrowseItem bf) {
        ((Vector) scopes.elementAt(0)).addElement(bf); // current scope
    }

    /**
     * Files the field both in the per-class map under currentClassName and, when a class is known,
     * on the BrowseClass itself.
     */
    private void addField(BrowseClass bc, int modifiers, String type,
            String name) {
        BrowseField bf = new BrowseField(bc, modifiers, type, name, file,
                currentLine);

        fieldsFor(currentClassName).add(bf);

        if (bc != null) {
            bc.addField(bf);
        }

        addItem(bf);
    }

    /**
     * New scopes go to the front, which makes index 0 the innermost scope for addItem and
     * popScope.
     */
    private void pushScope() {
        scopes.insertElementAt(new Vector(), 0);
    }

    /**
     * Returns false only when no scope is left, which lets the constructor's loop drain all
     * remaining scopes.
     */
    private boolean popScope() {
        if (scopes.size() == 0) {
            return false;
        }

        Vector oldLocals = (Vector) scopes.elementAt(0);

        scopes.removeElementAt(0);

        for (int i = 0; i < oldLocals.size(); i++) {
            BrowseItem f = (BrowseItem) oldLocals.elementAt(i);

            // Every item declared in the closing scope ends at the tokenizer's current line.
            f.setEndScope(tokenizer.getLine());
        }

        return true;
    }

    /**
     * Locals carry no class and zero modifiers; they are attached to the method and to the
     * innermost scope so their visibility ends with the enclosing block.
     */
    private void addLocal(BrowseMethod bm, String type, String name) {
        BrowseField bf = new BrowseField(null, 0 /* modifiers */, type, name,
                file, currentLine);

        bm.addLocal(bf);

        addItem(bf);
    }

    private Vector constructorsFor(String className) {
        Vector result = (Vector) constructorsByClass.get(className);

        if (result == null) {
            result = new Vector();
            constructorsByClass.put(className, result);
        }

        return result;
    }

    /**
     * Constructors are stored with 0x400 OR'ed into the given modifiers and a null type, in a list
     * separate from the methods.
     */
    private BrowseMethod addConstructor(BrowseClass bc, int modifiers,
            String name, String parms) {
        BrowseMethod bm = new BrowseMethod(bc, modifiers | 0x400, null,
                name, parms, file, currentLine);

        constructorsFor(currentClassName).add(bm);

        if (bc != null) {
            bc.addMethod(bm);
        }

        return bm;
    }

    private Vector methodsFor(String className) {
        Vector result = (Vector) methodsByClass.get(className);

        if (result == null) {
            result = new Vector();
            methodsByClass.put(className, result);
        }

        return result;
    }

    /**
     * Unlike addConstructor, this takes modifiers as given; callers pass them through
     * adjustModifiers first.
     */
    private BrowseMethod addMethod(BrowseClass bc, int modifiers, String type,
            String name, String parms) {
        BrowseMethod bm = new BrowseMethod(bc, modifiers, type, name, parms,
                file, currentLine);

        methodsFor(currentClassName).add(bm);

        if (bc != null) {
            bc.addMethod(bm);
        }

        return bm;
    }

    /**
     * Gives each brace block its own scope, so locals declared inside it end at the block's
     * closing token.
     */
    private void parseMethodBlock(BrowseMethod bm) throws IOException {
        pushScope();
        parseMethodBody(bm);
        popScope();
    }

    /**
     * Reads statements until token 7 closes the method or the input ends. It recognizes local
     * declarations as a name token followed, after any run of token-2 tokens, by a second name
     * token. Anything else is skipped up to token 3, with nested groups skipped or parsed as
     * blocks.
     */
    private void parseMethodBody(BrowseMethod bm) throws IOException {
        int tok = tokenizer.nextToken();

        while (true) {
            switch (tok) {
            case -1:
                parseGood = false; // unexpected end-of-file
                return;

            // The first name token starts the declared type text; it is only a declaration if
            // another name token follows the type.
            case 0: {
                String name = tokenizer.toString();
                StringBuffer type = new StringBuffer();

                tokenizer.appendToken(type);

                // Consecutive token-2 tokens extend the type text.
                for (tok = tokenizer.nextToken(); tok == 2; tok = tokenizer
                        .nextToken()) {
                    tokenizer.appendToken(type);
                }

                if (tok == 0) {
                    setLine(tokenizer.getLine());

                    name = tokenizer.toString();

                    tok = tokenizer.nextToken();

                    // Unfold the variable definitions
                    int baseType = type.length();

                    while (true) {
                        boolean addTypes = true;

                        // Collects declarator suffix tokens into the type until token 10 or 3.
                        // Token 8 stops further appending, and brace and parenthesis groups are
                        // skipped whole so their inner tokens cannot end the declarator early.
                        while (tok != 10 && tok != 3) {
                            if (tok == -1) {
                                return;
                            }

                            if (tok == 7) {
                                return; // end of method
                            }

                            if (tok == 6) {
                                skipNested(6, 7);
                            }

                            if (tok == 4) {
                                skipNested(4, 5);
                            }

                            if (tok == 8) {
                                addTypes = false; // all done with the type
                                                  // names
                            }

                            if (addTypes) {
                                tokenizer.appendToken(type);
                            }

                            tok = tokenizer.nextToken();
                        }

                        // Each declarator in a list shares the base type. With base "int", a first
                        // declarator whose suffix tokens were appended is recorded with them;
                        // setLength(3) then trims back to "int" for the next one.
                        addLocal(bm, type.toString(), name);
                        type.setLength(baseType);

                        // Token 3 or 7 ends the declaration; the token after it is read before
                        // resuming the statement loop.
                        if (tok == 3 || tok == 7) {
                            tok = tokenizer.nextToken();
                            break;
                        }

                        // After token 10, skip ahead to the next name token, which names the next
                        // declarator; token 7 or end of input leaves the method.
                        do {
                            tok = tokenizer.nextToken();

                            if (tok == 7) {
                                return; // end of method
                            }

                            if (tok == -1) {
                                return;
                            }
                        } while (tok != 0);

                        setLine(tokenizer.getLine());
                        name = tokenizer.toString();
                        tok = tokenizer.nextToken();
                    }

                    continue;
                }

                break; // fall through to skip code
            }

            // A nested block is parsed recursively with its own scope, then parsing resumes after
            // it.
            case 6:
                parseMethodBlock(bm);
                tok = tokenizer.nextToken();
                continue;

            // Token 103 is dropped, so the token after it can begin a declaration.
            case 103:
                tok = tokenizer.nextToken();
                continue;

            case 7:
                return;
            }

            // Tricky parts missed, skip to a semicolon, plus maybe extra stuff
            while (true) {
                // Reached for statements that are not recognized declarations. Parenthesised
                // groups are skipped whole so tokens inside them are never taken as statement
                // ends.
                if (tok == 4) {
                    skipNested(4, 5);
                    tok = tokenizer.nextToken();
                    continue;
                }

                if (tok == -1) {
                    break; // loop
                }

                if (tok == 7) {
                    return; // out of method
                }

                // Token 3 ends the skipped statement; the outer loop resumes with the next token.
                if (tok == 3) {
                    tok = tokenizer.nextToken();
                    break;
                }

                // A block met while skipping is still parsed as a nested block, so declarations
                // inside it are recorded.
                if (tok == 6) {
                    parseMethodBlock(bm);
                    tok = tokenizer.nextToken();
                    break;
                }

                tok = tokenizer.nextToken();
            }
        }
    }

    /**
     * Wraps parseClassBody in its own scope so items added directly in the body end when it
     * closes.
     */
    private void parseClassBlock(BrowseClass bc, boolean allowFieldsAndMethods) throws IOException {
        pushScope();
        parseClassBody(bc, allowFieldsAndMethods);
        popScope();
    }

    /**
     * Requires a non-null class. For interfaces it replaces the access bits with 1 and also sets
     * 4; for example 2 becomes (2 & ~3) | 1 | 4 = 5. Class members keep their modifiers unchanged.
     */
    private int adjustModifiers(BrowseClass inClass, int modifiers) {
        // Interface members are always public

        if (!inClass.isInterface()) {
            return modifiers; // no change
        }

        modifiers = (modifiers & ~3) | 1 | 4;

        return modifiers;
    }

    /**
     * Accumulates modifier tokens until a declaration consumes them, then resets them to 0. Inside
     * a class body it records fields, methods, constructors, static initializers and nested types.
     * At the top level it records only package, imports and types.
     */
    private void parseClassBody(BrowseClass inClass, boolean allowFieldsAndMethods) throws IOException {
        int modifiers = 0;
        int tok = tokenizer.nextToken();

        while (true) {
            switch (tok) {
            case -1:
                if (allowFieldsAndMethods) {
                    parseGood = false; // unexpected end-of-file
                }

                return;

            case 0:
                // inClass is non-null whenever allowFieldsAndMethods is true, since only the class
                // case passes true, with the BrowseClass it just created.
                if (allowFieldsAndMethods) { // potential field/method
                    setLine(tokenizer.getLine());

                    String name = tokenizer.toString();
                    StringBuffer type = new StringBuffer();

                    tokenizer.appendToken(type);

                    int baseType;
                    boolean isConstructor = true;

                    // Reads the type text up to the next name token, token 4 or token 8;
                    // everything in between, such as token-2 tokens, becomes part of the type.
                    while (true) {
                        tok = tokenizer.nextToken();

                        if (tok == -1) {
                            return; // eof error
                        }

                        if (tok == 0 || tok == 4 || tok == 8) {
                            break;
                        }

                        tokenizer.appendToken(type);
                    }

                    // Token 8 right after the type is not a valid member start, so the statement
                    // is skipped through token 3 or 7 and parsing continues from there.
                    if (tok == 8) {
                        parseGood = false;

                        // Skip to the end of the statement
                        do {
                            tok = tokenizer.nextToken();

                            if (tok == -1) {
                                return;
                            }
                        } while (tok != 3 && tok != 7);

                        continue;
                    }

                    // A second name token makes this a method or field named by it. Token 4
                    // straight after the first name means a constructor named by that first name,
                    // with no type.
                    if (tok != 4) {
                        setLine(tokenizer.getLine());
                        isConstructor = false;
                        name = tokenizer.toString();

                        tok = tokenizer.nextToken();
                    } else {
                        type = null;
                    }

                    if (tok == 4) { // method arguments
                        // parms collects the text of every token up to the closing token 5,
                        // space-separated, and becomes the recorded parameter signature string.
                        String parms = tokenizer.toString();

                        // Get argument names and types
                        Vector<BrowseField> vParms = new Vector<BrowseField>();

                        while (true) {
                            tok = tokenizer.nextToken();

                            // The token text is appended before the checks below, so the closing
                            // token 5 also ends up in parms.
                            parms = parms + " " + tokenizer.toString();

                            if (tok == -1) {
                                return;
                            }

                            if (tok == 7) {
                                return;
                            }

                            if (tok == 5) {
                                break; // all done
                            }

                            // Token 103 and the token after it are both kept in parms, and that
                            // next token is then examined as a possible parameter type.
                            if (tok == 103) {
                                tok = tokenizer.nextToken();
                                parms = parms + " "
                                        + tokenizer.toString();
                            }

                            if (tok != 0) {
                                continue;
                            }

                            // Each parameter follows the same shape as a local: a name token for
                            // the type, optional token-2 extensions, then a name token for the
                            // parameter.
                            String parmName = tokenizer.toString();
                            StringBuffer parmType = new StringBuffer();

                            tokenizer.appendToken(parmType);

                            // Token-2 tokens are appended to parms with no leading space, keeping
                            // extended type text joined.
                            for (tok = tokenizer.nextToken(); tok == 2; tok = tokenizer
                                    .nextToken()) {
                                parms = parms + tokenizer.toString();
                                tokenizer.appendToken(parmType);
                            }

                            parms = parms + " " + tokenizer.toString();

                            if (tok != 0) {
                                continue;
                            }

                            setLine(tokenizer.getLine());
                            parmName = tokenizer.toString();
                            tok = tokenizer.nextToken();
                            parms = parms + " " + tokenizer.toString();

                            // Suffix tokens after the parameter name, up to token 10 or 5, are
                            // folded into the parameter's type.
                            while (tok != 10 && tok != 5) {
                                if (tok == -1) {
                                    return;
                                }

                                if (tok == 7) {
                                    return;
                                }

                                tokenizer.appendToken(parmType);
                                tok = tokenizer.nextToken();

                                parms = parms + " "
                                        + tokenizer.toString();
                            }

                            // Parameters are built before the method exists and are stored with
                            // modifier 2048; they are attached as locals once the BrowseMethod is
                            // created.
                            BrowseField bf = new BrowseField(inClass,
                                    2048, parmType.toString(), parmName,
                                    file, currentLine);

                            vParms.addElement(bf);

                            if (tok == 10) {
                                continue;
                            }

                            break;
                        }

                        // The outer scope holds the method item so its end line is set after the
                        // body; the inner scope holds the parameters.
                        pushScope();

                        BrowseMethod bm;

                        if (isConstructor) {
                            bm = addConstructor(inClass, modifiers, name, parms);
                        } else {
                            bm = addMethod(inClass,
                                    adjustModifiers(inClass, modifiers),
                                    type.toString(), name, parms);
                        }

                        addItem(bm);

                        // Parameters go into the inner scope, so they end when the body is closed,
                        // alongside the method.
                        pushScope();

                        for (int i = 0; i < vParms.size(); i++) {
                            BrowseField bf = (BrowseField) vParms.elementAt(i);

                            bm.addLocal(bf);
                            addItem(bf);
                        }

                        // Token 3 means a member with no body, as in an interface; token 6 starts
                        // a body that is parsed as a method block.
                        do {
                            tok = tokenizer.nextToken();

                            if (tok == -1) {
                                return;
                            }

                            // Support interfaces here, no body
                        } while (tok != 3 && tok != 6);

                        // Both scopes are popped in the same order whether a body was found or
                        // not, which keeps the scope stack balanced.
                        if (tok == 6) {
                            parseMethodBlock(bm);
                        }

                        popScope();
                        popScope();
                    } else {
                        // Fields
                        baseType = type.length();
                        // Field declarators are unfolded the same way as locals: each one gets the
                        // base type plus its own suffix tokens, and brace and parenthesis groups
                        // in initializers are skipped whole.
                        for (;;) {
                            boolean addTypes = true;
                            while (tok != 10 && tok != 3) {
                                if (tok == -1) {
                                    return;
                                }

                                if (tok == 6) {
                                    skipNested(6, 7);
                                }

                                if (tok == 4) {
                                    skipNested(4, 5);
                                }

                                if (tok == 8) {
                                    addTypes = false; // all done with the type
                                                      // names
                                }

                                if (addTypes) {
                                    tokenizer.appendToken(type);
                                }

                                tok = tokenizer.nextToken();
                            }

                            // Interface fields also pass through adjustModifiers, so they receive
                            // the same forced bits as interface methods.
                            addField(inClass, adjustModifiers(inClass, modifiers),
                                    type.toString(), name);

                            type.setLength(baseType);

                            if (tok == 3) {
                                break;
                            }

                            // After token 10, every token up to the next name token is discarded;
                            // that name starts the next declarator.
                            while (true) {
                                tok = tokenizer.nextToken();

                                if (tok == -1) {
                                    return;
                                }

                                if (tok == 0) {
                                    break;
                                }
                            }

                            setLine(tokenizer.getLine());
                            name = tokenizer.toString();
                            tok = tokenizer.nextToken();
                        }
                    }

                    // Modifiers apply only to the member just finished and are cleared before the
                    // next one.
                    modifiers = 0;
                    tok = tokenizer.nextToken();

                    continue;
                }

                break;

            case 6:
                if (allowFieldsAndMethods) {
                    // A block preceded by exactly modifier 4, the static initializer case, is
                    // skipped and recorded as a pseudo-constructor named "static" with null
                    // parameters, stamped at the line of its opening token.
                    if (modifiers == 4) { // static initializer
                        setLine(tokenizer.getLine());
                        skipNested(6, 7);
                        pushScope();
                        addConstructor(inClass, modifiers, "static",
                                null);
                        popScope();
                    } else {
                        skipNested(6, 7);
                    }
                } else {
                    skipNested(6, 7);
                    skipNested(6, 7);
                    parseGood = false;
                }

                modifiers = 0;
                tok = tokenizer.nextToken();

                continue;

            // Token 7 closes the class body when members are allowed. At the top level it is a
            // stray closer: it marks the parse bad and is skipped.
            case 7:
                if (allowFieldsAndMethods) {
                    return;
                }

                parseGood = false;
                tok = tokenizer.nextToken();

                continue;

            // Token 116 starts a class and 117 an interface. A name token must follow, otherwise
            // the header is ignored and parsing continues from the token after the keyword.
            case 116:
            case 117:
                if (quick) {
                    throw new EOFException();
                }

                setLine(tokenizer.getLine());

                boolean isClass = tok == 116;

                tok = tokenizer.nextToken();

                if (tok == 0) {
                    String name = tokenizer.toString();
                    StringBuffer supers = new StringBuffer();
                    String superClass = null;
                    Vector<String> implemented = new Vector<String>();

                    // Reads the header up to token 6 or end of input. Every header token is
                    // appended to supers, and that text is stored as the class's extension string.
                    while (true) {
                        tok = tokenizer.nextToken();

                        // For an interface, token 112 starts a list of names separated by token
                        // 10. Each name is recorded as an implemented interface, and the list ends
                        // at the first token that is neither a name nor 10.
                        if (!isClass) {
                            if (tok != 112) {
                                // no-op
                            } else {
                                while (true) {
                                    tokenizer.appendToken(supers);
                                    tok = tokenizer.nextToken();

                                    if (tok == 10) {
                                        continue;
                                    } else {

                                        if (tok != 0) {
                                            break;
                                        }

                                        implemented.addElement(tokenizer
                                                .toString());
                                    }
                                }
                            }
                        }

                        if (tok == -1) {
                            return;
                        }

                        if (tok == 6) {
                            break;
                        }

                        // Get the superclass, if any, without any extra stuff on
                        // it
                        if (tok == 112) {
                            // For a class, the name token right after 112 is taken as the
                            // superclass; later header tokens are kept only in the supers text.
                            tokenizer.appendToken(supers);
                            tok = tokenizer.nextToken();

                            if (tok == -1) {
                                return;
                            }

                            if (tok == 6) {
                                break;
                            }

                            if (tok == 0) {
                                superClass = tokenizer.toString();
                            }
                        }

                        tokenizer.appendToken(supers);
                    }

                    // The class is added inside a fresh scope so its end line is set after its
                    // body, once that scope is popped.
                    pushScope();

                    BrowseClass bc = addClass(modifiers, !isClass, name, superClass,
                            supers.toString());

                    for (int i = 0; i < implemented.size(); i++) {
                        bc.addInterface((String) implemented.elementAt(i));
                    }

                    // The header may end at end of input without a body; the body is parsed only
                    // when token 6 was reached, with the class pushed so members get qualified
                    // names.
                    if (tok == 6) {
                        pushClass(name);
                        parseClassBlock(bc, true);
                        popClass();
                    }

                    popScope();

                    modifiers = 0;
                    tok = tokenizer.nextToken();
                }

                continue;

            // The token after the import keyword is recorded as the import text. One following
            // token-2 token is also consumed, and parsing resumes with the token after that.
            case 115:
                tok = tokenizer.nextToken();

                String str = tokenizer.toString();

                tok = tokenizer.nextToken();

                if (tok == 2) {
                    tok = tokenizer.nextToken();
                }

                imports.addElement(str);

                continue;

            // Only the first package statement is accepted, and it must be a name followed by
            // token 3; a second package statement marks the parse bad.
            case 118:
                tok = tokenizer.nextToken();

                if (packageName.length() == 0) {
                    packageName = tokenizer.toString();
                    packagePrefix = packageName + ".";
                } else {
                    parseGood = false;
                }

                if (tok != 0) {
                    parseGood = false;
                } else {
                    tok = tokenizer.nextToken();

                    if (tok != 3) {
                        parseGood = false;
                    }
                }

                // parseGood is the overall flag here, so if the parse is already marked bad for
                // any reason the package name and prefix are cleared.
                if (!parseGood) {
                    packageName = "";
                    packagePrefix = "";
                }

                // Quick mode stops right after the package statement.
                if (quick) {
                    throw new EOFException();
                }

                continue;
            }

            // Access modifiers (mask 3) may appear only once; a second one marks the parse bad and
            // is not merged in. Other modifiers repeated also mark the parse bad but are still
            // OR'ed in.
            if (Tokenizer.isModifier(tok)) {
                int modifier = tokenizer.toModifier(tok);

                if ((modifier & 3) != 0) {
                    if ((modifiers & 3) != 0) {
                        parseGood = false; // e.g. "public public"
                    } else {
                        modifiers |= modifier;
                    }
                } else {
                    // Warn for repeated modifiers
                    if ((modifiers & modifier) != 0) {
                        parseGood = false;
                    }

                    modifiers |= modifier;
                }
            } else if (Tokenizer.isMethodOnly(tok)) {
                // A token that is only valid inside methods marks the parse bad, and the next
                // brace group is skipped.
                skipNested(6, 7);
                modifiers = 0;

                parseGood = false;
            } else {
                // Any other token breaks the modifier run, so modifiers reach only a declaration
                // that follows them directly.
                modifiers = 0;
            }

            tok = tokenizer.nextToken();
        }
    }

    /**
     * Expects the opening token to be already consumed, so depth starts at 1, and stops after the
     * matching closer. For example, with start 6 and end 7, the tokens 6, 7, 7 move the depth 2,
     * 1, 0. It returns the consumed text, including the closer. End of input marks the parse bad
     * and returns the partial text.
     */
    private String skipNested(int start, int end) throws IOException {
        int tok;
        int numthings = 1;
        StringBuffer result = new StringBuffer();

        while (true) {
            tok = tokenizer.nextToken();

            if (tok == -1) {
                parseGood = false;
                break; // eof error
            } else {
                tokenizer.appendToken(result);
            }

            if (tok == start) {
                numthings++;
            } else if (tok == end) {
                numthings--;

                if (numthings == 0) {
                    break;
                }
            }
        }

        return result.toString();
    }
}
