/*
 * Stand-in for the Play in-app billing helper's IabResult (com.tallerex.architecture.util), which
 * can't be had here: the outcome of a billing operation, a response code and its message.
 */
package com.tallerex.architecture.util;

public class IabResult {
    int mResponse;
    String mMessage;

    IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
