package com.zenvitec.lb.iab;

/**
 * Checked exception for Base64 decoding failures, so callers must catch or declare it.
 */
public class LbBase64DecoderException extends Exception
{
	 private static final long serialVersionUID = 1L;

    /**
     * Create a new LbBase64DecoderException with no detail message.
     */
    public LbBase64DecoderException() {
        super();
    }

    /**
     * Create a new LbBase64DecoderException with the specified detail message.
     *
     * @param message
     *            Detail message.
     */
    public LbBase64DecoderException(final String message) {
        super(message);
    }

}
