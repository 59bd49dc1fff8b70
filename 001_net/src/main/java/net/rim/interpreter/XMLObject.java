package net.rim.interpreter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.rim.runtime.MessageLookup;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML value (class XML) or a list of them (XMLList): nodes of a DOM tree that the JDK's XML
 * parser built. Its properties are the XML names that the compiler hands over as keys: "name" the
 * child elements, "*" all children, "@name" and "@*" the attributes, "..name" the descendant
 * elements, "{uri}name" and "@{uri}name" a name in a namespace ("{*}" any), an index one node of
 * the list, and a function (the compiled condition of a filter x.(condition)) the nodes for which
 * it answers true, run with the node in scope. An element name without a namespace is in the
 * default namespace that was in force where the value was made. Where a string is wanted, a value
 * of simple content reads as its text, any other as its XML.
 */
public class XMLObject extends IndexedObject
{
    private Vector nodes;
    /**
     * The namespace of unprefixed element names in select; it is passed on to every value derived
     * from this one.
     */
    private String defaultUri;

    XMLObject(Vector nodes, boolean list, String defaultUri)
    {
        super(list ? NativeNames.XML_LIST : NativeNames.XML,
                list ? ScriptGlobal.current().xmlListPrototype : ScriptGlobal.current().xmlPrototype);
        this.nodes = nodes;
        this.defaultUri = defaultUri;
    }

    /**
     * The constructors XML and XMLList: the value of the argument's text, parsed as the content of
     * an element in the caller's default namespace (an XML value gives its own nodes).
     */
    static class Constructor extends FunctionBase
    {
        private boolean list;

        Constructor(String name, ScriptObject prototype, boolean list)
        {
            super(name, prototype);
            this.list = list;
        }

        public long call() throws ScriptException
        {
            ScriptObject value = ValueOps.asScriptObject(argument(0));
            // An XML argument shares its nodes and keeps its own default namespace, not the
            // caller's.
            if (value instanceof XMLObject)
                return ValueOps.fromObject(new XMLObject(((XMLObject) value).nodes, list, ((XMLObject) value).defaultUri));
            String uri = defaultNamespace(caller);
            try
            {
                Vector nodes = parse(Conversions.toStringValue(argumentOr(0, ValueOps.fromString(""))), uri);
                // XML takes at most one node, so "<a/><b/>" fails; empty text gives no nodes and
                // is accepted.
                if (!list && nodes.size() > 1)
                    throw new Exception();
                return ValueOps.fromObject(new XMLObject(nodes, list, uri));
            }
            catch (Exception e)
            {
                throw ScriptException.syntaxError(MessageLookup.lookupMessage(29));
            }
        }
    }

    /**
     * The uri of the namespace that the statement "default namespace = ..." nearest in the
     * caller's scope chain set, or "".
     */
    private static String defaultNamespace(ExecutionContext caller) throws ScriptException
    {
        // The nearest scope whose object holds a Namespace under the name wins; any other value
        // there is passed over.
        for (Scope s = caller == null ? null : caller.scope; s != null; s = s.parent)
        {
            ScriptObject ns = s.object.has(NativeNames.DEFAULT_NAMESPACE)
                    ? ValueOps.asScriptObject(s.object.get(NativeNames.DEFAULT_NAMESPACE)) : null;
            if (ns instanceof NamespaceObject)
                return ((NamespaceObject) ns).getUri();
        }
        return "";
    }

    /**
     * The nodes of text parsed as the content of an element in the namespace uri, so that names
     * without a prefix are in it; white space between tags, comments and processing instructions
     * are left out. Throws an exception where the text is not well-formed.
     */
    public static Vector parse(String text, String uri) throws Exception
    {
        // The JDK's own parser, not another that the class path offers
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(
                "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", null);
        factory.setNamespaceAware(true);
        // Coalescing joins CDATA and adjacent text into one text node.
        factory.setCoalescing(true);
        factory.setIgnoringComments(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // DefaultHandler ignores warnings and errors and throws on fatal errors, so malformed text
        // ends in an exception.
        builder.setErrorHandler(new DefaultHandler());
        // The wrapper element allows several top-level nodes and plain text, and puts unprefixed
        // names in uri. The wrapper itself is never returned.
        Node parent = builder.parse(new InputSource(new StringReader(
                "<parent xmlns=\"" + uri + "\">" + text + "</parent>"))).getDocumentElement();
        strip(parent);
        Vector nodes = new Vector();
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
            nodes.addElement(c);
        return nodes;
    }

    private static void strip(Node n)
    {
        // next is read before c may be removed, since a removed node has no next sibling.
        for (Node c = n.getFirstChild(), next; c != null; c = next)
        {
            next = c.getNextSibling();
            // Text of white space only is dropped; other text is kept untrimmed.
            if (c.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                    || c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().length() == 0)
                n.removeChild(c);
            else
                strip(c);
        }
    }

    public long getOwnValue(String key) throws ScriptException, ErrorSignal, ThrownValueSignal
    {
        // A key that is not an index is a name and always gives a list, possibly empty. An index
        // past the end is NOT_FOUND.
        long index = stringToIndex(key);
        if (index < 0)
            return ValueOps.fromObject(new XMLObject(select(key), true, defaultUri));
        return index < nodes.size() ? ValueOps.fromObject(item((int) index)) : ValueOps.NOT_FOUND;
    }

    /** The node at index i alone. */
    private XMLObject item(int i)
    {
        Vector one = new Vector();
        one.addElement(nodes.elementAt(i));
        return new XMLObject(one, false, defaultUri);
    }

    /** Runs a filter: the key is the function of its condition. */
    public long getOwnIndexValue(long key) throws ScriptException, ErrorSignal, ThrownValueSignal
    {
        FunctionObject condition = ValueOps.asFunction(key);
        // Only a compiled script function is a filter condition; any other key reads as missing.
        if (condition == null || condition.getScript() == null)
            return ValueOps.NOT_FOUND;
        Vector found = new Vector();
        for (int i = 0; i < nodes.size(); i++)
        {
            XMLObject x = item(i);
            // Each node gets a new function over the same script, with the node as both scope
            // object and with object, so names in the condition resolve on the node first.
            FunctionObject f = new FunctionObject(condition.getScript(), new Scope(condition.getScope(), x, x));
            // The node is also this, and no arguments are passed.
            if (Conversions.toBoolean(ExecutionContext.invokeFunction(f, x, NativeNames.emptyLongArray, 0, 0, false)))
                found.addElement(nodes.elementAt(i));
        }
        return ValueOps.fromObject(new XMLObject(found, true, defaultUri));
    }

    /** An attribute name is always there (an empty list where no node has it), another name where it selects a node. */
    public boolean has(String key)
    {
        // For example, has("@id") is true even where no node has id.
        return key.startsWith("@") || !select(key).isEmpty();
    }

    /** The nodes that the XML name key selects under the nodes of this value, in document order. */
    private Vector select(String key)
    {
        boolean descendants = key.startsWith("..");
        boolean attribute = key.startsWith("@");
        String name = key.substring(descendants ? 2 : attribute ? 1 : 0);
        // "*" matches any namespace. An attribute without {uri} is in no namespace; an element
        // name is in the default one.
        String uri = name.equals("*") ? "*" : attribute ? "" : defaultUri;
        if (name.startsWith("{"))
        {
            // "{urn:a}item" gives uri "urn:a" and name "item"; "{*}item" matches any namespace.
            uri = name.substring(1, name.indexOf('}'));
            name = name.substring(name.indexOf('}') + 1);
        }
        Vector found = new Vector();
        for (int i = 0; i < nodes.size(); i++)
            collect((Node) nodes.elementAt(i), attribute, descendants, uri, name, found);
        return found;
    }

    private static void collect(Node n, boolean attribute, boolean descendants, String uri, String name, Vector found)
    {
        NamedNodeMap attributes = n.getAttributes();
        for (int i = 0; attribute && attributes != null && i < attributes.getLength(); i++)
        {
            Node a = attributes.item(i);
            // Namespace declarations are not attributes here.
            if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()) && matches(a, uri, name))
                found.addElement(a);
        }
        // Attributes are looked for only on the nodes themselves. Descendants are searched depth
        // first, each child before its own descendants.
        for (Node c = n.getFirstChild(); !attribute && c != null; c = c.getNextSibling())
        {
            if (matches(c, uri, name))
                found.addElement(c);
            if (descendants)
                collect(c, false, true, uri, name, found);
        }
    }

    /** Whether the element or attribute n has the name; text is selected only by "*" in any namespace. */
    private static boolean matches(Node n, String uri, String name)
    {
        if (n.getNodeType() != Node.ELEMENT_NODE && n.getNodeType() != Node.ATTRIBUTE_NODE)
            return name.equals("*") && uri.equals("*");
        String nodeUri = n.getNamespaceURI() == null ? "" : n.getNamespaceURI();
        return (name.equals("*") || name.equals(n.getLocalName())) && (uri.equals("*") || uri.equals(nodeUri));
    }

    public long defaultToString() throws ScriptException
    {
        return ValueOps.fromString(toString());
    }

    public long defaultValueOf() throws ScriptException
    {
        return defaultToString();
    }

    /**
     * The text of a value of simple content, else its XML: one node is of simple content unless it
     * has an element in it, several unless one is an element.
     */
    public String toString()
    {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < nodes.size(); i++)
        {
            Node n = (Node) nodes.elementAt(i);
            // Checked only for a single node: a child element makes it complex content.
            for (Node c = n.getFirstChild(); c != null && nodes.size() == 1; c = c.getNextSibling())
                if (c.getNodeType() == Node.ELEMENT_NODE)
                    return toXMLString();
            // In a list of several nodes, any element makes the whole list complex.
            if (n.getNodeType() == Node.ELEMENT_NODE && nodes.size() > 1)
                return toXMLString();
            // Simple content is joined without separators: two text nodes "a" and "b" give "ab".
            b.append(n.getTextContent());
        }
        return b.toString();
    }

    /** The XML of the nodes, one a line, each element indented by two spaces a level. */
    private String toXMLString()
    {
        StringBuffer b = new StringBuffer();
        try
        {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            for (int i = 0; i < nodes.size(); i++)
            {
                Node n = (Node) nodes.elementAt(i);
                StringWriter w = new StringWriter();
                // An attribute is written as its value alone, not as name="value".
                if (n.getNodeType() == Node.ATTRIBUTE_NODE)
                    w.write(n.getNodeValue());
                else
                    t.transform(new DOMSource(n), new StreamResult(w));
                // Trimming drops the line breaks that indenting adds around a node; nodes are
                // joined by one line break.
                b.append(i > 0 ? "\n" : "").append(w.toString().trim());
            }
        }
        catch (Exception e)
        {
            // toString cannot throw checked exceptions, so transform errors are rethrown
            // unchecked.
            throw new IllegalStateException(e.toString());
        }
        return b.toString();
    }
}
