/*
 * Database error that carries an error code and a source location. The standard constructors take
 * the file name and line from the top stack frame. The four-argument constructor takes them, and
 * the code, as given.
 */
package com.zenvitec.sqldb;

public class SqlDatabaseException extends Exception {
	private static final long serialVersionUID = 3800626058407414079L;

	/**
	 * Stays 0 unless the four-argument constructor sets it.
	 */
	private int errorCode;
	private long lineNumber;
	private String fileName;

	public SqlDatabaseException() {
		super();
		fillInFileNameAndLineNumber();
	}
	
	public SqlDatabaseException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		fillInFileNameAndLineNumber();
	}

	public SqlDatabaseException(String detailMessage) {
		super(detailMessage);
		fillInFileNameAndLineNumber();
	}

	public SqlDatabaseException(Throwable throwable) {
		super(throwable);
		fillInFileNameAndLineNumber();
	}
	
	/**
	 * Does not look at the stack. The given location is kept exactly as passed.
	 */
	public SqlDatabaseException(String fileName, long lineNumber, int errorCode, String format) {
		super(format);
		this.fileName = fileName;
		this.lineNumber = lineNumber;
		this.errorCode = errorCode;
	}

	public String getFileName() {
		return fileName;
	}

	public long getLineNumber() {
		return lineNumber;
	}

	public int getErrorCode() {
		return errorCode;
	}
	
	/**
	 * Throwable fills in the stack trace at construction, so frame 0 is where this exception was
	 * created. If the trace is empty, the fields keep their defaults of null and 0.
	 * StackTraceElement reports a negative line number when the line is unknown.
	 */
	void fillInFileNameAndLineNumber() {
		StackTraceElement[] stackTraceElements = getStackTrace();
		if(stackTraceElements != null && stackTraceElements.length > 0) {
			fileName = stackTraceElements[0].getFileName();
			lineNumber = stackTraceElements[0].getLineNumber();
		}
	}
}
