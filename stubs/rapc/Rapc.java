/*
 * Stand-in for the device compiler rapc (a host program the IDE runs through its RapcCommand
 * setting, and the generated makefile through "@<RapcCommand> ..."). It is not rapc: it makes no
 * device code. It takes the arguments the IDE builds, checks its inputs, compiles the Java sources
 * with the JDK's javac and writes the outputs the IDE expects, so a build, its up-to-date check,
 * deploy and the debugger can run.
 *
 * Usage: rapc [options] codename=<base>|library=<base> [-midlet] [<name>.rapc] [import=a.jar;b.jar]
 *             [def=..] [listing=..] [package:<p>=<key>] [class:<c>=<key>] [@<file of arguments>]
 *             <sources: .java, and .png/.gif/.jpg/.rrh/.rrc/.key/... packed as they are>
 * Paths are relative to the working directory (the IDE runs it in the workspace directory).
 * Other options (-quiet, -cr, -rv=.., warnkey=.., nativedefines=.., ...) are accepted and ignored.
 *
 * Outputs, next to <base>: <base>.jar (classes, resources, the .rapc attributes as the manifest),
 * <base>.cod (a text description of the module, for the simulator stand-in and the up-to-date
 * check), <base>.csl (the classes of the module, one per line), <base>.cso (the module and the
 * libraries it imports), <base>.debug (debug information in net.rim.dwarf.Module's format: classes,
 * statics, methods, code ranges, line numbers, parameters and locals read from the compiled class files,
 * and each class's superclass chain as compiled against) and <base>.jad with
 * -midlet. The .cod's modification time is the .debug's timestamp (seconds), as the debugger
 * checks.
 *
 * Errors are printed as "<absolute file>:<line>: error: <message>" (a missing input as line 1),
 * and the exit code is then 1; usage errors exit 2.
 */
package rapc;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import net.rim.dwarf.AddressRange;
import net.rim.dwarf.DebugClass;
import net.rim.dwarf.DebugMethod;
import net.rim.dwarf.DebugVariable;
import net.rim.dwarf.LineNumber;
import net.rim.dwarf.Module;
import net.rim.dwarf.PrimitiveType;
import net.rim.dwarf.Type;

public class Rapc
{
    private String base;
    private boolean library, midlet;
    private File rapcFile;
    private final List imports = new ArrayList();
    private final List javaSources = new ArrayList();
    private final List resources = new ArrayList();
    private int errors;

    public static void main(String[] args)
    {
        System.exit(new Rapc().run(args));
    }

    int run(String[] args)
    {
        List all = new ArrayList();
        try
        {
            expand(args, all);
        }
        catch (IOException e)
        {
            System.out.println("rapc: error: " + e.getMessage());
            return 2;
        }
        for (int i = 0; i < all.size(); i++)
            take((String)all.get(i));
        if (base == null)
        {
            System.out.println("rapc: error: codename=<name> or library=<name> is required");
            return 2;
        }
        if (rapcFile != null)
            require(rapcFile);
        for (int i = 0; i < imports.size(); i++)
            require((File)imports.get(i));
        for (int i = 0; i < javaSources.size(); i++)
            require((File)javaSources.get(i));
        for (int i = 0; i < resources.size(); i++)
            require((File)resources.get(i));
        if (errors != 0)
            return 1;
        File classes = null;
        try
        {
            classes = File.createTempFile("rapc", ".classes");
            classes.delete();
            classes.mkdirs();
            if (!compile(classes))
                return 1;
            writeOutputs(classes);
            return 0;
        }
        catch (IOException e)
        {
            System.out.println(new File(base).getAbsolutePath() + ".cod:1: error: " + e);
            return 1;
        }
        finally
        {
            if (classes != null)
                delete(classes);
        }
    }

    /** Unquotes the arguments and reads @file arguments (one per line) in their place. */
    private static void expand(String[] args, List out) throws IOException
    {
        for (int i = 0; i < args.length; i++)
        {
            String a = unquote(args[i].trim());
            if (a.length() == 0)
                continue;
            if (a.startsWith("@"))
            {
                BufferedReader r = new BufferedReader(new FileReader(a.substring(1)));
                List lines = new ArrayList();
                for (String line = r.readLine(); line != null; line = r.readLine())
                    lines.add(line);
                r.close();
                expand((String[])lines.toArray(new String[lines.size()]), out);
            }
            else
                out.add(a);
        }
    }

    private static String unquote(String s)
    {
        // Quotes may wrap the whole argument or the value after '=' (codename="a b").
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) != '"')
                sb.append(s.charAt(i));
        return sb.toString();
    }

    private void take(String a)
    {
        String lower = a.toLowerCase(Locale.ENGLISH);
        if (lower.startsWith("codename="))
            base = a.substring(9);
        else if (lower.startsWith("library="))
        {
            base = a.substring(8);
            library = true;
        }
        else if (lower.equals("-midlet"))
            midlet = true;
        else if (lower.startsWith("import="))
        {
            String[] jars = a.substring(7).split(File.pathSeparator.equals(";") ? ";" : "[;:]");
            for (int i = 0; i < jars.length; i++)
                if (jars[i].length() != 0)
                    imports.add(new File(jars[i]));
        }
        else if (a.startsWith("-") || a.indexOf('=') != -1)
            return; // options the stand-in has no use for
        else if (lower.endsWith(".rapc"))
            rapcFile = new File(a);
        else if (lower.endsWith(".java"))
            javaSources.add(new File(a));
        else
            resources.add(new File(a));
    }

    private void require(File f)
    {
        if (!f.exists())
        {
            System.out.println(f.getAbsolutePath() + ":1: error: file not found");
            errors++;
        }
    }

    private boolean compile(File classes) throws IOException
    {
        if (javaSources.isEmpty())
            return true;
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac == null)
        {
            System.out.println(((File)javaSources.get(0)).getAbsolutePath() + ":1: error: no Java compiler (a JDK is needed)");
            return false;
        }
        DiagnosticCollector diagnostics = new DiagnosticCollector();
        StandardJavaFileManager files = javac.getStandardFileManager(diagnostics, null, null);
        StringBuffer cp = new StringBuffer();
        for (int i = 0; i < imports.size(); i++)
        {
            if (cp.length() != 0)
                cp.append(File.pathSeparator);
            cp.append(((File)imports.get(i)).getPath());
        }
        List options = new ArrayList(Arrays.asList(new String[] { "-g", "-nowarn", "-encoding", "UTF-8",
            "-d", classes.getPath(), "-cp", cp.toString() }));
        Iterable units = files.getJavaFileObjectsFromFiles(javaSources);
        boolean ok = javac.getTask(null, files, diagnostics, options, null, units).call().booleanValue();
        for (int i = 0; i < diagnostics.getDiagnostics().size(); i++)
        {
            Diagnostic d = (Diagnostic)diagnostics.getDiagnostics().get(i);
            if (d.getKind() != Diagnostic.Kind.ERROR)
                continue;
            String name = d.getSource() == null ? new File(base).getAbsolutePath() + ".cod"
                : new File(((JavaFileObject)d.getSource()).toUri()).getAbsolutePath();
            System.out.println(name + ":" + Math.max(1, d.getLineNumber()) + ": error: " + d.getMessage(Locale.ENGLISH));
        }
        files.close();
        return ok;
    }

    private void writeOutputs(File classes) throws IOException
    {
        File baseFile = new File(base);
        String name = baseFile.getName();
        if (baseFile.getParentFile() != null)
            baseFile.getParentFile().mkdirs();
        List classFiles = new ArrayList();
        listClasses(classes, classes, classFiles);

        // .jar: classes, resources and the .rapc attributes as the manifest.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        List rapcLines = new ArrayList();
        if (rapcFile != null)
        {
            BufferedReader r = new BufferedReader(new FileReader(rapcFile));
            for (String line = r.readLine(); line != null; line = r.readLine())
            {
                rapcLines.add(line);
                int colon = line.indexOf(':');
                if (colon > 0)
                    try
                    {
                        manifest.getMainAttributes().putValue(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                    catch (IllegalArgumentException ignored)
                    {
                        // a name a manifest can't hold
                    }
            }
            r.close();
        }
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(base + ".jar"), manifest);
        for (int i = 0; i < classFiles.size(); i++)
        {
            String entry = (String)classFiles.get(i);
            jar.putNextEntry(new JarEntry(entry));
            jar.write(read(new File(classes, entry)));
            jar.closeEntry();
        }
        for (int i = 0; i < resources.size(); i++)
        {
            File f = (File)resources.get(i);
            if (f.getName().toLowerCase(Locale.ENGLISH).endsWith(".jar"))
                continue;
            jar.putNextEntry(new JarEntry(f.getName()));
            jar.write(read(f));
            jar.closeEntry();
        }
        jar.close();

        // .debug, from the class files' methods and line tables.
        // Rounded up to a whole second (the .cod's time carries it), so every input written before
        // this build is older than the .cod and the IDE's up-to-date check sees it built.
        int timestamp = (int)((System.currentTimeMillis() + 999L) / 1000L);
        Module module = new Module(name, timestamp);
        int offset = 0, staticIndex = 0;
        List parsed = new ArrayList();
        for (int i = 0; i < classFiles.size(); i++)
            parsed.add(new ClassFile(read(new File(classes, (String)classFiles.get(i)))));
        URL[] jars = new URL[imports.size()];
        for (int i = 0; i < jars.length; i++)
            jars[i] = ((File)imports.get(i)).toURI().toURL();
        ClassLoader compiledAgainst = new URLClassLoader(jars, null);
        Map made = new HashMap();
        for (int i = 0; i < classFiles.size(); i++)
        {
            ClassFile cf = (ClassFile)parsed.get(i);
            DebugClass dc = debugClass(cf.name, parsed, compiledAgainst, made);
            DebugMethod[] methods = new DebugMethod[cf.methods.size()];
            for (int m = 0; m < methods.length; m++)
            {
                ClassFile.Method cm = (ClassFile.Method)cf.methods.get(m);
                LineNumber[] lines = new LineNumber[cm.lines.size() / 2];
                for (int l = 0; l < lines.length; l++)
                    lines[l] = new LineNumber(offset + ((Integer)cm.lines.get(2 * l)).intValue(),
                        ((Integer)cm.lines.get(2 * l + 1)).intValue());
                Arrays.sort(lines, new java.util.Comparator() {
                    public int compare(Object a, Object b)
                    {
                        return ((LineNumber)a).getOffset() - ((LineNumber)b).getOffset();
                    }
                });
                // Parameters (this included) take the first slots; the other variables are locals.
                int paramSlots = (cm.access & 0x0008) != 0 ? 0 : 1;
                String args = cm.descriptor.substring(1, cm.descriptor.indexOf(')'));
                for (int k = 0; k < args.length(); k++)
                {
                    char c = args.charAt(k);
                    paramSlots += (c == 'J' || c == 'D') ? 2 : 1;
                    while (c == '[')
                        c = args.charAt(++k);
                    if (c == 'L')
                        k = args.indexOf(';', k);
                }
                List params = new ArrayList(), locals = new ArrayList();
                for (int v = 0; v < cm.locals.size(); v++)
                {
                    Object[] lv = (Object[])cm.locals.get(v);
                    int start = offset + ((Integer)lv[0]).intValue();
                    int slot = ((Integer)lv[4]).intValue();
                    DebugVariable dv = new DebugVariable((String)lv[2], valueType((String)lv[3]), slot,
                        new AddressRange(start, start + ((Integer)lv[1]).intValue()));
                    (slot < paramSlots ? params : locals).add(dv);
                }
                methods[m] = new DebugMethod(cm.name, cm.access, returnType(cm.descriptor),
                    (DebugVariable[])params.toArray(new DebugVariable[params.size()]),
                    new AddressRange(offset, offset + cm.codeLength), lines,
                    (DebugVariable[])locals.toArray(new DebugVariable[locals.size()]));
                offset += Math.max(1, cm.codeLength);
            }
            // Statics: offset = index of the static in the module.
            net.rim.dwarf.DebugField[] statics = new net.rim.dwarf.DebugField[cf.statics.size()];
            for (int s = 0; s < statics.length; s++)
            {
                Object[] f = (Object[])cf.statics.get(s);
                statics[s] = new net.rim.dwarf.DebugField((String)f[0], valueType((String)f[1]), ((Integer)f[2]).intValue(), staticIndex++);
            }
            dc.setMembers(new Type[0], new net.rim.dwarf.DebugField[0], statics, methods, new Type[0]);
            module.addType(dc);
        }
        FileOutputStream debug = new FileOutputStream(base + ".debug");
        module.write(debug);
        debug.close();

        // .csl, .cso, .jad and last the .cod, whose time tells the debugger the module's time.
        PrintWriter csl = new PrintWriter(new FileOutputStream(base + ".csl"));
        for (int i = 0; i < classFiles.size(); i++)
        {
            String c = (String)classFiles.get(i);
            csl.println(c.substring(0, c.length() - ".class".length()).replace('/', '.'));
        }
        csl.close();
        PrintWriter cso = new PrintWriter(new FileOutputStream(base + ".cso"));
        cso.println((library ? "library " : "module ") + name);
        for (int i = 0; i < imports.size(); i++)
            cso.println("import " + ((File)imports.get(i)).getName());
        cso.close();
        if (midlet)
        {
            PrintWriter jad = new PrintWriter(new FileOutputStream(base + ".jad"));
            for (int i = 0; i < rapcLines.size(); i++)
                jad.println(rapcLines.get(i));
            jad.println("RIM-COD-URL: " + name + ".cod");
            jad.close();
        }
        File cod = new File(base + ".cod");
        PrintWriter out = new PrintWriter(new FileOutputStream(cod));
        out.println("module " + name);
        out.println("type " + (library ? "library" : "application"));
        out.println("time " + timestamp);
        out.println("classes " + classFiles.size());
        out.close();
        cod.setLastModified(timestamp * 1000L);
    }

    /**
     * The debug class of a class name (made once, in made), its superclass made first: a class of
     * this module by its index here, else the class it was compiled against (in the imports, or the
     * JDK's in place of the device runtime), declared with no members and index -1 as the class of
     * another module. Null for a class none of them holds.
     */
    private static DebugClass debugClass(String name, List parsed, ClassLoader compiledAgainst, Map made) throws IOException
    {
        if (made.containsKey(name))
            return (DebugClass)made.get(name);
        int index = parsed.size() - 1;
        while (index >= 0 && !((ClassFile)parsed.get(index)).name.equals(name))
            index--;
        ClassFile cf = index >= 0 ? (ClassFile)parsed.get(index) : null;
        if (cf == null)
        {
            InputStream in = compiledAgainst.getResourceAsStream(name + ".class");
            if (in == null)
                return null;
            cf = new ClassFile(read(in));
        }
        DebugClass superClass = cf.superName == null ? null : debugClass(cf.superName, parsed, compiledAgainst, made);
        int dot = name.lastIndexOf('/');
        String simple = name.substring(dot + 1);
        DebugClass dc = new DebugClass(dot == -1 ? "" : name.substring(0, dot).replace('/', '.'), simple,
            100 + (index >= 0 ? index : parsed.size() + made.size()), cf.sourceFile == null ? simple + ".java" : cf.sourceFile,
            index, superClass, cf.access);
        made.put(name, dc);
        return dc;
    }

    /** The VM's primitive type of a method's result; void stands for an object too. */
    private static Type returnType(String descriptor)
    {
        String codes = "ZBCSIJ   VFD";
        char r = descriptor.charAt(descriptor.indexOf(')') + 1);
        int code = codes.indexOf(r) + 1;
        if (code <= 0)
            code = 10;
        String[] names = { "", "boolean", "byte", "char", "short", "int", "long", "", "", "", "void", "float", "double" };
        return new PrimitiveType(names[code], code, code == 10 ? 0 : code == 6 || code == 12 ? 8 : 4);
    }

    /** The VM's primitive type of a variable; void stands for an object. */
    private static Type valueType(String descriptor)
    {
        return returnType("()" + descriptor);
    }

    private static void listClasses(File root, File dir, List out)
    {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++)
        {
            if (files[i].isDirectory())
                listClasses(root, files[i], out);
            else if (files[i].getName().endsWith(".class"))
                out.add(files[i].getPath().substring(root.getPath().length() + 1).replace(File.separatorChar, '/'));
        }
    }

    private static byte[] read(File f) throws IOException
    {
        return read(new FileInputStream(f));
    }

    private static byte[] read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n = in.read(buf); n != -1; n = in.read(buf))
            out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static void delete(File f)
    {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            delete(files[i]);
        f.delete();
    }

    /** The parts of a class file the .debug needs: name, superclass, source file, methods and line tables. */
    static class ClassFile
    {
        String name, superName, sourceFile;
        int access;
        final List methods = new ArrayList();
        final List statics = new ArrayList(); // {name, descriptor, access} of each static field

        static class Method
        {
            String name, descriptor;
            int access, codeLength;
            final List lines = new ArrayList(); // start pc, line, start pc, line, ...
            final List locals = new ArrayList(); // {start pc, length, name, descriptor, slot} each
        }

        ClassFile(byte[] bytes) throws IOException
        {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(bytes));
            in.readInt();
            in.readUnsignedShort();
            in.readUnsignedShort();
            int count = in.readUnsignedShort();
            Object[] pool = new Object[count];
            for (int i = 1; i < count; i++)
            {
                int tag = in.readUnsignedByte();
                switch (tag)
                {
                case 1: pool[i] = in.readUTF(); break;
                case 7: case 8: case 16: case 19: case 20: pool[i] = new Integer(in.readUnsignedShort()); break;
                case 15: in.skipBytes(3); break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: in.skipBytes(4); break;
                case 5: case 6: in.skipBytes(8); i++; break;
                default: throw new IOException("bad class file constant " + tag);
                }
            }
            access = in.readUnsignedShort();
            name = (String)pool[((Integer)pool[in.readUnsignedShort()]).intValue()];
            int superIndex = in.readUnsignedShort();
            superName = superIndex == 0 ? null : (String)pool[((Integer)pool[superIndex]).intValue()];
            in.skipBytes(2 * in.readUnsignedShort());
            int fields = in.readUnsignedShort();
            for (int i = 0; i < fields; i++)
            {
                int fa = in.readUnsignedShort();
                Object[] f = { pool[in.readUnsignedShort()], pool[in.readUnsignedShort()], new Integer(fa) };
                if ((fa & 0x0008) != 0)
                    statics.add(f);
                skipAttributes(in);
            }
            int nmethods = in.readUnsignedShort();
            for (int i = 0; i < nmethods; i++)
            {
                Method m = new Method();
                m.access = in.readUnsignedShort();
                m.name = (String)pool[in.readUnsignedShort()];
                m.descriptor = (String)pool[in.readUnsignedShort()];
                int attrs = in.readUnsignedShort();
                for (int a = 0; a < attrs; a++)
                {
                    String an = (String)pool[in.readUnsignedShort()];
                    int len = in.readInt();
                    if (!an.equals("Code"))
                    {
                        in.skipBytes(len);
                        continue;
                    }
                    in.skipBytes(4);
                    m.codeLength = in.readInt();
                    in.skipBytes(m.codeLength);
                    in.skipBytes(8 * in.readUnsignedShort());
                    int cattrs = in.readUnsignedShort();
                    for (int c = 0; c < cattrs; c++)
                    {
                        String cn = (String)pool[in.readUnsignedShort()];
                        int clen = in.readInt();
                        if (cn.equals("LocalVariableTable"))
                        {
                            int n = in.readUnsignedShort();
                            for (int l = 0; l < n; l++)
                                m.locals.add(new Object[] { new Integer(in.readUnsignedShort()), new Integer(in.readUnsignedShort()),
                                    pool[in.readUnsignedShort()], pool[in.readUnsignedShort()], new Integer(in.readUnsignedShort()) });
                            continue;
                        }
                        if (!cn.equals("LineNumberTable"))
                        {
                            in.skipBytes(clen);
                            continue;
                        }
                        int n = in.readUnsignedShort();
                        for (int l = 0; l < n; l++)
                        {
                            m.lines.add(new Integer(in.readUnsignedShort()));
                            m.lines.add(new Integer(in.readUnsignedShort()));
                        }
                    }
                }
                methods.add(m);
            }
            int attrs = in.readUnsignedShort();
            for (int a = 0; a < attrs; a++)
            {
                String an = (String)pool[in.readUnsignedShort()];
                int len = in.readInt();
                if (an.equals("SourceFile"))
                    sourceFile = (String)pool[in.readUnsignedShort()];
                else
                    in.skipBytes(len);
            }
        }

        private static void skipAttributes(DataInputStream in) throws IOException
        {
            int n = in.readUnsignedShort();
            for (int i = 0; i < n; i++)
            {
                in.readUnsignedShort();
                in.skipBytes(in.readInt());
            }
        }
    }
}
