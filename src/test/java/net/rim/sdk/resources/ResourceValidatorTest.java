/*
 * Feeds resource text from StringReaders through ResourceValidator.validate and inspects what it
 * stores: header and locale text into a ResourceCompiler, database text into an RdbFile. header
 * builds a compiler, selects the root and reads RRH, so each test starts with a package, an
 * original locale and two keys. A locale must be selected before its .rrc text is read, and its
 * entries then land in that locale's bundle. The path argument shows up in error messages.
 */
package net.rim.sdk.resources;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import net.rim.sdk.SourceParseException;
import net.rim.sdk.rdb.RdbFile;
import net.rim.sdk.rdb.RdbRecord;

import org.junit.Test;

/**
 * The resource compiler reads the .rrh/.rrc/.rdb text that ResourceFile and ResourceDB write.
 */
public class ResourceValidatorTest
{
  /**
   * The comment block before HELLO_TITLE becomes that key's detail text; the ids are 0 and 1.
   */
  private static final String RRH = "package com.acme.hello;\noriginalLocale en;\n"
    + "/**\n * home screen title\n */\nHELLO_TITLE#0=0;\nHELLO_MENU#0=1;\n";

  private ResourceCompiler header() throws Exception
  {
    ResourceCompiler c = new ResourceCompiler( "/w/Hello.rrh" );
    // Root must be selected before the header text is read.
    c.selectRoot();
    ResourceValidator.validate( c, new StringReader( RRH ), "/w/Hello.rrh", true );
    return c;
  }

  @Test
  public void readsHeaderAndLocaleFile() throws Exception
  {
    ResourceCompiler c = header();
    assertEquals( "com.acme.hello", c.getPackageName() );
    assertEquals( "en", c.getOriginalLocale() );
    Enumeration ids = c.getIds();
    // Ids come back in the order the header declares them.
    assertEquals( "HELLO_TITLE", ids.nextElement() );
    assertEquals( "HELLO_MENU", ids.nextElement() );
    assertEquals( 1, c.getItem( "HELLO_MENU" ).getId() );
    assertTrue( c.getItem( "HELLO_TITLE" ).getDetail().indexOf( "home screen title" ) != -1 );

    Locale fr = new Locale( "fr" );
    c.selectLocale( fr );
    ResourceValidator.validate( c, new StringReader(
      "HELLO_MENU#0={\n    \"Ouvrir\",\n    \"Fermer\",\n};\nHELLO_TITLE#-0x1A=\"Bon\\\"jour \\u00e9\";\n" ),
      "/w/Hello_fr.rrc", true );
    ResourceEntry title = (ResourceEntry) c.getBundle( fr ).get( "HELLO_TITLE" );
    // Escapes are kept as written rather than decoded, and the version -0x1A is -26.
    assertEquals( "Bon\\\"jour \\u00e9", title.getValue() );
    assertEquals( -0x1A, title.getVersion() );
    // A list value is a Vector of its strings in order.
    Vector menu = (Vector) ( (ResourceEntry) c.getBundle( fr ).get( "HELLO_MENU" ) ).getValue();
    assertEquals( 2, menu.size() );
    assertEquals( "Fermer", menu.elementAt( 1 ) );
  }

  @Test
  public void errorsNameFileAndLine() throws Exception
  {
    ResourceCompiler c = header();
    c.selectLocale( new Locale( "fr" ) );
    try
    {
      ResourceValidator.validate( c, new StringReader( "HELLO_TITLE#0=\"a\";\nHELLO_MENU#0 \"b\";\n" ),
        "/w/Hello_fr.rrc", true );
      fail();
    }
    catch ( SourceParseException e )
    {
      assertEquals( "/w/Hello_fr.rrc:2: expected '=', found '\"'", e.getMessage() );
    }
    // a key the header lacks is an error in strict mode only
    String stray = "HELLO_TITLE#0=\"a\";\n\nSTRAY#0=\"b\";\n";
    try
    {
      ResourceValidator.validate( c, new StringReader( stray ), "/w/Hello_fr.rrc", true );
      fail();
    }
    catch ( SourceParseException e )
    {
      assertEquals( "/w/Hello_fr.rrc:3: key STRAY is not defined in Hello.rrh", e.getMessage() );
    }
    // With false as the last argument the stray key is accepted and stored in the French bundle.
    ResourceValidator.validate( c, new StringReader( stray ), "/w/Hello_fr.rrc", false );
    assertNotNull( c.getBundle( new Locale( "fr" ) ).get( "STRAY" ) );
  }

  @Test
  public void readsDatabase() throws Exception
  {
    RdbFile db = new RdbFile( "/w/t.rdb" );
    db.load();
    // A record starts with locale#bundle#; the comment block goes with the key after it, and the
    // second record's leading # gives it an empty locale.
    ResourceValidator.validate( db, new StringReader(
      "fr#Hello#/**\n * title\n */\nHELLO_TITLE#0x1A=\"Bonjour\";\n#Hello#HELLO_MENU#0={\n\"a\",\n};\n" ),
      "/w/t.rdb", true, true );
    assertEquals( 2, db.getRecords().size() );
    RdbRecord r = (RdbRecord) db.getRecords().elementAt( 0 );
    assertEquals( new Locale( "fr" ), r.getLocale() );
    assertEquals( "Hello", r.getBundle() );
    assertEquals( "HELLO_TITLE", r.getKey() );
    // Here 0x1A is a positive version, 26.
    assertEquals( 0x1A, r.getVersion() );
    // The text is the value without its quotes.
    assertEquals( "Bonjour", r.getText() );
    assertTrue( r.getComments().indexOf( "title" ) != -1 );
    assertEquals( "", ( (RdbRecord) db.getRecords().elementAt( 1 ) ).getLocale().getLanguage() );
  }
}
