/*
 * Template is a named element whose type comes from one of two constructors: a supplied BaseType,
 * or a dual set/value type built from a one-field set. getType picks which role of that type
 * callers see. Bindings record, for each Reference, the base expression and field name it is bound
 * to; getBinding finds one by reference identity.
 */
package org.lanvira.kel.semantics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.Reference;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.DualSetValueType;
import org.lanvira.kel.types.SetType;
import org.lanvira.kel.types.ValueType;

public class Template extends Element {
	// -------------------------------------------------------------------------------- 
	// -                                    [ TemplateBinding ]                       -
	// -------------------------------------------------------------------------------- 
	
	public static class TemplateBinding {
		private Reference source;
		private Exp base;
		private String fieldName;
		
		public TemplateBinding (Reference source, Exp base, String fieldName) {
			this.source = source;
			this.base = base;
			this.fieldName = fieldName;
		}
		
		public Reference getSource() { return source; }
		public Exp getBase() { return base; }
		public String getFieldName() { return fieldName; }
		/**
		 * The field is looked up by name in the base expression's set type on every call, so it
		 * follows the current type of base.
		 */
		public Field getField() { return base.getSetFromType().get(fieldName); }
	}
	
	// -------------------------------------------------------------------------------- 
	// -                                    [ Template Definition ]                   -
	// -------------------------------------------------------------------------------- 

	private BaseType basicType;
	private SetType setType;
	private List<TemplateBinding> bindings = new ArrayList<TemplateBinding>();
	private Exp mainBoundExp = null;
	
	public Template(String name, String multiValuedName, ValueType basicType, SourceLocation source) {
		super(name, Template.buildDualType(multiValuedName, basicType, source), source);
		this.basicType = basicType;
		// Uses the type that the super constructor has just stored, which is the dual type, and
		// wraps its set half. The second constructor leaves basicType and setType null.
		this.setType = new SetType(type.getSet(), false);
	}
	
	public Template(String name, BaseType type, SourceLocation source) {
		super(name, type, source);
	}
	
	private static BaseType buildDualType(String multiValuedName, ValueType valueType, SourceLocation source) {
		AbstractSet mvs = new AbstractSet(source, false);
		mvs.add(new Field(multiValuedName, valueType, source));
		return new DualSetValueType(mvs, false, valueType);
	}

	@Override
	public BaseType getType(boolean allowDualRole, boolean useMainRole) {
		// The dual type is returned only when both roles are allowed. Otherwise the value role or
		// the set role is chosen, falling back to the stored type when that role's field is null.
		if (allowDualRole)
			return type;
		else if (useMainRole)
			return basicType != null ? basicType : type;
		else
			return setType != null ? setType : type;
	}
	
	// Bindings:
	
	public void addBinding(Reference source, Exp base, String fieldName) {
		bindings.add(new TemplateBinding(source, base, fieldName));
	}
	
	public List<TemplateBinding> getBindings() {
		return bindings;
	}
	
	public TemplateBinding getBinding(Reference r) {
		for (TemplateBinding b:bindings) {
			// This is an identity comparison, so a different Reference object with the same
			// content does not match. When no binding matches, null is returned.
			if (b.source == r)
				return b;
		}
		
		return null;
	}
	
	public TemplateBinding getFirstBinding() {
		// This throws IndexOutOfBoundsException if addBinding has never been called.
		return bindings.get(0);
	}
	
	public Exp getMainBoundExp() {
		return mainBoundExp;
	}
	
	public void setMainBoundExp(Exp mainBoundExp) {
		this.mainBoundExp = mainBoundExp;
	}
	
	// Sorting:
	
	public static final Comparator<Template> comparitor = new Comparator<Template>() {
		@Override
		public int compare(Template o1, Template o2) {
			// Orders by String.compareTo on names, which is case-sensitive; for example "Zeta"
			// sorts before "alpha".
			return o1.getName().compareTo(o2.getName());
		}
	};

	// Logging:
	
	@Override
	public void log(int indent) { log("Template[name="+name+"]", indent); }
}
