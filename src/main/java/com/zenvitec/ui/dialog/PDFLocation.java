/*
 * Hosts an UnPDFLocationContentView, which is handed this fragment through setParentInfo, along
 * with public fields for the PDF image, paper and PDF sizes, offset, scale and orientation.
 * Callers fill these through the setters before showing the dialog. onSaveInstanceState packs
 * offset, scale and both sizes into a float array that onCreateDialog unpacks on recreation.
 * onDone makes the view commit its result before the superclass handles completion.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.cm.SizeF;
import com.zenvitec.noteanytime.R;
import com.zenvitec.un.pdf.UnPDFLocationContentView;

public class PDFLocation  extends UiDialog {

	public Bitmap	pdfImage;
	public SizeF	paperSize;
	public SizeF	pdfSize;
	public float	offsetX;
	public float	offsetY;
	public float	scale;
	public int		orientation;
	
	UnPDFLocationContentView _pdfLocationView;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// 状態を復元する
		if (savedInstanceState != null) {
			// The array order (offsetX, offsetY, scale, PDF width and height, paper width and
			// height) must match onSaveInstanceState. pdfImage and orientation are not part of it.
			float[] mDialogState = savedInstanceState.getFloatArray("PDFLocation");
			offsetX = mDialogState[0];
			offsetY = mDialogState[1];
			scale = mDialogState[2];
			pdfSize = new SizeF(mDialogState[3],mDialogState[4]);
			paperSize = new SizeF(mDialogState[5],mDialogState[6]);
		}

		mViewId = R.layout.dialog_pdf_location;
		mTitleId = R.string.Pdf_Location_Title;
		Dialog dlg = super.onCreateDialog(savedInstanceState);

		_pdfLocationView = (UnPDFLocationContentView)dlg.findViewById(R.id.dlg_pdflocation);
		_pdfLocationView.setParentInfo(this);

		restoreInstanceStateIfAvailable(dlg);

		return dlg;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// 状態を保持する
			float[] mDialogState = {offsetX,offsetY,scale,pdfSize.width,pdfSize.height,paperSize.width,paperSize.height};
			outState.putFloatArray("PDFLocation", mDialogState);
		}
	}

	@Override
	public void onDone(View view) {
		// The view stores its result before super.onDone runs.
		_pdfLocationView.setResult();
		super.onDone(view);
	}

	public void setPaperSize(float paperWidth, float paperHeight) {
		paperSize = new SizeF(paperWidth, paperHeight);
	}
	public void setPdfSize(SizeF pdfsize) {
		pdfSize = new SizeF(pdfsize);
	}
	public void setPdfImage(Bitmap newPdfImage) {
		pdfImage = newPdfImage;
	}
	public void setOffset(float newOffsetX, float newOffsetY) {
		offsetX = newOffsetX;
		offsetY = newOffsetY;
	}
	public void setScale(float newScale) {
		scale = newScale;
	}
	public void setOrientation(float newOrientation) {
		orientation = (int)newOrientation;
		
		// Snaps to the nearest quarter turn, with lower bounds inclusive. For example, 100 gives
		// 90, 45 gives 90, and 320 or any negative value gives 0; the value is truncated to int
		// first, so 44.9 gives 0.
		if (orientation >= 45 && orientation < 135) {
			orientation = 90;
		} else if (orientation >= 135 && orientation < 225) {
			orientation = 180;
		} else if (orientation >= 225 && orientation < 315) {
			orientation = 270;
		} else {
			orientation = 0;
		}
	}
}
