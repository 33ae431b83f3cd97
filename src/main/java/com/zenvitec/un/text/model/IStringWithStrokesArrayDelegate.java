/*
 * Callback that receives a MutableParagraphStyle through notificateAuthorInfoCreating.
 */
package com.zenvitec.un.text.model;

import com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle;

public interface IStringWithStrokesArrayDelegate {
	public void notificateAuthorInfoCreating(MutableParagraphStyle paraStyle);
}
