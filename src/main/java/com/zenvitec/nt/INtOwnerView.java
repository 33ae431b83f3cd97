package com.zenvitec.nt;

import com.zenvitec.df.controller.IOwnerView;

/**
 * This interface defines methods that allows <tt>Editors</tt> to respond to
 * user interaction.
 * 
 */
public interface INtOwnerView extends IOwnerView 
{
	/**
	 * Returns the editor this owner view belongs to.
	 */
	INtEditor getEditor();
}
