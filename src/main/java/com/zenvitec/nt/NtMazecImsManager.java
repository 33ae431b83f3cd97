/*
 * Provides static checks that always return false, and instance and static hooks for editor
 * lifecycle, input connection, soft-input, key and dictionary-update calls. Every one of these
 * hooks has an empty body or returns at once, and the key handlers report the key as unhandled.
 * getInstance builds a new object on every call, so instances share no state.
 */
package com.zenvitec.nt;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class NtMazecImsManager
{
	public interface ToggleListener
	{
		public void onToggleImeAndMazecShowBefore();
		public void onToggleImeAndMazecHideAfter();
	}
	
	/**
	 * Each call returns a fresh object rather than a shared one.
	 */
	public static NtMazecImsManager getInstance(){
		return new NtMazecImsManager();
	}

	public static boolean isUseMazec() {
		return false;
	}

	public static boolean isPurchasedMazec()
	{
		return false;
	}
	
	public static void onPurchasedMazec()
	{
	}

	public static void setToggleListener( ToggleListener listener )
	{
	}
	
	public static void toggleImeAndMazec()
	{
		return;
	}
	
	public void onDestroyEditorActivity(INtEditor activity)
	{
	}
	
	public void onNAEditorActivityExecDestory()
	{
		return;
	}
	
	public void onCreateEditorActivity(INtEditor activity){
	}
	
	public static void clearUpdateCheckFlag(Context context)
	{
	}
	
	public static void dictionaryUpdateCheckOnPurchaseOperation() {
	}
	
	public static void dictionaryUpdateCheckOnStartup() {
	}
	
	public static void dictionaryUpdateCheckOnUserOperation() {
	}
	
	public static void clearDownloadedDictionaries() {
	}
	
    public void startInput(InputConnection inputConnection, EditorInfo attribute) {
    	return;
    }
    
    public void finishInput(){
    	return;
    }

    public void showSoftInput(int flags, ResultReceiver resultReceiver){
    	return;
    }

    public void hideSoftInput(int flags, ResultReceiver resultReceiver){
    	return;
    }
    
    public void toggleSoftInput(int showFlags, int hideFlags){
    	return;
    }
    
	public void sendAppPrivateCommand(String action, Bundle data) {
	}

	/**
	 * Returning false leaves the key event to the caller.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event){
		return false;
	}
}
