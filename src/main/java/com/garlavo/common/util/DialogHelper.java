/*
 * Builds start-up AlertDialogs through builder and attaches their click listeners. finishing makes
 * the listener that ends the activity only when asked. showLinkDialog reuses that listener after
 * opening the link, so both of its buttons close the same way.
 */
package com.garlavo.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Start-up dialogs. None can be cancelled, so only their buttons decide what happens next.
 */
public final class DialogHelper {

   private DialogHelper() {
   }

   /**
    * The button finishes the activity.
    */
   public static void showErrorDialog(final Activity activity, String title, String message, String button) {
      // The error dialog always passes true, so its only button ends the activity.
      builder(activity, title, message).setPositiveButton(button, finishing(activity, true)).show();
   }

   /**
    * The positive button opens link; with finish set, either button then finishes the activity.
    */
   public static void showLinkDialog(final Activity activity, String title, String message, String positive,
         String negative, final String link, final boolean finish) {
      // One listener instance serves both buttons, so the finish flag has the same effect whether
      // the user follows the link or declines.
      final DialogInterface.OnClickListener close = finishing(activity, finish);
      builder(activity, title, message).setPositiveButton(positive, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            // The link is opened before close runs, so with finish set the viewing activity is
            // started before this one finishes.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            close.onClick(dialog, which);
         }
      }).setNegativeButton(negative, close).show();
   }

   /**
    * The button runs onClose, which may be null.
    */
   public static void showMessageDialog(Activity activity, String title, String message, String button,
         final Runnable onClose) {
      builder(activity, title, message).setPositiveButton(button, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            if (onClose != null) {
               onClose.run();
            }
         }
      }).show();
   }

   private static AlertDialog.Builder builder(Activity activity, String title, String message) {
      // setCancelable(false) keeps back presses from dismissing the dialog, so every way out goes
      // through a button listener.
      return new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false);
   }

   private static DialogInterface.OnClickListener finishing(final Activity activity, final boolean finish) {
      return new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            // With finish false the listener does nothing, but the dialog still closes, because an
            // AlertDialog button dismisses it after its listener runs.
            if (finish) {
               activity.finish();
            }
         }
      };
   }
}
