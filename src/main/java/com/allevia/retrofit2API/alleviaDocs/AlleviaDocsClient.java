/*
 * Lazily created singleton giving access to AlleviaDocsAPI through the retrofit instance inherited
 * from Client; the private constructor leaves getInstance as the only way to obtain it.
 */
package com.allevia.retrofit2API.alleviaDocs;

import com.allevia.retrofit2API.Client;

public class AlleviaDocsClient extends Client<AlleviaDocsAPI> {

    private static AlleviaDocsClient mInstance;

    public static AlleviaDocsClient getInstance() {
        if (mInstance == null) {
            mInstance = new AlleviaDocsClient();
        }
        return mInstance;
    }

    private AlleviaDocsClient() {
    }

    @Override
    public AlleviaDocsAPI getApi() {
        // A fresh proxy is created on every call.
        return retrofit.create(AlleviaDocsAPI.class);
    }

}
