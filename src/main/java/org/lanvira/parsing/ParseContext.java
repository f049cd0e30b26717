package org.lanvira.parsing;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.Interval;

/**
 * Where a parsed item stands in its source: line, column and the text it was read from.
 */
public class ParseContext
{
    private int lineNum;
    private int colNum;
    private String parsedText = "";

    public ParseContext()
    {
    }

    public ParseContext(ParserRuleContext ctx)
    {
        if (ctx == null || ctx.start == null)
            return;
        lineNum = ctx.start.getLine();
        colNum = ctx.start.getCharPositionInLine();
        // When the rule ends at or after its start, the span is cut from the input stream, so
        // spacing between tokens is kept; otherwise the rule's token text is used.
        if (ctx.stop != null && ctx.stop.getStopIndex() >= ctx.start.getStartIndex())
            parsedText = ctx.start.getInputStream().getText(Interval.of(ctx.start.getStartIndex(), ctx.stop.getStopIndex()));
        else
            parsedText = ctx.getText();
    }

    public int getLineNum()
    {
        return lineNum;
    }

    public int getColNum()
    {
        return colNum;
    }

    public String getParsedText()
    {
        return parsedText;
    }
}
