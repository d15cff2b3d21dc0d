// Stand-in for the Fyber SDK's virtual currency answer (ad service; not served here).
package com.fyber.currency;

public class VirtualCurrencyResponse {
}
