/*
 * Keeps app files under the external storage root: JPEG snapshots go in DMVC, encoded frame files
 * in DMVC/VIDEO, and a text log in DMVC.log at the root. For runtime permission checks, a
 * first-ask flag per permission is stored in a private preferences file; requestPermission reads
 * it through isFirstTimeAsking and clears it through markPermissionAsked. Each file method first
 * resolves its directory through ensureDirectory, so a failed mkdirs makes it read, write or
 * delete at the storage root instead. initLog deletes and rewrites the log with device details,
 * and appendLog and logException add to it; these three methods synchronize on the helper
 * instance.
 */
package com.ralvaro.dmvc.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import com.ralvaro.common.util.BaseHelper;
import com.ralvaro.common.util.BitmapEncoder;

public class StorageHelper extends BaseHelper {

	private static String[] permissions = new String[] {
	    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * Callbacks for requestPermission, each handed back the request code the caller passed so one
	 * listener can tell requests apart.
	 */
	public static interface PermissionCallback {
		
		public void onPermissionGranted (int code);
		
		public void onFirstRequest (int code);
		
		public void onPermissionDenied (int code);
		
	}
	
	/**
	 * Does nothing when the permission is not needed, meaning below API 23 or already granted.
	 * Otherwise it asks the system again when a rationale applies, the answer going to the
	 * activity's onRequestPermissionsResult under code, or it invokes exactly one callback. The
	 * rationale check runs before the first-time flag.
	 */
	public static void requestPermission (Activity activity, String permission, PermissionCallback callback, int code) {
		if (needsPermission(activity, permission)) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				ActivityCompat.requestPermissions(activity, new String[] { permission }, code);
			} else if (isFirstTimeAsking(activity, permission)) {
				// Clearing the flag before the callback means the next call for this permission
				// reaches the rationale request or onPermissionDenied rather than onFirstRequest
				// again.
				markPermissionAsked(activity, permission, false);
				callback.onFirstRequest(code);
			} else {
				callback.onPermissionDenied(code);
			}
		}
	}
	
	/**
	 * The quoted T and Z are literal characters, not a zone offset, so a formatted value has the
	 * shape yyyy-MM-ddTHH:mm:ssZ with the hours in the formatter's time zone.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.GERMANY);

	/**
	 * Encodes bitmaps for saveCompressedBitmap; built once per helper from the constructor's
	 * context.
	 */
	private BitmapEncoder compressor;

	public StorageHelper(Context context) {
		super(context);

		compressor = new BitmapEncoder(context);
	}

	/**
	 * Stores the flag with the permission name as its key; apply updates the in-memory preferences
	 * at once and writes to disk in the background.
	 */
	public static void markPermissionAsked (Context context, String permission, boolean asked) {
		context.getSharedPreferences("first_time_asking_permission", Context.MODE_PRIVATE)
			.edit()
			.putBoolean(permission, asked)
			.apply();
	}
	
	/**
	 * True only on API 23 or later and only when the permission is not yet granted; below API 23
	 * it returns false without checking.
	 */
	public static boolean needsPermission(Context context, String permission) {
		return isRuntimePermissionSupported() &&
			ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
	}
	
	private static boolean isRuntimePermissionSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
	
	/**
	 * Reads the flag that markPermissionAsked writes and defaults to true when nothing is stored,
	 * so a permission never marked counts as a first request.
	 */
	public static boolean isFirstTimeAsking (Context context, String permission) {
		return context.getSharedPreferences("first_time_asking_permission", Context.MODE_PRIVATE)
			.getBoolean(permission, true);
	}
	
	/**
	 * Creates the directory specified in the path parameter if it doesn't already exist.
	 * @param path The path of the directory that should be created.
	 * @return The unchanged path if the directory exists or could be created, otherwise the path of the external storage directory. 
	 */
	private String ensureDirectory (String path) {
		// mkdirs creates DMVC together with DMVC/VIDEO. If creation fails, callers fall back to the
		// storage root.
		File directory = new File(path);
		
		if (!directory.exists()) {
			if (!directory.mkdirs()) {
				path = Environment.getExternalStorageDirectory().toString();
			}
		}
		
		return path;
	}
	
	public Bitmap loadBitmap(String fileName) {
		String                path = Environment.getExternalStorageDirectory() + "/DMVC/VIDEO";
		path = ensureDirectory(path);
		
		File                file = new File(path, fileName);
		// The buffer is sized from file.length(), which is 0 for a missing file; the
		// FileInputStream then throws, the exception is printed, and decoding the empty array
		// returns null.
		byte[]             bytes = new byte[(int) file.length()];
		BufferedInputStream buf = null;

		try {
			buf = new BufferedInputStream(new FileInputStream(file));
			buf.read(bytes, 0, bytes.length);
		} catch (IOException | OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			if (buf != null) {
				try {
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	public File saveBitmap(Bitmap bitmap, String fileName) {
		String            path = Environment.getExternalStorageDirectory().toString() + "/DMVC";
		path = ensureDirectory(path);

		// Without a name the file is named after the current time in milliseconds, e.g.
		// 1500000000000.jpg.
		if ( fileName == null )
			fileName = Calendar.getInstance().getTimeInMillis() + ".jpg";

		OutputStream     out  = null;
		File             file = null;

		try {
			file = new File(path, fileName);
			out  = new FileOutputStream(file);
			// Quality 100 is the highest JPEG setting; compress writes into the stream opened
			// above, and opening that stream already created the file.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			if ( !file.exists() ) {
				file.mkdirs();
				file.createNewFile();
			}
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if ( out != null ) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The File is returned even when an IOException cut the write short, so a non-null result
		// does not prove that the image was stored.
		return file;
	}

	public String getTimestamp () {
		Date date = new Date(new Date().getTime());
		return dateFormat.format(date);
	}

	public String saveCompressedBitmap(Bitmap bitmap) {
		String            path = Environment.getExternalStorageDirectory() + "/DMVC/VIDEO";
		path = ensureDirectory(path);
		
		// The name is the current time in milliseconds plus .dat, and only this bare name is
		// returned; deleteVideo and loadBitmap resolve such names against the same DMVC/VIDEO
		// directory.
		String fileName        = Calendar.getInstance().getTimeInMillis() + ".dat";
		
		FileOutputStream out  = null;

		try {
			File file  = new File(path, fileName);
			if ( !file.exists() ) {
				file.createNewFile();
			}
			// The encoded bytes are produced in full before the stream opens, so an encoding
			// failure leaves behind the empty file created above.
			byte[] data = compressor.encode(bitmap, Bitmap.CompressFormat.JPEG, 100);
			out         = new FileOutputStream(file);
			out.write(data);
			out.flush();
		} catch (IOException | OutOfMemoryError e) {
			// Any IOException or OutOfMemoryError makes the method return null instead of a name;
			// the finally block still closes the stream.
			return null;
		} finally {
			if ( out != null ) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return fileName;
	}
	
	public synchronized void initLog(Context context) {
		// Deleting first makes each call start a fresh log instead of appending to the previous
		// run's.
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DMVC.log");

		if (file.exists()) {
			file.delete();
		}
		
		try {
			// If createNewFile throws, every header line is skipped without any output.
			file.createNewFile();
			// Only the last header line passes true, so a single separator follows the whole
			// header block.
			appendLog("DMVC START " + getTimestamp(), false);
			appendLog("Manufacturer : " + Build.MANUFACTURER, false);
			appendLog("Model : " + Build.MODEL, false);
			appendLog("Kernel : " + System.getProperty("os.version") + Build.USER + "@" + Build.HOST, false);
			appendLog("Version : " + Build.VERSION.RELEASE, false);
			appendLog("Build number : " + Build.ID, false);
			try {
				appendLog("DMVC version : " + context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0).versionName, true);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
		}
	}
	
	public synchronized void appendLog(String text, boolean separator) {
		// Each call reopens the file in append mode and closes it, so no handle is kept between
		// calls and the text is flushed on close; synchronized keeps two threads using one helper
		// from interleaving entries.
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "DMVC.log");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
			}
		}
		
		BufferedWriter buf = null;
		
		try {
			buf = new BufferedWriter(new FileWriter(file, true));
			// Each entry ends with one newline; multi-line text such as a stack trace is written
			// as it is.
			buf.append(text + "\n");
			if (separator) {
				buf.append("---------------------------------\n");
			}	

		} catch (IOException e){	
		} finally {
			if (buf != null) {
				try {
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
		
	public synchronized void logException(Throwable e) {
		StringWriter sw = new StringWriter();
		// The full trace, causes included, is rendered into one string and written as a single
		// entry followed by a separator.
		e.printStackTrace(new PrintWriter(sw));
		String exceptionAsStr = sw.toString();
		appendLog(exceptionAsStr, true);
	}
	
	public boolean deleteVideo(String fileName) {
	    String path = Environment.getExternalStorageDirectory() + "/DMVC/" + "VIDEO";
	    path = ensureDirectory(path);
	    
	    File file = new File(path, fileName);
	    
	    // Returns false when the file is absent or cannot be removed; the name is resolved against
	    // DMVC/VIDEO, where saveCompressedBitmap stores its files.
	    return file.delete();
	}

	/**
	 * Reindents XML with an identity Transformer at two spaces per level; malformed input raises
	 * TransformerException, and a transformer that rejects the indent-amount key throws
	 * IllegalArgumentException, and in both cases the input is returned unchanged.
	 */
	public String formatXml (String input) {
        String result = input;
        
        try {
        	StreamSource source = new StreamSource(new StringReader(input));
        	StringWriter writer = new StringWriter();
        	StreamResult res = new StreamResult(writer);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(source, res);
            result = res.getWriter().toString();
        } catch (IllegalArgumentException | TransformerException e) {
        }
        return result;
    }
    
    public boolean isBlank (String input) {
    	// Only null and the empty string count as blank; whitespace such as " " does not.
    	return input == null || input.equals("");
    }
}
