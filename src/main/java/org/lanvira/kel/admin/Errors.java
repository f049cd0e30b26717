/*
 * Turns numeric compiler error codes and thrown exceptions into Error values and message text.
 * Each int constant is the key of a row in the messages table, and that row's format string is
 * filled by String.format. The values a caller passes must therefore match the row's placeholders
 * in count, order and type. exceptionToError sorts a Throwable by its type and sends I/O failures
 * through ioExceptionToError, which picks a file code from the exception's type and message.
 * Anything it cannot sort further becomes an internal or general error.
 */
package org.lanvira.kel.admin;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Central table of compiler error codes and their message formats. Codes are grouped by range:
 * 1000-1022 general and internal, 1200s command line, 1400s file I/O, 2000s parsing, 3000s symbol
 * table and type inference. A code without a row in messages is formatted as UNKNOWN_ERROR,
 * carrying the code number.
 */
public class Errors
{
	/**
	 * Fallback row for a code that has no row of its own. errorToMessage passes the unmatched code
	 * as the single %d value, so an unlisted code 4242 yields "unknown error (4242)".
	 */
	public static final int    UNKNOWN_ERROR                                 = 1000;
	/**
	 * exceptionToError uses this for any throwable it cannot sort more precisely. The placeholder
	 * is filled with the throwable's toString(), which gives its class name and, when present, its
	 * message.
	 */
	public static final int    GENERAL_ERROR                                 = 1001;
	/**
	 * Every format in the 1002-1022 block begins with "internal - ", so these messages read as
	 * internal compiler conditions.
	 */
	public static final int    INTERNAL_NO_TYPE                              = 1002;
	public static final int    INTERNAL_NO_LABEL                             = 1003;
	/**
	 * Value 1022 is declared between 1003 and 1004. Lookups match on the value and never on
	 * declaration position, so the order here has no effect. A new internal code needs a value not
	 * already taken, such as 1023.
	 */
	public static final int    INTERNAL_OP_PARAM_COUNT                       = 1022;
	public static final int    INTERNAL_NO_REF                               = 1004;
	public static final int    INTERNAL_FIELD_REQ                            = 1005;
	public static final int    INTERNAL_NO_VAR                               = 1006;
	public static final int    INTERNAL_BAD_TRANSFORM                        = 1007;
	public static final int    INTERNAL_GOAL_FAILED                          = 1008;
	public static final int    INTERNAL_NO_ALPHA                             = 1009;
	public static final int    INTERNAL_DROPPED_TARGET                       = 1010;
	public static final int    INTERNAL_BAD_GROUP                            = 1011;
	public static final int    INTERNAL_BAD_CHILD_JOIN                       = 1012;
	public static final int    INTERNAL_MULTI_VAR_AGG                        = 1013;
	public static final int    INTERNAL_NO_PLAN_GROUPS                       = 1014;
	public static final int    INTERNAL_NO_PLAN_COND                         = 1015;
	public static final int    INTERNAL_NO_PLAN_MULTVAR                      = 1016;
	/**
	 * exceptionToError sets this for every NullPointerException. Its format has no placeholder, so
	 * the exception's own message is not shown.
	 */
	public static final int    NULL_POINTER                                  = 1017;
	/**
	 * exceptionToError passes the AssertionError message as the only value. An assertion without a
	 * message formats as "internal - null", because %s prints a null value as that text.
	 */
	public static final int    ASSERTION_FAILURE                             = 1018;
	public static final int    INTERNAL_SYMBOL_EXISTS                        = 1019;
	public static final int    INTERNAL_BAD_REPLACE                          = 1020;
	public static final int    INTERNAL_OOJ_RECUR                            = 1021;
	
	/**
	 * The 1200s cover the command line. TOO_MANY_ARGS and NO_ARGS have formats without
	 * placeholders and take no values.
	 */
	public static final int    TOO_MANY_ARGS                                 = 1200;
	public static final int    NO_ARGS                                       = 1201;
	public static final int    OPTION_ERROR                                  = 1202;    // %s
	
	/**
	 * ioExceptionToError chooses among FILE_NOT_FOUND, ACCESS_DENIED, IO_ERROR and
	 * FILE_ACCESS_ERROR. It always passes the file name as the first value.
	 */
	public static final int    FILE_NOT_FOUND                                = 1400;
	public static final int    ACCESS_DENIED                                 = 1401;
	/**
	 * The format uses explicit indices. Values are passed as file name, then exception message,
	 * but printed in the reverse order: ("a.kel", "disk full") gives "general IO error (disk full)
	 * 'a.kel'".
	 */
	public static final int    IO_ERROR                                      = 1402;
	public static final int    FILE_ACCESS_ERROR                             = 1403;
	public static final int    IMPORT_NOT_FOUND                              = 1404;
	/**
	 * The single value is the limit, inserted with %s, so it may be passed as a number or as text.
	 */
	public static final int    EXCEEDED_LINE_LIMIT                           = 1405;
	
	/**
	 * The 2000-2002 formats each take the unexpected input or position as the first value and the
	 * expected token as the second.
	 */
	public static final int    UNWANTED_TOKEN                                = 2000;
	public static final int    MISSING_TOKEN                                 = 2001;
	public static final int    MISMATCHED_TOKEN                              = 2002;
	/**
	 * Its one value is placed at the very end of the message, after "at".
	 */
	public static final int    NO_PARSE_ALTERNATIVE                          = 2003;    // %s
	/**
	 * The format wraps the first value in angle brackets as the rule name and puts the second in
	 * parentheses.
	 */
	public static final int    FAILED_PARSE_PREDICATE                        = 2007;    // %s
	                                                                                   //(%s)
	public static final int    GENERAL_PARSE_ERROR                           = 2008;                                                                    // %s
	/**
	 * The value goes in through %s, so the literal's source text can be passed as is.
	 * REAL_NOT_IN_RANGE below is formatted the same way.
	 */
	public static final int    INT_NOT_IN_RANGE                              = 2009;                                                                    // %s
	public static final int    REAL_NOT_IN_RANGE                             = 2010;                                                                    // %s
	/**
	 * The format has no placeholder, so the message does not name the constant at fault.
	 */
	public static final int    CONSTANT_MUST_BE_UPPER                        = 2011;
	
	/**
	 * The 3000s hold symbol-table and type-inference codes. Their numbering skips some values, so
	 * a new code must be checked against both the constants and the messages table to avoid
	 * reusing one.
	 */
	public static final int    ENTITY_REQUIRED                               = 3000;    // %s
	public static final int    NESTED_ENTITY_DECL                            = 3001;
	public static final int    UNKNOWN_AUTOMATCH                             = 3002;    // %s
	public static final int    MULTIPLE_MAPPINGS                             = 3003;    // %s
	public static final int    MULTIPLE_MODELS                               = 3004;
	public static final int    INVALID_BACKREFERENCE                         = 3005;    // %s
	public static final int    INCOMPATIBLE_FIELD_TYPES                      = 3006;    // %s
	/**
	 * The format still has one %s for the field name, so callers must pass a value here too.
	 */
	public static final int    UNKNOWN_FIELD                                 = 3007;
	public static final int    FIELD_MISSING_FROM_MODEL                      = 3008;    // %s
	public static final int    FIELD_DUPED_IN_MODEL                          = 3009;    // %s
	public static final int    SUBMODEL_FIELD_CONFLICT                       = 3010;    // %s
	public static final int    SUBMODEL_DUPED                                = 3011;    // %s
	public static final int    UNKNOWN_IDENTIFIER                            = 3012;    // %s
	public static final int    EXTRA_PARAMETER                               = 3015;    // %s
	/**
	 * %d requires an integral argument such as an Integer; a String count makes String.format
	 * throw IllegalFormatConversionException. The count comes first, then the function name.
	 */
	public static final int    NOT_ENOUGH_PARAMETERS                         = 3016;    // %d
	                                                                                   //%s
	public static final int    UNKNOWN_FUNCTION                              = 3018;    // %s
	public static final int    SETTYPE_REQUIRED                              = 3019;
	public static final int    INFERRED_TYPE_NOT_VALUE                       = 3020;    // %s
	                                                                                   //%s
	public static final int    TYPE_MISMATCH                                 = 3021;    // %s
	                                                                                   //%s
	public static final int    MULTIPLE_IMP_SUBQUERIES                       = 3022;    // %s
	                                                                                   //%s
	public static final int    ENTITY_OR_TYPE_REQ                            = 3023;    // %s
	public static final int    VALUE_TYPE_REQ                                = 3024;    // %s
	public static final int    ASSOC_TWO_REFS_REQ                            = 3025;
	public static final int    FIELD_REQ                                     = 3026;    // %s
	public static final int    MISSING_MAPPING                               = 3027;
	public static final int    SINGLE_COLUMN_SET_REQ                         = 3028;
	public static final int    QUERY_REQ_COMPLEX_JOIN                        = 3029;
	public static final int    BAD_CHILD_JOIN                                = 3030;    // %s
	public static final int    NO_USES                                       = 3031;    // %s
	public static final int    SOURCE_MAPPING_DUPED                          = 3032;    // %s
	                                                                                   //%s
	                                                                                   //%s
	public static final int    BAD_AUTOMATCH_USE                             = 3033;    // %s
	/**
	 * The format repeats %1$s, so a single property name fills every spot. With "avg",
	 * AGG_PROP_NEEDS_VALUE ends "e.g. avg(target_value)", and the three codes after this one are
	 * formatted the same way.
	 */
	public static final int    AGG_PROP_NEEDS_FIELD                          = 3034;    // %s
	public static final int    AGG_PROP_NEEDS_VALUE                          = 3035;    // %s
	public static final int    AGG_PROP_NO_FIELD                             = 3036;    // %s
	public static final int    AGG_PROP_NO_VALUE                             = 3037;    // %s
	/**
	 * The format has no placeholder, so no value is needed.
	 */
	public static final int    AGG_NO_SELF_SCOPE                             = 3038;
	public static final int    AGG_SELF_SCOPE_NO_UID                         = 3039;    // %s
	public static final int    INVALID_USE_OF_GROUP                          = 3040;
	public static final int    SHELL_WITHOUT_UID                             = 3041;    // %s
	public static final int    FIELD_ALREADY_DECLARED                        = 3042;    // %s
	public static final int    PROP_ALREADY_DECLARED                         = 3043;    // %s
	public static final int    INVALID_ANON_PROJECT                          = 3044;
	public static final int    LOGIC_PROPS_DISALLOWED                        = 3045;    // %s
	public static final int    NULLABLE_NOT_ALLOWED                          = 3046;
	public static final int    MULTIVAR_GROUP_IN_FILTER                      = 3047;
	public static final int    SHELL_PROJ_REQ                                = 3048;
	public static final int    SHELL_PROJ_WITHOUT_UID                        = 3049;
	public static final int    CIRCULAR_REF                                  = 3050;    // %s
	public static final int    GROUP_WITHOUT_FIELDS                          = 3051;
	public static final int    UNRELATED_ENTITY_AGG                          = 3052;
	public static final int    MULTIVALUE_PROP_AGG                           = 3053;    // %s
	public static final int    NO_OUTER_RANGE                                = 3054;
	/**
	 * The format expects one value naming what is not implemented.
	 */
	public static final int    NOT_IMPLEMENTED                               = 3055;
	public static final int    PROP_NOT_SINGLE                               = 3056;
	public static final int    SINGLE_VAL_PROP_NO_UID                        = 3057;
	public static final int    ENTITY_ALREADY_DECLARED                       = 3058;    // %s
	/**
	 * The format "the %s %s" places the two values side by side in order, the first directly
	 * before the second.
	 */
	public static final int    RESULT_ALREADY_DECLARED                       = 3059;    // %s
	                                                                                   //%s
	public static final int    NO_FIELDS_FOR_WILDCARD                        = 3061;
	public static final int    UID_IN_SUBMODEL                               = 3062;
	public static final int    NO_FIELDS_IN_MAIN_MODEL                       = 3063;
	public static final int    STAR_PROPS_DISABLED                           = 3064;
	public static final int    ENTITY_NULL_OVER                              = 3065;
	/**
	 * Takes two values: the name the field list is given for, then the name holding the UID
	 * definition it is compared against.
	 */
	public static final int    UID_SIZE_MISMATCH                             = 3066;    // %s
	                                                                                   //%s
	public static final int    UID_SHOULD_BE_CONSTRUCTED                     = 3067;    // %s
	                                                                                   //%s
	public static final int    UID_NOT_CONSTRUCTED                           = 3068;    // %s
	                                                                                   //%s
	public static final int    UID_USE_MESSING_ABOUT                         = 3069;    // %s
	public static final int    ENTITY_SELF_REFERENCE                         = 3070;    // %s
	public static final int    FILTER_EXPRESSION_FALSE                       = 3071;
	public static final int    INCOMPATIBLE_MVREF_USAGE                      = 3072;    // %s
	public static final int    MV_FIELD_REQ                                  = 3073;
	/**
	 * The first value fills %d and must be integral; the two %s values follow it in order.
	 */
	public static final int    NOT_ENOUGH_INITS                              = 3074;    // %d
	                                                                                   //%s
	                                                                                   //%s
	public static final int    EXTRA_INITS                                   = 3075;    // %s
	                                                                                   //%s
	public static final int    NO_USE_NULL                                   = 3076;
	public static final int    NO_SUBMODEL_FOUND                             = 3077;
	public static final int    MULTI_SUBMODELS_FOUND                         = 3078;
	public static final int    TEMPLATE_NOT_BOUND                            = 3079;    // %s
	public static final int    BAD_SIG                                       = 3080;    // %s
	public static final int    EXP_IS_NOT_CONSTANT                           = 3081;

	/**
	 * Each row pairs an autoboxed Integer code with a format string. errorToMessage scans from the
	 * top and uses the first row whose code matches, so a repeated code would be shadowed by its
	 * earlier row.
	 */
	static Object[][]          messages                                      = {
	// General errors (1xxx)
	{ UNKNOWN_ERROR, "unknown error (%d)" },
	{ GENERAL_ERROR, "general error (%s)" },
	{ INTERNAL_NO_TYPE, "internal - expression class %s did not produce a result type" },
	{ INTERNAL_NO_LABEL, "internal - label requested for an expression without a label" },
	{ INTERNAL_OP_PARAM_COUNT, "internal - incorrect parameter count for operator %s" },
	{ INTERNAL_NO_REF, "internal - reference node expected" },
	{ INTERNAL_FIELD_REQ, "internal - %s is not a field reference" },
	{ INTERNAL_NO_VAR, "internal - no tuple variable found for %s" },
	{ INTERNAL_BAD_TRANSFORM, "internal - transform did not return the expected type %s" },
	{ INTERNAL_GOAL_FAILED, "internal - rewrite goal failed for rewrite engine %s" },
	{ INTERNAL_NO_ALPHA, "internal - expected alpha node but found %s node" },
	{ INTERNAL_DROPPED_TARGET, "internal - target was dropped when processing projection" },
	{ INTERNAL_BAD_GROUP, "internal - GROUP is not IN a projection or filter" },
	{ INTERNAL_BAD_CHILD_JOIN, "internal - records %s and %s do not have a parent/child relationship" },
	{ INTERNAL_MULTI_VAR_AGG, "internal - aggregate range has multiple open variables" },
	{ INTERNAL_NO_PLAN_GROUPS, "internal - unable to find query plan (cross-join groups)" },
	{ INTERNAL_NO_PLAN_COND, "internal - unable to find query plan (unresolved condition)" },
	{ INTERNAL_NO_PLAN_MULTVAR, "internal - unable to find query plan (multi-variable projection)" },
	{ NULL_POINTER, "internal - invalid internal compiler state" },
	{ ASSERTION_FAILURE, "internal - %s" },
	{ INTERNAL_SYMBOL_EXISTS, "internal - %s was already defined" },
	{ INTERNAL_BAD_REPLACE, "internal - attempt to replace multiple variables with a non-clonable expression" },
	{ INTERNAL_OOJ_RECUR, "internal - optimize outer joins operation did not terminate" },

	// Command line errors
	{ TOO_MANY_ARGS, "more than one input file was provided" },
	{ NO_ARGS, "no input file provided" },
	{ OPTION_ERROR, "command line error: %s " },

	// File I/O errors
	{ FILE_NOT_FOUND, "file not found '%s'" },
	{ ACCESS_DENIED, "access denied '%s'" },
	{ IO_ERROR, "general IO error (%2$s) '%1$s'" },
	{ FILE_ACCESS_ERROR, "unable to access file - %s" },
	{ IMPORT_NOT_FOUND, "import file '%s' not found" },
	{ EXCEEDED_LINE_LIMIT, "exceeded the line limit for KEL Lite (%s lines)" },

	// Grammer/parsing errors
	{ UNWANTED_TOKEN, "unexpected extra input %s, expected %s" },
	{ MISSING_TOKEN, "expected %2$s at %1$s" },
	{ MISMATCHED_TOKEN, "unexpected input %s, expected %s" },
	{ NO_PARSE_ALTERNATIVE, "current input doesn't match any of the available syntax paths at %s" },
	{ FAILED_PARSE_PREDICATE, "parse rule <%s> failed (%s)" },
	{ GENERAL_PARSE_ERROR, "general parsing error (%s)" },
	{ INT_NOT_IN_RANGE, "%s is out of the valid integer range" },
	{ REAL_NOT_IN_RANGE, "%s is out of the valid floating point range" },
	{ CONSTANT_MUST_BE_UPPER, "Entity constant names must be all upper-case" },

	// Symbol table/type inference errors
	{ ENTITY_REQUIRED, "symbol %s must represent an entity" },
	{ NESTED_ENTITY_DECL, "nested entity declarations not supported" },
	{ UNKNOWN_AUTOMATCH, "auto-matching parameter %s is not declared in any entity currently in scope" },
	{ MULTIPLE_MAPPINGS, "mapping for type %s has already been declared" },
	{ MULTIPLE_MODELS, "entity model has already been declared" },
	{ INVALID_BACKREFERENCE, "back-reference %s does not reference a valid sub-query" },
	{ INCOMPATIBLE_FIELD_TYPES, "identifier is redeclared with incompatible type %s" },
	{ UNKNOWN_FIELD, "field %s is not declared in any mapping" },
	{ FIELD_MISSING_FROM_MODEL, "field %s is not included in the entity model" },
	{ FIELD_DUPED_IN_MODEL, "field %s is duplicated in the entity model" },
	{ SUBMODEL_FIELD_CONFLICT, "field %s has already been declared and cannot be used as a sub-model name" },
	{ SUBMODEL_DUPED, "sub-model %s has already been declared" },
	{ UNKNOWN_IDENTIFIER, "unable to find a definition for %s" },
	{ EXTRA_PARAMETER, "unexpected extra parameter for function %s" },
	{ NOT_ENOUGH_PARAMETERS, "expected %d parameters for function %s" },
	{ UNKNOWN_FUNCTION, "unknown function %s" },
	{ SETTYPE_REQUIRED, "expression must resolve to set type (entity, entity sub-model or project)" },
	{ INFERRED_TYPE_NOT_VALUE, "type (%s) inferred for identifier %s is not a value type" },
	{ TYPE_MISMATCH, "type mismatch - expected %s, was %s" },
	{ MULTIPLE_IMP_SUBQUERIES, "expression has incompatible implied sub-queries for both %s and %s" },
	{ ENTITY_OR_TYPE_REQ, "symbol %s must represent an entity or value type" },
	{ VALUE_TYPE_REQ, "symbol %s must represent a value type" },
	{ ASSOC_TWO_REFS_REQ, "associations must include references to at least two entities" },
	{ FIELD_REQ, "field reference required - unable to resolve %s" },
	{ MISSING_MAPPING, "entity has no mappings defined" },
	{ SINGLE_COLUMN_SET_REQ, "single column set required" },
	{ QUERY_REQ_COMPLEX_JOIN, "query requires a cross-join or other unsupported query operation" },
	{ BAD_CHILD_JOIN, "query requires flattening sub-model %s which is not supported" },
	{ NO_USES, "no USE statement provides data for the entity %s" },
	{ SOURCE_MAPPING_DUPED, "fields %s and %s are mapped from the same source field %s" },
	{ BAD_AUTOMATCH_USE, "_%1$s means '_%1$s = %1$s' which is a Boolean result and cannot be used in this context" },
	{ AGG_PROP_NEEDS_FIELD, "the aggregate property '%1$s' requires a field context provided using the 'field$scope:%1$s' syntax" },
	{ AGG_PROP_NEEDS_VALUE, "the aggregate property '%1$s' requires a target value provided as a parameter of the property, e.g. %1$s(target_value)" },
	{ AGG_PROP_NO_FIELD, "the aggregate property '%1$s' does not need a field context" },
	{ AGG_PROP_NO_VALUE, "the aggregate property '%1$s' does not support a target value" },
	{ AGG_NO_SELF_SCOPE, "self scope requires an field linked to the rule or and outer scope" },
	{ AGG_SELF_SCOPE_NO_UID, "self scope is only allowed for entities with a UID field, %s has no UID field" },
	{ INVALID_USE_OF_GROUP, "GROUP keyword must either be qualified by a projection or used directly in a projection" },
	{ SHELL_WITHOUT_UID, "shells cannot be generated for an entity (%s) that does not have a UID field" },
	{ FIELD_ALREADY_DECLARED, "property %s has already been declared as a field of the entity and cannot be redeclared" },
	{ PROP_ALREADY_DECLARED, "property %s has already been declared in another logic statement and cannot be redeclared" },
	{ INVALID_ANON_PROJECT, "projections without a scope must contain fields or calculations involving a single sub-model or nested query" },
	{ LOGIC_PROPS_DISALLOWED, "the logic (calculated) property (%s) cannot be accessed as a field of another logic property" },
	{ NULLABLE_NOT_ALLOWED, "expected non-nullable value but found a nullable value instead" },
	{ MULTIVAR_GROUP_IN_FILTER, "grouped aggregates involving group-by fields with multiple entitys/associations are not currently support in filters" },
	{ SHELL_PROJ_REQ, "shell must be defined using a projection expression or a simple entity name" },
	{ SHELL_PROJ_WITHOUT_UID, "shell definitions must include the UID field" },
	{ CIRCULAR_REF, "the definition of %s creates a direct or indirect circular reference" },
	{ GROUP_WITHOUT_FIELDS, "GROUP must be used in a projection which has at least one non-aggregate property" },
	{ UNRELATED_ENTITY_AGG, "aggregate expression uses properties from two or more unrelated entities" },
	{ MULTIVALUE_PROP_AGG, "aggregate expression uses a multi-valued entity property (%s) in combination with a property from an associated entity" },
	{ NO_OUTER_RANGE, "there is no outer scope available for aggregate property" },
	{ NOT_IMPLEMENTED, "%s not implemented yet" },
	{ PROP_NOT_SINGLE, "logic property definition does not produce a single value per entity" },
	{ SINGLE_VAL_PROP_NO_UID, "attempt to define a single-valued logic property on an entity without a UID" },
	{ ENTITY_ALREADY_DECLARED, "%s has already been declared as an entity or association and cannot be redeclared" },
	{ RESULT_ALREADY_DECLARED, "the %s %s has already been defined and cannot be redeclared" },
	{ NO_FIELDS_FOR_WILDCARD, "invalid wildcard entity model - all declared fields have already been assigned to a model" },
	{ UID_IN_SUBMODEL, "UID fields not allowed in sub-model declarations" },
	{ NO_FIELDS_IN_MAIN_MODEL, "invalid entity model - the main model must contain at least one field outside of sub-models" },
	{ STAR_PROPS_DISABLED, "'.*' logic properties are temporarily disabled" },
	{ ENTITY_NULL_OVER, "ENTITY reference NULL value must remain zero" },
	{ UID_SIZE_MISMATCH, "UID field list for '%s' must correspond to the UID definition in '%s'" },
	{ UID_SHOULD_BE_CONSTRUCTED, "UID for property '%s' must be constructed using %s=UID(list)" },
	{ UID_NOT_CONSTRUCTED, "UID for property '%s' should not be constructed - it is not in '%s'" },
	{ UID_USE_MESSING_ABOUT, "please don't fool with the constructed '%s' UID in the USE statement" },
	{ ENTITY_SELF_REFERENCE, "%s must not contain a reference to itself" },
	{ FILTER_EXPRESSION_FALSE, "filter expression always evaluates to FALSE" },
	{ INCOMPATIBLE_MVREF_USAGE, "property reference is not valid in this context because '%s' has already been used in this context (multi-valued reference property ambiguity)"},
	{ MV_FIELD_REQ, "multi-valued property required" },
	{ NOT_ENOUGH_INITS, "expected only %d initializers for %s %s" },
	{ EXTRA_INITS, "unexpected extra initializer for %s %s" },
	{ NO_USE_NULL, "USE may not override NULL for fields of a constructed UID" },
	{ NO_SUBMODEL_FOUND, "EXISTS(bool) requires that the expression use fields from exactly one multi-valued property - no multi-valued properties were found" },
	{ MULTI_SUBMODELS_FOUND, "EXISTS(bool) requires that the expression use fields from exactly one multi-valued property - more than one multi-value properties were found" },
	{ TEMPLATE_NOT_BOUND, "template variable %s must be bound to a property or expression before use" },
	{ BAD_SIG, "signature does not match expected type %s" },
	{ EXP_IS_NOT_CONSTANT, "Expression does not evaluate to a constant value" },
	};

	/**
	 * Finds the format by a linear scan of messages, then fills it with the caller's values
	 * through String.format. Values beyond the placeholders are ignored; too few make
	 * String.format throw MissingFormatArgumentException.
	 */
	public static String errorToMessage(int error, Object... values)
	{
		// The cast to Integer holds because every code in the table was an int constant boxed when
		// the array was built.
		for (Object[] message : messages)
			if (((Integer) message[0]).intValue() == error)
				return String.format((String) message[1], values);
		// The recursion ends after one level, because UNKNOWN_ERROR has its own row.
		return errorToMessage(UNKNOWN_ERROR, error);
	}
	
	/**
	 * Tests the throwable's type in a fixed order, and the first matching branch decides the code.
	 */
	public static Error exceptionToError(Throwable e)
	{
		// KELIOException is tested before plain IOException so that its stored file name is used;
		// its cause is cast to IOException. NullPointerException is caught before the
		// RuntimeException test, so it always becomes NULL_POINTER. A RuntimeException with a null
		// message but a non-null cause is treated as a wrapper, and its cause is sorted
		// recursively, through as many layers as there are. Every other throwable becomes
		// GENERAL_ERROR.
		if (e instanceof KELIOException)
			return ioExceptionToError((IOException)e.getCause(), ((KELIOException)e).getFileName());
		else if (e instanceof IOException)
			return ioExceptionToError((IOException)e, "<unknown>");
		else if (e instanceof NullPointerException)
			return new Error(NULL_POINTER, null);
		else if (e instanceof AssertionError)
			return new Error(ASSERTION_FAILURE, null, e.getMessage());
		else if (e instanceof RuntimeException && e.getMessage() == null && e.getCause() != null)
			return exceptionToError(e.getCause());
		else	
			return new Error(GENERAL_ERROR, null, e.toString());
	}
	
	/**
	 * Picks a file I/O code from the exception's type and message, always with fileName as the
	 * first value.
	 */
	private static Error ioExceptionToError(IOException e, String fileName)
	{
		// A FileNotFoundException is refined by its message text. Every other IOException becomes
		// IO_ERROR, carrying fileName and the exception message.
		if (e instanceof FileNotFoundException)
		{
			// The lower-cased message is searched for two fixed phrases, and only an exact phrase
			// match selects ACCESS_DENIED or FILE_NOT_FOUND. Any other wording falls through to
			// FILE_ACCESS_ERROR with the raw message.
			if (e.getMessage().toLowerCase().contains("access is denied"))
				return new Error(ACCESS_DENIED, null, fileName);
			else if (e.getMessage().toLowerCase().contains("no such file or directory"))
				return new Error(FILE_NOT_FOUND, null, fileName);
			else
				return new Error(FILE_ACCESS_ERROR, null, fileName, e.getMessage());
		}
		else
			return new Error(IO_ERROR, null, fileName, e.getMessage());
	}
}
