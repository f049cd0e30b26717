package org.lanvira.error;

import java.util.HashSet;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A collection of errors.
 * This is an implementation of an extended HashSet
 *
 */
public class ErrorBlock extends HashSet<HError>
{
    private static final long serialVersionUID = -8315664735267110162L;

    /**
     * Each error is followed by a newline; an empty block gives "".
     */
    @Override
    public String toString()
    {
        String s = "";

        // HashSet iteration order, so errors are not listed in insertion order.
        for (HError e : this)
        {
            s += e.toString() + "\n";
        }
        return s;
    }

    /**
     * Returns the <b>fatal</b> and <b>error</b> - <code>HError</code>'s found in this block of errors
     * for the given <code>IErrorSource</code> type
     *
     * @param st	- IErrorSource type to match on
     */
    public ErrorBlock getErrors(IErrorSource st)
    {
        // Errors mean ERROR and FATAL levels combined into a new block; this block is not changed.
        ErrorBlock errs = getItems(HError.ErrorLevel.ERROR, null, null, st, null);
        errs.addAll(getItems(HError.ErrorLevel.FATAL, null, null, st, null));

        return errs;
    }

    /**
     * Returns the <b>fatal</b> and <b>error</b> - <code>HError</code>'s found in this block of errors
     * for the given <code>IErrorCode</code> type
     *
     * @param code - the IErrorCode we want
     */
    public ErrorBlock getErrors(IErrorCode code)
    {
        ErrorBlock errs = getItems(HError.ErrorLevel.ERROR, null, code, null, null);
        errs.addAll(getItems(HError.ErrorLevel.FATAL, null, code, null, null));

        return errs;
    }

    /**
     * Returns the <b>fatal</b> and <b>error</b> - <code>HError</code>'s found in this block of errors
     * for the given <code>IErrorType</code> type
     *
     * @param type
     */
    public ErrorBlock getErrors(IErrorType type)
    {
        ErrorBlock errs = getItems(HError.ErrorLevel.ERROR, type, null, null, null);
        errs.addAll(getItems(HError.ErrorLevel.FATAL, type, null, null, null));

        return errs;
    }

    /**
     * Returns the <b>fatal</b> and <b>error</b> - <code>HError</code>'s found in the <code>ErrorBlock</code>.
     */
    public ErrorBlock getErrors()
    {
        ErrorBlock errs = getItems(HError.ErrorLevel.ERROR, null, null, null, null);
        errs.addAll(getItems(HError.ErrorLevel.FATAL, null, null, null, null));

        return errs;
    }

    /**
     * Returns an ErrorBlock typed as Object, so callers must cast.
     */
    public Object getErrorsBySourceID(String sourceID)
    {
        ErrorBlock errs = getItems(HError.ErrorLevel.ERROR, null, null, null, sourceID);
        errs.addAll(getItems(HError.ErrorLevel.FATAL, null, null, null, sourceID));

        return errs;
    }

    /**
     * Returns the <b>warn</b> - <code>HError</code>'s found in this block of errors
     * for the given <code>IErrorSource</code> type
     *
     * @param st - the IErrorSource we want
     */
    public ErrorBlock getWarnings(IErrorSource st)
    {
        // Only WARNING level.
        return getItems(HError.ErrorLevel.WARNING, null, null, st, null);
    }

    /**
     * Returns the <b>warn</b> - <code>HError</code>'s found in this block of errors
     * for the given <code>IErrorCode</code> type
     *
     * @param code - the IErrorCode we want
     */
    public ErrorBlock getWarnings(IErrorCode code)
    {
        return getItems(HError.ErrorLevel.WARNING, null, code, null, null);
    }

    /**
     * Returns the <b>warn</b> - <code>HError</code>'s found in this block of errors
     * for the given <code>IErrorType</code> type
     *
     * @param type
     */
    public ErrorBlock getWarnings(IErrorType type)
    {
        return getItems(HError.ErrorLevel.WARNING, type, null, null, null);
    }

    /**
     * Returns the <b>warn</b> - <code>HError</code>'s found in the <code>ErrorBlock</code>.
     */
    public ErrorBlock getWarnings()
    {
        return getItems(HError.ErrorLevel.WARNING, null, null, null, null);
    }

    /**
     * Returns the <b>info</b> - <code>HError</code>'s found in this block of errors
     * for the given <code>IErrorSource</code> type
     *
     * @param st - the IErrorSource we want
     */
    public ErrorBlock getInfos(IErrorSource st)
    {
        // Only INFO level.
        return getItems(HError.ErrorLevel.INFO, null, null, st, null);
    }

    /**
     * Returns the info - <code>HError</code>'s found in this block of errors
     * for the given <code>IErrorCode</code> type
     *
     * @param code - the IErrorCode we want
     */
    public ErrorBlock getInfos(IErrorCode code)
    {
        return getItems(HError.ErrorLevel.INFO, null, code, null, null);
    }

    /**
     * Returns the info - <code>HError</code>'s found in this block of errors
     * for the given <code>IErrorType</code> type
     *
     * @param type
     */
    public ErrorBlock getInfos(IErrorType type)
    {
        return getItems(HError.ErrorLevel.INFO, type, null, null, null);
    }

    /**
     * Returns the info - <code>HError</code>'s found in the <code>ErrorBlock</code>.
     */
    public ErrorBlock getInfos()
    {
        return getItems(HError.ErrorLevel.INFO, null, null, null, null);
    }

    public Object getWarningsBySourceID(String sourceID)
    {
        return getItems(HError.ErrorLevel.WARNING, null, null, null, sourceID);
    }

    /**
     * Returns specific - <code>HError</code>'s found in this block of errors based on metadata
     * parameters passed in. The metadata properties are all checked for equality and all must be true
     * for a given item to be returned. If null is passed in for a metadata item, that parameter is not part
     * of the selection criteria.
     */
    public ErrorBlock getItems( HError.ErrorLevel errLevel, IErrorType type, IErrorCode code, IErrorSource st,
            String sourceID)
    {
        // Each non-null argument narrows the result and all must match. With every argument null
        // the result holds every element.
        ErrorBlock filtered = new ErrorBlock();
        for (HError err : this)
        {
            // Compared with equals on the argument, so an item whose field is null never matches a
            // non-null filter.
            if(errLevel != null && !errLevel.equals(err.getErrorLevel())) continue;
            if(type != null && !type.equals(err.getErrorType())) continue;
            if(code != null && !code.equals(err.getErrorCode())) continue;
            if(st != null && !st.equals(err.getErrorSource())) continue;
            if(sourceID != null && !sourceID.equals(err.getSourceID())) continue;

            filtered.add(err);
        }
        return filtered;
    }

    public String toHtmlErrorString()
    {
        StringBuffer sb = new StringBuffer();
        // Only ERROR and FATAL entries. Text is HTML-escaped so it renders literally, one
        // paragraph per error.
        for(HError e : getErrors())
        {
            sb.append("<p class='erroritem'>").append(StringEscapeUtils.escapeHtml4(e.getErrorString())).append("</p>");
        }

        return sb.toString();
    }

    public String toECLErrorString()
    {
        StringBuffer sb = new StringBuffer();
        for(HError e : getErrors())
        {
            // No separator is added between entries.
            sb.append(e.toECLErrorString());
        }

        return sb.toString();
    }
}
