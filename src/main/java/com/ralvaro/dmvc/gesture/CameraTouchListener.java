/*
 * Turns touches on the camera stream view into panning and zooming of the shown image or into PTZ
 * commands, and steps between the cameras of the same recorder. A single-finger lift that is not
 * panning a zoomed image counts as a swipe when it travels more than a quarter of the view's width
 * or height, and as a tap otherwise. A tap toggles the activity's controls. Two-finger pinches
 * preview a scaled matrix on each move and commit it into baseMatrix when a finger lifts; under
 * PTZ control the pinch sends a zoom command instead. The mode field carries a gesture from its
 * down event to its up event, and the view's canvas state value 1 marks a zoomed image whose moves
 * pan instead of swipe.
 */
package com.ralvaro.dmvc.gesture;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;

import com.ralvaro.dmvc.MainActivity;
import com.ralvaro.dmvc.NetworkUtils;
import com.ralvaro.dmvc.camera.CameraClient;
import com.ralvaro.dmvc.data.model.Camera;
import com.ralvaro.dmvc.data.model.ServerConfig;
import com.ralvaro.dmvc.mjpeg.MjpegView;
import com.ralvaro.dmvc.playback.PtzTask;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider.DatabaseHelper;

import java.util.Date;
import java.util.List;

public class CameraTouchListener implements View.OnTouchListener {

 private final int MODE_NONE = 0;
 private final int MODE_DRAG = 1;
 private final int MODE_ZOOM = 2;

 private CameraClient streamHelper;
 private int mode;
 private Matrix baseMatrix = new Matrix();
 private PointF lastPoint = new PointF();
 private float startDistance;
 private float distance;
 private float scale = 1.0f;

 private List<Camera> cameraList;
 private MainActivity activity;
 private Camera camera;
 private Context context;
 private MjpegView view;
 private ServerConfig device;
 private boolean dragPending = false;
 private int cameraIndex;

 private float downX;
 private float downY;
 private float upX;
 private float upY;

 public CameraTouchListener(Context context, ServerConfig device,
   Camera camera) {
  this.context = context;
  this.device = device;
  this.camera = camera;
  // The context must be a MainActivity, or this cast throws.
  this.activity = (MainActivity) this.context;
  this.distance = 1f;
  this.startDistance = 1f;
  this.mode = MODE_NONE;

  DatabaseHelper db = DatabaseHelper.getInstance(context);
  // Loads the cameras sharing this camera's recorder, so that cameraIndex can step through them.
  this.cameraList = db.findCameras(this.camera.getRecorderId());
  db.closeDatabase();

  // indexOf returns -1 when the camera is not in the list; switchCamera then wraps that to an end
  // of the list.
  cameraIndex = this.cameraList.indexOf(this.camera);

  this.view = activity.getCameraView();

  this.streamHelper = new CameraClient(this.activity);
 }

 /**
  * Acts only on a gesture that began with ACTION_DOWN and clears mode, so one gesture sends at
  * most one command; direction 1 is a rightward swipe, and the result is always true.
  */
 private boolean onSwipe(float swipe, int direction) {
  if (mode != MODE_DRAG) {
   return true;
  }
  mode = MODE_NONE;
  // send the PTZ command for the swipe direction
  if (view.getPtzControl()) {
   if (direction == 1) {
    PtzTask task = new PtzTask(context, device, camera);
    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, -3);
   } else {
    PtzTask task = new PtzTask(context, device, camera);
    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, -2);
   }
  }
  return true;
 }

 /**
  * Reloads the list so cameras added or removed since construction count, then hides the view in
  * onPreExecute, picks the stream quality in the background, and in onPostExecute applies the
  * camera to the activity and view, restarts the source and sets the view's pause deadline 3000 ms
  * ahead.
  */
 private void switchCamera() {
  DatabaseHelper db = DatabaseHelper.getInstance(this.context);
  this.cameraList = db.findCameras(this.camera.getRecorderId());
  db.closeDatabase();

  // wrap around at both ends of the list
  if (cameraIndex >= cameraList.size()) {
   cameraIndex = 0;
  } else if (cameraIndex < 0) {
   cameraIndex = cameraList.size() - 1;
  }
  final Camera selected = cameraList.get(cameraIndex);
  new AsyncTask<Void, Void, String>() {
   private int responseCode;

   @Override
   protected String doInBackground(Void... params) {

    // On a mobile network the camera's mobile resolution is used, otherwise its wifi one; the
    // returned string also chooses which quality radio button gets checked.
    String quality = NetworkUtils.getActiveNetworkType(context) == ConnectivityManager.TYPE_MOBILE
      ? selected.getMobileResolution()
      : selected.getWifiResolution();
    responseCode = 200;
    return quality;
   }

   @Override
   protected void onPostExecute(String quality) {
    view.setIsRequesting(false);
    if (responseCode == 200) {
     camera = selected;

     activity.setCamera(selected);
     view.setCamera(selected);
     activity.updateButtonsForCamera(selected, view.getStreamMode());

     activity.getIoLayout().setVisibility(View.GONE);

     // In track mode the speed label starts again at 0x for the new camera.
     if (view.getStreamMode().equals("track")) {
      activity.getSpeedTextView().setText("0x");
     }

     activity.getRecorderNameTextView().setText(
       selected.getName().toString());
     activity.getQualityRadioButton(quality).setChecked(true);
    }

    activity.getRecorderNameTextView().setVisibility(View.VISIBLE);

    activity.scheduleHideControls();

    view.setVisibility(View.VISIBLE);

    view.startSource();

    view.setPauseUntil(new Date().getTime() + 3000);
   }

   @Override
   protected void onPreExecute() {
    view.setVisibility(View.INVISIBLE);
    view.setIsRequesting(true);
    activity.getProgressBar().setVisibility(View.VISIBLE);
    activity.getNoStreamImageView().setVisibility(View.GONE);

    activity.getRecorderNameTextView().setVisibility(View.INVISIBLE);
    view.setNextCamera(selected);
    view.disablePauseCheck();
    view.stall();
   }

  }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
 }

 /**
  * Same guard as onSwipe: only a pending drag sends the tilt command, and mode is cleared after
  * it.
  */
 private boolean sendPtzTiltDown() {
  if (mode != MODE_DRAG) {
   return true;
  }
  mode = MODE_NONE;
  if (view.getPtzControl()) {
   PtzTask task = new PtzTask(context, device, camera);
   task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, -4);
  }
  return true;
 }

 private boolean sendPtzTiltUp() {
  if (mode == MODE_DRAG) {
   if (view.getPtzControl()) {
    PtzTask task = new PtzTask(context, device, camera);
    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, -5);
   }
   mode = MODE_NONE;
  }
  return true;
 }
 
 /**
  * Maps the displayed image's corners, centred in the view with equal margins, through baseMatrix
  * and shifts the matrix back so no edge moves inward past its unzoomed place; e.g. with width
  * 1000 and image width 800 the margin is 100, and a left edge mapped to 150 gives offsetX -50.
  */
 private void clampMatrix(){
   // check the displacement of the matrix so that it's not out of range

   float[] destPoints = new float[4];
   float marginW = (view.getWidth() - view.getDestRect().width()) / 2;
   float marginH = (view.getHeight() - view.getDestRect().height()) / 2;

   float src[] = new float[] { marginW, marginH, view.getWidth() - marginW,
     view.getHeight() - marginH };

   baseMatrix.mapPoints(destPoints, src);

   float offsetX = 0.0f;
   float offsetY = 0.0f;

   // left or right edge
   if (destPoints[0] > marginW) {
     offsetX = marginW - destPoints[0];
   } else if (destPoints[2] < view.getWidth() - marginW) {
     offsetX = view.getWidth() - marginW - destPoints[2];
   }

   // top or bottom edge
   if (destPoints[1] > marginH) {
     offsetY = marginH - destPoints[1];
   } else if (destPoints[3] < view.getHeight() - marginH) {
     offsetY = view.getHeight() - marginH - destPoints[3];
   }

   baseMatrix.postTranslate(offsetX, offsetY);

   view.setTransformMatrix(baseMatrix);
 }

 /**
  * The index may go out of range here; switchCamera wraps it.
  */
 public void previousCamera() {
  cameraIndex = cameraIndex - 1;
  switchCamera();
 }

 public void nextCamera() {
  cameraIndex = cameraIndex + 1;
  switchCamera();

 }

 @Override
 public boolean onTouch(View v, MotionEvent event) {

  // While the view reports its pause as not expired, every touch is consumed and ignored.
  if (!view.isPauseExpired()) {
   return true;
  }

  // Masking the action lets the second finger's ACTION_POINTER_DOWN and ACTION_POINTER_UP match.
  switch (event.getAction() & MotionEvent.ACTION_MASK) {
  case MotionEvent.ACTION_DOWN:
   downX = event.getX();
   downY = event.getY();
   this.mode = MODE_DRAG;
   lastPoint.set(event.getX(), event.getY());
   return true;
  case MotionEvent.ACTION_UP:
   // On a zoomed image a lift only ends a pan: lastPoint is set only on ACTION_DOWN, so the
   // committed translation is the whole distance from touch-down to lift, followed by clamping.
   if (view.getCanvasState() == 1) {
    if (dragPending){
     baseMatrix.postTranslate(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
     dragPending = false;
     
     clampMatrix();
    }
    return true;
   }
   boolean handled = false;
   upX = event.getX();
   upY = event.getY();
   float deltaX = upX - downX;
   float deltaY = upY - downY;
   // The larger axis decides the swipe; e.g. with width 800 a move of dx -250, dy 40 exceeds 200
   // and swipes left, while dx -150 is a tap.
   if (Math.abs(deltaX) > Math.abs(deltaY)) {
    if (Math.abs(deltaX) > view.getWidth() * 0.25f) {
     if (deltaX < 0) {
      handled = onSwipe(deltaX, 0);
     } else {
      handled = onSwipe(deltaX, 1);
     }
    } else {
     mode = MODE_NONE;
     activity.toggleControls();
    }
   } else {
    if (Math.abs(deltaY) > view.getHeight() * 0.25f) {
     // Screen y grows downward, so a positive deltaY is a downward swipe.
     if (deltaY > 0) {
      handled = sendPtzTiltDown();
     } else {
      handled = sendPtzTiltUp();
     }
    } else {
     mode = MODE_NONE;
     activity.toggleControls();
    }
   }
   view.setCanvasState(-1);
   mode = MODE_NONE;
   return handled;

  case MotionEvent.ACTION_MOVE:
   // Under PTZ control, moves never change the image.
   if (view.getPtzControl()) {
    return true;
   }
   if (mode == MODE_DRAG) {

    deltaX = event.getX() - lastPoint.x;
    deltaY = event.getY() - lastPoint.y;
    // The preview works on a copy, so baseMatrix changes only when a gesture is committed.
    Matrix dragMatrix = new Matrix(baseMatrix);
    
    
    if (view.getCanvasState() == 1) {
    	// dragging
    	dragMatrix.postTranslate(deltaX, deltaY);
    	dragPending = true;
    } else {
     view.setCanvasState(0);
    }
    view.setTransformMatrix(dragMatrix);
   } else if (mode == MODE_ZOOM) {
    Matrix matrix = new Matrix(baseMatrix);
    deltaX = event.getX(0) - event.getX(1);
    deltaY = event.getY(0) - event.getY(1);
    distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    float s = distance / startDistance;
    
    
    matrix.postScale(s, s);
    // Scaling is about the origin, so this shift keeps the display centre fixed; e.g. width 1000
    // and s 2 move the centre 500 to 1000, and the added -500 puts it back at 500.
    matrix.postTranslate(view.getDispWidth() * (1 - s) / 2, (view.getDispHeight() * (1 - s) / 2));
    view.setTransformMatrix(matrix);
    view.setCanvasState(1);
    // Clearing this stops a later lift from applying a pan translation on top of the zoom.
    dragPending = false;
   }
   return true;

  case MotionEvent.ACTION_POINTER_DOWN:
   mode = MODE_ZOOM;
   deltaX = event.getX(0) - event.getX(1);
   deltaY = event.getY(0) - event.getY(1);
   startDistance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
   return true;

  case MotionEvent.ACTION_POINTER_UP:
   if (mode == MODE_ZOOM) {
    deltaX = event.getX(0) - event.getX(1);
    deltaY = event.getY(0) - event.getY(1);
    distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    float s = distance / startDistance;
    // Under PTZ control, spreading the fingers (s above 1) sends command 0 and pinching sends -1,
    // with no change to the matrix.
    if (view.getPtzControl()) {
     view.setCanvasState(-1);
     if (s > 1.0f) {
      PtzTask task = new PtzTask(context, device, camera);
      task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, 0);
     } else {
      PtzTask task = new PtzTask(context, device, camera);
      task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, -1);
     }
    } else {
     // scale holds the committed zoom; e.g. scale 1.5 with s 0.5 gives 0.75, which resets, while 1
     // with s 1.2 commits 1.2.
     if (scale * s > 1.0f) {
      baseMatrix.postScale(s, s);
      baseMatrix.postTranslate(view.getDispWidth() * (1 - s) / 2, (view.getDispHeight() * (1 - s) / 2));
      view.setTransformMatrix(baseMatrix);
      scale = scale * s;
      view.setCanvasState(1);
     } else {
      // zoomed out below original size: reset the transformation
      scale = 1.0f;
      // Passing null resets the matrix to identity.
      baseMatrix.set(null);
      view.setTransformMatrix(baseMatrix);
      view.setCanvasState(-1);
     }
    }
   }
   mode = MODE_NONE;
   return true;
  }

  return false;

 }

}
