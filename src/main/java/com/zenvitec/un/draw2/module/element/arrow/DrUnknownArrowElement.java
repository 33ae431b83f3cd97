/*
 * Stands for an arrow whose type is not recognised: it always reports UNKNOWN as its type, while
 * originalArrowType still returns the stored code read from the model.
 */
package com.zenvitec.un.draw2.module.element.arrow;

/**
 * 不明矢です。
 */
public class DrUnknownArrowElement extends DrArrowElement
{

//==================================================================================================
/**
 * モデルから元々の矢型を取得します。
 * @return モデルが持っていた矢型を返します。
 */
public int originalArrowType()
{
	return DrArrowElement.getArrowTypeFromModel(this.model()).intValue();
}

//==================================================================================================
@Override
protected DrArrowType arrowType_()
{
	return DrArrowType.UNKNOWN;
}

}
