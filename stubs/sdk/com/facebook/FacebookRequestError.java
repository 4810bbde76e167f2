// Stands in for the Facebook Android SDK's FacebookRequestError; the local Graph request never fails.
package com.facebook;

public final class FacebookRequestError {
}
