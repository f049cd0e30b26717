package org.lanvira.kel.ecl;

import org.lanvira.kel.admin.EclWriter;

/**
 * Represents an ECL type. The plain value types print as the native ECL types; kdate, uid and unk
 * and the nullable twins of every value type ("n" before the name, e.g. ninteger) are the types
 * that the KEL.Null library, imported with * into every generated module, defines. A reference
 * to an entity is held in ECL as the entity's uid, a named type is a layout (a RECORD), and a
 * dataset is a DATASET of a layout.
 */
public class EclTyp extends EclElement {

    /**
     * The kinds of ECL type.
     */
    public enum T {
        integer, real, string, bool, kdate, unk, uid, icount, ref, named, set, dataset
    }

    public static final EclTyp integer = new EclTyp(T.integer, "INTEGER", false);
    public static final EclTyp real = new EclTyp(T.real, "REAL", false);
    public static final EclTyp string = new EclTyp(T.string, "STRING", false);
    public static final EclTyp bool = new EclTyp(T.bool, "BOOLEAN", false);
    public static final EclTyp kdate = new EclTyp(T.kdate, "kdate", false);
    public static final EclTyp unk = new EclTyp(T.unk, "unk", false);
    public static final EclTyp uid = new EclTyp(T.uid, "uid", false);
    /**
     * The type of the HASH32 key columns of an index.
     */
    public static final EclTyp icount = new EclTyp(T.icount, "UNSIGNED4", false);

    public static final EclTyp ninteger = integer.asNullable(true);
    public static final EclTyp nreal = real.asNullable(true);
    public static final EclTyp nstring = string.asNullable(true);
    public static final EclTyp nbool = bool.asNullable(true);
    public static final EclTyp nkdate = kdate.asNullable(true);
    public static final EclTyp nunk = unk.asNullable(true);
    public static final EclTyp nuid = uid.asNullable(true);

    private T code;
    /**
     * The ECL spelling of a non-nullable value type, the layout of a named type or dataset, or the
     * entity of a reference.
     */
    private String name;
    private boolean nullable;
    /**
     * The element type of a set.
     */
    private EclTyp element;

    private EclTyp(T code, String name, boolean nullable) {
        this.code = code;
        this.name = name;
        this.nullable = nullable;
    }

    /**
     * A reference to the entity entityName, or (isRef false) the named layout entityName.
     */
    public EclTyp(String entityName, boolean isRef) {
        this(isRef ? T.ref : T.named, entityName, false);
    }

    public static EclTyp set(EclTyp element) {
        EclTyp t = new EclTyp(T.set, null, false);
        t.element = element;
        return t;
    }

    public static EclTyp nset(EclTyp element) {
        return set(element).asNullable(true);
    }

    public static EclTyp named(String layout) {
        return new EclTyp(layout, false);
    }

    public static EclTyp dataset(String layout) {
        return dataset(layout, false);
    }

    public static EclTyp dataset(String layout, boolean nullable) {
        return new EclTyp(T.dataset, layout, nullable);
    }

    public T getCode() {
        return code;
    }

    /**
     * The entity a reference points to; null for other types.
     */
    public String getRefName() {
        return code == T.ref ? name : null;
    }

    public boolean isRef() {
        return code == T.ref;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isUnk() {
        return code == T.unk;
    }

    public boolean isBoolean() {
        return code == T.bool;
    }

    /**
     * Strings, unknowns, sets, rows and datasets vary in size; the numeric types do not.
     */
    public boolean isFixedSize() {
        switch (code) {
        case integer:
        case real:
        case bool:
        case kdate:
        case uid:
        case icount:
        case ref:
            return true;
        default:
            return false;
        }
    }

    /**
     * True for a set whose elements are of type elementType.
     */
    public boolean isSet(EclTyp elementType) {
        return code == T.set && element.equals(elementType);
    }

    public boolean isCompatible(EclTyp other) {
        return equals(other);
    }

    /**
     * True when a value of type from can stand where this type is expected without a change of
     * nullability: the same type, an integer where a real or a string is expected (comparisons and
     * IN cast it to the string), or either side unknown.
     */
    public boolean hasImplicitCast(EclTyp from) {
        if (isCompatible(from))
            return true;
        if (nullable != from.nullable)
            return false;
        if ((code == T.real || code == T.string) && from.code == T.integer)
            return true;
        if ((isUnk() && from.isScalar()) || (from.isUnk() && isScalar()))
            return true;
        return false;
    }

    /**
     * True when this type is nullable and a non-nullable value of type from casts to its
     * non-nullable form.
     */
    public boolean hasNullableCast(EclTyp from) {
        return nullable && !from.nullable && asNullable(false).hasImplicitCast(from);
    }

    private boolean isScalar() {
        switch (code) {
        case integer:
        case real:
        case string:
        case bool:
        case kdate:
        case unk:
        case uid:
            return true;
        default:
            return false;
        }
    }

    public EclTyp asNullable(boolean nullable) {
        if (this.nullable == nullable)
            return this;
        EclTyp t = new EclTyp(code, name, nullable);
        t.element = element;
        return t;
    }

    /**
     * The default value of the type: 0, 0.0, '', FALSE, an empty set, an empty row or dataset of
     * the layout, or for a nullable value type its null.
     */
    public EclExp GetNull() {
        switch (code) {
        case dataset:
            return new EclExp(String.format("DATASET([],%s)", name));
        case named:
            return new EclExp(String.format("ROW([],%s)", name));
        default:
            break;
        }
        if (nullable)
            return EclNull.nullValue(this);
        switch (code) {
        case real:
            return new EclValue(0.0);
        case string:
        case unk:
            return new EclValue("");
        case bool:
            return new EclValue(false);
        case set:
            return new EclSet();
        default:
            return new EclValue(0L);
        }
    }

    /**
     * The ECL spelling of the type; for a reference, the name of the entity.
     */
    public String getName() {
        return code == T.ref ? name : getEclName();
    }

    private String getEclName() {
        switch (code) {
        case ref:
            return nullable ? nuid.getEclName() : uid.getEclName();
        case named:
            return name;
        case dataset:
            return String.format("DATASET(%s)", name);
        case set:
            return nullable ? "nset_" + element.getName().toLowerCase() : "SET OF " + element.getName();
        default:
            return nullable ? "n" + code.name() : name;
        }
    }

    @Override
    public void Print() {
        EclWriter.writer.print(getEclName());
    }

    @Override
    public String toString() {
        return getEclName();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = code.hashCode();
        result = prime * result + (nullable ? 1 : 0);
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((element == null) ? 0 : element.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof EclTyp))
            return false;
        EclTyp other = (EclTyp) obj;
        if (code != other.code || nullable != other.nullable)
            return false;
        if (name == null ? other.name != null : !name.equals(other.name))
            return false;
        return element == null ? other.element == null : element.equals(other.element);
    }
}
