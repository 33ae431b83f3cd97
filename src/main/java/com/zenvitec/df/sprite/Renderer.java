package com.zenvitec.df.sprite;

/**
 * Represents a renderer on a layer.
 */
interface Renderer
{
	/**
	 * Sets owner.
	 *
	 * @param owner the owner
	 */
	void setOwner(Layer owner);

	/**
	 * Paints this.
	 *
	 * @param ctx the graphic system context
	 */
	void paint(CanvasContext ctx);
}
