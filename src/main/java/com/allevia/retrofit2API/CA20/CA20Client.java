/*
 * Lazily created singleton that exposes CA20API through the retrofit instance inherited from
 * Client.
 */
package com.allevia.retrofit2API.CA20;

import com.allevia.retrofit2API.Client;

public class CA20Client extends Client<CA20API> {

    private static CA20Client mInstance;

    public static CA20Client getInstance() {
        if (mInstance == null) {
            mInstance = new CA20Client();
        }
        return mInstance;
    }

    private CA20Client() {
    }


    @Override
    public CA20API getApi() {
        // Builds a new proxy from the current retrofit field on each call.
        return retrofit.create(CA20API.class);
    }
}
