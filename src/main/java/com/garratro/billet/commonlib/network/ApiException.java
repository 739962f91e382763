/*
 * Builds API errors whose string code combines an optional numeric prefix with the integer value
 * of an ErrorCode constant. The three factories chain into one path: create passes null details to
 * createWithDetails, which passes a zero code to createWithCode, which forms the code string and
 * calls the private constructor. Callers read back the enum and the combined code string.
 */
package com.garratro.billet.commonlib.network;

import android.text.TextUtils;

public class ApiException extends Throwable
{

	private final ErrorCode errorType;
	private final String code;
	private final String details;
	private final int numericCode;

	public static ApiException create(ErrorCode errorType, String message)
	{
		return createWithDetails(errorType, message, null);
	}

	public static ApiException createWithCode(ErrorCode errorType, String message, int code, String details)
	{
		// A zero code means no prefix. For example, code 0 with WRONG_CREDENTIALS gives "-6",
		// while code 42 gives "42x.-6".
		final String prefix = (code == 0) ? "" : code + "x.";
		return new ApiException(errorType, (prefix + errorType.getValue()), message, code, details);
	}

	public static ApiException createWithDetails(ErrorCode errorType, String message, String details)
	{
		return createWithCode(errorType, message, 0, details);
	}

	private ApiException(ErrorCode errorType, String code, String message, int numericCode, String details)
	{
		// A null or empty message is replaced by "no description", so getMessage never returns an
		// empty text. The cause is always null.
		super(TextUtils.isEmpty(message) ? "no description" : message, null);
		this.details = details;
		this.numericCode = numericCode;
		this.code = code;
		this.errorType = errorType;
	}

	public ErrorCode getErrorType()
	{
		return errorType;
	}

	public String getCode()
	{
		return code;
	}

	/**
	 * Each constant carries a fixed int that becomes the suffix of the code string built in
	 * createWithCode.
	 */
	public enum ErrorCode
	{
		NETWORK_COMMON_ERROR(-1),
		NETWORK_TLS_UNAVAILABLE(-2),
		NETWORK_CERTIFICATE_UNKNOWN(-3),
		SERVER_TOKENS_UNAVAILABLE(-4),
		ACCOUNT_LOCKED(-5),
		WRONG_CREDENTIALS(-6),
		getConnection_1(1),
		getUserTokens_2(2),
		getUserTokens_3(3),
		getUserTokens_4(4),
		refreshUserTokens_5(5),
		refreshUserTokens_7(7),
		refreshUserTokens_8(8),
		getServerResponse_9(9),
		getServerResponse_10(10),
		getServerResponse_11(11),
		getServerResponse_12(12),
		getServerResponse_13(13),
		getServerResponse_14(14),
		doRequest_15(15),
		doRequest_16(16),
		doRequest_17(17),
		checkUserForRegister_23(23),
		checkUserForRegister_24(24),
		checkUserForRegister_25(25),
		registerUser_26(26),
		registerUser_27(27),
		registerUser_28(28),
		changePassword_51(51),
		changePassword_52(52),
		changePassword_53(53),
		login_109(109),
		login_110(110),
		login_111(111),
		audit_event_create_file(113),
		audit_event_no_activity(114),
		sendAppeal_115(115)
		;

		private final int value;

		ErrorCode(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

}
