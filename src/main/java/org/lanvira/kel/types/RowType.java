package org.lanvira.kel.types;

import org.lanvira.kel.ecl.EclTyp;
import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.ErrorSet;
import org.lanvira.kel.semantics.SetRef;

public class RowType extends ValueType {

  /** An invalid instance of this type, to be used for error cases */
  public static final RowType error = new RowType(null);

  private SetRef ref; // reference to layout

  /** Create a new instance of RowType with the given Set definition */
  public RowType(AbstractSet layout) {
    // A null layout falls back to the ErrorSet layout name, so the error instance still gets a
    // named ECL type.
    super(EclTyp.named(layout != null ? layout.getLayoutName() : ErrorSet.set.getLayoutName()));
    // The reference goes through SetRef, so getLayout returns whatever the reference currently
    // points to.
    this.ref = (layout != null) ? SetRef.updateRef(layout) : ErrorSet.setRef;

  }

  /** Get the Set definition associated with this type */
  public AbstractSet getLayout() {
    return ref.get();
  }

  public boolean isCompatible(BaseType other) {
    if (other instanceof RowType) {
      AbstractSet s = ((RowType) other).getLayout();
      // Two row types are compatible only when their layouts are equal. Row types never match set
      // or value types.
      return s.equals(this.getLayout());
    }
    return false;
  }

  public boolean hasImplicitCast(BaseType from) {
    return isCompatible(from);
  }

  public AbstractSet getSet() {
    return getLayout();
  }

  public boolean isRow() {
    return true;
  }
}
