package org.lanvira.kel.admin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;

import org.lanvira.kel.ecl.EclImport;

/**
 * The import manager collects external import statements and manages the
 * imports within a package.
 * We maintain a couple of data structures. As we parse individual files we
 * collects the imports for each file in an import data structure. In
 * particular, we track the modules that are imported as well as any imports
 * that are module specific. Module specific imports are determined by the 
 * scope, e.g. reference to $.ModName within ModName would be a module 
 * specific import, all other module specific imports start with the name of
 * the module, e.g. MyModule.Thing1 where Thing1 is a definition in the
 * MyModule module.
 */

public class ImportManager
{
	/**
	 * Guards print against being re-entered while it is emitting; a nested call returns without
	 * output.
	 */
	private boolean                        inPrint 	   = false;
	/**
	 * These hold state for one output file: defined lists modules already printed into it, and
	 * imported lists import strings already emitted there. writing clears both when the file
	 * changes.
	 */
	private HashSet<String> 			   defined 		= new HashSet<String>();
	private HashSet<String> 			   imported 	= new HashSet<String>();
	private ArrayList<ModuleData> 	   	   pending 		= new ArrayList<ImportManager.ModuleData>();
	private HashMap<String, ModuleData>    modules 		= new HashMap<String, ImportManager.ModuleData>();
	private Stack<ModuleData>              activeModules = new Stack<ImportManager.ModuleData>();
	private ModuleData                     currentModule = null;
	private String                         currentFile   = null;
	
	/**
	 * Shared instance. reset replaces it, so code that kept the old reference keeps the old state.
	 */
	public static ImportManager imports = new ImportManager();
	public static void reset()
	{
		 imports = new ImportManager();
	}
	
	// Constructor
	public ImportManager()
	{
	}
	
	// Print out the needed imports
	public void print()
	{
		if (!inPrint)
		{
			inPrint = true;
			try
			{
				EclImport imp = new EclImport();
				// Ordinary imports from every pending module go into one EclImport. Internal names
				// get a "$." prefix (Foo becomes $.Foo) and are skipped when that module was
				// already printed into this file.
				for(ModuleData m : pending)
				{
					for(String i : m.externalImports)
						if (!imported.contains(i))
						{
							imp.Add(i);
							imported.add(i);
						}
					for(String i : m.internalImports)
					{
						String qi = "$." + i;
						if (!defined.contains(i) && !imported.contains(qi))
						{
							imp.Add(qi);
							imported.add(qi);
						}
					}
				}
				imp.Print();
				// Each import-all entry is printed through its own EclImport, after the combined
				// ordinary imports.
				for(ModuleData m : pending)
					for(String i : m.externalAllImports)
						if (!imported.contains(i))
						{
							EclImport impAll = new EclImport();
							impAll.Add(i, true);
							impAll.Print();
							imported.add(i);
						}
				// Cleared only when printing completes; if it throws, the pending modules are
				// processed again on the next call.
				pending.clear();
			}
			finally
			{
				// Reset in finally so that an exception does not leave print disabled for good.
				inPrint = false;
			}
		}
	}
	
	// Add an import for the current module
	public void mod(String s, boolean all)
	{
		// When no module is being resolved, the import is dropped. Duplicates are ignored and
		// insertion order is kept.
		if (currentModule != null)
		{
			ArrayList<String> imports = all ? currentModule.externalAllImports : currentModule.externalImports;
			if (!imports.contains(s))
				imports.add(s);
		}
	}
	public void mod(String s) { mod(s, false); }
	
	// Add an import for the current module - for first segment (if any) of the
	// dotted name
	public void mod1(String s)
	{
		int pos = s.indexOf('.');
		// Only a name with a dot after its first character counts: "Lib.Thing" adds "Lib", while
		// "Lib" or ".Thing" add nothing.
		if (pos > 0)
			mod(s.substring(0, pos));
	}
	
	// Add an internal import for the current module
	public void internal(String s)
	{
		if (currentModule != null && !currentModule.internalImports.contains(s))
			currentModule.internalImports.add(s);
	}
	
	// Called when we start writing a new file
	public void writing(String file)
	{
		if (currentFile == null || !currentFile.equals(file))
		{
			currentFile = file;
			defined.clear();
			imported.clear();
		}
	}
	
	// Called when we start resolving for a particular module
	public void resolving(String module)
	{
		// The previous module (possibly null) is pushed, so resolving and resolved must be paired.
		// An unmatched resolved throws EmptyStackException.
		activeModules.push(currentModule);
		currentModule = modules.get(module);
		if (currentModule == null)
		{
			currentModule = new ModuleData();
			modules.put(module, currentModule);
			// A newly seen module always starts with KEL as an ordinary import and KEL.Null as an
			// import-all. currentModule is already set, so these land in the new module.
			mod("KEL");
			mod("KEL.Null", true);
		}
	}
	
	// Called when we are done resolving a module
	public void resolved()
	{
		currentModule = activeModules.pop();
	}
	
	// Called when we are printing out a module - we add it to the list if it
	// hasn't been defined yet
	public void printing(String module)
	{
		ModuleData m = modules.get(module);
		if (m != null)
			pending.add(m);
		// Marked defined even when no imports were recorded, so internal imports naming it are
		// suppressed in this file.
		defined.add(module);
	}
	
	private class ModuleData
	{
		ArrayList<String> externalImports    = new ArrayList<String>();
		ArrayList<String> internalImports    = new ArrayList<String>();
		ArrayList<String> externalAllImports = new ArrayList<String>();
	}
}
