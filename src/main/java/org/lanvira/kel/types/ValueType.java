/*
 * Wraps an ECL scalar type (`subtype`) together with a `NullFlavor`. Most queries delegate to
 * `subtype`. The static constants give each base type in three forms: plain, `n`-prefixed (built
 * from the `n` ECL types, so their flavor is derived by the one-argument constructor), and
 * `e`-prefixed with the `EITHER` flavor. Compatibility and cast checks compare the wrapped ECL
 * types, treat `EITHER` as a wildcard on nullability, and unwrap a `DualSetValueType` to its value
 * type before comparing.
 */
package org.lanvira.kel.types;

import org.lanvira.kel.ecl.EclTyp;

/**
 * Represents a possibly nullable ECL value type such as boolean or unsigned8 and so on. A type
 * that represents a datarow or dataset is not in this category.
 */
public class ValueType extends GenericValueType {

  /**
   * Every type question below is answered by this ECL type; the inherited null flavor only matters
   * for the `EITHER` wildcard and `isNullable`.
   */
  protected EclTyp subtype;

  public static final ValueType integer = new ValueType(EclTyp.integer);

  public static final ValueType real = new ValueType(EclTyp.real);

  public static final ValueType string = new ValueType(EclTyp.string);

  public static final ValueType bool = new ValueType(EclTyp.bool);

  public static final ValueType kdate = new ValueType(EclTyp.kdate);

  public static final ValueType unk = new ValueType(EclTyp.unk);

  public static final ValueType uid = new ValueType(EclTyp.uid);

  public static final ValueType ninteger = new ValueType(EclTyp.ninteger);

  public static final ValueType nreal = new ValueType(EclTyp.nreal);

  public static final ValueType nstring = new ValueType(EclTyp.nstring);

  public static final ValueType nbool = new ValueType(EclTyp.nbool);

  public static final ValueType nkdate = new ValueType(EclTyp.nkdate);

  public static final ValueType nunk = new ValueType(EclTyp.nunk);

  public static final ValueType nuid = new ValueType(EclTyp.nuid);

  /**
   * These pair a base ECL type with the `EITHER` flavor, which `isCompatible` treats as matching
   * either nullability.
   */
  public static final ValueType einteger = new ValueType(EclTyp.integer, NullFlavor.EITHER);

  public static final ValueType ereal = new ValueType(EclTyp.real, NullFlavor.EITHER);

  public static final ValueType estring = new ValueType(EclTyp.string, NullFlavor.EITHER);

  public static final ValueType ebool = new ValueType(EclTyp.bool, NullFlavor.EITHER);

  public static final ValueType ekdate = new ValueType(EclTyp.kdate, NullFlavor.EITHER);

  public static final ValueType eunk = new ValueType(EclTyp.unk, NullFlavor.EITHER);

  public static final ValueType euid = new ValueType(EclTyp.uid, NullFlavor.EITHER);

  /**
   * Builds a value type for an ECL set of the given element type; `nset` does the same with the
   * nullable set form.
   */
  public static final ValueType set(EclTyp type) {
    return new ValueType(EclTyp.set(type));
  }

  public static final ValueType nset(EclTyp type) {
    return new ValueType(EclTyp.nset(type));
  }

  /**
   * The flavor comes from the ECL type itself: `NULLABLE` if `type.isNullable()`, otherwise
   * `NOTNULLABLE`.
   */
  public ValueType(EclTyp type) {
    this(type, type.isNullable() ? NullFlavor.NULLABLE : NullFlavor.NOTNULLABLE);
  }

  public ValueType(EclTyp type, NullFlavor explicitNullFlavor) {
    super(explicitNullFlavor);
    subtype = type;
  }

  public boolean isValueType() {
    return true;
  }

  public boolean isValueSet(EclTyp type) {
    return subtype.isSet(type);
  }

  public boolean isValueSet() {
    return subtype.getCode() == EclTyp.T.set;
  }

  public boolean isRef() {
    return subtype.isRef();
  }

  /**
   * Direct ECL compatibility wins first. Failing that, if either side has the `EITHER` flavor,
   * both ECL types are stripped to their non-nullable form and compared again. For example,
   * comparing `einteger` with `ninteger` ends up testing `integer.asNullable(false)` against
   * `ninteger.asNullable(false)`.
   */
  public boolean isCompatible(BaseType other) {
    if (other instanceof ValueType) {
      ValueType o = (ValueType) other;
      if (subtype.isCompatible(o.subtype)) {
        return true;
      } // if a wildcard type is not involved, return right away
      if (getNullFlavor() == NullFlavor.EITHER || o.getNullFlavor() == NullFlavor.EITHER) {
        /**
         * Compare underlying types directly, ignoring possibly wildcard underlying nullabilities.
         * Allows nullability wildcards to capture more cases without requiring all possible
         * combinations of partially wildcard types to be strictly defined in EclType
         */
        return subtype.asNullable(false).isCompatible(o.subtype.asNullable(false));
      } else
        return false; // else return false right away
    } else {
      // For a non-`ValueType`, a dual set/value type is compared through its value side; anything
      // else falls back to the base class rule.
      if (other instanceof DualSetValueType) {
        return isCompatible(((DualSetValueType) other).getValueType());

      } else
        return super.isCompatible(other);
    }

  }

  public boolean isUnk() {
    return subtype.isUnk();
  }

  public boolean isBoolean() {
    return subtype.isBoolean();
  }

  /**
   * This is true when either the ECL type or the flavor reports nullable, so an `EITHER` value may
   * answer true through the base class.
   */
  public boolean isNullable() {
    return subtype.isNullable() || super.isNullable();
  }

  /**
   * This always builds a new instance. The ECL type is made nullable only for `NULLABLE`, so both
   * `NOTNULLABLE` and `EITHER` get the non-nullable ECL type.
   */
  public BaseType asNullable(NullFlavor flavor) {
    return new ValueType(subtype.asNullable(flavor == NullFlavor.NULLABLE), flavor);
  }

  public String getName() {
    return subtype.getName();
  }

  public BaseType asValueType() {
    return this;
  }

  public EclTyp getEclType() {
    return subtype;
  }

  /**
   * Only the ECL type is compared and the flavor is ignored, so `einteger` equals `integer`.
   */
  public boolean equals(Object obj) {
    if (obj instanceof ValueType) {
      return subtype.equals(((ValueType) obj).subtype);
    } else {
      return false;
    }
  }

  /**
   * The base class rule is checked first. Placeholder and error sources are always accepted, so a
   * failure reported once does not cascade into cast errors. Other value types defer to the ECL
   * cast table, and dual types are unwrapped first.
   */
  public boolean hasImplicitCast(BaseType from) {
    if (super.hasImplicitCast(from))
      return true;
    else if (from.isPlaceholder() || from.isError()) // solve error propagation
      return true;
    else if (from instanceof ValueType)
      return subtype.hasImplicitCast(((ValueType) from).subtype);
    else if (from instanceof DualSetValueType)
      return hasImplicitCast(((DualSetValueType) from).getValueType());
    else
      return false;
  }

  /**
   * Only value-to-value pairs are decided, by the ECL nullable-cast rule; every other source gives
   * false.
   */
  public boolean hasNullableCast(BaseType from) {
    if (from instanceof ValueType)
      return subtype.hasNullableCast(((ValueType) from).subtype);
    else
      return false;
  }

  public boolean isFixedSized() {
    return subtype.isFixedSize();
  }
}
