/*
 * Checked error that carries an ErrorType category and a message; the cause is attached through
 * initCause.
 */
package com.garratro.billet.commonlib.network;

public final class NetworkException extends Throwable
{

	public enum ErrorType
	{
		BAD_AUTH,
		NET,
		OTHER,
		BAD_URL,
		REQUEST_ENCODE,
		DTO_CONVERSION
	}

	private int errorCode = -1;
	private ErrorType type;

	/**
	 * Both getMessage and getLocalizedMessage return this value.
	 */
	private String message;

	@Override
	public String getLocalizedMessage()
	{
		return message;
	}

	@Override
	public String getMessage()
	{
		return message;
	}

	public NetworkException(ErrorType type, String message, Throwable cause)
	{
		super(message);
		initCause(cause);

		this.type = type;
		this.message = message;
	}

}
