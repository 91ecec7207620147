/*
 * Empty class with no fields or methods.
 */
package com.cyvivan.apk.http;

public class HttpPlaceholder {
}
