/*
 * Keeps an item's name, file, id, source position and error source, and an ErrorBlock of the
 * errors found while reading it. Errors built here pass through locate, which stamps them with the
 * item's current error source. They are positioned either from the item's own ParseContext
 * (createError, createWarning, and addParseError with code and message) or from a rule passed in.
 * Because the error source is read when an error is created, setErrorSource has to be called
 * before errors are recorded, or those errors carry whatever source was set at that moment.
 */
package org.lanvira.parsing;

import org.antlr.v4.runtime.ParserRuleContext;
import org.lanvira.error.ErrorBlock;
import org.lanvira.error.HError;
import org.lanvira.error.IErrorCode;
import org.lanvira.error.IErrorSource;
import org.lanvira.error.IErrorType;

/**
 * Base of every item read from source text: its name, file, place in the source and the errors
 * found while reading it.
 */
public abstract class Parsable
{
    protected String name;
    protected String fileName;
    /**
     * Position used by createError and createWarning; while it is null, their errors carry no line
     * or column.
     */
    protected ParseContext ctx;
    private String id;
    private IErrorSource errorSource;
    private ErrorBlock parseErrors = new ErrorBlock();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public ParseContext getParseContext() { return ctx; }
    public void setParseContext(ParseContext ctx) { this.ctx = ctx; }
    public IErrorSource getErrorSource() { return errorSource; }
    public void setErrorSource(IErrorSource errorSource) { this.errorSource = errorSource; }

    public ErrorBlock getParseErrors()
    {
        return parseErrors;
    }

    /**
     * Positioned from the item's own ctx, not from any rule, and always recorded at ERROR level
     * with type PARSE.
     */
    public void addParseError(IErrorCode code, String msg)
    {
        parseErrors.add(createError(ParseErrorType.PARSE, code, msg));
    }

    public void addParseError(IErrorCode code, String msg, ParserRuleContext rule)
    {
        ParseContext at = new ParseContext(rule);
        parseErrors.add(locate(new HError(HError.ErrorLevel.ERROR, ParseErrorType.PARSE, code, msg, at.getParsedText(),
                at.getLineNum(), at.getColNum(), fileName)));
    }

    /**
     * Added as given: its level, position and error source are left unchanged, unlike errors made
     * by the other adders.
     */
    public void addParseError(HError err)
    {
        parseErrors.add(err);
    }

    public void addParseErrors(ErrorBlock errs)
    {
        parseErrors.addAll(errs);
    }

    public HError createError(IErrorType type, IErrorCode code, String msg)
    {
        return create(HError.ErrorLevel.ERROR, type, code, msg);
    }

    public HError createWarning(IErrorType type, IErrorCode code, String msg)
    {
        return create(HError.ErrorLevel.WARNING, type, code, msg);
    }

    /**
     * Both line and column are null together when ctx is null; the excerpt is always null here,
     * unlike the rule-based addParseError.
     */
    private HError create(HError.ErrorLevel level, IErrorType type, IErrorCode code, String msg)
    {
        return locate(new HError(level, type, code, msg, null, ctx == null ? null : ctx.getLineNum(),
                ctx == null ? null : ctx.getColNum(), fileName));
    }

    /**
     * Each error created in this class goes through here; errors handed in through
     * addParseError(HError) or addParseErrors keep their own source.
     */
    private HError locate(HError err)
    {
        err.setErrorSource(getErrorSource());
        return err;
    }
}
