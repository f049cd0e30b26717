/*
 * Maps names to Symbol entries in one HashMap with no nesting; Scope chains several tables, and an
 * unknown name yields null from Get and GetBinding rather than an error.
 */
package org.lanvira.kel.symbols;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.lanvira.kel.admin.Logger;
import org.lanvira.kel.semantics.SemanticElement;

// dumb symbol table - no scoping, just a mapping from names to symbols
// basically a map with the bits we need.
public class Table implements Iterable<Symbol>
{
	HashMap<String,Symbol> map = new HashMap<String,Symbol>();
	
	public Table () {
	}
	
	public Table (Symbol... syms) {
		this();
		for (Symbol s : syms) {
			Add(s);
		}
	}
	
	public void Add(Symbol s) {
		// Keyed by the name at the moment of adding, so a later same-named Add replaces the entry
		// and a later setName leaves the symbol under its old key.
		map.put(s.name, s);
	}
	
	public void Remove(String s) {
		map.remove(s);
	}
	
	public void Remove(Symbol s) {
		map.remove(s.name);
	}

	public Symbol Get(String s) {
		return map.get(s);
	}

	public boolean isDefined(String s) {
		return map.containsKey(s);
	}

	public SemanticElement GetBinding(String s) {
		Symbol sym = map.get(s);
		return sym == null ? null : sym.getBinding();
	}
	
	/**
	 * Entries from other overwrite same-named entries already here.
	 */
	public void merge (Table other) {
		for (Map.Entry<String,Symbol> e : other.map.entrySet()) {
			map.put(e.getKey(), e.getValue());
		}
	}

	public void Dump() {
		if (Logger.logger.isSymbolEnabled()) {
			Set<String> s = map.keySet();
			Iterator<String> i = s.iterator();
			while (i.hasNext())
				Get(i.next()).Dump();
		}
	}
	@Override
	public Iterator<Symbol> iterator() {
		return map.values().iterator();
	}
}
