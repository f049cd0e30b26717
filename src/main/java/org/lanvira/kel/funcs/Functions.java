/*
 * Holds the static table of function and operator definitions and looks them up by name. Each
 * table entry is a FuncDef subtype built from a name, a boolean in the slot the table labels
 * operator, result and argument types, and either an EclBinaryOp or EclUnaryOp operator with its
 * node class or a call target string for EclCall. Many names repeat, once per type variant, so
 * find hands back only the first entry in table order, while exists only reports whether some
 * entry has both a given name and a given op flag. The string constants supply names and call
 * targets: some are the name an entry is registered under, others only the target an entry emits
 * and are never found by find. Both lookups only read the array, and neither chooses among
 * overloads by argument type.
 */
package org.lanvira.kel.funcs;

import org.lanvira.kel.ecl.EclBinaryOp;
import org.lanvira.kel.ecl.EclCall;
import org.lanvira.kel.ecl.EclSet;
import org.lanvira.kel.ecl.EclTyp;
import org.lanvira.kel.ecl.EclUnaryOp;
import org.lanvira.kel.funcs.internal.GeneratorFuncDef;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.GenericSetType;
import org.lanvira.kel.types.GenericValueType;
import org.lanvira.kel.types.MetadataContext;
import org.lanvira.kel.types.ValueType;

/**
 * Registry of function definitions, providing access by function name. 
 */
public class Functions
{
   /**
    * The "=" entry is built from the literal "=" rather than from this constant, so changing this
    * value alone would make find(EqualsName) stop reaching it. That entry is a CompFuncDef on
    * EclBinaryOp.Op.eq with true in the operator slot.
    */
   public final static String EqualsName = "=";
   /**
    * Matches the literal "<=" entry, a CompFuncDef on EclBinaryOp.Op.le. Like the other plain
    * comparison names, the table spells the same string directly, so the constant and the literal
    * have to change together.
    */
   public final static String LessOrEqualsName = "<=";
   /**
    * Pairs with the literal ">=" entry on EclBinaryOp.Op.ge, built with the same four-argument
    * CompFuncDef shape as the other plain comparisons.
    */
   public final static String MoreOrEqualsName = ">=";
   /**
    * Pairs with the literal "<" entry on EclBinaryOp.Op.lt. Its single entry means find("<") and
    * the overload set for this name are the same thing.
    */
   public final static String LessThanName = "<";
   /**
    * Pairs with the literal ">" entry on EclBinaryOp.Op.gt, again a single CompFuncDef with the
    * operator slot set.
    */
   public final static String MoreThanName = ">";
   /**
    * "!=" and "<>" are two separate CompFuncDef entries that both map to EclBinaryOp.Op.ne, so
    * either spelling reaches the same operator node. "!=" is registered first, but that order has
    * no effect on lookup because the names differ.
    */
   public final static String NotEqual1Name = "!=";
   /**
    * Second spelling of inequality. find("<>") returns its own entry, not the "!=" one, because
    * lookup compares whole names exactly.
    */
   public final static String NotEqual2Name = "<>";
   /**
    * Shared with subtraction: the table holds four binary "-" entries on EclBinaryOp.Op.minus and
    * four unary ones on EclUnaryOp.Op.negate. The first "-" entry is the binary integer one, so
    * find(NegateName) returns a minus definition, not a negation; the two forms differ only in
    * node class and in having one argument type instead of two.
    */
   public final static String NegateName = "-";
   /**
    * Used both as the name and as the EclCall target of three entries: a StdFuncDef over
    * GenericSetType.set returning bool, one over GenericSetType.nset returning nbool, and an
    * ExistsFuncDef taking ValueType.ebool. All three pass false in the slot labelled operator, so
    * this is emitted as a call, not an operator node.
    */
   public final static String ExistsName = "EXISTS";
   /**
    * Registered once, through AllFuncDef, whose constructor receives only this name; the table
    * gives it no types or target of its own.
    */
   public final static String AllName = "ALL";
   /**
    * The table uses the literal "AND" for two entries. The bool form maps to EclBinaryOp.Op.and,
    * while the nbool form becomes an EclCall to "__AND" with an extra true argument, so nullable
    * operands are emitted as a call instead of a binary node.
    */
   public final static String AndName = "AND";
   /**
    * Same split as AND: the bool entry uses EclBinaryOp.Op.or, the nbool entry an EclCall to
    * "__OR" with the extra true argument.
    */
   public final static String OrName = "OR";
   /**
    * Unlike AND and OR, both the bool and the nbool entries of "NOT" map to EclUnaryOp.Op.not, so
    * the nullable form keeps the plain unary node.
    */
   public final static String NotName =  "NOT";
   /**
    * Five entries share this name. Four are InSetFuncDef ones on EclBinaryOp.Op.in pairing
    * integer, string, ninteger or nstring with a set of EclTyp.integer or EclTyp.string; the last
    * is a general InFuncDef. The nullable pairs take ValueType.nset and return nbool. Since the
    * integer entry comes first, find(InName) returns it.
    */
   public final static String InName = "IN";
   /**
    * Registered once as IfFuncDef, which receives this name and the string "IF" as two separate
    * arguments, so the name and that second string are not tied together.
    */
   public final static String IfName = "IF";
   /**
    * Two CountFuncDef entries carry this name: one with target "COUNT" and one with
    * "KEL.Aggregates.CountN", differing only in the third boolean. find(CountName) returns the
    * "COUNT" entry because it is listed first.
    */
   public final static String CountName = "COUNT";
   /**
    * Also two CountFuncDef entries. The first sets the first boolean, passes ValueType.bool and
    * targets "COUNT"; the second uses the same flags, null type and "KEL.Aggregates.CountN" target
    * as the second COUNT entry.
    */
   public final static String CountIfName = "__COUNTIF";
   /**
    * Four AggFuncDef entries. The first two set the fourth boolean false and pass two targets,
    * "KEL.Aggregates.MinN" and "KEL.Aggregates.MinNG"; the last two set it true and pass only
    * "KEL.Aggregates.MinNN". Within each pair one passes null and the other ValueType.nkdate as
    * the second type argument.
    */
   public final static String MinName = "MIN";
   /**
    * Built with the same four-entry shape and order as MIN, with the MaxN, MaxNG and MaxNN targets
    * in place of the Min ones.
    */
   public final static String MaxName = "MAX";
   /**
    * The "!!=" entry is a CompFuncDef with BaseType.NullFlavor.NULLABLE and a true flag that emits
    * an EclCall to "__NTNTEQ" rather than a binary operator node.
    */
   public final static String NotNotEqualName = "!!=";
   /**
    * The "===" entry and the EEQName entry share the NULLABLE flavor, the true flag and the
    * "__EEQ" call target; they differ only in name and in the operator slot, true here and false
    * for EEQName.
    */
   public final static String ExactEqualName = "===";
   /**
    * Besides its own entry, the same "__EEQ" target also backs ExactEqualName and
    * ExactOuterJoinName, so three names emit the same call.
    */
   public final static String EEQName = "__EEQ__";
   /**
    * Its StdFuncDef takes two GenericSetType.eset arguments, returns ValueType.ebool and names
    * "__ERROR__" as its call target, the same target used by OuterChildJoinName, PlaceholderName
    * and BindName. The argument types are passed as an explicit BaseType array rather than as
    * trailing arguments.
    */
   public final static String ChildJoinName = "__CHILDJOIN__";
   /**
    * Built exactly like the "=" comparison, on EclBinaryOp.Op.eq and EclBinaryOp.class, except for
    * its name and false in the operator slot.
    */
   public final static String OuterJoinName = "__OUTERJOIN__";
   /**
    * Exact counterpart of OuterJoinName: same NULLABLE flavor, true flag and "__EEQ" target as
    * ExactEqualName, with false in the operator slot.
    */
   public final static String ExactOuterJoinName = "__EXACTOUTERJOIN__";
   /**
    * Same signature as ChildJoinName: two GenericSetType.eset arguments, a ValueType.ebool result
    * and the "__ERROR__" target.
    */
   public final static String OuterChildJoinName = "__OUTERCHILDJOIN__";
   /**
    * Takes a single GenericSetType.set and returns ValueType.bool, with "__ERROR__" as its target.
    */
   public final static String PlaceholderName = "__PLACEHOLDER__";
   /**
    * Handled by a dedicated AggInfoFuncDef that receives only this name; any types it has come
    * from that class, not from the table.
    */
   public final static String AggInfoName = "__AGGINFO__";
   /**
    * Registered through ToRowFuncDef, which, like AggInfoFuncDef, is given nothing but the name.
    */
   public final static String ToRowName = "__TOROW__";
   /**
    * The value "__ROWTOSET__" does not match the constant's name; its entry is a ToSetFuncDef,
    * separate from the CastToSetName casts, which use "__TOSET__".
    */
   public final static String ToSetName = "__ROWTOSET__";
   /**
    * Two CastFuncDef entries use this name, one for GenericSetType.set and one for
    * GenericSetType.nset, each with the first of its three booleans set and the other two cleared;
    * find returns the set one.
    */
   public final static String CastToSetName = "__TOSET__";
   /**
    * Single CastFuncDef over BaseType.any with the booleans false, true, false; the non-nullable
    * cast swaps the last two, giving false, false, true.
    */
   public final static String CastToNullableName = "__TONULLABLE__";
   /**
    * Single CastFuncDef over BaseType.any with the booleans false, false, true, the same pattern
    * used by DescendName and the four key casts.
    */
   public final static String CastToNonNullableName = "__TONONNULLABLE__";
   /**
    * Its StdFuncDef takes and returns GenericSetType.set and emits an EclCall to "__UNWRAP".
    */
   public final static String UnwrapName = "__UNWRAP__";
   /**
    * Value counterpart of UnwrapName: BaseType.any in and out, with the call target
    * "__UNWRAPVALUE".
    */
   public final static String UnwrapValueName = "__UNWRAPVALUE__";
   /**
    * Its entry takes MetadataContext.context, returns ValueType.nbool and calls "__NT" with the
    * extra true argument; the NotNullName entry differs in returning plain bool through "__NN".
    */
   public final static String IsNullName = "__ISNULL__";
   /**
    * Paired with IsNullName: same MetadataContext.context argument and extra true argument, but a
    * ValueType.bool result and the call target "__NN".
    */
   public final static String NotNullName = "__NOTNULL__";
   /**
    * Registered as a CastFuncDef over GenericValueType.evalue that carries EclUnaryOp.class and
    * EclUnaryOp.Op.negate, the same unary node as numeric negation, followed by a final false.
    */
   public final static String DescendName = "__DESC__";
   /**
    * Its MergeFuncDef is given EclBinaryOp.Op.plus and EclBinaryOp.class, the same operator and
    * node class as the "+" entries.
    */
   public final static String MergeName = "__MERGE__";
   /**
    * Backed by GeneratorFuncDef from the internal subpackage, which is constructed with this name
    * only.
    */
   public final static String GeneratorName = "__GENERATOR__";
   /**
    * StdFuncDef over two BaseType.any arguments returning ValueType.bool, with "__ERROR__" as its
    * call target.
    */
   public final static String BindName = "__BIND__";
   /**
    * Two VarFuncDef entries use this name with EclSet.class and an empty target string: one takes
    * ValueType.string elements and yields a set of EclTyp.string, the other does the same for
    * integer. The string one is first, so find returns it.
    */
   public final static String SetConstructorName = "__SETCONST__";
   /**
    * A call target, not a lookup name: the two-argument SUBSTR entries, string or nstring plus
    * integer or ninteger, emit this. No entry is registered under this string, so
    * find(SubStrName1) returns null.
    */
   public final static String SubStrName1 = "KEL.Routines.SubStr1"; 
   /**
    * Target of the three-argument SUBSTR entries. All four SUBSTR entries share the name "SUBSTR";
    * only the argument count separates this pair from the SubStrName1 pair.
    */
   public final static String SubStrName2 = "KEL.Routines.SubStr2";
   /**
    * Target of the TRIMALL string and nstring entries; the plain TRIM entries call "TRIM" directly
    * and have no constant here.
    */
   public final static String TrimAll = "KEL.Routines.TrimAll";
   /**
    * Target of the TRIMBOTH string and nstring entries, each returning the same type it takes.
    */
   public final static String TrimBoth = "KEL.Routines.TrimBoth";
   /**
    * Target of the TRIMLEFT string and nstring entries; like the other trim targets it is never a
    * registered name itself.
    */
   public final static String TrimLeft = "KEL.Routines.TrimLeft";
   
   /**
    * Target of YEAR, which takes kdate and returns integer or takes nkdate and returns ninteger.
    * Like every date constant below, it is only a call target; no entry is registered under it.
    */
   public final static String YearFromDate = "KEL.Routines.YearFromDate"; 
   /**
    * Target of MONTH, with the same kdate to integer and nkdate to ninteger pair as YEAR.
    */
   public final static String MonthFromDate = "KEL.Routines.MonthFromDate"; 
   /**
    * Target of DAY, again one non-nullable and one nullable entry with a single date argument.
    */
   public final static String DayFromDate = "KEL.Routines.DayFromDate"; 
   /**
    * Target of DATEFROMPARTS, which takes three integers, or three nintegers, and returns kdate or
    * nkdate.
    */
   public final static String DateFromParts = "KEL.Routines.DateFromParts"; 
   /**
    * Reached through ISLEAPYEAR, whose argument is an integer or ninteger, not a date; the
    * date-taking form is ISDATELEAPYEAR, which calls IsLeapYear.
    */
   public final static String YearIsLeapYear = "KEL.Routines.YearIsLeapYear"; 
   /**
    * Target of ISDATELEAPYEAR, taking kdate to bool or nkdate to nbool.
    */
   public final static String IsLeapYear = "KEL.Routines.IsLeapYear"; 
   /**
    * Target of DAYOFYEAR, mapping kdate to integer and nkdate to ninteger.
    */
   public final static String DayOfYear = "KEL.Routines.DayOfYear"; 
   /**
    * Target of YEARSBETWEEN, which takes two kdate or two nkdate arguments and returns integer or
    * ninteger.
    */
   public final static String YearsBetween = "KEL.Routines.YearsBetween";
   /**
    * Target of MONTHSBETWEEN, with the same two-date signature as YEARSBETWEEN.
    */
   public final static String MonthsBetween = "KEL.Routines.MonthsBetween";
   /**
    * Target of DAYSBETWEEN, again two dates of the same nullability returning an integer of that
    * nullability.
    */
   public final static String DaysBetween = "KEL.Routines.DaysBetween";
   /**
    * FROMGREGORIANDATE calls this, mapping a kdate to an integer; the reverse direction, integer
    * to kdate, is TOGREGORIANDATE through DateFromRDays.
    */
   public final static String RDaysFromDate = "KEL.Routines.RDaysFromDate"; 
   /**
    * Target of TOGREGORIANDATE, taking integer or ninteger and returning kdate or nkdate.
    */
   public final static String DateFromRDays = "KEL.Routines.DateFromRDays"; 
   /**
    * TODAY is the only StdFuncDef in the table listing no argument types, and it has no nullable
    * variant; it returns ValueType.kdate.
    */
   public final static String DateToday = "KEL.Routines.DateToday"; 
   /**
    * DATEFROMINTEGER has only a nullable entry, ninteger in and nkdate out, with the extra true
    * argument also seen on the nullable AND and OR.
    */
   public final static String DateFromInteger = "KEL.Routines.DateFromInteger"; 
   /**
    * FROMSTRINGTODATE likewise has only a nullable entry, taking two nstring arguments, returning
    * nkdate and passing the extra true argument.
    */
   public final static String DateFromString = "KEL.Routines.DateFromString"; 
   /**
    * Target of MATCHDATESTRING. The first argument is string or nstring, but in both entries the
    * second is the non-nullable ValueType.set(EclTyp.string).
    */
   public final static String DateFromStringSet = "KEL.Routines.DateFromStringSet"; 
   /**
    * Target of DATETOSTRING, kdate and string to string, or nkdate and nstring to nstring.
    */
   public final static String StringFromDate = "KEL.Routines.StringFromDate";
   /**
    * Target of DAYOFWEEK, mapping kdate to integer and nkdate to ninteger.
    */
   public final static String DayOfWeek = "KEL.Routines.DayOfWeek";
   /**
    * Its two entries, kdate to integer and nkdate to ninteger, are registered under "__xxxx", the
    * same name as the AddDays entries, so find("__xxxx") returns the WeekNumber kdate entry.
    */
   public final static String WeekNumber = "KEL.Routines.WeekNumber";
   /**
    * Also registered under "__xxxx": kdate plus integer to kdate, and nkdate plus ninteger to
    * nkdate; find never reaches these because the WeekNumber entries come first.
    */
   public final static String AddDays = "KEL.Routines.AddDays";
   /**
    * Target of ADJUSTCALENDAR, a date followed by three integers, in a non-nullable and a nullable
    * form.
    */
   public final static String AdjustCalendar = "KEL.Routines.AdjustCalendar";
   /**
    * Target of ISJULIANLEAPYEAR, which, like ISLEAPYEAR, takes an integer or ninteger year rather
    * than a date.
    */
   public final static String IsJulianLeapYear = "KEL.Routines.IsJulianLeapYear";
   /**
    * Target of the one-argument ISVALIDDATE entries, kdate to bool and nkdate to nbool.
    */
   public final static String IsValidDate = "KEL.Routines.IsValidDate";
   /**
    * Shares the name ISVALIDDATE with IsValidDate; these entries add two integers after the date,
    * three arguments in all. Since the one-argument entries come first, find("ISVALIDDATE")
    * returns the IsValidDate kdate entry.
    */
   public final static String IsValidDate3 = "KEL.Routines.IsValidDate3";
   /**
    * Target of CONVERTDATEFORMAT, three string or three nstring arguments returning kdate or
    * nkdate.
    */
   public final static String ConvertDateFormat = "KEL.Routines.ConvertDateFormat";
   /**
    * Target of CONVERTDATEFORMATMULTIPLE; its middle argument is ValueType.set(EclTyp.string),
    * non-nullable even in the nullable entry.
    */
   public final static String ConvertDateFormatMultiple = "KEL.Routines.ConvertDateFormatMultiple";
   /**
    * Target of DAYSSINCE1900, three integers to integer or three nintegers to ninteger.
    */
   public final static String DaysSince1900 = "KEL.Routines.DaysSince1900";
   /**
    * Target of TODAYSSINCE1900, kdate to integer or nkdate to ninteger.
    */
   public final static String ToDaysSince1900 = "KEL.Routines.ToDaysSince1900";
   /**
    * Target of FROMDAYSSINCE1900, the reverse mapping, integer to kdate or ninteger to nkdate.
    */
   public final static String FromDaysSince1900 = "KEL.Routines.FromDaysSince1900";

   /**
    * The literal "BOUNDSFOLD" is the lookup name and this constant the call target of six entries,
    * one each for real, nreal, integer, ninteger, kdate and nkdate, each taking three arguments of
    * its result type; find returns the real one.
    */
   public final static String BOUNDSFOLD = "KEL.Routines.BoundsFold";
   /**
    * The three BOUNDSCLIP entries exist only in nullable form, nreal, ninteger and nkdate, each
    * with the extra true argument and three arguments of its result type.
    */
   public final static String BOUNDSCLIP = "KEL.Routines.BoundsClip";
   /**
    * Unlike the routine constants above, each key constant is both the name and the target of its
    * CastFuncDef, so find(CastToFixedKey) returns that entry. Each takes BaseType.any with the
    * booleans false, false, true and a final true.
    */
   public final static String CastToFixedKey = "KEL.Indexing.FKey";
   /**
    * Built the same way as the fixed key cast, with this string as both name and target.
    */
   public final static String CastToVarKey = "KEL.Indexing.VKey";
   /**
    * Same CastFuncDef shape as the other key casts, registered and emitted under this string.
    */
   public final static String CastToHashKey = "KEL.Indexing.HKey";
   /**
    * Last of the four key casts, with identical flags; only the name and target differ.
    */
   public final static String CastToKey = "KEL.Indexing.Key";
   
   /**
    * Order matters: find returns the first entry whose name matches, so adding an overload before
    * an existing one with the same name changes what find returns. Most names have one entry per
    * type, a plain type such as integer, real, string, bool or kdate beside its n-prefixed
    * counterpart. RankFuncDef and AppendFuncDef both register QUARTILE, PERCENTILE, RANK and
    * RANKDOWN, with the RankFuncDef entries first, so find returns those. The "__"-prefixed
    * AppendFuncDef entries add a routine name, flag bits combined with | and a number.
    */
   final static FuncDef[] definitions = {
      new CompFuncDef("=",  // operator name 
                       true, // operator  
                       EclBinaryOp.Op.eq,
                       EclBinaryOp.class),
      new CompFuncDef("!=",  // operator name 
                       true, // operator  
                       EclBinaryOp.Op.ne,
                       EclBinaryOp.class),
      new CompFuncDef("<>",  // operator name 
                       true, // operator  
                       EclBinaryOp.Op.ne,
                       EclBinaryOp.class),
      new CompFuncDef("<",  // operator name 
                       true, // operator  
                       EclBinaryOp.Op.lt,
                       EclBinaryOp.class),
      new CompFuncDef(">",  // operator name 
                       true, // operator  
                       EclBinaryOp.Op.gt,
                       EclBinaryOp.class),
      new CompFuncDef("<=",  // operator name 
                       true, // operator  
                       EclBinaryOp.Op.le,
                       EclBinaryOp.class),
      new CompFuncDef(">=",  // operator name 
                       true, // operator  
                       EclBinaryOp.Op.ge,
                       EclBinaryOp.class),
      new CompFuncDef(EEQName, // operator name 
                       false, // operator  
                       BaseType.NullFlavor.NULLABLE,
                       true,
                       "__EEQ",
                       EclCall.class),
      new CompFuncDef(ExactEqualName, // operator name 
                       true, // operator  
                       BaseType.NullFlavor.NULLABLE,
                       true,
                       "__EEQ",
                       EclCall.class),
      new CompFuncDef(NotNotEqualName, // operator name 
                       true, // operator  
                       BaseType.NullFlavor.NULLABLE,
                       true,
                       "__NTNTEQ",
                       EclCall.class),
      new StdFuncDef("+", // operator name 
                     true, // operator  
                     ValueType.unk, // return type 
                     EclBinaryOp.Op.plus,
                     EclBinaryOp.class, 
                     ValueType.unk, 
                     ValueType.unk),
      new StdFuncDef("+", // operator name 
                     true, // operator  
                     ValueType.string, // return type 
                     EclBinaryOp.Op.plus,
                     EclBinaryOp.class, 
                     ValueType.string, 
                     ValueType.string),
      new StdFuncDef("+", // operator name 
                     true, // operator  
                     ValueType.integer, // return type 
                     EclBinaryOp.Op.plus,
                     EclBinaryOp.class, 
                     ValueType.integer, 
                     ValueType.integer),
      new StdFuncDef("+", // operator name 
                     true, // operator  
                     ValueType.real, // return type 
                     EclBinaryOp.Op.plus,
                     EclBinaryOp.class, 
                     ValueType.real, 
                     ValueType.real),
      new StdFuncDef("+", // operator name 
                     true, // operator  
                     ValueType.nunk, // return type 
                     EclBinaryOp.Op.plus,
                     EclBinaryOp.class, 
                     ValueType.nunk, 
                     ValueType.nunk),
      new StdFuncDef("+", // operator name 
                     true, // operator  
                     ValueType.nstring, // return type 
                     EclBinaryOp.Op.plus,
                     EclBinaryOp.class, 
                     ValueType.nstring, 
                     ValueType.nstring),
      new StdFuncDef("+", // operator name 
                     true, // operator  
                     ValueType.ninteger, // return type 
                     EclBinaryOp.Op.plus,
                     EclBinaryOp.class, 
                     ValueType.ninteger, 
                     ValueType.ninteger),
      new StdFuncDef("+", // operator name 
                     true, // operator  
                     ValueType.nreal, // return type 
                     EclBinaryOp.Op.plus,
                     EclBinaryOp.class, 
                     ValueType.nreal, 
                     ValueType.nreal), 
      new StdFuncDef("-", // operator name 
                     true, // operator  
                     ValueType.integer, // return type 
                     EclBinaryOp.Op.minus,
                     EclBinaryOp.class, 
                     ValueType.integer, 
                     ValueType.integer),
      new StdFuncDef("-", // operator name 
                     true, // operator  
                     ValueType.real, // return type 
                     EclBinaryOp.Op.minus,
                     EclBinaryOp.class, 
                     ValueType.real, 
                     ValueType.real),
      new StdFuncDef("-", // operator name 
                     true, // operator  
                     ValueType.integer, // return type 
                     EclUnaryOp.Op.negate,
                     EclUnaryOp.class, 
                     ValueType.integer), 
      new StdFuncDef("-", // operator name 
                     true, // operator  
                     ValueType.real, // return type 
                     EclUnaryOp.Op.negate,
                     EclUnaryOp.class, 
                     ValueType.real), 
      new StdFuncDef("-", // operator name 
                     true, // operator  
                     ValueType.ninteger, // return type 
                     EclBinaryOp.Op.minus,
                     EclBinaryOp.class, 
                     ValueType.ninteger, 
                     ValueType.ninteger),
      new StdFuncDef("-", // operator name 
                     true, // operator  
                     ValueType.nreal, // return type 
                     EclBinaryOp.Op.minus,
                     EclBinaryOp.class, 
                     ValueType.nreal, 
                     ValueType.nreal),
      new StdFuncDef("-", // operator name 
                     true, // operator  
                     ValueType.ninteger, // return type 
                     EclUnaryOp.Op.negate,
                     EclUnaryOp.class, 
                     ValueType.ninteger), 
      new StdFuncDef("-", // operator name 
                     true, // operator  
                     ValueType.nreal, // return type 
                     EclUnaryOp.Op.negate,
                     EclUnaryOp.class, 
                     ValueType.nreal), 
      new StdFuncDef("*", // operator name 
                     true, // operator  
                     ValueType.integer, // return type 
                     EclBinaryOp.Op.mult,
                     EclBinaryOp.class, 
                     ValueType.integer, 
                     ValueType.integer), 
      new StdFuncDef("*", // operator name 
                     true, // operator  
                     ValueType.real, // return type 
                     EclBinaryOp.Op.mult,
                     EclBinaryOp.class, 
                     ValueType.real, 
                     ValueType.real),
      new StdFuncDef("*", // operator name 
                     true, // operator  
                     ValueType.ninteger, // return type 
                     EclBinaryOp.Op.mult,
                     EclBinaryOp.class, 
                     ValueType.ninteger, 
                     ValueType.ninteger), 
      new StdFuncDef("*", // operator name 
                     true, // operator  
                     ValueType.nreal, // return type 
                     EclBinaryOp.Op.mult,
                     EclBinaryOp.class, 
                     ValueType.nreal, 
                     ValueType.nreal),
      new StdFuncDef("/", // operator name 
                     true, // operator  
                     ValueType.real, // return type 
                     EclBinaryOp.Op.div,
                     EclBinaryOp.class, 
                     ValueType.real, 
                     ValueType.real),
      new StdFuncDef("DIV", // operator name 
                      true, // operator  
                      ValueType.integer, // return type 
                      EclBinaryOp.Op.intdiv,
                      EclBinaryOp.class, 
                      ValueType.integer, 
                      ValueType.integer), 
      new StdFuncDef("/", // operator name 
                      true, // operator  
                      ValueType.nreal, // return type 
                      EclBinaryOp.Op.div,
                      EclBinaryOp.class, 
                      ValueType.nreal, 
                      ValueType.nreal),
      new StdFuncDef("DIV", // operator name 
                     true, // operator  
                     ValueType.ninteger, // return type 
                     EclBinaryOp.Op.intdiv,
                     EclBinaryOp.class, 
                     ValueType.ninteger, 
                     ValueType.ninteger),
     new StdFuncDef("%", // operator name 
                    true, // operator  
                    ValueType.integer, // return type 
                    EclBinaryOp.Op.mod,
                    EclBinaryOp.class, 
                    ValueType.integer, 
                    ValueType.integer), 
      new StdFuncDef("%", // operator name 
                     true, // operator  
                     ValueType.ninteger, // return type 
                     EclBinaryOp.Op.mod,
                     EclBinaryOp.class, 
                     ValueType.ninteger, 
                     ValueType.ninteger), 
      new StdFuncDef("AND", // operator name 
                     true, // operator  
                     ValueType.bool, // return type 
                     EclBinaryOp.Op.and,
                     EclBinaryOp.class, 
                     ValueType.bool, 
                     ValueType.bool),
      new StdFuncDef("AND", // operator name 
                     true, // operator  
                     ValueType.nbool, // return type 
                     "__AND",
                     EclCall.class, true, 
                     ValueType.nbool, 
                     ValueType.nbool),
      new StdFuncDef("OR", // operator name 
                     true, // operator  
                     ValueType.bool, // return type 
                     EclBinaryOp.Op.or,
                     EclBinaryOp.class, 
                     ValueType.bool, 
                     ValueType.bool),
      new StdFuncDef("OR", // operator name 
                     true, // operator  
                     ValueType.nbool, // return type 
                     "__OR",
                     EclCall.class, true, 
                     ValueType.nbool, 
                     ValueType.nbool),
      new StdFuncDef("NOT", // operator name 
                     true, // operator  
                     ValueType.bool, // return type 
                     EclUnaryOp.Op.not,
                     EclUnaryOp.class, 
                     ValueType.bool),
      new StdFuncDef("NOT", // operator name 
                     true, // operator  
                     ValueType.nbool, // return type 
                     EclUnaryOp.Op.not,
                     EclUnaryOp.class, 
                     ValueType.nbool),
      new StdFuncDef(ExistsName, // operator name 
                     false, // operator  
                     ValueType.bool, // return type 
                     ExistsName,
                     EclCall.class, 
                     GenericSetType.set), 
      new StdFuncDef(ExistsName, // operator name 
                     false, // operator  
                     ValueType.nbool, // return type 
                     ExistsName,
                     EclCall.class, 
                     GenericSetType.nset), 
      new ExistsFuncDef(ExistsName, // operator name 
                        false, // operator  
                        ValueType.bool, // return type 
                        ExistsName,
                        EclCall.class, ValueType.ebool), 
      new AllFuncDef(AllName), // operator name
      new StdFuncDef("ABS", 
                     false, // operator  
                     ValueType.integer, // return type 
                     "ABS",
                     EclCall.class, 
                     ValueType.integer), 
      new StdFuncDef("ABS", 
                     false, // operator  
                     ValueType.real, // return type 
                     "ABS",
                     EclCall.class, 
                     ValueType.real), 
      new StdFuncDef("ABS", 
                     false, // operator  
                     ValueType.ninteger, // return type 
                     "ABS",
                     EclCall.class, 
                     ValueType.ninteger), 
      new StdFuncDef("ABS", 
                     false, // operator  
                     ValueType.nreal, // return type 
                     "ABS",
                     EclCall.class, 
                     ValueType.nreal), 
      new StdFuncDef("ACOS", 
                     false, // operator  
                     ValueType.real, // return type 
                     "ACOS",
                     EclCall.class, 
                     ValueType.real), 
      new StdFuncDef("ACOS", 
                     false, // operator  
                     ValueType.nreal, // return type 
                     "ACOS",
                     EclCall.class, 
                     ValueType.nreal), 
      new StdFuncDef("ASIN", 
                     false, // operator  
                     ValueType.real, // return type 
                     "ASIN",
                     EclCall.class, 
                     ValueType.real), 
      new StdFuncDef("ASIN", 
                     false, // operator  
                     ValueType.nreal, // return type 
                     "ASIN",
                     EclCall.class, 
                     ValueType.nreal), 
      new StdFuncDef("ATAN", 
                     false, // operator  
                     ValueType.real, // return type 
                     "ATAN",
                     EclCall.class, 
                     ValueType.real), 
      new StdFuncDef("ATAN", 
                     false, // operator  
                     ValueType.nreal, // return type 
                     "ATAN",
                     EclCall.class, 
                     ValueType.nreal), 
      new StdFuncDef("ATAN2", 
                     false, // operator  
                     ValueType.real, // return type 
                     "ATAN2",
                     EclCall.class, 
                     ValueType.real,
                     ValueType.real), 
      new StdFuncDef("ATAN2", 
                     false, // operator  
                     ValueType.nreal, // return type 
                     "ATAN2",
                     EclCall.class, 
                     ValueType.nreal,
                     ValueType.nreal),
      new StdFuncDef("COS", 
                     false, // operator  
                     ValueType.real, // return type 
                     "COS",
                     EclCall.class, 
                     ValueType.real), 
      new StdFuncDef("COS", 
                     false, // operator  
                     ValueType.nreal, // return type 
                     "COS",
                     EclCall.class, 
                     ValueType.nreal), 
      new StdFuncDef("COSH", 
                     false, // operator  
                     ValueType.real, // return type 
                     "COSH",
                     EclCall.class, 
                     ValueType.real), 
      new StdFuncDef("COSH", 
                     false, // operator  
                     ValueType.nreal, // return type 
                     "COSH",
                     EclCall.class, 
                     ValueType.nreal), 
      new StdFuncDef("EXP", 
                     false, // operator  
                     ValueType.real, // return type 
                     "EXP",
                     EclCall.class, 
                     ValueType.real), 
      new StdFuncDef("EXP", 
                     false, // operator  
                     ValueType.nreal, // return type 
                     "EXP",
                     EclCall.class, 
                     ValueType.nreal), 
      new StdFuncDef("INTFORMAT", 
                     false, // operator  
                     ValueType.nstring, // return type 
                     "INTFORMAT",
                     EclCall.class, 
                     ValueType.ninteger,
                     ValueType.ninteger,
                     ValueType.ninteger), 
      new StdFuncDef("LENGTH", 
                     false, // operator  
                     ValueType.ninteger, // return type 
                     "LENGTH",
                     EclCall.class, 
                     ValueType.nstring), 
      new StdFuncDef("LENGTH", 
                     false, // operator  
                     ValueType.integer, // return type 
                     "LENGTH",
                     EclCall.class, 
                     ValueType.string), 
      new StdFuncDef("LENGTH", 
                     false, // operator  
                     ValueType.ninteger, // return type 
                     "LENGTH",
                     EclCall.class, 
                     ValueType.nstring), 
      new StdFuncDef("LN", 
                     false, // operator  
                     ValueType.real, // return type 
                     "LN",
                     EclCall.class, 
                     ValueType.real), 
      new StdFuncDef("LN", 
                     false, // operator  
                     ValueType.nreal, // return type 
                     "LN",
                     EclCall.class, 
                     ValueType.nreal), 
      new StdFuncDef("LOG", 
                     false, // operator  
                     ValueType.real, // return type 
                     "LOG",
                     EclCall.class, 
                     ValueType.real), 
      new StdFuncDef("LOG", 
                     false, // operator  
                     ValueType.nreal, // return type 
                     "LOG",
                     EclCall.class, 
                     ValueType.nreal), 
      new StdFuncDef("POWER", 
                     false, // operator  
                     ValueType.real, // return type 
                     "POWER",
                     EclCall.class, 
                     ValueType.real,
                     ValueType.real), 
      new StdFuncDef("POWER", 
                     false, // operator  
                     ValueType.nreal, // return type 
                     "POWER",
                     EclCall.class, 
                     ValueType.nreal,
                     ValueType.nreal), 
      new StdFuncDef("REALFORMAT", 
                     false, // operator  
                     ValueType.string, // return type 
                     "REALFORMAT",
                     EclCall.class, 
                     ValueType.real,
                     ValueType.integer,
                     ValueType.integer), 
      new StdFuncDef("REALFORMAT", 
                     false, // operator  
                     ValueType.nstring, // return type 
                     "REALFORMAT",
                     EclCall.class, 
                     ValueType.nreal,
                     ValueType.ninteger,
                     ValueType.ninteger), 
      new StdFuncDef("ROUND", 
                     false, // operator  
                     ValueType.integer, // return type 
                     "ROUND",
                     EclCall.class, 
                     ValueType.real), 
      new StdFuncDef("ROUND", 
                     false, // operator  
                     ValueType.ninteger, // return type 
                     "ROUND",
                     EclCall.class, 
                     ValueType.nreal), 
      new StdFuncDef("ROUND", 
                     false, // operator  
                     ValueType.integer, // return type 
                     "ROUND",
                     EclCall.class, 
                     ValueType.real, 
                     ValueType.integer), 
      new StdFuncDef("ROUND", 
                     false, // operator  
                     ValueType.ninteger, // return type 
                     "ROUND",
                     EclCall.class, 
                     ValueType.nreal, 
                     ValueType.ninteger), 
      new StdFuncDef("ROUNDUP", 
                     false, // operator  
                     ValueType.integer, // return type 
                     "ROUNDUP",
                     EclCall.class, 
                     ValueType.real), 
      new StdFuncDef("ROUNDUP", 
                     false, // operator  
                     ValueType.ninteger, // return type 
                     "ROUNDUP",
                     EclCall.class, 
                     ValueType.nreal), 
      new StdFuncDef("SIN", 
                     false, // operator  
                     ValueType.real, // return type 
                     "SIN",
                     EclCall.class, 
                     ValueType.real), 
      new StdFuncDef("SIN", 
                     false, // operator  
                     ValueType.nreal, // return type 
                     "SIN",
                     EclCall.class, 
                     ValueType.nreal), 
      new StdFuncDef("SINH", 
                     false, // operator  
                     ValueType.real, // return type 
                     "SINH",
                     EclCall.class, 
                     ValueType.real), 
      new StdFuncDef("SINH", 
                     false, // operator  
                     ValueType.nreal, // return type 
                     "SINH",
                     EclCall.class, 
                     ValueType.nreal), 
      new StdFuncDef("SQRT", 
                     false, // operator  
                     ValueType.real, // return type 
                     "SQRT",
                     EclCall.class, 
                     ValueType.real), 
      new StdFuncDef("SQRT", 
                     false, // operator  
                     ValueType.nreal, // return type 
                     "SQRT",
                     EclCall.class, 
                     ValueType.nreal), 
      new StdFuncDef("SUBSTR", 
                     false, // operator  
                     ValueType.string, // return type 
                     SubStrName1,
                     EclCall.class, 
                     ValueType.string,
                     ValueType.integer), 
      new StdFuncDef("SUBSTR", 
                     false, // operator  
                     ValueType.nstring, // return type 
                     SubStrName1,
                     EclCall.class, 
                     ValueType.nstring,
                     ValueType.ninteger), 
      new StdFuncDef("SUBSTR", 
                     false, // operator  
                     ValueType.string, // return type 
                     SubStrName2,
                     EclCall.class, 
                     ValueType.string,
                     ValueType.integer,
                     ValueType.integer), 
      new StdFuncDef("SUBSTR", 
                     false, // operator  
                     ValueType.nstring, // return type 
                     SubStrName2,
                     EclCall.class, 
                     ValueType.nstring,
                     ValueType.ninteger,
                     ValueType.ninteger), 
      new StdFuncDef("TAN", 
                     false, // operator  
                     ValueType.real, // return type 
                     "TAN",
                     EclCall.class, 
                     ValueType.real), 
      new StdFuncDef("TAN", 
                     false, // operator  
                     ValueType.nreal, // return type 
                     "TAN",
                     EclCall.class, 
                     ValueType.nreal), 
      new StdFuncDef("TANH", 
                     false, // operator  
                     ValueType.real, // return type 
                     "TANH",
                     EclCall.class, 
                     ValueType.real), 
      new StdFuncDef("TANH", 
                     false, // operator  
                     ValueType.nreal, // return type 
                     "TANH",
                     EclCall.class, 
                     ValueType.nreal), 
      new StdFuncDef("TRIM", 
                     false, // operator  
                     ValueType.string, // return type 
                     "TRIM",
                     EclCall.class, 
                     ValueType.string), 
      new StdFuncDef("TRIM", 
                     false, // operator  
                     ValueType.nstring, // return type 
                     "TRIM",
                     EclCall.class, 
                     ValueType.nstring), 
      new StdFuncDef("TRIMALL", 
                     false, // operator  
                     ValueType.string, // return type 
                     TrimAll,
                     EclCall.class, 
                     ValueType.string), 
      new StdFuncDef("TRIMALL", 
                     false, // operator  
                     ValueType.nstring, // return type 
                     TrimAll,
                     EclCall.class, 
                     ValueType.nstring), 
      new StdFuncDef("TRIMBOTH", 
                     false, // operator  
                     ValueType.string, // return type 
                     TrimBoth,
                     EclCall.class, 
                     ValueType.string), 
      new StdFuncDef("TRIMBOTH", 
                     false, // operator  
                     ValueType.nstring, // return type 
                     TrimBoth,
                     EclCall.class, 
                     ValueType.nstring), 
      new StdFuncDef("TRIMLEFT", 
                     false, // operator  
                     ValueType.string, // return type 
                     TrimLeft,
                     EclCall.class, 
                     ValueType.string), 
      new StdFuncDef("TRIMLEFT", 
                     false, // operator  
                     ValueType.nstring, // return type 
                     TrimLeft,
                     EclCall.class, 
                     ValueType.nstring), 
      new StdFuncDef("TRUNCATE", 
                     false, // operator  
                     ValueType.integer, // return type 
                     "TRUNCATE",
                     EclCall.class, 
                     ValueType.real), 
      new StdFuncDef("TRUNCATE", 
                     false, // operator  
                     ValueType.ninteger, // return type 
                     "TRUNCATE",
                     EclCall.class, 
                     ValueType.nreal), 

      new StdFuncDef("YEAR", // operator name 
                     false, // operator  
                     ValueType.integer, // return type 
                     YearFromDate,
                     EclCall.class, 
                     ValueType.kdate),
      new StdFuncDef("YEAR", // operator name 
                     false, // operator  
                     ValueType.ninteger, // return type 
                     YearFromDate,
                     EclCall.class, 
                     ValueType.nkdate),
      new StdFuncDef("MONTH", // operator name 
                      false, // operator  
                      ValueType.integer, // return type 
                      MonthFromDate,
                      EclCall.class, 
                      ValueType.kdate),
      new StdFuncDef("MONTH", // operator name 
                      false, // operator  
                      ValueType.ninteger, // return type 
                      MonthFromDate,
                      EclCall.class, 
                      ValueType.nkdate),
      new StdFuncDef("DAY", // operator name 
                      false, // operator  
                      ValueType.integer, // return type 
                      DayFromDate,
                      EclCall.class, 
                      ValueType.kdate),
      new StdFuncDef("DAY", // operator name 
                      false, // operator  
                      ValueType.ninteger, // return type 
                      DayFromDate,
                      EclCall.class, 
                      ValueType.nkdate),
      new StdFuncDef("DATEFROMPARTS", // operator name 
                      false, // operator  
                      ValueType.kdate, // return type 
                      DateFromParts,
                      EclCall.class, 
                      ValueType.integer,
                      ValueType.integer,
                      ValueType.integer),
      new StdFuncDef("DATEFROMPARTS", // operator name 
                      false, // operator  
                      ValueType.nkdate, // return type 
                      DateFromParts,
                      EclCall.class, 
                      ValueType.ninteger,
                      ValueType.ninteger,
                      ValueType.ninteger),
      new StdFuncDef("ISLEAPYEAR", // operator name 
                      false, // operator  
                      ValueType.bool, // return type 
                      YearIsLeapYear,
                      EclCall.class, 
                      ValueType.integer),
      new StdFuncDef("ISLEAPYEAR", // operator name 
                      false, // operator  
                      ValueType.nbool, // return type 
                      YearIsLeapYear,
                      EclCall.class, 
                      ValueType.ninteger),
      new StdFuncDef("ISDATELEAPYEAR", // operator name 
                      false, // operator  
                      ValueType.bool, // return type 
                      IsLeapYear,
                      EclCall.class, 
                      ValueType.kdate),
      new StdFuncDef("ISDATELEAPYEAR", // operator name 
                      false, // operator  
                      ValueType.nbool, // return type 
                      IsLeapYear,
                      EclCall.class, 
                      ValueType.nkdate),
      new StdFuncDef("DAYOFYEAR", // operator name 
                      false, // operator  
                      ValueType.integer, // return type 
                      DayOfYear,
                      EclCall.class, 
                      ValueType.kdate),
      new StdFuncDef("DAYOFYEAR", // operator name 
                      false, // operator  
                      ValueType.ninteger, // return type 
                      DayOfYear,
                      EclCall.class, 
                      ValueType.nkdate),
      new StdFuncDef("YEARSBETWEEN", // operator name 
                      false, // operator  
                      ValueType.integer, // return type 
                      YearsBetween,
                      EclCall.class, 
                      ValueType.kdate,
                      ValueType.kdate),
      new StdFuncDef("YEARSBETWEEN", // operator name 
                      false, // operator  
                      ValueType.ninteger, // return type 
                      YearsBetween,
                      EclCall.class, 
                      ValueType.nkdate,
                      ValueType.nkdate),
      new StdFuncDef("MONTHSBETWEEN", // operator name 
                      false, // operator  
                      ValueType.integer, // return type 
                      MonthsBetween,
                      EclCall.class, 
                      ValueType.kdate,
                      ValueType.kdate),
      new StdFuncDef("MONTHSBETWEEN", // operator name 
                      false, // operator  
                      ValueType.ninteger, // return type 
                      MonthsBetween,
                      EclCall.class, 
                      ValueType.nkdate,
                      ValueType.nkdate),
      new StdFuncDef("DAYSBETWEEN", // operator name 
                      false, // operator  
                      ValueType.integer, // return type 
                      DaysBetween,
                      EclCall.class, 
                      ValueType.kdate,
                      ValueType.kdate),
      new StdFuncDef("DAYSBETWEEN", // operator name 
                      false, // operator  
                      ValueType.ninteger, // return type 
                      DaysBetween,
                      EclCall.class, 
                      ValueType.nkdate,
                      ValueType.nkdate),
      new StdFuncDef("FROMGREGORIANDATE", // operator name 
                      false, // operator  
                      ValueType.integer, // return type 
                      RDaysFromDate,
                      EclCall.class, 
                      ValueType.kdate),
      new StdFuncDef("FROMGREGORIANDATE", // operator name 
                      false, // operator  
                      ValueType.ninteger, // return type 
                      RDaysFromDate,
                      EclCall.class, 
                      ValueType.nkdate),
      new StdFuncDef("TOGREGORIANDATE", // operator name 
                      false, // operator  
                      ValueType.kdate, // return type 
                      DateFromRDays,
                      EclCall.class, 
                      ValueType.integer),
      new StdFuncDef("TOGREGORIANDATE", // operator name 
                      false, // operator  
                      ValueType.nkdate, // return type 
                      DateFromRDays,
                      EclCall.class, 
                      ValueType.ninteger),
      new StdFuncDef("TODAY", // operator name 
                      false, // operator  
                      ValueType.kdate, // return type 
                      DateToday,
                      EclCall.class),
      new StdFuncDef("DATEFROMINTEGER", // operator name 
                      false, // operator  
                      ValueType.nkdate, // return type 
                      DateFromInteger,
                      EclCall.class, true, 
                      ValueType.ninteger),
      new StdFuncDef("FROMSTRINGTODATE", // operator name 
                      false, // operator  
                      ValueType.nkdate, // return type 
                      DateFromString,
                      EclCall.class, true, 
                      ValueType.nstring, ValueType.nstring),
      new StdFuncDef("MATCHDATESTRING", // operator name 
                       false, // operator  
                       ValueType.kdate, // return type 
                       DateFromStringSet,
                       EclCall.class, 
                       ValueType.string, ValueType.set(EclTyp.string)),
      new StdFuncDef("MATCHDATESTRING", // operator name 
                       false, // operator  
                       ValueType.nkdate, // return type 
                       DateFromStringSet,
                       EclCall.class, 
                       ValueType.nstring, ValueType.set(EclTyp.string)),
      new StdFuncDef("DATETOSTRING", // operator name 
                       false, // operator  
                       ValueType.string, // return type 
                       StringFromDate,
                       EclCall.class, 
                       ValueType.kdate, ValueType.string),
      new StdFuncDef("DATETOSTRING", // operator name 
                        false, // operator  
                        ValueType.nstring, // return type 
                        StringFromDate,
                        EclCall.class, 
                        ValueType.nkdate, ValueType.nstring),
      new StdFuncDef("DAYOFWEEK", // operator name 
                         false, // operator  
                         ValueType.integer, // return type 
                         DayOfWeek,
                         EclCall.class, 
                         ValueType.kdate),
      new StdFuncDef("DAYOFWEEK", // operator name 
                         false, // operator  
                         ValueType.ninteger, // return type 
                         DayOfWeek,
                         EclCall.class, 
                         ValueType.nkdate),
      new StdFuncDef("__xxxx", // operator name 
                      false, // operator  
                      ValueType.integer, // return type 
                      WeekNumber,
                      EclCall.class, 
                      ValueType.kdate),
      new StdFuncDef("__xxxx", // operator name 
                      false, // operator  
                      ValueType.ninteger, // return type 
                      WeekNumber,
                      EclCall.class, 
                      ValueType.nkdate),
      new StdFuncDef("__xxxx", // operator name 
                       false, // operator  
                       ValueType.kdate, // return type 
                       AddDays,
                       EclCall.class, 
                       ValueType.kdate, ValueType.integer),
      new StdFuncDef("__xxxx", // operator name 
                       false, // operator  
                       ValueType.nkdate, // return type 
                       AddDays,
                       EclCall.class, 
                       ValueType.nkdate, ValueType.ninteger),
      new StdFuncDef("ADJUSTCALENDAR", // operator name 
                       false, // operator  
                       ValueType.kdate, // return type 
                       AdjustCalendar,
                       EclCall.class, 
                       ValueType.kdate, ValueType.integer, ValueType.integer, ValueType.integer),
      new StdFuncDef("ADJUSTCALENDAR", // operator name 
                        false, // operator  
                        ValueType.nkdate, // return type 
                        AdjustCalendar,
                        EclCall.class, 
                        ValueType.nkdate, ValueType.ninteger, ValueType.ninteger, ValueType.ninteger),
      new StdFuncDef("ISJULIANLEAPYEAR", // operator name 
                        false, // operator  
                        ValueType.bool, // return type 
                        IsJulianLeapYear,
                        EclCall.class, 
                        ValueType.integer),
      new StdFuncDef("ISJULIANLEAPYEAR", // operator name 
                        false, // operator  
                        ValueType.nbool, // return type 
                        IsJulianLeapYear,
                        EclCall.class, 
                        ValueType.ninteger),
      new StdFuncDef("ISVALIDDATE", // operator name 
                        false, // operator  
                        ValueType.bool, // return type 
                        IsValidDate,
                        EclCall.class, 
                        ValueType.kdate),
      new StdFuncDef("ISVALIDDATE", // operator name 
                         false, // operator  
                         ValueType.nbool, // return type 
                         IsValidDate,
                         EclCall.class, 
                         ValueType.nkdate),
      new StdFuncDef("ISVALIDDATE", // operator name 
                        false, // operator  
                        ValueType.bool, // return type 
                        IsValidDate3,
                        EclCall.class, 
                        ValueType.kdate, ValueType.integer, ValueType.integer),
      new StdFuncDef("ISVALIDDATE", // operator name 
                         false, // operator  
                         ValueType.nbool, // return type 
                         IsValidDate3,
                         EclCall.class, 
                         ValueType.nkdate, ValueType.ninteger, ValueType.ninteger),
      new StdFuncDef("CONVERTDATEFORMAT", // operator name 
                        false, // operator  
                        ValueType.kdate, // return type 
                        ConvertDateFormat,
                        EclCall.class, 
                        ValueType.string, ValueType.string, ValueType.string),
      new StdFuncDef("CONVERTDATEFORMAT", // operator name 
                         false, // operator  
                         ValueType.nkdate, // return type 
                         ConvertDateFormat,
                         EclCall.class, 
                         ValueType.nstring, ValueType.nstring, ValueType.nstring),
      new StdFuncDef("CONVERTDATEFORMATMULTIPLE", // operator name 
                        false, // operator  
                        ValueType.kdate, // return type 
                        ConvertDateFormatMultiple,
                        EclCall.class, 
                        ValueType.string, ValueType.set(EclTyp.string), ValueType.string),
      new StdFuncDef("CONVERTDATEFORMATMULTIPLE", // operator name 
                         false,   // operator  
                         ValueType.nkdate, // return type 
                         ConvertDateFormatMultiple,
                         EclCall.class, 
                         ValueType.nstring, ValueType.set(EclTyp.string), ValueType.nstring),
      new StdFuncDef("DAYSSINCE1900", // operator name 
                        false,     // operator  
                        ValueType.integer, // return type 
                        DaysSince1900,
                        EclCall.class, 
                        ValueType.integer, ValueType.integer, ValueType.integer),
      new StdFuncDef("DAYSSINCE1900", // operator name 
                         false,    // operator  
                         ValueType.ninteger, // return type 
                         DaysSince1900,
                         EclCall.class, 
                         ValueType.ninteger, ValueType.ninteger, ValueType.ninteger),
      new StdFuncDef("TODAYSSINCE1900", // operator name 
                      false,     // operator  
                      ValueType.integer, // return type 
                      ToDaysSince1900,
                      EclCall.class, 
                      ValueType.kdate),
       new StdFuncDef("TODAYSSINCE1900", // operator name 
                           false,    // operator  
                           ValueType.ninteger, // return type 
                           ToDaysSince1900,
                           EclCall.class, 
                           ValueType.nkdate),
     new StdFuncDef("FROMDAYSSINCE1900", // operator name 
                       false,     // operator  
                       ValueType.kdate, // return type 
                       FromDaysSince1900,
                       EclCall.class, 
                       ValueType.integer),
       new StdFuncDef("FROMDAYSSINCE1900", // operator name 
                           false,    // operator  
                           ValueType.nkdate, // return type 
                           FromDaysSince1900,
                           EclCall.class, 
                           ValueType.ninteger),
       new StdFuncDef("BOUNDSFOLD", // operator name 
                       false,     // operator  
                       ValueType.real, // return type 
                       BOUNDSFOLD,
                       EclCall.class, 
                       ValueType.real, ValueType.real, ValueType.real),
      new StdFuncDef("BOUNDSFOLD", // operator name 
                           false,    // operator  
                           ValueType.nreal, // return type 
                           BOUNDSFOLD,
                           EclCall.class, 
                           ValueType.nreal, ValueType.nreal, ValueType.nreal),
      new StdFuncDef("BOUNDSFOLD", // operator name 
                          false,     // operator  
                          ValueType.integer, // return type 
                          BOUNDSFOLD,
                          EclCall.class, 
                          ValueType.integer, ValueType.integer, ValueType.integer),
      new StdFuncDef("BOUNDSFOLD", // operator name 
                           false,    // operator  
                           ValueType.ninteger, // return type 
                           BOUNDSFOLD,
                           EclCall.class, 
                           ValueType.ninteger, ValueType.ninteger, ValueType.ninteger),
      new StdFuncDef("BOUNDSFOLD", // operator name 
                          false,     // operator  
                           ValueType.kdate, // return type 
                           BOUNDSFOLD,
                           EclCall.class, 
                           ValueType.kdate, ValueType.kdate, ValueType.kdate),
      new StdFuncDef("BOUNDSFOLD", // operator name 
                           false,    // operator  
                           ValueType.nkdate, // return type 
                           BOUNDSFOLD,
                           EclCall.class, 
                           ValueType.nkdate, ValueType.nkdate, ValueType.nkdate),
      new StdFuncDef("BOUNDSCLIP", // operator name 
                       false,     // operator  
                       ValueType.nreal, // return type 
                       BOUNDSCLIP,
                       EclCall.class, true, 
                       ValueType.nreal, ValueType.nreal, ValueType.nreal),
      new StdFuncDef("BOUNDSCLIP", // operator name 
                          false,    // operator  
                          ValueType.ninteger, // return type 
                          BOUNDSCLIP,
                          EclCall.class, true,
                          ValueType.ninteger, ValueType.ninteger, ValueType.ninteger),
      new StdFuncDef("BOUNDSCLIP", // operator name 
                          false,    // operator  
                          ValueType.nkdate, // return type 
                          BOUNDSCLIP,
                          EclCall.class, true,
                          ValueType.nkdate, ValueType.nkdate, ValueType.nkdate),
      new InSetFuncDef(InName,     // operator name
                       true,       // operator
                       ValueType.bool, // return type 
                       EclBinaryOp.Op.in,
                       EclBinaryOp.class, 
                       ValueType.integer,
                       ValueType.set(EclTyp.integer)),
      new InSetFuncDef(InName,     // operator name
                       true,       // operator
                       ValueType.bool, // return type 
                       EclBinaryOp.Op.in,
                       EclBinaryOp.class, 
                       ValueType.string,
                       ValueType.set(EclTyp.string)),
      new InSetFuncDef(InName,     // operator name
                       true,       // operator
                       ValueType.nbool, // return type 
                       EclBinaryOp.Op.in,
                       EclBinaryOp.class, 
                       ValueType.ninteger,
                       ValueType.nset(EclTyp.integer)),
      new InSetFuncDef(InName,     // operator name
                       true,       // operator
                       ValueType.nbool, // return type 
                       EclBinaryOp.Op.in,
                       EclBinaryOp.class, 
                       ValueType.nstring,
                       ValueType.nset(EclTyp.string)),
      new InFuncDef(InName), 
       new IfFuncDef(IfName, "IF"), 
       new CountFuncDef(CountName,
                         false,
                         false,
                         false,
                         null,
                         "COUNT"),
       new CountFuncDef(CountName,
                         false,
                         false,
                         true,
                         null,
                         "KEL.Aggregates.CountN"),
       new CountFuncDef(CountIfName,
                         true,
                         false,
                         false,
                         ValueType.bool,
                         "COUNT"),
       new CountFuncDef(CountIfName,
                         false,
                         false,
                         true,
                         null,
                         "KEL.Aggregates.CountN"),
       new AggFuncDef("AVE",
                true,
                false,
                true,
                false,
                true,
                ValueType.real,
                null,
                "KEL.Aggregates.AveN",
                "KEL.Aggregates.AveNG"),
      new AggFuncDef("AVE",
                true,
                false,
                true,
                true,
                true,
                ValueType.real,
                null,
                "KEL.Aggregates.AveNN"),
      new AggFuncDef("AVENZ",
                true,
                false,
                true,
                false,
                true,
                ValueType.real,
                null,
                "KEL.Aggregates.CalcAveNZN",
                "KEL.Aggregates.CalcAveNZNG"),
      new AggFuncDef("AVENZ",
                true,
                false,
                true,
                true,
                true,
                ValueType.real,
                null,
                "KEL.Aggregates.CalcAveNZNN"),
        new AggFuncDef( MinName,
                true,
                false,
                true,
                false,
                true,
                null,
                null,
                "KEL.Aggregates.MinN",
                "KEL.Aggregates.MinNG"),
        new AggFuncDef( MinName,
                true,
                false,
                true,
                false,
                true,
                null,
                ValueType.nkdate,
                "KEL.Aggregates.MinN",
                "KEL.Aggregates.MinNG"),
        new AggFuncDef( MinName,
                true,
                false,
                true,
                true,
                true,
                null,
                ValueType.nkdate,
                "KEL.Aggregates.MinNN"),        
        new AggFuncDef( MinName,
                true,
                false,
                true,
                true,
                true,
                null,
                null,
                "KEL.Aggregates.MinNN"),        
      new AggFuncDef( MaxName, 
                true,
                false,
                true,
                false,
                true,
                null,
                null,
                "KEL.Aggregates.MaxN",
                "KEL.Aggregates.MaxNG"),
        new AggFuncDef( MaxName, 
                true,
                false,
                true,
                false,
                true,
                null,
                ValueType.nkdate,
                "KEL.Aggregates.MaxN",
                "KEL.Aggregates.MaxNG"),
        new AggFuncDef( MaxName, 
                true,
                false,
                true,
                true,
                true,
                null,
                ValueType.nkdate,
                "KEL.Aggregates.MaxNN"),
        new AggFuncDef( MaxName, 
                true,
                false,
                true,
                true,
                true,
                null,
                null,
                "KEL.Aggregates.MaxNN"),
      new AggFuncDef("RANGE",
                true,
                false,
                true,
                false,
                true,
                null,
                null,
                "KEL.Aggregates.CalcRangeN",
                "KEL.Aggregates.CalcRangeNG"),
      new AggFuncDef("RANGE",
                true,
                false,
                true,
                true,
                true,
                null,
                null,
                "KEL.Aggregates.CalcRangeNN"),
      new AggFuncDef("STDDEV",
                true,
                false,
                true,
                false,
                true,
                ValueType.real,
                null,
                "KEL.Aggregates.CalcStdDevN",
                "KEL.Aggregates.CalcStdDevNG"),
      new AggFuncDef("STDDEV",
                true,
                false,
                true,
                true,
                true,
                ValueType.real,
                null,
                "KEL.Aggregates.CalcStdDevNN"),
      new AggFuncDef("SUM",
                true,
                false,
                false,
                false,
                false,
                null,
                null,
                "SUM"),
      new AggFuncDef("SUM",
                true,
                false,
                true,
                false,
                false,
                null,
                null,
                "KEL.Aggregates.SumN",
                "KEL.Aggregates.SumNG"),
      new AggFuncDef("SUM",
                true,
                false,
                true,
                true,
                true,
                null,
                null,
                "KEL.Aggregates.SumNN"),
      new AggFuncDef("VARIANCE",
                true,
                false,
                true,
                false,
                true,
                ValueType.real,
                null,
                "KEL.Aggregates.VarianceN",
                "KEL.Aggregates.VarianceNG"),
      new AggFuncDef("VARIANCE",
                true,
                false,
                true,
                true,
                true,
                ValueType.real,
                null,
                "KEL.Aggregates.VarianceNN"),
      new RankFuncDef("MEDIAN", false, 2, 1),
      new RankFuncDef("IQR", false, 4, 3, -1),    
      new RankFuncDef("QUARTILE", true, 4),
      new RankFuncDef("PERCENTILE", true, 100),
      new RankFuncDef("RANK", true),
      new RankFuncDef("RANKDOWN", false),
      new AppendFuncDef("CARDINALITY", ValueType.integer, GenericValueType.evalue),
      new AppendFuncDef("__CARDINALITY", ValueType.integer, GenericValueType.evalue, "KEL.Routines.KELcardinalityTable", AppendFuncDef.CARDINALITY, -1.0),
      new AppendFuncDef("MODE", ValueType.bool, GenericValueType.evalue),   
      new AppendFuncDef("__MODE", ValueType.bool, GenericValueType.evalue,  "KEL.Routines.KELmodeTable", AppendFuncDef.MODE, 2.0),
      new AppendFuncDef("QUARTILE", ValueType.ninteger, GenericValueType.evalue),
      new AppendFuncDef("__QUARTILE", ValueType.ninteger, GenericValueType.evalue, "KEL.Routines.KELbucketTable", AppendFuncDef.NTILE, 4.0),
      new AppendFuncDef("QUINTILE", ValueType.ninteger, GenericValueType.evalue),
      new AppendFuncDef("__QUINTILE", ValueType.ninteger, GenericValueType.evalue, "KEL.Routines.KELbucketTable", AppendFuncDef.NTILE, 5.0),
      new AppendFuncDef("DECILE", ValueType.ninteger, GenericValueType.evalue),
      new AppendFuncDef("__DECILE", ValueType.ninteger, GenericValueType.evalue, "KEL.Routines.KELbucketTable", AppendFuncDef.NTILE, 10.0),
      new AppendFuncDef("PERCENTILE", ValueType.ninteger, GenericValueType.evalue),
      new AppendFuncDef("__PERCENTILE", ValueType.ninteger, GenericValueType.evalue, "KEL.Routines.KELbucketTable", AppendFuncDef.NTILE, 100.0),
      new AppendFuncDef("PERMILLE", ValueType.ninteger, GenericValueType.evalue),
      new AppendFuncDef("__PERMILLE", ValueType.ninteger, GenericValueType.evalue, "KEL.Routines.KELbucketTable", AppendFuncDef.NTILE, 1000.0),
      new AppendFuncDef("RANK", ValueType.ninteger, GenericValueType.evalue),
      new AppendFuncDef("__RANK", ValueType.ninteger, GenericValueType.evalue,  "KEL.Routines.KELrankTable", AppendFuncDef.RANK, -1.0),
      new AppendFuncDef("RANKDOWN", ValueType.ninteger, GenericValueType.evalue),
      new AppendFuncDef("__RANKDOWN", ValueType.ninteger, GenericValueType.evalue,  "KEL.Routines.KELrankTable", AppendFuncDef.RANK | AppendFuncDef.DOWN, -1.0),
      new AppendFuncDef("RANKMODIFIED", ValueType.ninteger, GenericValueType.evalue),
      new AppendFuncDef("__RANKMODIFIED", ValueType.ninteger, GenericValueType.evalue,  "KEL.Routines.KELrankTable", AppendFuncDef.RANK | AppendFuncDef.MODIFIED, -1.0),
      new AppendFuncDef("RANKMODIFIEDDOWN", ValueType.ninteger, GenericValueType.evalue),
      new AppendFuncDef("__RANKMODIFIEDDOWN", ValueType.ninteger, GenericValueType.evalue,  "KEL.Routines.KELrankTable", AppendFuncDef.RANK | AppendFuncDef.MODIFIED | AppendFuncDef.DOWN, -1.0),
      new AppendFuncDef("RANKFRACTIONAL", ValueType.nreal, GenericValueType.evalue),
      new AppendFuncDef("__RANKFRACTIONAL", ValueType.nreal, GenericValueType.evalue,  "KEL.Routines.KELrankTable", AppendFuncDef.RANK | AppendFuncDef.FRACTIONAL, -1.0),
      new AppendFuncDef("RANKFRACTIONALDOWN", ValueType.nreal, GenericValueType.evalue),
      new AppendFuncDef("__RANKFRACTIONALDOWN", ValueType.nreal, GenericValueType.evalue,  "KEL.Routines.KELrankTable", AppendFuncDef.RANK | AppendFuncDef.FRACTIONAL | AppendFuncDef.DOWN, -1.0),
      new AppendFuncDef("RANKDENSE", ValueType.ninteger, GenericValueType.evalue),
      new AppendFuncDef("__RANKDENSE", ValueType.ninteger, GenericValueType.evalue,  "KEL.Routines.KELrankTable", AppendFuncDef.RANK | AppendFuncDef.DENSE, -1.0),
      new AppendFuncDef("RANKDENSEDOWN", ValueType.ninteger, GenericValueType.evalue),
      new AppendFuncDef("__RANKDENSEDOWN", ValueType.ninteger, GenericValueType.evalue,  "KEL.Routines.KELrankTable", AppendFuncDef.RANK | AppendFuncDef.DENSE | AppendFuncDef.DOWN, -1.0),
      new SortFuncDef("TOPN", "TOPN", ValueType.einteger),

      new StdFuncDef(ChildJoinName,
                     false,
                     ValueType.ebool,
                     "__ERROR__",
                     EclCall.class, 
                     new BaseType[] {GenericSetType.eset, GenericSetType.eset}),
      new CompFuncDef(OuterJoinName, // operator name 
                       false, // operator  
                       EclBinaryOp.Op.eq,
                       EclBinaryOp.class),
      new CompFuncDef(ExactOuterJoinName, // operator name 
                       false, // operator  
                       BaseType.NullFlavor.NULLABLE,
                       true,
                       "__EEQ",
                       EclCall.class),
      new StdFuncDef(OuterChildJoinName,
                     false,
                     ValueType.ebool,
                     "__ERROR__",
                     EclCall.class, 
                     new BaseType[] {GenericSetType.eset, GenericSetType.eset}),
       new StdFuncDef(PlaceholderName,
                       false,
                       ValueType.bool,
                       "__ERROR__",
                       EclCall.class, 
                       new BaseType[] {GenericSetType.set}),
        new AggInfoFuncDef(AggInfoName),
        new ToRowFuncDef(ToRowName),
        new ToSetFuncDef(ToSetName),
        new CastFuncDef(DescendName,
                        GenericValueType.evalue,
                        false,
                        false,
                        true,
                        EclUnaryOp.class, 
                        EclUnaryOp.Op.negate,
                        false),
        new CastFuncDef(CastToSetName,
                        GenericSetType.set,
                        true,
                        false,
                        false),
        new CastFuncDef(CastToSetName,
                        GenericSetType.nset,
                        true,
                        false,
                        false),
        new CastFuncDef(CastToNullableName,
                        BaseType.any,
                        false,
                        true,
                        false),
        new CastFuncDef(CastToNonNullableName,
                        BaseType.any,
                        false,
                        false,
                        true),
       new StdFuncDef(UnwrapName,
                       false,
                       GenericSetType.set,
                       "__UNWRAP",
                       EclCall.class, 
                       new BaseType[] {GenericSetType.set}),
        new StdFuncDef(UnwrapValueName,
                       false,
                       BaseType.any,
                       "__UNWRAPVALUE",
                       EclCall.class, 
                       new BaseType[] {BaseType.any}),
        new StdFuncDef(IsNullName,
                       false,
                       ValueType.nbool,
                       "__NT",
                       EclCall.class, 
                       true,
                       new BaseType[] {MetadataContext.context}),
        new StdFuncDef(NotNullName,
                       false,
                       ValueType.bool,
                       "__NN",
                       EclCall.class, 
                       true,
                       new BaseType[] {MetadataContext.context}),
        new CastFuncDef(CastToFixedKey,
                        BaseType.any,
                        false,
                        false,
                        true,
                        CastToFixedKey,
                        true),
        new CastFuncDef(CastToVarKey,
                        BaseType.any,
                        false,
                        false,
                        true,
                        CastToVarKey,
                        true),
        new CastFuncDef(CastToHashKey,
                        BaseType.any,
                        false,
                        false,
                        true,
                        CastToHashKey,
                        true),
        new CastFuncDef(CastToKey,
                        BaseType.any,
                        false,
                        false,
                        true,
                        CastToKey,
                        true),
        new MergeFuncDef(MergeName,
                         EclBinaryOp.Op.plus,
                         EclBinaryOp.class),
        new GeneratorFuncDef(GeneratorName),
         new StdFuncDef( BindName,
                            false,     // operator  
                            ValueType.bool, // return type 
                            "__ERROR__",
                            EclCall.class, 
                            new BaseType[] {BaseType.any, BaseType.any}),
        new VarFuncDef(SetConstructorName,
                         ValueType.set(EclTyp.string),
                         "",
                         EclSet.class, 
                         new BaseType[] {ValueType.string}),
        new VarFuncDef(SetConstructorName,
                ValueType.set(EclTyp.integer),
                "",
                EclSet.class, 
                new BaseType[] {ValueType.integer}),

   };

   /**
    * Kept outside definitions, so neither find nor exists ever returns or counts it, and since no
    * table entry is named "<null>", find("<null>") returns null. It is one shared instance, giving
    * code a non-null FuncDef to hold where find would give null.
    */
   final static public FuncDef nulldef = new NullFuncDef("<null>", false);

   /**
    * Linear scan in table order using case-sensitive equals, returning the first match. For
    * example, find("+") yields the first "+" entry, the one typed ValueType.unk, never the string
    * or integer overloads, and find("abs") yields null because the entry is named "ABS".
    */
   static public FuncDef find(String name)
   {
      // When no name matches, every call walks the whole array, so lookup cost grows with table
      // size.
      for(FuncDef f : definitions)
         if (f.getName().equals(name))
            return f;
      // Null means no entry has this name. A null argument also ends here, since equals(null) is
      // false for every entry.
      return null;
   }
   
   /**
    * Unlike find, this also checks the op flag, so an entry with the right name but the other flag
    * does not count. It returns true at the first entry with both and says nothing about which one
    * that was.
    */
   static public boolean exists(String name, boolean op)   // Is there a funcdef with this name and operator flag?
    {
       // The cheap boolean test comes first, so names are compared only for entries whose op flag
       // matches.
       for(FuncDef f : definitions)
           if (f.op == op && f.getName().equals(name))
                  return true;
       // False when no entry has both the name and the flag, including a name registered only with
       // the opposite flag.
       return false;
    }
}
