/*
 * Shows a camera picture on a SurfaceView, either live from a camera source or by playing back
 * saved frames. start() launches one reading thread and one RenderLoop that draws currentBitmap.
 * The reading thread is SourceReadLoop, which reads an MjpegSource, when mjpegSupport is set, and
 * StreamFetchLoop, which polls cameraClient.fetchFrame, otherwise. Sources are opened on a
 * separate thread by startSource or by a reconnect, which signals sourceReady under sourceLock to
 * wake a reader waiting for a non-null source. setFrameList stops live streaming and runs
 * FrameScrollLoop over saved frames. While recording is active, each accepted live frame is
 * written to the database on its own thread.
 */
package com.ralvaro.dmvc.mjpeg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvaro.dmvc.MainActivity;
import com.ralvaro.dmvc.NetworkUtils;
import com.ralvaro.dmvc.R;
import com.ralvaro.dmvc.camera.CameraClient;
import com.ralvaro.dmvc.camera.FrameRenderer;
import com.ralvaro.dmvc.camera.StorageHelper;
import com.ralvaro.dmvc.data.dao.SnapshotDao;
import com.ralvaro.dmvc.data.dao.VideoDao;
import com.ralvaro.dmvc.data.dao.sqlite.SnapshotSqliteDao;
import com.ralvaro.dmvc.data.dao.sqlite.VideoSqliteDao;
import com.ralvaro.dmvc.data.model.Camera;
import com.ralvaro.dmvc.data.model.Frame;
import com.ralvaro.dmvc.data.model.ServerConfig;
import com.ralvaro.dmvc.data.model.Snapshot;
import com.ralvaro.dmvc.data.model.Video;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider.DatabaseHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Custom view to display mjpeg camera stream 
 *
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback  {
	/**
	 * To display current time
	 */
	private TextView cameraTimeView;
	/**
	 * Compared against "live" and "track"; getTimestamp treats any value other than "live" as
	 * track mode.
	 */
	private String streamMode;
	private ViewGroup videoLayout;
	/**
	 * Text that updateOverlay puts in cameraTimeView; also stored with recorded frames and
	 * snapshots.
	 */
	private String currentTimestamp;
	/**
	 * Index into frameList of the next frame FrameScrollLoop draws; setVideoFrame may push it out
	 * of range, and the loop clamps it.
	 */
	private int videoFrame;
	/**
	 * Playback direction and speed: the sign picks the direction, 0 holds the frame, and a
	 * magnitude of 2 or more skips the 300 ms wait per frame.
	 */
	private int videoStep;
	/**
	 * Stream source mjpeg
	 */
    private MjpegSource source = null;
    /**
     * Set by stop() and cleared when SourceReadLoop starts; the reconnect retry loop ends once it
     * is true.
     */
    private boolean stopped;
    /**
     * Keeps FrameScrollLoop looping; cleared by stopFrameThread.
     */
    private boolean running = false;
    /**
     * Each live loop checks this at the top of every pass and returns once it is false.
     */
    private boolean streaming = false;
	/**
	 * True while startSource's opener thread runs; read errors then do not start a second
	 * reconnect.
	 */
	private boolean loading = false;
    /**
     * True while a reconnect opener runs; startSource does nothing meanwhile.
     */
    private boolean reconnecting = false;
    /**
     * Database preview of nextCamera, shown by RenderLoop while the pause is active; null means it
     * is loaded on the next pass.
     */
    private Bitmap nextBitmap = null;
    /**
     * Epoch milliseconds; isPauseExpired is false until the clock passes it, and permanently false
     * for -1, so incoming frames are dropped during that time.
     */
    private long pauseUntil = 0;
    /**
     * Stream position in track mode; null makes getTimestamp return "" and sendTrackPosition send
     * "end".
     */
    private Date trackTime = null;
    /**
     * When false, both live readers sleep 50 ms per pass instead of reading.
     */
    private boolean fetching = true;//未设置会没有预览
    private boolean ptzControl = false;
    private CameraClient cameraClient;
    private Bitmap currentBitmap = null;
    /**
     * Image takeSnapshot saves; only the live paths update it, not FrameScrollLoop.
     */
    private Bitmap snapshotBitmap = null;
    
    /**
     *已经录屏幕
     */
    private boolean recordingActive = false;
    /**
     * Video row being recorded; its id tags each saved Frame.
     */
    private Video recording;
    private StorageHelper fileStorage;
    private VideoDao recordingStore;
    private SnapshotDao snapshotStore;
	private Paint paint = new Paint();
    private Rect destRect;
    private Canvas canvas = null;
    private Thread streamThread;
    private Thread renderThread;
    private Thread sourceThread;
    private Thread frameThread;
    private volatile Thread frameSaveThread;
    /**
     * Bytes counted on mobile networks only; compared with networkDataLimit, which is in
     * megabytes.
     */
    private long networkData = 0;
    private long networkDataLimit;
    private int networkType;
	private boolean playing = false;
    /**
     * Keeps the over-limit warning to one showing until the count falls back under the limit.
     */
    private boolean dataLimitExceeded;
    private boolean mjpegSupport;
    /**
     * -1 draws without the transform matrix; 0 and 1 draw through transformMatrix when a source
     * exists.
     */
    private int canvasState  = -1;
    private Matrix transformMatrix = null;
    private List<Frame> frameList;
    private FrameRenderer bitmapTransformer;
	/**
	 * While true, updateOverlay leaves the progress bar visible.
	 */
	private boolean requesting = false;
	/**
	 * Set by stall() and cleared by each accepted frame; while true the progress bar stays
	 * visible.
	 */
	private boolean stalled;
    
    /**
     * Point in time in milliseconds after which the timestamp is updated,
     * -1 disables the update.
     */
    private long trackTimeLimit;
	/**
	 * One Runnable instance reused by every playback thread; each run resets videoFrame to 0 and
	 * videoStep to 1.
	 */
	private FrameScrollLoop frameChangeLoop;
	private SurfaceHolder holder;
	/**
	 * Displayed width
	 */
	private int dispWidth;
	/**
	 * Displayed height
	 */
	private int dispHeight;
	/**
	 * Scale mode displayed image
	 */
	private int scaleMode;
    
    /**
     * getTimestamp uses this day-first format when the device language is German, and the
     * month-first one otherwise.
     */
    private static final SimpleDateFormat germanDateFormat = new SimpleDateFormat(
            "dd.MM.yyyy HH:mm:ss", Locale.GERMAN);
    private static final SimpleDateFormat usDateFormat = new SimpleDateFormat(
            "MM-dd-yyyy HH:mm:ss", Locale.US);
    /**
     * 已经加载到的摄像机
     */
    public static int nextCameraId = -1;
	private MainActivity activity;
	private Camera camera;
	/**
	 * 连接的录像机
	 */
	private ServerConfig recorder;
	private Camera nextCamera;
	/**
	 * SourceReadLoop waits on sourceReady while source is null; the source openers and stop()
	 * signal it under this lock.
	 */
	final Lock sourceLock = new ReentrantLock();
	final Condition sourceReady = sourceLock.newCondition();
    
    /**
     * Drawing loop with no sleep between passes: while the pause is active it shows the next
     * camera's preview, then locks the canvas, draws currentBitmap scaled by computeDestRect,
     * posts the canvas and refreshes the overlay.
     */
    class RenderLoop implements Runnable {
        
        /**
         * 在屏幕绘制当前图像bitmap
         */
        public void run() {
            
            while (true) {
            	
            	if( streaming == false ) return;
            	
                if( !isPauseExpired()) {
                    
                    // Loaded at most once per setNextCamera call; needs nextCamera to be set.
                    if( nextBitmap == null ) {
                    	DatabaseHelper helper = DatabaseHelper.getInstance( activity );
                    	Bitmap bitmap = helper.loadPreview(nextCamera.getRecorderId(), nextCamera.getId());
                    	nextBitmap = bitmapTransformer.renderFrame( bitmap );
                    	helper.closeDatabase();
                    }
                    
                    // Also replaces snapshotBitmap, so a snapshot taken during the pause saves
                    // this preview.
                    setBitmap( nextBitmap );
                }
                
                try {
                	
                    // lockCanvas returns null while the surface is not ready; drawing is then
                    // skipped, but the overlay still updates.
                    canvas = holder.lockCanvas();
                    
                    if(canvas != null) {
                    	
                        canvas.save();
                        
        	            // Same monitor as setDisplaySize, so dispWidth and dispHeight cannot
        	            // change while a rectangle is computed.
        	            synchronized( holder ) {
        	            
        	            	switch (canvasState) {
        	            	// Balances the canvas.save() above.
        	            	case -1: canvas.restore(); break;
        	            	case 0:
        	            	case 1:
        	            		if( source != null ) {
        	                        canvas.drawColor(Color.BLACK);

        	                        if( currentBitmap != null ) {
        	                            int width = currentBitmap.getWidth();
        	                            int height = currentBitmap.getHeight();
        	                            destRect = computeDestRect( width, height );
        	                        	canvas.concat( transformMatrix );
        	                        	canvas.drawBitmap(currentBitmap, null, destRect, paint);
        	                        }
        	                    }
        	            		break;
        	            	}
        	            	
        	                // Runs after the switch whenever a bitmap exists, clearing to black
        	                // and drawing again; in states 0 and 1 the canvas still carries the
        	                // concatenated matrix here.
        	                if(currentBitmap != null) {
        	                    int width = currentBitmap.getWidth();
        	                    int height = currentBitmap.getHeight();
        	                    
        	                    destRect = computeDestRect( width, height );

        	                    canvas.drawColor(Color.BLACK);
        	                    canvas.drawBitmap(currentBitmap, null, destRect, paint);
        	                }
        	            }
                    }
                    
                } catch(Exception e) {
                } finally {
                    // Any exception in drawing is swallowed above, so the canvas is still posted
                    // and the loop goes on.
                    if(canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                    updateOverlay();
                }
            }
        }
    }
    
    class StreamFetchLoop implements Runnable {
    	
        /**
         * Polling reader used when mjpegSupport is false: one fetchFrame call per pass, using the
         * current active network type.
         */
        public void run() {
        	
            while(true) {
            	
                if( streaming == false ) return;
                
                if( fetching == false ) {
            		try { Thread.sleep(50); }
            		catch (InterruptedException e) {}//在指定的毫秒数内让当前正在执行的线程休眠
                	continue;
                }
                FrameRenderer.FrameResult result;
                result = cameraClient.fetchFrame(recorder, camera, NetworkUtils.getActiveNetworkType(activity), streamMode);
                
                // Only a 200 result counts toward network data and can replace the frame, and the
                // frame is taken only once the pause has expired.
                if(result.status == 200) {
                    
                	addNetworkData( result.contentLength );
                	
                    if( isPauseExpired() && result.bitmap != null ) {
                    	currentBitmap = result.bitmap;
                    	snapshotBitmap = currentBitmap;
                    	if (currentBitmap != null) stalled = false;
                        updateTimestamp( result.timestamp );
                        if (recordingActive) saveRecordedFrame();
                    }
                } else {
                    // On a failed fetch in track mode, the current trackTime, or "end", is sent to
                    // the recorder again.
                    if (isPauseExpired() && streamMode.equals("track")) {
                        sendTrackPosition();
                    }
                }
            }
        }
    }
    
    /**
     * 更新流程image
     *
     */
    class SourceReadLoop implements Runnable {
        
        public void run() {

        	// Cleared here so a stopped flag left by an earlier stop() does not end reconnects in
        	// this run.
        	stopped = false;
            while(true) {
                if (streaming == false) {
                	return;
                }
                try {
                	sourceLock.lock();

                	// The loop guards against spurious wakeups and ends once stop() clears
                	// streaming. An interrupt leaves the wait with source possibly null, which the
                	// check before reading handles.
                	while (source == null && streaming) {
                		// signaled when stream becomes available
                		activity.runOnUiThread(new Runnable() {
                			public void run() {
                				activity.getNoStreamImageView().setVisibility(View.VISIBLE);
                			}
                		});
                		sourceReady.await();
                	}
                } catch ( InterruptedException e ) {
                	Log.e("MjpegView", "Interrupt exception while waiting stream null");
                } finally {
                	sourceLock.unlock();
                }
                if (fetching == false) {
                	try { Thread.sleep(50); }
                	catch (InterruptedException e) {}
                }
                else {
            		try {
            			//bitmap capture here
            			
            			if( source != null ) {
            				// Counts source.readLength() bytes on each pass, before the frame is
            				// read.
            				addNetworkData(source.readLength());
                            Bitmap bitmap;
                            try {
                                bitmap = source.readFrame();
                            } catch (NullPointerException e) {
                                continue;
                            }
                            // Frames read while the pause is active are dropped.
                            if (bitmap == null || !isPauseExpired()) {
                                continue;
                            }
                            stalled = false;
                            setBitmap(bitmap);
                            // Passing null makes updateTimestamp take the track time from
                            // source.getDate().
                            updateTimestamp(null);

                            if( recordingActive ) {
                            	saveRecordedFrame();
                            }
            			}
            			
            		} catch (IOException | OutOfMemoryError | IndexOutOfBoundsException | NegativeArraySizeException ex) {
            			// Reconnect only if startSource's opener is not already opening a source.
            			if (!loading)  {
            				reconnecting  = true;
            				// With source null, the next pass waits on sourceReady until the new
            				// opener signals.
            				source = null;
            				// Waits for the previous opener so only one thread assigns source at a
            				// time.
            				joinThread(sourceThread);
            				sourceThread = new Thread(new Runnable() {
            					public void run() {
            						source = cameraClient.openMjpegStream( recorder, camera, streamMode , networkType);
            						// Retries every 30 s; the wait is split into 10 ms sleeps,
            						// 3000 per round, so setting stopped ends it within about 10
            						// ms.
            						int timeout = 30 * 1000;
            						int counter = 0;

            						while (source == null && !stopped) {
            							try {
            								Log.w("MJPEG Thread", "Resend stream request after " + timeout + " milisec"); 
            								counter = 0;
    										while (stopped == false) {
	    										if (counter >= timeout)
	    											break;
	    										Thread.sleep(10);
	    										counter = counter + 10;
	    									}
    									} catch (InterruptedException e) {
    										e.printStackTrace();
    									}
            							if (stopped)
            								break;
            							else 
            								source = cameraClient.openMjpegStream( recorder, camera, streamMode , networkType);
            						}
            						// The signal is sent even when source is still null after
            						// stop(); the waiting loop then sees streaming cleared and ends.
            						try {
            			                sourceLock.lock();
            			                sourceReady.signal();
            			            } finally {
            			            	sourceLock.unlock();
            			            	reconnecting  = false;
            			            }

            						// After reopening in track mode, the current position is sent
            						// to the recorder again.
            						if (streamMode.equals("track")) { 
            							sendTrackPosition();
            						}
            					}
            				});
            				if( sourceThread.getState() == Thread.State.NEW )
            					sourceThread.start();
            			}
            		}
                }
            } // while (true)
        } // run
    }
    
    /**
     * 播放录制的帧
     *
     */
    class FrameScrollLoop implements Runnable {
        
        /**
         * Playback loop: each pass draws frameList[videoFrame], moves the index one step in
         * videoStep's direction and, at normal speed, waits 300 ms; it runs until running is
         * cleared.
         */
        public void run() {
			videoFrame = 0;
			videoStep  = 1;
        	while( running == true ) {
            	
        		// Paused playback polls every 50 ms.
        		if( playing == false ) {
            		try { Thread.sleep(50); }
            		catch (InterruptedException e) { }
                	continue;
                }

	    		// Before the start: hold on frame 0.
	    		if( videoFrame < 0 ) {
	    			videoFrame = 0;
	    			videoStep = 0;
	    		}
	    		
	    		// Past the end: hold on the last frame and click the end-of-track button on the UI
	    		// thread. With an empty list the index becomes -1.
	    		if( videoFrame >= frameList.size() ) {
	    			videoFrame = frameList.size()-1;
	    			videoStep = 0;
	    			
	    			final ImageButton endOfTrackButton = ((ImageButton)videoLayout.findViewById(R.id.end_of_track_btn));
	    			
	    			post( new Runnable() {
	    				public void run() {
	    					endOfTrackButton.callOnClick();
	    				}} );
	    		}
        		
				Frame frame = frameList.get( videoFrame );
    			if( videoStep !=0 ) {
    				// Dividing by the magnitude gives ±1, so a step of -3 moves back one frame,
    				// like -1; the magnitude only decides the sleep below.
    				videoFrame += (videoStep / Math.abs(videoStep));
    			}
        		currentTimestamp = frame.getTimestamp();
        		currentBitmap = fileStorage.loadBitmap( frame.getLocation() );
				
        		// A frame that cannot be loaded ends the thread, while running and playing stay
        		// true.
        		if(currentBitmap == null) return;

        		int width = currentBitmap.getWidth();
				int height = currentBitmap.getHeight();
				destRect = computeDestRect( width, height );
				
				canvas = holder.lockCanvas();
				
	            synchronized( holder ) {
                    if(canvas != null) {
                        canvas.drawColor(Color.BLACK);
                        canvas.drawBitmap(currentBitmap, null, destRect, paint);
                        // updateOverlay only posts to the UI thread, so holding the holder lock
                        // here does not block on it.
                        updateOverlay();
                    }
	            }
	            
    			if(canvas != null) {
    				holder.unlockCanvasAndPost(canvas);
    			}
    			
    			// With a step of 2 or more in either direction, frames follow as fast as they
    			// load.
    			if( videoStep <= -2 || 2 <= videoStep ) continue;

    			try { Thread.sleep(300); }
                catch (InterruptedException e) { }
        	}
        }
    }
    
    
	
    /**
	 * 初始化服务
	 * @param context
	 */
	private void initServices( Context context ) {
		// The cast requires the view to be inflated inside a MainActivity.
		activity = (MainActivity) context;
		holder = getHolder();
		holder.addCallback(this);
		frameChangeLoop = new FrameScrollLoop();
		
		setFocusable(true);//默认处于可选中状态
		
		// 4: best fit keeping the aspect ratio
		scaleMode = 4;
		// A view is not yet laid out in its constructor, so these are usually 0; surfaceChanged
		// sets the real size.
		dispWidth = getWidth();
		dispHeight = getHeight();
		cameraClient = new CameraClient(context);
		fileStorage = new StorageHelper(context);
    	bitmapTransformer = new FrameRenderer(context);
    	
		recordingStore = new VideoSqliteDao(activity);
		snapshotStore = new SnapshotSqliteDao(activity);
	}
	
	/**
	 * Mjpeg view 构造函数
	 * @param context
	 * @param attrs
	 */
    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initServices( context );
    }
    
    /**
     * network limit test method
     * @param nbytes the bytes count to add to network statistic data, need >= 0
     */
    private void addNetworkData(int nbytes) {
    	// Only traffic on a connected mobile network is counted.
    	if( NetworkUtils.isNetworkConnected(activity) && NetworkUtils.getActiveNetworkType(activity) == ConnectivityManager.TYPE_MOBILE ) {
    		networkData += nbytes;
    		// The limit is in megabytes; for a limit of 50, the warning fires after 52,428,800
    		// bytes.
    		if( networkData > networkDataLimit * (1024 * 1024f) ) {
    			if( dataLimitExceeded ) return;
    			activity.runOnUiThread(new Runnable() {
					public void run() {
			    		activity.getNetworkStatisticItem().setIcon( R.drawable.highlight_download );
			    		Toast.makeText( activity, R.string.exceed_data_limit, Toast.LENGTH_LONG).show();
					}});

    			dataLimitExceeded = true;
    		} else {
        		// Dropping back under the limit, for example after setNetworkData, allows the
        		// warning to be shown again.
        		dataLimitExceeded = false;
    		}
    	}
    }
    
    /**
     * 等待线程结束
     * @param t
     */
    private void joinThread( Thread t ) {
    	// Returns at once for a null or finished thread.
    	if( t == null ) return;
    	if( t.isAlive() == false ) return;
    	
    	boolean retry = true;
    	// Interrupts are swallowed and the join is retried, so this returns only once the thread
    	// has ended.
    	while(retry) {
    		try {
    			t.join();
    			retry = false;
    		}catch(InterruptedException e) { }
    	}
    }
    
    /**
     * Update timestamp to new time
     * @param time
     */
    private synchronized void updateTimestamp( Date time ) {
    	// Updates only after trackTimeLimit has passed; any exception, such as a null streamMode,
    	// is swallowed and leaves the old timestamp.
    	try {
    		if( isTrackTimeExpired() ) {
    			if( streamMode.equals( "track" ) ) {
    				// The argument is used only when there is no source; otherwise the source's
    				// date wins.
    				trackTime = time;
    				if( source != null )
    					trackTime = source.getDate();
    			}
    			currentTimestamp = getTimestamp();
    		}
    	} catch(Exception e) { }
    }
    
    /**
     * 设置显示的大小
     * @param width
     * @param height
     */
    public void setDisplaySize(int width, int height) {
        // Uses the holder monitor that the render loops hold while computing rectangles.
        synchronized(holder) {
            dispWidth = width;
            dispHeight = height;
        }
    }

    /**
     * Epoch milliseconds until which the loops drop new frames and RenderLoop shows the next
     * camera's preview.
     */
    public void setPauseUntil(long pauseUntil) {
    	this.pauseUntil = pauseUntil;
    }

    /**
     * Set stream mode
     * @param streamMode track/live
     */
    public void setStreamMode(String streamMode) {
    	this.streamMode = streamMode;
    }
    /**
     * 设置当前播放的bitmap
     * @param bitmap
     */
    public synchronized void setBitmap(Bitmap bitmap) {
    	currentBitmap = bitmap;
    	snapshotBitmap = bitmap;
    }
    
    /**
     * 外部通过此函数传入源
     * @param source
     */
    public void setSource(MjpegSource source) {
		this.source = source;
    }
    
    public void disableFetch() {
    	fetching = false;
    }
    public void enableFetch() {
    	fetching = true;
    }
    
    /**
     * Disable/enable check of pause date
     */
    public void disablePauseCheck() { pauseUntil = -1; }
    /**
     * 0 is in the past, so isPauseExpired becomes true at once.
     */
    public void enablePauseCheck() { pauseUntil = 0; }
    
    /**
     * Disable/enable track time date
     */
    public synchronized void setTrackTimeLimit(long period) {
        trackTimeLimit = period;
    }
    
    public synchronized void clearTrackTimeLimit() {
    	trackTimeLimit = -1;
    }
    
    /**
     *是否已超过跟踪时间限制
     * @return true:当前时间已超过限制
     */
    public boolean isTrackTimeExpired() {
        // Example: with a limit of now + 5000, this stays false for the next 5 seconds; with 0 it
        // is true at once.
        return( trackTimeLimit != -1 && new Date().getTime() > trackTimeLimit );
    }
    /**
     *是否已超过暂停时间
     * @return true:当前时间已超过暂停时间
     */
    public boolean isPauseExpired() {
        return( pauseUntil != -1 && new Date().getTime() > pauseUntil );
    }

    /**
     * To display current time
     * @param view
     */
    public void setDisplayCameraTimeView( TextView view ) {
    	cameraTimeView = view;
    }
    
	/**
	 * Gives the target rectangle for a width x height image on the dispWidth x dispHeight surface;
	 * any scaleMode other than 1, 4 or 8 yields null.
	 */
	private Rect computeDestRect( int width, int height ) {
		Rect destRect = null;
		
		// 1: centered without scaling
        if(scaleMode == 1 ) {
            int posX = dispWidth / 2 - width / 2;
            int posY = dispHeight / 2 - height / 2;
            destRect = new Rect(posX, posY, posX + width, posY + height);
            
        // 4: best fit keeping the aspect ratio
        } else if(scaleMode == 4 ) {
            // Example: a 640x480 image on a 1080x1920 display gives ratio 1.333 and a height of
            // 810, which fits, so the result is Rect(0, 555, 1080, 1365).
            float mjpegImageRatio = (float) width / (float) height;
            
            int dispResultWidth  = dispWidth;
            int dispResultHeight = (int) ((float) dispResultWidth / mjpegImageRatio);

            // Example: on a 1920x1080 display the height would be 1440, so it is capped at 1080
            // and the width becomes 1440, giving Rect(240, 0, 1680, 1080).
            if (dispResultHeight > dispHeight) {
                dispResultHeight = dispHeight;
                dispResultWidth = (int) ((float) dispResultHeight * mjpegImageRatio);
            } 

            int posX = dispWidth / 2 - dispResultWidth / 2;
            int posY = dispHeight / 2 - dispResultHeight / 2;
            destRect = new Rect(posX, posY, posX + dispResultWidth, posY + dispResultHeight);
            
        // 8: fill the whole display
        } else if(scaleMode == 8 ) {
            destRect = new Rect(0, 0, dispWidth, dispHeight);
        }
        
        return( destRect );
	}
	
	private String getTimestamp() {
        SimpleDateFormat sdf;
        if (Locale.getDefault().getLanguage().equals("de")) {
            sdf = germanDateFormat;
        } else {
            sdf = usDateFormat;
        }

        Date d;
        // Live mode shows the device clock, not a time carried by the frame.
        if (streamMode.equals("live")) {
            d = Calendar.getInstance().getTime();
        } else {
			// track
            if (trackTime != null) {
		        d = trackTime;
            } else {
		        return "";
            }
        }
        return sdf.format(d);
	}

	/**
	 *  play recorded video
	 */
	private void startPlayback() {

		// Stops live streaming and an earlier playback first, so only this frame loop draws to
		// the surface.
		stop();
		stopFrameThread();
		
		// Both flags are set before the thread starts so the loop neither exits nor pauses on its
		// first check.
		playing = true;
		running = true;
		frameThread = new Thread( frameChangeLoop );
		frameThread.start();
	}
	/**
	 * 保存录屏的帧
	 */
	private void saveRecordedFrame() {
		// One thread per frame. currentBitmap and currentTimestamp are read when the thread runs,
		// which may already be a later frame. The first saved frame becomes the preview, and
		// stopRecording waits for the latest of these threads, then relies on that preview to
		// keep the video.
		frameSaveThread = new Thread(new Runnable() {
			public void run() {
				// If the compressed image could not be stored, no Frame row is written.
				String location = fileStorage.saveCompressedBitmap( currentBitmap );
				if( location == null ) return;

				DatabaseHelper helper = DatabaseHelper.getInstance( activity );
				Frame frame = new Frame( recording.getVideoId(), currentTimestamp, location );
				helper.insertEntity( frame, DatabaseHelper.FRAME_INDEX );
				// The first thread to get here sets the preview and updates the video row.
				if( recording.getPreview() == null ) {
					recording.setPreview( currentBitmap );
					helper.updateEntity( recording, DatabaseHelper.VIDEO_INDEX );
				}
				helper.closeDatabase();
			}});
		frameSaveThread.start();
	}
	
	/**
	 * 更新显示当前的时间stamp
	 */
	private void updateOverlay() {
    	
    	// Posts to the UI thread on every render pass; cameraTimeView must be set through
    	// setDisplayCameraTimeView first.
    	activity.runOnUiThread(new Runnable() {
    		public void run() {
    			cameraTimeView.setText( currentTimestamp );
    			// The progress bar is hidden only when no request is pending, the pause has
    			// expired and the stream is not stalled.
    			if (activity.getProgressBar().getVisibility() == View.VISIBLE && !requesting && isPauseExpired() && stalled == false) {
    				activity.getProgressBar().setVisibility(View.GONE);
    			}
    			if (activity.getNoStreamImageView().getVisibility() == View.VISIBLE && streaming) {
    				activity.getNoStreamImageView().setVisibility(View.GONE);
    			}
    		}});
	}
	
	private void sendTrackPosition() {
   		// Sent when no track time is set.
   		String trackTimeStr = "end";
		if (trackTime != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(trackTime);
			// Builds yyyyMMddHHmmss with each field zero-padded to two digits; the month is
			// 0-based in Calendar, so a Calendar month of 2 becomes "03".
			trackTimeStr = ""
                + cal.get(Calendar.YEAR)
                + (cal.get(Calendar.MONTH) + 1 < 10 ? ("0" + (cal.get(Calendar.MONTH) + 1)) : (cal.get(Calendar.MONTH) + 1))
                + (cal.get(Calendar.DAY_OF_MONTH) < 10 ? ("0" + cal.get(Calendar.DAY_OF_MONTH)) : cal.get(Calendar.DAY_OF_MONTH))
                + (cal.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + cal.get(Calendar.HOUR_OF_DAY) : cal.get(Calendar.HOUR_OF_DAY))
                + (cal.get(Calendar.MINUTE) < 10 ? "0" + cal.get(Calendar.MINUTE) : cal.get(Calendar.MINUTE))
                + (cal.get(Calendar.SECOND) < 10 ? "0" + cal.get(Calendar.SECOND) : cal.get(Calendar.SECOND));
		}
   		cameraClient.sendCommand(recorder, camera, "setPos", 0, trackTimeStr, mjpegSupport);
	}
	
    public void start() {
    	// Ends any saved-video playback so it does not draw on the surface alongside the live
    	// loops.
    	stopFrameThread();
    	streaming = true;
    	// The reader type follows mjpegSupport at call time; a reader that is still alive is kept
    	// whatever its type.
    	if (mjpegSupport) {
			streamThread = startThreadIfIdle(streamThread, new SourceReadLoop());
    	} else {
    		streamThread = startThreadIfIdle(streamThread, new StreamFetchLoop());
    	}
		renderThread = startThreadIfIdle(renderThread, new RenderLoop());
    }
    
    public void stopFrameThread() {
    	running = false;
    	playing = false;
    	
    	// Waits until the playback thread sees running cleared, retrying after interrupts.
    	if( frameThread != null && frameThread.isAlive() ) {
    		boolean retry = true;
    		while( retry ) {
    			try {
    				frameThread.join();
    				retry = false;
    			} catch( InterruptedException e ) { }
    		}
    	}
    }
    
    /**
     * The source is closed before the joins so a blocked read can return. stopped ends the
     * reconnect retry loops, and the signal ends a read loop that waits for a source.
     */
    public void stop() {
    	streaming = false;
    	if (source != null) {
    		source.close();
    	}
    	stopped = true;
    	try {
    		sourceLock.lock();
    		sourceReady.signal();
    	} finally {
    		sourceLock.unlock();
    	}

    	joinThread(streamThread);
    	joinThread(renderThread);
    	joinThread(sourceThread);
    	// Called only after all the stream threads have ended.
    	cameraClient.stopStream();
    }

    public Thread startThreadIfIdle(Thread existingThread, Runnable loop) {
    	// Returns the existing thread while it is alive, so repeated start() calls do not add a
    	// second loop.
    	if (existingThread == null || !existingThread.isAlive()) {
        	Thread thread = new Thread(loop);
        	thread.start();
        	return thread;
    	}
    	return existingThread;
    }

	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		// Keeps the drawing rectangle in step with the real surface size.
		setDisplaySize(width, height);
	}
	
	public void surfaceCreated(SurfaceHolder surfaceHolder) { }
	
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) { }
	
	public void takeSnapshot() {
		// Taken into a local variable so frames arriving during the save do not change the saved
		// image.
		final Bitmap bitmap = snapshotBitmap;
		if (bitmap == null)
			return;

		new AsyncTask<Void, Void, File>() {
			Toast toast;
			Snapshot snapshot;
			
			protected File doInBackground(Void... param) {
			// The name comes from the current time down to milliseconds plus the zone offset.
			String timestamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSSZ",
					Locale.US).format(Calendar.getInstance().getTime());
			// snapshot is created in onPreExecute, which runs on the UI thread before this method.
			snapshot.setTimestamp(currentTimestamp);
			String filename = timestamp + ".jpg";
			File file = fileStorage.saveBitmap(bitmap, filename);
			if(file != null) {
			// Scanning the file and sending the broadcast both make the new image known to the
			// media store.
			MediaScannerConnection.scanFile(activity, new String[] { file.getAbsolutePath() }, null,
			new MediaScannerConnection.OnScanCompletedListener() { // callback
			public void onScanCompleted(String path, Uri uri) {
			}
			});
			
			Uri uri = Uri.fromFile(file);
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
			activity.sendBroadcast(intent);
			}
			return file;
			}
			
			protected void onPostExecute(File file) {
			// The saving toast is dismissed whether or not the file was written.
			toast.cancel();
			if (file != null) {
				snapshot.setFileName( file.getName() );
			    try {
			        // An insert failure is only logged; the image file stays on disk.
			        int snapshotId = snapshotStore.insert(snapshot);
			        snapshot.setSnapshotId(snapshotId);
			    } catch (Exception e) {
			        Log.e("MjpegView", "Cannot insert snapshot to db");
			    }
			}
			}
			
			@Override
			protected void onPreExecute() {
			toast = Toast.makeText(activity, R.string.snapshot_saving, Toast.LENGTH_LONG);
			toast.show();
			snapshot = new Snapshot();
			// camera and recorder must be set before a snapshot is taken.
			snapshot.setCameraId(camera.getId());
			snapshot.setRecorderId(recorder.getId());
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void startRecording() {
    	Toast.makeText( activity, R.string.start_recording, Toast.LENGTH_SHORT).show();
		// Pauses any saved-video playback.
		playing = false;
		recording = new Video( activity.getString(R.string.default_name) );
	    // The row is inserted first because every saved Frame needs its id.
	    int videoId = recordingStore.insert( recording );
	    recording.setVideoId( videoId );
		recordingActive = true;
	}

	/**
	 * A recording without a saved frame (preview still null) is deleted, once the frame being
	 * saved is written.
	 */
	public void stopRecording() {
		if (recordingActive) {
			recordingActive = false;
			// Only the most recently started save thread is awaited.
			joinThread(frameSaveThread);

			if( recording.getPreview() != null ) {
				Toast.makeText( activity, R.string.stop_recording, Toast.LENGTH_SHORT).show();
			} else {
				recordingStore.delete(recording);
				Toast.makeText(activity, R.string.cannot_record, Toast.LENGTH_SHORT).show();

			}
		}
	}

	public boolean isPlaying() {
		return playing;
	}

	/**
	 * Whether the saved-video playback thread runs.
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * The shown time follows the stream again.
	 */
	public synchronized void resetTrack() {
		// 0 is always in the past, so isTrackTimeExpired is true and the next frame updates the
		// timestamp.
		trackTimeLimit = 0;
	}

	/**
	 * Ends what stop() leaves running: the saved-video playback and a recording in progress.
	 */
	public void release() {
		stopFrameThread();
		stopRecording();
	}
	
	public Canvas getCanvas() {
		return canvas;
	}
	
	public int getCanvasState() {
		return canvasState;
	}
	
	public Rect getDestRect() {
		return destRect;
	}
	
	public int getDispHeight() {
		return dispHeight;
	}
	
	public int getDispWidth() {
		return dispWidth;
	}
	
	public long getNetworkData() {
		return networkData;
	}
	
	public long getNetworkDataLimit() {
		return networkDataLimit;
	}
	public int getNetworkType() {
		return networkType;
	}
	public boolean getPtzControl() {
		return ptzControl;
	}
	public String getStreamMode() {
		return streamMode;
	}
	
	public void pause() {
		playing = false;
	}
	
	public void resume() {
		playing = true;
	}
	
	public void startSource() {
		// Does nothing while a reconnect opener runs, which keeps two openers from racing.
		if (!reconnecting) {
			loading = true;
			// Captured so the new opener starts only after the previous one has finished.
			final Thread earlierOpener = sourceThread;
			final Thread opener = new  Thread (new Runnable() {
				public void run() {
					source = cameraClient.openMjpegStream(recorder, camera, streamMode , networkType);
					try {
                        sourceLock.lock();
                        sourceReady.signal();
					} finally {
						sourceLock.unlock();
						// Cleared only after the waiting reader has been signaled.
						loading = false;
					}
				}
			});
			sourceThread = opener;
			// Bound to the calling thread's Looper, so startSource must be called on a thread that
			// has one; the join and start run there after one second.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					joinThread(earlierOpener);
					opener.start();
				}
			}, 1000);
		}
	}
	
	public void stall() {
		stalled = true;
	}
	
	public boolean isMjpegSupport() {
		return mjpegSupport;
	}
	public void setCamera(Camera camera) {
		this.camera = camera;
	}
	public void setCanvasState(int canvasState) {
		this.canvasState = canvasState;
	}
	public void setFrameList(List<Frame> frameList) {
		this.frameList = frameList;
		// Starts playback at once, which stops live streaming.
		startPlayback();
	}
	public void setIsRequesting(boolean requesting) {
		this.requesting = requesting;
	}
	public void setMjpegSupport(boolean mjpegSupport) {
		this.mjpegSupport = mjpegSupport;
	}
	public void setNetworkData(long networkData) {
		this.networkData = networkData;
	}
	public void setNetworkDataLimit(long networkDataLimit) {
		this.networkDataLimit = networkDataLimit;
	}
	public void setNetworkType(int networkType) {
		this.networkType = networkType;
	}

    public void setNextCamera(Camera nextCamera) {
    	this.nextCamera = nextCamera;
    	// Clearing the preview makes RenderLoop load the new camera's preview on its next pass.
    	nextBitmap = null;
    	nextCameraId = nextCamera.getId();
    }
	public void setPtzControl(boolean ptzControl) {
		this.ptzControl = ptzControl;
	}
	public void setRecorder(ServerConfig recorder) {
		this.recorder = recorder;
	}
	/**
	 * Sets Stream Track TIme
	 * @param trackTime yyyymmddhhmmss
	 */
    public void setTrackTime(String trackTime) {
        Date date = null;
        if (trackTime != null) {
	        Calendar cal = Calendar.getInstance();
	        // Reads fixed offsets of yyyyMMddHHmmss, subtracting one from the month for Calendar;
	        // the milliseconds keep the current clock value. A shorter string throws
	        // StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
	        cal.set(
	        	Integer.parseInt(trackTime.substring( 0, 4)),
	        	Integer.parseInt(trackTime.substring( 4, 6)) - 1,
	        	Integer.parseInt(trackTime.substring( 6, 8)),
	        	Integer.parseInt(trackTime.substring( 8,10)),
	        	Integer.parseInt(trackTime.substring(10,12)),
	        	Integer.parseInt(trackTime.substring(12,14))
	        );
	        date = cal.getTime();
        }

    	// A null argument clears the track time.
    	this.trackTime = date;
    }
    public void setTransformMatrix(Matrix transformMatrix) {
    	this.transformMatrix = transformMatrix;
    }
    public void setVideoFrame(int videoMovement) {
    	// Other values are ignored; indexes pushed out of range are clamped by FrameScrollLoop on
    	// its next pass.
    	switch (videoMovement) {
		case 1: // end of track
			videoFrame = frameList.size() - 1;
			break;
		case 0: // begin of track
			videoFrame = 0;
			break;
		case 2: // next frame
			videoFrame += 1;
			break;
		case 3: // previous frame
			videoFrame -= 1;
			break;
		}
    }
	/**
	 * Layout containing the end of track button
	 * @param videoLayout
	 */
	public void setVideoLayout(ViewGroup videoLayout) {
		this.videoLayout = videoLayout;
	}
	public void setVideoStep(int videoStep) {
		this.videoStep = videoStep;
		// Pulls an out-of-range index back before the loop clamps it, because the loop's clamp
		// would also reset this new step to 0; for example, index -1 with step 1 becomes index 0.
		if( videoFrame < 0 && videoStep > 0) videoFrame = 0;
		if( videoFrame >= frameList.size() && videoStep < 0 ) videoFrame = frameList.size() - 1;
	}
}
