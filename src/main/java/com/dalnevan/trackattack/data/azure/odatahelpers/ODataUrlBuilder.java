/*
 * Builds an OData query URL by appending to a single StringBuilder. The constructor writes the
 * endpoint, a slash if the endpoint lacks one, and the entity set name, optionally followed by a
 * guid key. Each query-option method then appends "$name=value" and returns the same builder for
 * chaining. beforeParamAdded tracks whether the query string has started, so the first option gets
 * "?" and later ones "&". Values are appended exactly as given.
 */
package com.dalnevan.trackattack.data.azure.odatahelpers;

import android.text.TextUtils;

public class ODataUrlBuilder {

    private final StringBuilder builder;
    private boolean hasParams = false;

    public ODataUrlBuilder(String endpoint, String typename){
        // Endpoint "base" or "base/" with type "Races" both yield "base/Races".
        builder = new StringBuilder(endpoint).append(endpoint.endsWith("/") ? "" : "/").append(typename);
    }

    public ODataUrlBuilder(String endpoint, String typename, String guidKey){
        // The key is wrapped as (guid'<key>') directly after the type name, before any query
        // options.
        builder = new StringBuilder(endpoint).append(endpoint.endsWith("/") ? "" : "/").append(typename).append("(guid'" + guidKey + "')");
    }

    public ODataUrlBuilder top(int top){
        beforeParamAdded();
        builder.append("$top").append("=").append(top);
        return this;
    }

    public ODataUrlBuilder skip(int skip){
        beforeParamAdded();
        builder.append("$skip").append("=").append(skip);
        return this;
    }

    public ODataUrlBuilder orderby(String field){
        beforeParamAdded();
        builder.append("$orderby").append("=").append(field);
        return this;
    }

    public ODataUrlBuilder filter(String filter){
        beforeParamAdded();
        builder.append("$filter").append("=").append(filter);
        return this;
    }

    public ODataUrlBuilder expand(String...propertyNames){
        beforeParamAdded();
        // Property names are comma-joined, so expand("Laps", "Track") appends
        // "$expand=Laps,Track".
        builder.append("$expand").append("=").append(TextUtils.join(",", propertyNames));
        return this;
    }

    /**
     * Must run before each option is written; the option order in the URL follows the call order.
     */
    private void beforeParamAdded(){
        if (!hasParams){
            builder.append("?");
            hasParams = true;
        }else{
            builder.append("&");
        }
    }

    public String build(){
        return builder.toString();
    }
}
