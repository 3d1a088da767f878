package com.exchange.Public;

/**
 * Stand-in for the ad exchange's constants (an ad service, not rebuilt here).
 */
public class ExchangeConstants {
    public static final int CONTAINER_LIST_COUNT = 10;
}
