/*
 * Declares an empty public class with no fields or methods.
 */
package com.elvatec.android.functionality;

public class GetPackageInfo {
}
