/*
 * Builds a fixed table of twelve paper sizes, each with a page width and height, a print width and
 * height, and a localized name read from string resources. The table is filled when the object is
 * created, so creation needs CmUtils to supply an application context. GetPaperSize looks up an
 * entry by position, and GetIndex maps a page size back to its position by exact comparison.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.content.res.Resources;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.noteanytime.R;

public class UiPaperSize
{
	/**
	 * GetPaperList fills exactly this many entries by hand, so changing the count without adding
	 * or removing entries either overruns the array or leaves zeroed entries with null names.
	 */
	static int PAPER_KIND_MAX = 12;
	/**
	 * Non-static inner class, so each instance is tied to a UiPaperSize; GetPaperList can create
	 * them because it runs on an instance.
	 */
	public class PaperSize
	{
		public int id;
		public float width;
		public float height;
		public float printWidth;
		public float printHeight;
		public String name;
	}

	private PaperSize[] _paperSizes = GetPaperList();

	public PaperSize GetPaperSize(int index)
	{
		// Only indexes of twelve and above return null; the index must not be negative.
		if(index >= PAPER_KIND_MAX)
		{
			return null;
		}

		return _paperSizes[index];
	}

	private PaperSize[]  GetPaperList()
	{
		Context context = CmUtils.getApplicationContext();
		Resources res = context.getResources();
		int ix = -1;
		PaperSize[] papers = new PaperSize[PAPER_KIND_MAX];

		for(int i = 0; i < PAPER_KIND_MAX; i++)
		{
			papers[i] = new PaperSize();
		}

		ix++;
		papers[ix].id          = ix;
		// The presentation entries keep their own page size but use the numbers of the A4 entry
		// with the same orientation as print size; every other entry prints at its page size.
		papers[ix].width       = 417.0f;
		papers[ix].height      = 556.0f;
		papers[ix].printWidth  = 595.0f;
		papers[ix].printHeight = 842.0f;
		papers[ix].name        = res.getString(R.string.PaperSize_Presentation_4_3_Portrait);

		ix++;
		papers[ix].id          = ix;
		papers[ix].width       = 556.0f;
		papers[ix].height      = 417.0f;
		papers[ix].printWidth  = 842.0f;
		papers[ix].printHeight = 595.0f;
		papers[ix].name        = res.getString(R.string.PaperSize_Presentation_4_3_Landscape);

        ix++;
		papers[ix].id          = ix;
		papers[ix].width       = 342.0f;
		papers[ix].height      = 608.0f;
		papers[ix].printWidth  = 595.0f;
		papers[ix].printHeight = 842.0f;
		papers[ix].name        = res.getString(R.string.PaperSize_Presentation_16_9_Portrait);

		ix++;
		papers[ix].id          = ix;
		papers[ix].width       = 608.0f;
		papers[ix].height      = 342.0f;
		papers[ix].printWidth  = 842.0f;
		papers[ix].printHeight = 595.0f;
		papers[ix].name        = res.getString(R.string.PaperSize_Presentation_16_9_Landscape);

		ix++;
		papers[ix].id          = ix;
		papers[ix].width       = 595.0f;
		papers[ix].height      = 842.0f;
		papers[ix].printWidth  = 595.0f;
		papers[ix].printHeight = 842.0f;
		papers[ix].name        = res.getString(R.string.PaperSize_A4_Portrait);

		ix++;
		papers[ix].id          = ix;
		papers[ix].width       = 842.0f;
		papers[ix].height      = 595.0f;
		papers[ix].printWidth  = 842.0f;
		papers[ix].printHeight = 595.0f;
		papers[ix].name        = res.getString(R.string.PaperSize_A4_Landscape);

		ix++;
		papers[ix].id          = ix;
		papers[ix].width       = 842.0f;
		papers[ix].height      = 1191.0f;
		papers[ix].printWidth  = 842.0f;
		papers[ix].printHeight = 1191.0f;
		papers[ix].name        = res.getString(R.string.Papersize_A3_Portrait);

		ix++;
		papers[ix].id          = ix;
		papers[ix].width       = 1191.0f;
		papers[ix].height      = 842.0f;
		papers[ix].printWidth  = 1191.0f;
		papers[ix].printHeight = 842.0f;
		papers[ix].name        = res.getString(R.string.Papersize_A3_Landscape);

		ix++;
		papers[ix].id          = ix;
		papers[ix].width       = 612.0f;
		papers[ix].height      = 792.0f;
		papers[ix].printWidth  = 612.0f;
		papers[ix].printHeight = 792.0f;
		papers[ix].name        = res.getString(R.string.PaperSize_Letter_Portrait);

		ix++;
		papers[ix].id          = ix;
		papers[ix].width       = 792.0f;
		papers[ix].height      = 612.0f;
		papers[ix].printWidth  = 792.0f;
		papers[ix].printHeight = 612.0f;
		papers[ix].name        = res.getString(R.string.PaperSize_Letter_Landscape);


		ix++;
		papers[ix].id          = ix;
		papers[ix].width       = 283.0f;
		papers[ix].height      = 420.0f;
		papers[ix].printWidth  = 283.0f;
		papers[ix].printHeight = 420.0f;
		papers[ix].name        = res.getString(R.string.PaperSize_Post_Portrait);

		ix++;
		papers[ix].id          = ix;
		papers[ix].width       = 420.0f;
		papers[ix].height      = 283.0f;
		papers[ix].printWidth  = 420.0f;
		papers[ix].printHeight = 283.0f;
		papers[ix].name        = res.getString(R.string.PaperSize_Post_Landscape);
		ix++;

		return papers;
	}

	public int GetIndex(SizeF _paperSize)
	{
		// The table is rebuilt on every call, which reloads each name from resources.
		_paperSizes = GetPaperList();
		int _selectIndex = -1;
		for(int i = 0; i < _paperSizes.length; i++)
		{
			// Width and height must both match exactly as floats, since width 842 alone fits both
			// A4 landscape and A3 portrait; for example 608 by 342 gives 3, and a size not in the
			// table gives -1.
			if((_paperSizes[i].width == _paperSize.width)
					&& (_paperSizes[i].height == _paperSize.height))
			{
				_selectIndex = i;
			}
		}

		return _selectIndex;
	}

}
