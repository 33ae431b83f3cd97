package com.zenvitec.mazecclient.stroke;

import com.zenvitec.cm.ISerializable;

/**
 * Read-only view of the nineteen fountain-pen parameters, one getter per value, plus archive
 * serialization through ISerializable; FountainProperties implements it.
 */
public interface IFountainProperties extends ISerializable {

	double getTrans();

	double getBeginStay();

	double getBeginStayRate();

	double getBeginStayDelta();

	double getBeginRun();

	double getBeginRunRate();

	double getBeginRunDelta();

	double getEndStay();

	double getEndStayRate();

	double getEndStayDelta();

	double getEndRun();

	double getEndRunRate();

	double getEndRunDelta();

	double getTailStay();

	double getTailStayRate();

	double getTailStayDelta();

	double getTailRun();

	double getTailRunRate();

	double getTailRunDelta();

}
