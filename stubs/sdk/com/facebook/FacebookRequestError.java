// Stands in for the Facebook Android SDK's FacebookRequestError; the local Graph request fails only
// for an empty profile.
package com.facebook;

public final class FacebookRequestError {
}
