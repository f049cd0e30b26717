package org.lanvira.kel.symbols;

import org.lanvira.kel.semantics.ErrorExp;
import org.lanvira.kel.semantics.SemanticElement;

public class Scope
{
	// Table of variable in this scope
	private Table symbols;
	// Tables of enclosing scopes (may be null)
	private Scope parent;
	private boolean writeable;

	// Constructor, associates a table with its enclosing scope
	// If no enclosing scope is supplied, this is the top level
	// on the stack
	public Scope(Table s, Scope p, boolean writeable) {
		symbols = s;
		parent = p;
		this.writeable = writeable;
	}
	public Scope(Table s, Scope p) {
		this(s, p, false);
	}

	// Find the first scope in the stack containing the symbol name s
	public Symbol lookup(String s) {
		// The walk goes outward from this scope, so inner definitions shadow outer ones. An
		// ErrorTable in the chain ends every search there. Returns null only when no table has the
		// name.
		for ( Scope current = this ; current != null ; current = current.parent ) {
			Symbol sym = current.symbols.Get(s);
			if ( sym != null ) {
				return sym;
			}
		}
		return null;
	}
	
	public SemanticElement lookupBinding(String s) {
		Symbol sym = lookup(s);
		if (sym != null) {
			return sym.getBinding();
		}
		return null;
	}

	// Adds the symbol to the nearest writeable scope (or to this
	// scope if forceLocalScope is set)
	@SuppressWarnings("null")
	public void add(Symbol sym, boolean forceLocalScope) {
		Scope curr;
		for (curr = this; curr != null; curr = curr.parent) {
			// forceLocalScope stops the walk at this scope, whatever its writeable flag.
			if (curr.writeable || forceLocalScope) {
				break;
			}
		}
		assert curr != null : "Unable to find a writeable scope trying to add symbol '" + sym.getName() + "'";
		curr.symbols.Add(sym);
	}
	public void add(Symbol sym) {
		add(sym, false);
	}

	// add a symbol bound to the error expression
	public void addError(String name) {
		// This adds to this scope's own table directly, without looking for a writeable scope.
		symbols.Add(new Symbol(name, ErrorExp.exp));
	}
	
	public Scope getParent() {
		return parent;
	}
	
	public Scope getGlobal() {
		Scope s = this;
		while (s.parent != null) {
			s = s.parent;
		}
		return s;
	}

	// replace a scope (typically when the global scope actually turns out to be a module scope)
	public Scope replace(Scope toReplace, Scope replaceWith) {
		// Only the first scope whose parent is toReplace is relinked. That link is shared by every
		// scope below it, so they all see the change. Returns replaceWith only when this scope
		// itself is the one being replaced.
		if (this == toReplace) {
			return replaceWith;
		}
		Scope s = this;
		while (s != null) {
			if (s.parent == toReplace) {
				s.parent = replaceWith;
				break;
			}
			s = s.parent;
		}
		// if we didn't find a replacement, we just return the
		// original scope that contains it. 
		return this;
	}
}
