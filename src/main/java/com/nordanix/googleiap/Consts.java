package com.nordanix.googleiap;

/**
 * Android Market billing constants. The ordinals of the enums are the Market's numeric codes.
 */
public class Consts
{
	// below 0, so it is never stored as a sent request
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

	public enum ResponseCode
	{
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		// An unknown code is an error.
		public static ResponseCode valueOf(int index)
		{
			ResponseCode[] values = values();
			// 3 gives RESULT_BILLING_UNAVAILABLE. -1 and 7 both give RESULT_ERROR.
			return (index < 0 || index >= values.length) ? RESULT_ERROR : values[index];
		}
	}

	public enum PurchaseState
	{
		PURCHASED, CANCELED, REFUNDED;

		// An unknown state counts as canceled.
		public static PurchaseState valueOf(int index)
		{
			PurchaseState[] values = values();
			// 2 gives REFUNDED. 3 gives CANCELED, so an unknown state is never PURCHASED.
			return (index < 0 || index >= values.length) ? CANCELED : values[index];
		}
	}
}
