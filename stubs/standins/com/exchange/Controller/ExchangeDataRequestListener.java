package com.exchange.Controller;

/**
 * Stand-in for the ad exchange's listener (an ad service, not rebuilt here).
 */
public interface ExchangeDataRequestListener {
    void dataReceived(int resultCode);
}
