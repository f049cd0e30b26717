package org.lanvira.kel.types;

import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclTyp;
import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.SetRef;
import org.lanvira.kel.symbols.Scope;
import org.lanvira.kel.transform.ArtifactManager;

/**
 * Represents the type of a set that is part of an expression. In KEL, sets are just another
 * type, in that they can participate in expressions.
 */
public class SetType extends GenericSetType {

  private SetRef ref; // reference to AbstractSet
  private boolean unnamedInEcl;

  /** Create a new instance of SetType with the given Set definition and nullability */
  public SetType(AbstractSet def, boolean nullable) {
    // The delegated constructor already sets ref and leaves unnamedInEcl false.
    this(def, nullable ? NullFlavor.NULLABLE : NullFlavor.NOTNULLABLE);
    ref = SetRef.updateRef(def);
  }

  public SetType(AbstractSet def, NullFlavor flavor) {
    super(flavor);
    ref = SetRef.updateRef(def);
    unnamedInEcl = false;
  }

  public SetType(AbstractSet def, NullFlavor flavor, boolean unnamedInEcl) {
    super(flavor);
    ref = SetRef.updateRef(def);
    this.unnamedInEcl = unnamedInEcl;
  }

  public boolean hasImplicitCast(BaseType from) {
    // Equal or compatible types pass at once. Other set types need both the set's own implicit
    // cast rule and compatible null flavors.
    if (isCompatible(from)) { // return right away if they're the same
      return true;
    } else if (from instanceof SetType) {
      SetType o = (SetType) from;
      return getSet().hasImplicitCast(o.getSet())
          && areCompatibleNullFlavors(this.nullFlavor, o.nullFlavor);
    } else {
      return false;
    }
  }

  public boolean isCompatible(BaseType other) {
    // This covers identical set and null flavor; see equals below.
    if (this.equals(other)) { // return right away if they're the same
      return true;
    } else if (other instanceof SetType) {
      SetType o = (SetType) other;
      return getSet().isCompatible(o.getSet())
          && areCompatibleNullFlavors(this.nullFlavor, o.nullFlavor);
    }

    // For non-set types the decision is handed to the other type, so a non-set type can accept a
    // set.
    return other.isCompatible(this);
  }

  // True only when this type is nullable and the other is the non-nullable form of a
  // compatible set.
  public boolean hasNullableCast(BaseType other) {
    if (other instanceof SetType) {
      SetType o = (SetType) other;
      return nullFlavor == NullFlavor.NULLABLE && o.nullFlavor == NullFlavor.NOTNULLABLE
          && getSet().isCompatible(o.getSet());
    }

    return false;
  }

  public BaseType asNullable(NullFlavor flavor) {
    // The same flavor returns this. A new flavor builds a new type whose unnamedInEcl is false, so
    // the unnamed marking is dropped.
    return (nullFlavor == flavor) ? this : new SetType(getSet(), flavor);
  }

  public BaseType asSetType() {
    return this;
  }

  public boolean isUnnamedInEcl() {
    return this.unnamedInEcl;
  }

  public BaseType asUnnamedInEcl() {
    if (!this.unnamedInEcl) {
      return new SetType(getSet(), this.getNullFlavor(), true);
    }
    return this;
  }

  public String getName() {
    return getSet().getQualifiedName();
  }

  public String getMsgName() {
    // Derived sets have no user-facing name, so messages show "UNNAMED SET" instead of the
    // qualified name.
    if (getSet().isDerived()) {
      return "UNNAMED SET";
    } else {
      return getName();
    }
  }

  public String getLogName() {
    // NOTNULLABLE gets no suffix.
    switch (getNullFlavor()) {
      case NULLABLE:
        return getName() + "(Nullable)";
      case EITHER:
        return getName() + "(Either)";
      default:
        return getName();
    }
  }

  /** Get the Set definition associated with this type */
  public AbstractSet getSet() {
    return ref.get();
  }

  public Scope getScope(Scope parent) {
    return getSet().getScope(parent);
  }

  public EclTyp getEclType() {
    // Only NULLABLE gives a nullable dataset; EITHER maps to a non-nullable one.
    return EclTyp.dataset(getSet().getLayoutName(), nullFlavor == NullFlavor.NULLABLE);
  }

  public EclTyp getEclType(EclCont m) {
    return EclTyp.dataset(getSet().getQualifiedLayoutName(m), nullFlavor == NullFlavor.NULLABLE);
  }

  public String getLinkingName() {
    return getSet().getLinkingName();
  }

  public void importSelf(ArtifactManager artifacts) {
    getSet().importSelf(artifacts);
  }

  // ____________________________________________________________________________
  // Object Stuff

  public boolean equals(Object obj) {
    // unnamedInEcl is ignored, so the named and unnamed forms of a set are equal.
    if (obj instanceof SetType) {
      SetType other = (SetType) obj;
      return (nullFlavor == other.nullFlavor) && getSet().equals(other.getSet());
    } else {
      return false;
    }
  }
}
