/*
 * Expression node for a string literal.
 */
package net.rim.codegen.nodes;

class StringConstant extends ExprNode
{
    protected String value;

    StringConstant(String value)
    {
        this.value = value;
    }

    void emit(FunctionNode generator) throws ParserException
    {
        // The argument is the index addString returns for the value.
        generator.emitOpArg(104, generator.addString(this.value));
    }
}
