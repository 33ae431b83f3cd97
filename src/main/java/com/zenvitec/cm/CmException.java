/*
 * Runtime exception that carries an optional cause code string and an integer code alongside the
 * usual message and inner cause, and logs its own toString at info level through CmLog as soon as
 * it is constructed. Every shorter constructor delegates to the four-argument one, passing null
 * for a missing string or cause and 0 for a missing code.
 */
package com.zenvitec.cm;

/**
  内部エラー時に使用される例外です。
  <p>
  原因コードとエラーコードを保持し、生成時に内容を info レベルでログに出力します。
 */
public class CmException extends RuntimeException {

//---------------------------------------------------------------------------
	
	private String causeCode = null;
	private int code = 0;

//---------------------------------------------------------------------------
	
	public CmException(String causeCode, String message, int code, Throwable innerException) {
		super(message, innerException);
		this.causeCode = causeCode;
		this.code = code;

		// The fields are assigned before this call, so the logged text already includes CauseCode
		// and Code. An exception that is created but never thrown is still logged.
		CmLog.info( toString());		
	}

//---------------------------------------------------------------------------
	
	public CmException() {
		this( null, null, 0, null);
	}
	
	public CmException(String message) {
		this( null, message, 0, null);
	}

	public CmException( String causeCode, String message) {
		this( causeCode, message, 0, null);
	}
	
	public CmException( String causeCode, String message, int code) {
		this( causeCode, message, code, null);
	}
	
	public CmException( String message, Throwable innerException) {
		this( null, message, 0, innerException);
	}
	
	public CmException( String causeCode, String message, Throwable innerException) {
		this( causeCode, message, 0, innerException);
	}
	
//---------------------------------------------------------------------------
	
	public String getCauseCode() {
		return causeCode;
	}

	public int getCode() {
		return code;
	}

//---------------------------------------------------------------------------
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder(super.toString());
		if (causeCode != null) {
			str.append(" CauseCode=" + causeCode);
		}
		// Zero doubles as "no code", so a code of 0 is never printed; for example, cause code "E1"
		// with code 3 appends " CauseCode=E1 Code=3" after the message.
		if (code != 0) {
			str.append(" Code=" + Integer.toString(code));
		}
		if (getCause() != null) {
			str.append(" Cause= " + getCause().toString());
		}
		return str.toString();
	}
	
}
