/*
 * Pushes filter conditions down the expression tree so that each one is applied at the
 * tuple-variable source it reads from, instead of above projections and joins. A pre-pass counts
 * the references to each variable. The traversal keeps a list of active FilterInfo chains, extends
 * a chain each time its base feeds a projection or join, and undoes that extension when the
 * operator finishes. When a followed variable reference is reached, the matching chains are merged
 * into one Filter that replaces the reference, and the chains are marked moved so that the
 * original Filter is later replaced by its base.
 */
package org.lanvira.kel.transform.optimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.lanvira.kel.funcs.FuncDef;
import org.lanvira.kel.semantics.algebra.Join;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.calculus.VarRangeRef;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Filter;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.tools.ReverseNameMapper;
import org.lanvira.kel.transform.ExpRefListener;
import org.lanvira.kel.transform.ExpRefVisitor;
import org.lanvira.kel.transform.ExpSearcher;
import org.lanvira.kel.transform.algebra.FormulaClassifier;
import org.lanvira.kel.transform.algebra.FormulaInfo;
import org.lanvira.kel.transform.algebra.RewriteUtils;

public class CondPushdown extends ExpRefListener {
  public CondPushdown(boolean logIntermediates) {
    this.logIntermediates = logIntermediates;
  }

  public Exp rewrite(Exp e) {
    // Usage counts must exist before the traversal, because visitFollowedRef reads them to block
    // pushing into shared variables.
    scanUsage(e);

    return ExpRefVisitor.visit(e, this);
  }

  @Override
  protected Exp visit(Filter f, Stage s) {
    if (s == Stage.before) {
      // Two tags are pushed here and popped in reverse at the after stage: the first owns pushes
      // of outer filters through this filter, the second owns this filter's own entry. With
      // nextTag 5, pushes use 5 and the entry uses 6; afterwards endTag yields 6 for removeFilter,
      // then 5 for popFilters.
      pushFilters(f, f.getBase(), new ReverseNameMapper.Identity(), startTag());
      addFilter(f, startTag());
    }
    else if (s == Stage.after) {
      FilterInfo fi = removeFilter(endTag());
      popFilters(endTag());

      // A moved root means its condition was rebuilt at the referenced source, so this Filter node
      // is dropped and only its base is kept.
      if (fi != null && fi.moved)
        return super.visit(f.getBase());
    }
    return super.visit(f, s);
  }

  @Override
  protected Exp visit(Projection p, Stage s) {
    if (s == Stage.before) {
      int tag = startTag();
      // The projection itself serves as the name mapper, translating its output field names back
      // to names in its base.
      pushFilters(p, p.getBase(), p, tag);
    }
    else if (s == Stage.after) {
      int tag = endTag();
      popFilters(tag);
    }

    return super.visit(p, s);
  }

  @Override
  protected Exp visit(Join j, Stage s) {
    if (s == Stage.before) {
      int tag = startTag();

      // Both sides share one tag, so a single popFilters at the after stage undoes pushes into
      // either side.
      if (canPushThruJoin(j, true))
        pushFilters(j, j.getLeft(), j.getReverseMapper(true), tag);
      if (canPushThruJoin(j, false))
        pushFilters(j, j.getRight(), j.getReverseMapper(false), tag);
    }
    else if (s == Stage.after) {
      int tag = endTag();
      popFilters(tag);
    }

    return super.visit(j, s);
  }

  @Override
  protected Exp visitFollowedRef(TupleVarRef r, Stage s) {
    if (s == Stage.before) {
      // Both the name and the name from findOriginal are checked; if either is referenced more
      // than once, a filter added there would also restrict the other users, so matching chains
      // are stopped here.
      if (getUsage(r.getName()) > 1 || getUsage(findOriginal(r.getName())) > 1)
        blockFilters(r);
    }
    else if (s == Stage.after) {
      List<FilterInfo> filters = findFilters(r);
      if (filters != null) {
        // The merged filter replaces the reference itself; marking the chains afterwards lets each
        // enclosing Filter see moved at its after stage.
        Exp f = buildFilter(filters, r);
        if (logIntermediates)
          f.log("Push down filter");
        markFilter(filters);
        return f;
      }
    }

    return super.visit(r);
  }

  /**
   * Reference counts per variable name, filled by scanUsage; getUsage gives 0 for names never
   * seen.
   */
  private Map<String,Integer> varUsage = new HashMap();

  private void use(String var) {
    Integer cnt = varUsage.get(var);
    if (cnt == null)
      varUsage.put(var, 1);
    else
      varUsage.put(var, cnt+1);
  }

  private int getUsage(String var) {
    Integer cnt = varUsage.get(var);
    return cnt != null ? cnt : 0;
  }

  /**
   * Only references reached through filter bases, projection bases, both join sides and the first
   * argument of context functions are counted; other applies and field selects are not descended
   * into.
   */
  private void scanUsage(Exp e) {
    ExpSearcher searcher = new ExpSearcher() {
      @Override
      protected int visit(Apply a) {
        if (a.isFuncWith(FuncDef.PARAM0_IS_CONTEXT))
          return visit(a.getChild(0));

        return 2;
      }

      @Override
      protected int visit(Filter f) {
        return visit(f.getBase());
      }

      @Override
      protected int visit(Projection p) {
        return super.visit(p.getBase());
      }

      @Override
      protected int visit(FieldSelect fs) {
        // Leave field selects alone...
        return 2;
      }

      @Override
      protected int visit(TupleVarRef v) {
        use(v.getName());
        return 2;
      }

      @Override
      protected int visit(VarRangeRef v) {
        use(v.getName());
        return 2;
      }

      @Override
      protected int visit(org.lanvira.kel.semantics.algebra.Join j) {
        visit(j.getLeft());
        visit(j.getRight());
        return 2;
      }
    };

    searcher.search(e);
  }

  /**
   * Tags start at 1 and are never reused; the stack pairs each before stage with its after stage,
   * so tags come back in reverse order of creation.
   */
  private int nextTag = 1;

  private Stack<Integer> tagStack = new Stack<>();

  private int startTag() {
    tagStack.push(nextTag);
    return nextTag++;
  }

  private int endTag() {
    return tagStack.pop();
  }

  /**
   * One state of a filter as it moves down: the original filter, the variable reference it now
   * sits on, and the fields its condition needs, named as they are at that base. parent is the
   * state before the last push, and a chain ends at the entry made by addFilter, whose parent is
   * null.
   */
  private static class FilterInfo {
    public int tag;
    public Filter f;            // Original filter
    public TupleVarRef base;    // Source (or intermediate) object
    public Map<String,String> fieldMap;  // Map of final fields to current fields that are still needed
    public FilterInfo parent;
    public boolean moved = false;
    public boolean blocked = false;

    /**
     * Shared setup only; mapper is not used here and fieldMap stays null until one of the other
     * constructors fills it.
     */
    public FilterInfo(Filter f, TupleVarRef base, FilterInfo parent, ReverseNameMapper mapper, int tag) {
      this.tag = tag;
      this.f = f;
      this.base = base;
      this.parent = parent;
    }

    public FilterInfo(FilterInfo parent, TupleVarRef base, ReverseNameMapper mapper, int tag) {
      this(parent.f, base, parent, mapper, tag);

      // Keys stay the names used in the filter condition and only values go through the mapper, so
      // {amt→amt} with a mapper giving amt→a1 becomes {amt→a1}.
      fieldMap = remap(parent.fieldMap, mapper);
    }

    public FilterInfo(Filter f, int tag) {
      // The cast holds because addFilter only creates entries for filters whose base is a tuple
      // variable.
      this(f, (TupleVarRef)f.getBase(), null, null, tag);

      fieldMap = init(f.getCond());
    }

    private Map<String,String> remap(Map<String,String> fields, ReverseNameMapper mapper) {
      Map<String,String> remapped = new HashMap();
      for (Map.Entry<String,String> pair : fields.entrySet())
        remapped.put(pair.getKey(), mapper.getSourceName(pair.getValue()));

      return remapped;
    }

    /**
     * Starts as an identity map over every field the classifier finds in the condition.
     */
    private Map<String,String> init(Exp cond) {
      FormulaInfo info = FormulaClassifier.classifier.classify(cond);
      Map<String,String> fields = new HashMap();
      for (FieldSelect fs : info.fields)
        fields.put(fs.getFieldName(), fs.getFieldName());
      return fields;
    }
  }

  private List<FilterInfo> active = new ArrayList();

  private void addFilter(Filter f, int tag) {
    if (f.getBase().getCode() == Exp.Codes.TUPLEVARIABLE)
      active.add(new FilterInfo(f, tag));
  }

  /**
   * Searches from the end, so the latest entry with the tag is removed; returns null when
   * addFilter created none, as for filters over non-variable bases.
   */
  private FilterInfo removeFilter(int tag) {
    for (int i = active.size() - 1; i >= 0; i--) {
      if (tag == active.get(i).tag) {
        FilterInfo found = active.get(i);
        active.remove(i);
        return found;
      }
    }

    return null;
  }

  private List<FilterInfo> getActiveFilters() {
    return active;
  }

  /**
   * Only chains whose current base matches e and whose fields all map through mapper are extended.
   */
  private void pushFilters(Exp e, Exp base, ReverseNameMapper mapper, int tag) {
    if (base.getCode() != Exp.Codes.TUPLEVARIABLE)
      return;

    for (FilterInfo fi : getActiveFilters()) {
      if (canPushThru(fi, e, base, mapper))
        pushFilter(fi, (TupleVarRef)base, mapper, tag);
    }
  }

  private void pushFilter(FilterInfo parent, TupleVarRef base, ReverseNameMapper mapper, int tag) {
    // indexOf compares with equals, which FilterInfo does not override, so the exact entry is
    // found; ArrayList.set keeps the size, so replacing entries inside pushFilters' loop is
    // allowed.
    int index = active.indexOf(parent);
    active.set(index, new FilterInfo(parent, base, mapper, tag));
  }

  /**
   * Every entry carrying the tag is replaced by its parent, undoing all pushes made for that
   * operator; such entries come from pushFilter, so their parents are never null.
   */
  private void popFilters(int tag) {
    for (int i = 0; i < active.size(); i++) {
      if (active.get(i).tag == tag)
        active.set(i, active.get(i).parent);
    }
  }

  private boolean canPushThru(FilterInfo fi, Exp e, Exp base, ReverseNameMapper mapper) {
    if (fi.blocked)
      return false;

    if (!matches(fi.base, e))
      return false;

    // If any fields are missing, then we cannot push
    for (String s : fi.fieldMap.values()) {
      // A single field with no source name stops the push, since the condition could not be
      // expressed against the lower base.
      String remapped = mapper.getSourceName(s);

      if (remapped == null)
        return false;
    }

    return true;
  }

  /**
   * The left side is pushable unless a keyed join has its index on the left; the right side also
   * needs a join that is not child, outer or semi-flag. A keyed join that is none of those, with
   * its index on the left, allows only the right side.
   */
  private boolean canPushThruJoin(Join j, boolean left) {
    // Can't push thru a child join
    if (j.isChildJoin() && !left)
      return false;

    // Can't push thru the optional side of an outer join
    if (j.isOuterJoin() && !left)
      return false;

    // Can't push thru the optional side of a semi flag join
    if (j.getJoinType() == Join.JoinType.SEMIFLAG && !left)
      return false;

    // Can't optimize thru the serial side of a join when a keyed join
    if (j.hasOption(Join.JoinOptions.KEYED) && left == j.isIndexLeftSide())
      return false;

    return true;
  }

  private boolean logIntermediates;

  /**
   * Collects unmoved chains whose current base equals r, or whose base's fixup variable equals r.
   */
  private List<FilterInfo> findFilters(TupleVarRef r) {
    List<FilterInfo> filters = null;
    for (FilterInfo fi : active) {
      TupleVariable fixup = findFixup(fi.base);

      if (!fi.moved && (fi.base.equals(r) || (fixup != null) && fixup.equals(r))) {
        if (filters == null)
          filters = new ArrayList();
        filters.add(fi);
      }
    }

    // If we have a single base filter whose range is a filter, we can optimize it (eliminate it)
    if (filters != null && filters.size() == 1) {
      FilterInfo fi = filters.get(0);
      if (fi.parent == null) {
        TupleVariable v = findVar(r);
        if (v.getRange(true).getCode() != Exp.Codes.FILTER)
          return null;
      }
    }

    return filters;
  }

  private void markFilter(List<FilterInfo> filters) {
    for (FilterInfo fi : filters)
      markFilter(fi);
  }

  /**
   * Sets blocked on the current entry of each matching chain, so canPushThru refuses further
   * pushes of that entry.
   */
  private void blockFilters(TupleVarRef r) {
    if (r.getCode() != Exp.Codes.TUPLEVARIABLE)
      return;

    for (FilterInfo fi : getActiveFilters()) {
      if (matches(fi.base, r))
        fi.blocked = true;
    }
  }

  /**
   * Marks the whole chain up to its root, so the root Filter is removed when its after stage runs.
   */
  private void markFilter(FilterInfo fi) {
    while (fi != null) {
      fi.moved = true;
      fi = fi.parent;
    }
  }

  /**
   * Conditions are merged into the variable's range if that range is a Filter, otherwise into a
   * new Filter over the reference. Each condition is rewritten from its own filter variable onto
   * the new base, with fields renamed through fieldMap.
   */
  public Exp buildFilter(List<FilterInfo> filters, TupleVarRef base) {
    TupleVariable basev = findVar(base.getName());
    Exp baseRange = basev.getRange(true);
    Filter existing = baseRange.getCode() == Exp.Codes.FILTER ? (Filter)baseRange : null;

    Exp newBase = existing != null ? existing.getBase() : base;
    Exp cond = existing != null ? existing.getCond() : Constant.t;

    for (FilterInfo fi : filters) {
      Filter f = fi.f;
      TupleVariable fv = findVar(RewriteUtils.varFromExp(f.getBase()));
      Exp newCond = ExpUtils.replaceVariable(f.getCond(), fv, newBase, fi.fieldMap, false); // Do we need to null detect?

      if (isFilterEffective(newBase, newCond)) {
        boolean found = false;
        // A condition equivalent to an existing conjunct is skipped, so the same condition pushed
        // twice is not duplicated.
        for (Exp factor : cond.getFactorList()) {
          if (ExpUtils.isEquivalent(newCond, factor)) {
            found = true;
            break;
          }
        }
        if (!found)
          cond = ExpUtils.createAnd(newCond, cond);
      }
    }

    // If nothing was added, the existing range filter comes back as a clone; with no existing
    // filter and nothing added, only the base remains.
    if (existing != null) {
      if (cond.isTrue())
        return existing.clone();
      return new Filter(newBase.clone(), cond.clone(), existing);
    }

    if (cond.isTrue())
      return newBase.clone();

    // TODO optimize this to reduce from base var objects... and output field mappings
    return new Filter(newBase.clone(), cond.clone(), filters.get(0).f);
  }

  // Make sure the filter actually applies to an actual field in the base
  private boolean isFilterEffective(Exp base, Exp cond) {

    // A not-null test on a value that cannot be null filters nothing, so it is dropped.
    if (cond.isFunc("__NOTNULL__")) {
      // TODO: check against fields of base
      if (!RewriteUtils.mayBeNull(cond.getChild(0)))
        return false;
    }

    // TODO: Add check to ensure it intersects with base
    return true;
  }

}
