/*
 * Shows a titled list of resolutions from R.array.list_resolution with a Cancel button. Tapping an
 * item passes its position to the listener set through setListener, while Cancel only dismisses.
 * The listener is kept in a plain field and not in the arguments bundle.
 */
package com.ralvaro.dmvc.gesture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ralvaro.dmvc.R;

public class ResolutionDialog extends DialogFragment implements
  DialogInterface.OnClickListener {

 public ResolutionListener listener;

 public static ResolutionDialog newInstance() {
  ResolutionDialog d = new ResolutionDialog();

  Bundle args = new Bundle();
  // The arguments bundle is left empty; no state is passed through it.
  d.setArguments(args);

  return d;
 }
 
 public void setListener(ResolutionListener listener) {
  this.listener = listener;
 }
 
 /**
  * Item taps use this separate listener so that the position goes to the ResolutionListener, while
  * the negative button is handled by this dialog's own onClick.
  */
 protected DialogInterface.OnClickListener createItemClickListener() {
  return new DialogInterface.OnClickListener() {

   @Override
   public void onClick(DialogInterface dialog, int which) {
    // a dialog that the system restored, after a rotation say, has lost the edit dialog it served
    if (listener != null) {
     listener.onResolutionSelected(which);
    }
   }
  };
 }

 @Override
 public void onClick(DialogInterface dialog, int which) {
  this.dismiss();
 }
 
 @Override
 public Dialog onCreateDialog(Bundle savedInstanceState) {
  AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
  dialog.setTitle(R.string.select_res).setItems(R.array.list_resolution, createItemClickListener());
  dialog.setNegativeButton(R.string.cancel, this);

  return dialog.create();
 }

}
