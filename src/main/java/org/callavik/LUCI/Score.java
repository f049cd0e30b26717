package org.callavik.LUCI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.callavik.HIPIE.HIPIEOutputString;

public class Score {
 /**
  * Score is another component model within a model similar to a individual characteristic.
  * 
  * Nests models like the main model but then one level down.
  */
 
 private String name = null;   // Name of the score
 
 double constant;   // It can also have a constant

 ArrayList<Formula> formulas = new ArrayList<Formula>();

 boolean round;  // round the results

 boolean min_bound;
 int min_value;
 boolean max_bound;
 int max_value;
 
 Formula condition = null;  // Optional conditional formula
 
 
 /**
  * Expects at least ten fields: [2] name, [3] constant, [4] inline formula, [5] round flag,
  * [6]-[9] min/max bound flags and values. Non-numeric constant or bound values throw
  * NumberFormatException.
  */
 Score(String []parts, Model pops) {
  // Must be set first because formula errors below are reported through pops.
  this.pops = pops;
  name = parts[2];   
  
  constant = Double.parseDouble(parts[3]);
  // An empty field or the literal "FORMULA" adds no formula here; setFormula adds formulas
  // afterwards.
  if (parts[4] != null && parts[4].length() > 0 && !parts[4].equalsIgnoreCase("FORMULA")) {
   Formula f = new Formula(parts[4]);
   // The error is reported, but the formula is still added.
   if (f.findError() != null){
    pops.Error(f.findError());
   }
   formulas.add( f );
  }
  round = parts[5].equalsIgnoreCase("Y");
  min_bound = parts[6].equalsIgnoreCase("Y");
  min_value = Integer.parseInt(parts[7]);
  max_bound = parts[8].equalsIgnoreCase("Y");
  max_value = Integer.parseInt(parts[9]);
 }

 
 public void setFormula(String []parts) {
  Formula f = new Formula(parts,3);  // Formula starts at part 3
  if (f.findError() != null){
   pops.Error(f.findError());
  }
  formulas.add(f);
 }
 public void setCondition(String condition) {
  this.condition = new Formula(condition);
  if (this.condition.findError() != null){
   pops.Error(this.condition.findError());
  }
  
 }
 
 Model pops;
 
 public String getName() { 
  return name; 
 }
 
 public String getScopedName() {
  // For example, model "M" and score "S" give "M_S".
  return pops.getName() + "_" + name;
 }
 
 
 
 HashMap <String,Ind> hm = new HashMap <String,Ind>();  // Map of all the individual characteristics.
 
 /**
  * One Ind per attribute; repeated lines for the same attribute add to the same Ind.
  */
 public void noteIndependent(String []parts) {

  Ind i = hm.get(parts[Range.ATTR_PART]);
  if (i == null){ 
   i = new Ind(this);
   hm.put(parts[Range.ATTR_PART],i);
  }
  i.note(parts);
 }            
 public void gather_ind(HashSet <String> all_ind) { 
  for (Ind i : hm.values()){
   all_ind.add(i.getName());
  }
  if (condition != null) condition.gather_ind(all_ind);
 }

 
 public boolean hasRC(String at) {
  Ind i = hm.get(at);
  return (i != null && i.hasReason());
 }
 public boolean isRound() {
  return round;
 }
 /**
  * Requires setCondition to have been called; condition is null otherwise.
  */
 public String returnCondition() {
  return condition.returnFormula();
 }

 
 
 /**
  * Emits three stages: _Score0 is the constant plus every component score, _Score1 applies the
  * formulas to it, and _Score clamps and optionally rounds _Score1.
  */
 public void generate(HIPIEOutputString h, boolean debug) throws IOException {
  // In debug output, fields are referenced through SELF.
  String ls = debug ? "SELF." : "";    // Local variable prefix
  h.write("// Computations for components of score " + name,0);
  for (Ind i : hm.values()){
   i.generate(h,debug);
  }
  h.write("// Now compute values for score " + name,0);
  String s1 = getScopedName() + "_Score0"; String s =(debug ? "SELF." : "REAL ") + s1 + " := " + constant;  // The core score
  s1 = ls + s1;
  for (Ind i : hm.values()){
   s = s + " + " + ls + i.uname() + "_Score";
  }
  h.write(s+";",2);
  String s2 = getScopedName() + "_Score1"; s = (debug ? "SELF." : "REAL ") + s2 + " := "; // The score after the formulas
  s2 = ls + s2;
  h.write(s+returnFormulas(s1)+";",2);
  s =   (debug ? "SELF." : round  ? "INTEGER2 " : "REAL ")+getScopedName() + "_Score := " + (round ? "ROUND(" : "");
  // With min 0 and max 100 this gives "MAP ( x < 0 => 0, x > 100 => 100,x)". The unbounded value
  // is the default.
  if (min_bound || max_bound){
   s = s + " MAP ( ";
   if (min_bound){
    s = s + " " + s2 + " < " + min_value + " => " + min_value + ",";
   }
   if (max_bound){
    s = s + " " + s2 + " > " + max_value + " => " + max_value + ",";
   }
   s = s + s2 + ")";
  } else {
   s = s + s2;
  }
  // Closes the ROUND( opened above only when rounding.
  h.write(s + (round ? ")" : "") + ";", 2);

  // Now do the two reason codes
  
  generateRC(h, true,debug); // First generate _Expected reason codes 
  if (pops.getReason_method().hasBest()){
   generateRC(h, false, debug); // Generate _Best_Reasons if we need them
  }
  if (pops.getReason_method().hasSecondPass()){
   // Falls back to _Reasons_Best when _Reasons_Expected is empty. _Reasons_Best is emitted above
   // only when hasBest() is true.
   h.write((debug ? "SELF." : "SET OF STRING5 ") + getScopedName() + "_Reasons " + ":= IF(" + getScopedName() + "_Reasons_Expected = []," + getScopedName() +"_Reasons_Best," + getScopedName() +"_Reasons_Expected);",2);
  } else {
   h.write((debug ? "SELF." : "SET OF STRING5 ") + getScopedName() + "_Reasons " + ":= " + getScopedName() +"_Reasons_Expected;",2);
  }
 }
 
 /**
  * No formulas passes s1 through and one formula applies directly. With several, every formula but
  * the last becomes a MAP case and the last is the default.
  */
 private String returnUnscaledFormulas(String s1) {
  if (formulas.size() == 0) return s1;
  if (formulas.size() == 1) return formulas.get(0).returnFormula(s1);
  String s = " MAP (";
  for (int i = 0; i < formulas.size()-1;i++) {
   s = s + formulas.get(i).returnFormulaLine(s1);
  }
  return s + "\n    " + formulas.get(formulas.size()-1).returnFormula(s1) + ")";
 }
 private String returnFormulas(String s1) {
  String sf1 = returnUnscaledFormulas(s1);
  // Wraps the whole formula result in SF when the model requests it.
  if (pops.hasSF()) return  "SF(" + sf1 + ")";
  return sf1;
 }
 

/**
 * Builds a reason-code set from components that have reasons. It drops empty codes, applies the
 * lap's filter and keeps the top no_codes() entries.
 */
void generateRC(HIPIEOutputString h, boolean first_lap, boolean debug) throws IOException {
 String suffix = first_lap ? "_expected" : "_best";
 String s ="SET OF STRING5 "  + getScopedName() + "_Reasons" +  suffix  + " := SET( TOPN( DATASET( ["; // So either _Reasons_Best or _Reasons_Expected
 // Tracks whether a comma is needed before the next entry.
 boolean first = true;
 for (Ind ind : hm.values()){
  if (ind.hasReason()){
   s = s + (first ? "" : ",") + ind.returnReasonType(suffix,debug);
   first = false;
  }
 }

 s = s +"],LUCI.ReasonType)(reason_code<>'',";             // Need to filter
 s = s + (first_lap ? pops.getReason_method().condition1() : pops.getReason_method().condition2());  // and Filter out stuff on the first lap
 s = s + ")," + pops.getReason_method().no_codes() + ",";  // Pick the top few
 
 s = s + (first_lap ? pops.getReason_method().first_sort() : pops.getReason_method().second_sort()) + "Contribution,Reason_Code), Reason_Code );";  // Sort of the right sequence
 h.write(s,2);
}


 /**
  * Declares every field that generate assigns, defaulted to zero or an empty set.
  */
 public void generaterecord(HIPIEOutputString h) throws IOException {
 h.write("// Variables for components of score " + name,0);
  for (Ind i : hm.values()){
   i.generaterecord(h);
  }
  h.write("REAL "    + getScopedName() + "_Score0 := 0;",2);
  h.write("REAL "    + getScopedName() + "_Score1 := 0;",2);
  h.write((round  ? "INTEGER2 " : "REAL ")+        getScopedName() + "_Score := 0;",2);
  h.write("SET OF STRING5 " + getScopedName() + "_Reasons :=[];",2);
 }
 public Model getPops() {
  return pops;
 }
}
