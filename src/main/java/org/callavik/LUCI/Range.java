package org.callavik.LUCI;

/**
 * Range.java
 * Represents the parsed data for an L3AT record
 */
public class Range {
  Ind pops;        ///< Independent variable being referenced in range
  String type;     ///< Independent variable type
  String low;      ///< Low of range (inclusive)
  String high;     ///< High of range (exclusive)
  double points;   ///< Points in simple (constant) case
  double multiplier;    ///< Multiplier in smooth scaling case
  String method;   ///< Method specified in SPC
  double expected = 0.0;   ///< Expected value for contribution-based reason coding
  double best = 0.0;       ///< Best value for contribution-based reason coding
  String reason = null;    ///< Generated reason code text
  static int ATTR_PART = 4;   ///< Column in SPC where specific attribute is found
  Range( String[] parts, Ind pops ) {
    this.pops = pops;
    // Without an explicit type, INTEGER is chosen when neither bound contains a decimal point,
    // else REAL8.
    if (parts[3]==null) {
      if ( parts[5].indexOf('.')<0 && parts[6].indexOf('.')<0 )
        this.type = "INTEGER";
      else
        this.type = "REAL8";
    }else
      this.type = parts[3];
    this.low = parts[5];
    this.high = parts[6];
    this.points = Double.parseDouble(parts[7]);
    this.multiplier = Double.parseDouble(parts[8]);
    this.method = parts[9];
    // Fields 10 to 12 (expected, best, reason) are optional but positional: best is read only when
    // expected is present, and reason only when best is.
    if ( parts.length>10 ) {
      this.expected = Double.parseDouble(parts[10]);
      if ( parts.length>11 ) {
        this.best = Double.parseDouble(parts[11]);
        if (parts.length>12 )
          reason = parts[12];
      }
    }
  }
  /**
   * Add leading field scope.
   * 
   * @return Full expression to reference this variable
   */
  String Fname() {
    return "le.p_"+pops.getName();
  }
  /**
   * Reason code text
   * 
   * @return Description associated with this 'range'
   */
  public String getReason() {
    return reason==null ? "" : reason;
  }

  /**
   * Return the condition that generates this score component.
   * 
   * <P>ECL can handle multiple conditions, evaluating it up to the first condition that succeeds.  However 
   * this gets messy with two or three conditions and so I do strive to keep these conditions mutually
   * exclusive.
   * 
   * @param last Whether this is the last range, which is open-ended
   *
   * @return ECL Boolean expression evaluating to true when this score component is met
   */
  public String returnCondition(boolean last) {
    // Equal bounds of -1 mean an exact match on -1. Equal bounds on the last range become
    // open-ended; otherwise they mean an exact match. Unequal bounds give a half-open range: low
    // 10, high 20 gives le.p_x >= 10 AND le.p_x < 20.
    if( low.equals(high)) {
      if ( low.equals("-1"))
        return Fname() + " = -1";
      else if ( last )
        return Fname() + " >= " + high;
      else
        return Fname() + " = " + low;
    } else
      return Fname() + " >= " + low + " AND " + Fname() + " < " + high;
  }

  /**
   * Create ECL fragment to compute score component - very straightforward.
   * @return ECL expression for the score component
   */
  public String returnScore() {
    // Methods other than NUMBER scale the attribute value by the multiplier.
    if ( method.equals("NUMBER")) return Double.toString(this.points);
    else return Fname() + "*" + Double.toString(this.multiplier);
  }
  /**
   * Does this score component have a fixed constant value.
   * 
   * @return true if the calculation is a constant
   */
  boolean isScoreConstant() {
    return method.equals("NUMBER");
  }

  /**
   * Return an ECL fragment to calculate this contribution
   *
   * @param exp true to subtract the expected value, false to subtract the best value
   * @param debug Whether the score is referenced through SELF
   * @return ECL expression for the contribution
   */
  public String returnContribution(boolean exp,boolean debug) {
    // Constant ranges subtract from the fixed points; others subtract from the computed score
    // field. Points 25 with expected 10 gives "25.0 - 10.0".
    return (isScoreConstant() ? returnScore() : (debug?"SELF.":"") + this.pops.uname() + "_score ")
            + " - " + Double.toString(exp?this.expected:this.best);
  }
}
