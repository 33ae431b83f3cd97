package com.zenvitec.lb.iab;

/**
 * Exception thrown when something went wrong with in-app billing. An
 * LbIabException has an associated LbIabResult (an error). To get the error
 * that caused this exception, use {@link getResult}.
 */
public class LbIabException extends Exception
{
    LbIabResult mResult;

    public LbIabException(final LbIabResult r)
    {
        this(r, null);
    }

    /**
     * Wraps the response code and message in a new LbIabResult, the same value getResult returns.
     */
    public LbIabException(final int response, final String message)
    {
        this(new LbIabResult(response, message));
    }

    /**
     * Every constructor ends here. The message comes from r, so r must not be null.
     */
    public LbIabException(final LbIabResult r, final Exception cause)
    {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public LbIabException(final int response, final String message,
            final Exception cause)
    {
        this(new LbIabResult(response, message), cause);
    }

    /** Returns the LbIabResult (error) that this exception signals. */
    public LbIabResult getResult()
    {
        return mResult;
    }
}
