package net.rim.codegen.nodes;

import net.rim.interpreter.NativeNames;

/**
 * An XML literal (that the scanner checked): an element, or a list "<>...</>". It is made at run
 * time by the constructor XML (or XMLList) from its text.
 */
class XmlNode extends ExprNode
{
    private boolean list;
    private String text;

    XmlNode(String literal)
    {
        // A list literal starts with "<>"; anything else is one element.
        list = literal.startsWith("<>");
        text = content(literal);
    }

    /** The text of an element literal, or the content of a list literal. */
    static String content(String literal)
    {
        // Drops the 2-char "<>" and the 3-char "</>": "<><a/><b/></>" gives "<a/><b/>".
        return literal.startsWith("<>") ? literal.substring(2, literal.length() - 3) : literal;
    }

    void emit(FunctionNode f) throws ParserException
    {
        ArgumentList args = new ArgumentList();
        args.addArgument(new StringLiteralNode(text));
        // The literal becomes a call of XML or XMLList with its text as the only argument.
        new CallNode(new IntLiteralNode(f.localIndex(list ? NativeNames.XML_LIST : NativeNames.XML)), args).emit(f);
    }
}
