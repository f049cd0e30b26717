package org.lanvira.kel.symbols;

import org.lanvira.kel.admin.Logger;
import org.lanvira.kel.semantics.SemanticElement;

// symbol table entry for a variable
// symbol table entries include the logical name and its binding.
public class Symbol
{
	String name;
	SemanticElement binding; 
		
	public Symbol(String name, SemanticElement binding) {
		this.name = name;
		this.binding = binding;
	}
	
	public String getName() {
		return name;
	}
	/**
	 * Table keys a symbol by its name at the time of Add. Renaming an added symbol leaves it under
	 * its old key.
	 */
	public void setName(String name) {
		this.name = name;
	}
	public SemanticElement getBinding() {
		return binding;
	}
	public void setBinding(SemanticElement binding) {
		this.binding = binding;
	}

	@Override
	public String toString() {
		return "Symbol [name=" + name + ", value=" + binding + "]";
	}
	
	public void Dump() {
		Logger.logger.logSymbol(toString());
	}
	
}
