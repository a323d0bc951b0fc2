// Stands in for a Facebook access token: none is ever issued here.
package com.facebook;

public final class AccessToken {

    private AccessToken() {
    }
}
