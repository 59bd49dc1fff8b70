/*
 * Turns an Application tree into .alx XML: write opens the file as UTF-8 and emits the loader
 * element, writeApplication writes one application and recurses into its dependencies one indent
 * deeper, copyApplications splices in the application lines of each imported .alx file, and
 * element and escape produce the text. The nested classes are plain holders whose package-private
 * fields writeApplication reads directly, and a null field or Vector is simply left out of the
 * output.
 */
package net.rim.sdk.alxbuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

import net.rim.ide.core.IDEError;

/**
 * Writes an application loader file (.alx): an XML description of an application, its
 * translated names, the .cod files to load and the applications it needs, for the desktop
 * loader. The IDE builds the description (WorkspaceProjectNode.buildAlxInfo) and calls write.
 */
public class AlxBuilder
{
    /** The name and description of an application in one language. */
    public static class Language
    {
        /**
         * Language and country become the langid and country attributes, and title and description
         * become the nested name and description elements.
         */
        String language, country, title, description;

        public Language(String language, String country, String title, String description)
        {
            this.language = language;
            this.country = country;
            this.title = title;
            this.description = description;
        }
    }

    /** Another .alx file whose applications are loaded with this one. */
    public static class AlxImport
    {
        String path;

        public AlxImport(String path)
        {
            this.path = path;
        }
    }

    /** The files to load from one directory, for a virtual machine version. */
    public static class FileSet
    {
        /**
         * Directory is written as the directory element and vmVersion as the Java attribute of
         * fileset.
         */
        String directory, vmVersion;
        /**
         * Elements are written by their toString, and when files is set this Vector must not be
         * null, since writeApplication reads its size without a check.
         */
        Vector files;

        public FileSet(String directory, Vector files, String vmVersion)
        {
            this.directory = directory;
            this.files = files;
            this.vmVersion = vmVersion;
        }
    }

    /** One application: its own data, its files and the applications it depends on. */
    public static class Application
    {
        String id, title, description, version, vendor, copyright;
        /**
         * Vectors of Language, Application and AlxImport, in that order; null means none.
         */
        Vector languages, dependencies, imports;
        FileSet files;

        public Application(String id, String title, String description, String version, String vendor,
                           String copyright, Vector languages, FileSet files, Vector dependencies, Vector imports)
        {
            this.id = id;
            this.title = title;
            this.description = description;
            this.version = version;
            this.vendor = vendor;
            this.copyright = copyright;
            this.languages = languages;
            this.files = files;
            this.dependencies = dependencies;
            this.imports = imports;
        }
    }

    /**
     * Writes the application to base + ".alx". A module name without an extension is listed
     * as its .cod file.
     */
    public static void write(String base, Application app) throws IDEError
    {
        File f = new File(base + ".alx");
        try
        {
            // The writer encodes as UTF-8 to match the encoding named in the XML declaration
            // below.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"));
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.println("<loader version=\"1.0\">");
            writeApplication(out, app, "    ");
            out.println("</loader>");
            out.close();
            // PrintWriter records write failures instead of throwing them, so the error flag is
            // checked after closing and turned into an IOException naming the file, which becomes
            // an IDEError.
            if (out.checkError())
                throw new IOException(f.getPath());
        }
        catch (IOException e)
        {
            throw new IDEError(e);
        }
    }

    private static void writeApplication(PrintWriter out, Application app, String in) throws IOException
    {
        // Null writes nothing, so a null dependency entry also passes without output.
        if (app == null)
            return;
        // Each nesting level adds four spaces: the top application sits at four with its tags at
        // eight, and a dependency sits at eight with its tags at twelve.
        out.println(in + "<application id=\"" + escape(app.id) + "\">");
        element(out, in + "    ", "name", app.title);
        element(out, in + "    ", "description", app.description);
        element(out, in + "    ", "version", app.version);
        element(out, in + "    ", "vendor", app.vendor);
        element(out, in + "    ", "copyright", app.copyright);
        for (int i = 0; app.languages != null && i < app.languages.size(); i++)
        {
            Language l = (Language)app.languages.elementAt(i);
            out.println(in + "    <language langid=\"" + escape(l.language) + "\" country=\"" + escape(l.country) + "\">");
            element(out, in + "        ", "name", l.title);
            element(out, in + "        ", "description", l.description);
            out.println(in + "    </language>");
        }
        if (app.files != null)
        {
            out.println(in + "    <fileset Java=\"" + escape(app.files.vmVersion) + "\">");
            element(out, in + "        ", "directory", app.files.directory);
            out.println(in + "        <files>");
            for (int i = 0; i < app.files.files.size(); i++)
            {
                // A name with no dot gets the .cod extension, so MyApp becomes MyApp.cod while
                // lib.jar is kept as it is; a dotted name such as a.b counts as already having
                // one.
                String name = app.files.files.elementAt(i).toString();
                if (name.lastIndexOf('.') == -1)
                    name += ".cod";
                out.println(in + "            " + escape(name));
            }
            out.println(in + "        </files>");
            out.println(in + "    </fileset>");
        }
        // Dependencies are written recursively as application elements nested inside this one.
        for (int i = 0; app.dependencies != null && i < app.dependencies.size(); i++)
            writeApplication(out, (Application)app.dependencies.elementAt(i), in + "    ");
        // Imported applications are copied after the dependencies, still inside this application
        // element.
        for (int i = 0; app.imports != null && i < app.imports.size(); i++)
            copyApplications(out, ((AlxImport)app.imports.elementAt(i)).path, in + "    ");
        out.println(in + "</application>");
    }

    /** Copies the lines inside the loader element of an imported .alx file. */
    private static void copyApplications(PrintWriter out, String path, String in) throws IOException
    {
        BufferedReader r = new BufferedReader(new FileReader(path));
        try
        {
            boolean inside = false;
            for (String line = r.readLine(); line != null; line = r.readLine())
            {
                // Lines are trimmed and reindented at the current level; lines outside the loader
                // element, such as the XML declaration, and the two loader tag lines themselves
                // are dropped.
                String t = line.trim();
                if (t.startsWith("<loader"))
                    inside = true;
                else if (t.startsWith("</loader"))
                    inside = false;
                else if (inside)
                    out.println(in + t);
            }
        }
        finally
        {
            // The reader is closed even when reading fails, and the IOException still reaches
            // write.
            r.close();
        }
    }

    private static void element(PrintWriter out, String in, String name, String value)
    {
        // A null value leaves the element out entirely rather than writing an empty one.
        if (value == null)
            return;
        out.println(in + "<" + name + ">" + escape(value) + "</" + name + ">");
    }

    /**
     * Replaces the four characters that would break element text or a double-quoted attribute; for
     * example A & "B" becomes A &amp; &quot;B&quot;, and null becomes the empty string.
     */
    private static String escape(String s)
    {
        if (s == null)
            return "";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
