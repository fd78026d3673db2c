package com.socdm.d.adgeneration;

/**
 * Stand-in for the AdGeneration SDK's constants (see ADG): the error codes the app and the
 * stand-in use.
 */
public class ADGConsts {

    public enum ADGErrorCode {
        /** The server had no ad for the location. */
        NO_AD,
        /** No network connection. */
        NEED_CONNECTION,
        /** Too many errors in a row; the SDK stops requesting. */
        EXCEED_LIMIT
    }
}
