/*
 * Single-method callback that hands back a string result together with an ApiError.
 */
package com.garratro.billet.commonlib.network;

public interface StringResultListener
{
	void onResult(String result, ApiError error);
}
