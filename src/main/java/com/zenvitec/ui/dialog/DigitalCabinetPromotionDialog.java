/*
 * Shows a promotion dialog built from its own layout, with a black background and the base class's
 * done, cancel and close flags turned off. The register button routes to onDone and the later
 * button cancels the dialog directly; each listener is attached only when its button is found in
 * the layout. Saved state is restored after the listeners are set, and the overridden callbacks
 * only delegate to the base class.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;

public class DigitalCabinetPromotionDialog extends UiDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mViewId = R.layout.dialog_dc_promotion;
        mDone = false;
        mCancel = false;
        mClose = false;
        mBackgroundBlack = true;
        final Dialog dlg = super.onCreateDialog(savedInstanceState);

        UiCurrentActivityManager.getInstance().getCurrentActivity().getResources();

        UiButton registBtn = (UiButton) dlg.findViewById(R.id.dlg_promo_dc_regist_btn);
        if (registBtn != null) {
            registBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onDone(view);
                }
            });
        }

        // 「あとで」ボタン
        UiButton laterBtn = (UiButton) dlg.findViewById(R.id.dlg_promo_dc_later_btn);
        if (laterBtn != null) {
        	laterBtn.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View view) {
        			// dlg is captured as a final local so this listener cancels the very dialog it
        			// belongs to, rather than going through onCancel.
        			dlg.cancel();
        		}
        	});
        }

        restoreInstanceStateIfAvailable(dlg);
        
        return dlg;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
    }

    @Override
    public void onDone(View view) {
        super.onDone(view);
    }    
    
    @Override
    public void onCancel(View view) {
        super.onCancel(view);
    }
    

}
