/*
 * Installs a process-wide handler for uncaught exceptions that writes each one to the app's log
 * through StorageHelper and then passes it on to the handler that was in place before.
 */
package com.ralvaro.dmvc;

import android.app.Application;

import com.ralvaro.dmvc.camera.StorageHelper;

public class DMVCApplication extends Application {

	private Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
		
		
		@Override
		public void uncaughtException(Thread thread, Throwable throwable) {
			StorageHelper storageHelper = new StorageHelper(getApplicationContext());
			storageHelper.logException(throwable);
			// re-throw critical exception further to the os (important)
			defaultHandler.uncaughtException(thread, throwable);
		}
	};

	private Thread.UncaughtExceptionHandler defaultHandler;

	public DMVCApplication() {
		// Captured before it is replaced, so the new handler can forward to it.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
	}
}
