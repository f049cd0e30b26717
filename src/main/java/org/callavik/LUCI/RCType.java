package org.callavik.LUCI;

/**
 * <P>RCType - describes the method available to assign reason codes.
 * <P>The user may chose any of these in the SPC, but this information could usually
 * be inferred from the available reason codes against a model.
 * <P>For type with a single pass, the second path is represented by strings 'so2' 
 * and 'fm2' set to the empty string.  If so2/fm2 are set then it has a second pass.
 *
 */
public class RCType {
  String name;     ///< Name that reason assignment method
  String so1;      ///< First pass sort order
  String so2;      ///< Second pass sort order
  String fm1;      ///< First pass master where formula
  String fm2;      ///< Second pass master where formula
  boolean best997;  ///< Whether the method has a BEST attribute in layout 997
  /**
   * Constructor arguments run so1, fm1, so2, fm2, so the columns here are first sort, first
   * filter, second sort, second filter. Empty second-pass strings mark a single-pass method.
   */
  static RCType[] all = {
    new RCType("GRANGE"            ,"DSC","GT0","DSC","NE0",true),
    new RCType("LDW1"              ,"ASC","LT0","ASC","NE0",false),
    new RCType("Simple504"         ,"DSC","ALL","DSC","GT0",false),
    new RCType("SimpleAll"         ,"DSC","ALL","",""      ,true),
    new RCType("SimpleASC"         ,"DSC","GT0","DSC","NE0",false),
    new RCType("SimpleASCDup"      ,"DSC","GT0","DSC","NE0",false),
    new RCType("SimpleASC997"      ,"DSC","GT0","DSC","NE0",true),
    new RCType("SimpleASC161"      ,"DSC","GT0","DSC","NE0",false),
    new RCType("SimpleDSC"         ,"ASC","LT0","DSC","NE0",false),
    new RCType("SimpleDSCDup"      ,"ASC","LT0","DSC","NE0",false),
    new RCType("TwoStep503"        ,"ASC","ALL","ASC","LT0",false),
    new RCType("TwoStepASC"        ,"DSC","GT0","",""      ,true),
    new RCType("TwoStep"           ,"ASC","LT0","ASC","NE0",false),
    new RCType("UNITRIN"           ,"DSC","ALL","",""      ,true),
    new RCType("Z003_VARIABLE_RETURN"         ,"ASC","ALL","",""      ,true),
  };
  /**
   * Locate the parse record describing the reason assignment method specified
   * 
   * @param nme Reason assignment method name
   * @return The parsed record
   */
  static RCType get(String nme) {
    // Matching ignores case. An unknown name yields null, which Model.Init replaces with
    // SimpleASC.
    for (RCType r : all)
      if (r.name.equalsIgnoreCase(nme))
        return r;
    return null;
  }

  public RCType(String name, String so1, String fm1, String so2, String fm2, boolean best997) {
    this.name = name;
    this.so1 = so1;
    this.so2 = so2;
    this.fm1 = fm1;
    this.fm2 = fm2;
    this.best997 = best997;
  }
  /**
   * Translate formula from SPC to a <> 0 string.
   * 
   * @param s Formula (already split from RCType)
   * @return Formula as a string suitable for use 
   */
  String toComparison(String s) {
    // ALL or an empty code maps to null, which condition1 and condition2 turn into "true", so
    // every contribution qualifies. Example: GT0 gives "Contribution > 0 ".
    if      ( s.equalsIgnoreCase("LT0"))  return " < 0 ";
    else if ( s.equalsIgnoreCase("GT0"))  return " > 0 ";
    else if ( s.equalsIgnoreCase("GE0"))  return " >= 0 ";
    else if ( s.equalsIgnoreCase("LE0"))  return " <= 0 ";
    else if ( s.equalsIgnoreCase("NE0"))  return " <> 0 ";
    else if ( s==null || s.length()==0 ||  s.equalsIgnoreCase("ALL")) return null;
    else return "INTERNAL ERROR - SCREAM VERY LOUD";
  }
  /**
   * String to use for first sort direction
   * @return '-' is descending, else empty (for ascending)
   */
  public String first_sort() {
    // The "-" prefix marks a descending sort; any value other than DSC sorts ascending.
    return so1.equalsIgnoreCase("DSC") ? "-" : "";
  }

  /**
   * First pass condition (all if unspecified).
   * @return Pre-formatted boolean condition
   */
  public String condition1() {
    String s = toComparison(fm1);
    if (s==null) return "true";
    return "Contribution" + s;
  }
  /**
   * Second pass condition (all if unspecified).
   * @return String to evaluate according to scope.
   */
  public String condition2() {
    String s = toComparison(fm2);
    if (s==null) return "true";
    return "Contribution" + s;
  }
  /**
   * Does this support a second pass.
   * Reason codes unsupported in the current model may not have a second pass, however
   * the best attribute is an important part of the return.
   * 
   * @return true if there is a second pass
   */
  public boolean hasSecondPass() {
    return so2!=null && so2.length()>0 && fm1!=null && fm2.length()>0;
  }
  /**
   * Does this contain a Best field?
   * This may not be a second pass, however, correct calculation of this requires 
   * unrestricted access to the best reason code.
   * 
   * @return True if outputs included best attribute
   */
  public boolean hasBest() {
    // Methods flagged best997 report a best attribute even without a second pass.
    return best997 || hasSecondPass();
  }
  /**
   * String to use for second sort direction
   * @return '-' is descending, else empty (for ascending)
   */
  public String second_sort() {
    return so2.equalsIgnoreCase("DSC") ? "-" : "";
  }

  /**
   * The 'usual' number of codes.
   * 
   * <P> Some of them have more, and they ideally would be added to this table along with some kind of override.
   * 
   * @return String describing the top N.
   */
  public String no_codes() {
    // Always four, whatever the method.
    return "4";
  }
}
