/*
 * Parses a token stream in one recursive-descent pass and emits code for each statement into the
 * FunctionNode held in currentFunction. Statement methods consume tokens and emit code as they go,
 * placing JumpLabel targets for branches. The expression methods, one per precedence level from
 * comma down to primary, build ExprNode trees that the caller later emits, prepares or branches
 * on; a function expression is the exception and is emitted into its own FunctionNode at once.
 * parseFunction swaps currentFunction for a nested FunctionNode and restores the parent
 * afterwards. Break, continue and return walk a linked stack of LabelScope objects to emit scope
 * pops and finally calls before jumping.
 */
package net.rim.codegen.nodes;

import java.util.Hashtable;

import net.rim.runtime.MessageLookup;

///////////////////////////////////////////////////////////////////////////////
//
// class Parser
//
// A simple recursive descent parser for ECMAScript source code.
///////////////////////////////////////////////////////////////////////////////
class Parser implements Grammar, Executable
{
    /**
     * Supplies the version, mode flags and global function, registers functions, and is passed to
     * every JumpLabel and FunctionNode created here.
     */
    private CompilerEnvironment context;
    /**
     * peek looks ahead without consuming and next consumes; getters such as getIdentifier describe
     * the token most recently consumed.
     */
    private TokenStream tokens;

    /**
     * Cleared only while parseFor reads its initializer, so parseRelational leaves token 13 in the
     * stream for the for statement to test; a finally block restores it even when parsing throws.
     */
    boolean allowIn = true;
    /**
     * Set from program mode in the constructor. When true, token 5 or a "namespace" identifier
     * starts a namespace declaration, token 135 starts an XML literal, and parseMemberExpr accepts
     * its extra suffix forms.
     */
    boolean xmlEnabled;
    /**
     * Function receiving emitted code; parseFunction replaces it for each nested function and
     * restores it from endFunction, so every emit call reaches the innermost function being
     * parsed.
     */
    FunctionNode currentFunction;
    /**
     * Set by a label definition just before it parses the labelled statement; parseStatement reads
     * and clears it at once, so parseCompound skips pushing a second scope for that one statement
     * only.
     */
    boolean labelPending;
    /**
     * Innermost open LabelScope, linked outward through getParent; null at the top of global code
     * and of each function body, because parseFunction saves and clears it around the body.
     */
    private LabelScope labelStack;
    /**
     * Maps each label name of a currently open scope to its LabelScope and is used only to reject
     * a name already in use; entries are removed on pop. parseFunction does not save or clear it,
     * so a label open outside a nested function still counts as in use inside it.
     */
    private Hashtable labelTable = new Hashtable();

    /**
     * Opcodes parseEquality uses for tokens 140 and 104. For version 120 the constructor sets them
     * to 17 and 18, the opcodes tokens 141 and 105 always use, so under that version each pair
     * builds the same comparison.
     */
    private byte relOpCode = 11;
    private byte inOpCode = 16;

    Parser(CompilerEnvironment ctx, TokenStream tstream) throws ParserException
    {
        context = ctx;
        tokens = tstream;

        if (context.getVersion() == 120)
        {
            relOpCode = 17;
            inOpCode = 18;
        }

        xmlEnabled = context.isProgramMode();
    }

    /**
     * Rescans through TokenStream.scan with the given flag; parsePrimary calls it only after
     * tokens 117 and 118, passing false and true respectively, to read the rest of a regular
     * expression literal.
     */
    private int nextToken(boolean haveEquals) throws ParserException
    {
        int tok;

        tok = tokens.scan(haveEquals);
        return tok;
    }

    /**
     * Consumes the next token only when it equals tok, so callers can test for optional syntax
     * without losing a token that differs.
     */
    private boolean matchToken(int tok) throws ParserException
    {
        if (tokens.peek() == tok)
        {
            tokens.next();
            return true;
        }
        return false;
    }

    /**
     * Entry point: wraps the whole input in a global FunctionNode named "[global code]", registers
     * it, and emits its body. In function mode the input is read as one function expression and
     * must begin with token 11; otherwise statements are read until token 0.
     */
    void parseScript() throws ParserException
    {
        currentFunction = new FunctionNode(context,null, "[global code]", false);
        NumberLiteralNode temp = newTempVar();

        // The temp slot is initialised, then opcode 111 and opcode 122 with that slot come before
        // any statement; after the body, opcode 46 with the same slot precedes emitReturn(true),
        // so global code returns through this slot.
        currentFunction.initTemp(temp.getValue());
        currentFunction.emitOp(111);
        currentFunction.emitOperand(122, temp.getValue());
        context.registerFunction(currentFunction);

        if(context.isFunctionMode())
        {
            parseFunction(true);
        }
        else
        {
            parseStatements(false);
        }
                            
        // The range ends one past the last position, as parseFunction records nested functions.
        currentFunction.setSourceRange(0, tokens.getPosition() + 1);
        currentFunction.emitOperand(46, temp.getValue());
        currentFunction.emitReturn(true);
    }


    /**
     * Consumes one token unconditionally and throws message 6, naming the expected and the actual
     * token, when it is not the wanted one.
     */
    private void expectToken(int token) throws ParserException
    {
        expectMatch(token, tokens.next());
    }

    // Return true if the current token is the end of a statement. This does
    // not consume the token.

    private boolean isEndOfStatement() throws ParserException
    {
        // A newline before the next token ends the statement unless that token is 120, which
        // consumeSemicolon then consumes. Tokens 130 and 0 also end it but stay in the stream, so
        // when 130 follows an expression it is left for the enclosing block.
        int tok = tokens.peek();

        if (tokens.hasNewlineBefore() && tok != 120)
            return true;

        if (tok == 130)
            return true;
        
        if (tok == 0)
            return true;

        return false;
    }

    /**
     * Token 120 is required only when isEndOfStatement finds no newline, 130 or end of input
     * ahead; otherwise nothing is consumed.
     */
    private void consumeSemicolon() throws ParserException
    {
        if (isEndOfStatement())
            return;
        expectToken(120);
    }

    /**
     * Used when the token has already been read, such as the one parseFunction reads after token
     * 11.
     */
    private void expectMatch(int want, int have) throws ParserException
    {
        if (want != have)
            throw new ParserException(MessageLookup.lookupMessage(6),
                          tokens.describeExpected(want),
                          tokens.describeToken(have));
    }

    // Parse statements until the end of input or (optionally) a closing
    // brace. Used to parse global code and function bodies.

    private void parseStatements(boolean stopOnBrace) throws ParserException
    {
        // Token 11 at this level is a declaration, parsed with isExpression false so its name is
        // bound in the enclosing function; the same token inside a nested block reaches
        // parseStatement, which treats it as a function expression.
        while (true)
        {
            switch (tokens.peek())
            {
            case 0:
                return;
            case 11:
                parseFunction(false);
                continue;
            // Without stopOnBrace, as in global code, 130 is not a stop token; it falls through to
            // parseStatement and the expression parser rejects it with message 26.
            case 130:
                if (stopOnBrace)
                    return;
                break;
            default:
                break;
            }
            parseStatement();
        }
    }

    /**
     * Emits opcode -117 with the current line and token index packed into one int.
     */
    private void emitPosition() throws ParserException
    {
        int tokenIndex = tokens.getTokenIndex();

        if (tokenIndex >= 65535)
            tokenIndex = 65535;

        int lineNumber = tokens.getLineNumber();

        if (lineNumber >= 65535)
            lineNumber = 65535;

        currentFunction.emitOperand(-117, (lineNumber << 16) + tokenIndex);
    }

    // Parse a function definition, from "function" to the closing "}".
    private FunctionNode parseFunction(boolean isExpression)
      throws ParserException
    {
        // Reads token 11, an optional name, the parameter list and the braced body, emits the body
        // into a new FunctionNode, and returns it once currentFunction is back on the parent.
        emitPosition();
        expectToken(11);

        // tokenStart is taken after token 11 is consumed, and the range later ends one past the
        // position after the closing 130.
        int tokenStart = tokens.getPosition();
        int tok = tokens.next();

        String id = null;

        // Token 203 carries a name; only a declaration binds it in the enclosing function, while
        // an expression's name goes only to the new FunctionNode.
        if (tok == 203)
        {
            id = tokens.getIdentifier();
            if (!isExpression)
                currentFunction.bindName(id);
            expectToken(111);
        }
        else if (isExpression)
        {
            // The unnamed form is allowed only for expressions, and the token already read must
            // then be the opening 111 of the parameter list.
            expectMatch(111, tok);
            id = null;
        }
        else
        {
            // A declaration must have a name, so anything but 203 fails here.
            expectMatch(203, tok);
        }

        FunctionNode newFunc = new FunctionNode(context, currentFunction,
                                                id, isExpression);

        // From here on emit calls go to the new function until endFunction restores the parent.
        if (isExpression)
            currentFunction = currentFunction.beginFunctionExpr(newFunc);
        else
            currentFunction = currentFunction.beginFunction(newFunc);

        // An immediate 112 means no parameters; otherwise identifiers separated by 115 are added
        // in order until 112, and any other separator fails in expectMatch. Example: 203 a, 115,
        // 203 b, 112 adds a then b.
        if (!matchToken(112))
        {
            do
            {
                expectToken(203);
                currentFunction.addParam(tokens.getIdentifier());
                if ((tok = tokens.next()) == 112)
                    break;
                expectMatch(115, tok);
            }
            while (true);
        }

        // Clearing the label stack keeps break, continue and return in the body from reaching
        // loops, labels or try scopes of the enclosing function; the saved stack is restored once
        // the closing 130 is read.
        LabelScope statementStack = labelStack;
        labelStack = null;

        expectToken(126);
        parseStatements(true);
        expectToken(130);
        labelStack = statementStack;

        // Record the source range of the function.

        currentFunction.setSourceRange(tokenStart, tokens.getPosition() + 1);

        // The body always ends with emitReturn(false), so running off its end returns without a
        // value.
        currentFunction.emitReturn(false);

        FunctionNode function = currentFunction;
        currentFunction = currentFunction.endFunction();
        return function;
    }

    // Parse a statement. This handles all statements, including blocks.

    private void parseStatement() throws ParserException
    {
        // Resets per-statement state in currentFunction, then dispatches on the next token without
        // consuming it; each parse method consumes its own leading token.
        currentFunction.resetStatement();

        // A label definition may already have pushed the label scope for
        // this statement; clear the flag for any nested statements.

        boolean statementAlreadyPushed = labelPending;
        // Taking and clearing the flag before dispatch means statements nested inside this one
        // push their own label scope.
        labelPending = false;

        int tok = tokens.peek();
        // Every statement, nested ones included, is preceded by a position record.
        emitPosition();

        switch (tok)
        {
        case 0:
            throw new ParserException(MessageLookup.lookupMessage(25));
        case 1:
            parseBreak();
            break;
        case 4:
            parseContinue();
            break;
        case 5:
            // Token 5 must be followed by an identifier whose text is "namespace", then 139 and an
            // expression; the NamespaceNode gets a null name. With XML off, token 5 falls through
            // to the expression statement path.
            if (xmlEnabled)
            {
                tokens.next();
                expectToken(203);
                if (!tokens.getStringValue().equals("namespace"))
                    throw new ParserException(MessageLookup.lookupMessage(6), "namespace", tokens.getStringValue());
                expectToken(139);
                ExprNode ns = new NamespaceNode(currentFunction, null , parseExpression());
                consumeSemicolon();
                ns.prepare(currentFunction);
                break;
            }
            // fall through
        default:
            // Expression statements and label definitions both start here; parseExprStatement
            // tells them apart.
            parseExprStatement();
            break;
        // parseVarDecls reads token 22 or 29 itself to decide whether the bindings are constant.
        case 22:
        case 29:
            parseConst(tok == 29);
            break;
        // These six tokens open statements that get a LabelScope, which parseCompound pushes
        // unless a label definition already did.
        case 7:
        case 10:
        case 17:
        case 20:
        case 24:
        case 25:
            parseCompound(statementAlreadyPushed);
            break;
        // Inside a block, token 11 is parsed as an expression; its NamedReference is evaluated and
        // the value discarded.
        case 11:
            {
                FunctionNode f = parseFunction(true);
                ExprNode expr = new NamedReference(f, true);
                consumeSemicolon();
                expr.emitDiscard(currentFunction);
            }
            break;
        case 12:
            parseIf();
            break;
        case 126:
            parseBlock();
            break;
        case 16:
            parseReturn();
            break;
        case 120:
            parseEmptyStatement();
            break;
        case 19:
            parseThrow();
            break;
        }
    }

    /**
     * Parses 126, then statements until 130; reaching end of input first fails in parseStatement
     * with message 25.
     */
    private void parseBlock() throws ParserException
    {
        expectToken(126);
        while (!matchToken(130))
        {
            parseStatement();
        }
    }

    /**
     * Prepares the combined bindings so their initializers are emitted, then requires the
     * statement end.
     */
    private void parseConst(boolean isConst) throws ParserException
    {
        parseVarDecls().prepare(currentFunction);
        consumeSemicolon();
    }

    /**
     * Reads token 29 or 22 and one or more bindings separated by 115; three bindings x, y, z
     * become SequenceNode(SequenceNode(x, y), z).
     */
    private ExprNode parseVarDecls() throws ParserException
    {
        boolean isConst = false;

        if (!matchToken(29))
        {
            expectToken(22);
        }
        else
        {
            isConst = true;
        }

        ExprNode node = parseVarBinding(isConst);

        while (matchToken(115))
        {
            node = new SequenceNode(node, parseVarBinding(isConst));
        }
        return node;
    }

    /**
     * Binds the name in currentFunction and starts from an IntLiteralNode of the returned slot;
     * without an initializer that slot node is the whole result.
     */
    private ExprNode parseVarBinding(boolean isConst) throws ParserException
    {
        expectToken(203);
        String name = tokens.getIdentifier();

        ExprNode node = new IntLiteralNode(currentFunction.bindName(name));

        // A constant is also declared through declareConst, and its initializer is wrapped in
        // AssignNode, whereas a var initializer uses ReferenceNode.
        if (isConst)
            currentFunction.declareConst(name);

        if (matchToken(139))
        {
            if (isConst)
                node = new AssignNode(node, parseAssignment());
            else
                node = new ReferenceNode(node, parseAssignment());
        }
        return node;
    }

    private void parseEmptyStatement() throws ParserException
    {
        expectToken(120);
    }

    /**
     * Emits the condition as a branch, the then statement at trueLabel and, when token 8 follows,
     * the else statement at falseLabel.
     */
    private void parseIf() throws ParserException
    {
        expectToken(12);
        expectToken(111);

        JumpLabel falseLabel = new JumpLabel(context);
        JumpLabel trueLabel = new JumpLabel(context);

        // The condition tree is built and emitted at once as a two-way branch; no value is kept
        // for the statement.
        parseExpression().emitBranch(currentFunction, trueLabel, falseLabel);

        currentFunction.placeLabel(trueLabel);
        expectToken(112);
        parseStatement();

        if (matchToken(8))
        {
            JumpLabel endLabel = new JumpLabel(context);
            // emitLabel to endLabel follows the then statement, so control from it passes over the
            // else statement.
            currentFunction.emitLabel(endLabel);

            currentFunction.placeLabel(falseLabel);
            parseStatement();

            currentFunction.placeLabel(endLabel);
        }
        else
        {
            // Without an else part, falseLabel lands just after the then statement.
            currentFunction.placeLabel(falseLabel);
        }
    }

    private void parseCompound(boolean statementAlreadyPushed)
      throws ParserException
    {
        // Pushes an unnamed LabelScope unless a label definition already pushed one for this
        // statement, then marks the scope with the statement's kind so break, continue and return
        // find the right labels and cleanup.
        if (!statementAlreadyPushed)
            pushLabelScope(null);

        switch (tokens.peek())
        {
        // The loop forms call enterLoop; the loop parsers then use both getContinueLabel and
        // getBreakLabel of this scope.
        case 7:
            labelStack.enterLoop();
            parseWhile();
            break;
        case 10:
            labelStack.enterLoop();
            parseFor();
            break;
        case 24:
            labelStack.enterLoop();
            parseDoWhile();
            break;
        // The switch form calls enterBlock, and parseSwitch uses only getBreakLabel.
        case 17:
            labelStack.enterBlock();
            parseSwitch();
            break;
        // enterScope is also what parseTry calls for a catch block.
        case 25:
            labelStack.enterScope();
            parseWith();
            break;
        // A try scope gets a fresh temp slot; parseTry reads getFinallyLabel and getStackBase from
        // this scope.
        case 20:
            labelStack.enterTry(newTempVar().getValue());
            parseTry();
            break;
        default:
            break;
        }

        // Only a scope pushed here is popped here; a labelled scope is popped by
        // parseExprStatement after it places the break label.
        if (!statementAlreadyPushed)
            popLabelScope();
    }

    /**
     * Expects 7, emits the body from topLabel, then reads 24 and a parenthesized condition at the
     * continue label: true jumps back to topLabel, false to the break label. The body is emitted
     * before the condition, so it executes at least once.
     */
    private void parseWhile() throws ParserException
    {
        expectToken(7);

        JumpLabel topLabel = new JumpLabel(context);
        currentFunction.placeLabel(topLabel);

        parseStatement();

        currentFunction.placeLabel(labelStack.getContinueLabel());

        expectToken(24);
        expectToken(111);

        // A continue inside the body lands just before this condition.
        parseExpression().emitBranch(currentFunction,
                         topLabel, labelStack.getBreakLabel());

        expectToken(112);
        // consumeSemicolon follows the closing 112, so a 120 is accepted here but not required
        // before a newline, 130 or end of input.
        consumeSemicolon();
        currentFunction.placeLabel(labelStack.getBreakLabel());
    }

    /**
     * Places the continue label, then expects 24 and a parenthesized condition that jumps to
     * trueLabel or to the break label; the following statement is the body, ending with a jump
     * back to the continue label to test again.
     */
    private void parseDoWhile() throws ParserException
    {
        currentFunction.placeLabel(labelStack.getContinueLabel());
        expectToken(24);
        expectToken(111);

        JumpLabel trueLabel = new JumpLabel(context);

        parseExpression().emitBranch(currentFunction,
                         trueLabel, labelStack.getBreakLabel());

        expectToken(112);
        currentFunction.placeLabel(trueLabel);

        parseStatement();

        // Both a continue in the body and the normal end of the body return to the test.
        currentFunction.emitLabel(labelStack.getContinueLabel());
        currentFunction.placeLabel(labelStack.getBreakLabel());
    }

    /**
     * Handles both for forms. The initializer is read with allowIn cleared; a following token 13
     * selects the enumeration form, otherwise the three-part form with 120 separators is read.
     */
    private void parseFor() throws ParserException
    {
        expectToken(10);
        expectToken(111);
        ExprNode init = null;

        try
        {
            // With allowIn false a 13 after the initializer stops parseRelational rather than
            // becoming an operator, leaving it for matchToken(13) below.
            allowIn = false;
            switch (tokens.peek())
            {
            case 22:
                init = parseVarDecls();
                break;
            // An empty initializer leaves init null, which the three-part form accepts and the
            // enumeration form rejects.
            case 120:
                // postpone
                break;
            default:
                init = parseExpression();
                break;
            }
        }
        finally
        {
            allowIn = true;
        }

        JumpLabel trueLabel = new JumpLabel(context);

        if (matchToken(13))
        {

            // The enumeration form needs an initializer as its target, otherwise message 9.
            if (init == null)
                throw new ParserException(MessageLookup.lookupMessage(9));

            // The enumerated expression is emitted, then op 29, and the result goes into a new
            // temp slot read on every pass.
            parseExpression().emit(currentFunction);
            expectToken(112);
            currentFunction.emitOp(29);

            // A temp holds the enumeration state.
            NumberLiteralNode temp = newTempVar();
            currentFunction.emitOperand(122, temp.getValue());

            // Continue target. Loop to test if more elements are available.
            currentFunction.placeLabel(labelStack.getContinueLabel());

            // Each pass starts at the continue label: UnaryOp 30 on the temp feeds emitJump, which
            // goes to trueLabel or to the break label.
            new UnaryOp(30, temp).emit(currentFunction);
            currentFunction.emitJump(trueLabel,
                         labelStack.getBreakLabel());

            currentFunction.placeLabel(trueLabel);

            // Get the next element and assign it to the loop variable.
            new UnaryOp(31, temp).emit(currentFunction);

            // The initializer tree itself is the target here, so a binding from parseVarDecls and
            // a plain expression are both accepted; message 16 is passed as the third argument.
            new ReferenceNode(init, null,
                      MessageLookup.lookupMessage(16))
                .prepare(currentFunction);

            parseStatement();
            // After the body, control returns to the continue label to test and fetch again.
            currentFunction.emitLabel(labelStack.getContinueLabel());
        }
        else
        {
            // The initializer tree was built earlier; prepare emits it now, once, before the loop.
            if (init != null)
                init.prepare(currentFunction);

            JumpLabel testLabel = new JumpLabel(context);
            expectToken(120);

            // testLabel marks where the condition is checked on every pass, including the first.
            currentFunction.placeLabel(testLabel);

            // An empty condition consumes the second 120 and emits no branch, so only a break,
            // return or throw leaves the loop.
            if (!matchToken(120))
            {
                parseExpression().emitBranch(currentFunction,
                                 trueLabel,
                                 labelStack.getBreakLabel());
                expectToken(120);
                currentFunction.placeLabel(trueLabel);
            }

            // The increment is parsed before the body, but its tree is emitted only after the
            // body, at the continue label.
            ExprNode increment = null;
            if (!matchToken(112))
            {
                increment = parseExpression();
                expectToken(112);
            }

            parseStatement();

            currentFunction.placeLabel(labelStack.getContinueLabel());

            if (increment != null)
                increment.prepare(currentFunction);

            // Example: with init i, condition c, increment u and body s, the order is i,
            // testLabel, branch on c to trueLabel or the break label, trueLabel, s, continue
            // label, u, jump to testLabel, break label.
            currentFunction.emitLabel(testLabel);
        }

        // Both forms end at the break label that break statements in the body target.
        currentFunction.placeLabel(labelStack.getBreakLabel());
    }

    /**
     * Reads an optional label name, then walks outward from the innermost LabelScope to the
     * target, emitting cleanup for each scope visited before the jump.
     */
    private void parseContinue() throws ParserException
    {
        expectToken(4);
        String labelName = null;

        int tok = tokens.peek();
        // After a newline the statement ends at token 4 and no label is read; otherwise a 120 is
        // consumed, an identifier is taken as the label, or the statement end is checked.
        if (!tokens.hasNewlineBefore())
        {
            switch (tok)
            {
            case 120:
                tokens.next();
                break;
            case 203:
                tokens.next();
                labelName = tokens.getIdentifier();
                consumeSemicolon();
                break;
            default:
                consumeSemicolon();
                break;
            }
        }

        // Running out of scopes means there is no enclosing target: message 13.
        LabelScope label = labelStack;
        while (true)
        {
            if (label == null)
            {
                throw new ParserException(MessageLookup.lookupMessage(13));
            }

            // Cleanup is emitted for every scope visited, the target included, before its continue
            // label is checked: op 94 where needsScopePop holds, op 93 plus a finally call where
            // needsFinallyExit holds.
            if (label.needsScopePop())
                currentFunction.emitOp(94);
            if (label.needsFinallyExit())
            {
                currentFunction.emitOp(93);
                currentFunction.emitFinallyCall(label.getFinallyLabel(), label.getStackBase());
            }

            // Without a label, the first scope that has a continue label is the target; scopes
            // lacking one are passed over.
            if (labelName == null)
            {
                if (label.getContinueLabel() != null)
                {
                    currentFunction.emitLabel(label.getContinueLabel());
                    return;
                }
            }
            else if (labelName.equals(label.getLabelName()))
            {
                // A named scope without a continue label is an error, message 12, rather than
                // being passed over.
                if (label.getContinueLabel() == null)
                    throw new ParserException(MessageLookup.lookupMessage(12), labelName);
                currentFunction.emitLabel(label.getContinueLabel());
                return;
            }

            label = label.getParent();
        }
    }

    /**
     * Same walk as parseContinue but targeting break labels, with message 14 when no scope
     * matches.
     */
    private void parseBreak() throws ParserException
    {
        expectToken(1);
        String labelName = null;

        int tok = tokens.peek();
        if (!tokens.hasNewlineBefore())
        {
            switch (tok)
            {
            case 120:
                tokens.next();
                break;
            case 203:
                tokens.next();
                labelName = tokens.getIdentifier();
                consumeSemicolon();
                break;
            default:
                consumeSemicolon();
                break;
            }
        }

        LabelScope label = labelStack;
        while (true)
        {
            if (label == null)
            {
                throw new ParserException(MessageLookup.lookupMessage(14));
            }

            if (label.needsScopePop())
                currentFunction.emitOp(94);

            if (label.needsFinallyExit())
            {
                currentFunction.emitOp(93);
                currentFunction.emitFinallyCall(label.getFinallyLabel(), label.getStackBase());
            }

            // A scope matches when it has a break label and either no name was given or its name
            // equals the label; scopes without a break label are skipped.
            if (label.getBreakLabel() != null
                && (labelName == null
                || labelName.equals(label.getLabelName())))
            {
                currentFunction.emitLabel(label.getBreakLabel());
                return;
            }

            label = label.getParent();
        }
    }

    private void parseReturn() throws ParserException
    {
        // Return is not allowed in global code.

        if (currentFunction == context.getGlobalFunction())
            throw new ParserException(MessageLookup.lookupMessage(11));

        // Emits a return from the current function, running the scope pops and finally calls of
        // every enclosing scope first.
        expectToken(16);

        int tok = tokens.peek();
        ExprNode expr = null;
        // needTemp is decided from this function's scopes only, because parseFunction cleared the
        // stack on entry.
        boolean needTemp = false;
        NumberLiteralNode temp = null;

        // Determine if we need a temporary variable to hold the return
        // expression. This is required whenever we need to pop a scope or
        // run a finally clause.

        for (LabelScope label = labelStack; label != null;
             label = label.getParent())
        {
            // One scope needing cleanup is enough to require the temp.
            if (label.needsFinallyExit() || label.needsScopePop())
            {
                needTemp = true;
                break;
            }
        }

        // A newline after token 16 means no value; a 120 is consumed and means no value; a 130 or
        // end of input also gives no value.
        if (!tokens.hasNewlineBefore())
        {
            if (tok == 120)
                tokens.next();
            else if (!isEndOfStatement())
            {
                expr = parseExpression();
                consumeSemicolon();
            }
        }

        // With cleanup pending, the value is emitted first and followed by opcode 122 on a fresh
        // temp, so the cleanup below runs after the expression but before the return.
        if (expr != null && needTemp)
        {
            temp = newTempVar();
            expr.emit(currentFunction);
            currentFunction.emitOperand(122, temp.getValue());
        }

        // Cleanup runs from innermost to outermost scope, the same order break and continue use.
        for (LabelScope label = labelStack; label != null;
             label = label.getParent())
        {
            if (label.needsScopePop())
                currentFunction.emitOp(94);
            if (label.needsFinallyExit())
            {
                currentFunction.emitOp(93);
                currentFunction.emitFinallyCall(label.getFinallyLabel(), label.getStackBase());
            }
        }

        // With a temp, opcode 46 on that slot precedes emitReturn(true); without cleanup the
        // expression is emitted directly before it.
        if (expr != null)
        {
            if (needTemp)
            {
                currentFunction.emitOperand(46, temp.getValue());
            }
            else
                expr.emit(currentFunction);
            currentFunction.emitReturn(true);
        }
        else
            currentFunction.emitReturn(false);
    }

    /**
     * Emits the thrown value unless a newline follows token 19, then emitExit.
     */
    private void parseThrow() throws ParserException
    {
        expectToken(19);
        // The peek makes hasNewlineBefore describe the token after 19.
        tokens.peek();

        if (!tokens.hasNewlineBefore())
        {
            parseExpression().emit(currentFunction);
            consumeSemicolon();
        }

        // emitExit is emitted whether or not an expression was read.
        currentFunction.emitExit();
    }

    /**
     * Emits the object expression and op 112, parses the body, and emits op 94 after it.
     */
    private void parseWith() throws ParserException
    {
        expectToken(25);
        expectToken(111);
        parseExpression().emit(currentFunction);
        currentFunction.emitOp(112);
        expectToken(112);

        // Each label is placed right after its own emitLabel, so each emitLabel and placeLabel
        // pair targets the next instruction; the first pair precedes emitPop and the body, the
        // second precedes emitNop.
        JumpLabel l = new JumpLabel(context);
        currentFunction.emitLabel(l);

        currentFunction.placeLabel(l);
        currentFunction.emitPop();
        parseStatement();

        currentFunction.emitOp(94);

        l = new JumpLabel(context);
        currentFunction.emitLabel(l);

        currentFunction.placeLabel(l);
        currentFunction.emitNop();
    }

    /**
     * The discriminant is stored once in a temp; each case becomes a test followed by its body,
     * chained through two labels that advance as clauses are read. Example: two cases with bodies
     * a and b and no default give jump T0; T0: compare, to S0 or T1; S0: a; jump S1; T1: compare,
     * to S1 or T2; S1: b; jump S2; T2; S2; break label.
     */
    private void parseSwitch() throws ParserException
    {
        JumpLabel nextTestLabel = new JumpLabel(context);
        JumpLabel nextStatementLabel = new JumpLabel(context);
        JumpLabel defaultLabel = null;

        expectToken(17);
        expectToken(111);
        parseExpression().emit(currentFunction);

        NumberLiteralNode temp = newTempVar();
        currentFunction.emitOperand(122, temp.getValue());

        expectToken(112);
        expectToken(126);

        // Control enters through this jump to nextTestLabel, which the first case clause or the
        // closing step places.
        currentFunction.emitLabel(nextTestLabel);
        loop:
        while (true)
        {
            switch (tokens.peek())
            {
            case 2:
                tokens.next();
                // The previous test's false branch lands here; a fresh nextTestLabel takes this
                // test's own false branch.
                currentFunction.placeLabel(nextTestLabel);
                nextTestLabel = new JumpLabel(context);
                new BinaryExpression(17,
                           temp, parseExpression())
                    .emitBranch(currentFunction,
                            nextStatementLabel,
                            nextTestLabel);
                expectToken(119);
                // This body starts where the previous body's closing jump also lands, giving
                // fall-through between clauses.
                currentFunction.placeLabel(nextStatementLabel);
                // Statements are read until 2, 130 or 5; the break below leaves only the inner
                // switch, so the while keeps reading. At a stop token a jump to a fresh
                // nextStatementLabel ends the body and the outer loop handles the token.
                while (true)
                {
                    switch (tokens.peek())
                    {
                    case 2:
                    case 130:
                    case 5:
                        nextStatementLabel = new JumpLabel(context);
                        currentFunction.emitLabel(nextStatementLabel);
                        continue loop;
                    default:
                        parseStatement();
                        break;
                    }
                }
            // A second default clause is rejected with message 18.
            case 5:
                tokens.next();
                if (defaultLabel != null)
                    throw new ParserException(MessageLookup.lookupMessage(18));
                expectToken(119);
                defaultLabel = new JumpLabel(context);
                // The default body takes defaultLabel and the pending nextStatementLabel, so both
                // fall-through from the previous body and the jump after the last failed test
                // reach it.
                currentFunction.placeLabel(defaultLabel);
                currentFunction.placeLabel(nextStatementLabel);
                while (true)
                {
                    switch (tokens.peek())
                    {
                    case 2:
                    case 130:
                    case 5:
                        nextStatementLabel = new JumpLabel(context);
                        currentFunction.emitLabel(nextStatementLabel);
                        continue loop;
                    default:
                        parseStatement();
                        break;
                    }
                }
            // Any other token ends the clauses, and 130 is then required.
            default:
                // The last test's false branch lands here and, when a default exists, jumps to it;
                // otherwise it goes on to the break label.
                currentFunction.placeLabel(nextTestLabel);
                if (defaultLabel != null)
                    currentFunction.emitLabel(defaultLabel);
                // The last body's closing jump lands here, just before the break label.
                currentFunction.placeLabel(nextStatementLabel);
                currentFunction.placeLabel(labelStack.getBreakLabel());
                expectToken(130);
                return;
            }
        }
    }

    /**
     * Emits the try block under a handler, then an optional catch block under its own handler, a
     * shared handler path that calls the finally code and exits, then the finally code itself. At
     * least one of catch or finally is required.
     */
    private void parseTry() throws ParserException
    {
        JumpLabel endLabel;
        JumpLabel catchLabel;
        JumpLabel tryLabel;
        int id;
        boolean noCatch = true;
        boolean noFinally = true;

        expectToken(20);

        endLabel = new JumpLabel(context);
        catchLabel = new JumpLabel(context);
        tryLabel = new JumpLabel(context);

        // pushTry pairs tryLabel with catchLabel, and the try block starts at tryLabel.
        currentFunction.pushTry(tryLabel, catchLabel);
        currentFunction.placeLabel(tryLabel);

        parseBlock();
        // On normal completion the try block emits op 93 and a call to the scope's finally label,
        // then jumps to endLabel.
        currentFunction.emitOp(93);
        currentFunction.emitFinallyCall(labelStack.getFinallyLabel(), labelStack.getStackBase());

        currentFunction.emitLabel(endLabel);

        // Catch clause, if any

        if (tokens.peek() == 3)
        {
            noCatch = false;

            expectToken(3);
            expectToken(111);
            expectToken(203);

            // The catch variable is resolved with localIndex rather than bound, and is later used
            // with opcode 114 after ops 107, 26 and 112.
            id = currentFunction.localIndex(tokens.getIdentifier());

            expectToken(112);
            currentFunction.emitPop();
            currentFunction.placeLabel(catchLabel);

            // The catch block gets its own handler.
            catchLabel = new JumpLabel(context);
            // Fresh labels give the catch block its own handler, so an exception inside it goes to
            // the code after it rather than back into the catch block.
            tryLabel = new JumpLabel(context);

            currentFunction.pushTry(tryLabel, catchLabel);
            currentFunction.placeLabel(tryLabel);
            currentFunction.emitOp(107);
            currentFunction.emitOp(26);
            currentFunction.emitOp(112);

            currentFunction.emitOperand(114, id);

            // The scope is marked with enterScope for the catch block and switched with
            // enterFinally after it.
            labelStack.enterScope();

            parseBlock();

            labelStack.enterFinally();
            // Normal end of the catch block: op 94, op 93, a finally call, then a jump to
            // endLabel.
            currentFunction.emitOp(94);
            currentFunction.emitOp(93);
            currentFunction.emitFinallyCall(labelStack.getFinallyLabel(), labelStack.getStackBase());

            currentFunction.emitLabel(endLabel);
            currentFunction.emitNop();
        }

        // catchLabel is the catch block's handler when a catch exists, otherwise the try block's;
        // either way it calls the finally code and then emitExit.
        currentFunction.placeLabel(catchLabel);

        currentFunction.emitFinallyCall(labelStack.getFinallyLabel(), labelStack.getStackBase());

        currentFunction.emitExit();

        // The finally code starts at the scope's finally label, the target of every
        // emitFinallyCall here and in break, continue and return.
        currentFunction.placeLabel(labelStack.getFinallyLabel());

        labelStack.leaveTry();

        // Finally clause

        if (tokens.peek() == 9)
        {
            noFinally = false;
            tokens.next();
            parseBlock();
        }

        // Message 3 rejects a try with neither clause; the check comes after the code for both
        // paths has been emitted.
        if (noCatch && noFinally)
            throw new ParserException(MessageLookup.lookupMessage(3));

        // emitFinally closes the finally code with the scope's stack base; endLabel follows it, so
        // normal completion jumps past the finally code after calling it.
        currentFunction.emitFinally(labelStack.getStackBase());
        currentFunction.placeLabel(endLabel);
    }

    /**
     * Chooses between a label definition, an XML namespace declaration and a plain expression
     * statement by reading ahead at most two identifiers.
     */
    private void parseExprStatement() throws ParserException
    {
        // Mark the start of a statement in case it's a label
        tokens.markStatementStart();

        // getIdentifier and getStringValue are read now because the following matches move the
        // stream.
        if (matchToken(203))
        {
            String statementLabel = tokens.getIdentifier();
            String id = tokens.getStringValue();

            if (matchToken(119))
            {
                // It's a label definition. Bind label and recursively
                // call statement parser to attach label to following
                // statement.

                pushLabelScope(statementLabel);

                // enterBlock gives the scope the break label read below; if the statement is
                // compound, parseCompound sees labelPending and adds its own kind to this same
                // scope.
                labelStack.enterBlock();
                labelPending = true; // for recursive call to parseStatement
                parseStatement();

                // Loops and switches place this same break label themselves; for other statements
                // it is placed here, after the statement.
                JumpLabel breakLabel = labelStack.getBreakLabel();

                // Place the break target unless the statement already did.
                if (!breakLabel.isPlaced())
                {
                    currentFunction.placeLabel(breakLabel);
                }
                popLabelScope();
                return;
            }
            else if (xmlEnabled && id.equals("namespace") && matchToken(203))
            {
                // Named form: reached only when the first identifier's text is "namespace" and a
                // second identifier follows, then 139 and an expression.
                String name = tokens.getIdentifier();
                expectToken(139);
                ExprNode ns = new NamespaceNode(currentFunction, name , parseExpression());
                consumeSemicolon();
                ns.prepare(currentFunction);
                return;
            }
        }

        // Reached whether or not an identifier was consumed, after markStatementStart recorded the
        // statement start.
        tokens.unreadToken();
        ExprNode expr = parseExpression();
        consumeSemicolon();
        // The statement's code comes from emitCondition on the finished tree.
        expr.emitCondition(currentFunction);
    }

    /**
     * Reads one operand starting at the next token.
     */
    private ExprNode parsePrimary() throws ParserException
    {
        int tok = tokens.peek();
        ExprNode node;

        switch (tok)
        {
        case 18:
            tokens.next();
            node = new ThisNode();
            break;
        case 26:
            tokens.next();
            node = new NullLiteralNode();
            break;
        case 27:
            tokens.next();
            node = new SwapOp();
            break;
        case 28:
            tokens.next();
            node = new PopOp();
            break;
        case 122:
            node = parseArrayLiteral();
            break;
        case 126:
            node = parseObjectLiteral();
            break;
        case 111:
            tokens.next();
            node = parseExpression();
            expectToken(112);
            break;
        // An identifier becomes a slot reference through localIndex; "arguments" inside any
        // function other than global code becomes an ArgumentsReference instead.
        case 203:
            tokens.next();

            String name = tokens.getIdentifier();

            // Inside a function, "arguments" refers to the arguments object.

            if (currentFunction != context.getGlobalFunction()
                && name.equals("arguments"))
            {
                node = new ArgumentsReference(currentFunction.localIndex(name));
            }
            else
                node = new IntLiteralNode(currentFunction.localIndex(name));
            break;
        // Token 201 keeps the token index and token 202 the numeric value.
        case 201:
            tokens.next();
            node = new NumberLiteral(currentFunction, tokens.getIndex());
            break;
        case 202:
            tokens.next();
            node = new NumericConstant(currentFunction, tokens.getNumber());
            break;
        case 200:
            tokens.next();
            node = new StringLiteralNode(tokens.getText());
            break;
        // Tokens 117 and 118, which the binary levels treat as operators, start a regular
        // expression when they stand where an operand is expected; the literal is rescanned with
        // flag false after 117 and true after 118.
        case 117:
            tokens.next();
            nextToken(false);
            node = new RegExpLiteral(tokens.getText(),
                             tokens.getFlags());
            break;
        case 118:
            tokens.next();
            nextToken(true);
            node = new RegExpLiteral(tokens.getText(),
                             tokens.getFlags());
            break;
        case 135:
            if (xmlEnabled)
            {
                tokens.next();
                // Only subtypes 206 and 207 produce nodes; any other subtype returns null.
                switch (tokens.peekSubtype())
                {
                case 206:
                    node = new XmlNode(tokens.getText());
                    break;
                case 207:
                    node = new XmlAttrNode(tokens.getText());
                    break;
                default:
                    node = null;
                    break;
                }
                break;
            }
            // fall through
        default:
            // Any other token, including 135 with XML off, cannot start an operand: message 26.
            throw new ParserException(MessageLookup.lookupMessage(26),
                          tokens.describeToken(tok));
        }
        return node;
    }

    /**
     * Parses between 122 and 123; a 115 with no element before it adds a null hole, while a
     * trailing 115 adds nothing. Example: x, 115, 115, y gives children x, null, y, while x, 115,
     * 123 gives only x.
     */
    private ExprNode parseArrayLiteral() throws ParserException
    {
        ArrayLiteral node = new ArrayLiteral();
        expectToken(122);

        while (true)
        {
            switch (tokens.peek())
            {
            case 123:
                tokens.next();
                break;
            case 115:
                tokens.next();
                node.addChild(null);
                continue;
            default:
                node.addChild(parseAssignment());

                // After an element only 115 or 123 may follow; this break leaves both switches and
                // the node is returned.
                int tok = tokens.next();
                switch (tok)
                {
                case 115:
                    continue;
                case 123:
                    break;
                default:
                    throw new ParserException(MessageLookup.lookupMessage(4));
                }
                break;
            }
            return node;
        }
    }

    /**
     * Names may be identifiers, strings or either numeric token, each followed by 119 and an
     * assignment expression; a 115 followed directly by 130 fails with message 5.
     */
    private ExprNode parseObjectLiteral() throws ParserException
    {
        ObjectLiteral node = new ObjectLiteral();
        expectToken(126);

        int tok = tokens.next();
        if (tok != 130)
        {
            while (true)
            {
                String name;

                switch (tok)
                {
                case 203:
                    name = tokens.getIdentifier();
                    break;
                case 200:
                    name = tokens.getText();
                    break;
                case 201:
                    name = tokens.getStringValue();
                    break;
                case 202:
                    name = tokens.getStringValue();
                    break;
                default:
                    throw new ParserException(MessageLookup.lookupMessage(5));
                }
                expectToken(119);

                node.addProperty(currentFunction,
                         name, parseAssignment());

                // After each value, 130 ends the literal and 115 reads the next name; anything
                // else is message 4.
                switch (tokens.next())
                {
                case 130:
                    return node;
                case 115:
                    tok = tokens.next();
                    continue;
                default:
                    throw new ParserException(MessageLookup.lookupMessage(4));
                }
            }
        }
        return node;
    }

    /**
     * Builds the operand, then applies member, index, XML and, when callOK, call suffixes left to
     * right; suffixes 116 b, 122 c 123 and an argument list nest as
     * FunctionCall(ArrayAccess(FieldRef(b, operand), c), args).
     */
    private ExprNode parseMemberExpr(boolean callOK) throws ParserException
    {
        ExprNode node;

        switch (tokens.peek())
        {
        case 15:
            tokens.next();

            // The target is parsed with callOK false so its suffix loop leaves a 111 for this
            // construction. Example: token 15, F, an argument list and a 116 suffix give F as
            // target, and the suffix then applies to the CallNode.
            ExprNode target = parseMemberExpr(false);
            ExprNode args = null;
            if (tokens.peek() == 111)
            {
                // args stays null when no 111 follows, and parseArguments also returns null for an
                // empty list.
                args = parseArguments();
            }

            // A 126 after the target and arguments selects JavaConstructorCall with an object
            // literal as extra input.
            if (tokens.peek() == 126)
            {
                node = new JavaConstructorCall(target, parseObjectLiteral(), args);
            }
            else
                node = new CallNode(target, args);

            break;
        case 11:
            {
                FunctionNode f = parseFunction(true);
                node = new NamedReference(f, false);
            }
            break;
        default:
            node = parsePrimary();
            break;
        }

        while (true)
        {
            switch (tokens.peek())
            {
            case 116:
                tokens.next();

                // Without XML, token 116 must be followed by an identifier and yields a FieldRef.
                if (!xmlEnabled)
                {
                    expectToken(203);
                    node = new FieldRef(currentFunction, tokens.getIdentifier(), node);
                    continue;
                }

                boolean isAttribute = false;
                boolean isWildCard = false;
                String id = null;
                int tok = tokens.next();

                // Token 150 marks an attribute name and is skipped.
                if (tok == 150)
                {
                    tok = tokens.next();
                    isAttribute = true;
                }

                switch (tok)
                {
                // 111 introduces a filter expression; after an attribute marker, expectMatch fails
                // because 111 is not 203.
                case 111:
                    if (isAttribute)
                    {
                        expectMatch(203, tok);
                    }
                    ExprNode ex = parseExpression();
                    expectToken(112);
                    node = new XmlFilterNode(node, ex);
                    continue;
                case 113:
                    isWildCard = true;
                    id = "*";
                    break;
                case 203:
                    break;
                // Any other token fails in expectMatch, so the continue is not reached.
                default:
                    expectMatch(203, tok);
                    continue;
                }

                String qualifier = null;
                if (!isWildCard)
                {
                    id = tokens.getIdentifier();
                }
                // Token 149 turns the name read so far into a qualifier, followed by 113 for "*"
                // or an identifier as the local name.
                if (tokens.peek() == 149)
                {
                    qualifier = id;
                    tokens.next();
                    tok = tokens.next();
                    switch (tok)
                    {
                    case 113:
                        id = "*";
                        break;
                    case 203:
                        id = tokens.getIdentifier();
                        break;
                    default:
                        expectMatch(203, tok);
                        break;
                    }
                }
                node = new PropertyNode(currentFunction, node, qualifier, id, isAttribute);
                continue;

            // Index access between 122 and 123 takes a full comma expression.
            case 122:
                tokens.next();

                ExprNode expr = parseExpression();
                expectToken(123);
                node = new ArrayAccess(node, expr);
                continue;

            // Token 148 is a member form only with XML on; otherwise it ends the suffix loop.
            case 148:
                if (!xmlEnabled) break;
                tokens.next();
                expectToken(203);
                node = new XmlMemberNode(currentFunction, node, tokens.getIdentifier());
                continue;

            // A call suffix is refused while parsing a construction target, leaving the arguments
            // to the construction.
            case 111:
                if (!callOK)
                    break;
                node = new FunctionCall(node, parseArguments(), xmlEnabled);
                continue;

            default:
                break;
            }
            return node;
        }
    }

    /**
     * Returns null for an empty list, otherwise an ArgumentList of assignment expressions
     * separated by 115; any other token after an argument is message 4.
     */
    private ExprNode parseArguments() throws ParserException
    {
        expectToken(111);

        if (matchToken(112))
            return null;

        ArgumentList args = new ArgumentList();

        do
        {
            args.addArgument(parseAssignment());

            switch (tokens.next())
            {
            case 115:
                continue;
            case 112:
                return args;
            default:
                throw new ParserException(MessageLookup.lookupMessage(4));
            }
        }
        while (true);
    }

    private ExprNode parsePostfix() throws ParserException
    {
        ExprNode node = parseMemberExpr(true);

        int tok = tokens.peek();

        // 101 and 133 form postfix CompoundAssign nodes only when no newline precedes them; after
        // a newline the operand is returned and the token starts the next statement.
        if (tokens.hasNewlineBefore())
            return node;

        switch (tok)
        {
        case 101:
            tokens.next();
            node = new CompoundAssign(19, node);
            break;
        case 133:
            tokens.next();
            node = new CompoundAssign(77, node);
            break;
        }
        return node;
    }

    /**
     * Prefix operators recurse into parseUnary, so they nest right to left: two 132 tokens before
     * x build UnaryOp(-122, UnaryOp(-122, x)). Tokens 101 and 133 here build IncrementDecrement
     * with opcodes 19 and 77, the same ones the postfix forms use.
     */
    private ExprNode parseUnary() throws ParserException
    {
        ExprNode node;
        int tok = tokens.peek();

        switch (tok)
        {
        case 6:
            tokens.next();
            node = new BitwiseNot(parseUnary());
            break;
        case 21:
            tokens.next();
            node = new WrappedExpression((parseUnary()));
            break;
        case 23:
            tokens.next();
            node = new LvalueLoader((parseUnary()));
            break;
        case 101:
            tokens.next();
            node = new IncrementDecrement(19, parseUnary());
            break;
        case 133:
            tokens.next();
            node = new IncrementDecrement(77, parseUnary());
            break;
        case 100:
            tokens.next();
            node = new UnaryOp(90, parseUnary());
            break;
        case 131:
            tokens.next();
            node = new UnaryOp(2, parseUnary());
            break;
        case 132:
            tokens.next();
            node = new UnaryOp(-122, parseUnary());
            break;
        case 103:
            tokens.next();
            node = new NotExpression(parseUnary());
            break;
        default:
            node = parsePostfix();
            break;
        }
        return node;
    }

    /**
     * Each binary level loops so equal-precedence operators associate to the left: a, 106, b, 106,
     * c gives ArithmeticExpression(88, ArithmeticExpression(88, a, b), c). Each level calls the
     * next tighter one, up to parseExpression.
     */
    private ExprNode parseMultiplicative() throws ParserException
    {
        ExprNode node = parseUnary();

        do
        {
            int op;
            switch (tokens.peek())
            {
            case 106:
                op = 88;
                break;
            case 113:
                op = 89;
                break;
            case 117:
                op = 24;
                break;
            default:
                return node;
            }
            tokens.next();
            node = new ArithmeticExpression(op, node, parseUnary());
        }
        while (true);
    }

    /**
     * Tokens 100 and 132 map to opcodes -126 and 0 over multiplicative operands.
     */
    private ExprNode parseAdditive() throws ParserException
    {
        ExprNode node = parseMultiplicative();

        do
        {
            int op;
            switch (tokens.peek())
            {
            case 100:
                op = -126;
                break;
            case 132:
                op = 0;
                break;
            default:
                return node;
            }
            tokens.next();
            node = new ArithmeticExpression(op, node, parseMultiplicative());
        }
        while (true);
    }

    /**
     * Tokens 136, 144 and 146 map to opcodes 87, 127 and -118 over additive operands.
     */
    private ExprNode parseShift() throws ParserException
    {
        ExprNode node = parseAdditive();

        do
        {
            int op;
            switch (tokens.peek())
            {
            case 136:
                op = 87;
                break;
            case 144:
                op = 127;
                break;
            case 146:
                op = -118;
                break;
            default:
                return node;
            }
            tokens.next();
            node = new ArithmeticExpression(op, node, parseAdditive());
        }
        while (true);
    }

    private ExprNode parseRelational() throws ParserException
    {
        ExprNode node = parseShift();

        do
        {
            int relOp;
            switch (tokens.peek())
            {
            // Token 13 is an operator only while allowIn is set; otherwise the shift-level node is
            // returned with 13 still in the stream.
            case 13:
                if (!allowIn)
                {
                    return node;
                }
                relOp = 76;
                break;
            case 14:
                relOp = 83;
                break;
            case 135:
                relOp = 15;
                break;
            case 138:
                relOp = 14;
                break;
            case 142:
                relOp = 13;
                break;
            case 143:
                relOp = 12;
                break;
            default:
                return node;
            }
            tokens.next();
            node = new BinaryExpression(relOp, node, parseShift());
        }
        while (true);
    }

    private ExprNode parseEquality() throws ParserException
    {
        ExprNode node = parseRelational();

        do
        {
            int opcode;
            switch (tokens.peek())
            {
            // Tokens 104 and 140 use the version-dependent opcodes set in the constructor; 105 and
            // 141 are fixed at 18 and 17.
            case 104:
                opcode = inOpCode;
                break;
            case 105:
                opcode = 18;
                break;
            case 140:
                opcode = relOpCode;
                break;
            case 141:
                opcode = 17;
                break;
            default:
                return node;
            }
            tokens.next();

            node = new BinaryExpression(opcode, node, parseRelational());
        }
        while (true);
    }

    /**
     * Tokens 108, 124 and 127 map to opcodes 1, 4 and 3 in three levels, each binding tighter than
     * the one calling it.
     */
    private ExprNode parseBitAnd() throws ParserException
    {
        ExprNode node = parseEquality();
        while (matchToken(108))
        {
            node = new ArithmeticExpression(1,
                        node,
                        parseEquality());
        }
        return node;
    }

    private ExprNode parseBitXor() throws ParserException
    {
        ExprNode node = parseBitAnd();
        while (matchToken(124))
        {
            node = new ArithmeticExpression(4,
                        node,
                        parseBitAnd());
        }
        return node;
    }

    private ExprNode parseBitOr() throws ParserException
    {
        ExprNode node = parseBitXor();
        while (matchToken(127))
        {
            node = new ArithmeticExpression(3,
                        node,
                        parseBitXor());
        }
        return node;
    }

    /**
     * Token 109 builds ConditionalExpression nodes over the token-127 level; parseLogicalOr then
     * builds LogicalAndNode nodes for token 128 over this level.
     */
    private ExprNode parseLogicalAnd() throws ParserException
    {
        ExprNode node = parseBitOr();
        while (matchToken(109))
        {
            node = new ConditionalExpression(context,
                         node,
                         parseBitOr());
        }
        return node;
    }

    private ExprNode parseLogicalOr() throws ParserException
    {
        ExprNode node = parseLogicalAnd();
        while (matchToken(128))
        {
            node = new LogicalAndNode(context,
                          node,
                          parseLogicalAnd());
        }
        return node;
    }

    /**
     * The condition is read at the token-128 level while both branches are full assignment
     * expressions; because the branch after 119 is parsed by parseAssignment, a second 121 there
     * nests to the right.
     */
    private ExprNode parseConditional() throws ParserException
    {
        ExprNode node = parseLogicalOr();
        if (matchToken(121))
        {
            ExprNode lhs = parseAssignment();
            expectToken(119);
            ExprNode rhs = parseAssignment();
            node = new TernaryExpression(context, node, lhs, rhs);
        }
        return node;
    }

    private ExprNode parseAssignment() throws ParserException
    {
        // Recursion on the right side makes chains associate right: a, 139, b, 139, c gives
        // ReferenceNode(a, ReferenceNode(b, c)). The left side is whatever parseConditional
        // returned.
        ExprNode node = parseConditional();

        do
        {
            int assignOp;
            switch (tokens.peek())
            {
            case 139:
                tokens.next();
                node = new ReferenceNode(node, parseAssignment());
                continue;
            // Each compound token shares the opcode of a binary operator, for example 107 uses 88
            // as 106 does and 110 uses 1 as 108 does; the tree is a BinaryOperation, not the
            // ArithmeticExpression the binary levels build.
            case 102:
                assignOp = -126;
                break;
            case 107:
                assignOp = 88;
                break;
            case 110:
                assignOp = 1;
                break;
            case 114:
                assignOp = 89;
                break;
            case 118:
                assignOp = 24;
                break;
            case 125:
                assignOp = 4;
                break;
            case 129:
                assignOp = 3;
                break;
            case 134:
                assignOp = 0;
                break;
            case 137:
                assignOp = 87;
                break;
            case 145:
                assignOp = 127;
                break;
            case 147:
                assignOp = -118;
                break;
            default:
                return node;
            }
            tokens.next();

            node = new BinaryOperation(assignOp, node, parseAssignment());
        }
        while (true);
    }

    /**
     * Comma lists nest to the left: a, 115, b, 115, c gives SequenceNode(SequenceNode(a, b), c).
     */
    private ExprNode parseExpression() throws ParserException
    {
        // Comma operator produces a value of the last expression
        ExprNode node = parseAssignment();

        while (matchToken(115))
        {
            node = new SequenceNode(node, parseAssignment());
        }
        return node;
    }

    // Push a new label scope; named labels must be unique among the
    // enclosing scopes.
    private void pushLabelScope(String name) throws ParserException
    {
        // labelTable holds only names of scopes still open, so a later sibling statement may reuse
        // a name but a nested one may not; the check runs before the push.
        if (name != null)
        {
            if (labelTable.get(name) != null)
                throw new ParserException(MessageLookup.lookupMessage(2), name);
        }
        // The new scope links to the current one as its parent, making it the innermost.
        labelStack = new LabelScope(context, labelStack, name);
        if (name != null)
        {
            labelTable.put(name, labelStack);
        }
    }

    /**
     * Reverses pushLabelScope: drops the name from labelTable and makes the parent innermost; a
     * scope must be open.
     */
    private void popLabelScope()
    {
        String name = labelStack.getLabelName();

        if (name != null)
        {
            labelTable.remove(name);
        }
        labelStack = labelStack.getParent();
    }

    /**
     * Allocates a new temp slot in whichever function is current and wraps its number; callers
     * pass getValue() as the operand.
     */
    private NumberLiteralNode newTempVar()
    {
        return new NumberLiteralNode(currentFunction.newTemp());
    }
}
