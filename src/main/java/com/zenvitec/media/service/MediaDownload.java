/*
 * Issues a GET request to a full URL set by the caller. It returns false without a request when
 * the URL is null or empty.
 */
package com.zenvitec.media.service;

class MediaDownload extends MediaURLConnection {
	
    private String _url;
    public String getUrl() {
        return _url;
    }
    public void setUrl(String value) {
        _url = value;
    }
	
    public MediaDownload(MediaBgTask task) {
		super(task);
	}
	
	@Override
	public boolean sendRequest() {
		boolean result = false;
		if(_url == null || _url.length() == 0) {
			return result;
		}
		
		result = getRequest(_url);
		
		return result;
	}
	
}
