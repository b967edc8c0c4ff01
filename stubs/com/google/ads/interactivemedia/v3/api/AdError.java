// Plain stand-in for the IMA SDK's AdError, an ad service's: the stand-in's ad never fails.
package com.google.ads.interactivemedia.v3.api;

public interface AdError {

    enum AdErrorType { LOAD, PLAY }

    interface AdErrorCode {
        int getErrorNumber();
    }

    AdErrorType getErrorType();

    AdErrorCode getErrorCode();

    String getMessage();
}
