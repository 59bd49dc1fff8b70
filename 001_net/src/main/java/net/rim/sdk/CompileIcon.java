package net.rim.sdk;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Converts text representations of bitmaps into Java source declaring
 * columnwise monochrome Bitmap constants.  Each input file gives "height=" and
 * "width=", then a line "=", then one line per pixel row enclosed in '[' and
 * ']', where ' ' is a clear pixel and any other character a set pixel, and
 * finally "end".  Lines that are empty or start with ';' are ignored outside
 * the pixel rows; "type=" lines are ignored.
 * <p>
 * -----------------------<br>
 * height=3<br>
 * width=4<br>
 * type=COLUMNWISE<br>
 * =<br>
 * [O  O]<br>
 * [ OO ]<br>
 * [O  O]<br>
 * end<br>
 * ------------------------<br>
 */
public class CompileIcon
{
    private static int      width;
    private static int      height;
    private static byte[][] data;

    /**
     * Compiles the given icon files into a single generated source file.
     *
     * @param args package=, class=, scope= and output= settings, followed by the input files
     */
    public static void run(String[] args)
    {
        Vector inputList = new Vector();
        String packageName = null;
        String className = null;
        String scope = "/*package*/";
        String outputFilename = null;

        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("package=")) {
                packageName = args[i].substring(1 + args[i].indexOf('='));
            }
            else if (args[i].startsWith("class=")) {
                className = args[i].substring(1 + args[i].indexOf('='));
            }
            else if (args[i].startsWith("scope=")) {
                scope = args[i].substring(1 + args[i].indexOf('='));
            }
            else if (args[i].startsWith("output=")) {
                outputFilename = args[i].substring(1 + args[i].indexOf('='));
            }
            else {
                inputList.addElement(args[i]);
            }
        }
        if (outputFilename == null) {
            System.err.println("Missing output specifier");
            printUsage();
        }

        try {
            Writer w = new FileWriter(outputFilename);
            writeHeader(w, packageName, className, scope);
            for (Enumeration e = inputList.elements(); e.hasMoreElements();) {
                // Reset global vars.
                width = 0;
                height = 0;
                data = null;
                String filename = (String)e.nextElement();
                File file = new File(filename);
                LineNumberReader r = new LineNumberReader(new FileReader(file));
                String iconName = file.getName();
                int ext = iconName.indexOf('.');
                if (ext != -1) {
                    iconName = iconName.substring(0, ext);
                }
                readBitmap(r);
                writeColumnData(w, iconName);
                writeBitmapDecl(w, iconName, scope);
                r.close();
            }
            writeFooter(w);
            w.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Reads in the bitmap from a File.
     */
    private static void readBitmap(LineNumberReader lr) throws ParseError, IOException
    {
        String line;
        char current = 0;
        String[] dataLines = null;
        int row = -1;

        while (true) {
            line = lr.readLine();
            if (line == null) {
                // Completed getting bitmap
                return;
            }
            line = line.trim();
            if (line.length() == 0 || line.charAt(0) == ';') {
                if (row != -1) {
                    throw new ParseError("Unexpected data on line " + lr.getLineNumber());
                }
                continue; // Do nothing with whitespace or comments...
            }
            else if (line.startsWith("[")) {
                if (row == -1) {
                    throw new ParseError("Unexpected data on line " + lr.getLineNumber());
                }
                else {
                    line = line.substring(1, line.length() - 1);
                    byte[] datarow = data[row >> 3];
                    int iBitRowMask = 1 << (row & 7);
                    for (int x = 0; x < width; x++) {
                        if (line.charAt(x) != ' ') {
                            datarow[x] |= iBitRowMask;
                        }
                    }
                }
                row++;
                if (row == height) {
                    row = -1;
                }
            }
            else if (line.startsWith("=")) {
                if (row != -1) {
                    throw new IOException("Unexpected data on line " + lr.getLineNumber());
                }
                data = new byte[(height + 7) >> 3][];
                for (int y = 0; y < data.length; y++) {
                    data[y] = new byte[width];
                }
                row = 0;
            }
            else if (line.startsWith("height=")) {
                height = Integer.parseInt(line.substring(1 + line.indexOf('=')));
            }
            else if (line.startsWith("width=")) {
                width = Integer.parseInt(line.substring(1 + line.indexOf('=')));
            }
            else if (line.startsWith("type=")) {
                // nothing
            }
            else {
                break;
            }
        }
        if (!line.startsWith("end")) {
            throw new ParseError("Unexpected data on line " + lr.getLineNumber());
        }
    }

    private static void writeBitmapDecl(Writer w, String name, String scope) throws IOException
    {
        w
            .write("    " + scope
                   + " static final Bitmap "
                   + name
                   + " = new Bitmap("
                   + "Bitmap.COLUMNWISE_MONOCHROME, "
                   + width
                   + ", "
                   + height
                   + ", "
                   + name
                   + "Data);\n\n");
    }

    private static void writeHeader(Writer w, String packageName, String className, String scope)
        throws IOException
    {
        w.write("// DO NOT EDIT!  This file is automatically generated.\n\n");
        if (packageName != null) {
            w.write("package " + packageName + ";\n\n");
        }
        w.write("import net.rim.device.api.system.*;\n\n");
        w.write(scope + " final class " + className + "\n{\n");
    }

    private static void writeFooter(Writer w) throws IOException
    {
        w.write("}\n");
    }

    private static void writeRowData(Writer w, String name) throws IOException
    {
        w.write("    private static final byte[] " + name + "Data = {\n");
        for (int row = 0; row < data.length; row++) {
            w.write("        ");
            for (int x = 0; x < width; x++) {
                w.write(data[row][x] + ",");
            }
            w.write("\n");
        }
        w.write("    };\n\n");
    }

    private static void writeColumnData(Writer w, String name) throws IOException
    {
        w.write("    private static final byte[] " + name + "Data = {\n");
        for (int x = 0; x < width; x++) {
            w.write("        ");
            for (int row = 0; row < data.length; row++) {
                w.write(data[row][x] + ",");
            }
            w.write("\n");
        }
        w.write("    };\n\n");
    }

    private static void printUsage()
    {
        System.err
            .println("Usage: CompileIcon [package=<package name>] [scope=public|private]"
                     + " class=<class name> output=<output file> file ...");
        System.exit(1);
    }

}
