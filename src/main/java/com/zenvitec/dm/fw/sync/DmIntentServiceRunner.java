/*
 * Single IntentService component that runs every DmIntentService: it reads the class name set
 * under CLASS_NAME, creates an instance by its no-argument constructor and hands it the Intent and
 * base context.
 */
package com.zenvitec.dm.fw.sync;

import android.app.IntentService;
import android.content.Intent;

import com.zenvitec.cm.CmLog;

/** 
 * 各ストラテジー( IntentService ) インスタンス生成のための、 @see<IntentService> の実装クラス
 */
public class DmIntentServiceRunner extends IntentService {
    
    // クラス名を指定するための Intent 用キー
    static final String CLASS_NAME = "DmIntentService";
    
    public DmIntentServiceRunner() {
    
        super(DmIntentServiceRunner.class.getSimpleName());
    }

	@Override
	protected void onHandleIntent(Intent intent) {
    	try{
	    	//実行するクラスを取得
    		String fqcn = intent.getStringExtra(CLASS_NAME);
    		@SuppressWarnings("rawtypes")
			Class c = Class.forName(fqcn);
    		Object s = c.newInstance();
    		// Any other class is instantiated but nothing runs.
    		if(s instanceof DmIntentService){
    			((DmIntentService)s).onHandleIntent(intent, this.getBaseContext());
    		}
		}catch(Exception ex){
			// A missing extra, unknown class or failing constructor is logged here and not
			// rethrown.
			CmLog.error(ex);
		}
	}

}
