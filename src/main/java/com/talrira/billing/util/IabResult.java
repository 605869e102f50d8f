package com.talrira.billing.util;

/**
 * The outcome of a billing operation: a response code of the billing service (0 is success), or one of
 * IabHelper's own negative codes, and a message for the log.
 */
public class IabResult
{
	private int mResponse;
	private String mMessage;

	IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess()
	{
		return mResponse == IabHelper.RESPONSE_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	// the player left the purchase without paying
	public boolean isCancel()
	{
		return mResponse == IabHelper.RESPONSE_USER_CANCELED;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public String toString()
	{
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
