// Stands in for the Facebook Graph API request methods.
package com.facebook;

public enum HttpMethod {
    GET
}
