// Stand-in for the Fyber SDK's virtual currency callback (ad service; not served here).
package com.fyber.requesters;

import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;

public interface VirtualCurrencyCallback {
	void onSuccess(VirtualCurrencyResponse virtualCurrencyResponse);

	void onError(VirtualCurrencyErrorResponse virtualCurrencyErrorResponse);

	void onRequestError(RequestError requestError);
}
