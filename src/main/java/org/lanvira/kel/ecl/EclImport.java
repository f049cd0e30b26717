/*
 * Collects module names and prints them as one ECL IMPORT statement, with some modules imported as
 * "* FROM" wildcards. The set removes duplicate names, and a module counts as a wildcard if any
 * Add call for it passed true. When the configured library name differs from the default one,
 * Print first writes a separate statement that aliases the configured library under the default
 * name. It then leaves the default name out of the combined list and rewrites wildcard modules
 * under it to the configured library.
 */
package org.lanvira.kel.ecl;

import java.util.HashSet;

import org.lanvira.kel.admin.CompilerProperties;
import org.lanvira.kel.admin.EclWriter;
import org.lanvira.kel.tools.Utils;

public class EclImport  extends EclElement{
	HashSet<String> syms = new HashSet<String>();
	HashSet<String> importAll = new HashSet<String>();
	
	public void Add(String mod) {
		Add(mod,false);
	}

	public void Add(String mod, boolean all) {
		syms.add(mod);
		if (all) 
			importAll.add(mod);
	}
	
	@Override
	public void Print() {
		boolean first = true;
		boolean useDefaultKelLibName = CompilerProperties.props.LIBRARY_NAME.equals(CompilerProperties.props.DEFAULT_LIBRARY_NAME);
		// This separate statement is printed before the combined list, and the name it covers is
		// skipped in the loop below.
		if (!useDefaultKelLibName){
			for (String i : syms) {
				if(i.equals(CompilerProperties.props.DEFAULT_LIBRARY_NAME)){
					EclWriter.writer.println("IMPORT " + (CompilerProperties.props.LIBRARY_NAME + " AS " + i + ";"));
				}
			}
		}
		// Walks the names in the order Utils.sort returns. Commas go between entries, and "IMPORT
		// " is written before the first printed entry only.
		for (String i : Utils.sort(syms)) {
			if(i.equals(CompilerProperties.props.DEFAULT_LIBRARY_NAME) && !useDefaultKelLibName){
				//skip
			}else{
				if (first) {
					EclWriter.writer.print("IMPORT ");
					first = false;
				}
				else
					EclWriter.writer.print(",");
				if (importAll.contains(i)) {
					EclWriter.writer.print("* FROM "+ translateModName(i, useDefaultKelLibName));
				}
				else {
					EclWriter.writer.print(i);
				}
			}
		}
		// If no entry was printed, either because the set was empty or because its only name was
		// the skipped default library, nothing at all is written.
		if (!first)
			EclWriter.writer.println(";");

	}
	
	/**
	 * If we're not using our default kel libary name, then we are using a custom one, so we need to translate
	 * the default modules as an alias for our custom kel libary name
	 */
	private String translateModName(String mod, boolean useDefaultKelLibName){
		// Example: with default library "D" and configured library "X", the module "D.m" becomes
		// "X.m", and "Dm" is left unchanged.
		if(!useDefaultKelLibName && mod.startsWith(CompilerProperties.props.DEFAULT_LIBRARY_NAME + ".")){
			return CompilerProperties.props.LIBRARY_NAME + mod.substring(CompilerProperties.props.DEFAULT_LIBRARY_NAME.length());
		}else{
			return mod;
		}
	}

}
