package org.lanvira.kel.parse;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CommonToken;
import org.antlr.v4.runtime.FailedPredicateException;
import org.antlr.v4.runtime.InputMismatchException;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.NoViableAltException;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenSource;
import org.antlr.v4.runtime.misc.Pair;
import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.admin.SourceLocation;

/**
 * Reports the syntax errors of the KEL lexer and parser through ErrorManager, with the parse error
 * codes of Errors (2000-2008), located at the offending token.
 */
public class ErrorListener extends BaseErrorListener {

	/**
	 * Replaces the lexer's listeners (the console one included) with this one.
	 */
	public void attach(KELLexer lexer) {
		lexer.removeErrorListeners();
		lexer.addErrorListener(this);
	}

	public void attach(KELParser parser) {
		parser.removeErrorListeners();
		parser.addErrorListener(this);
	}

	@Override
	public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
			int charPositionInLine, String msg, RecognitionException e) {
		SourceLocation location = new SourceLocation(getToken(recognizer, offendingSymbol, line, charPositionInLine));

		if (recognizer instanceof Parser) {
			Parser parser = (Parser) recognizer;
			String found = getTokenText(offendingSymbol);
			if (e instanceof InputMismatchException) {
				ErrorManager.errors.report(Errors.MISMATCHED_TOKEN, location, found,
						e.getExpectedTokens().toString(parser.getVocabulary()));
				return;
			}
			if (e instanceof NoViableAltException) {
				ErrorManager.errors.report(Errors.NO_PARSE_ALTERNATIVE, location, found);
				return;
			}
			if (e instanceof FailedPredicateException) {
				FailedPredicateException fpe = (FailedPredicateException) e;
				ErrorManager.errors.report(Errors.FAILED_PARSE_PREDICATE, location,
						parser.getRuleNames()[fpe.getRuleIndex()], fpe.getPredicate());
				return;
			}
			if (e == null) {
				// Single-token recovery reports without an exception: a missing token ("missing X
				// at Y") or an extra one ("extraneous input Y expecting X").
				String expected = parser.getExpectedTokens().toString(parser.getVocabulary());
				if (msg != null && msg.startsWith("missing"))
					ErrorManager.errors.report(Errors.MISSING_TOKEN, location, found, expected);
				else
					ErrorManager.errors.report(Errors.UNWANTED_TOKEN, location, found, expected);
				return;
			}
		}
		ErrorManager.errors.report(Errors.GENERAL_PARSE_ERROR, location, msg);
	}

	private static String getTokenText(Object offendingSymbol) {
		if (!(offendingSymbol instanceof Token))
			return "";
		Token t = (Token) offendingSymbol;
		if (t.getType() == Token.EOF)
			return "<EOF>";
		return "'" + t.getText() + "'";
	}

	/**
	 * The lexer has no token for the characters it cannot match, so one is made at the error's
	 * line and column on the lexer's input, which SourceLocation maps to the source file.
	 */
	private static Token getToken(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine) {
		if (offendingSymbol instanceof Token)
			return (Token) offendingSymbol;
		CommonToken t;
		if (recognizer instanceof Lexer) {
			Lexer lexer = (Lexer) recognizer;
			t = new CommonToken(new Pair<TokenSource, CharStream>(lexer, lexer.getInputStream()),
					Token.INVALID_TYPE, Token.DEFAULT_CHANNEL, lexer._tokenStartCharIndex, lexer.getCharIndex());
		}
		else
			t = new CommonToken(Token.INVALID_TYPE);
		t.setLine(line);
		t.setCharPositionInLine(charPositionInLine);
		return t;
	}
}
