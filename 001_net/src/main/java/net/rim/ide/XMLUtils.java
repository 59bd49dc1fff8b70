package net.rim.ide;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Reads and writes a whole XML file as a DOM document (the key map defaults file).
 * Both methods close the stream they are given.
 */
class XMLUtils {

    static Document parseDom(InputStream in) throws Exception {
        try {
            // The default factory neither validates nor is namespace aware.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } finally {
            // The stream is closed even when parsing throws.
            in.close();
        }
    }

    static void printDom(Document document, OutputStream out) throws IOException {
        try {
            // This is an identity transform with no output properties set, so no indentation is
            // added.
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.transform(new DOMSource(document), new StreamResult(out));
        } catch (TransformerException e) {
            // Only the exception's text is carried over into the IOException.
            throw new IOException(e.toString());
        } finally {
            out.close();
        }
    }
}
