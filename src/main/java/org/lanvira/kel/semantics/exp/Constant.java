/*
 * Represents a literal node holding a Long, Double, Boolean, String, a list of Constant for value
 * sets, or null, together with its BaseType. Each typed constructor picks the type from the Java
 * value, while _null and set build typed nulls and empty sets. createEcl turns the value into an
 * ECL expression chosen by the type's ECL code, recursing into set elements, and toString renders
 * it for logs.
 */
package org.lanvira.kel.semantics.exp;

import java.util.ArrayList;

import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclNull;
import org.lanvira.kel.ecl.EclSet;
import org.lanvira.kel.ecl.EclTyp;
import org.lanvira.kel.ecl.EclValue;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.PlaceholderType;
import org.lanvira.kel.types.SetType;
import org.lanvira.kel.types.ValueType;

/**
 * A Constant represents a literal value, and has a type that is either known or resolved.
 */
public class Constant extends Exp {
	private Object value;		// value can be a Long, Double, Boolean, String or an ArrayList<Constant>
	private BaseType type;
	
	/**
	 * Shared instances with no source location; defaultNull has no type, so calcType gives it an
	 * EITHER placeholder.
	 */
	public static Constant t = new Constant(true, null);
	public static Constant f = new Constant(false, null);
	public static Constant emptydataset = new Constant(SetType.set, null);
	public static Constant defaultNull = new Constant();
	
	/**
	 * Construct an untyped Null (we might know the type elsewhere)
	 */
	public Constant() {
		super(Codes.CONSTANT,(SourceLocation)null);
	}

	public Constant(String value,SourceLocation source) {
		super(Codes.CONSTANT,source);
		this.value = value;
		this.type = ValueType.string;
	}

	public Constant(long value,SourceLocation source) {
		super(Codes.CONSTANT,source);
		this.value = value;
		this.type = ValueType.integer;
	}

	public Constant(double value,SourceLocation source) {
		super(Codes.CONSTANT,source);
		this.value = value;
		this.type = ValueType.real;
	}

	public Constant(boolean value,SourceLocation source) {
		super(Codes.CONSTANT,source);
		this.value = value;
		this.type = ValueType.bool;
	}

	public Constant(BaseType type,SourceLocation source) {
		super(Codes.CONSTANT,source);
		this.value = null;
		this.type = type;
	}

	public Constant(Object value, ValueType type, Constant original) {
		super(Codes.CONSTANT,original);
		this.value = value;
		this.type = type;
	}
	
	/**
	 * Accepts any BaseType, which lets clone copy a type that is not a ValueType.
	 */
	private Constant(Object value, BaseType type, Constant original) {
		super(Codes.CONSTANT,original);
		this.value = value;
		this.type = type;
	}
	
	/**
	 * Create a null constant for the specific type.
	 */
	static public Constant _null(BaseType t) {
		// With no type given, the null gets a nullable placeholder type.
		if(t != null) {
			return new Constant(t.asNullable(BaseType.NullFlavor.NULLABLE),null);
		} else {
			return new Constant(new PlaceholderType(BaseType.NullFlavor.NULLABLE),null);
		}
	}
	
	static public Constant set(EclTyp elementType,SourceLocation source) {
		// The value starts as an empty list so add can append elements to it.
		ValueType t = new ValueType(EclTyp.set(elementType));
		Constant c = new Constant(t,source);
		c.value = new ArrayList<Constant>();
		return c;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public Exp clone() {
		return new Constant(value, type, this);
	}
	
	public void add(Constant c) {
		// These checks only run with assertions enabled; elements must be integer or string
		// constants that match the set's element type.
		assert c.type.equals(ValueType.integer) || c.type.equals(ValueType.string) : "attempt to add a non-integer or string to a constant set";
		assert type.isValueSet(c.type.getEclType()) : "attempt to add an element to a constant that isn't a set or is of the wrong type";
		((ArrayList<Constant>)value).add(c);
	}
	
	private EclExp[] getSetEclExps(EclCont within) {
		// A set with no list yields an empty element array.
		if(value == null) return new EclExp[0];
		ArrayList<Constant> l = (ArrayList<Constant>) value;
		EclExp[] values = new EclExp[l.size()];
		int i =0;
		for(Constant c : l) {
			values[i++] = c.createEcl(within);
		}
		return values;
	}

	@Override
	protected EclExp createEcl(EclCont within) {
		// A null value becomes an EclNull for nullable types and the type's own GetNull value
		// otherwise.
		if(value == null) {
			if(type.isNullable()) {
				return EclNull.nullValue(type.getEclType(within));
			} else {
				return type.getEclType(within).GetNull();
			}
		}
		// Codes not listed here, such as strings, fall through to the String cast below; a dataset
		// gives its type's null value even when a value is set.
		switch(type.getEclType().getCode()) {
			case integer:
				return new EclValue((long) value);
			case real:
				return new EclValue((double) value);
			case bool:
				return new EclValue((boolean) value);
			case dataset: 
				return type.getEclType(within).GetNull();
			case set:
				return new EclSet(getSetEclExps(within));
		}
		return new EclValue((String)value);
	}

	public BaseType calcType() {
		return type != null ? type : new PlaceholderType(BaseType.NullFlavor.EITHER);
	}
	
	/**
	 * Only values are compared, not types, so two typed nulls of different types are equal, while
	 * Long 1 and Double 1.0 are not.
	 */
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(obj instanceof Constant) {
			Constant other = (Constant) obj;
			if(value == other.value) return true;
			if(value == null || other.value == null) return false;
			return value.equals(other.value);
		}
		return false;
	}
	
	public boolean isNull() {
		// A null value counts as null only when the type is nullable.
		return type.isNullable() && value == null;
	}

	@Override
	public void log(int indent) {
		if(debugLevel == 0) log(toString(),indent);
		else log(String.format("Constant[type=%s,value=%s]",type != null ? type.getLogName() : "(null)", toString()), indent);
	}
	
	public String toString() {
		return toString(false);
	}
	
	public String toString(boolean escaped) {
		if(value == null) {
			if(type == null) return "NULL";
			if(type.isSetType() || type.isValueSet()) {
				return "[]";
			} else {
				return "(null)";
			}
		}
		// The comma check skips the first element, because the buffer then holds only "[";
		// elements 1 and 2 print as [1,2].
		if(type.isValueSet()) {
			StringBuilder s = new StringBuilder();
			ArrayList<Constant> values = (ArrayList<Constant>)value; 
			s.append("[");
			for(Constant v : values) {
				if(s.length() > 1) s.append(",");
				s.append(v.toString());
			}
			s.append("]");
			return s.toString();
		}
		// Strings are single-quoted; with escaped set, abc prints as \'abc\'.
		if(type == ValueType.string) {
			if(escaped) {
				return "\\'"+value.toString()+"\\'";
			} else {
				return "'"+value.toString()+"'";
			}
		} else {
			return value.toString();
		}
	}
}
