package com.dalvorio.sdk.http.body;

/**
 * The envelope of every answer of the store service: an error code (0 = success) and the data.
 */
public class BaseRequest<T> {
	/** errorCode of a chapter or order that needs a signed-in user. */
	public static final int ERROR_NEED_SIGNIN = 1;
	/** errorCode of a chapter that is not paid for, or of an order that was not paid. */
	public static final int ERROR_UNPAID = 2;
	/** errorCode of a book or chapter the service does not have. */
	public static final int ERROR_NOT_FOUND = 3;

	/**
	 * Gson fills this from the answer. When the field is absent it stays 0, which reads as
	 * success.
	 */
	private int errorCode;
	/**
	 * Null when the answer has no data; MRManager.data turns that into a failure.
	 */
	private T data;

	public int getErrorCode() {
		return errorCode;
	}

	public T getData() {
		return data;
	}

	@Override
	public String toString() {
		return "BaseRequest{errorCode=" + errorCode + ", data=" + data + "}";
	}
}
