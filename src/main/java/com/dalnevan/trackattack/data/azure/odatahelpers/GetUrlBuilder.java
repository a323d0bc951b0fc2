/*
 * Builds a GET URL from an endpoint and a type name joined by exactly one slash, then appends
 * "$"-prefixed query options in the order they are called. All option methods share one buffer and
 * one flag, so the order of calls fixes the order of the options.
 */
package com.dalnevan.trackattack.data.azure.odatahelpers;

public class GetUrlBuilder {
    /**
     * Set on the first option and never reset, so the "?" is written only once.
     */
    private boolean hasParams = false;
    private final StringBuilder builder;

    public GetUrlBuilder(final String endpoint, final String typename) {
        // No slash is added when the endpoint already ends with one: "api/" plus "Laps" gives
        // "api/Laps".
        this.builder = new StringBuilder(endpoint)
                .append(endpoint.endsWith("/") ? "" : "/")
                .append(typename);
    }

    public GetUrlBuilder top(final int top) {
        beforeParamAdded();
        builder.append("$top").append("=").append(top);
        return this;
    }

    public GetUrlBuilder skip(final int skip) {
        beforeParamAdded();
        builder.append("$skip").append("=").append(skip);
        return this;
    }

    public GetUrlBuilder orderby(final String field) {
        beforeParamAdded();
        builder.append("$orderby").append("=").append(field);
        return this;
    }

    public GetUrlBuilder filter(final String filter) {
        beforeParamAdded();
        builder.append("$filter").append("=").append(filter);
        return this;
    }

    /**
     * For example, top(10).skip(20) yields "...?$top=10&$skip=20".
     */
    private void beforeParamAdded() {
        if(!hasParams) {
            this.builder.append("?");
            hasParams = true;
        } else {
            this.builder.append("&");
        }
    }

    public String build() {
        return this.builder.toString();
    }
}
