/*
 * Collects every error reported during a compile in one shared static instance. The report methods
 * record the error, print it to stderr and mark the compile as failed. The reportFatal methods do
 * the same, then throw AbortException so callers unwind at once. checkErrors tells whether
 * anything was reported. reset swaps in a fresh instance, so code must read ErrorManager.errors
 * anew after a reset.
 */
package org.lanvira.kel.admin;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.Token;
import org.apache.commons.lang3.StringUtils;

/**
 * Maintains a list and display of errors that occur
 * and provides mechanisms to raise fatal errors and
 * terminate the compilation process
 *
 */
public class ErrorManager {

	/**
	 * Set by every report, including duplicates, so checkErrors stays true once anything is
	 * reported.
	 */
	boolean hadError = false;
	boolean codesOnly = false;
	ArrayList<Error> reportedErrors = new ArrayList<Error>();
	/**
	 * Holds the formatted text for each entry, kept at the same index as reportedErrors.
	 */
	ArrayList<String> reportedErrorsText = new ArrayList<String>();
	
	//Single shared place where errors are collected
	public static ErrorManager errors = new ErrorManager();
	
	public static void reset() {
		// Replaces the instance instead of clearing it, so a reference kept to the old instance
		// still sees the old errors.
		errors = new ErrorManager();
	}

	public void report(Error e) {
		show(e, false);
	}
	
	public void report(int errorNumber, SourceLocation location, Object... values) {
		show(new Error(errorNumber, location, values), false);
	}
	
	public void report(int errorNumber, Token token, Object... values) {
		show(new Error(errorNumber, new SourceLocation(token), values), false);
	}
	
	public void report(int errorNumber) {
		show(new Error(errorNumber, null), false);
	}
	
	public void reportFatal(Error e) throws AbortException {
		show(e, true);
		throw new AbortException();
	}
	
	public void reportFatal(int errorNumber, SourceLocation location, Object... values) throws AbortException {
		show(new Error(errorNumber, location, values), true);
		throw new AbortException();
	}
	
	public void reportFatal(int errorNumber, Token token, Object... values) throws AbortException {
		show(new Error(errorNumber, new SourceLocation(token), values), true);
		throw new AbortException();
	}
	
	public boolean checkErrors() {
		return hadError;
	}
	
	public List<String> getFormattedErrors() {
		return new ArrayList<String>(reportedErrorsText);
	}
	
	public String getErrorText() {
		return StringUtils.join(reportedErrorsText, "\n");
	}
	
	public Error[] getErrors() {
		return reportedErrors.toArray(new Error[reportedErrors.size()]);
	}
	
	public void setCodesOnly(boolean on) {
		codesOnly = on;
	}
	
	private void show(Error e, boolean fatal) {
		
		// Formatting uses the codesOnly and SALT_ERROR_FORMAT settings in force when the error is
		// reported.
		String formattedError = formatError(e);
		
		// A repeat of an identical error is neither stored nor printed again, but the compile is
		// still marked as failed below.
		if (!errorExists(e)) {
			reportedErrors.add(e);
			reportedErrorsText.add(formattedError);
			// In import-calculation or submit mode only fatal errors reach stderr; the others are
			// still recorded.
			if (fatal || (!CompilerProperties.props.CALCULATE_IMPORTS && !CompilerProperties.props.SUBMIT)) {
				System.err.println(formattedError);
			}
		}
		
		hadError = true;
	}
	
	private String formatError(Error e) {
		if (codesOnly) {
			return Integer.toString(e.getErrorNumber());
		}
		else if (CompilerProperties.props.SALT_ERROR_FORMAT) {
			if (e.getErrorLocation() == null) {
				return String.format("(0):%d:%s", e.getErrorNumber(), e.getErrorMessage());
			}
			else {
				// The column is shifted to start at 1, so error 1405 at row 3, column 0 gives
				// "(3):1405:<message> (Col 1)".
				return String.format("(%d):%d:%s (Col %d)", e.getErrorLocation().getRow(), e.getErrorNumber(), e.getErrorMessage(), e.getErrorLocation().getCol() + 1);
			}
		}
		else {
			if (e.getErrorLocation() == null) {
				return String.format("<none>:0,0:error K%d - %s", e.getErrorNumber(), e.getErrorMessage());
			}
			else {
				//Columns are 0-indexed in ANTLR
				return String.format("%s:%d,%d:error K%d - %s", e.getErrorLocation().getFile().getPath(), e.getErrorLocation().getRow(), e.getErrorLocation().getCol() + 1, e.getErrorNumber(), e.getErrorMessage());
			}
		}
	}
	
	/** Determines if a particular error has already been displayed to prevent duplication */
	private boolean errorExists(Error e) {
		// A linear scan, so each report costs time in proportion to the number of distinct errors
		// already stored.
		for (Error test : reportedErrors) {
			if (test.equals(e)) return true;
		}
		
		return false;
	}
}
