/*
 * Lists the kinds of stroke gradation; Linear is the only one.
 */
package com.zenvitec.mazecclient.strokedraw;

public enum StrokeGradationType {
    Linear
}
