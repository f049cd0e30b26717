/*
 * Holds one diagnostic: its level, type, code and message, plus an optional location (file, line,
 * column), extra text and the source that raised it. Both constructors fill the level, type, code
 * and message; the short one leaves every other field null. The error source and source ID are set
 * only through setters after construction. The item renders either as a compiler-style line or as
 * a readable string, and its equality covers the identifying fields so equal items match in
 * hash-based collections.
 */
package org.lanvira.error;

/**
 * One error, warning or info item, with its kind, code and where it was found.
 */
public class HError
{
    public enum ErrorLevel {FATAL, ERROR, WARNING, INFO}

    private ErrorLevel errorLevel;
    private IErrorType errorType;
    private IErrorCode errorCode;
    private IErrorSource errorSource;
    private String sourceID;
    private String errorString;
    private String additionalInfo;
    /**
     * Line and column are boxed so that null can mean no position; the compiler form prints null
     * as 0, and the readable form leaves the whole location out when the line is null.
     */
    private Integer lineNum;
    private Integer colNum;
    private String filename;

    public HError(ErrorLevel level, IErrorType type, IErrorCode code, String msg)
    {
        this(level, type, code, msg, null, null, null, null);
    }

    public HError(ErrorLevel level, IErrorType type, IErrorCode code, String msg, String additional,
            Integer line, Integer col, String filename)
    {
        this.errorLevel = level;
        this.errorType = type;
        this.errorCode = code;
        this.errorString = msg;
        this.additionalInfo = additional;
        this.lineNum = line;
        this.colNum = col;
        this.filename = filename;
    }

    public ErrorLevel getErrorLevel() { return errorLevel; }
    public IErrorType getErrorType() { return errorType; }
    public IErrorCode getErrorCode() { return errorCode; }
    public IErrorSource getErrorSource() { return errorSource; }
    public String getSourceID() { return sourceID; }
    public String getErrorString() { return errorString; }
    public String getAdditionalInfo() { return additionalInfo; }
    public Integer getLineNum() { return lineNum; }
    public Integer getColNum() { return colNum; }
    public String getFilename() { return filename; }

    public void setErrorSource(IErrorSource errorSource) { this.errorSource = errorSource; }
    public void setSourceID(String sourceID) { this.sourceID = sourceID; }
    public void setLineNum(Integer lineNum) { this.lineNum = lineNum; }
    public void setColNum(Integer colNum) { this.colNum = colNum; }
    public void setAdditionalInfo(String additionalInfo) { this.additionalInfo = additionalInfo; }
    public void setFilename(String filename) { this.filename = filename; }

    /**
     * The compiler's form, one item a line: file(line,col):error code:message
     */
    public String toECLErrorString()
    {
        // FATAL has no spelling of its own here and prints as error; other levels print in lower
        // case, so WARNING becomes warning.
        String level = errorLevel == ErrorLevel.FATAL ? "error" : String.valueOf(errorLevel).toLowerCase();
        return (filename == null ? "" : filename) + "(" + (lineNum == null ? 0 : lineNum) + ","
                + (colNum == null ? 0 : colNum) + "):" + level + " "
                + (errorCode == null ? "" : errorCode.getNumVal()) + ":" + errorString + "\n";
    }

    @Override
    public String toString()
    {
        return errorLevel + " " + (errorCode == null ? "" : errorCode.name()) + " " + errorString
                + (lineNum == null ? "" : " (" + (filename == null ? "" : filename) + " " + lineNum + "," + colNum + ")")
                + (additionalInfo == null ? "" : " " + additionalInfo);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof HError))
            return false;
        HError e = (HError) o;
        // Additional info and the error source are not compared, so two items that differ only
        // there count as equal.
        return java.util.Objects.equals(errorLevel, e.errorLevel) && java.util.Objects.equals(errorType, e.errorType)
                && java.util.Objects.equals(errorCode, e.errorCode) && java.util.Objects.equals(errorString, e.errorString)
                && java.util.Objects.equals(lineNum, e.lineNum) && java.util.Objects.equals(colNum, e.colNum)
                && java.util.Objects.equals(sourceID, e.sourceID) && java.util.Objects.equals(filename, e.filename);
    }

    /**
     * Only fields that equals also compares feed the hash, so equal items always hash alike.
     */
    @Override
    public int hashCode()
    {
        // names, not the enums' identity hashes, so a block lists its errors in the same order on every run
        return java.util.Objects.hash(String.valueOf(errorLevel), errorCode == null ? null : errorCode.name(), errorString, lineNum, colNum, filename);
    }
}
