/*
 * Callback through which ResolutionDialog hands back the position of the chosen resolution item.
 */
package com.ralvaro.dmvc.gesture;

public interface ResolutionListener {
 
 void onResolutionSelected(int which);

}
