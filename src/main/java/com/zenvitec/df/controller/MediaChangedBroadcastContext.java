/*
 * Broadcast payload for a media change that carries the media type given at construction; its
 * event name is always MEDIA_CHANGED, and getMediaType asserts this before returning the type.
 */
package com.zenvitec.df.controller;

/**
 * 「メディアが挿し変わった」ときのオブザーバーへ配信用イベントコンテキスト。
 *
 */
public class MediaChangedBroadcastContext extends BroadcastContext {
	private MediaChangedBroadcastContext.EventName _eventName = MediaChangedBroadcastContext.EventName.MEDIA_CHANGED;
	private ControllerContext.MediaType _mediaType;
	public MediaChangedBroadcastContext(ControllerContext.MediaType mediaType) {
		_mediaType = mediaType;
	}
	public EventName getEventName() {
		return _eventName;
	}
	
	public enum EventName {
		MEDIA_CHANGED,
	};
	public ControllerContext.MediaType getMediaType() {
		assert (_eventName == MediaChangedBroadcastContext.EventName.MEDIA_CHANGED);
		return _mediaType;
	}
}
