package org.callavik.LUCI;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.callavik.HIPIE.HIPIEOutputString;

/**
 * Model.java
 * This class represents the data parsed from an entire Line setup SPC file or the generated model.
 */
public class Model {
  String description = null;		///< Model description
  String name;					///< Model name
  boolean multi;                ///< Does it have multiple scorecards
  RCType reason_method;			///< How are reason codes computed
  int lineno;					///< For error reporting
  String filename;				///< Filename to be parsed
  HashMap<String,Score> hm;		///< List of scorecards
  HashSet<String> all_ind;		///< List of all independent variables (including dependencies)
  ArrayList<Ex> exs;			///< List of exceptions
  ArrayList<Formula> formulas;  ///< List of scaling formulae
  ArrayList<RC> RCs;			///< List of all reason codes
  Family pops;					///< Independents that this model may use

  /**
   * Reports against the line number being parsed; parsing carries on after any error.
   */
  void Error(String s) {
    System.out.println("(" + lineno + ") " + s);
  }

  void Init(String[] myline) {
    // Only the first L1MD record sets the header; later ones are reported and ignored. An unknown
    // reason method falls back to SimpleASC.
    if ( this.name != null )
      Error("Can only process one L1MD record");
    else {
      this.name = myline[1];
      this.description = myline[2];
      this.multi = myline[3].equalsIgnoreCase("Y");
      reason_method = RCType.get(myline[4]);
      if ( reason_method==null ) {
        Error("Invalid reason method:" + myline[4]);
        reason_method = RCType.get("SimpleASC");
      }
    }
  }

  Model(String filename, Family pops) {
    this.lineno = 0;
    this.hm = new HashMap<String,Score>();
    this.all_ind = new HashSet<String>();
    this.exs = new ArrayList<Ex>();
    this.formulas = new ArrayList<Formula>();
    this.RCs = new ArrayList<RC>();
    this.filename = filename;
    this.pops = pops;

    String line;
    try {
      BufferedReader f = new BufferedReader(new FileReader(filename));
      try {

      // Each line is split on commas, and its first field picks the record type. Lines of unknown
      // type are echoed and otherwise ignored.
      while ( (line = f.readLine() ) != null ) {
        this.lineno++;
        String[] parts = line.split(",");
        if ( parts[0].equals("L1MD")) Init(parts);
        else if ( parts[0].equals("L1EX")) exs.add(new Ex(parts,this));
        else if ( parts[0].equals("L2SC")) {
          Score s = new Score(parts,this);
          // A repeated scorecard name is reported, and the first definition is kept.
          if ( hm.containsKey(s.getName()))
            Error("Only one L2SC record for given name:" + s.getName());
          else
            hm.put(s.getName(),s);
        } else if ( parts[0].equals("L2SE") ) {
          if ( hm.containsKey(parts[2]))
            hm.get(parts[2]).setCondition(parts[3]);
          else
            Error("L2SE record without corresponding L2SC:" + parts[2]);
        } else if ( parts[0].equals("L1SF") ) {
          Formula f1 = new Formula(parts,2);
          // A formula with an error is still kept after the error is printed.
          if ( f1.findError()!=null ) Error(f1.findError());
          formulas.add(f1);
        } else if ( parts[0].equals("L2SF") ) {
          if ( hm.containsKey(parts[2]))
            hm.get(parts[2]).setFormula(parts);
          else
            Error("L2SF record without corresponding L2SC:" + parts[2]);
        } else if ( parts[0].equals("L3AT") ) {
          if ( hm.containsKey(parts[2]))
            hm.get(parts[2]).noteIndependent(parts);
          else
            Error("L3AT record for score without L2SE record:" + parts[Range.ATTR_PART]);
        } else if ( parts[0].equals("L4RM") ) {
          RCs.add(new RC(parts));
        } else {
          System.out.println(line);
        }
      }
      } finally {
        f.close();
      }
    System.out.println(this.toString());
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  /**
   * Check whether all scores in model are rounded.
   * 
   * @return true if all rounded, else false
   */
  boolean rounded() {
    for ( Score s : hm.values())
      if ( !s.isRound()) return false;
    return true;
  }
	/**
	 * This generates the model step
	 *
   * @param h The STG file being generated
   * @param debug Are we generating a debugging model or a normal model.
	 */
  public void generate(HIPIEOutputString h, boolean debug) throws IOException {
    // Fills all_ind before the parameter list is built. generate_call iterates the same set, so
    // both sides agree on parameter order only while the set is unchanged between them.
    getAll_ind();
    String ls = debug ? "SELF." : "";
    String s = "EXPORT " + getMacroName(debug) + "( infile,do_model=true";
    for ( String s1 : all_ind )
      s += ",p_" + s1;
    h.write( s + ") := FUNCTIONMACRO",0);

    h.write( "IMPORT LUCI;",1);
    h.write("r := RECORD" ,1);
    h.write("infile;",2);
    if ( debug ) {
      // The scorecard selector field exists only with more than one scorecard; the
      // single-scorecard branch below never refers to it.
      if ( hm.size()>1 ) h.write("UNSIGNED1 " + name + "_sc := 0; // Which scorecard was used",2);
      if ( exs.size()>0 ) {
      	h.write("UNSIGNED1 " + name + "_ex := 0; // Which exception fired",2);
      	for ( Ex e : exs )
      	  h.write("BOOLEAN " + name + "_" +e.getType() + " := FALSE;",2);
      }
      for ( Score sc : hm.values())
        sc.generaterecord(h);
    }
    // rounded() is true when there are no scorecards, so an empty model declares an INTEGER2
    // score.
    if ( rounded() ) h.write("INTEGER2 " +name + "_Score := 0;",2);
    else h.write("REAL8 " +name + "_Score := 0.0;",2);
    h.write("SET OF STRING5 " +name + "_Reasons := [];",2);
    h.write("END;",1);
    generateSF(h);
    h.write("// Transform to compute result",0);
    h.write("r tr(infile le) := TRANSFORM",1);
    generateExs(h,debug);
    // WHICH yields the 1-based position of the first true scorecard condition, or 0 when none
    // holds. CHOOSE then falls through to its last argument, so an unmatched record scores 0 with
    // reason '99999'. All three loops walk hm.values() unchanged, so position n means the same
    // scorecard each time.
    if ( hm.size()>1 ) {
      s = (debug?"SELF.":"UNSIGNED1 ") + name + "_sc := WHICH(";
      boolean first=true;
      for ( Score sc : hm.values() ) {
        s += (first?"" : ",") + sc.returnCondition();
        first = false;
      }
      h.write(s + "); // Which score are we computing",2);
      for ( Score sc : hm.values() )
        sc.generate(h,debug);
      h.write("// Now select score for this model",0);
      s = "SELF." + name + "_Score := ";
      s += returnExScores(debug) + "CHOOSE(" + ls + name + "_sc";
      for ( Score sc : hm.values() ) {
        s += "," + ls + sc.getScopedName() + "_Score";
      }
      s += ",0)" + returnExClose();
      h.write( s+";",2);
      s = "SELF." + name + "_Reasons := ";
      s += returnExCodes(debug) + "CHOOSE(" + ls + name + "_sc";
      for ( Score sc : hm.values() ) {
        s += "," + ls + sc.getScopedName() + "_Reasons";
      }
      s += ",['99999'])" + returnExClose();
      h.write( s+";",2);
    } else {
      for ( Score sc : hm.values() ) {
        sc.generate(h,debug);
        h.write("SELF." + name + "_Score := " + returnExScores(debug) + ls + sc.getScopedName() + "_Score" + returnExClose() + ";",2);
        h.write("SELF." + name + "_Reasons := " + returnExCodes(debug) + ls + sc.getScopedName() + "_Reasons" + returnExClose() + ";",2);
      }
    }
    h.write("SELF := le;",2);
    h.write("END;",1);
    // Records with do_model false pass through with the default score fields. Only the rest go
    // through the transform, and they are appended after the pass-through records.
    h.write("RETURN PROJECT(infile(~do_model),r)+PROJECT(infile(do_model),TR(LEFT));",1);
    h.write("ENDMACRO;",0);
  }
  
  /**
   * Opens a CHOOSE on the fired exception's index, listing each exception score in exs order. The
   * normal expression becomes the trailing default and is closed by returnExClose. With two
   * exceptions scoring 300 and 400 the result reads CHOOSE(M_ex,300,400,<normal>).
   */
  private String returnExScores(boolean debug) {
    if ( exs.size()>0 ) {
      String s="CHOOSE(";
      s+= (debug?"SELF.":"") + name+"_ex,";
      for ( Ex e : exs ) 
        s += e.getScore() + ",";
      return s;
    } else
      return "";
  }
  
  private String returnExCodes(boolean debug) {
    if ( exs.size()>0 ) {
      String s="CHOOSE(";
      s+= (debug?"SELF.":"") + name+"_ex,";
      for ( Ex e : exs ) 
        s += "['" + e.getCode() + "'],";
      return s;
    } else
      return "";
    
  }
  
  private String returnExClose() {
    return exs.size()>0 ? ")" : "";
  }
  
  private void generateExs(HIPIEOutputString h,boolean debug) throws IOException {
    if ( exs.size()>0 ) {
      for ( Ex e : exs ) {
        h.write( (debug?"SELF.":"BOOLEAN ") + name+"_"+e.getType() 
              +" := " + e.getEquation().returnFormula() 
              +";",2);
      }
      // The WHICH order here matches the CHOOSE order in returnExScores and returnExCodes. When
      // several exceptions hold, the first listed one decides both score and reason.
      String s = (debug?"SELF.":"UNSIGNED1 ") + name+"_ex := WHICH(";
      for ( int i=0;i<exs.size();i++ )
        s += (i>0?",":"") + (debug?"SELF.":"") + name+"_"+exs.get(i).getType();
      h.write(s+");",2);
    }
  }

  public boolean hasSF() {
    return formulas.size()>0;
  }
  
  private void generateSF(HIPIEOutputString h) throws IOException {
    if ( hasSF() ) {
      h.write("// Has a model wide scaling formula - encapsulate in a function",0);
      // 999 is the MAP default, returned when no formula line matches predlrat.
      String s = "REAL8 SF(REAL8 predlrat) := MAP (";
      for ( Formula f : formulas) {
        s += f.returnFormulaLine("predlrat");
      }
      h.write(s + "999);",1);
    }
  }
  
  /**
   * This generates the call to a model macro.
   * <P> Within the runtime function, we call each of the exposed models in turn
   * with the relevant subset of the dataset (those records satisfying conditions)
   * Because the set of columns is the same in all models, we can simply append the
   * returned record sets together.
   *
   * @param h The output being generated
   * @param step  Step number
   * @param debug Whether to call the debugging macro
   */
  public void generate_call(HIPIEOutputString h, int step,boolean debug) throws IOException {
    // The output of step n is named Step n+1, so calls chain. The module prefix is added only when
    // a Family was supplied.
    String s =  "Step" + (step+1) + " := "
            + (pops==null ? "" : pops.getModule() + ".")
            + getMacroName(debug) + "( "
            + "Step" + step
            + ",do_" + getName();
    // Relies on all_ind having been gathered beforehand by generate or getAll_ind; otherwise no
    // attribute arguments are passed.
    for ( String s1 : all_ind )
      s += ",pa_" + s1;
    h.write( s + ");",1);
  }
  
  public String getMacroName(boolean debug) {
    return "Append_" + name + (debug?"_Debug":"_Model");
  }
  
  public HashSet<String> getAll_ind() {
    // Gathering runs only while the set is empty, so later calls return the cached set. A model
    // with no independents gathers again on every call.
    if ( all_ind.size()==0 ) {
      for ( Ex e : exs )
        e.getEquation().gather_ind(this.all_ind);
      for ( Score s : hm.values() )
        s.gather_ind(this.all_ind);
    };
    return all_ind;
  }
  /**
   * Return the reason assignment method being used.
   * 
   * @return RCType being used for this model
   */
  public RCType getReason_method() {
    return reason_method;
  }
  /**
   * Return the name of this model.  This allows us to create separate names for different
   * models of this type used in the same batch.
   * 
   * @return Model name
   */
  public String getName() {
    return this.name;
  }
  /**
   * This procedure generates the fields associated with the model when we output the result
   * The response is split by piece parts - multiple applications can retain as much, or as 
   * little as is necessary.
   * 
   * <P>Level 0 writes only the score and messages, level 1 adds the attributes and
   * level 2 adds the raw scores, exception flags and reason code contributions.
   * 
   * @param h The output being generated
   * @param level_name Prefix of the layout and dataset names
   * @param level Amount of detail to include
   * @throws IOException
   */
  public void generateAsResult(HIPIEOutputString h, String level_name,int level) throws IOException {

    h.write(level_name + "Layout Tr" + name + "("+ level_name + "F le) := TRANSFORM",2);

    h.write("SELF.TransactionId := le.TransactionId;",3);
    h.write("SELF.name := '" + name +"';",3);
    h.write("SELF.description := '" + description +"';",3);
    h.write("SELF.Score := (STRING)le." + name + "_Score;",3);
    h.write("SELF.Messages := RCToMessage(le." + name + "_Reasons);",3);
  
    if ( level>0 ) {
    
      String s = "SELF.Attributes := DATASET([";
      boolean first=true;
      for (String s1:all_ind) {
        s += (first ? "" : ",") + "\n          {'" + s1 + "',le." + s1 + "}";
        first = false;
      }
      h.write(s+"],NVPair);",3);
      if ( level==2 ) {
        h.write("SELF.score_date := StringLib.GetDateYYYYMMDD();",3);

        // The array fixes one scorecard order for every CHOOSE below, matching the _sc index
        // computed from hm.values() in generate.
        Score[] sa = new Score[hm.values().size()];
        sa = hm.values().toArray(sa);
        s = "SELF.raw_score := ";
        if ( sa.length>1 ) {
          s += "CHOOSE(le."+name + "_sc";
          for ( Score sc:sa )
            s += ",le." + sc.getScopedName() + "_Score0";
          s += ");";
        } else
          s += sa.length==0 ? "0;" : "le." + sa[0].getScopedName() + "_Score0;";
      h.write(s,3);
      s = "SELF.calc_temp_score := ";
      if ( sa.length>1 ) {
        s += "CHOOSE(le."+name + "_sc";
        for ( Score sc:sa )
          s += ",le." + sc.getScopedName() + "_Score1";
        s += ");";
      } else
        s += sa.length==0 ? "0;" : "le." + sa[0].getScopedName() + "_Score1;";
      h.write(s,3);
      if ( insufName()==null )
        h.write("SELF.INSUFFICIENT_INFO := FALSE; // Insufficient_Info* not found",3);
      else
        h.write("SELF.INSUFFICIENT_INFO := le." + name + "_" + insufName()+";",3);
      if ( nohitName()==null )
        h.write("SELF.NO_HIT := FALSE; // No_Hit* not found",3);
      else
        h.write("SELF.NO_HIT := le." + name + "_" + nohitName()+";",3);
      // Variables that have a reason code in no scorecard are skipped. A scorecard lacking the
      // code contributes 0 and ''. The filter on the written dataset drops those entries along
      // with any zero contribution.
      s = "SELF.reason_codes_base := DATASET([";
      first=true;
      for (String s1:all_ind) {
        if ( hasRC(s1) ) {
          s += (first ? "" : ",") + "\n          {'" + s1 + "',";
          first = false;
          if ( sa.length>1 ) {
            s += "CHOOSE(le."+name + "_sc";
            for ( Score sc:sa )
              if ( sc.hasRC(s1) )
                s += ",le." + sc.getScopedName() + "_" + s1 + "_contribution_expected";
              else
                s += ",0";
            s += "),";
            s += "CHOOSE(le."+name + "_sc";
            for ( Score sc:sa )
              if ( sc.hasRC(s1) )
                s += ",le." + sc.getScopedName() + "_" + s1 + "_reason";
              else
                s += ",''";
            s += ")}";
          } else
            s += "le." + sa[0].getScopedName() + "_" + s1 + "_contribution_expected,le." + sa[0].getScopedName() + "_" + s1 + "_reason}";
        }
      }
      h.write(s+"],RC_Contributions_Layout)(contribValue<>0,rc_code<>'');",3);
      }
    }
    h.write("END;",2);

    h.write(name+ "As" + level_name + " := PROJECT(" 
                                                 + level_name
                                                 + "F(do_" +  name 
                                                 + "),Tr" +  name 
                                                 + "(LEFT));",2);
                                                 
  }
  /**
   * Returns the name of the insufficient information exception for this model
   * @return String - name of the insufficient exception
   */
  String insufName() {
    // The prefix match ignores case, and the first matching exception in file order is returned.
    for ( Ex e:exs )
      if ( e.getType().toLowerCase().startsWith("insufficient_info") )
        return e.getType();
    return null;
  }
  /**
   * Returns the name of the no-hit exception for this model
   * @return String - name of the No-Hit exception
   */
  String nohitName() {
    for ( Ex e:exs )
      if ( e.getType().toLowerCase().startsWith("no_hit") || e.getType().toLowerCase().startsWith("nohit") )
        return e.getType();
    return null;
  }
  
  boolean hasRC(String st) {
    for ( Score s : hm.values() )
      if ( s.hasRC(st)) return true;
    return false;
  }
  /**
   * Merge this models RCs into the master list
   * The first one we find takes precedence - different models could have different definitions!
   * 
   * @param masterRCs Master list of reason codes, keyed by code
   */
  public void addRCs(HashMap<String,RC> masterRCs) {
    // Codes already in the master list win; a later model's definition of the same code is
    // ignored.
    for ( RC r : RCs )
      if ( !masterRCs.containsKey(r.getCode()) ) {
        masterRCs.put(r.getCode(),r);
      }
  }
}
