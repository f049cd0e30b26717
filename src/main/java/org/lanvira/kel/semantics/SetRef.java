/*
 * Shares one SetRef per set unique name through a static map, so holders keep the SetRef while
 * updateRef swaps in newer sets. prepare, labels, types and logging forward to the current target,
 * falling back to "__ERROR__" or the error type when there is none.
 */
package org.lanvira.kel.semantics;

import java.util.HashMap;
import java.util.Map;

import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ErrorType;

public class SetRef extends SemanticElement implements Result {
	private AbstractSet ref;

	public SetRef() {
		super(null);
	}

	public AbstractSet get() {
		return ref;
	}

	public void set(AbstractSet ref) {
		this.ref = ref;
		this.source = ref.getSource();
	}

	private void update(AbstractSet ref) {
		assert ref != null : "SetRef updated with null reference";
		// Keeps whichever set was created last by sequence number. For example, holding seq 12 and
		// updating with seq 9 changes nothing.
		if (this.ref == null || this.ref.seq < ref.seq) {
			this.ref = ref;
			this.source = ref.source;
		}
	}

	public void prepare(EclCont within) {
		if (ref != null)
			ref.prepare(within);
	}

	public String getLabelName(EclCont within) {
		if (ref != null)
			return ref.getLabelName(within);
		else
			return "__ERROR__";

		}

	public BaseType calcType() {
		if (ref != null)
			return ref.getType();
		else
			return ErrorType.error;
	}

	public void log(String msg) {
		if (ref != null)
			ref.log(msg);
	}

	private static Map<String, SetRef> refs = new HashMap<String, SetRef>();
	private static SetRef getRef(String name) {
		SetRef r = refs.get(name);
		if (r == null) {
			r = new SetRef();
			refs.put(name, r);
		}
		return r;
	}
	public static SetRef getRef(AbstractSet s) {
		SetRef ref = getRef(s.getUniqueName());
		assert (ref.ref != null) : "GetRef(AbstractSet) returned null ref";
		return ref;
	}
	private static SetRef updateRef(String name, AbstractSet s) {
		SetRef r = getRef(name);
		r.update(s);
		return r;
	}
	public static SetRef updateRef(AbstractSet s) {
		return updateRef(s.getUniqueName(), s);
	}

	/**
	 * Drops every shared instance; SetRefs obtained earlier are no longer found by name.
	 */
	public static void reset() {
		refs = new HashMap<String, SetRef>();
	}
}
