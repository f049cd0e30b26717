package org.lanvira.kelbase.parse;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

/**
 * Records syntax errors on the item the reader is currently building (the root Kel before the
 * walk starts), with the line, column and excerpt BaseKelItem.syntaxError gives them.
 */
public class ErrorListener extends BaseErrorListener
{
    private KELReader parent;

    public void setParent(KELReader reader)
    {
      this.parent = reader;
    }

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
        int charPositionInLine, String msg, RecognitionException e)
    {
      parent.getCurrentObject().syntaxError(recognizer, offendingSymbol, line, charPositionInLine, msg, e);
    }
}
