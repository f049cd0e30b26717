/*
 * Models a join of two tuple-variable references under a condition, works out the set its rows
 * have, and translates it to ECL. The constructors store left, right and condition as children 0,
 * 1 and 2, then checkJoin scans the condition's factors to set the child-join and outer-join flags
 * that later branches depend on. calcType picks the result set from the join type: one side's own
 * set or a new JoinedSet. getJoinedField and the name mappers read that result through ensureSet.
 * createEcl branches on join type and child-join flag, and first adds local helpers (__JC, __JT,
 * __JF, keyed by node id) to the enclosing container, because the JOIN, NORMALIZE, DENORMALIZE or
 * filter expression it returns calls them by name.
 */
package org.lanvira.kel.semantics.algebra;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.lanvira.kel.admin.CompilerProperties;
import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclBinaryOp;
import org.lanvira.kel.ecl.EclCall;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclDef;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclFilter;
import org.lanvira.kel.ecl.EclIndex;
import org.lanvira.kel.ecl.EclName;
import org.lanvira.kel.ecl.EclNull;
import org.lanvira.kel.ecl.EclPar;
import org.lanvira.kel.ecl.EclTyp;
import org.lanvira.kel.ecl.EclVis;
import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.JoinedSet;
import org.lanvira.kel.semantics.SetRef;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.calculus.VarLocator;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.tools.ForwardNameMapper;
import org.lanvira.kel.tools.ReverseNameMapper;
import org.lanvira.kel.transform.ExpSearcher;
import org.lanvira.kel.types.BaseType;

public class Join extends Exp {
    /**
     * Picks the result shape. SEMI and SEMIDUPS return left rows, INDEX returns right rows and
     * forces KEYED, SEMIFLAG adds an exists flag, NESTED gathers matching right rows per left row,
     * and every other value takes the flat JOIN path.
     */
    public enum JoinType {
        SEMI,
        INDEX,
        SEMIDUPS,
        SEMIFLAG,
        INNER,
        OUTER,
        NESTED
    }
    /**
     * REVERSED swaps which variable is given to ECL as LEFT and which as RIGHT; the index side
     * also moves to the left.
     */
    public enum JoinOrder { NORMAL, REVERSED }
    /**
     * LOOKUP turns the HASH join hint into SMART or MANY LOOKUP; KEYED makes getIndexSide return a
     * side.
     */
    public enum JoinOptions { LOOKUP, KEYED }

    private TupleVarRef left;
    private TupleVarRef right;
    /**
     * Labels captured when the join is first built and handed on by the copy constructor; calcType
     * uses them to name each side's field group in the JoinedSet.
     */
    private String leftName;
    private String rightName;
    private JoinType joinType;
    private JoinOrder joinOrder;
    /**
     * childJoin, childOnRight and outerJoin are recomputed by checkJoin on every construction,
     * never set elsewhere.
     */
    private boolean childJoin;
    private boolean childOnRight;
    private boolean outerJoin;
    private FieldSelect childSelect; // for child join only

    /**
     * checkJoin must run after setChild(2, cond), because it reads the condition through getCond,
     * which returns child 2.
     */
    public Join(TupleVarRef left, TupleVarRef right, Exp cond, JoinType joinType, JoinOrder joinOrder, SourceLocation source) {
        super(Exp.Codes.JOIN, source);
        this.left = left;
        this.right = right;
        this.leftName = left.getExpLabel();
        this.rightName = right.getExpLabel();
        setChild(0, left);
        setChild(1, right);
        setChild(2, cond);
        this.joinType = joinType;
        this.joinOrder = joinOrder;

        checkJoin();
    }

    /** copy constructor */
    public Join(TupleVarRef left, TupleVarRef right, Exp cond, JoinType joinType, JoinOrder joinOrder, Join original) {
        super(Exp.Codes.JOIN, original);
        this.left = left;
        this.right = right;
        this.leftName = original.leftName;
        this.rightName = original.rightName;
        setChild(0, left);
        setChild(1, right);
        setChild(2, cond);
        this.joinType = joinType;
        this.joinOrder = joinOrder;
        // options is initialised at its declaration before this body runs. Cloning means setOption
        // on the copy leaves the original's options unchanged.
        this.options = original.options.clone();
        if (original.jset != null)
            jsetName = original.jset.getName();
        else if (original.jsetName != null)
            jsetName = original.jsetName;
        checkJoin();
    }

    @Override
    public TupleVarRef getLeft() { return left; }
    @Override
    public TupleVarRef getRight() { return right; }
    public Exp getCond() { return children.get(2); }
    public JoinType getJoinType() { return joinType; }
    public JoinOrder getJoinOrder() { return joinOrder; }
    public boolean hasOption(JoinOptions opt) { return options.contains(opt); }
    public void setOption(JoinOptions opt, boolean on) {
        if (on)
            options.add(opt);
        else
            options.remove(opt);
    }

    @Override
    public boolean isChildJoin() { return childJoin; }

    @Override
    public boolean isOuterJoin() { return outerJoin; }

    /**
     * Each factor is checked. When several factors are child joins, the last one sets childOnRight
     * and childSelect. childOnRight defaults to true, so with no child join it stays true.
     */
    private void checkJoin() {
        childJoin = false;
        childOnRight = true;
        outerJoin = false;
        for (Exp factor : getCond().getFactorList()) {
            if (factor.isChildJoin() || factor.isOuterChildJoin()) {
                childJoin = true;
                // childOnRight is true only when the factor's child variable is this join's right
                // reference.
                childOnRight = right.equals(factor.getChildVarForChildJoin());
                childSelect = factor.getChildSelectForChildJoin();
            }
            if (factor.isOuterJoin() || factor.isOuterChildJoin())
                outerJoin = true;
        }
        // INDEX always marks KEYED, so getIndexSide returns a side for it whatever options the
        // caller set.
        if (joinType == JoinType.INDEX)
            setOption(Join.JoinOptions.KEYED, true);
    }

    /**
     * Returns the condition with every child-join factor removed, rebuilt with ExpUtils.createAnd
     * from a null start. For cond = childFactor AND a=b the result is a=b. It returns null when
     * the whole condition is one child-join factor.
     */
    public Exp getChildJoinCond() {
        Exp c = getCond();
        if (c.isChildJoin() || c.isOuterChildJoin())
            return null;

        Exp cond = null;
        for (Exp factor : c.getFactorList()) {
            if (!factor.isChildJoin() && !factor.isOuterChildJoin())
                cond = ExpUtils.createAnd(cond, factor);
        }
        return cond;
    }

    /**
     * Only the left reference can be the preserved side of an outer join.
     */
    public TupleVarRef getOuterSide() {
        return outerJoin ? getLeft() : null;
    }

    /**
     * With KEYED, a NORMAL order gives the right side and a REVERSED order gives the left side;
     * without KEYED, null.
     */
    public TupleVarRef getIndexSide() {
        return hasOption(JoinOptions.KEYED) ? joinOrder == JoinOrder.REVERSED ? getLeft() : getRight() : null;
    }

    /**
     * Looks only at the order, not at whether KEYED is set.
     */
    public boolean isIndexLeftSide() {
        return joinOrder == JoinOrder.REVERSED;
    }

    /** true if the child side of a child join is the right side */
    public boolean isChildOnRight() { return childOnRight; }

    @Override
    public String getExpLabel() { return left.getExpLabel(); }

    /**
     * Semi joins return only left rows, so deduplication follows the left side, except that a left
     * set with a parent reports false. Like calcType, this assigns set for SEMI and SEMIDUPS.
     * SEMIFLAG and NESTED also follow the left side only, while flat joins need both sides
     * deduped.
     */
    @Override
    public boolean isDeduped() {
        if (joinType == JoinType.SEMI || joinType == JoinType.SEMIDUPS) {
            set = left.getSetFromType();
            if (set.getParent() != null)
                return false;
            return left.isDeduped();
        }
        else if (joinType == JoinType.SEMIFLAG) {
            return left.isDeduped();
        }
        else if (joinType == JoinType.NESTED) {
            return left.isDeduped();
        }
        else
            return left.isDeduped() && right.isDeduped();
    }

    /**
     * The result set, filled lazily by calcType; jset is non-null only when calcType built a
     * JoinedSet.
     */
    private AbstractSet set = null;
    private JoinedSet jset = null;
    /**
     * False only for INDEX, where the result set is the right side's own set.
     */
    private boolean setIsLeft = true;
    /**
     * Name passed to any JoinedSet calcType builds; set only by the copy constructor.
     */
    private String jsetName;

    /**
     * With a JoinedSet the lookup is delegated. Otherwise the result is one side's own set: a
     * named field resolves only when the requested side is the side the set came from, and a null
     * name looks up the field named after that side's label. Example: for INDEX, setIsLeft is
     * false, so getJoinedField(true, "x") returns null.
     */
    public Field getJoinedField(boolean leftSide, String fieldName) {
        ensureSet();
        if (jset != null) {
            return jset.getJoinedField(leftSide, fieldName);
        }
        else if (fieldName != null)
            return setIsLeft == leftSide ? set.get(fieldName) : null;
        else if (leftSide)
            return set.get(left.getExpLabel());
        else
            return set.get(right.getExpLabel());
    }

    /**
     * Finds the named result field, takes its source field, and returns the source only if mapping
     * the source name back through the given side lands on the same result field. This confirms
     * the field came from that side; the name must exist in the result set.
     */
    public Field getMappedField(String name, boolean leftSide) {
        Field f = getSetFromType().get(name);
        Field sourceField = f.getSourceField(false);
        if (sourceField != null && f.equals(getJoinedField(leftSide, sourceField.getName())))
            return sourceField;
        else
            return null;
    }

    /**
     * Built once on first use; index 1 holds the left mapper and index 0 the right.
     */
    private ReverseNameMapper[] reverseMappers;

    public ReverseNameMapper getReverseMapper(boolean left) {
        if (reverseMappers == null) {
            reverseMappers = new ReverseNameMapper[] {
                    new ReverseMapper(false),
                    new ReverseMapper(true) };
        }

        return reverseMappers[left ? 1 : 0];
    }

    /**
     * Unlike the reverse mappers, a new forward mapper is made on every call.
     */
    public ForwardNameMapper getForwardMapper(boolean left) {
        return new ForwardMapper(left);
    }

    /**
     * A null first operand returns the second, so the loops below can start their accumulator at
     * null.
     */
    private EclExp createAnd(EclExp c1, EclExp c2) {
        if (c1 == null)
            return c2;
        return new EclBinaryOp(EclBinaryOp.Op.and, false, c1, c2);
    }

    private EclExp createOr(EclExp c1, EclExp c2) {
        if (c1 == null)
            return c2;
        return new EclBinaryOp(EclBinaryOp.Op.or, false, c1, c2);
    }

    /**
     * Builds null-aware equality tests from the equality and outer-join factors: plain equals use
     * nonNullEq, exact equals use exactEqualTest. If every factor is exact, these tests replace
     * the nullable condition. Otherwise the truncated full condition is ANDed on so the other
     * factors still apply. Example: a=b AND c>d gives nonNullEq(a,b) AND truncate(a=b AND c>d).
     */
    private EclExp createNonNullJoinCond(EclCont within, EclExp nullableCond) {
        boolean onlyExactEquals = true;
        EclExp cond = null;
        for (Exp f : getCond().getFactorList()) {
            if (f.isEquals() || f.isNormalOuterJoin()) {
                cond = createAnd(cond, EclNull.nonNullEq(f.getLeft().toEcl(within), f.getRight().toEcl(within)));
                onlyExactEquals = false;
            }
            else if (f.isExactEquals() || f.isExactOuterJoin())
                cond = createAnd(cond, EclNull.exactEqualTest(f.getLeft().toEcl(within), f.getRight().toEcl(within)));
            else {
                onlyExactEquals = false;
                // skip over all other conditions
            }
        }

        // Also true for a condition with no factors, in which case cond is still null and null is
        // returned.
        if (onlyExactEquals)
            return cond;
        return createAnd(cond, EclNull.truncate(nullableCond));
    }

    /**
     * Adds local function __JC<nodeId>(left, right) holding the translated condition. JOIN,
     * DENORMALIZE and the transforms refer to it by that name. With inhibitPrepare, the right
     * label is aliased to itself at level 3 only while the condition and parameter layouts are
     * translated, and the alias is removed before the definition is added.
     */
    private void createJoinDef(EclCont within, Exp cond, boolean needsNonNull, boolean inhibitPrepare) {
        if (inhibitPrepare)
            within.addAlias(right.getLabelName(within), right.getLabelName(within), 3);
        EclExp eclCond = cond.toEcl(within);
        // Null-aware rewriting applies only when the caller asks for it and the condition's type
        // is nullable.
        if (needsNonNull && cond.getType().isNullable())
            eclCond = createNonNullJoinCond(within, eclCond);
        EclDef c = new EclDef(String.format("__JC%d", getNodeId()), EclVis.local, eclCond,
                new EclPar(left.getLabelName(within), left.getSetFromType().getEclLayout(within), null),
                new EclPar(right.getLabelName(within), right.getSetFromType().getEclLayout(within), null));
        if (inhibitPrepare)
            within.removeAlias(right.getLabelName(within));
        within.Add(c);
    }

    /**
     * The condition refers to the right variable, but the function takes a single child-select
     * parameter. The right label is aliased to the child select's label while the condition is
     * translated, so its references resolve to that parameter.
     */
    private void createChildJoinDef(EclCont within, Exp cond) {
        within.addAlias(right.getLabelName(within), childSelect.getLabelName(within), 3);
        EclExp eclCond = cond.toEcl(within);
        if (cond.isNullable())
            eclCond = EclNull.truncate(eclCond);
        EclDef c = new EclDef(String.format("__JC%d", getNodeId()), EclVis.local, eclCond,
                new EclPar(childSelect.getLabelName(within), childSelect.getSetFromType().getEclLayout(within), null));
        within.removeAlias(right.getLabelName(within));
        within.Add(c);
    }

    /**
     * Adds __JF<nodeId>(right), which ORs __NN over the right-side operand of each equality or
     * outer-join factor. SEMIFLAG uses it to fill the exists flag. When no factor qualifies, cond
     * stays null.
     */
    private void createSemiFlagExp(EclCont within) {
        final TupleVarRef outerSideVar = right;
        EclExp cond = null;
        for (Exp f : getCond().getFactorList()) {
            if (f.isEquality() || f.isOuterJoin()) {
                ExpSearcher searcher = new ExpSearcher() {
                    @Override
                    protected int visit(TupleVarRef v) {
                        if (v.equals(outerSideVar)) {
                            return 1;
                        }
                        return super.visit(v);
                    }
                };
                // The searcher returns non-null only if the expression mentions the right
                // variable. For L.id = R.id, searching L.id finds nothing, so R.id is taken.
                Exp outerSide = searcher.search(f.getLeft()) != null ? f.getLeft() : f.getRight();
                EclExp nullCheck = new EclCall("__NN", outerSide.toEcl(within));
                cond = createOr(cond, nullCheck);
            }
        }

        EclDef c = new EclDef(String.format("__JF%d", getNodeId()), EclVis.local, cond,
                new EclPar(outerSideVar.getLabelName(within), outerSideVar.getSetFromType().getEclLayout(within), null));
        within.Add(c);
    }

    /**
     * Fields whose joined name differs from their source name are assigned explicitly from the
     * named side. The two whole-record assignments are added after these, left before right.
     */
    private void populateJoinTransform(EclCont transform, JoinedSet s, String leftName, String rightName) {
        for (Field src : left.getSetFromType().getFields()) {
            Field dest = s.getJoinedField(true, src.getName());
            if (!dest.getName().equals(src.getName())) {
                transform.Add(new EclDef("SELF." + dest.getEclName(),
                        new EclExp(leftName + "." + src.getEclName())));
            }
        }
        for (Field src : right.getSetFromType().getFields()) {
            Field dest = s.getJoinedField(false, src.getName());
            if (!dest.getName().equals(src.getName())) {
                transform.Add(new EclDef("SELF." + dest.getEclName(),
                        new EclExp(rightName + "." + src.getEclName())));
            }
        }
        transform.Add(new EclDef("SELF", new EclExp(leftName)));
        transform.Add(new EclDef("SELF", new EclExp(rightName)));
    }

    /**
     * Defines TRANSFORM __JT<nodeId>(__l, __r) producing the joined layout. With applyJoinCond it
     * carries SKIP(NOT __JC(__l,__r)), so rows failing the condition are dropped. That filtering
     * is needed where NORMALIZE, not JOIN, applies the condition.
     */
    private void createJoinTransform(EclCont within, JoinedSet s, boolean applyJoinCond) {
        String layout = s.getQualifiedLayoutName(within);
        String leftLayout = left.getSetFromType().getQualifiedLayoutName(within);
        String rightLayout = right.getSetFromType().getQualifiedLayoutName(within);
        EclCont transform = new EclCont("TRANSFORM", EclTyp.named(layout),
                String.format("__JT%d", getNodeId()), EclVis.local,
                new EclPar("__l", EclTyp.named(leftLayout), null), new EclPar("__r", EclTyp.named(rightLayout), null));
        if (applyJoinCond) {
            EclCall jc = new EclCall(String.format("__JC%d", getNodeId()), new EclExp("__l"), new EclExp("__r"));
            EclCall skip = new EclCall("SKIP", new EclCall("NOT", jc));
            transform.addParameter(skip);
        }
        populateJoinTransform(transform, s, "__l", "__r");
        within.Add(transform);
    }

    /**
     * The second parameter is a counter, not a row; the caller normalizes each left row MAX(1,
     * COUNT(children)) times. The right row is the child dataset indexed by __c, so a left row
     * with no children still produces one output row.
     */
    private void createChildOuterJoinTransform(EclCont within, JoinedSet s, Field childJoinField, boolean applyJoinCond) {
        String layout = s.getQualifiedLayoutName(within);
        String leftLayout = left.getSetFromType().getQualifiedLayoutName(within);
        EclCont transform = new EclCont("TRANSFORM", EclTyp.named(layout),
                String.format("__JT%d", getNodeId()), EclVis.local,
                new EclPar("__l", EclTyp.named(leftLayout), null), new EclPar("__c", EclTyp.integer, null));
        EclExp EclField;
        EclField = new EclExp("__l." + childJoinField.getEclName());
        if (childJoinField.getType().isNullable())
            EclField = EclNull.truncate(EclField);
        if (applyJoinCond) {
            EclIndex right = new EclIndex(EclField, new EclExp("__c"));
            EclCall jc = new EclCall(String.format("__JC%d", getNodeId()), new EclExp("__l"), right);
            EclCall skip = new EclCall("SKIP", new EclCall("NOT", jc));
            transform.addParameter(skip);
        }
        // Binding __r locally lets populateJoinTransform use the same "__l"/"__r" names as the
        // two-row transform.
        transform.Add(new EclDef("__r", new EclIndex(EclField, new EclExp("__c"))));
        populateJoinTransform(transform, s, "__l", "__r");
        within.Add(transform);
    }

    /**
     * The field bound by the child select; null when the join has no child-join factor.
     */
    public Field getChildJoinField() {
        return childSelect != null ? childSelect.getBinding() : null;
    }

    public TupleVarRef getJoinChild() {
        if (childJoin)
            return childOnRight ? right : left;
        else
            return null;
    }

    public Exp getChildSelect() {
        return childSelect;
    }

    /**
     * Maps a logical side to the ECL keyword. NORMAL: left gives LEFT and right gives RIGHT;
     * REVERSED swaps them.
     */
    private String getJoinKeywordForSide(boolean leftSide) {
        return leftSide && joinOrder == JoinOrder.NORMAL || !leftSide && joinOrder == JoinOrder.REVERSED ? "LEFT" : "RIGHT";
    }

    /**
     * The __JC and __JT functions always take (left, right). When REVERSED puts the logical right
     * in ECL's LEFT slot, the call becomes __JC(RIGHT,LEFT).
     */
    private String getJoinParams() {
        return joinOrder == JoinOrder.NORMAL ? "(LEFT,RIGHT)" : "(RIGHT,LEFT)";
    }

    /**
     * Returns the reference placed in the requested ECL slot, following the same NORMAL/REVERSED
     * swap as getJoinKeywordForSide.
     */
    private EclExp getJoinExpForSide(boolean leftSide, EclCont within) {
        return leftSide && joinOrder == JoinOrder.NORMAL || !leftSide && joinOrder == JoinOrder.REVERSED ? left.toEcl(within) : right.toEcl(within);
    }

    /**
     * Finds the first equi-join-like factor linking a UID or reference field of the left with one
     * of the right. It returns [leftField, rightField] whichever operand order the factor uses, or
     * null when there is none.
     */
    private String [] findUIDsInCondition() {
        for (Exp factor : getCond().getFactorList()) {
            if (factor.isEquiJoinLike()) {
                if (isUIDFor(factor.getLeft(), left) && isUIDFor(factor.getRight(), right))
                    return new String[] { getUIDFor(factor.getLeft()), getUIDFor(factor.getRight()) };

                if (isUIDFor(factor.getLeft(), right) && isUIDFor(factor.getRight(), left))
                    return new String[] { getUIDFor(factor.getRight()), getUIDFor(factor.getLeft()) };
            }
        }

        return null;
    }

    /**
     * True only for a field selection on the given reference whose bound field is a UID or a
     * reference.
     */
    private boolean isUIDFor(Exp e, Exp set) {
        if (e.getCode() == Exp.Codes.FIELDSELECT) {
            FieldSelect fs = (FieldSelect)e;
            if (fs.getSet().equals(set) && (fs.getBinding().isUID() || fs.getBinding().isRef()))
                return true;
        }

        return false;
    }

    /**
     * Callers reach this only after isUIDFor has accepted e, so the cast holds.
     */
    private String getUIDFor(Exp e) {
        return EclName.ident(((FieldSelect)e).getFieldName());
    }

    @Override
    protected EclExp createEcl(EclCont within) {
        // Semi-like joins return whole rows of one side rather than a combined record.
        if (joinType == JoinType.SEMI || joinType == JoinType.INDEX || joinType == JoinType.SEMIDUPS || joinType == JoinType.SEMIFLAG) {
            if (childJoin) {
                Exp childCond = getChildJoinCond();
                // Child is on the right, so keep each left row for which EXISTS finds a child row,
                // filtered by any remaining condition.
                if (childOnRight) {
                    // Only a right reference ranging directly over a field selection is handled.
                    // Otherwise an error is reported and generation continues.
                    if (right.getRef().getRange().getCode() != Codes.FIELDSELECT)
                        ErrorManager.errors.report(Errors.NOT_IMPLEMENTED, right.getSource(), "filters on doublely nested child sets are");
                    left.prepare(within);
                    childSelect.prepare(within);
                    EclExp child = childSelect.toEcl(within);
                    // A nullable child dataset is truncated. With a condition, the filter goes
                    // through __JC and EclNull's truncating filter instead of an inline filter.
                    if (childSelect.getType().isNullable()) {
                        if (childCond != null) {
                            createChildJoinDef(within, childCond);
                            EclExp jc = new EclExp(String.format("__JC%d", getNodeId()));
                            child = EclNull.createTruncatingFilter(child, jc);
                        }
                        else
                            child = EclNull.truncate(child);
                    }
                    else if (childCond != null)
                        child = new EclFilter(child, childCond.toEcl(within));
                    EclCall exists = new EclCall("EXISTS", child);
                    EclExp parent = left.toEcl(within);
                    EclFilter f = new EclFilter(parent, exists);
                    return f;
                }
                else {
                    right.prepare(within);
                    if (childCond != null) {
                        String leftLabel = left.getLabelName(within);
                        // The left label is aliased at level 2 only while the child-condition
                        // function is defined.
                        within.addAlias(leftLabel, leftLabel, 2);
                        createJoinDef(within, childCond, false, false);
                        within.removeAlias(leftLabel);
                    }
                    EclExp child = new EclExp(String.format("LEFT.%s", getChildJoinField().getEclName()));
                    if (getChildJoinField().getType().isNullable())
                        child = EclNull.truncate(child);
                    EclCall transform = new EclCall("TRANSFORM", new EclExp(left.getSetFromType().getQualifiedLayoutName(within)));
                    if (childCond != null) {
                        String jcName = String.format("__JC%d", getNodeId());
                        transform.Add(new EclCall("SKIP", new EclExp(String.format("NOT %s(RIGHT,LEFT)", jcName))));
                    }
                    transform.Add(new EclExp("SELF:=RIGHT"));
                    EclCall norm = new EclCall("NORMALIZE", right.toEcl(within), child, transform);
                    return norm;
                }
            }
            else {
                // Plain semi join: a JOIN whose transform copies one side. INDEX copies the
                // logical right side; every other semi type copies the left.
                left.prepare(within);
                if (this.joinType == JoinType.SEMIFLAG)
                    getSetFromType().prepare(within);
                createJoinDef(within, getCond(), true, false);
                EclCall transform = new EclCall("TRANSFORM", new EclExp(getSetFromType().getQualifiedLayoutName(within)));
                transform.Add(new EclExp("SELF:=" + getJoinKeywordForSide(joinType != JoinType.INDEX)));
                if (this.joinType == JoinType.SEMIFLAG) {
                    createSemiFlagExp(within);
                    Field f = getJoinedField(false, null);
                    transform.Add(new EclBinaryOp(EclBinaryOp.Op.bind,
                            new EclExp("SELF." + f.getEclName()),
                            new EclExp("__JF%d(" + getJoinKeywordForSide(false) + ")", getNodeId())));
                }
                EclCall j = new EclCall("JOIN", getJoinExpForSide(true, within), getJoinExpForSide(false, within),
                        new EclExp(String.format("__JC%d" + getJoinParams(), getNodeId())),
                        transform);
                // LOOKUP gives SMART, or MANY LOOKUP when smart joins are disabled; otherwise
                // HASH.
                j.Add(new EclExp(options.contains(JoinOptions.LOOKUP) ? CompilerProperties.props.NO_SMART_JOINS ? "MANY LOOKUP" : "SMART" : "HASH"));
                // SEMIFLAG makes the left side outer so rows without a match are kept and receive
                // the flag value.
                if (this.joinType == JoinType.SEMIFLAG)
                    j.Add(new EclExp(getJoinKeywordForSide(true) + " OUTER"));
                // KEEP(1) limits matches per row. Reversed SEMI instead gets a DEDUP afterwards
                // when the right side is not already deduped; SEMIDUPS gets neither.
                if (this.joinType == JoinType.SEMI && joinOrder != JoinOrder.REVERSED
                        || this.joinType == JoinType.INDEX
                        || this.joinType == JoinType.SEMIFLAG)
                    j.Add(new EclExp("KEEP(1)"));
                if (CompilerProperties.props.ALLOW_ANY_SKEW)
                    j.Add(new EclExp("SKEW(1)"));
                if (this.joinType == JoinType.SEMI && this.joinOrder == JoinOrder.REVERSED && !right.isDeduped())
                    j = new EclCall("DEDUP", j, new EclExp("RECORD"), new EclExp("ALL"));
                return j;
            }
        }
        else if (this.joinType == JoinType.NESTED) {
            // A nested child join is the left set unchanged (calcType returns left's set); any
            // extra condition is an assertion failure.
            if (childJoin) {
                if (getChildJoinCond() != null)
                    ErrorManager.errors.report(Errors.ASSERTION_FAILURE, getChildJoinCond().getSource(), "nested child join cannot have a join condition");
                return left.toEcl(within);
            }
            else {
                // Non-child nested: DENORMALIZE with GROUP gathers all matching right rows and
                // stores them in the joined set's right-named dataset field.
                JoinedSet s = (JoinedSet)getSetFromType();
                left.prepare(within);
                right.prepare(within);
                s.prepare(within);
                createJoinDef(within, getCond(), true, false);
                String layout = s.getQualifiedLayoutName(within);
                String leftLayout = left.getSetFromType().getQualifiedLayoutName(within);
                String rightLayout = right.getSetFromType().getQualifiedLayoutName(within);
                // Unlike the other helpers, this transform is named after the result layout, not
                // the node id.
                EclCont transform = new EclCont("TRANSFORM", EclTyp.named(layout),
                        String.format("__Join%s", layout), EclVis.local,
                        new EclPar("__r", EclTyp.named(leftLayout), null),
                        new EclPar("__recs", EclTyp.dataset(rightLayout), null));
                transform.Add(new EclDef("SELF", new EclExp("__r")));
                transform.Add(new EclDef("SELF." + s.getRightName(), EclNull.createNull(new EclExp("__recs"))));
                within.Add(transform);
                EclExp l = left.toEcl(within);
                EclExp r = right.toEcl(within);
                String [] uids = findUIDsInCondition();
                // When the condition joins on UID or reference fields, both inputs are
                // hash-distributed on them and the DENORMALIZE is marked LOCAL.
                if (uids != null) {
                    l = new EclCall("DISTRIBUTE", l, new EclCall("HASH", new EclExp(uids[0])));
                    r = new EclCall("DISTRIBUTE", r, new EclCall("HASH", new EclExp(uids[1])));
                }
                EclCall dn = new EclCall("DENORMALIZE", l, r,
                        new EclExp(String.format("__JC%d(LEFT,RIGHT)", getNodeId())),
                        new EclExp("GROUP"),
                        new EclExp(String.format("__Join%s", layout) + "(LEFT,ROWS(RIGHT))"));
                if (uids != null)
                    dn.Add(new EclExp("LOCAL"));
                if (options.contains(JoinOptions.LOOKUP))
                    dn.Add(new EclExp(CompilerProperties.props.NO_SMART_JOINS ? "MANY LOOKUP" : "SMART"));
                return dn;
            }
        }
        else {
            // Flat child join: NORMALIZE each left row over its child field, with __JC on the
            // child condition applied inside the transform through SKIP.
            if (childJoin) {
                JoinedSet s = (JoinedSet)getSetFromType();
                left.prepare(within);
                s.prepare(within);
                Field childJoinField = getChildJoinField();
                EclExp childExp = new EclExp("LEFT." + childJoinField.getEclName());
                if (childJoinField.getType().isNullable())
                    childExp = EclNull.truncate(childExp);
                Exp childCond = getChildJoinCond();
                if (childCond != null)
                    createJoinDef(within, childCond, true, true);

                if (joinType == Join.JoinType.INNER) {
                    createJoinTransform(within, s, childCond != null);
                    return new EclCall("NORMALIZE",
                            left.toEcl(within), childExp,
                            new EclExp(String.format("__JT%d(LEFT,RIGHT)", getNodeId())));
                }
                else {
                    createChildOuterJoinTransform(within, s, childJoinField, childCond != null);
                    // Example: a row with 0 children normalizes MAX(1,0) = 1 time, so it survives
                    // as an outer row; with 3 children, 3 times.
                    EclExp count = new EclCall("MAX", new EclExp("1"), new EclCall("COUNT", childExp));
                    return new EclCall("NORMALIZE",
                            left.toEcl(within), count,
                            new EclExp(String.format("__JT%d(LEFT,COUNTER)", getNodeId())));
                }
            }
            else {
                // Flat two-table join: the condition and transform go to JOIN as __JC and __JT,
                // followed by INNER or the left side's OUTER keyword.
                JoinedSet s = (JoinedSet)getSetFromType();
                left.prepare(within);
                right.prepare(within);
                s.prepare(within);
                createJoinDef(within, getCond(), true, false);
                // false, because JOIN already applies __JC; a SKIP would test the condition twice.
                createJoinTransform(within, s, false);
                EclCall j = new EclCall("JOIN", getJoinExpForSide(true, within), getJoinExpForSide(false, within),
                        new EclExp(String.format("__JC%d" + getJoinParams(), getNodeId())),
                        new EclExp(String.format("__JT%d" + getJoinParams(), getNodeId())),
                        new EclExp(joinType == JoinType.INNER ? "INNER" : getJoinKeywordForSide(true) + " OUTER"),
                        new EclExp(options.contains(JoinOptions.LOOKUP) ? CompilerProperties.props.NO_SMART_JOINS ? "MANY LOOKUP" : "SMART" : "HASH"));
                if (CompilerProperties.props.ALLOW_ANY_SKEW)
                    j.Add(new EclExp("SKEW(1)"));
                return j;
            }
        }
    }

    /**
     * set is filled by calcType, so lookups on a join that has not been typed compute its type
     * first.
     */
    private void ensureSet() {
        if (set == null)
            calcType();
    }

    /**
     * Chooses the result set by join type. SEMI and SEMIDUPS reuse the left set unless it has a
     * parent, in which case it is wrapped in a left-only JoinedSet carrying the left type. INDEX
     * uses the right set. The other types build a JoinedSet: flat, exists-flag or nested on the
     * right. A nested child join instead reuses the left set. Each new JoinedSet is passed to
     * SetRef.updateRef. Calling it again rebuilds jset.
     */
    @Override
    public BaseType calcType() {
        if (joinType == JoinType.SEMI || joinType == JoinType.SEMIDUPS) {
            set = left.getSetFromType();
            if (set.getParent() != null) {
                jset = new JoinedSet(left, JoinedSet.JoinFieldsStyle.FLAT, leftName, null, JoinedSet.JoinFieldsStyle.NONE, null, jsetName, set.getType());
                set = jset;
                SetRef.updateRef(jset);
            }
        }
        else if (joinType == JoinType.INDEX) {
            setIsLeft = false;
            set = right.getSetFromType();
        }
        else if (joinType == JoinType.SEMIFLAG) {
            jset = new JoinedSet(left, JoinedSet.JoinFieldsStyle.FLAT, leftName, right, JoinedSet.JoinFieldsStyle.EXISTS_FLAG, rightName, jsetName);
            set = jset;
            SetRef.updateRef(jset);
        }
        else if (joinType == JoinType.NESTED) {
            if (childJoin)
                set = left.getSetFromType();
            else {
                jset = new JoinedSet(left, JoinedSet.JoinFieldsStyle.FLAT, leftName, right, JoinedSet.JoinFieldsStyle.NESTED, rightName, jsetName);
                set = jset;
                SetRef.updateRef(jset);
            }
        }
        else {
            jset = new JoinedSet(left, JoinedSet.JoinFieldsStyle.FLAT, leftName, right, JoinedSet.JoinFieldsStyle.FLAT, rightName, jsetName);
            set = jset;
            SetRef.updateRef(jset);
        }

        return set.getType();
    }

    @Override
    public void log(int indent) {
        // Debug level 0 prints a compact one-line header with type, names, order and options;
        // higher levels print every child and the joined set.
        if (debugLevel == 0) {
            log(String.format("Join[%s %s %s %s %s", this.joinType.name(),
                    left.getName(), right.getName(), joinOrder.name(),
                    this.options.isEmpty() ? "" : this.options.toString()), indent);
            getCond().log(indent+1);
            log("]", indent);
        }
        else {
            log(String.format("Join[%s]", this.joinType.name()), indent);
            left.log(indent + 1);
            right.log(indent + 1);
            getCond().log(indent + 1);
            if (jset != null)
                jset.log(indent + 1);
        }
    }

    /**
     * Declared here but initialised before any constructor body runs, so both constructors can use
     * it.
     */
    private EnumSet<JoinOptions> options = EnumSet.noneOf(JoinOptions.class);

    /**
     * Maps a result field name back to its source field name on one side, or to null when the
     * field did not come from that side.
     */
    private class ReverseMapper implements ReverseNameMapper {
        private boolean left;

        public ReverseMapper(boolean left) {
            this.left = left;
        }

        @Override
        public String getSourceName(String name) {
            Field f = getMappedField(name, left);
            return f != null ? f.getName() : null;
        }
    }


    /**
     * Maps field selections on one side to their names in the join's result, and rebases
     * expressions from that side onto a replacement expression.
     */
    private class ForwardMapper implements ForwardNameMapper {
        private boolean left;

        public ForwardMapper(boolean left) {
            this.left = left;
        }

        @Override
        public String getName(Exp e) {
            // Only a field selection on this mapper's own side is renamed; anything else returns
            // null.
            if (e.getCode() == Exp.Codes.FIELDSELECT) {
                FieldSelect fs = (FieldSelect) e;
                if (fs.getSet().equals(left ? getLeft() : getRight())) {
                    Field f = getJoinedField(left, fs.getFieldName());
                    if (f != null)
                        return f.getName();
                }
            }
            return null;
        }

        @Override
        public Exp rebase(Exp e, TupleVariable toReplace, Exp replaceWith, Exp mapSource) {
            TupleVarRef base = left ? getLeft() : getRight();
            if (mapSource.equals(base)) {
                Map<String, String> fieldMap = getFieldMap();
                return ExpUtils.replaceVariable(e, toReplace, replaceWith, fieldMap, false);
            } else
                return e;
        }

        @Override
        public Exp rebase(Exp e, Exp replaceWith) {
            // The variable to replace is located from e itself.
            return rebase(e, replaceWith, new VarLocator.FromExp(e));
        }

        @Override
        public Exp rebase(Exp e, Exp replaceWith, VarLocator locator) {
            Map<String, String> fieldMap = getFieldMap();
            TupleVarRef base = left ? getLeft() : getRight();
            // The side's variable is looked up by the reference's name. If e does not bind it, e
            // is returned unchanged.
            TupleVariable v = locator.findVariable(base.getName());
            if (v != null) {
                return ExpUtils.replaceVariable(e, v, replaceWith, fieldMap, false);
            } else
                return e;
        }

        /**
         * Null when calcType built no JoinedSet (SEMI without a parent, INDEX, nested child), so
         * replaceVariable gets no renaming map. Otherwise each entry keeps its key and its Field
         * is replaced by that field's name.
         */
        private Map<String, String> getFieldMap() {
            if (jset == null)
                return null;
            Map<String, Field> joinedFieldMap = jset.getJoinedFieldMap(left);
            Map<String, String> result = new HashMap<>();
            for (Map.Entry<String, Field> entry : joinedFieldMap.entrySet()) {
                result.put(entry.getKey(), entry.getValue().getName());
            }
            return result;
        }
    }

}
