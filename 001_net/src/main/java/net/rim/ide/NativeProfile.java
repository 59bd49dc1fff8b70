package net.rim.ide;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

class NativeProfile
{
	// Output goes to stdout by default, or to a sink supplied by the IDE (for example a text component)
	// when profiling is started from the IDE.
	interface OutputSink { void emit(Object out); }
	OutputSink out = null;
	void println(Object o) {
		if (out == null) 
			System.out.println(o);
		else
			out.emit(o);
	}

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Column widths shared by the table header and the table rows.
	private static DecimalFormat percentFormat = new DecimalFormat("##0.0%");
	private static int percentWidth = 7;
	private static int nameWidth = 74;
	private static int mapWidth = 16;
	private static int addressWidth = 17;
	private static int samplesWidth = 10;
	
	/**
	 * Pads on the left to len characters and never truncates. Example: lpad("5", 3) gives "  5".
	 * rpad pads on the right the same way.
	 */
	String lpad(String s, int len)
	{
		while (s.length() < len) {
			s = " " + s;
		}
		return s;
	}
	String rpad(String s, int len)
	{
		while (s.length() < len) {
			s = s + " ";
		}
		return s;
	}
	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	class Symbol {
		String name;	// name of symbol (eg: main)
		String mapName;	// name of .map or .elf file that this symbol is defined in.
		long start;		// start address.
		long end;		// end address
		int samples;	// number of samples from the dump file 
		int index;		// position in address order
		
		public String toString() {
			String percentString = percentFormat.format((double) samples / total);
			String s = name;
			// The name is cut to nameWidth unless -fullname is given. Other columns are never cut,
			// so longer values push later columns right.
			if (!fullName && s.length() > nameWidth) {
				s = name.substring(0, nameWidth);
			}
			return lpad(percentString,  percentWidth) + " " +
			rpad(s, nameWidth) + " " +
			rpad(mapName, mapWidth) + " " +
			rpad(Long.toHexString(start) + ":" + Long.toHexString(end), addressWidth) + " " +
			lpad("" + samples, samplesWidth);
		}
	    // overloading equals() to also check for ranges of addresses rather than only exact address.
		public boolean equals(Object other) {
			// Two symbols are equal when their address ranges overlap, not only when the addresses
			// match exactly.
			Symbol m = (Symbol) other;
			if (m.end < start) return false;
			if (end < m.start) return false;
			return true;
		}
	}
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	Vector symbols = new Vector();// vector of all symbols, sorted by address.
	boolean dump = false;			// doing the dump verb -dump
	boolean fullName = false;		// print full names
	boolean onlyGC = false;
	boolean noGC = false;
	int unknowns = 0;	// dump file addresses that did not map to a symbol
	int total = 0;		// total samples from dump file
	int GCCount = 0;	// samples from the dump file that are in GC
	int nonGCCount = 0;	// samples from the dump file that are not in GC

	/**
	 * Always throws after printing, so callers never continue past it.
	 */
	void fatal(String msg) throws IOException 
	{
		println("Error: " + msg);
		throw new IOException("fatal error");
	}
	
	void usage() {
		println("");
		println("Usage: NativeProfile [-fullname] file [file [...]]");
		println("Where: file is a valid .map, .elf or .dmp file");
		println("       -fullname: do not truncate method names");
		println("       -onlygc: show only garbage collection samples");
		println("       -nogc: supress garbage collection samples");
		println("Notes:");
		println("");
		println("- The .dmp file is created on the device.");
		println("    - Go into the VM 'bork' screen");
		println("    - choose 'Native profile start' and 'Continue'");
		println("    - perform operations you wish to profile");
		println("    - Go into the VM 'bork' screen");
		println("    - choose 'Native profile end' and 'Continue'");
		println("    - find the file 'profile_XXXXXXXX.dmp on the USB mass storage");
		println("");
		println("- The .elf file is the OS elf file from the debug directory (eg: meteor.elf)");
		println("");
		println("- The .map file is the JVM map file from the ReleaseARM directory (eg: meteor_vm.map)");
	}
	
	public static void main(String []args) {
		try {
			new NativeProfile().doit(null, args);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
	
	// this is the external entry point that IDE populates with OutputSink that will consume
	// the output (ie: print to a text component)
	public static void profile(OutputSink output, String []args) throws IOException {
		new NativeProfile().doit(output, args);
	}
	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// dump the elf symbols with rimelf.exe into a cached .elfdmp file, then read that dump
	void readElf(String elf) throws IOException, InterruptedException
	{
		File elfFile = new File(elf);
		// This assumes the name ends in ".elf" and drops those 4 characters for the cache file
		// name.
		String name = elf.substring(0, elf.length()-4);
		File elfDmp = new File(name + ".elfdmp");
		if (!elfFile.exists())
			fatal("cannot open " + elfFile);
		
		// The cached dump is regenerated only when it is missing or older than the .elf file.
		if (!elfDmp.exists() || elfFile.lastModified() > elfDmp.lastModified()) {
			Process p = Runtime.getRuntime().exec(new String[] {"rimelf.exe", "dump", "-extfuncs", elf});
			Vector output = new Vector();
            // Both output streams are drained before the exit code is read. Lines from stdout and
            // stderr may interleave in output.
            int rc = waitForExternalCommand(p, output);
			if (rc != 0)
				fatal("can't run rimelf.exe");
			
			PrintStream fo = new PrintStream(new FileOutputStream(elfDmp));
			for (int i = 0; i < output.size(); i++) {
				fo.println(output.elementAt(i));
			}
			fo.close();
		}
		if (!elfDmp.exists())
			fatal("cannot create "+ elfDmp);
		readElfDmp(elfDmp.getPath(), elf);
	}
			
	// now read a .map file
	void readMap(String map) throws IOException
	{
		FileReader fr = new FileReader(new File(map));
		BufferedReader br = new BufferedReader(fr);
		String text;
		boolean inGlobals = false;

		while ((text = br.readLine()) != null) {
			if (!inGlobals && text.indexOf("Global Symbols") != -1) {
				inGlobals = true;
			}
			// skip lines without the sub string "Thumb Code" "ARM Code" or "Section"
			String type = "Thumb Code";
			int code = text.indexOf(type);
			if (code == -1) {
				type = "ARM Code";
				code = text.indexOf(type);
			}
			if (code == -1) {
				type = "Section";
				code = text.indexOf(type);
			}
			if (code == -1)
				continue;

			// skip lines too short to hold a name and an address
			int addrIndex = code - 13;
			if (addrIndex <= 4 || addrIndex >= text.length())
				continue;

			String tail = text.substring(code + type.length()).trim();
			String name = text.substring(4, addrIndex).trim();
			if (type == "Section") {
				if (!name.equals("armopcodes"))
					continue;
			}
			else if (!inGlobals && tail.startsWith("0 ")) {
				continue;
			}
			try {
				long address = Long.parseLong(text.substring(addrIndex+2, addrIndex+10), 16) & ~1L;
			} catch (NumberFormatException nfe) {
				// skip lines without a hex address
				continue;
			}
			Symbol m = new Symbol();
			m.name = name;
			m.mapName = map;
			// Thumb code addresses carry bit 0 set. Clearing it makes symbols line up with sample
			// addresses. end is filled in later by collate().
			m.start = Long.parseLong(text.substring(addrIndex+2, addrIndex+10), 16) & ~1L;	// clear lsb
			symbols.addElement(m);
		}
		fr.close();
	}
	// parse the "GLOBAL FUNC" lines of a rimelf dump
	void readElfDmp(String map, String mapName) throws IOException
	{
		FileReader fr = new FileReader(new File(map));
		BufferedReader br = new BufferedReader(fr);
		String text;
		
		while ((text = br.readLine()) != null) {
			// skip lines without the sub string "GLOBAL FUNC"
			String type = "GLOBAL FUNC";
			int code = text.indexOf(type);
			if (code == -1)
				continue;

			// The 8 hex address digits start 18 characters before "GLOBAL FUNC". The name runs
			// from column 13 up to the address.
			int addrIndex = code - 18;

			Symbol m = new Symbol();
			// hand parse the method name and the address out of this line
			m.name = text.substring(13, addrIndex).trim();
			m.mapName = mapName;
			m.start = Long.parseLong(text.substring(addrIndex, addrIndex+8), 16) & ~1L;	// clear lsb
			symbols.addElement(m);
		}
		fr.close();
	}

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// turn all the symbols into ranges vs addresses.
	void collate() 
	{
		// sort symbols into address order
		Collections.sort(symbols, new Comparator() {
			public int compare(Object o1, Object o2) {
				long start1 = ((Symbol) o1).start, start2 = ((Symbol) o2).start;
				return start1 < start2 ? -1 : (start1 > start2 ? 1 : 0);
			}
		});
		
		// each symbol ends just before the next one starts
		Symbol prev = (Symbol) symbols.elementAt(0);
		for (int i = 1; i < symbols.size(); i++) {
			Symbol m = (Symbol) symbols.elementAt(i);
			prev.end = m.start - 1;
			prev = m;
		}
		// The last symbol has no successor, so it gets a short fixed range.
		prev.end = prev.start + 1;
		
		// init indexes
		for (int i = 0; i < symbols.size(); i++) {
			Symbol m = (Symbol) symbols.elementAt(i);
			m.index = i;
		}
	}

	// read the dump file of instruction indexes
	void readDmp(String dmp) throws IOException 
	{
		Symbol tmp = new Symbol();	// feeder symbol because we are doing a lookup
		FileInputStream fin = new FileInputStream(dmp);
		int byte0, byte1, byte2, byte3;
		boolean first = true;
		boolean supportsGC = false;
		GCCount = 0;
		nonGCCount = 0;
			
		// Samples are read in 4-byte groups. A trailing group of fewer than 4 bytes is ignored.
		// Example: bytes 10 20 30 40 (hex) give address 0x40302010.
		while ((byte0 = fin.read()) != -1 &&
			   (byte1 = fin.read()) != -1 && 
			   (byte2 = fin.read()) != -1 && 
			   (byte3 = fin.read()) != -1)
		{
			// decode four little-endian bytes into an address
			tmp.start = ((long) byte3 << 24) +
			            ((long) byte2 << 16) +
			            ((long) byte1 << 8) +
			            byte0;
			// a leading 0 marks a VM that supports GC samples; otherwise -nogc/-onlygc are rejected
			if (first) {
				if (tmp.start == 0L) {
					supportsGC = true;
				} else if (onlyGC || noGC) {
					fatal("Error: VM does not support -nogc/-onlygc switches. Use a newer VM");
				}
			}
			first = false;

			tmp.end = tmp.start;
			
			// bottom bit set marks a GC sample
			if ((tmp.start & 1) == 0) {		
				if (supportsGC) // keep track of total non-GC samples
					nonGCCount++;
				// skip non-GC samples when only GC samples are wanted
				if (onlyGC)
					continue;
			} else {
				if (supportsGC)	// keep track of total GC samples
				    GCCount++;
				if (noGC)
					continue;
			}
			
			// do the lookup with a comparator that matches an address against the symbol ranges
			int index = Collections.binarySearch(symbols, tmp, new Comparator() {
				public int compare(Object o1, Object o2) {
					Symbol ma = (Symbol) o1;
					Symbol mb = (Symbol) o2;
					if (ma.start > mb.end) 
						return 1;
					if (ma.end < mb.start) 
						return -1;
					return 0;
				}
			});

			if (index >= 0) {
				Symbol m = (Symbol) symbols.elementAt(index);
				if (dump) {
					println(Long.toHexString(tmp.start) + " => " + m);				
				}
				m.samples++;
			} else {
				// sample not found in a .map file; it may be a stack marker
				if (dump) {
					// These two marker values are only reported with -dump. Unless they fall
					// inside a symbol range, they still count toward unknowns and total.
					if (tmp.start == 0x12345678L) {
						println(Long.toHexString(tmp.start) + " => END STACK ===================================");
					} else if (tmp.start == 0x87654321L) {
						println(Long.toHexString(tmp.start) + " => BEG STACK ===================================");
					}
				}
				unknowns++;
			}
			total++;
		}
		fin.close();

	}
	// display the histogram sorted by sample count
	void printHistogram() {
		// sort the symbols by sample count
		Collections.sort(symbols, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((Symbol) o2).samples - ((Symbol) o1).samples;
			}
		});

		if (noGC) {
			println("non-GC samples: " + total);
		} else if (onlyGC) {
			println("GC samples: " + total);
		} else {
			println("Total samples: " + total);
		}

		if (GCCount != 0 || nonGCCount != 0) {
			// Integer percentage over all samples read, counted before -nogc/-onlygc filtering.
			// Example: 25 GC and 75 non-GC print "25% (25/100)".
			println("GC percentage: " + GCCount * 100/(GCCount+nonGCCount) + "% (" + 
				          GCCount + "/" + (GCCount + nonGCCount) + ")"); 
		}

		if (onlyGC)
			println("Only garbage collection samples included");
		else if (noGC)
			println("No garbage collection samples are included");

		println("unmappable samples: " + unknowns);
		println("");

		println	(
			lpad("percent", percentWidth) + " " +
			rpad("name",    nameWidth) + " " +
			rpad("map",     mapWidth) + " " +
			rpad("address", addressWidth) + " " +
			lpad("samples", samplesWidth)
		);
		println	(
			lpad("=======", percentWidth) + " " +
			rpad("====", nameWidth) + " " +
			rpad("===", mapWidth) + " " +
			rpad("=======", addressWidth) + " " +
			lpad("=======", samplesWidth)
		);

		for (int i = 0; i < symbols.size(); i++) {
			Symbol m = (Symbol) symbols.elementAt(i);
			// Rows are in descending sample order, so the first zero ends the table. Every printed
			// row has samples > 0, which keeps total non-zero in toString().
			if (m.samples == 0)
				break;
			println(m);
		}
	}

	void doit(OutputSink output, String[] args) throws IOException {

        // hook up the output sink that was sent in from IDE
		this.out = output;
		
		// extract the rimelf.exe utility from our Jar and write it to disc
		// so we can invoke externally
		String rimelf = "rimelf.exe";
		File f = new File(rimelf);
		// rimelf.exe is written to the working directory only if absent and bundled. An existing file
		// there is used as is; otherwise rimelf.exe is looked up on the PATH.
		InputStream in = getClass().getResourceAsStream("/" + rimelf);
		if (!f.exists() && in != null) {
			try {
				OutputStream out = new FileOutputStream(new File(rimelf));
				int ch;
				while ((ch = in.read()) != -1)
					out.write(ch);
				in.close();
				out.close();
			} catch (IOException ioe) {
				fatal("Cannot create " + rimelf);
				System.exit(1);
			}
		}
		
		try {
			String dmpFile = null;
		
			// process args
			for (int i = 0; i < args.length; i++) {
				String arg = args[i];
				if (arg.equals("-dump")) 		 dump = true;
				else if (arg.endsWith(".map")) 	 readMap(args[i]);
				else if (arg.endsWith(".elf")) 	 readElf(args[i]);
				else if (arg.endsWith(".dmp")) {
					if (dmpFile != null) fatal("multiple .dmp files specified");
					dmpFile = args[i];
				}
				else if (arg.equals("-fullname")) 	 fullName = true;
				else if (arg.equals("-nogc")) 		 noGC = true;
				else if (arg.equals("-onlygc")) 	 onlyGC = true;
			}
			if (symbols.size() == 0) fatal("no .elf or .map files specified");
			if (dmpFile == null)     fatal("no .dmp file specified");
		
			collate();
			readDmp(dmpFile);
			printHistogram();
		} catch (Throwable th) {
			th.printStackTrace();
			// Every failure is reported and then rethrown as an IOException by fatal().
			fatal("Fatal error: " + th);
		}
	}

	// following is code to safely read stdout and stderror from the rimelf.exe command.
    // to prevent a deadlock when the process blocks on output.

    /*  Waits for the process to complete and returns the exit value.
     *  A separate Thread is created for stdout and stderr so that the
     *  process will not become blocked on output.
     */
    static int waitForExternalCommand(Process runningProcess, Vector output)
        throws InterruptedException
    {
		if (runningProcess == null)
				return -1;

		//  Create a Thread to pump out process stdout and stderr while we
		//  wait for this process to finish.
		ProcessOutputPump stdOut = new ProcessOutputPump(runningProcess.getInputStream(), output);
		ProcessOutputPump stdErr = new ProcessOutputPump(runningProcess.getErrorStream(), output);
		stdOut.start();
		stdErr.start();

		//  Wait for stdout and stderr to finish.
		stdOut.awaitFinished();
		stdErr.awaitFinished();

		//  Just keep checking for the process exit value.
		while (runningProcess != null)
		{
			//  Polling is the true way to wait for a process exit.
			try
			{
				int exitValue = runningProcess.exitValue();
				return (exitValue);
			} catch (IllegalThreadStateException itse)
			{
			}

			Thread.sleep(100);
		}

		return (-1);
    }
/////////////////////////////////////////////////////////////////////////////////////////////////
	// the ProcessOutputPump Class.
	private static class ProcessOutputPump extends Thread 
	{
		class Token {} ;

		private Token token = new Token();
		InputStream stream;
		boolean finished;
        Vector lines;

		ProcessOutputPump(InputStream in, Vector output)
		{
			stream = in;
			finished = false;
            lines = output;
		}

		public void run()
		{
			synchronized (this)
			{
				BufferedReader rdr = new BufferedReader(new InputStreamReader(stream));
				try
				{
					while (true)
					{
						String line = rdr.readLine();
						if (line == null) break;
						if (lines != null) {
							lines.addElement(line);
						}
					}
				} catch (Throwable t){}
				finished = true;
				notify();
			}
		}

		synchronized void awaitFinished()
		{
			if (finished) return;
			try
			{
				// An interrupt ends the wait silently.
				wait();
			} catch (InterruptedException x) {}
		}
	}
}
