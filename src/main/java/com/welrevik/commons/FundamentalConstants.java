/*
 * Declares an interface that has no constants and no methods.
 */
package com.welrevik.commons;

public interface FundamentalConstants {
}
