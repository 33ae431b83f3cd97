/*
 * Expands placeholder tokens in a header or footer format string into the text for one page. The
 * title, update time and page numbers it uses are set beforehand through the setters.
 */
package com.zenvitec.nt;

import android.content.Context;
import android.text.format.DateFormat;

import com.zenvitec.cm.CmUtils;

import java.util.Date;

public class NtPrintFormatter {
	private String _title = null;
	private Date   _updated = null;
	private int    _pageCount = 0;
	private int    _pageNo = 0;

	public NtPrintFormatter() {
	}

	public String getTitle() { return _title; }
	public void setTitle(String title) { _title = title; }

	public Date getUpdated() { return _updated; }
	public void setUpdated(Date updated) { _updated = updated; }

	public int getPageCount() { return _pageCount; }
	public void setPageCount(int pageCount) { _pageCount = pageCount; }

	public int getPageNo() { return _pageNo; }
	public void setPageNo(int pageNo) { _pageNo = pageNo; }

	public String formatHeaderFooter(final String format) {
		// Null comes back for a null or empty format, and also while the page number is still 0,
		// its initial value.
		if (format == null || format.isEmpty())	return null;
		if (_pageNo == 0)						return null;


		String result = format;
		String date = "";
		String time = "";
		// Date and time use the application context's date and time formats; with no update time
		// both tokens become empty strings.
		if (_updated != null) {
			Context context = CmUtils.getApplicationContext();
			date = DateFormat.getDateFormat(context).format(_updated);
			time = DateFormat.getTimeFormat(context).format(_updated);
		}
		// Tokens are replaced in a fixed order with the title last, so a title containing "%P"
		// stays literal; e.g. "%S %P/%C" with title "Notes", page 2 of 5 gives "Notes 2/5".
		result = result.replace("%D", date);
		result = result.replace("%T", time);

		String pageNo = Integer.toString(_pageNo);
		result = result.replace("%P", pageNo);

		String pageCount = Integer.toString(_pageCount);
		result = result.replace("%C", pageCount);

		String title = _title;
		if (title == null) title = "";
		result = result.replace("%S", title);

		return result;
	}
}
