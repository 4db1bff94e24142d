/*
 * Shows one shared, cancelable loading dialog and counts overlapping show requests in static
 * fields. A nested show call reuses the open dialog, and the dialog closes only after a matching
 * number of dismiss calls.
 */
package com.drasavia.hunjie.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.drasavia.aiwoba.R;

public class DialogLoding {

	public static Dialog mDialog = null;
	/**
	 * Number of show calls not yet matched by a dismiss. It is 0 when no dialog is open, and it is
	 * shared across all instances.
	 */
	public static int flag = 0;
	
	public void showRoundProcessDialog(Context mContext,int v) {
        if (mDialog == null) {
            mDialog = new AlertDialog.Builder(mContext).create();
            mDialog.show();
            mDialog.setContentView(v);
            mDialog.setCancelable(true);
            flag =1;
        } else {
        	// A later call ignores its context and layout and keeps the dialog that is already
        	// open.
        	flag++;
        }
    }
	public void showRoundProcessDialog(Context mContext) {
        if (mDialog == null) {
            mDialog = new AlertDialog.Builder(mContext).create();
            mDialog.show();
            mDialog.setContentView(R.layout.loading);
            mDialog.setCancelable(true);
            flag =1;
        } else {
        	flag++;
        }
    }

    public void dissmissDialog() {
        if (mDialog!=null) {
        	flag--;
        	// Example: two shows and then one dismiss leave flag at 1 with the dialog still open.
        	// The second dismiss brings flag to 0 and closes it.
        	if(flag<=0){
        		flag = 0;
	        	try{
		            mDialog.dismiss();
		        }catch(Exception e){
		        	mDialog = null;
		        }
	            mDialog = null;
        	}
        }
    }
	
}
