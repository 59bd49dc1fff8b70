/*
 * Reads a Vector of lines as one character stream, each element turned to text by String.valueOf
 * and followed by a newline; lineIndex and column keep the position between read calls, and close
 * jumps to the end so later reads return -1.
 */
package net.rim.ide;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Reads a Vector of lines (a source buffer) as one stream, with a newline after each line.
 */
class StringVectorReader extends Reader
{
    private Vector lines;
    private int lineIndex;
    private int column;

    StringVectorReader( Vector lines )
    {
        this.lines = lines;
    }

    public int read( char[] cbuf, int off, int len ) throws IOException
    {
        if( lineIndex >= lines.size() ) {
            return -1;
        }
        int n = 0;
        while( n < len && lineIndex < lines.size() ) {
            String line = String.valueOf( lines.elementAt( lineIndex ) );
            if( column < line.length() ) {
                cbuf[off + n++] = line.charAt( column++ );
            } else {
                // Past a line's last character the newline goes out and the position moves to the
                // next line, so ["ab"] reads as 'a', 'b', '\n'.
                cbuf[off + n++] = '\n';
                lineIndex++;
                column = 0;
            }
        }
        return n;
    }

    public void close()
    {
        lineIndex = lines.size();
    }
}
