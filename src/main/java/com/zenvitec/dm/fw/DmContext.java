/*
 * Holds one lazily created process-wide instance carrying a document root directory and a language
 * string; creation runs under a static lock so concurrent first calls share one instance.
 */
package com.zenvitec.dm.fw;

import android.content.Context;

import java.io.File;

public class DmContext {

	private static DmContext	_instance 		= null;

	private File 	m_documentRootPath;	
	private String 	m_lang;
	
	private static Object	m_lockObject    = new Object();
	
	public static DmContext getInstance() {
		synchronized (m_lockObject) {
			if(_instance == null) {
				_instance = new DmContext(null);
			}
		}
		
		return _instance;
	}
	
	private DmContext(Context uiContext) {
		// getInstance passes null here, so the instance it builds returns null from
		// getDocumentRootPath.
		m_documentRootPath = (uiContext != null) ? uiContext.getFilesDir() : null;
	}

	public File getDocumentRootPath() {
		return m_documentRootPath;
	}
	
	public String getLang() {
		return m_lang;
	}

	public void setLang(String m_lang) {
		this.m_lang = m_lang;
	}
}
