/*
 * Abstract CmContext subtype with no members of its own.
 */
package com.zenvitec.df.controller;

import com.zenvitec.cm.CmContext;

public abstract class BroadcastContext extends CmContext {
}
