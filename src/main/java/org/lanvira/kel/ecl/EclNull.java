/*
 * Names the helper functions for nullable values and offers factories that wrap expressions in
 * EclCall nodes with those names. Every factory goes through createCall.
 */
package org.lanvira.kel.ecl;

public class EclNull {
	public static final String AND = "__AND";
	public static final String OR = "__OR";
	public static final String NOT = "__NOT";
	public static final String NNEQ = "__NNEQ";
	public static final String EXACT_EQ_TEST = "__EEQP";
	public static final String EXACT_EQ = "__EEQ";
	/**
	 * IS_NULL differs from NULL_TEST. nullTest emits NULL_TEST, while IS_NULL is only recognised
	 * by isSpecialFunc.
	 */
	public static final String IS_NULL = "__NT";
	public static final String NOT_NULL = "__NN";
	public static final String CAST = "__CAST";
	public static final String TRUNCATE = "__T";
	public static final String OPERATOR_1 = "__OP1";
	public static final String OPERATOR_2 = "__OP2";
	public static final String FUNCTION_1 = "__FN1";
	public static final String FUNCTION_2 = "__FN2";
	public static final String FUNCTION_3 = "__FN3";
	public static final String FUNCTION_4 = "__FN4";
	public static final String NULL_TEST = "__NL";
	public static final String CREATE_NULL = "__CN";
	public static final String BUILD_NULL = "__BN";
	public static final String NULL_VALUE = "__N";
	public static final String PROJECT = "__PROJECT";
	public static final String FILTER = "__FILTER";
	public static final String CHILDJOIN_FILTER = "__CHILDJOINFILTER";
	public static final String UNWRAP = "__UNWRAP";
	public static final String UNWRAPVALUE = "__UNWRAPVALUE";
	public static final String CLEARFLAGS = "__CLEARFLAGS";
	
	
	public static EclExp createNull(EclExp e){
		return createCall(CREATE_NULL, e);
	}
	
	public static EclExp nullValue(EclTyp t){
		// The call receives the type in its non-nullable form, wrapped as an expression.
		return createCall(NULL_VALUE, new EclExp(t.asNullable(false)));
	}
	
	public static EclExp unwrap(EclExp e){
		return createCall(UNWRAP, e);
	}
	
	/**
	 * This uses the same CREATE_NULL name as createNull, so both methods build identical calls.
	 */
	public static EclExp castToNullable(EclExp e){
		return createCall(CREATE_NULL, e);
	}
	
	public static EclExp truncate(EclExp e){
		return createCall(TRUNCATE, e);
	}
	
	public static EclExp nonNullEq(EclExp l, EclExp r){
		return createCall(NNEQ, l, r);
	}

	public static EclExp exactEqualTest(EclExp l, EclExp r){
		return createCall(EXACT_EQ_TEST, l, r);
	}

	public static EclExp createProject(EclExp base, EclExp transform){
		return createCall(PROJECT, base, transform);
	}

	public static EclExp createFilter(EclExp base, EclExp cond){
		return createCall(FILTER, base, cond);
	}
	
	public static EclExp createTruncatingFilter(EclExp base, EclExp cond){
		// Same argument shape as createFilter, but the call is named CHILDJOIN_FILTER instead of
		// FILTER.
		return createCall(CHILDJOIN_FILTER, base, cond);
	}

	public static EclExp buildNull(EclExp value, EclExp nullStatus){
		return createCall(BUILD_NULL, value, nullStatus);
	}

	public static EclExp nullTest(EclExp value){
		return createCall(NULL_TEST, value);
	}

	public static EclExp notNullTest(EclExp value){
		return createCall(NOT_NULL, value);
	}

	public static EclExp clearflags(EclExp value){
		return createCall(CLEARFLAGS, value);
	}
	
	public static boolean isSpecialFunc(String name){
		// These three names are matched here. Callers can use the check to treat calls to them
		// differently from ordinary functions.
		if(name.equals(IS_NULL) || name.equals(NOT_NULL) || name.equals(UNWRAPVALUE)){
			return true;
		}else{
			return false;
		}
	}
	
	public static String getFunctionName(int paramCount){
		// The assert only runs when assertions are enabled. Without them, any count other than 1,
		// 2 or 3, including 0 or a negative value, returns FUNCTION_4.
		assert paramCount <= 3 : "Attempt to get nullable function wrapper for more than 3 parameters";
		if(paramCount == 1){
			return FUNCTION_1;
		}else if(paramCount == 2){
			return FUNCTION_2;
		}else if(paramCount == 3){
			return FUNCTION_3;
		}else{
			return FUNCTION_4;
		}
	}
	
	
	
	/**
	 * Every factory above builds its node here, as an EclCall with the given name and argument
	 * list.
	 */
	private static EclExp createCall(String name, EclExp ... params) {
		return new EclCall(name,params);
	}
	
}
