package net.rim.ide;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import net.rim.interpreter.CompiledScript;
import net.rim.codegen.nodes.CompilerEnvironment;
import net.rim.codegen.nodes.ParserException;

/**
 * Represents a file as a tree node.
 * @see net.rim.ide.WorkspaceProjectNode
 */
class WorkspaceFileNode extends WorkspaceTreeNode {
	/**
	 * Construct from the project node and the file.
	 */
	WorkspaceFileNode(WorkspaceProjectNode project, File file) {
		super(file, project.relativePathOf(file));

		String name = file.getPath();
		// The first matching suffix wins and sets exactly one type flag; the checks are
		// case-sensitive except for image extensions.
		if (name.endsWith(".rrc")) {
			languageResource = true;
		} else if (name.endsWith(".rrh")) {
			resourceHeader = true;
		} else if (name.endsWith(".rdb")) {
			rdb = true;
		} else if (name.endsWith(".jad")) {
			jad = true;
		} else if (name.endsWith(".java")) {
			javaSource = true;
		} else if (name.endsWith(".js") || name.endsWith(".ecma")) {
			ecmascript = true;
		} else if (name.endsWith(".jar")) {
			jar = true;
			// Reads the jar manifest at construction time; an unreadable jar simply leaves midpJar
			// false.
			if (isMidpJarFile(file)) {
				midpJar = true;
			}
		} else if (name.endsWith(".key")) {
			keyFile = true;
		} else {
			// Image extensions are compared against the lowercased path, so "PIC.PNG" and
			// "pic.png" both count as resources.
			String lower = name.toLowerCase();
			for (int i = 0; i < Util.IMAGE_EXTENSIONS.length; i++) {
				if (lower.endsWith(Util.IMAGE_EXTENSIONS[i])) {
					resource = true;
					// The return only stops the loop early; every earlier branch has already
					// assigned its flag.
					return;
				}
			}
		}
	}
	/**
	 * Placeholders: %1 is the name of the serialized script, loaded as a resource from the root,
	 * and %2 is a timestamp suffix that makes the class name unique.
	 */
	static final String ecmascriptTemplate =
		"package net.rim.ecmascript.runtime;\n"
		+ "\n"
		+ "import net.rim.device.api.system.*;\n"
		+ "import net.rim.device.api.ui.*;\n"
		+ "import net.rim.device.api.ui.container.*;\n"
		+ "import net.rim.device.api.ui.component.*;\n"
		+ "import java.io.*;\n"
		+ "import net.rim.ecmascript.compiler.Compiler;\n"
		+ "import net.rim.ecmascript.compiler.CompileError;\n"
		+ "import net.rim.ecmascript.compiler.Compiler;\n"
		+ "import net.rim.ecmascript.runtime.CompiledScript;\n"
		+ "import net.rim.ecmascript.runtime.GlobalObject;\n"
		+ "import net.rim.ecmascript.runtime.ThrownValue;\n"
		+ "import net.rim.ecmascript.runtime.JavaObject;\n"
		+ "import net.rim.ecmascript.runtime.ESObject;\n"
		+ "import net.rim.ecmascript.runtime.Value;\n"
		+ "\n"
		+ "class ECMAScriptUiApplication%2 extends UiApplication\n"
		+ "{\n"
		+ "    public ECMAScriptUiApplication%2()\n"
		+ "    {\n"
		+ "        try {\n"
		+ "            CompiledScript code;\n"
		+ "\t     long ctime = -System.currentTimeMillis();\n"
		+ "            try {\n"
		+ "                code = CompiledScript.deserialize( this.getClass().getResourceAsStream( \"/%1\" ) );\n"
		+ "\t         ctime += System.currentTimeMillis();\n"
		+ "            } catch( IOException ioe ) {\n"
		+ "                throw new Error( ioe.toString() );\n"
		+ "            }\n"
		+ "            try {\n"
		+ "                long itime = -System.currentTimeMillis();\n"
		+ "                GlobalObject global = GlobalObject.newInstance();\n"
		+ "                global.addField( \"application\", ESObject.ReadOnly+ESObject.DontDelete, Value.makeObjectValue( JavaObject.createInstance( this ) ) );\n"
		+ "                ESObject script = new ESObject();\n"
		+ "                global.addField( \"script\", ESObject.ReadOnly+ESObject.DontDelete, Value.makeObjectValue( script ) );\n"
		+ "                itime += System.currentTimeMillis();\n"
		+ "                System.out.println( \"Init time:\" + Double.toString( (double)itime / 1000 ) );\n"
		+ "                script.addField( \"initTime\", ESObject.ReadOnly+ESObject.DontDelete, Value.makeLongValue( itime ) );\n"
		+ "                script.addField( \"compileTime\", ESObject.ReadOnly+ESObject.DontDelete, Value.makeLongValue( ctime ) );\n"
		+ "                global.run( System.out, code );\n"
		+ "            } catch( ThrownValue tv ) {\n"
		+ "                System.out.println( \"Runtime Error:\" + tv.toString() );\n"
		+ "                throw new Error( tv.toString() );\n"
		+ "            }\n"
		+ "        } catch( CompileError ce ) {\n"
		+ "            System.out.println( \"Compile Error:\" + ce.toString() );\n"
		+ "            throw new Error( ce.toString() );\n"
		+ "        }\n"
		+ "    }\n"
		+ "\n"
		+ "    public static void main(String[] args)\n"
		+ "    {\n"
		+ "        new ECMAScriptUiApplication%2().enterEventDispatcher();\n"
		+ "    }\n"
		+ "}\n";
	/**
	 * Writes the compiled script beside this node's file as "ecmascript<millis>.ser". The File is
	 * returned even if compilation or writing failed, so it may not exist.
	 */
	private File compileEcmascript(File file) {
		File fout = new File(getFile().getParent() +
				File.separator+"ecmascript" +
				System.currentTimeMillis() +
				".ser");
		
		try {						
			FileInputStream in = new FileInputStream(file);			
			InputStreamReader rdr = new InputStreamReader(in);			
			try {
				// The reader is drained to end of stream so the whole source is passed on.
				StringBuffer source = new StringBuffer();
				char[] buf = new char[1024];
				int count;
				while ((count = rdr.read(buf, 0, buf.length)) != -1) {
					source.append(buf, 0, count);
				}
				
				CompilerEnvironment compiler =
					new CompilerEnvironment(source.toString());
				CompiledScript script = compiler.compile();
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				script.serialize(bout);
				
				FileOutputStream stream = new FileOutputStream(fout);
				stream.write(bout.toByteArray());
				stream.close();
			} finally {
				rdr.close();
			}
		} catch (ParserException ce) {						
			// error in compilation
		} catch(IOException ioe) {			
		}
		
		return fout;
	}
	/**
	 * Returns the files to build for this node. An ECMAScript source
	 * yields a generated Java wrapper and the compiled script.
	 */
	public File[] getFilesToBuild(String rimBin) {
		// Non-script files build as themselves, as a single-element array.
		if (ecmascript == false) {
			return new File[] { super.getFile() };
		}
		
		// Index 0 holds the generated Java wrapper and index 1 the serialized script; the wrapper
		// needs fa[1]'s name, so compilation runs first.
		File[] fa = new File[2];			
		
		// 1) compile .js
		fa[1] = compileEcmascript(super.getFile());
		
		// 2) create class.java
		File javaFile = new File(super.getFile().getPath()+".java");
		fa[0]=javaFile;
		try {
			PrintStream p = new PrintStream(new FileOutputStream(javaFile));
			// %2 is replaced before %1. The timestamp here differs from the one in the .ser name,
			// so the class and resource names do not match.
			p.print(Util.replaceAll(Util.replaceAll(
					ecmascriptTemplate,"%2",Long.toString(System.currentTimeMillis())),
					"%1",fa[1].getName()));
		} catch(FileNotFoundException fnfe) {}						
		
		return fa;
	}
	
	/**
	 * True only when the manifest's MicroEdition-Profile is exactly "MIDP-1.0" or "MIDP-2.0". A
	 * missing manifest or attribute, or an I/O error, gives false.
	 */
	private boolean isMidpJarFile(File file) {
		boolean result = false;
		try {
			// false turns off signature verification while opening.
			JarFile jar = new JarFile(file, false);
			Manifest manifest = jar.getManifest();
			if (manifest != null) {
				Attributes attributes = manifest.getMainAttributes();
				String profile = attributes.getValue("MicroEdition-Profile");
				if (profile != null) {
					if (profile.equals("MIDP-1.0")) {
						result = true;
					} else if (profile.equals("MIDP-2.0")) {
						result = true;
					}
				}
			}
			jar.close();
		} catch(IOException e) {
			// ignore
		}
		return result;
	}
	/**
	 * Returns true if this is a language resource.
	 */
	public boolean getIsLanguageResource() {
		return languageResource;
	}
	boolean isRdb() {
		return rdb;
	}
	/**
	 * Returns true if this file has a ".jad" extension.
	 */
	boolean isJad() {
		return jad;
	}
	/**
	 * Returns true if this is a resource header file.
	 */
	public boolean getIsResourceHeader() {
		return resourceHeader;
	}
	/**
	 * Returns true if this file was marked to be excluded from the app.
	 */
	boolean isNoBuild() {
		return noBuild;
	}
	/**
	 * Sets this file was marked to be excluded from the app.
	 */
	void setNoBuild(boolean dontBuild) {
		noBuild = dontBuild;
	}
	/**
	 * Returns true if this file was marked to not be included in the
	 * dependencies file.
	 */
	boolean isNoDepend() {
		return noDepend;
	}
	/**
	 * Sets if this file was marked to not be included in the dependencies file.
	 */
	void setNoDepend(boolean dontDepend) {
		noDepend = dontDepend;
	}
	/**
	 * Returns true if this is a ".jar" file.
	 */
	boolean isJar() {
		return jar;
	}
	/**
	 * Returns true if this is a MIDP JAR File.
	 */
	boolean isMidpJar() {
		return midpJar;
	}
	/**
	 * Returns true if this is a resource or a key file.
	 */
	public boolean getIsResource() {
		// Key files count as resources for callers of this method, but not for isResourceFile().
		return resource || keyFile;
	}
	/**
	 * Returns true if this file is a resource.
	 */
	boolean isResourceFile() {
		return resource;
	}
	/**
	 * Returns true if this file is a key file.
	 */
	boolean isKeyFile() { return keyFile; }
	/**
	 * Returns true if this file is a Java source file.
	 */
	boolean isJavaSource() {
		return javaSource;
	}
	boolean isEcmascript() {
		return ecmascript;
	}
	/**
	 * Returns true if this file is a ".jar", a resource or a key file.
	 */
	boolean isAnyResource() {
		return jar || resource || keyFile;
	}
	/**
	 * The custom build of this file, set in its properties dialog: the output it makes and the
	 * command that makes it; both null when there is none.
	 */
	File getCustomBuildFile() {
		return customBuildFile;
	}
	String getCustomBuildCommand() {
		return customBuildCommand;
	}
	void setCustomBuild(File target, String command) {
		customBuildFile = target;
		customBuildCommand = command;
	}
	File customBuildFile;
	String customBuildCommand;
	/**
	 * True if any child node is similar to the given object.
	 */
	public boolean isSimilarTo(Object o) {
		// Delegates to the children only; the node itself is never compared.
		for (int i = 0, n = getChildCount(); i < n; i++) {
			Object child = getChildAt(i);
			if (child instanceof SimilarTreeNode) {
				if (((SimilarTreeNode) child).isSimilarTo(o)) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * True if this file is left out of the dependencies file.
	 */
	boolean noDepend;
	/**
	 * True if this file is left out of the build.
	 */
	boolean noBuild;
	/**
	 * If the file is a .jar file, and if it is a MIDP .jar file.
	 */
	boolean jar, midpJar;
	/**
	 * If the file has one of the image extensions.
	 */
	boolean resource;
	/**
	 * If the file is a ".key" file.
	 */
	boolean keyFile;
	/**
	 * If the file is a Java source code file (.java).
	 */
	boolean javaSource;
	/**
	 * If the file is an Ecmascript source (.js|.ecma)
	 */
	boolean ecmascript;
	/**
	 * If the file is a JAD file
	 */
	boolean jad;
	/**
	 * If the file is a language resource file.
	 */
	boolean languageResource;
	/**
	 * Was this file a resource header?
	 */
	boolean resourceHeader;
	/**
	 * If the file is a RIM Database (.rdb) file.
	 */
	boolean rdb;
}
