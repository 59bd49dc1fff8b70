package net.rim.ide;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 *  This class does the actual parsing of Java code.
 **/

class JavaParser implements JavaBrowseInfo, Tokens {
	
  /*
   *  Data members
   */
  
  // the tokenizer we are using
  private Tokenizer tokenizer;

  // indicates whether we got syntax error
  private boolean parseGood;

  // if true, stop parsing at the package declaration or the first class
  private boolean quickMode;

  // the file we are parsing
  private File file;

  // the currently active package name
  private String packageName = "";

  // the list of imports on this file
  private Vector imports = new Vector();

  // computed based on packageName
  private String packagePrefix = "";

  // vector of BrowseClass, all classes in the file
  private Vector classes = new Vector();

  // map classname to fields
  private Hashtable fieldsByClass = new Hashtable();

  // map classname to methods
  private Hashtable methodsByClass = new Hashtable();

  // map classname to constructors
  private Hashtable constructorsByClass = new Hashtable();

  // true when contained items sorted, etc.
  private boolean loaded = false;

  // stack of variables as they go in & out of scope
  private Vector scopes = new Vector();

  // counts live parser instances
  private static ObjectCounter instanceCounter = new ObjectCounter("JavaParser");

  public void finalize() throws Throwable {
    instanceCounter.add(-1);
    super.finalize();
  }

  /** Create a new parser, given the io reader and file name it'll use in output */
  JavaParser(File f, Reader r, boolean quick) {
    instanceCounter.add(1);
    if (r == null) throw new IllegalArgumentException();
    file = f;  // for attaching info to the file later
    tokenizer = new Tokenizer(new CleanupReader(r));
    quickMode = quick;
    parseGood = true;
    // Quick mode ends parsing by throwing EOFException, which lands in this catch; everything
    // collected up to that point is kept, and parseGood is left as it was.
    try {
      pushScope();
      // Top-level parse: bc is null and fields and methods are not accepted, so EOF here is not
      // treated as a syntax error.
      parseClassBody(null, false);
      // popScope returns false only once the scope stack is empty, so this loop closes the
      // outermost scope pushed above and any scopes left open when parsing stopped early, stamping
      // each remaining item with the current line as its end line.
      while (popScope()) {  // cleanup scopes
        // empty
      }
    } catch (IOException e) {
    }
  }

  JavaParser(File f, Vector buffer, boolean quick) {
    this(f, new StringVectorReader(buffer), quick);
  }

  /** Returns true if this parser was able to parse the file without syntax errors */
  public boolean isParseGood() {
    return parseGood;
  }

  public boolean isFromDebugInfo() {
    return false;
  }

  /** Returns the file this source came from */
  public File getFile() {
    return file;
  }

  /** Returns the package this came from */
  public String getPackage() {
    return packageName;
  }

  /** Returns the number of classes declared in this source file */
  public int getClassCount() {
    return classes.size();
  }

  /** Returns the fully-qualified name of the given class in this source file */
  public String getPackageClassName(int classNum) {
    // packagePrefix is empty until a package declaration is seen, so classes in the default
    // package come back without a leading dot.
    return packagePrefix + getClass(classNum).getName();
  }

  /** Returns the name of the given class in this source file, without its package */
  public String getClassName(int classNum) {
    return getClass(classNum).getName();
  }

  /** Returns true if the given class is the public accessable one */
  public boolean isClassPublic(int classNum) {
    // Only the low two modifier bits are compared; the class counts as public when they hold
    // exactly 1, and a value of 2 or 3 does not count.
    return (getClass(classNum).getModifiers() & 3) == 1;
  }

  public BrowseClass getClass(int classNum) {
    return (BrowseClass) classes.elementAt(classNum);
  }

  public int getFieldCount(String clazz) {
    return fieldsOf(clazz).size();
  }

  public int getConstructorCount(String clazz) {
    return constructorsOf(clazz).size();
  }

  public int getMethodCount(String clazz) {
    return methodsOf(clazz).size();
  }

  public BrowseField getField(String clazz, int i) {
    // The count getters do not call ensureLoaded, but element access does, so an index read before
    // the first get call still refers to the sorted order.
    ensureLoaded();
    return (BrowseField) fieldsOf(clazz).elementAt(i);
  }

  public BrowseMethod getConstructor(String clazz, int i) {
    ensureLoaded();
    return (BrowseMethod) constructorsOf(clazz).elementAt(i);
  }
  public BrowseMethod getMethod(String clazz, int i) {
    ensureLoaded();
    return (BrowseMethod) methodsOf(clazz).elementAt(i);
  }

  /********************************************/
  // private methods...
  /********************************************/

  /** Sort the methods, etc. */
  private void ensureLoaded() {
    // Sorting happens once, on the first indexed access; anything added after that would not be
    // re-sorted.
    if (loaded) return;
    Enumeration e;
    e = constructorsByClass.elements();
    while (e.hasMoreElements()) Util.sortVector((Vector) e.nextElement());
    e = fieldsByClass.elements();
    while (e.hasMoreElements()) Util.sortVector((Vector) e.nextElement());
    e = methodsByClass.elements();
    while (e.hasMoreElements()) Util.sortVector((Vector) e.nextElement());
    loaded = true;
  }

  /********************************************/
  // line number handling
  /********************************************/

  private int line;

  private void setLine(int line) {
    this.line = line;
  }

  /********************************************/
  // class-naming handling...
  /********************************************/

  private Stack nameStack = new Stack();  // push each class name onto this
  private String currentName = null;

  private void pushClass(String name) {
    nameStack.push(name);
    // currentName is the '$'-joined chain of enclosing classes, and it is the key under which
    // fields, methods and constructors are filed.
    currentName = qualifiedName(null);
  }

  private void popClass() {
    nameStack.pop();
    currentName = qualifiedName(null);
  }

  /** Returns the fully-qualified name for the given class.
   * Provide the name of the singularly-qualified class name;
   * for example, if we're currently in class Foo$Bar, and you
   * provide the name "Baz", this method will return a string
   * that looks like "Foo$Bar$Baz".
   */
  private String qualifiedName(String name) {
    // For a stack of Foo, Bar with name Baz this builds "Foo$Bar$Baz"; with an empty stack and a
    // null name it returns "".
    StringBuffer result = new StringBuffer();
    for (int i=0; i<nameStack.size(); i++) {
      if (0 != i) result.append('$');
      result.append((String) nameStack.elementAt(i));
    }
    if (null != name) {
      if (nameStack.size() > 0) result.append('$');
      result.append(name);
    }
    return result.toString();
  }

  /********************************************/
  // BrowseClass management
  /********************************************/

  private BrowseClass addClass(int modifiers, boolean iface, String name, String superClass, String extension) {
    // The class is registered under its nested '$' name, qualified by the classes currently on
    // nameStack, which is why pushClass runs only after this call.
    BrowseClass bc = new BrowseClass(imports, modifiers, iface, false, packageName, qualifiedName(name),
                                     superClass, extension, file, line, -1);
    classes.add(bc);
    // addItem writes to the innermost scope, scopes[0], so pushScope must have been called at
    // least once before this.
    addItem(bc);  // add as local symbol
    return bc;
  }

  /********************************************/
  // BrowseField management
  /********************************************/

  private Vector fieldsOf(String clazz) {
    Vector result = (Vector) fieldsByClass.get(clazz);
    if (result == null) {
      result = new Vector();
      fieldsByClass.put(clazz, result);
    }
    return result;
  }

  /** Add a local item to the current scope */
  private void addItem(BrowseItem bf) {
    ((Vector)scopes.elementAt(0)).addElement(bf);
  }

  private void addField(BrowseClass bc, int modifiers, String type, String name) {
    BrowseField bf = new BrowseField(bc, modifiers, type, name, file, line);
    fieldsOf(currentName).add(bf);
    if (bc != null) bc.addField(bf);
    addItem(bf);  // also add it to our local symbol table
  }

  private void pushScope() {
    // Index 0 is always the innermost scope; the constructor pushes a scope before parsing starts,
    // so addItem always has a target.
    scopes.insertElementAt(new Vector(), 0);
  }

  private boolean popScope() {
    if (scopes.size()==0) return false;
    Vector oldLocals = (Vector)scopes.elementAt(0);
    scopes.removeElementAt(0);
    for (int i=0; i<oldLocals.size(); i++) {
      BrowseItem f = (BrowseItem)oldLocals.elementAt(i);
      // Each item's end line is set to the tokenizer line at the moment its scope closes, which
      // gives a rough extent for the variable.
      f.setLastLine(tokenizer.getLineNumber()); // so we see (kindof) how large this local variable scope was
    }
    return true;
  }

  /** Add a method parameter.  Like a local field, but added to
      the method object being declared, and to the parm list. */
  private void addParameter(BrowseMethod bm, String type, String name) {
    // Locals found inside method bodies are also recorded here as parameters of the enclosing
    // method, with no owning class and no modifiers.
    BrowseField bf = new BrowseField(null, 0, type, name, file, line);
    bm.addParameter(bf);
    addItem(bf);  // also add it to our local symbol table
  }

  /********************************************/
  // BrowseMethod management
  /********************************************/

  private Vector constructorsOf(String clazz) {
    Vector result = (Vector) constructorsByClass.get(clazz);
    if (result == null) {
      result = new Vector();
      constructorsByClass.put(clazz, result);
    }
    return result;
  }

  private BrowseMethod addConstructor(BrowseClass bc, int modifiers, String name, String parms) {
    // force this constructor to have the constructor modifier bit
    BrowseMethod bm = new BrowseMethod(bc, modifiers | 0x400, null, name, parms, file, line);
    constructorsOf(currentName).add(bm);
    if (bc != null) bc.addMethod(bm);
    return bm;
  }

  private Vector methodsOf(String clazz) {
    Vector result = (Vector) methodsByClass.get(clazz);
    if (result == null) {
      result = new Vector();
      methodsByClass.put(clazz, result);
    }
    return result;
  }

  private BrowseMethod addMethod(BrowseClass bc, int modifiers, String type, String name, String parms) {
    BrowseMethod bm = new BrowseMethod(bc, modifiers, type, name, parms, file, line);
    methodsOf(currentName).add(bm);
    if (bc != null) bc.addMethod(bm);
    return bm;
  }

  /********************************************/
  // tokenizer parsing
  /********************************************/

  private void parseMethod(BrowseMethod bm) throws IOException {
    pushScope();
    parseMethodBody(bm);
    popScope();
  }

  private void parseMethodBody(BrowseMethod bm) throws IOException {
    int tok;
    tok = tokenizer.nextToken();
    statements:
    while (true) {
      switch(tok) {
      // EOF inside a method body means a brace was never closed.
      case -1:
        parseGood = false;
        return;

      // Token 103 is skipped before the statement is examined, so a declaration that starts with
      // it is still read as a local declaration.
      case 103:
        tok = tokenizer.nextToken();
        continue;

      case 0:
        {
          String name = tokenizer.toString();
          StringBuffer type = new StringBuffer();
          tokenizer.appendTo(type);
          // Tokens of kind 2 are glued onto the type, so a dotted type such as a.b.C is built up
          // one token at a time.
          for (tok=tokenizer.nextToken(); tok == 2; tok=tokenizer.nextToken())
            tokenizer.appendTo(type);

          if (tok == 0) {  // this means we found a local variable declaration...
            setLine(tokenizer.getLineNumber());
            name = tokenizer.toString();
            tok=tokenizer.nextToken();
            // baseType is the length of the shared type text; each declarator may add array
            // suffixes after it, and the type is cut back to this length before the next name.
            int baseType = type.length();
            // declaring a scalar, or an array variable
            while (true) {
              boolean addTypes = true;
              while (true) {
                if (tok == -1) return;
                // Token 10 separates declarators and token 3 ends the statement; anything up to
                // here is part of the declarator, for example the [] in "int x[]".
                if (tok == 10 || tok == 3) break;
                // A closing brace here ends the whole method body, so the local that was being
                // read is dropped.
                if (tok == 7) return;
                if (tok == 6) readBalanced(6, 7);
                if (tok == 4) readBalanced(4, 5);
                // Once token 8, the initializer, has been seen, its tokens are no longer added to
                // the type text.
                if (tok == 8) addTypes = false;
                if (addTypes) tokenizer.appendTo(type);
                tok=tokenizer.nextToken();
              }
              // we've found a local
              addParameter(bm, type.toString(), name);
              type.setLength(baseType);
              // Token 7 never reaches this point, because the inner loop returns on it; in
              // practice only 3 continues straight on to the next statement.
              if (tok == 3 || tok == 7) {  // the normal case
                tok = tokenizer.nextToken();
                continue statements;
              }
              // Otherwise skip ahead to the next name declared in this statement
              do {
                tok=tokenizer.nextToken();
                if (tok == 7) return;
                if (tok == -1) return;
              } while (tok != 0);
              setLine(tokenizer.getLineNumber());
              name = tokenizer.toString();
              tok=tokenizer.nextToken();
            }
          }
          // else the most normal case, when you are just parsing through the method
          break;
        }

      case 7:
        return;

      case 6:
        // A nested block gets its own scope, so the end lines of its locals mark the end of that
        // block.
        parseMethod(bm);  // nested block
        tok = tokenizer.nextToken();
        continue;
      }
      // Otherwise, loop till the end of the statement.  There's no
      // good strategy for recovering from a missing
      // semicolon, but just trying to discard the bad code seems
      // like the best we can do!
      while (true) {
        // Parentheses are skipped as a unit, so a ';' or '{' inside them, for example in a for
        // header, does not end the statement.
        if (tok == 4) {
          readBalanced(4, 5);
          tok = tokenizer.nextToken();
          continue;
        }
        if (tok == -1) break;
        if (tok == 7) return;
        if (tok == 3) {
          tok = tokenizer.nextToken();
          break;
        }
        if (tok == 6) {
          parseMethod(bm); // nested block
          tok = tokenizer.nextToken();
          break;
        }
        tok=tokenizer.nextToken();
      }
    }
  }

  /** @param bc class we're parsing the body of */
  private void parseClassBody(BrowseClass bc, boolean allowFieldsAndMethods) throws IOException {
    pushScope();
    parseMembers(bc, allowFieldsAndMethods);
    popScope();
  }

  /** adjust modifiers for interface BrowseClass
   *  @param inClass   containing class for this field or method
   *  @param modifiers original modifiers
   *  @return          adjusted modifiers
   */
  private int adjustModifiers(BrowseClass inClass, int modifiers) {
    // Interface members are forced to public: the two access bits are cleared and 1 is set.
    if (!inClass.isInterface()) return modifiers;

    // Example: modifiers 2 becomes (2 & ~3) | 1 = 1.
    modifiers &= ~3;
    modifiers |= 1;
    return modifiers;
  }

  /*
   * parse the members of a class
   * @param inClass class which is being defined
   * @param allowFieldsAndMethods true: parse fields and methods.
   */
  private void parseMembers(BrowseClass inClass, boolean allowFieldsAndMethods) throws IOException {
    int modifiers = 0;
    int tok=tokenizer.nextToken();
    members:
    while (true) {
      BrowseMethod bm;  // BrowseMethod added below
      switch(tok) {
      case -1:
        // EOF is only an error inside a class body
        if (allowFieldsAndMethods) {
          parseGood = false;
        }
        return;

      case 116:
      case 117:
        {
          // In quick mode parsing stops at the first class or interface; the exception is caught
          // in the constructor.
          if (quickMode) throw new EOFException();
          setLine(tokenizer.getLineNumber());
          boolean isClass = tok == 116;
          tok=tokenizer.nextToken();
          if (tok == 0) {
            String name = tokenizer.toString();
            StringBuffer supers = new StringBuffer();
            String superClass = null;
            Vector< String > implemented = new Vector< String >(); // for interfaces
            while (true) {
              tok=tokenizer.nextToken();
              if (!isClass) {
                // Token 112 after an interface name begins its list of super-interfaces; names are
                // collected until a token that is neither a name nor a separator.
                if (tok == 112) {
                  while (true) {
                    tokenizer.appendTo(supers);
                    tok = tokenizer.nextToken();
                    if (tok == 10) continue;
                    if (tok != 0) break;
                    implemented.addElement(tokenizer.toString());
                  }
                }
              }
              // EOF in a class header returns without clearing parseGood.
              if (tok == -1) return;
              if (tok == 6) break;
              if (tok == 112) {
                tokenizer.appendTo(supers);
                tok=tokenizer.nextToken();
                if (tok == -1) return;
                if (tok == 6) break;
                // For a class, only the name directly after token 112 is kept as superClass; all
                // header tokens still go into the supers text.
                if (tok == 0) superClass = tokenizer.toString();
              }
              tokenizer.appendTo(supers);
            }
            // The class item is added to a new scope of its own, so its end line is stamped when
            // that scope is popped after the body.
            pushScope();
            BrowseClass bc = addClass(modifiers, !isClass, name, superClass, supers.toString());
            for (int i=0; i<implemented.size(); i++) bc.addInterfaceName((String)implemented.elementAt(i));
            // A header that ends at EOF does not reach here; the check guards against entering the
            // body unless '{' was actually seen.
            if (tok == 6) {
              pushClass(name);
              parseClassBody(bc, true);
              popClass();
            }
            popScope();
            modifiers = 0;
            // parseClassBody returns with the closing brace as the current token, and this moves
            // past it.
            tok=tokenizer.nextToken();  // get past close-curly...
          }
          continue;
        }

      case 6:
        // A brace preceded by exactly modifier value 4 is treated as a static initializer,
        // recorded as a constructor named "static" with null parameters.
        if (allowFieldsAndMethods && modifiers == 4) {
          setLine(tokenizer.getLineNumber());
          // The initializer body is skipped whole, so locals declared inside it are never
          // recorded.
          readBalanced(6, 7); /* Assume static code can't contain local symbols */
          pushScope(); // create, so that we can set modifiers.
          addConstructor(inClass, modifiers, "static" /*name*/, null /*parms*/);
          popScope();
        } else if (allowFieldsAndMethods) {
          readBalanced(6, 7); /* instance initializer */
        } else {
          // An unexpected block sets parseGood to false, and two balanced groups are skipped here.
          readBalanced(6, 7); /* UNLEGAL */
          readBalanced(6, 7); /* UNLEGAL */
          parseGood = false;
        }
        modifiers = 0;
        tok=tokenizer.nextToken();
        continue;

      case 7:
        // At top level, a stray '}' only marks the parse as bad and parsing continues.
        if (allowFieldsAndMethods) return; else parseGood = false;
        tok=tokenizer.nextToken();
        continue;

      case 118:
        tok=tokenizer.nextToken();
        // Only the first package declaration is accepted; a second one sets parseGood to false,
        // and in quick mode parsing stops right after the package declaration.
        if (packageName.length() == 0) {
          packageName = tokenizer.toString();
          // prepare package prefix
          packagePrefix = packageName + ".";
        } else parseGood = false;
        tok=tokenizer.nextToken();
        if (quickMode) throw new EOFException();
        continue;

      case 115:
        tok=tokenizer.nextToken();
        String str = tokenizer.toString();
        tok=tokenizer.nextToken();
        // A trailing token of kind 2, such as ".*", is skipped, but the stored import is only the
        // first token's text.
        if (tok == 2) tok=tokenizer.nextToken();
        imports.addElement(str);
        // The remaining tokens of the import are left to the main loop;
        // we don't worry about the semantics of anything in it.
        continue;

      default:
        break;

      case 0:
        if (allowFieldsAndMethods) {
          setLine(tokenizer.getLineNumber());
          String name = tokenizer.toString();
          StringBuffer type = new StringBuffer();
          tokenizer.appendTo(type);

          boolean isConstructor = true;
          while (true) {
            tok=tokenizer.nextToken();
            if (tok == -1) return;
            // The first name is provisionally the type. A second name makes it a method or field;
            // '(' right after the first name means a constructor.
            if (tok == 0 || tok == 4 || tok == 8) {
              if (tok == 8) {
                // skip to the end of the bad declaration
                parseGood = false;
                do {
                  tok = tokenizer.nextToken();
                  if (tok == -1) return;
                } while (tok != 3 && tok != 7);
                continue members;
              } else if (tok != 4) {
                setLine(tokenizer.getLineNumber());
                isConstructor = false;
                name = tokenizer.toString();
                tok=tokenizer.nextToken();
              } else {
                // type is null for constructors, so it must not be dereferenced on the constructor
                // path below.
                type = null; // indicate unknown return type
              }
              if (tok == 4) {
                StringBuffer parms = new StringBuffer().append(tokenizer.toString());
                Vector< BrowseField > vParms = new Vector< BrowseField >();
                while (true) {
                  tok = tokenizer.nextToken();
                  parms.append(" "+tokenizer.toString());
                  if (tok == -1) return;
                  if (tok == 7) return;
                  if (tok == 5) break;
                  if (tok == 103) {
                    tok = tokenizer.nextToken();
                    parms.append(" "+tokenizer.toString());
                  }
                  if (tok == 0) {
                    String parmName = tokenizer.toString();
                    StringBuffer parmType = new StringBuffer();
                    tokenizer.appendTo(parmType);
                    for (tok=tokenizer.nextToken(); tok == 2; tok=tokenizer.nextToken()) {
                      parms.append(tokenizer.toString());
                      tokenizer.appendTo(parmType);
                    }
                    parms.append(" "+tokenizer.toString());
                    if (tok == 0) {
                      setLine(tokenizer.getLineNumber());
                      // declaring a scalar, or an array variable
                      parmName = tokenizer.toString();
                      tok=tokenizer.nextToken();
                      parms.append(" "+tokenizer.toString());
                      int baseType = parmType.length();
                      boolean addTypes = true;
                      while (true) {
                        if (tok == -1) return;
                        if (tok == 10 || tok == 5) break;
                        if (tok == 7) return;
                        tokenizer.appendTo(parmType);
                        tok=tokenizer.nextToken();
                        parms.append(" "+tokenizer.toString());
                      }
                      // Modifier 2048 is passed for parameters collected from the signature; they
                      // are attached to the method only after it is created below.
                      vParms.addElement(new BrowseField(inClass, 2048, parmType.toString(), parmName, file, line));
                      if (tok == 5)
                        break;
                    }
                  }
                }
                // Two scopes are used: the outer one holds the method item, the inner one its
                // parameters and locals, and both are popped in reverse order.
                pushScope(); // parameter and local scope
                // create symbol
                if (isConstructor) bm = addConstructor(inClass, modifiers, name, parms.toString());
                else bm = addMethod(inClass, adjustModifiers(inClass, modifiers), type.toString(), name, parms.toString());
                addItem(bm);
                pushScope(); // locals scope
                for (int i=0; i<vParms.size(); i++) {
                  BrowseField bf = (BrowseField)vParms.elementAt(i);
                  bm.addParameter(bf);
                  addItem(bf);
                }
                // Tokens after ')' are skipped, for example a throws clause; a ';' means the
                // member has no body, as in an abstract method.
                do { tok=tokenizer.nextToken(); if (tok == -1) return; } while (tok != 3 && tok != 6);
                if (tok == 6) parseMethod(bm);
                //cleanup parms and local variables
                popScope();
                popScope();
              } else {
                // declaring a scalar, or an array variable
                int baseType = type.length();
                while (true) {
                  boolean addTypes = true;
                  while (true) {
                    if (tok == -1) return;
                    if (tok == 10 || tok == 3) break;
                    if (tok == 6) readBalanced(6, 7);
                    if (tok == 4) readBalanced(4, 5);
                    if (tok == 8) addTypes = false;
                    if (addTypes) tokenizer.appendTo(type);
                    tok=tokenizer.nextToken();
                  }
                  addField(inClass, adjustModifiers(inClass, modifiers), type.toString(), name);
                  type.setLength(baseType);
                  if (tok == 3) break;
                  // After a ',' tokens are skipped to the next name, so any initializer remainder
                  // is ignored.
                  do { tok=tokenizer.nextToken(); if (tok == -1) return; } while (tok != 0);
                  setLine(tokenizer.getLineNumber());
                  name = tokenizer.toString();
                  tok=tokenizer.nextToken();
                }
              }
              modifiers = 0;
              // This consumes the ';' or '}' that ended the member.
              tok=tokenizer.nextToken();
              continue members;
            } else {
              tokenizer.appendTo(type);
              continue;
            }
          }
        }
        break;
      }

      // collect modifier keywords; anything else resets them
      if (Tokenizer.isDeclarationKeyword(tok)) {
        int modifier = tokenizer.toModifierBit(tok);
        // Access bits share the low two bits: a second access modifier is an error, and a repeated
        // non-access modifier is also flagged.
        if ((modifier & 3) != 0) {
          if ((modifiers & 3) != 0) parseGood = false;
          else modifiers |= modifier;
        } else {
          if ((modifiers & modifier) != 0) parseGood = false;
          modifiers |= modifier;
        }
      } else if (Tokenizer.isControlKeyword(tok)) {
        readBalanced(6, 7); /* UNLEGAL */
        modifiers = 0;
        parseGood = false;
      } else {
        // Any other token clears the pending modifiers so they do not carry over to the next
        // member.
        modifiers = 0;
      }
      tok=tokenizer.nextToken();
    }
  }

  /**
   * Read in a balanced pair of subitems, until level returns to zero.
   * @param start the token that increments level
   * @param end the token that decrements level
   */
  private String readBalanced(int start, int end) throws IOException {
    int level, tok;
    level = 1;
    StringBuffer result = new StringBuffer();
    while (true) {
      // Nesting is counted from 1, since the opening token has already been read. EOF returns what
      // was gathered so far and marks the parse as bad.
      tok = tokenizer.nextToken();
      if (tok == -1) {
        parseGood = false;
        return result.toString();
      }
      tokenizer.appendTo(result);
      if (tok == start) level++;
      else if (tok == end)
        if (--level == 0)
          return result.toString();
    }
  }
}
