/*
 * Holds an ad request, a string key and an API request builder for use as an ApiRequestCallback;
 * it defines no methods of its own.
 */
package io.bidmachine;

public final class ApiRequestHandler implements ApiRequestCallback {

    public final AdRequest adRequest;
     public final String key;
     public final ApiRequest.Builder builder;

     public ApiRequestHandler(AdRequest adRequest, String key, ApiRequest.Builder builder) {
         this.adRequest = adRequest;
         this.key = key;
         this.builder = builder;
     }

}
