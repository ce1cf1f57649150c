/*
 * Shows modal message dialogs built from string resource ids, plus a blocking spinner for video
 * fetching. The public show methods differ only in icon, title and listener. All of them route
 * through buildDialog, which shows the dialog at once and returns nothing to the caller.
 */
package com.garlavo.android.sportsnet.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.garlavo.android.sportsnet.R;

public class DialogUtil {

    public static void showError(Context context, int message){
        buildDialog(context, message, android.R.drawable.ic_dialog_alert,
                R.string.COMMON_DIALOG_TITLE_ERROR, null);
    }
    
    public static void showError(Context context, int message, DialogInterface.OnClickListener listener){
        buildDialog(context, message, android.R.drawable.ic_dialog_alert,
                R.string.COMMON_DIALOG_TITLE_ERROR, listener);
    }
    

    public static void showAlert(Context context, int message){
         buildDialog(context, message, android.R.drawable.ic_dialog_alert,
                 R.string.COMMON_DIALOG_TITLE_ALERT, null);
    }
    

    public static void showMessage(Context context, int message){
        buildDialog(context, message, android.R.drawable.ic_dialog_info,
                R.string.COMMON_DIALOG_TITLE_INFO, null);
    }

    public static void showMessage(Context context, int message, DialogInterface.OnClickListener listener){
        buildDialog(context, message, android.R.drawable.ic_dialog_info,
                R.string.COMMON_DIALOG_TITLE_INFO, listener);
    }

     
    /**
     * The single button is added as the negative button with an OK label, and a null listener
     * leaves a button that only dismisses the dialog. Because the dialog is not cancelable, back
     * cannot close it, so that button is the only way out.
     */
    private static void buildDialog(Context context, int message, int icon, int title,
                                    DialogInterface.OnClickListener listener){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        builder.setIcon(icon);
        builder.setTitle(title);
        builder.setMessage(message);        
        builder.setNegativeButton(R.string.ALERT_DIALOG_BUTTON_OK, listener);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Returns null when activity is null. Neither back nor a touch outside closes the spinner, so
     * the caller must keep the returned dialog and dismiss it.
     */
    public static ProgressDialog showFethcingVideo(FragmentActivity activity){
        if(activity == null) return null;
        
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(activity.getString(R.string.COMMON_DIALOG_MESSAGE_FETCHVIDEOS));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        
        return progressDialog;
    }
}
