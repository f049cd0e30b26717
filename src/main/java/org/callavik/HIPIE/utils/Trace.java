package org.callavik.HIPIE.utils;

import java.io.PrintStream;

/**
 * 
 * Basic trace utility
 *
 */
public class Trace {
	
	/**
	 * Trace level indicators
	 *
	 */
	public static enum TraceLevel {
		/**
		 * Value for ERROR
		 */
		ERROR(1),
		/**
		 * Value for WARNING
		 */
		WARNING(3),
		/**
		 * Value for INFO
		 */
		INFO(5),
		/**
		 * Value for DEBUG
		 */
		DEBUG(8),
		/**
		 * Value for TRACE
		 */
		TRACE(10), 
		
		/**
		 * Value for DEV
		 */
		DEV(20); 
		
		/**
		 * Lower values are more severe. A message prints only when its value is at or below the
		 * current level.
		 */
		private int value; 

		private TraceLevel(int value){ 
			this.value = value; 
		} 
	}
	
	public static PrintStream infoout = System.out;
	public static PrintStream warnout = System.out;
	public static PrintStream errorout = System.err;
	
	/**
	 * A null level falls back to ERROR, so only errors print.
	 */
	public static void setLevel(TraceLevel t) {
		if (t == null)
			level = TraceLevel.ERROR.value;
		else 
			level = t.value;
	}
	
	/**
	 * Default trace level is: TRACE 
	 */
	public static int level = TraceLevel.TRACE.value;

	/**
	 * General trace method
	 * 
	 * @param s - string to print
	 * @param l - level to print on
	 */
	public static void T(String s, int l){
	    // At the default level TRACE (10), DEBUG (8) prints but DEV (20) does not.
	    if (l>level) 
	    	return;
	    // Exactly 1 goes to errorout and exactly 3 to warnout. Values above 3 go to infoout, and 2
	    // or anything below 1 print nothing.
	    if(l == TraceLevel.ERROR.value){
	    	errorout.println(s);
	    }
	    else if(l == TraceLevel.WARNING.value){
	    	warnout.println(s);
	    }
	    else if(l > TraceLevel.WARNING.value){
	    	infoout.println(s);
	    }	    
	} 	
	
	/**
	 * General trace method
	 * 
	 * @param s - string to print
	 * @param l - level to print on
	 */
	public static void T(String s, TraceLevel l){
		// A null level is ignored and nothing prints.
		if(l != null){
			T(s, l.value);
		}
	}

	/**
	 * Tracing at level TraceLevel.TRACE
	 * 
	 * @param s - string to print
	 */
	public static void T10(String s){
		T(s, TraceLevel.TRACE);
	}
	
	/**
	 * Tracing at level TraceLevel.INFO
	 * 
	 * @param s - string to print
	 */
	public static void T5(String s){
        T(s, TraceLevel.INFO);
	}
	
	/**
	 * Tracing at level TraceLevel.ERROR
	 * 
	 * @param s - string to print
	 */
	public static void T1(String s){
        T(s, TraceLevel.ERROR);
	}
	
	public static void Error(String s){
		T(s, TraceLevel.ERROR);
	}
	
	public static void Warning(String s){
		T(s, TraceLevel.WARNING);
	}

	/**
	 * convenience tracing method
	
	 * @param s is displayed with T(s, TraceLevel.INFO)
	 */
	public static void Info(String s){
        T(s, TraceLevel.INFO);
	}
	
	/**
	 * convenience tracing method for debugging
	
	 * @param s is displayed with T(s, TraceLevel.DEBUG)
	 */
	public static void Debug(String s){
        T(s, TraceLevel.DEBUG);
	}
	
	/**
	 * convenience tracing method for debugging
	
	 * @param s is displayed with T(s, TraceLevel.TRACE)
	 */
	public static void Trace(String s){
        T(s, TraceLevel.TRACE);
	}
	
	public static void Dev(String s) {
		T(s, TraceLevel.DEV);
	}
}
