/*
 * Builds a regular expression object. It pushes the global, reads RegExp, pushes the pattern and
 * flags as string-table entries, and calls the constructor with a count of 2.
 */
package net.rim.codegen.nodes;

class RegExpLiteral extends ExprNode {

  RegExpLiteral(String value, String flags) {
    this.flags = flags;
    this.pattern = value;
  }

  void emit(FunctionNode function) throws ParserException {
    // Equivalent of: new RegExp(pattern, flags)
    function.emitOp(Executable.PUSHGLOBAL);
    function.emitOp(Executable.GETNAME, function.nameIndex("RegExp"));
    
    // Pattern goes before flags, matching the constructor's argument order and the count of 2
    // below.
    function.emitOp(Executable.PUSHSTRING,
                    function.stringIndex(pattern));
    function.emitOp(Executable.PUSHSTRING,
                    function.stringIndex(flags));
    function.emitOp(Executable.CALL_CONSTRUCTOR, 2);
  }

  protected String flags;
  protected String pattern;
}
