/*
 * Single-method hook that receives a model to apply processing to.
 */
package com.zenvitec.cv.xml;

import com.zenvitec.df.model.IModel;

public interface ICvProcessCollaboSettings {
	void processCollaboSettings(IModel doc);
}
