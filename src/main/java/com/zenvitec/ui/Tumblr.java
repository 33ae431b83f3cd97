/*
 * Declares an empty class in the UI package, with no fields or methods.
 */
package com.zenvitec.ui;

public class Tumblr {
}
