/*
 * Parses simulator option definitions from XML resources with SAX and turns each option element
 * into an AvailableOption. readOptions calls init, feeds every named file through one parser with
 * this object as handler, then calls done and converts the definitions collected from all files.
 * During parsing, startElement pushes each tag and creates definitions, and characters buffers
 * text for the innermost open tag. endElement then reads that text, stores it into the current
 * option or category, and pops the tag. Definitions wait in the options list, which survives done,
 * so their number and order are fixed once parsing ends.
 */
package net.rim.ide;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
*  Reads available options and setting from an XML file.
*
*/
class SimulatorXMLReader extends DefaultHandler {
    private static final String ROOT_TAG = "command-line-option-definitions";

    private static final String OPTION_TAG = "option";

    private static final String CATEGORY_TAG = "category";

    private static final String DESCRIPTION_TAG = "description";

    private static final String DEFAULT_TAG = "default";

    private static final String HELP_TAG = "help";

    private static final String VALUE_TAG = "value";

    private static final String CASE_TAG = "case";

    private static final String TYPE_TAG = "type";

    private static final String NAME_TAG = "name";

    private static final String MULTIPLE_TAG = "multiple";

    private static final String DISPLAY_EXACT_TAG = "display-exact";

    /**
     * Type codes set from an option's type attribute. A missing or unrecognised attribute leaves
     * the code at 0, which matches none of them.
     */
    static final int TYPE_BOOL = 1;

    static final int TYPE_ENUM = 2;

    static final int TYPE_INT = 3;

    static final int TYPE_STRING = 4;

    static final int TYPE_PATH = 5;

    static final int TYPE_FLOAT = 6;

    /**
     * Character data per open tag name, filled by characters and removed when that tag ends.
     */
    private TagTextBuffer textBuffer;

    /**
     * Names of the open elements, innermost on top. Every startElement pushes, even before the
     * root, so each endElement has an entry to pop.
     */
    private Stack elementStack;

    /**
     * The option element being read, or null between options; a description ending while it is
     * null names a category instead.
     */
    private OptionDefinition currentOption;

    private Vector options;

    /**
     * Becomes true at the root element; until then startElement only pushes tags.
     */
    private boolean inDefinitions;

    /**
     * Category name taken from a description outside any option. Options started later copy it,
     * and the end of a category element applies it to options still lacking one before clearing
     * it.
     */
    private String currentCategory;

    /**
     * Set from a description's case attribute and reset to true at each option's end. It decides
     * whether the next description text goes to the main or the alternative description.
     */
    private boolean caseSensitive = true;

    /** 
     * Constructs a new XML reader for command-line options.
     */
    public SimulatorXMLReader()
    {
    }

    int optionCount()
    {
        return options.size();
    }

    OptionDefinition getOption( int i )
    {
        return (OptionDefinition)options.elementAt( i );
    }

    /**
     * Read a document or documents and return an array containing AvailableOption instances
     * that describe the builtin simulator options.
     * @param files an array of file names to parse
     * @return an array of AvailableOption instances.
     */
    AvailableOption[] readOptions( String[] files ) throws IOException
    {
        InputStream is;

        init();

        try {
            final XMLReader xr = XMLReaderFactory.createXMLReader();
            xr.setContentHandler( this );
            xr.setErrorHandler( this );

            // The options list is cleared only by init, so definitions from every file accumulate
            // in one list, in file order.
            for( int i = 0; i < files.length; i++ ) {
                is = getClass().getResourceAsStream( "/resources/xml/" + files[ i ] );
                xr.parse( new InputSource( is ) );
            }
        } catch( Throwable t ) {
            // A failure stops reading the remaining files but is not rethrown; the options
            // collected up to that point are still converted and returned.
            t.printStackTrace();
            Util.reportException( t );
        } finally {
            done();
        }
        Vector v = new Vector();
        int i;
        final int size = optionCount();
        for( i = 0; i < size; i++ ) {
            final OptionDefinition o = getOption( i );
            v.add( o.toOption() );
        }

        // toArray fills the pre-sized array, so the result has exactly optionCount entries,
        // possibly zero.
        final AvailableOption[] array = new AvailableOption[ size ];
        return (AvailableOption[])v.toArray( array );

    }

    /********************** ContentHandler implementation ********************/
    public void startDocument()
    {
    }

    public void init()
    {
        elementStack = new Stack();
        textBuffer = new TagTextBuffer();
        options = new Vector();
        inDefinitions = false;
    }

    public void endDocument()
    {
    }

    public void done()
    {
        // Drops the parsing scratch state but keeps options, which readOptions reads afterwards.
        elementStack = null;
        textBuffer = null;
        inDefinitions = false;
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement( String uri, String name, String qName, Attributes attr )
    {
        final int len = attr.getLength();

        // Pushed before any test so endElement always has a matching entry to pop.
        elementStack.push( qName );
        if( !inDefinitions ) {
            // Elements before the root are otherwise ignored; the root itself only switches
            // definitions on.
            inDefinitions = qName.equals( ROOT_TAG );
            return;
        } else if( qName.equals( OPTION_TAG ) ) {
            // The definition is listed as soon as it opens, so option order follows the order of
            // option start tags.
            currentOption = new OptionDefinition( qName );
            options.add( currentOption );
            if( currentCategory != null ) {
                currentOption.setCategory( currentCategory );
            }
            int i;

            for( i = 0; i < len; i++ ) {
                final String qn = attr.getQName( i );
                final String val = attr.getValue( i );
                if( qn.equals( NAME_TAG ) ) {
                    currentOption.setCommandName( val );
                } else if( qn.equals( TYPE_TAG ) ) {
                    currentOption.setType( val );
                } else if( qn.equals( MULTIPLE_TAG ) ) {
                    // Only the text true, in any case, turns these flags on; any other value turns
                    // them off.
                    currentOption.setMultiple( val.equalsIgnoreCase( "true" ) );
                } else if( qn.equals( DISPLAY_EXACT_TAG ) ) {
                    currentOption.setDisplayExact( val.equalsIgnoreCase( "true" ) );
                }
            }
        } else if( qName.equals( DESCRIPTION_TAG ) ) {
            int i;

            for( i = 0; i < len; i++ ) {
                final String qn = attr.getQName( i );
                final String val = attr.getValue( i );
                if( qn.equals( CASE_TAG ) ) {
                    // A description without a case attribute keeps the flag as it was: set by an
                    // earlier description of the same option, or true at an option's start.
                    caseSensitive = val.equalsIgnoreCase( "true" );
                }
            }
        } else if( qName.equals( VALUE_TAG ) ) {
            int i;

            for( i = 0; i < len; i++ ) {
                final String qn = attr.getQName( i );
                final String val = attr.getValue( i );
                if( qn.equals( NAME_TAG ) ) {
                    // The name is recorded when the value element opens, before endElement adds
                    // its text, so names and values line up by position.
                    currentOption.addValueName( val );
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    public void endElement( String uri, String name, String qName )
    {
        // Null when the element had no character data of its own; otherwise its accumulated text,
        // trimmed.
        final String val = textBuffer.getText( qName );

        // A description with no open option names the category that follows. For example, a
        // description Network inside a category, read before its options, gives every later option
        // the category Network.
        if( currentOption == null && qName.equals( DESCRIPTION_TAG ) ) {
            currentCategory = val;
            elementStack.pop();
            textBuffer.remove( qName );
            return;
        }

        if( qName.equals( OPTION_TAG ) ) {
            // The option's own text is the character data that sat directly inside the option
            // element.
            currentOption.setOptionText( val );
            currentOption = null;
            caseSensitive = true;
        }
        if( qName.equals( DEFAULT_TAG ) ) {
            // A default text of true, in any case, clears the option's flag, which later selects
            // the alternative description and the =false suffix for bool options.
            currentOption.setCaseSensitive( !val.equalsIgnoreCase( "true" ) );
        }

        if( currentOption != null ) {
            if( qName.equals( DESCRIPTION_TAG ) ) {
                currentOption.setDescription( caseSensitive, val );
            } else if( qName.equals( HELP_TAG ) ) {
                currentOption.setHelp( val );
            } else if( qName.equals( VALUE_TAG ) ) {
                currentOption.addValue( val );
            }
        }

        // Closing a category fills in the name for options that got none, such as those listed
        // before the category's description, then clears it for the next category.
        if( qName.equals( CATEGORY_TAG ) && currentCategory != null ) {
            applyCategory( currentCategory );
            currentCategory = null;
        }

        elementStack.pop();
        // Removing the text lets the next element with the same name start with an empty buffer.
        textBuffer.remove( qName );
    }

    private void applyCategory( String desc )
    {
        // Gives the current category to every collected option whose category is still null,
        // across all files read so far.
        final int count = options.size();
        for( int i = 0; i < count; i++ ) {
            final OptionDefinition o = (OptionDefinition)options.elementAt( i );
            if( o.getCategory() == null ) {
                o.setCategory( currentCategory );
            }
        }
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#characters(char[], int, int)
     */
    public void characters( char[] ch, int start, int length )
    {
        // SAX may deliver one element's text in several calls, so each piece is appended to the
        // innermost open element's buffer.
        textBuffer.appendText( elementStack.peek(), ch, start, length );
    }

    /********************** helper classes ********************/
    static class TagTextBuffer extends Hashtable {
        /**
         * The last argument is a character count, as StringBuffer.append expects; buffers are
         * keyed by tag name.
         */
        public void appendText( Object tag, char[] ch, int start, int end )
        {
            StringBuffer sb = (StringBuffer)get( tag );
            if( sb == null ) {
                sb = new StringBuffer();
            }
            sb.append( ch, start, end );
            put( tag, sb );
        }

        public String getText( Object t )
        {
            final StringBuffer sb = (StringBuffer)get( t );
            if( sb == null ) {
                return null;
            } else {
                return sb.toString().trim();
            }
        }
    }

    static boolean hasValue( int type )
    {
        // True for int, string, path and float types, whose flags take an argument; bool, enum and
        // type 0 return false.
        switch( type ) {
        case TYPE_INT:
        case TYPE_STRING:
        case TYPE_PATH:
        case TYPE_FLOAT:
            return true;
        default:
            return false;
        }
    }

    /**
     * Mutable record of one option element, filled field by field during parsing and turned into
     * an AvailableOption by toOption.
     */
    static class OptionDefinition
    {
        String elementName;

        String optionText;

        String description;

        String altDescription;

        /**
         * Cleared when the option's default text is true. For bool options with both descriptions
         * it picks description over altDescription, and =true over =false.
         */
        boolean caseSensitive = true;

        String help;

        String commandName;

        String category;

        Vector values;

        Vector valueNames;

        boolean multiple;

        boolean displayExact;

        int type;

        OptionDefinition( final String name )
        {
            elementName = name;
        }

        public String toString()
        {
            return elementName + "=" + optionText + "\n" + "category:" + category + "\n"
                    + "description:" + description + "\n" + "help:" + help + "\n command:"
                    + commandName;
        }

        void setType( final String typeName )
        {
            // An unrecognised name leaves type unchanged.
            if( typeName.equals( "path" ) ) {
                type = TYPE_PATH;
            } else if( typeName.equals( "string" ) ) {
                type = TYPE_STRING;
            } else if( typeName.equals( "int" ) ) {
                type = TYPE_INT;
            } else if( typeName.equals( "bool" ) ) {
                type = TYPE_BOOL;
            } else if( typeName.equals( "enum" ) ) {
                type = TYPE_ENUM;
            } else if( typeName.equals( "float" ) ) {
                type = TYPE_FLOAT;
            }
        }

        void setCommandName( String cmd )
        {
            commandName = cmd;
        }

        void setCategory( String cat )
        {
            category = cat;
        }

        String getCategory()
        {
            return category;
        }

        void setDisplayExact( boolean value )
        {
            displayExact = value;
        }

        void setMultiple( boolean value )
        {
            multiple = value;
        }

        void setCaseSensitive( boolean value )
        {
            caseSensitive = value;
        }

        void setDescription( boolean descType, String text )
        {
            if( descType ) {
                description = text;
            } else {
                altDescription = text;
            }
        }

        String getEffectiveDescription()
        {
            // Only bool options with both descriptions choose between them; every other option
            // uses description, which may be null.
            if( type == TYPE_BOOL && hasBothDescriptions() ) {
                if( caseSensitive ) {
                    return description;
                } else {
                    return altDescription;
                }
            }
            return description;

        }

        private boolean hasBothDescriptions()
        {
            return altDescription != null && description != null;
        }

        void setHelp( String text )
        {
            help = text;
        }

        void addValueName( String value )
        {
            if( valueNames == null ) {
                valueNames = new Vector();
            }
            valueNames.add( value );
        }

        void addValue( String value )
        {
            // Keeps valueNames as long as values by using the text as the name when a value had no
            // name attribute. A value named Low with text 1, then a bare 2, gives values [1, 2]
            // and names [Low, 2].
            if( values == null ) {
                values = new Vector();
            }
            values.add( value );
            if( valueNames == null || valueNames.size() != values.size() ) {
                addValueName( value );
            }
        }

        AvailableOption toOption()
        {
            // Builds the flag text: a name foo of type int gives /foo=, or just /foo with
            // display-exact set. A bool with both descriptions gives /foo=true, or /foo=false when
            // its flag is cleared.
            String cmd = "/" + commandName;
            if( ( hasValue( type ) || values != null ) && !displayExact ) {
                cmd += "=";
            }
            if( type == TYPE_BOOL && hasBothDescriptions() ) {
                if( caseSensitive ) {
                    cmd += "=true";
                } else {
                    cmd += "=false";
                }
            }
            final AvailableOption ao = new AvailableOption( type, cmd, multiple );
            ao.setDescription( getEffectiveDescription() );
            if( values != null ) {
                ao.setChoices( valueNames, values );
            }
            ao.setHelpText( help );
            if( category != null ) {
                ao.setCategory( category );
            }
            return ao;
        }

        /**
         * This method returns the ElementName value.
         * @return java.lang.String
         */
        String getElementName()
        {
            return elementName;
        }

        /**
         * This method sets the OptionText value.
         * @param val the OptionText value
         */
        void setOptionText( final String val )
        {
            optionText = val;
        }

        /**
        * This method returns the OptionText value.
        * @return java.lang.String
        */
        String getOptionText()
        {
            return optionText;
        }
    }
}
