package org.lanvira.kel.admin;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.lanvira.kel.Main;
import org.lanvira.kel.ecl.EclVis;

/**
 * Handles saving of ECL and other code to disk.  Also handles (de)indentation
 * and other formatting.
 *
 */
public class EclWriter {
	
	/**
	 * STANDARD writes one file per root module into a directory. MONOLITHIC and MOD write one
	 * file, MOD adding //IMPORT markers. NULL discards output.
	 */
	public enum Format {STANDARD, MONOLITHIC, MOD, NULL};
	public enum ModuleType {STANDARD, ACTION, ROXIE, METADATA};
	
	int indent = 0;
	boolean doneIndent = false;
	boolean nonSpace = false;
	boolean couldMerge = false;
	boolean pendingSpace = false;
	boolean suppressSpace = false;
	Format format =  Format.STANDARD;
	String outFile = null;
	String outDir = null;
	String parentName = null;
	PrintStream out = null;
	
	public static EclWriter writer = null;
	
	//There is an implied contract here.  If a stream is provided, the format cannot be STANDARD or MONOLITHIC due to ImportManager interactions.
	
	//Base constructor
	public EclWriter(String outName, Format format, String parentName) throws IOException {
		try {
			this.format = format;
			this.parentName = parentName != null && !parentName.isEmpty() ? parentName : CompilerProperties.props.DEFAULT_MODULE_NAME;
			if (format == Format.NULL) {
				//Suppress all output
				this.outFile = null;
				this.out = new PrintStream(new NullOutputStream());
			}
			else if (format == Format.MONOLITHIC || format == Format.MOD) {
				//Set output file
				this.outFile = outName;
				
				//Open output file
				this.out = new PrintStream(outName);
				
				//Inform import manager that a new file is being used
				ImportManager.imports.writing(outName);
			}
			else {
				//Set output directory
				this.outDir = outName;
			}
		}
		catch (IOException e) {
			// Opening a PrintStream by file name throws FileNotFoundException when the file cannot
			// be created.
			throw new KELIOException(e, outName);
		}
	}
	
	//Alternate constructor for when an outputstream is passed instead of resolving it from a filename
	public EclWriter(String name, Format format, String parentName, OutputStream output) {
		this.format = format;
		this.outFile = name;
		this.parentName = parentName != null && !parentName.isEmpty() ? parentName : CompilerProperties.props.DEFAULT_MODULE_NAME;
		
		//Open output stream
		this.out = new PrintStream(output);
	}
	
	public void close() throws IOException {
		//Close and clean up output stream
		if (out != null) {
			out.close();
			// PrintStream swallows write failures, so checkError after close is the only way to
			// detect them.
			if (out.checkError()) {
				throw new KELIOException(new IOException("error writing to file"), outFile);
			}
		}
	}

	public void beginModule(String name, ModuleType type) {
		//If at root and using the standard format start a new file for the module
		if (indent == 0 && format == Format.STANDARD) {
			try {
				outFile = FilenameUtils.concat(outDir, name + ".ecl");
				out = new PrintStream(outFile);
				ImportManager.imports.writing(outFile);
			} 
			catch (IOException e) {
				// No message of its own, so Errors.exceptionToError unwraps it to the I/O error.
				throw new RuntimeException(null, new KELIOException(e, outFile));
			}
		}
		
		//If using the MOD format mark the start of a module
		else if (indent == 0 && format == Format.MOD) {
			//Inform import manager of the new module
			ImportManager.imports.writing(name);
			// With the default parent, module "Risk" is written as "//IMPORT:MOD.Risk"; dotted
			// names are used as is.
			if (!name.contains(".")) {
				//Use implied prefix from namespace
				out.println(String.format("//IMPORT:%s.%s", parentName, name));
			}
			else {
				out.println(String.format("//IMPORT:%s", name));
			}
		}
		else if (indent == 0 && format == Format.MONOLITHIC && type == ModuleType.ACTION) {
			//Monolithic doesn't use imports so just print the module name for clarity
			out.println(String.format("//BEGIN: %s", name));
		} 
		
		//If at root print version information
		if (indent == 0) {
			if (type != ModuleType.METADATA) {
				// Writes through the static writer, so this instance must be the current one.
				writer.println("//" + Main.getBanner());
			}
			//Unless disabled, auto apply expandSelectCreateRow to action and Roxie modules
			if (!CompilerProperties.props.NO_ESCR && (type == ModuleType.ACTION || type == ModuleType.ROXIE)) {
				writer.println("#OPTION('expandSelectCreateRow',true);");
			}
		}
	}
	
	public void endModule() {
		endModule(ModuleType.STANDARD);
	}

	public void endModule(ModuleType type) {
		//If at the root in the standard format end current file
		if (indent == 0 && format == Format.STANDARD) {
			try {
				close();
				// Clearing out makes stray output between modules fail assertOpen instead of
				// writing to a closed stream.
				out = null;
				outFile = null;
			} 
			catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		
		//If using the monolithic format mark the end of an action module
		else if (indent == 0 && format == Format.MONOLITHIC && type == ModuleType.ACTION) {
			out.println("//END");
		} 

	}
	
	public void indent() {
		// indent counts spaces. Calls must balance, because the root-level checks in beginModule
		// and endModule need indent to be 0.
		indent = indent + 2;
	}
	public void outdent() {
		indent = indent + -2;
	}
	public void insuper() {
		indent = indent + 8;
	}
	public void outsuper() {
		indent = indent + -8;
	}
	
	/**
	 * Indentation is written lazily at the first output on a line, after any pending imports from
	 * ImportManager.
	 */
	public void do_indent() {
		if (!doneIndent) {
			assertOpen();
			ImportManager.imports.print();
			for (int i = 0; i < indent; i++) out.print(" ");
			doneIndent = true;
			nonSpace = false;
			couldMerge = false;
			pendingSpace = false;
			suppressSpace = false;
		}
	}
	
	public void print(String s) {
		if (!s.isEmpty()) {
			assertOpen();
			// && binds before ||. A space goes between two word characters so tokens do not merge,
			// e.g. "EXPORT" then "x" gives "EXPORT x".
			if (couldMerge && isMergeable(s.charAt(0)) || pendingSpace && !suppressSpace) {
				space();
			}
			do_indent();
			out.print(s);
			char last = s.charAt(s.length() - 1);
			nonSpace = (last != ' ');
			couldMerge = isMergeable(last);
			suppressSpace = false;
			pendingSpace = false;
		}
	}
	
	public void print(String s, boolean spaceBefore, boolean spaceAfter) {
		// suppressSpaces cancels a requested leading space for the next print only, because print
		// clears suppressSpace.
		if (spaceBefore && !suppressSpace) pendingSpace = true;
		print(s);
		if (spaceAfter) pendingSpace = true;
	}
	
	public void space() {
		do_indent();
		if (nonSpace) {
			assertOpen();
			out.print(" ");
			nonSpace = false;
		}
		pendingSpace = false;
	}
	
	public void suppressSpaces() {
		suppressSpace = true;
		pendingSpace = false;
	}
	
	public void println(String s) {
		assertOpen();
		print(s);
		out.println();
		doneIndent = false;
		nonSpace = false;
		couldMerge = false;
	}
	
	public void println() {
		println("");
	}
	
	public void comment(String s) {
		println("// " + s);
	}
	
	public void print(EclVis v) {
		// Visibility keywords appear only inside a module, unless OUTEREXPORTS is set.
		if (indent > 0 || CompilerProperties.props.OUTEREXPORTS) {
			if (v.equals(EclVis.export)) print("EXPORT");
			else if (v.equals(EclVis.shared)) print("SHARED");
		}
	}
	
	private boolean isMergeable(char c) {
		return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c == '_');
	}
	
	private void assertOpen() {
		if (out == null) throw new RuntimeException("Attempt to use EclWriter without an open output");
	}
	
	public static void beginWrite(String name, Format format, String moduleName) throws IOException {
		writer = new EclWriter(name, format, moduleName);
	}
	
	public static void beginWrite(String name, Format format, String moduleName, OutputStream output) {
		writer = new EclWriter(name, format, moduleName, output);
	}
	
	public static void endWrite() throws IOException {
		// Does nothing when no writer was created, e.g. when beginWrite threw.
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}
}
