/*
 * Compiles and runs ECMAScript test files from the command line. run parses option switches into
 * compile flags, a target version and run/verbose settings, then hands lists of file names to
 * loadSources. loadSources joins the files' text and passes it to compileAndRun. compileAndRun
 * compiles the script, round-trips the compiled form through serialize and deserialize, and
 * executes it in a fresh ScriptGlobal after defineTestFunctions and ScopeHooks install test
 * helpers. A file name ending in "-n.js" marks a negative test, where an error is the expected
 * outcome. Real failures print lines starting "FAILED!", while expected errors have that marker
 * rewritten.
 */
package net.rim.shell;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Vector;

import net.rim.runtime.RuntimeHelper;
import net.rim.codegen.nodes.CompilerEnvironment;
import net.rim.codegen.nodes.ParserException;
import net.rim.interpreter.CompiledScript;
import net.rim.interpreter.Conversions;
import net.rim.interpreter.FunctionObject;
import net.rim.interpreter.HostFunction;
import net.rim.interpreter.IndexedObject;
import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ScriptGlobal;
import net.rim.interpreter.ValueOps;

/**
 * Command-line harness that compiles and runs ECMAScript test files.
 */
class ShellMain
{

	public static void main(String []args)
	{
		new ShellMain().run(args);
	}

	void run(String []args)
	{
		// Options:
		//     -c, -dT, -di, -dp, -dt, -g, -l, -nl, -ns, -x  set compile flags
		//     -dv  verbose mode
		//     -nr  compile only
		//     -r   compile and run
		//     -s   source path prefix for the file names (next argument)
		//     -v1 .. -v5  target version 110 .. 150
		// Arguments following options are file names.
		//     An argument beginning with '@' names a file that lists input file names,
		//        one per line; each is compiled and run on its own.
		//     Otherwise, the remaining arguments are concatenated and
		//         compiled and run as one script.
		// Return codes:
		//     0: everything went OK
		//     1: an error occurred
		String fileName = "";
		int rc = 0;
		try
		{
			// Starts with bit 2 set; -g clears it and the other switches OR bits in, so "-c -ns"
			// gives 2|1|4 = 7.
			int compileFlags = 2;
			int targetVersion = 0;
			String srcPath = "";
			boolean verbose = false;
			boolean doRun = true;
			int i;
			// Options end at the first argument not starting with '-'; if none follows, args[i]
			// runs past the array and the outer catch prints FAILED with rc 1. The second
			// character, and for -d, -n and -v the third, picks the case; unknown letters are
			// ignored.
			for(i = 0; args[i].charAt(0) == '-'; i++)
			{
				switch(args[i].charAt(1))
				{
				default:
					break;
				case 'd':
					switch(args[i].charAt(2))
					{
					default:
						break;
					case 'i':
						compileFlags |= 0x10000000;
						break;
					case 'p':
						compileFlags |= 0x20000000;
						break;
					case 't':
						compileFlags |= 0x80000000;
						break;
					case 'T':
						// -dT sets both top bits: the 0x80000000 of -dt plus 0x40000000.
						compileFlags |= 0xc0000000;
						break;
					case 'v':
						verbose = true;
						break;
					} // esac
					break;
				case 'c':
					compileFlags |= 1;
					break;
				case 'g':
					compileFlags &= ~2;
					break;
				case 'l':
					compileFlags |= 0x8000000;
					break;
				case 'n':
					switch(args[i].charAt(2))
					{
					default:
						break;
					case 'l':
						compileFlags |= 8;
						break;
					case 'r':
						doRun = false;
						break;
					case 's':
						compileFlags |= 4;
						break;
					} // esac
					break;
				case 'x':
					compileFlags |= 0x10;
					break;
				case 'r':
					doRun = true;
					break;
				case 's':
					// Consumes the next argument as the prefix, and the loop's i++ then steps past
					// it. The prefix is joined with no separator, so "-s tests/" with a.js gives
					// tests/a.js.
					srcPath = args[++i];
					break;
				case 'v':
					switch(args[i].charAt(2))
					{
					default:
						break;
					case '1':
						targetVersion = 110;
						break;
					case '2':
						targetVersion = 120;
						break;
					case '3':
						targetVersion = 130;
						break;
					case '4':
						targetVersion = 140;
						break;
					case '5':
						targetVersion = 150;
						break;
					} // esac
					break;
				} // esac
			} // rof
			try
			{
				if(args[i].charAt(0) == '@')
				{
					BufferedReader indirectReader = new BufferedReader(
							new InputStreamReader(
							new FileInputStream(
							new File(args[i].substring(1)))));
					String nextLine;
					// Each listed line becomes its own one-file script with its own negative-test
					// check. loadSources and compileAndRun can call System.exit, so a fatal entry
					// ends the whole list.
					while((nextLine = indirectReader.readLine()) != null)
					{
						Vector v = new Vector();
						fileName = srcPath + nextLine;
						v.addElement(fileName);
						System.out.println(fileName);
						loadSources(v, compileFlags, fileName, doRun, targetVersion, verbose);
					}
				}
				else
				{
					Vector v = new Vector();
					fileName = "";
					// fileName ends as the last argument, without the prefix, and that name alone
					// decides whether the joined script is treated as a negative test.
					for(; i < args.length; i++)
					{
						fileName = args[i];
						v.addElement(srcPath + fileName);
					}
					loadSources(v, compileFlags, fileName, doRun, targetVersion, verbose);
				}
			}
			catch(IOException e)
			{
				System.out.println("FAILED! IO Exception: " + e.toString());
				rc = 1;
			}
		}
		catch(Throwable t)
		{
			System.out.println( "FAILED! " + t.toString() );
			t.printStackTrace();
			rc = 1;
		}
		System.out.println(fileName + ":OK");
		System.exit(rc);
	}


	/**
	 * Reads every file in order into one buffer with nothing inserted between them, so a file
	 * lacking a trailing newline runs into the next. An IO error exits the process with code 1
	 * instead of returning.
	 */
	void loadSources(Vector fileNames, int compileFlags, String fileName, boolean doRun, int targetVersion, boolean verbose)
	{
		try
		{
			FileInputStream input;
			InputStreamReader reader;
			char []chars;
			StringBuffer buffer = new StringBuffer();
			for(int i = 0, length = fileNames.size(); i < length; i++)
			{
				input = new FileInputStream(
						new File(fileNames.elementAt(i).toString()));
				reader = new InputStreamReader(input);
				// available() sizes the buffer, and reads repeat until end of stream; only the
				// chars actually read are appended to the script text.
				chars = new char[Math.max(input.available(), 1)];
				int n;
				while((n = reader.read(chars, 0, chars.length)) != -1)
					buffer.append(chars, 0, n);
			}
			compileAndRun(buffer.toString(), System.out, compileFlags, fileName, doRun, targetVersion, verbose);
		}
		catch(IOException e)
		{
			System.out.println("FAILED! IO Exception: " + e.toString());
			System.exit(1);
		}
	}


	/**
	 * Expected errors from negative tests pass through here, so their text shows "FAILED?" and the
	 * "FAILED!" marker stays only on real failures.
	 */
	String describeError(String errMsg)
	{
		return RuntimeHelper.replaceAll(errMsg, "FAILED!", "FAILED?");
	}

	/**
	 * Added to the global scope so scripts reach two hooks: assigning to __print__ prints the
	 * value, and reading __hello_world__ yields a fixed string.
	 */
	static class ScopeHooks extends IndexedObject
	{
		public boolean allowPut(String stringKey, long value) throws ScriptException
		{
			// Keys are compared by identity (==), so a key matches only when it is the same String
			// instance as the literal.
			if(stringKey == "__print__")
			{
				System.out.println(Conversions.toJavaString(value));
				return false;     // Don't actually allow the property set.
			}
			return true;
		}

		public long getOwnValue(String stringKey) throws ScriptException
		{
			if(stringKey == "__hello_world__")
				return ValueOps.fromString("hello world!");
			// Every other key reports notFound, so __hello_world__ is the only own value this
			// object supplies.
			return ValueOps.notFound;
		}
	}

	final static String coveragePath = "c:\\javascript.coverage";

	/**
	 * Returns quietly when the coverage file is absent; a failure opening it prints the stack
	 * trace and exits with code 1.
	 */
	void checkCoverage(ScriptGlobal global)
	{
		File cover = new File(coveragePath);
		try
		{
			if(!cover.exists())
				return;
			BufferedReader r = new BufferedReader (new InputStreamReader (new FileInputStream(cover)));
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			System.out.println("FAILED! to read " + cover);
			System.exit(1);
		}
	}

	void releaseGlobal(ScriptGlobal global)
	{
	}

	void compileAndRun(String script, PrintStream out, int compileFlags, String fileName, boolean doRun, int targetVersion, boolean verbose) throws IOException
	{
		fileName = fileName.trim();
		// A negative test passes when compilation fails or the script throws anything but
		// InternalError, and fails if the script completes.
		boolean doNegativeTest = fileName.endsWith("-n.js");

		CompiledScript op = null;
		try
		{
			CompilerEnvironment compiler = new CompilerEnvironment(script, targetVersion, out, compileFlags);
			op = compiler.compile();
			// Execution uses the copy read back from the serialized bytes, which exercises the
			// serialized form too. With -nr this step is skipped and nothing runs.
			if(doRun)
			{
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				op.serialize(bout);
				byte []serialized = bout.toByteArray();
				if(verbose)
					System.out.println("Code size: " + serialized.length);
				ByteArrayInputStream bin = new ByteArrayInputStream(serialized);
				op = CompiledScript.deserialize(bin);
			}
		}
		catch(ParserException pe)
		{
			if ( doNegativeTest )
			{
				System.out.println("Compile Error: " + describeError( pe.toString() ) );
				return;
			}
			// Outside negative tests a compile error ends the process with code 1.
			System.out.println( "FAILED! Compile Error: " + pe.toString() );
			System.exit(1);
		}
		if(doRun)
		{
			ScriptGlobal global = ScriptGlobal.create();
			try
			{
				checkCoverage(global);
				defineTestFunctions(global);
				global.reset2();
				// Hooks for __print__ and __hello_world__
				global.add(new ScopeHooks());
				global.execute(System.out, compileFlags, System.out, op);
				// Reached only when execute returned normally, which a negative test counts as a
				// failure.
				if(doNegativeTest)
					System.out.println("FAILED! Negative test completed without an exception");
				if(verbose)
					System.out.println("Opcodes executed: " + ScriptGlobal.instructionCount);
			}
			catch(ScriptException tce)
			{
				// InternalError counts as a failure even in a negative test. Failures caught here
				// are printed but not fatal, so with an @ list the next file still runs.
				// Exceptions other than ScriptException propagate to run's catch.
				if(doNegativeTest
						&& !tce.isOfClass("InternalError"))
				{
					System.out.println("Uncaught ECMAScript exception: " + describeError( tce.toString() ) );
					return;
				}
				System.out.println("FAILED! Uncaught ECMAScript exception: " + tce.toString() );
			}
			finally
			{
				// Runs on every exit from the try, including the early return for an expected
				// exception.
				releaseGlobal(global);
				global.releaseThread();
			}
		}
	}

	void defineTestFunctions(ScriptGlobal glob) throws ScriptException
	{
		// Passes the argument through Conversions.toNumber before squaring, so square(3) returns
		// 9.
		glob.add(new HostFunction("Global","square")
		{
			public long invoke() throws ScriptException
			{
				double d = Conversions.toNumber(argument(0));
				return ValueOps.fromDouble(d*d);
			}
		});
		// Labels the argument by its ValueOps.getType tag and content, e.g. "boolean(true)". Tags
		// 0 and 7 both print as number, 0 via getInteger and 7 as a double, and an unlisted tag
		// leaves "can't happen".
		glob.add(new HostFunction("Global", "typeOf")
		{
			public long invoke() throws ScriptException
			{
				long parm = argument(0);
				String typeOf = "can't happen";
				switch(ValueOps.getType(parm))
				{
				default:
					break;
				case 2:
					typeOf = "undefined";
					break;
				case 3:
					typeOf = "null";
					break;
				case 4:
					typeOf = "boolean(" + ValueOps.getBoolean(parm) + ")";
					break;
				case 0:
					typeOf = "number(" + ValueOps.getInteger(parm) + ")";
					break;
				case 7:
					typeOf = "number(" + Double.toString(ValueOps.toDouble(parm)) + ")";
					break;
				case 5:
					typeOf = "string(" + ValueOps.getString(parm) + ")";
					break;
				case 6:
					typeOf = "object(" + ValueOps.getObject(parm).getDefaultValue() + ")";
					break;
				} // esac
				return ValueOps.fromString(typeOf);
			}
		});
		glob.add(new HostFunction("Global", "tossException")
		{
			public long invoke() throws ScriptException
			{
				// Always throws, so scripts can test catching an exception raised from host code.
				throw ScriptException.create("this is a test");
			}
		});
		// For n > 0, calls the script's global calledBack with n - 1, so callBack(2) calls
		// calledBack(1). A calledBack that calls callBack in turn counts down and stops at 0,
		// where nothing is called. If calledBack is not a function, a ScriptException is raised.
		glob.add(new HostFunction("Global", "callBack")
		{
			public long invoke() throws ScriptException
			{
				int i = Conversions.toInt(argument(0));
				ScriptGlobal global = ScriptGlobal.current();
				if(i <= 0)
					return ValueOps.undefined;
				long v = global.get("calledBack");
				FunctionObject f = ValueOps.toFunction(v);
				if(f == null)
					throw ScriptException.create(Conversions.toJavaString(v) + " is not a function");
				global.callFunction(f, new long[]{ValueOps.fromInt(i-1)});
				return ValueOps.undefined;
			}
		});
	}
}
