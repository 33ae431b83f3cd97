/*
 * Declares an empty class with no fields or methods.
 */
package com.zenvitec.ui;

public class UiMessageBox {
}
