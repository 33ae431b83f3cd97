/*
 * An EditText holding email addresses separated by commas or whitespace. Helpers use the delimiter
 * pattern to find the token around the caret, replace it, append or remove addresses, list the
 * tokens and check them with UserManagement.isMailaddress. Writes rebuild the whole text with
 * setText and then move the caret.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.zenvitec.nt.cabinet.user.management.UserManagement;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UiMailAddressEditText extends EditText {
	/**
	 * Each match is one character, either a comma or whitespace, so ", " is two delimiters with an
	 * empty token between them.
	 */
	String     MAILADDRESS_DELIMITER_REGEX = "[,\\s\n]";
	Pattern _pattern = Pattern.compile(MAILADDRESS_DELIMITER_REGEX);
	
	public UiMailAddressEditText(Context context) {
		super(context);
		init();
	}
	public UiMailAddressEditText(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
	public UiMailAddressEditText(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}

	void init(){
		setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});

		addTextChangedListener(new TextWatcher(){
				@Override public void onTextChanged(CharSequence s, int start,
											 int before, int count)
				{

				}
				@Override public void afterTextChanged(Editable s) {

				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}});
	}

	/**
	 * Returns the token around the caret, or null when the text or the token is empty. For "a@x,
	 * b@y" with the caret at 6, start is 5 and end is 7, giving "b@y".
	 */
	public String currentText()
	{
		String ret = null;
		if (getText().length() != 0) {
			int start = currentTextStart();
			int end = currentTextEnd();
			if (start <= end) {
				ret = getText().subSequence(start, end + 1).toString();
			}
		}
		return ret;
	}

	/**
	 * One past the last delimiter at or before caretPos, or 0 if there is none.
	 */
	private int currentTextStart()
	{
		int start = currentDelimiterStart();
		if (start<0) {
			start = 0;
		} else {
			start++;
		}
		return start;
	}
	/**
	 * One before the first delimiter after caretPos, or the last index if there is none.
	 */
	private int currentTextEnd()
	{
		int end = currentDelimiterEnd();
		if (end<0) {
			end = getText().length() - 1;
		} else {
			end--;
		}
		return end;
	}

	private int currentDelimiterStart()
	{
		if (getText().length() == 0) {
			return -1;
		} else {
			// Looks at the character before the caret, so a caret right after a word still finds
			// that word; a caret at 0 uses 0.
			int caretPos = (this.getSelectionStart()>0)?(this.getSelectionStart()-1):0;
			Matcher matcher = _pattern.matcher(getText());
			int start = -1;
			int lastStart = -1;
			while (matcher.find()) {
				start = matcher.start();
				if (start > caretPos) {
					break;
				}
				lastStart = start;
			}
			return lastStart;
		}
	}
	private int currentDelimiterEnd()
	{
		if (getText().length() == 0) {
			return -1;
		} else {
			int caretPos = (this.getSelectionStart()>0)?(this.getSelectionStart()-1):0;
			Matcher matcher = _pattern.matcher(getText());
			int start = -1;
			while (matcher.find()) {
				start = matcher.start();
				if (start > caretPos) {
					return start;
				}
			}
			return -1;
		}
	}

	public List<String> emailAddresses()
	{
		return emailAddressListFromText(getText().toString(), false);
	}
	public List<String> emailAddressesWithoutInvalid()
	{
		return emailAddressListFromText(getText().toString(), true);
	}

	/**
	 * Replaces the token at the caret. For "a@x, b" with the caret at the end, "b" is deleted,
	 * "b@y" is inserted at 5 and "," is appended, leaving the caret at 9.
	 */
	public void replaceMailAddr(String emailAddress)
	{
		// Worked out before editing, because the deletion shifts positions. It is true when the
		// token runs to the end of the text.
		boolean addComma = (currentDelimiterEnd() < 0) ? true : false;
		int start = 0;

		if (getText().length() > 0) {
			start = currentTextStart();
			int end = currentTextEnd();
			if (start <= end) {
				// remove current mail-address
				setText(getText().delete(start, end + 1));
			}
		}
		// set new mail-address
		setText(getText().insert(start, emailAddress));

		if (addComma) {
			setText(getText().append(","));
		}
		int index = start + emailAddress.length() + (addComma ? 1 : 0);
		setSelection(index);
	}
	
	public void addMailAddr(String emailAddress)
	{
		String text = addEmailAddress(emailAddress, getText().toString());
		setText(text);
		int index = getSelectionEnd() + text.length();
		setSelection(index);
	}

	/**
	 * The caret keeps its old position, clamped to the new length.
	 */
	public void removeMailAddr(String emailAddress)
	{
		int index = getSelectionEnd();
		setText(removeEmailAddress(emailAddress, getText().toString()));
		if (getText().length() < index) index = getText().length();
		setSelection(index);
	}
	
	
	public boolean containsMailAddr(String emailAddress)
	{
		return containsEmailAddress(emailAddress, getText().toString());
	}

	/**
	 * Returns null for null or empty input. Empty tokens from adjacent delimiters are skipped, and
	 * excludeInvalid also drops tokens that fail isMailaddress.
	 */
	public List<String> emailAddressListFromText(String mailStr, boolean excludeInvalid)
	{
		if (mailStr == null || mailStr.length() == 0) return null;
		
		String[] list = _pattern.split(mailStr);
		if (list == null || list.length == 0) return null;

		List<String> results = new ArrayList<String>();
		for (String emailAddress : list) {
			if (emailAddress != null && emailAddress.length() != 0 ) {
				if (excludeInvalid == false || UserManagement.isMailaddress(emailAddress)) {
					results.add(emailAddress);
				}
			}
		}
		return results;
	}

	public boolean validateMailAddress()
	{
		// emailAddresses returns null when the text holds no address (empty or only delimiters),
		// which is not a valid list to send.
		List<String> list = emailAddresses();
		if (list == null) return false;
		for (String str : list) {
			if (!UserManagement.isMailaddress(str)) return false;
		}
		return true;
	}

	
	/**
	 * An empty address leaves the text unchanged. Scanning back over trailing delimiters decides
	 * whether a comma is needed: "a@x" becomes "a@x, b@y,", and "a@x," becomes "a@x, b@y,".
	 */
	private String addEmailAddress(String emailAddress, String text) {
		if (emailAddress.length() == 0) return text;
		
		if (text.length() == 0) {
			return String.format("%s,", emailAddress);
		} else {
			boolean addComma = true;
			
			for (int idx = text.length()-1; idx >= 0; --idx) {
				String s = text.substring(idx, idx+1);
				if (",".equals(s)) {
					addComma = false;
					break;
				} else if (!_pattern.matcher(s).find()) {
					break;
				}
			}
			
			if (addComma) {
				return String.format("%s, %s,", text, emailAddress);
			} else {
				return String.format("%s %s,", text, emailAddress);
			}
		}
	}
	/**
	 * Removes every exact match and rebuilds the text as "a, b,". Text with no tokens is returned
	 * unchanged, and removing the only address gives "".
	 */
	private String removeEmailAddress(String emailAddress, String text) {
		List<String> list = emailAddressListFromText(text, false);
		if (list != null) {
			list = removeEmailAddress(emailAddress, list);
			String string = "";
			boolean bFirst = true;
			for (String address : list) {
				if (bFirst == false) string += " ";
				string += String.format("%s,", address);
				bFirst = false;
			}
			text = string;
		}
		return text;
	}

	private List<String> removeEmailAddress(String emailAddress, List<String> list) {
		if (list == null) return null;
		List<String> ret = new ArrayList<String>(list.size());
		for (String address : list) {
			if (!emailAddress.equals(address)) {
				ret.add(address);
			}
		}
		return ret;
	}

	/**
	 * Needs a whole, case-sensitive token match; a substring does not count.
	 */
	private boolean containsEmailAddress(String emailAddress, String text) {
		List<String> dcidList = emailAddressListFromText(text, false);
		return dcidList != null && dcidList.indexOf(emailAddress) >= 0;
	}
}
