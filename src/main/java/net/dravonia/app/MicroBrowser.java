/*
 * Hosts a native page engine inside an Android View: native code draws pages into a Bitmap, and
 * the view shows that bitmap through a pan/zoom Matrix and passes touches back in bitmap
 * coordinates. The static jni* helpers are called from native code to create bitmaps, measure and
 * draw text, decode images, unzip archives and download files into cacheDir. onDraw drives the
 * frame loop. The first draw sizes the bitmap and initializes the engine. Later draws call
 * update(), act on the returned UPD_ code and the flags in the shared MBUpdParam mMBP, and render
 * when a redraw is requested. A RefreshTask thread runs queued HTTP requests and hands their
 * results back to the engine on the UI thread, along with a once-per-second background tick.
 */
package net.dravonia.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.PictureDrawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.support.annotation.Keep;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.larvalabs.svgandroid.SVGBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.dravonia.app.util.UniqueID;

/**
 * Acts as its own touch listener and implements MyActivity. The overridden MyActivity methods
 * either delegate to the hosting Activity or react to the end of URL jumps started through target.
 */
public class MicroBrowser extends View implements View.OnTouchListener, MyActivity {

	/**
	 * Static switch for the optional Log calls across the class; isVerbose() returns it.
	 */
	public static boolean verbose;
	
	public static boolean staticVarInitialized = false;
	
	/**
	 * Set from native getColorDepth() in nativeInitStuff. A value of 2 makes jniCreateBitmap and
	 * jniDecodeImageFile produce RGB_565 bitmaps; any other value gives ARGB_8888.
	 */
	public static int BPP = 4;
	/**
	 * Used only when isAppInStore is set: onFirstDraw copies it into mMBP.sta and closes the app
	 * unless it equals 0x100.
	 */
	public static int lvlResult;
	public static boolean bStorageSubfolder = true;
	public static boolean isAppInStore = false;
	public static boolean isLite = false;
	public static boolean useAndroidUI = false;
	public static boolean runInBackgroundEnabled;
	public static boolean isLongBackPressed;
	/**
	 * Set by onKillme just before the activity is finished; the constructor clears it again.
	 */
	public static boolean killme;
	/**
	 * Application cache directory, assigned in nativeInitStuff. It is the base directory for
	 * jniDecodeImageFile, jniUnzipFile, loadFileInCache and downloads. It stays null until the
	 * first view is constructed, and loadFileInCache refuses to run while it is null.
	 */
	public static File cacheDir;
	/**
	 * Set by wakeUp(). onResume consumes it to keep the screen on, and while it is set the
	 * RefreshTask tick skips its background update.
	 */
	static boolean isWakeUp = false;
	static boolean lockScreenOn = false;
	
	/**
	 * Static, so only the first initMicroBrowser after class load or after onDestroy runs the full
	 * native init(); later calls run reinit(). An expired trial also resets it.
	 */
	private static boolean firstInit = true;
	
	public static String mUSBPath = null;	// /storage/11F9-1514
	public static String OEM_NAME;
	private static boolean isWebServerStarted = false;
	
	public static final int INIT_OK = 0;
	public static final int INIT_LIC_ERROR = -2;
	/**
	 * Stays -1 until init() has run, then holds INIT_OK or INIT_LIC_ERROR. While it is not
	 * INIT_OK, handleUpdateEventsFromMicroBrowser discards every requested navigation.
	 */
	public static int initCode = -1;
	
	/**
	 * Event codes posted to the activity through sendMicroBrowserEvent, which delivers them to
	 * MicroBrowserEventsHandler.onMicroBrowserEvent on the UI thread.
	 */
	static final int START_URL_JUMP = 101;
	static final int OPEN_MY_KEYBOARD = 106;
	static final int ON_EXPIRED_APP = 108;
	static final int NOTIFY_CLOSE_MB = 130;
	static final int SHOW_STATUS_BAR = 131;
	static final int HIDE_STATUS_BAR = 132;
	static final int MAIN_UI = 301;
	static final int START_WEBVIEW = 305;
	
	// self.func()
	static final int OPEN_OPT_MENU = 120;
	static final int OPEN_CALCULATOR = 121;
	static final int MB_GO_BACK = 122;
	static final int MB_CLOSE = 123;
	
	/**
	 * Sent for UPD_HANDLE_ERROR so that the activity can react to a configuration error.
	 */
	static final int MB_CONFIG_ERROR = 400;

	public static final String TAG = "MicroBrowser";

	public static final String WEB_BIND_IP = "127.0.0.1";
	public static final int WEB_PORT = 8085;

	public static final int T_PPO = 1;
	public static final int T_CONTAINER = 5;
	public static final int T_PASSWORDPPO = 9;
	public static final int T_PASSWORDCONTAINER = 10;
	
	// Special names for setSipValue(), readVal() and writeVal() functions
	public static final int T_SPECIAL_VAR = 99;
	/**
	 * Used both as bits in mMBP.notify_flags and as request codes for requestPermission and
	 * onRequestPermissionsResult; each bit is identical to its request code.
	 */
	public static final int REQ_READ_PERMISSION_BIT = 0x10;
	public static final int REQ_READ_PERMISSION = REQ_READ_PERMISSION_BIT;
	public static final int REQ_WRITE_PERMISSION_BIT = 0x20;
	public static final int REQ_WRITE_PERMISSION = REQ_WRITE_PERMISSION_BIT;

	// update() events
	public static final int UPD_NONE = 0;
	/**
	 * Return codes of native update(). handleUpdateEventsFromMicroBrowser dispatches on them, and
	 * of these codes only UPD_REDRAW makes it return true and lead to render().
	 */
	public static final int UPD_REDRAW = 1;
	public static final int UPD_RESIZE_BITMAP = 2;
	public static final int UPD_OPEN_SIP = 3;
	public static final int UPD_DOWNLOAD_FILE = 4;
	public static final int UPD_START_ACTIVITY = 5;
	public static final int UPD_NOTIFY_USER = 6;
	public static final int UPD_SHOW_VALIDITY = 7;				// Show days left for app validity (trial app)
	public static final int UPD_SHOW_MESSAGEBOX = 8;
	public static final int UPD_KILLME = 9;
	public static final int UPD_NOTIFY_FLAGS = 10;
	public static final int UPD_HANDLE_ERROR = 11;
	public static final int UPD_SHOW_STATUSBAR = 12;
	public static final int UPD_HIDE_STATUSBAR = 13;
	public static final int UPD_KEEP_SCREEN_ON = 14;
	public static final int UPD_STOP_SCREEN_ON = 15;

	
	/**
	 * Parameter block shared with native code and passed to most native calls. The engine writes
	 * fields such as sHref, newHref or sMessage into it, and the Java side reads them after each
	 * update(). onBackPressed can replace it with a fresh instance.
	 */
	public MBUpdParam mMBP;
    /**
     * When true, rescaleMe and onFirstDraw fit the whole bitmap into the view instead of starting
     * from the identity matrix.
     */
    public boolean bIsAutoScale;

	public static native void setVerbose(int verbose);

	public static native int init(Bitmap bitmap, int w, int h);

	public static native int reinit(Bitmap bitmap, int w, int h);

	public static native int onBackPressed(MBUpdParam upd);

	public static native void setAppNames(String appName, String appTitle);
	
	public static native void setAppVersion(String version, int code);

	public static native void setStationName(String stationName);
	
	public static native void setSipValue(int type, String name, String val);
		
	public static native int setStartURL(String url);

	public static native void setCacheDir(String absolutePath);
	
	public static native void setStorageDir(String absolutePath);
	
	public static native void setAppFilesDir(String filesDir);

	public static native void setRealScreenSize(int width, int height);

	public static native int setMBParam(String oemCustomerName, MBUpdParam par);
	
	public static native int setScaleFactor(MBUpdParam par, float factor);
	
	public native static void setPaused(int paused);
	
	public static native int setNewURL(String url, MBUpdParam upd);

	public static native int startWebServer(int port, String ip);

	public static native int getWebServerStatus();
	
	public static native void stopWebServer();
	
	public static native void useNativeUI(boolean enabled);
	
	public static native void useNativeMessageBox(boolean enabled);
	
	public static native int setHttpResult(HttpReq req, Object native_HttpReq, int resultCode);

	public static native int getColorDepth();

	public static native int getSelectableObjectAt(MotionEvent event, int x, int y);
	
	/**
	 * Returns one UPD_ code per call. onFirstDraw calls it with a null bitmap so the engine can
	 * react to the new page size before a bitmap exists.
	 */
	public static native int update(Bitmap bmp, long samplingRate, MBUpdParam upd);

	public static native String getVersion();
	
	public static native void setUDID(String udid);

	public static native int isLockScreenOn();

	public static native String readVal(int type, String name);

	public static native void writeVal(int type, String name, String txt);

	public static native void clearHistory();

	public static native int closeLog();

	public static native void render(Bitmap bmp);

	/**
	 * execute native touch event handler 
	 * event 0: DOWN 1: UP 2: MOVE
	 */
	public static native void onTouch(int event, int actpointerid, int x, int y);

	public static native void setAppContext(Context context);

	public static native void mouseMove(final MotionEvent event, final int x, final int y);

	private static native void nativeInit();
	
    
	/**
	 * Gesture state for the pan/zoom branch of onTouch. DOWN becomes DRAG and UP becomes NONE at
	 * the end of each handled event, and ZOOM lasts from a two-finger press until a finger lifts.
	 */
	int mode = NONE;
	boolean isFling = false;
	boolean isPanning = false;
	boolean isPaused = true;
	boolean isEditing = false;
	/**
	 * Starts at -1 (unknown), so the first RefreshTask tick always reports the screen state to
	 * native code; after that it only reports changes.
	 */
	int gIsScreenOn = -1;

	private int targetSdkVersion = 0;
	/**
	 * Set by the constructor and by resetBitmap; the next onDraw then runs onFirstDraw and shows
	 * the loading overlay instead of a page.
	 */
	private boolean firstDraw = true;
	private boolean configChanged = false;
	private boolean forceUpdateScreenSize = false;

	int numberOfFingers = 0;
	boolean panningOrZoomEnabled = false;
	
	/**
	 * Per-pointer flags indexed by MotionEvent pointer id. checkMouseDownEvent sets them when a
	 * touch hits a selectable object, and onViewReleased clears them when that pointer lifts.
	 */
	private boolean[] objDragEnabled = new boolean[10];
	private boolean[] triggerMouseDown = new boolean[10];
	
	// Remember some things for zooming
	private Matrix matrix;
	private Matrix savedMatrix;
	private Matrix matrixOne;

	public static final int UP = 3;
	public static final int DRAG = 2;
	public static final int ZOOM = 4;
	public static final int DOWN = 1;
	public static final int NONE = 0;
	
	/**
	 * Two taps form a double tap when their down times differ by less than 300 ms and the second
	 * lies strictly within 20 px of the first on both axes.
	 */
	public static final long DOUBLE_TAP_TIME_MS = 300;
	public static final int DOUBLE_TAP_DELTA = 20;
	
	private long startTime;
	private long endTime;

	private float totalAnimDx;
	private float totalAnimDy;

	private PointF mid = new PointF();
	private float oldDist = 1f;
	Point screenSize = new Point();
	Point realScreenSize;
	
	/**
	 * Scale copied from matrix in updateMyPosition. Touch coordinates are divided by it to convert
	 * view pixels into bitmap pixels.
	 */
	PointF zoomScaleFactor = new PointF(1f, 1f);

	private Interpolator animateInterpolator;

	Activity activity;

	MotionEvent eventTap= null;
	/**
	 * On-screen rectangle covered by the scaled bitmap, recomputed by updateMyPosition. It is used
	 * for hit-testing offsets and by doLayout.
	 */
	private RectF myPos = new RectF(0, 0, 1, 1);

	/**
	 * Set when a running URL jump is aborted from onPause or onBackPressed; starting a new jump
	 * clears it.
	 */
	public boolean wantClose = false;

	public boolean bIsPanZoomEna = true;
	public boolean bAntiAlias = false;

	/**
	 * Start page given by the caller. bUrlDone marks it as already confirmed, so startUrlJump
	 * skips the target round trip, and usingStartURLArgument makes Back leave the app instead of
	 * reloading the default page.
	 */
	String startURL = null;
	boolean bUrlDone = false;
	boolean usingStartURLArgument = false;

    Target target;
    private GestureDetector gestures;

	RefreshTask refreshTask;
	private long mStartTime;

	public String appName = TAG;

	public String s_loading = "Loading...";
	public String s_error = "Error";
	public String s_ok = "OK";
	
	public String stationName = "";

	private String lastUsbPath = null;

	private Bitmap mBitmap;
	/**
	 * Filtered copy of mBitmap at the current scale, created lazily in onDraw when bAntiAlias is
	 * set. Any change of scale or content sets it to null so that it is rebuilt.
	 */
	private Bitmap scaledBitmap;

	public boolean isLoading() {
        return mMBP.isLoading;
    }

	public MicroBrowser(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (context instanceof Activity)
			activity = (Activity) context;

		targetSdkVersion = getTargetSdkVersion();
		
		// Must run before screenSize.set below: it creates mMBP when it is null and fills
		// screenWidth/screenHeight from the real display size.
		nativeInitStuff();
		
		eventTap = null;
		killme = false;
		isPaused = true;
		isEditing = false;
		lockScreenOn = false;
		isWakeUp = false;
		gIsScreenOn = -1;
		
		screenSize.set(mMBP.screenWidth, mMBP.screenHeight);

		matrix = new Matrix();
		savedMatrix = new Matrix();
		matrixOne = new Matrix();

		// Scroll and fling callbacks from GestureListener come back into onViewScroll and the
		// animation methods. onTouch feeds the detector only in certain modes.
		gestures = new GestureDetector(context, new GestureListener(this));

		mBitmap = null;
		scaledBitmap = null;
		firstDraw = true;

		mStartTime = System.currentTimeMillis();
		
		// Set touch event listener
		setOnTouchListener(this);

		// Set Focus to this View
		setFocusable(true);
		
		// Created last because it takes the view and its current app name; setAppName keeps
		// target.title in step later.
		target = new Target(this, getAppName());
	}

	
	/* some functions will be called from native ... */
	@Keep
	public static Bitmap 
	jniCreateBitmap(int w, int h) {
		// Called from native code, so @Keep stops the method from being removed or renamed by
		// shrinking.
		return Bitmap.createBitmap(w, h,
				(BPP == 2) ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
	}
	
	@Keep
	public static float 
	jniGetStringWidth(String text, String fontName, int fontSize, int fontSizeIndex) {
        // fontSizeIndex is used as the pixel text size. The low two bits of fontSize select the
        // Typeface style (normal, bold, italic, bold italic), and a null font name falls back to
        // the "Arial" family.
        Paint pnt = new Paint();
        pnt.setLinearText(true);
        pnt.setTextSize(fontSizeIndex);
        pnt.setTypeface(Typeface.create(fontName != null ? fontName : "Arial", (fontSize & 0x3)));
        return pnt.measureText(text);
	}

	@Keep
	public static int 
	jniGetNrOfCharWithinWidth(String text, String fontName, int fontSize, int fontSizeIndex, int maxwidth) {
        int nrOfChar = 0;
        Paint pnt = new Paint();
        pnt.setLinearText(true);
        pnt.setTextSize(fontSizeIndex);
        pnt.setTypeface(Typeface.create(fontName != null ? fontName : "Arial", (fontSize & 0x3)));
        
        // Fast path: text that is strictly narrower than maxwidth fits completely. Otherwise the
        // loop counts prefixes until the first one wider than maxwidth. For example, if "abc" has
        // prefix widths 10, 20 and 30 and maxwidth is 25, the result is 2. Text exactly as wide as
        // maxwidth goes through the loop and still returns its full length.
        float realWidth = pnt.measureText(text);
        if (realWidth < maxwidth)
        	return text.length();
        else {
        	for (int idx = 1; idx <= text.length(); idx++) {
        		if (pnt.measureText(text.substring(0, idx)) > maxwidth)
        			break;
        		nrOfChar++;
        	}
        }
        
        return nrOfChar;
	}
	
	@Keep
	public static int
	jniGetFontHeight(String fontName, int fontSize, int fontSizeIndex) {
        int fontHeight = 0;
        Paint pnt = new Paint();
        pnt.setLinearText(true);
        pnt.setTextSize(fontSizeIndex);
        pnt.setTypeface(Typeface.create(fontName != null ? fontName : "Arial", (fontSize & 0x3)));
        Paint.FontMetricsInt metricInt = pnt.getFontMetricsInt(); 
		// The ascent is negative in FontMetricsInt, so negating it and adding the descent gives
		// the full glyph height, without leading.
		fontHeight = -metricInt.ascent + metricInt.descent;
		// Correct too small descent for small font sizes
			if (fontSizeIndex < 15)
			fontHeight++;
        return fontHeight;        
	}
	
	@Keep
	public static void
	jniDrawTextWithAngle(Bitmap bmp, String text, int width, int height, int pos, String fontName, int fontSize, int fontSizeIndex, int fontColor, int alpha, float angle) {
		
		// Nothing is drawn for empty text. A null text would throw here, before the try block.
		if (text.isEmpty())
			return;
		
		try {
			Canvas canvas = new Canvas(bmp);

			Paint pnt = new Paint();
			pnt.setAntiAlias(true);
			pnt.setLinearText(true);
			pnt.setTextSize(fontSizeIndex);
			pnt.setColor(fontColor);
			pnt.setAlpha(alpha);
			
	        boolean isMultiline = false;
	        // Bit 0x20 of pos asks for multi-line output and is removed, so the remaining bits
	        // only encode alignment: 1 horizontal center, 2 right, 4 vertical center, 8 bottom.
	        if ((pos & 0x20) != 0) {
	        	isMultiline = true;
	        	pos &= ~0x20; 
	        }
	        
	        String fontname = fontName;
	        if (fontname == null)
	            fontname = "Arial";
	           
	        // Bits 0x04 and 0x08 of fontSize add underline and strike-through on top of the
	        // bold/italic style taken from the low two bits.
	        if ((fontSize & 0x04) != 0)
	        	pnt.setFlags(pnt.getFlags() | Paint.UNDERLINE_TEXT_FLAG);		// UNDERLINED
	        if ((fontSize & 0x08) != 0)
	        	pnt.setFlags(pnt.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);		// STRIKED
	            
	        Typeface typeface = Typeface.create(fontname, (fontSize & 0x3));		// BOLD, ITALIC 
	        pnt.setTypeface(typeface);
	        
	        Paint.FontMetricsInt metricInt = pnt.getFontMetricsInt(); 
			// Line pitch for multi-line text includes the font leading, unlike jniGetFontHeight.
			int lineHeight = -metricInt.ascent + metricInt.descent + metricInt.leading;

        	if (angle != 0) {
    			// The rotation is about the center of the whole bitmap, not of the text box, and
    			// is undone by the matching restore after drawing.
    			canvas.save(Canvas.MATRIX_SAVE_FLAG);
    			canvas.rotate(angle, canvas.getWidth()/2, canvas.getHeight()/2);
    		}
	        
	        // Horizontal, Right, Left
	        if ((pos & 1) != 0) {
	        	pnt.setTextAlign(Paint.Align.CENTER);
	        	width = width / 2;
	        }
	        else if ((pos & 2) != 0)
	        	pnt.setTextAlign(Paint.Align.RIGHT);
	        else {
	        	pnt.setTextAlign(Paint.Align.LEFT);
	        	width = 0;
	        }

			if (isMultiline) {
				int numLines = 0;
                int len = text.length();
                
                // Split at real line breaks and at escaped "\n" sequences
                Vector<String> parts = new Vector<String>();
                int begin = 0, end = 0;

                // Splits at real newlines and at the two-character sequence backslash-n. For
                // example, "a", newline, "b\nc" yields the three parts "a", "b" and "c".
                while(end < len) {
                	if ((text.charAt(end) == '\n')) {
                    	parts.add(text.substring(begin, end));
                        end++;
                        if (end == len) {
                            begin = len;
                            break;
                        }
                        begin = end;                                    
                    }
                    else if ((text.charAt(end) == '\\') && (end + 1) < len && (text.charAt(end + 1) == 'n')) {
                    	parts.add(text.substring(begin, end));
                        end += 2;
                        if (end == len) {
                            begin = len;
                            break;
                        }
                        begin = end;                                    
                    }
                    else{
                        end++;
                    }
                }

				// This condition always holds, so the text after the last break is always added. A
				// trailing break therefore produces an empty last line: it counts toward numLines
				// for vertical placement but is not drawn.
				if (end - begin >= 0)
					parts.add(text.substring(begin, end));

				numLines = parts.size();
				
				int yStart = 0;

				// Vertical
				if ((pos & 4) != 0)
					yStart = (height - numLines * lineHeight) / 2;		// Center
				else if ((pos & 8) != 0)
					yStart = height - numLines * lineHeight;		// Bottom
				
				yStart -= metricInt.ascent;

				for (int i = 0; i < numLines; i++) {
					String s = parts.elementAt(i);
					if (s.length() > 0)
						canvas.drawText(s, width, yStart, pnt);
					yStart += lineHeight;
				}
			} else {
				// Vertical
				int yStart = -metricInt.ascent;
				if ((pos & 4) != 0)
					yStart = (height - lineHeight) / 2  - metricInt.ascent;			// Center
				else if ((pos & 8) != 0)
					yStart = height - metricInt.descent;				// Bottom
				
				canvas.drawText(text, width, yStart, pnt);
			}
			
        	if (angle != 0) {
				canvas.restore();
			}
			
		} catch (Exception e) {
				e.printStackTrace();
		}
	}

	@Keep
	public static void 
	jniDrawText(Bitmap bmp, String text, int width, int height, int pos, String fontName, int fontSize, int fontSizeIndex, int fontColor) {
		// Draws fully opaque (alpha 255) and without rotation.
		jniDrawTextWithAngle(bmp, text, width, height, pos, fontName, fontSize, fontSizeIndex, fontColor, 255, 0);
	}
	
	@Keep
	public static Bitmap 
	jniDecodeImageFile(String filename) {
		// filename is relative to cacheDir. The result is null when the file is missing or cannot
		// be decoded; an exception after decoding returns the unconverted bmp1.
		Bitmap bmp1 = null;
		try {
			File file = new File(cacheDir, filename);
			if (!file.exists())
				return null;

			// SVG files are rasterized at their intrinsic size through the SVGBuilder picture; all
			// other formats go through BitmapFactory.
			if (filename.endsWith(".svg")) {
				PictureDrawable pictureDrawable;
				try (InputStream istr = new FileInputStream(file)) {
					pictureDrawable = new SVGBuilder().readFromInputStream(istr).build().getDrawable();
				}
				bmp1 = Bitmap.createBitmap(pictureDrawable.getIntrinsicWidth(), pictureDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				
				Canvas canvas = new Canvas(bmp1);
				pictureDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				pictureDrawable.draw(canvas);
			}
			else							
				bmp1 = BitmapFactory.decodeFile(file.getAbsolutePath());
			
			if (bmp1 == null) 
			{
				Log.e(TAG, "Failed to decode file(" + filename + ")");
				return null;
			}

			// For a 2-byte color depth, images are redrawn into RGB_565 with dithering. Images
			// with alpha are painted over white first, because RGB_565 has no alpha channel.
			if (BPP == 2 && bmp1.getConfig() != Bitmap.Config.RGB_565) {
				Bitmap bmp = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bmp);
				Paint paint = new Paint(Paint.DITHER_FLAG);
				Rect rect = new Rect(0, 0, bmp1.getWidth(), bmp1.getHeight());
				if (bmp1.hasAlpha()) {
					canvas.drawRGB(255, 255, 255);
				}
				canvas.drawBitmap(bmp1, null, rect, paint);
				return bmp;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp1;
	}
	
	
	/**
	 * Resolves a zip entry below destinationDir and rejects any entry whose canonical path does
	 * not start with the directory path plus a separator. For example, "../x" throws IOException,
	 * and so do "." or "", which resolve to the directory itself. Lowercasing happens before the
	 * check.
	 */
	public static File newFile(File destinationDir, ZipEntry zipEntry, boolean convertToLower) throws IOException {
	    String erName = zipEntry.getName();
	    if (convertToLower)
	    	erName = erName.toLowerCase();
	    
	    File destFile = new File(destinationDir, erName);
	    String destDirPath = destinationDir.getCanonicalPath();
	    String destFilePath = destFile.getCanonicalPath();
	    if (!destFilePath.startsWith(destDirPath + File.separator))
	        throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
	    return destFile;
	}

	
	@Keep
	public static int 
	jniUnzipFile(String filename, int convertToLowerCase) {
		// Returns -1 when the archive is missing, 0 on any failure, and otherwise the number of
		// extracted entries. Entries land under cacheDir with their folders, and only
		// convertToLowerCase == 1 lowercases their names.
		int numEntries = 0;
		try {
			File file = new File(cacheDir, filename);
			if (!file.exists())
				return -1;
		
			byte[] buffer = new byte[4096];
			
			// One IOException from newFile or from writing aborts the whole archive, and
			// numEntries then stays 0 even if earlier entries were already written.
			try (ZipInputStream stream = new ZipInputStream(new FileInputStream(file))) {
				ZipEntry zipEntry = stream.getNextEntry();
				
				int count = 0;
				// count includes directory entries, so an archive holding one folder and two files
				// reports 3.
				while (zipEntry != null) {
					count ++;
					File newFile = newFile(cacheDir, zipEntry, convertToLowerCase == 1);
					
					if (zipEntry.isDirectory())
						newFile.mkdirs();
					else {
						newFile.getParentFile().mkdirs();
						try (FileOutputStream fos = new FileOutputStream(newFile)) {
							int len;
							// ZipInputStream.read returns -1 at the end of the current entry, so
							// this loop copies exactly one entry before getNextEntry moves on.
							while ((len = stream.read(buffer)) > 0) {
								fos.write(buffer, 0, len);
							}
						}
					}
					
					zipEntry = stream.getNextEntry();
				}
				
				stream.closeEntry();
				// Only a completely extracted archive reports its entries
				numEntries = count;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return numEntries;
	}

	
	@Keep
	public static int 
	loadFileInCache(String urlpath, String filename, MBUpdParam upd) {
		if (verbose) Log.v(TAG, "loadFileInCache from URL " + urlpath + ", into: " + filename);
			
		if (upd != null)
			upd.httpCode = 0;
			
		// Sanity check
		if (filename.contains("@PPO_") || filename.contains("@PPOFF_") || 
			filename.contains("@CO_") || filename.contains("@COFF_") ||
			filename.contains("@HTML_") || filename.contains("@HTMLOFFSET_")) {
			Log.w(TAG, "Invalid file [" + filename + "] is skipped");
			if (upd != null)
				upd.httpCode = 404;
			return 0;
		}
		else if (urlpath == null || cacheDir == null) {
			Log.e(TAG, "Failed to loadFileInCache from URL " + urlpath + ", into: " + filename);
			return 0;
		}
		
		HttpReq req = new HttpReq(urlpath);
		int result = req.loadDataFromUrl(upd);
		if (result == 200) 
		{
			req.saveDataIntoFile(filename);
			return req.size;
		}
		else
			Log.e(TAG, "loadFileInCache() failed with " + result); 
		
		return 0;
	}
	
	@Keep
	public static int 
	loadFileInCache(String urlpath, String filename, Object upd) {
		// Overload for native callers that pass the parameter block as a plain Object; a
		// non-MBUpdParam argument throws ClassCastException.
		return loadFileInCache(urlpath, filename, (MBUpdParam)upd);
	}
	
	
	@Override
	public boolean isFinishing() {
		// Returns false when the view was built without an Activity, so callers then go ahead.
		return activity != null && activity.isFinishing();
	}
	
	
	@Override
	public void runOnUiThread(Runnable runnable) {
		// Needs an Activity context: activity stays null when the view was built from any other
		// Context, and this call then throws NullPointerException.
		activity.runOnUiThread(runnable);
	}
	
	
	public String getAppName() {
		return appName;
	}
	
	
	public void setAppName(String name) {
		target.title = name;
		appName = name;
	}
	

	public int getTargetSdkVersion()
	{
		// A value of 0 means the SDK level has not been read yet; after the first read it is
		// cached.
		if (targetSdkVersion > 0)
			return targetSdkVersion;
	
		targetSdkVersion = getContext().getApplicationContext().getApplicationInfo().targetSdkVersion;
		return targetSdkVersion;
	}
	
	
	public void setStartUrlArg(String path, boolean done)
	{
		startURL = path;
		bUrlDone = done;
		
		// usingStartURLArgument makes onBackPressed return false and leave the app instead of
		// falling back to the default start page.
		usingStartURLArgument = startURL != null;
	}
	
	
	void setStation(String stationName, String startURL)
	{
		setStationName(stationName);
		
		this.stationName = stationName;
		this.startURL = startURL;
	}
	
	
	Point getRealScreenSize() 
	{
		// getRealSize includes system decorations such as the navigation bar, unlike
		// Display.getSize.
		Display display = ((WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		Point size = new Point();
		display.getRealSize(size);
		
		return size;
	}

	
	public void setLoadingState(boolean val){
		// While loading, onDraw skips update(). Only the switch to false posts an invalidate,
		// which restarts the frame loop that stopped at the loading overlay; postInvalidate is
		// usable from non-UI threads.
		mMBP.isLoading = val;
		if(val==false){
			this.postInvalidate();
		}
	}
	
	
	public void setEditing(boolean value) {
		isEditing = value;
	}

	
	public boolean isEditing() {
		return isEditing;
	}

	
	protected void rescaleMe() {
		if (mBitmap == null)
			return;
		
		if (verbose) Log.v(TAG, "Rescale view");
		if (bIsAutoScale) {
			// Fit-to-view scale is the smaller of the two ratios. For example, a 1080x1920 view
			// and an 800x600 bitmap give min(1.35, 3.2) = 1.35, and doLayout then centers the
			// image vertically.
			float scale_x = (float) getWidth() / mBitmap.getWidth();
			float scale_y = (float) getHeight() / mBitmap.getHeight();
			scale_x = Math.min(scale_x, scale_y);
			matrix.reset();
			matrix.postScale(scale_x, scale_x);
			scaledBitmap = null;
			updateMyPosition();
			doLayout(false);
		}
		else {
			resetLocation();
		}
	}

	
	protected void initMicroBrowser() {
		// Does nothing until onFirstDraw has created mBitmap. The engine is given the real screen
		// size in immersive mode and the usable size otherwise.
		if (mBitmap != null) {
			Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Point size = new Point();
			if (MicroBrowserActivity.mImmersive) {
				display.getRealSize(size);
			}
			else {
				display.getSize(size);
			}
			
			if (firstInit) {
				firstInit = false;

				// Runs again here because onDestroy may have reset firstInit on a view that was
				// constructed earlier.
				nativeInitStuff();
				
				initCode = init(mBitmap, size.x, size.y);
				if (initCode == INIT_OK) {			
					// A license result of 0 keeps the engine initialized but flags INIT_LIC_ERROR,
					// which blocks all navigation in handleUpdateEventsFromMicroBrowser.
					int vldCode = checkIfLicensed(null);
					if (vldCode == 0)
						initCode = INIT_LIC_ERROR;
					
					if (startURL != null) 
						setStartURL(startURL);
					else
						setStartURL(null);
				}
			}
			else {
				reinit(mBitmap, size.x, size.y);
				// After a failed license check, every reinit retries setMBParam; any positive
				// result clears the error.
				if (initCode == INIT_LIC_ERROR) {
					int vldCode = setMBParam(null, mMBP);
					if (vldCode > 0)
						initCode = INIT_OK;
				}					
			}
		}
	}
	
	
	float getScaleFactor(Matrix m) {
		float[] values = new float[9];
		m.getValues(values);
		// Element 0 of a Matrix is the x scale. This equals the zoom level only while the matrix
		// holds no rotation or skew, as here.
		return values[0];
	}
	
	
	boolean isZooming() {
		return mode == ZOOM;
	}
	
	
	@Override
	public boolean performClick() {
		return super.performClick();
	}

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While the soft keyboard editor is open, all touches are consumed and nothing reaches
		// native code or the pan logic.
		if (isEditing())
			return true;
		// The action word carries both the action and, for pointer events, the index of the
		// pointer that changed; pointerID is the stable id used to index the per-pointer arrays.
		int eventaction = (event.getAction() & MotionEvent.ACTION_MASK);
		int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		int pointerID = event.getPointerId(pointerIndex);

		switch (eventaction) {
			// ACTION_DOWN falls through so that numberOfFingers becomes 1. Pan/zoom is chosen only
			// when the first finger hits no selectable object and panning is allowed, and that
			// choice holds for the whole gesture.
			case MotionEvent.ACTION_DOWN:
				numberOfFingers = 0;
				panningOrZoomEnabled = false;
				if (!checkMouseDownEvent(event) && bIsPanZoomEna) {
					panningOrZoomEnabled = true;
				}
			case MotionEvent.ACTION_POINTER_DOWN:
				numberOfFingers++;
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
					numberOfFingers--;
				break;
		}	

		// Pan/zoom branch. When the last finger lifts, the flag is cleared but this final event is
		// still handled here.
		if (panningOrZoomEnabled) {
			if (numberOfFingers == 0)
				panningOrZoomEnabled = false;
			
			float scale_x = 1;
			// We can be in one of these 3 states
			switch (eventaction) {	
				case MotionEvent.ACTION_DOWN:
					// For now, assume dragging
					mode = DOWN;
					if (verbose) Log.d(TAG, "DOWN");
					break;
				
				case MotionEvent.ACTION_POINTER_DOWN:
					// A second finger starts a pinch only when the fingers are more than 10 px
					// apart. The current matrix and the midpoint are saved as the zoom origin.
					oldDist = spacing(event);
	                // If the "distance" between the two fingers is bigger than 10...
	                if (oldDist > 10f) {
	                    savedMatrix.set(matrix);
	                    midPoint(mid, event);
	                    mode = ZOOM;
	                    if (verbose) Log.d(TAG, "ZOOM");
	                }
					break;
					
				case MotionEvent.ACTION_POINTER_UP:
					// Lifting one finger ends the zoom. The position is recomputed, and an
					// animated doLayout pulls the image back if it left the view.
					if (mode == ZOOM) {
						scale_x = getScaleFactor(matrix);
						if (verbose) Log.d(TAG, "ACTION_POINTER_UP: Scale factor: x " + scale_x);
						// Correct image position, if necessary
						updateMyPosition();
						doLayout(true);
					}
					mode = NONE;
					break;
					
				case MotionEvent.ACTION_UP:
					// After a pan the image is re-laid out only when less than 30 px of it remain
					// visible at an edge. For example, myPos.right = 20 triggers doLayout, while
					// right = 200 leaves it where it was dragged.
					if (isPanning) {
						// Correct image position, if necessary
						updateMyPosition();
						if (myPos.bottom < 30 || myPos.right < 30 || 
							myPos.top > getHeight() - 30 || myPos.left > getWidth() - 30) {
							if (verbose) Log.d(TAG, "doLayout on pan");
							doLayout(false);
						}
					}
					else if (pointerID == 0) {
						// Workaround for double finger tap
						handleDoubleTap(event);
					}
					isPanning = false;
					mode = UP;
					if (verbose) Log.d(TAG, "UP");
					break;
					
				case MotionEvent.ACTION_MOVE:
					// scale is relative to the scale saved at pinch start, and newScale is the
					// absolute result. Values near 0.5, 1 and 2 snap exactly, and anything above
					// 10 is capped. For example, saved 1.0 with fingers going from 100 to 210 px
					// apart gives 2.1, which snaps to 2.0.
					if (mode == ZOOM) {
						// change scale
						float newDist = spacing(event);
	                    // If the "distance" between the two fingers is bigger than 10...
						if (newDist > 10f) {
							scale_x = getScaleFactor(savedMatrix);
							// relative scale of this gesture and the resulting absolute scale
							float scale = newDist / oldDist;
							float newScale = scale * scale_x;
							// Snap to 0.5, 1 and 2, limit to 10
							if (newScale > 0.45 && newScale < 0.55) 
								scale = 0.5f / scale_x;
							else if (newScale > 0.9 && newScale < 1.1) 
								scale = 1.0f / scale_x;
							else if (newScale > 1.8 && newScale < 2.2) 
								scale = 2.0f / scale_x;
							else if (newScale > 10.0f)
								scale = 10.0f / scale_x;	
							
							boolean applyScale = true;
							
							// Shrinking below 1x is clipped so the image stays at least screen
							// size minus 20 px. For example, screen width 1080, bitmap width 1600,
							// saved scale 1.0 and newScale 0.6 give minScale 1060/1600 = 0.6625,
							// and scale becomes 0.6625.
							if (newScale < 1.0f) {
								boolean doClipping = false;
								float minScale = newScale;
								if (screenSize.x > mBitmap.getWidth() * newScale) {
									minScale = (float)(screenSize.x - 20) / mBitmap.getWidth();
									doClipping = true;
								}
								if (screenSize.y > newScale * mBitmap.getHeight()) {
									float heightScale = (float)(screenSize.y - 20) / mBitmap.getHeight();
									if (heightScale < minScale) minScale = heightScale;
									doClipping = true;
								}
								if (doClipping) {
									float clippedScale = minScale / scale_x;
									if (clippedScale < scale)
										scale = clippedScale;
								}
								
								// Do not shrink the image below the screen size
								float _scale = scale_x * scale;
								// A shrink that would leave the image smaller than the screen
								// minus 20 px on both axes is dropped, so the last applied zoom
								// stays.
								if (screenSize.x - 20 > mBitmap.getWidth() * _scale && screenSize.y - 20 > _scale * mBitmap.getHeight()) {
									applyScale = false;
								}
							}
							
							if (applyScale) {
								// Rebuilding from savedMatrix on every move keeps successive scale
								// factors from compounding.
								matrix.set(savedMatrix);
								matrix.postScale(scale, scale, mid.x, mid.y);
							}
						}	
					}
					else {
						// Mouse move
						int pointerCount = event.getPointerCount();
						float innerX = pointerCount > 1 ? event.getX(pointerIndex) : event.getX();
						float innerY = pointerCount > 1 ? event.getY(pointerIndex) : event.getY();
						innerX = (innerX - myPos.left) / zoomScaleFactor.x;
						innerY = (innerY - myPos.top) / zoomScaleFactor.y;
						mouseMove(event, Math.round(innerX), Math.round(innerY));
					}						
					break;
			
			}

			// Now, either onScroll() or onFling() will be called
			// so for now we assume certain modes	
			if (mode == DOWN || mode == UP || (mode == DRAG && isPanEnabled()))
				gestures.onTouchEvent(event);
			
			if (mode == DOWN)
				mode = DRAG;
			else if (mode == UP)
				mode = NONE;	
			
			return true;
		}
		
		
		// Forwarding branch: touches become native onTouch events. A second finger also runs the
		// object hit test, so that it can drag an object.
		switch (eventaction) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				if (numberOfFingers > 1) {
					// Enable drag support of mouse cursor
					checkMouseDownEvent(event);
				}
				onViewPressed(event);
				break;
					
			case MotionEvent.ACTION_UP:
				// ACTION_UP of pointer 0 is checked for a double tap and then falls through to the
				// normal release handling.
				if (pointerID == 0) {
					// Workaround to call handleDoubleTap() for last taps
					handleDoubleTap(event);
				}
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				onViewReleased(event);
				break;

			case MotionEvent.ACTION_MOVE:
				// For ACTION_MOVE the action carries no pointer index, so pointerIndex is 0 and
				// the cursor follows the first pointer. Every pointer whose touch started on a
				// draggable object also sends its own drag position.
				int pointerCount = event.getPointerCount();
				float innerX = event.getX(pointerIndex);
				float innerY = event.getY(pointerIndex);
				innerX = (innerX - myPos.left) / zoomScaleFactor.x;
				innerY = (innerY - myPos.top) / zoomScaleFactor.y;
				mouseMove(event, Math.round(innerX), Math.round(innerY));
				for (int idx = 0; idx < pointerCount; idx++) {
					int id = event.getPointerId(idx);
					if (objDragEnabled[id])
						onDrag(id, event.getX(idx), event.getY(idx));
				}
				break;
		}
		return true;
	}
	
	
	void
	handleDoubleTap(MotionEvent event)
	{
		// When the first pointer's touch was taken by a selectable object, native code handles the
		// tap, so any stored first tap is dropped.
		if (triggerMouseDown[0]) {
			// Double tap event is already handled by triggerMouseDown[0]
			if (eventTap != null) {
				eventTap.recycle();
				eventTap= null;
			}
			return;
		}
		
		boolean isDoubleTap = false;
		// Compares with the stored copy of the previous tap. For example, downs at 1000 ms and
		// 1250 ms that are 10 px apart form a double tap, while a second down at 1400 ms only
		// replaces the stored tap.
		if (eventTap != null &&
			event.getDownTime() - eventTap.getDownTime() < DOUBLE_TAP_TIME_MS &&
			event.getX() > eventTap.getX() - DOUBLE_TAP_DELTA && event.getX() < eventTap.getX() + DOUBLE_TAP_DELTA &&
			event.getY() > eventTap.getY() - DOUBLE_TAP_DELTA && event.getY() < eventTap.getY() + DOUBLE_TAP_DELTA) {
			isDoubleTap = true;
		}
		
		if (isDoubleTap) {
			onViewDoubleTap(event);
			eventTap.recycle();
			eventTap= null;
		}
		else {
			if (eventTap != null) {
				eventTap.recycle();
			}
			// MotionEvent.obtain makes a private copy, because the framework recycles the original
			// event after dispatch; each stored copy is recycled when replaced or consumed.
			eventTap= MotionEvent.obtain(event);
		}
	
	}
	
	
	protected boolean isPanEnabled() {
		if (bIsPanZoomEna == false)
			return false;
		
		if (mBitmap != null && matrix != null) {
			float scale = getScaleFactor(matrix);
			// Panning is disabled when the scaled bitmap fits within the screen plus 20 px on both
			// axes. For example, 1000x800 at scale 1 on a 1080x1920 screen cannot be panned.
			if (screenSize.x + 20 > mBitmap.getWidth() * scale && screenSize.y + 20 > scale * mBitmap.getHeight()) {
				return false;
			}
		}
		return true;
	}
	
	protected boolean isResetSizeEnabled() {
		if (bIsPanZoomEna && mBitmap != null && matrix != null) {
			Point actSize;
			float scale = getScaleFactor(matrix);
			actSize = new Point((int)(mBitmap.getWidth() * scale), (int)(scale * mBitmap.getHeight()));
			// Returns false when the image already fills one axis exactly and is more than 10 px
			// short on the other, which is the fitted state; a double tap then changes nothing.
			if ((actSize.x == screenSize.x && actSize.y < screenSize.y - 10) ||
				(actSize.y == screenSize.y && actSize.x < screenSize.x - 10)) 
			{
				return false;
			}
			return true;
		}
		return false;
	}
	
	
	protected void onDestroy() {
		if (verbose) Log.d(TAG, "NativeView.onDestroy()");
		// Resetting the static flag makes the next view run the full native init() again.
		firstInit = true;
		if (target != null) {
			target.cleanupSince(0);
		}
		
		if (refreshTask != null) {
			if (!refreshTask.isCancelled())
				refreshTask.cancel(true);
		}
	}

	public void onResume() {
		if (verbose) Log.d(TAG, "NativeView.onResume() ");

		setPaused(0);
		isLongBackPressed = false;
		// Drops the bitmap so that the next onDraw runs onFirstDraw with the current size.
		resetBitmap();
		invalidate();
		
		if (isWakeUp) {
			isWakeUp = false;
			turnScreenOn(true);
		}
		
		// A cancelled or finished AsyncTask cannot be started again, so a new RefreshTask is
		// created. The thread pool executor keeps it off the serial AsyncTask executor.
		if (refreshTask == null || refreshTask.isCancelled()) {
			refreshTask = new RefreshTask();
			refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}		
		
		// Cleared last: onDraw returns early while isPaused is true.
		isPaused = false;
	}

	public void onPause() {
		if (verbose) Log.d(TAG, "NativeView.onPause()");

		setPaused(1);
		// When a URL jump was in flight, the worker gets 100 ms to stop before wantClose records
		// the abort.
		if (target.abort()) {
			// Give thread some time to die ... 
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.e(TAG, " sleep(100) failed in onPause()!");
			}
			wantClose = true;
		}
		
		if (refreshTask != null) {
			// With background running enabled, the task keeps going while paused, and its tick
			// then drives update() in place of onDraw.
			if (!runInBackgroundEnabled)
				refreshTask.cancel(true);
		}

		isPaused = true;
	}

	public boolean onBackPressed() {
		// Back first aborts a running URL jump, then lets native code go back in its own history;
		// either case consumes the key.
		if (target.abort()) {
			setLoadingState(false);
			wantClose = true;
			return true;
		}
		
		int result = onBackPressed(mMBP);
		if (result > 0)
			return true;
		
		if (usingStartURLArgument)
			return false;
		
		// Go back to default start page
		if (!mMBP.isFirstConfigPage) {
	        mMBP = new MBUpdParam();
	        mMBP.sip = MicroBrowserActivity.mSIP;
	        mMBP.updateDisplaySize(getContext());
	        mMBP.isWebVisu = 1;
			setStartURL(null);
			return true;
		}
			
		return false;
	}
	
	
	private void resetBitmap() {
		// Setting firstDraw makes the next onDraw allocate a new bitmap at the current page size.
		mBitmap = null;
		scaledBitmap = null;
		firstDraw = true;
	}

	
	public void configChanged() {
		// Only sets a flag; the next onDraw rescales the view and reports the real screen size to
		// native code.
		configChanged = true;
	}
	
	
	public void forceUpdateScreenSize() {
		forceUpdateScreenSize = true;
	}
	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		screenSize.set(w, h);
		
		if (verbose) Log.v(TAG, "New size: " + screenSize);
		
		// The new size is applied in the next onDraw through rescaleMe.
		configChanged = true;
	}
	
	
	protected void onStartActivity(final String filename) {
		if (isFinishing())
			return;
		
		try
		{
			// The order of the prefix tests matters. "self." commands are handled inside the app,
			// and a path or "file:" opens a local file. "android." is used as an intent action.
			// "com." or the app's own prefix launches an installed package, and that launch intent
			// is null when no such package exists, in which case nothing starts. Downloadable
			// documents over http(s) are fetched first, and anything else is handed to
			// ACTION_VIEW.
			if (filename.startsWith("self."))
			{
				handleSelfActivity(filename);
				return;
			}
			
			Log.v(TAG, "Start " + filename);
			
			Uri uri = Uri.parse(filename);
			Intent intent = null;
			
			if (filename.startsWith("/")) {
				intent = getIntentForLocalFile(filename);
			}
			else if (filename.startsWith("file:")) {
				intent = getIntentForLocalFile(filename);
			}
			else if (filename.startsWith("android.")) {
				// Try to start as Activity
				intent = new Intent(filename);
			}
			else if (filename.startsWith("com.") || filename.startsWith("net.dravonia")) {
				// Start app by package name
				intent = getContext().getApplicationContext().getPackageManager().getLaunchIntentForPackage(filename);
			}
			else if ((filename.startsWith("http://") || filename.startsWith("https://")) && 
						isDocumentFileForSpecialApp(uri.getPath())) {
				String pathName = uri.getPath();
				try {
					pathName = URLDecoder.decode(pathName, StandardCharsets.UTF_8.name());
				}
				catch (UnsupportedEncodingException e) {}
				
				// The document is cached under its decoded path without the leading slash, with
				// each slash replaced by an underscore. For example, "/docs/report.pdf" becomes
				// "docs_report.pdf".
				final String downloadFile = pathName.substring(1).replace('/', '_');
				Log.v(TAG, "Download document file from " + uri.toString() + " to " + downloadFile);				
				downloadFileAndOpenIt(filename, downloadFile);				
				return; // done
			}
			else {
				intent = new Intent(Intent.ACTION_VIEW, uri);
			}
			
			if (intent != null) {
				// Starting any external activity clears the home-screen flag of the activity.
				if (MicroBrowserActivity.isHomeScreen) {
					Log.v("HOME", " Disable Home Screen!");
					MicroBrowserActivity.isHomeScreen = false;
				}
				getContext().startActivity(intent);
			}
				
		} 
		catch (ActivityNotFoundException anf)
		{
			showToast("No handler for this type of file.");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	void handleSelfActivity(final String self) {
		// Only these exact strings are recognized; any other "self." command is silently ignored.
		if (self.equals("self.openOptionsMenu()")) {
			sendMicroBrowserEvent(OPEN_OPT_MENU);
		}
		else if (self.equals("self.openCalculatorApp()")) {
			sendMicroBrowserEvent(OPEN_CALCULATOR);
		}
		else if (self.equals("self.goBack()")) {
			sendMicroBrowserEvent(MB_GO_BACK);
		}
		else if (self.equals("self.close()")) {
			sendMicroBrowserEvent(MB_CLOSE);
		}
	}
	
	
	public void showToast(final String msg)
	{
		// Posting through the view's handler lets worker threads, such as the download thread,
		// show a toast.
		post(new Runnable() {
	        public void run() {
	            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
	        }
		});
	}
	

	boolean isDocumentFileForSpecialApp(final String filename) {
		if (filename == null || filename.endsWith("/"))
			return false;
		
		String name = filename.toLowerCase();
		
		// The match is case-insensitive because name is lowercased. A null path or one ending in
		// "/" never counts as a document.
		if (name.endsWith(".pdf") || name.endsWith(".rtf") || 
			name.endsWith(".doc") || name.endsWith(".ppt") || name.endsWith(".xls") || 
			name.endsWith(".docx") || name.endsWith(".pptx") || name.endsWith(".xlsx") || 
			name.endsWith(".odt") || name.endsWith(".odp") || name.endsWith(".ods")  || 
			name.endsWith(".tar") || 
			name.endsWith(".rar") || name.endsWith(".zip") || name.endsWith(".7z") || 
			name.endsWith(".avi") || name.endsWith(".mpeg") || name.endsWith(".ts") || name.endsWith(".mp4") || 
			name.endsWith(".mp3") || name.endsWith(".wav") || name.endsWith(".mid") || 
			name.endsWith(".jpg"))
			return true;
			
		return false;
	}
	
	
	void downloadFileAndOpenIt(final String sUrl, final String destFileName) {
		// The download uses its own parameter block holding a copy of the target info, so the
		// worker thread does not write to mMBP.
		final MBUpdParam upd = new MBUpdParam();
		upd.copyTargetInfo(mMBP);
		
		if (activity == null) return;

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				int result = loadFileInCache(sUrl, destFileName, upd);
				if (result > 0) {
					final File asset = new File(cacheDir, destFileName);
					if (asset != null && asset.exists()) {
						File dest = asset;
						// Below SDK 24, getIntentForLocalFile hands out a plain file URI, so the
						// file is first copied from the app cache into the storage directory. From
						// 24 on, the cached file is shared through FileProvider. A failed copy
						// asks for write permission on the UI thread, and then nothing is opened.
						if (getTargetSdkVersion() < 24 || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
							dest = new File(getStorageDirectory(getAppName()), destFileName);
							if (dest != null) {			
								try {
									copyFile(asset, dest);
								} catch (IOException e) {
									Log.e(TAG, "Failed to copy file from local cache to the Download directory: " + dest);
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											requestPermission(REQ_WRITE_PERMISSION);
										}
									});
								}
							}
						}
						if (dest != null && dest.exists()) {
							final String filePath = dest.getAbsolutePath();
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The absolute path starts with "/", so onStartActivity opens
									// it through getIntentForLocalFile.
									onStartActivity(filePath);
								}
							});
						}
					}
				}
			}
		});
		thread.start();
	}
		
	
	public static void copyFile(File src, File dst) throws IOException {
	    InputStream in = null;
	    OutputStream out = null;
	    try {
	      in = new FileInputStream(src);
	      // FileOutputStream truncates an existing destination. Both streams are closed in finally
	      // even when the copy fails, and the exception still propagates.
	      out = new FileOutputStream(dst);

	      // Transfer bytes from in to out
	      byte[] buf = new byte[4096];
	      int len;
	      while ((len = in.read(buf)) > 0) {
	         out.write(buf, 0, len);
	      }
	    } finally {
	      if (in != null) {
	        in.close();
	      }
	      if (out != null) {
	        out.close();
	      }
	    }
	  }
	
	
	public Intent getIntentForLocalFile(final String filename) {
		Intent intent = null;
		try
		{
			// A missing or non-regular file shows a toast and yields null, which onStartActivity
			// treats as nothing to start.
			File file = resolveLocalFilePath(new File(filename));
			if (!file.exists()) {
				Log.e(TAG, "Local file not found: " + file);
				showToast("File not found:\n" + filename);
				return intent;
			}
			else if (!file.isFile()) {
				Log.e(TAG, "Is not a regular file:\n" + file);
				showToast("Is not a regular file: " + filename);				
				return intent;
			}
			
			String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt(file.getName()));
			Uri uri;
			
			intent = new Intent(Intent.ACTION_VIEW);
			
			if (getTargetSdkVersion() >= 24 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Log.v(TAG, "Open local file with FileProvider");
				// The authority is the package name plus ".provider" and must match a FileProvider
				// declared for the app; otherwise getUriForFile throws, and the catch below
				// returns null.
				uri = FileProvider.getUriForFile(this.getContext(), this.getContext().getApplicationContext().getPackageName() + ".provider", file);
				intent.setDataAndType(uri, mimetype);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			else {
				Log.v(TAG, "Open local file " + file + ", " + mimetype);
				uri = Uri.fromFile(file);
				intent.setDataAndType(uri, mimetype);
			}
			
		} catch (Exception e) {
			Log.e(TAG, "getIntentForLocalFile(" + filename + ") failed, " + e);
			intent = null;
		}
		return intent;
	}
	
	
	public static File resolveLocalFilePath(File file) {
		String filename = file.getPath();
		
		// Removes a "file:" scheme. For example, "file:/sdcard/x.pdf" becomes "/sdcard/x.pdf" and
		// then resolves to "x.pdf" inside external storage.
		if (filename.startsWith("file:")) {
			filename = filename.substring(5);
			file = new File(filename);
		}
		
		// Prefixes are tested longest first: "/mnt/sdcard/Download/" must precede "/mnt/sdcard/".
		// Each substring length equals its prefix length, e.g. 21 for "/mnt/sdcard/Download/".
		// Unmatched paths are returned unchanged, without a "file:" prefix.
		if (filename.startsWith("/mnt/sdcard/Download/")) {
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			file = new File(dir, filename.substring(21));
		}
		else if (filename.startsWith("/mnt/sdcard/")) {
			File dir = Environment.getExternalStorageDirectory();
			file = new File(dir, filename.substring(12));
		}
		else if (filename.startsWith("/sdcard/")) {
			File dir = Environment.getExternalStorageDirectory();
			file = new File(dir, filename.substring(8));
		}
		else if (filename.startsWith("/Download/")) {
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			file = new File(dir, filename.substring(10));
		}
		else if (filename.startsWith("/Pictures/")) {
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			file = new File(dir, filename.substring(10));
		}		
		else if (filename.startsWith("/Documents/")) {
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
			file = new File(dir, filename.substring(11));
		}
		else if (filename.startsWith("/DCIM/")) {
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			file = new File(dir, filename.substring(6));
		}
		else if (filename.startsWith("/Movies/")) {
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
			file = new File(dir, filename.substring(8));
		}
		
		return file;
	}

	/**
	 * Extracts a lowercase extension, cutting off a query and anything after '%' or '/'. For
	 * example, "Report.PDF?v=2" gives "pdf", and a name without a dot gives null.
	 */
	private String fileExt(String url) {
		int i = url.indexOf("?");
		if (i > -1)
			url = url.substring(0, i);
		if (url.lastIndexOf(".") == -1)
			return null;
		url = url.substring(url.lastIndexOf(".") + 1);
		if (url.indexOf("%") > -1)
			url = url.substring(0, url.indexOf("%"));
		if (url.indexOf("/") > -1)
			url = url.substring(0, url.indexOf("/"));
		return url.toLowerCase();
	}
	
	
	protected boolean sendMicroBrowserEvent(final int eventType) {
		// Post events from this thread to be processed by the UI thread.
		if (activity != null && activity instanceof MicroBrowserEventsHandler) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((MicroBrowserEventsHandler)activity).onMicroBrowserEvent(eventType);
				}
			});
			return true;
		}
		return false;	
	}
	
	
	protected void onKillme() {
		// Sets the static flag before finishing, and does nothing else when no activity is
		// attached.
		killme = true;
		if (activity != null)
			activity.finish();
    }
	
	
	protected void openMessageBox() {
		if (isFinishing())
			return;
		
		// Shows sMessageBox with the error title and a single OK button; a null message shows
		// nothing.
		if (mMBP.sMessageBox != null) {
            new AlertDialog.Builder(getContext())
            .setTitle(s_error)
            .setMessage(mMBP.sMessageBox)
            .setPositiveButton(s_ok, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton){
                    dialog.dismiss();
                }
            })
            .show();
        }
	}
	
	
	/**
	 * Must run on the UI thread, since some cases show toasts directly. It returns true only for
	 * UPD_REDRAW. After the switch, the flags in mMBP for cache clearing, cookies, navigation and
	 * page change are processed on every call, whatever the code.
	 */
	protected boolean handleUpdateEventsFromMicroBrowser(int ret) {
		boolean needToRedraw = false;

		switch (ret) {
			case UPD_REDRAW:
				needToRedraw = true;
				break;

			case UPD_RESIZE_BITMAP:
				resetBitmap();
				break;

			case UPD_OPEN_SIP:
				// The keyboard is opened only for a positive edit type with a value and a
				// non-empty field name.
				if (mMBP.iEditType > 0 && mMBP.sEditValue != null && mMBP.sEditName != null && mMBP.sEditName.length() > 0) {
					sendMicroBrowserEvent(OPEN_MY_KEYBOARD);
				}
				break;

			case UPD_START_ACTIVITY:
				if (mMBP.sHref != null && !mMBP.sHref.isEmpty()) {
					// The href is copied into a local before posting, because native code may
					// overwrite mMBP.sHref before the runnable runs.
					String filename = mMBP.sHref;
					mMBP.startAct = false;
					post( new Runnable() {
				        public void run() {
				            onStartActivity(filename);
				        }
					});    	    		
				}
				break;

			case UPD_NOTIFY_USER:
				Toast.makeText(getContext(), mMBP.sMessage, Toast.LENGTH_LONG).show();
				break;
				
			case UPD_SHOW_VALIDITY:
				String notice = "Trial version will expire in ";
				
				// validityDays 1 gives "... 1 day" and 5 gives "... 5 days". Zero expires today,
				// and a negative value expires the trial: 1.5 s later the view is disabled,
				// firstInit is reset and the activity is told.
				if (mMBP.validityDays == 0)
					notice = "Trial version expires today!";
				else if (mMBP.validityDays > 0)
					notice += mMBP.validityDays + " day" + (mMBP.validityDays > 1 ? "s" : "");
				else {
					notice = "Trial version has expired!\nApp will close!";	
				}
					 
				Toast.makeText(getContext(), notice, Toast.LENGTH_LONG).show();
				if (mMBP.validityDays < 0) {
					// close the app
					postDelayed(new Runnable() {
				        public void run() {
				        	setEnabled(false);
				    		firstInit = true;
				        	sendMicroBrowserEvent(ON_EXPIRED_APP);
				        }
					}, 1500);
				}
				break;

			case UPD_SHOW_MESSAGEBOX:
				post(new Runnable() {
					@Override
					public void run() {
						openMessageBox();
					}
				});
				Log.d(TAG, mMBP.sMessageBox);
				break;
				
			case UPD_KILLME:
				post(new Runnable() {
			        public void run() {
			            onKillme();
			        }
				});
			break;
			
			case UPD_HIDE_STATUSBAR:
				sendMicroBrowserEvent(HIDE_STATUS_BAR);
			break;
			
			case UPD_SHOW_STATUSBAR:
				sendMicroBrowserEvent(SHOW_STATUS_BAR);
			break;
			
			case UPD_HANDLE_ERROR:
				sendMicroBrowserEvent(MB_CONFIG_ERROR);
			break;
			
			case UPD_KEEP_SCREEN_ON:
				turnScreenOn(true);
			break;
			
			case UPD_STOP_SCREEN_ON:
				turnScreenOn(false);
			break;
			
			case UPD_NOTIFY_FLAGS:
				// Each permission request is posted so that it runs after this update pass, on the
				// UI thread.
				if ((mMBP.notify_flags & REQ_READ_PERMISSION_BIT) != 0) {
					mMBP.notify_flags = 0;
					post( new Runnable() {
				        public void run() {
				        	requestPermission(REQ_READ_PERMISSION);
				        }
					});    	    		
				}
				if ((mMBP.notify_flags & REQ_WRITE_PERMISSION_BIT) != 0) {
					mMBP.notify_flags = 0;
					post( new Runnable() {
				        public void run() {
				        	requestPermission(REQ_WRITE_PERMISSION);
				        }
					});    	    		
				}
				break;
			
		}
		
		
		if (mMBP.clearCache) {
			clearCacheDir(getContext(), 0);
			mMBP.clearCache = false;
		}
		
		if (mMBP.newSetCookies && mMBP.sHref != null) {
			Log.e("NEW-Cookie", "New cookies received");
			
			CookieManager cookieManager = CookieManager.getInstance();
			if (cookieManager != null) {
				// The cookie host is sHref up to the first slash found from index 8, which is past
				// the scheme, so the path is dropped and scheme plus host remain. Without such a
				// slash, the whole href is used.
				int slashIdx = mMBP.sHref.indexOf('/', 8);
				String host = mMBP.sHref;
				if (slashIdx > 0)
					host = mMBP.sHref.substring(0, slashIdx);
				cookieManager.setCookie(host, mMBP.sSetCookies);
				CookieSyncManager.getInstance().sync();
				mMBP.newSetCookies = false;
			}
		}
		
		// Navigation is accepted only when no load is running. Non-http(s) hrefs go straight to
		// native setNewURL, and http(s) hrefs go to the activity through START_URL_JUMP, or to
		// startUrlJump when no handler exists.
		if (isLoading() == false) {
			if (mMBP.newHref) {
				mMBP.newHref = false;

				if (initCode != INIT_OK) {
					Log.e(TAG, "Invalid app!");
					mMBP.sHref = null;
				}
				
				if (mMBP.sHref != null && !isEditing()) {
					if (!mMBP.sHref.startsWith("http://") && !mMBP.sHref.startsWith("https://"))
						setNewURL(mMBP.sHref, mMBP);
					else if (!sendMicroBrowserEvent(START_URL_JUMP))
						startUrlJump();
				}
			}		
		}
		else {
			if (mMBP.newHref) {
				Log.w(TAG, "URL Jump ignored due to loading in progress, " + mMBP.sHref);
			}
		}
		
		if (mMBP.newPage) {
			mMBP.newPage = false;
			if (verbose) Log.d(TAG, "View: " + mMBP.sPage);
		}
		
		return needToRedraw;
	}
	

	protected void onFirstDraw() {
		// Skipped until the view has been laid out. The caller clears firstDraw anyway, so a later
		// size change through onSizeChanged or forceUpdateScreenSize brings the first draw back.
		if (getWidth() == 0 || getHeight() == 0)
			return;
		
		if (isAppInStore) {
			mMBP.sta = lvlResult;
			if (lvlResult != 0x100) {
				Log.e(TAG, "Bye bye! Is really app in store?");
				onKillme();
				return;
			}
		}
		else {
			mMBP.sta = 0x100;
		}

		// In immersive mode the page covers the real display, including the system bar areas;
		// otherwise it matches the view size.
		if (MicroBrowserActivity.mImmersive) {
			mMBP.pageWidth = realScreenSize.x;
			mMBP.pageHeight = realScreenSize.y;
		}
		else {
			mMBP.pageWidth = getWidth();
			mMBP.pageHeight = getHeight();
		}
		mBitmap = null;
		
		Log.d(TAG, "First draw (or after re-init) size (" + mMBP.pageWidth + ", " + mMBP.pageHeight + ")");
		
		// The null bitmap lets native code react to the new page size. Any UPD_RESIZE_BITMAP it
		// returns only clears the bitmap fields, and a new bitmap is allocated below.
		int ret = update(null, 0, mMBP);	
		handleUpdateEventsFromMicroBrowser(ret);
		
		if (mBitmap == null) {
			mBitmap = jniCreateBitmap(mMBP.pageWidth, mMBP.pageHeight);
			matrix.reset();
			matrixOne.reset();
			scaledBitmap = null;
		}

		if (mBitmap == null)
			return;
		
		if (bIsAutoScale) {
	        float scale_x = (float) screenSize.x / mBitmap.getWidth();
	        float scale_y = (float) screenSize.y / mBitmap.getHeight();
	        scale_x = Math.min(scale_x, scale_y);
	        matrix.reset();
	        matrix.postScale(scale_x, scale_x);
			// initMicroBrowser is called only now, because it needs mBitmap to exist.
			initMicroBrowser();
	        updateMyPosition();
	        doLayout(false);
	        invalidate();
		}
		else {
			initMicroBrowser();
			resetLocation();
		}
        
        isFling = false;
        isPanning = false;

	}
	
	
	void drawLoading(Canvas canvas) {
		// 16 density-independent pixels; the text is drawn roughly centered on a translucent black
		// layer.
		float fontSize = this.getResources().getDisplayMetrics().density * 16;
        String loadingStr = s_loading;
        Paint paint = new Paint();
        canvas.drawARGB(200, 0, 0, 0);
        paint.setColor(Color.WHITE);
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);
        Rect bounds = new Rect();
        paint.getTextBounds(loadingStr, 0, loadingStr.length(), bounds);
        canvas.drawText(loadingStr, (getWidth() - bounds.width()) / 2,
        		(getHeight() - bounds.height()) / 2, paint);
	}
	

	@Override
	protected void onDraw(Canvas canvas) {
		if (!isEnabled())
			return;
		
		// Reads the current display size into screenSize and mMBP, drops the bitmap and forces the
		// configChanged pass below in this same frame.
		if (forceUpdateScreenSize) {
			Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (MicroBrowserActivity.mImmersive) {
				display.getRealSize(screenSize);
			}
			else {
				display.getSize(screenSize);
			}
			if (verbose) Log.e(TAG, "New size: " + screenSize + ", immersive: " + MicroBrowserActivity.mImmersive);
			
			mMBP.screenWidth = screenSize.x;
			mMBP.screenHeight = screenSize.y;
			
			resetBitmap();

			forceUpdateScreenSize = false;
			
	        configChanged = true;
		}
		
		if (configChanged) {
			configChanged = false;
			rescaleMe();
			
			realScreenSize = getRealScreenSize();
			
			setRealScreenSize(realScreenSize.x, realScreenSize.y);
		}
		
		// While paused, nothing is drawn and no invalidate is issued, so the frame loop stops
		// until onResume invalidates.
		if (isPaused)
			return;
		
		if (firstDraw) {
			onFirstDraw();
			firstDraw = false;
			canvas.drawRGB(0, 0, 0);
			drawLoading(canvas);
			return;
		}
		
		mMBP.ltime_ms = System.currentTimeMillis();
		mMBP.ltime_s = (int)(mMBP.ltime_ms / 1000L);
		// Milliseconds since the view was constructed, passed to native update() as its time base.
		long samplingRate = (mMBP.ltime_ms - mStartTime);

		// Native updates pause while a fling, pan, zoom or page load is running, so that the
		// matrix and bitmap are not changed under the gesture.
		if (isFling == false && isPanning == false)
		{
			if (isLoading() == false) {	
				if (mBitmap != null && isZooming() == false)
				{
					updateMyPosition();
					int ret = update(mBitmap, samplingRate, mMBP);
					// Only a redraw request renders the engine's content into mBitmap and
					// invalidates the scaled copy.
					if (handleUpdateEventsFromMicroBrowser(ret)) {
						render(mBitmap);
						scaledBitmap = null;
					}
					else if (firstDraw) {
						onFirstDraw();
						firstDraw = false;
						ret = update(mBitmap, samplingRate, mMBP);
						if (handleUpdateEventsFromMicroBrowser(ret)) {
							render(mBitmap);
							scaledBitmap = null;
						}
					}
				}
			}
		}
		 
		if (mBitmap != null)
		{
			float scale = getScaleFactor(matrix);
			// At scale 1, or during a pinch, the bitmap is drawn through the full matrix.
			// Otherwise, with bAntiAlias, a filtered copy at the current scale is built once and
			// drawn with the translation-only matrixOne.
			if (isZooming() || scale == 1) {
				canvas.drawBitmap(mBitmap, matrix, null);
			}
			else {
				if (bAntiAlias) {
					if (scaledBitmap == null)
						try {
							scaledBitmap = Bitmap.createScaledBitmap(mBitmap, (int)(mBitmap.getWidth() * scale), (int)(scale * mBitmap.getHeight()), true);
						} catch (Exception e) {
							Log.e(TAG, e.toString());
						}
				}
				else {
					scaledBitmap = null;
				}
				if (scaledBitmap != null)
					canvas.drawBitmap(scaledBitmap, matrixOne, null);
				else					
					canvas.drawBitmap(mBitmap, matrix, null);
			}
			
			// Returning here skips the invalidate below. The loop resumes when
			// setLoadingState(false) posts an invalidate.
			if (isLoading()) {
				drawLoading(canvas);
				return;
			}

		}
		if (isEditing())
			canvas.drawARGB(200, 0, 0, 0);
		
		// Invalidating on every frame keeps onDraw running continuously as the engine's update
		// loop.
		invalidate();
	}

	
	private float spacing(MotionEvent event) {
		// Uses the first two pointers, which are the pinch fingers in the pan/zoom branch.
		double x = event.getX(0) - event.getX(1);
		double y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	
	protected boolean doLayout(PointF offset) {
		offset.x = 0;
		offset.y = 0;
		
		// Computes the shift that brings myPos back into the view. An axis smaller than the view
		// is centered; otherwise a gap at the leading or trailing edge is closed. For example,
		// with view width 1080 and myPos 0..800, offset.x = 540 - 400 = 140, and with myPos.left =
		// 50 on a 2000 px wide image, offset.x = -50.
		if (myPos.width() < getWidth()) {
			int hcenter = getWidth() / 2;
			offset.x = hcenter - myPos.centerX();
		}
		else if (myPos.left > 0) {
			offset.x = -myPos.left;	 
		}
		else if (myPos.right < getWidth()) {
			offset.x = getWidth() - myPos.right;
		}
		if (myPos.height() < getHeight()) {
			int vcenter = getHeight() / 2;
			offset.y = vcenter - myPos.centerY();
		}
		else if (myPos.top > 0) {
			offset.y = -myPos.top;
		}
		else if (myPos.bottom < getHeight()) {
			offset.y = getHeight() - myPos.bottom;
		}
		
		boolean adjusted = false; 
		if (offset.x != 0 || offset.y != 0)
			adjusted = true;
		
		return adjusted;
	}
	
	
	protected void doLayout(boolean limitToMainImage) {
		PointF offset = new PointF(0, 0);
		if (doLayout(offset) == true) {
			// true animates the correction over 400 ms with overshoot, and false moves the image
			// at once.
			if (limitToMainImage == true)
				onAnimateMove(offset.x, offset.y, 400);
			else 
				onViewMove(offset.x, offset.y);
		}
	}
	
	
    public void onAnimateMove(float dx, float dy, long duration) {
        // Each animation step restarts from this snapshot and applies the interpolated fraction of
        // the total offset, so the steps do not accumulate.
        savedMatrix.set(matrix);
        animateInterpolator = new OvershootInterpolator();
        startTime = System.currentTimeMillis();
        endTime = startTime + duration;
        totalAnimDx = dx;
        totalAnimDy = dy;
        post(new Runnable() {
			public void run() {
				onAnimateStep();
			}
		});
    }
    
    
    public void onAnimateMoveFromFling(float dx, float dy, long duration) {
    	PointF offset = new PointF();
    	updateMyPosition();
    	// After a fling, an image that left its allowed area is animated back to the corrected
    	// position instead of continuing by the fling distance.
    	if (doLayout(offset)) {
    		onAnimateMove(offset.x, offset.y, 400);
    	}
    	else
    		onAnimateMove(dx, dy, 400);
    }
    
    
    private void onAnimateFinished() {
    	if (GestureListener.verbose) Log.d(TAG, "STOP - onAnimateFinished()");
    	// Re-layout happens only when the animation came from a fling; other animations already
    	// end at a laid-out position.
    	if (isFling == true) {
	    	updateMyPosition();
			// Correct image position, if necessary
			doLayout(false);
			isFling = false;
    	}
    }

    private void onAnimateStep() {
    	long curTime = System.currentTimeMillis();
    	if (GestureListener.verbose) Log.d(TAG, "onAnimateStep()");
    	
    	// For example, at 100 ms into a 400 ms animation, percentTime is 0.25; the overshoot
    	// interpolator maps it to the distance fraction, which can exceed 1 before settling.
    	float percentTime = (float) (curTime - startTime)
				/ (float) (endTime - startTime);
		float percentDistance = animateInterpolator
				.getInterpolation(percentTime);

		float dx = totalAnimDx * percentDistance;
		float dy = totalAnimDy * percentDistance;

    	matrix.set(savedMatrix);
		
		onViewMove(dx, dy);
		
		// Each step posts the next one through the view's message queue until the full duration
		// has passed.
		if (percentTime < 1.0f) {
			post(new Runnable() {
				public void run() {
					onAnimateStep();
				}
			});
		}
		else
			onAnimateFinished();	
	}
    
    
    public void updateMyPosition() {
    	float[] values = new float[9];
    	// Matrix value indices 0 and 4 hold the x and y scale, and 2 and 5 hold the x and y
    	// translation. The translation also goes to native code as the scroll position in mMBP.
    	matrix.getValues(values);
    	
    	zoomScaleFactor.x = values[0];
		zoomScaleFactor.y = values[4];
		
		mMBP.scrollerX = (int)values[2];
		mMBP.scrollerY = (int)values[5];
		
		matrixOne.reset();
 		matrixOne.postTranslate(mMBP.scrollerX, mMBP.scrollerY);
		
		if (mBitmap != null)
			myPos.set(
					values[2], values[5], 
					values[2] + values[0] * mBitmap.getWidth(), 
					values[5] + values[4] * mBitmap.getHeight());
	
	}
    
    
    public void onViewMove(float dx, float dy) {
    	matrix.postTranslate(dx, dy);
    	updateMyPosition();
    	invalidate();
    }
    
    
    public boolean checkMouseDownEvent(MotionEvent event) {
		int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		int pointerID = event.getPointerId(pointerIndex);
		// While loading, no pointer can trigger an object. Otherwise native code is asked for a
		// selectable object at the bitmap position, and -1 means none. Bit 0x40000000 of the
		// answer also enables dragging for this pointer.
		if (isLoading())
			triggerMouseDown[pointerID] = false;
		else {
			updateMyPosition();
			float innerX = event.getX(pointerIndex);
			float innerY = event.getY(pointerIndex);
			innerX = (innerX - myPos.left) / zoomScaleFactor.x;
			innerY = (innerY - myPos.top) / zoomScaleFactor.y;
			// Let's ask the object manager for touch points of objects
			int ext = getSelectableObjectAt(event, Math.round(innerX), Math.round(innerY));
			if (ext != -1) {
				// received an interactive touch object: type of touch object in ext
				if ((ext & 0x40000000) != 0)
					objDragEnabled[pointerID] = true;
				triggerMouseDown[pointerID] = true;
			}
			else
				triggerMouseDown[pointerID] = false;
		}
		
		return triggerMouseDown[pointerID];
    }
    
	private void onViewPressed(MotionEvent event) {
		int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		int pointerID = event.getPointerId(pointerIndex);

		// Cleared for every plain press; only checkMouseDownEvent can set it again.
		triggerMouseDown[pointerID] = false;

		updateMyPosition();

		float innerX = event.getX(pointerIndex);
		float innerY = event.getY(pointerIndex);
		innerX = (innerX - myPos.left) / zoomScaleFactor.x;
		innerY = (innerY - myPos.top) / zoomScaleFactor.y;

		if (verbose) Log.d(TAG, "MicroBrowser.onTouch(DOWN, " + pointerID + ", " + innerX + ", " + innerY + ")");
		
		// Native event code 0 is DOWN, as documented on the native onTouch declaration.
		onTouch(0, pointerID, Math.round(innerX), Math.round(innerY));
	}
	
	
	public void onViewDoubleTap(MotionEvent event) {
		if (isResetSizeEnabled()) {
			if (GestureListener.verbose) Log.d(TAG, ">>> DOUBLE TAP!");
			// Only sets configChanged; the next onDraw runs rescaleMe, which fits or resets the
			// image.
			configChanged = true;
		}
	}
	
	
    public void onViewScroll(MotionEvent ev, float distanceX, float distanceY) {
    	// GestureDetector reports scroll distances as old minus new position, so they are negated.
    	// isPanning also pauses native updates in onDraw.
    	isPanning = true;
    	onViewMove(-distanceX, -distanceY);
    }

    
    public void onDrag(int pointerID, float x, float y) {
    	// Drags of objects are not forwarded while the view itself is panning.
    	if (isPanning == true)
    		return;
		float innerX = (x - myPos.left) / zoomScaleFactor.x;
		float innerY = (y - myPos.top) / zoomScaleFactor.y;
    	onTouch(2, pointerID, Math.round(innerX), Math.round(innerY));
    }
    
    
    public void onViewReleased(MotionEvent event) {
    	updateMyPosition();
    	
    	int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
    	int pointerID = event.getPointerId(pointerIndex);
    	
		float innerX = event.getX(pointerIndex);
		float innerY = event.getY(pointerIndex);
		innerX = (innerX - myPos.left) / zoomScaleFactor.x;
		innerY = (innerY - myPos.top) / zoomScaleFactor.y;
		
		if (verbose) Log.d(TAG, "MicroBrowser.onTouch(UP, " + pointerID + ", " + innerX + ", " + innerY + ")");
    	// Sends UP (code 1), then clears the drag and trigger flags so the pointer id can be
    	// reused.
    	onTouch(1, pointerID, Math.round(innerX), Math.round(innerY));

    	// Reset trigger
    	objDragEnabled[pointerID] = false;
    	triggerMouseDown[pointerID] = false;
    }

    
	public void resetLocation() {
		// Returns to scale 1 without translation; doLayout then centers the image on any axis
		// where it is smaller than the view.
		matrix.reset();
		matrixOne.reset();
		// call doLayout
		updateMyPosition();
		doLayout(false);
		invalidate();
	}
	
	
	public int checkIfLicensed(final String empty) {
		// The value comes from native setMBParam and is returned unchanged. Codes above 3 also set
		// OEM_NAME: a few codes map to fixed names, code 97 reads the name from a container value,
		// and all others use Build.BRAND.
		int licResult = setMBParam(empty, mMBP);
		// OEM name
		if (licResult > 3) {
			switch (licResult) {
				case 97:	OEM_NAME = readVal(T_CONTAINER, "MB_OEM_CUSTOMER_NAME");
						if (OEM_NAME == null || OEM_NAME.isEmpty())
							OEM_NAME = "OEM file";
						break;
				case 28:
						OEM_NAME = "OEM Partner A";
						break;
				case 29:
						OEM_NAME = "OEM Partner B";
						break;
				case 30:
						OEM_NAME = "OEM Partner C";	
						break;	
				default:				
						OEM_NAME = android.os.Build.BRAND;
			}
		}	
		return licResult;
	}
	
	
	void nativeInitStuff() 
	{
		Context cntx = getContext().getApplicationContext();
		
		setAppContext(cntx);
		
		// Native setup order: context, UI mode and color depth first, so that BPP is valid before
		// any bitmap is created.
		useNativeUI(useAndroidUI);
		
		BPP = getColorDepth();
        
        // mMBP is created only once per view, so a second call from initMicroBrowser keeps the
        // fields native code has already filled.
        if (mMBP == null) {
        	mMBP = new MBUpdParam();
        	mMBP.sip = MicroBrowserActivity.mSIP;
        }
        
        mMBP.updateDisplaySize(cntx);
        
        realScreenSize = getRealScreenSize();

        mMBP.screenWidth = realScreenSize.x;
        mMBP.screenHeight = realScreenSize.y;
		Log.v(TAG, "MB: screen real size: " + realScreenSize);

		setRealScreenSize(realScreenSize.x, realScreenSize.y);
		
		// Sets the static cacheDir shared by all the static file helpers.
		cacheDir = cntx.getCacheDir();
		mMBP.cacheDir = cacheDir;

		setCacheDir(cacheDir.toString());
		setAppFilesDir(cntx.getFilesDir().toString());

		// THE UNIQUE DEVICE ID
		String udid = new UniqueID(cntx).getSerial();
		if (udid != null) {
			setUDID(udid);
		}
	}	
	
	
	
	/**
	 * doInBackground runs the HTTP queue on a worker thread. onProgressUpdate runs on the UI
	 * thread, where every call into native code is made.
	 */
	class RefreshTask extends AsyncTask<Object, HttpReq, Object> {
		
		private int consecutiveErrorCounter = 0;
		
		@Override
		protected void onProgressUpdate(HttpReq... requests) {
			super.onProgressUpdate(requests);

			HttpReq req = requests[0];
			
			// A finished request with a native handle reports its result to native code. More than
			// 20 failed requests in a row close the view through NOTIFY_CLOSE_MB, and the counter
			// starts over.
			if (req.nativeHttpReq != null) {
				setHttpResult(req, req.nativeHttpReq, req.httpResultCode);	
				if (req.mError != null) consecutiveErrorCounter++;
				else consecutiveErrorCounter = 0;
				if (consecutiveErrorCounter > 20) {
					Log.e(TAG, "Too many consecutive errors (" + consecutiveErrorCounter + "), finish!");
					sendMicroBrowserEvent(NOTIFY_CLOSE_MB);
					consecutiveErrorCounter = 0;
				}
			}
			else {
				// Periodic tick without a request
				checkUsbPath();
				
				boolean isScreenOn = isScreenOn();
				if (isScreenOn && gIsScreenOn != 1 || !isScreenOn && gIsScreenOn != 0) {
					gIsScreenOn = isScreenOn ? 1 : 0;
					Log.d(TAG, "RefreshTask: isScreenOn()? " + (isScreenOn ? "ON" : "OFF"));
					writeVal(T_CONTAINER, "MB_isScreenOn", isScreenOn ? "1" : "0");
				}
				// While paused, onDraw does not run, so the tick drives update() itself. A
				// lock-screen request from native code wakes the device once, and lockScreenOn
				// prevents repeated wake-ups.
				if (isPaused && isWakeUp == false) {
					mMBP.ltime_ms = System.currentTimeMillis();
					mMBP.ltime_s = (int)(mMBP.ltime_ms / 1000L);
					long samplingRate = (mMBP.ltime_ms - mStartTime);
					handleUpdateEventsFromMicroBrowser(update(mBitmap, samplingRate, mMBP));
					if (isLockScreenOn() == 1 && !lockScreenOn)
						wakeUp();
				}
			}
		   
		}
		
		
		@Override
		protected Object doInBackground(Object... params) {
			long lastTimestampMs = System.currentTimeMillis();
			try {
				Log.v(TAG, "Start Background Task");
				// cancel(true) interrupts these sleeps. The InterruptedException lands in the
				// catch below and ends the loop.
				Thread.sleep(200);
				while (!isCancelled()) {
					long nowMs = System.currentTimeMillis();
					// A tick is published at most once a second, and only when background running
					// is enabled.
					if (nowMs - lastTimestampMs > 1000) {
						if (runInBackgroundEnabled) {
							publishProgress(new HttpReq(null));
						}
						lastTimestampMs = nowMs;
					}
					
					HttpReq req = HttpQueue.getInstance().getNextRequest();
					if (req == null) {
						Thread.sleep(20);
					}
					else {
						// Per-request delays are applied on this thread, which holds up every
						// later request in the queue.
						if (req.delay > 0)
							Thread.sleep(req.delay);
						req.loadDataFromUrl();
						// Publish job finished
						publishProgress(req);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "RefreshTask: " + e);
				Log.d(TAG, "RefreshTask.isPaused: " + isPaused); 
			}
			Log.e(TAG, "Quit Background Task!");
			return null;
		}
	}
	
	
	void wakeUp() {
		isWakeUp = true;
		if (activity != null) {
			Log.e(TAG, "-- Wake up! --");
			// A paused app is brought forward through ScreenOnActivity in a new task; otherwise
			// the keep-on flags are set on the current window at once.
			if (isPaused) {
				Intent screenOnActivity = new Intent(this.activity, ScreenOnActivity.class);
				screenOnActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.activity.startActivity(screenOnActivity);
			}
			else {	
				turnScreenOn(true);
			}
		}
	}
	
	
	@SuppressWarnings("deprecation")
	private boolean isScreenOn() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			DisplayManager dm = (DisplayManager)activity.getSystemService(Context.DISPLAY_SERVICE);        
			for (Display display : dm.getDisplays()) {
				// A display in an unknown state counts as on; the result is true if any display
				// qualifies.
				if (display.getState() == Display.STATE_ON || display.getState() == Display.STATE_UNKNOWN) {
					return true;
				}
			}
			return false;
		} else {
			PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
			return pm.isScreenOn();
		}
	}
	
	
	void turnScreenOn(boolean on) {
		Log.e(TAG, "Turn screen " + (on ? "ON" : "OFF"));
		// Mirrors the window flag state, so RefreshTask does not call wakeUp again while the flags
		// are set.
		lockScreenOn = on;
		if (on) 
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);			
		else 
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);	
	}
	

	public static void onStartup(Context context, String appName) {		
		Log.d(TAG, "onStartup(): " + getWebServerStatus());
		// Runs only while the server reports status 0. The temporary view is constructed for its
		// side effect of native setup through nativeInitStuff, then the server is bound to the
		// loopback address and a result of 1 means it started.
		if (getWebServerStatus() == 0) {
			(new MicroBrowser(context, null)).setAppName(appName);
			int result = startWebServer(WEB_PORT, WEB_BIND_IP);
			if (result == 1) {
				isWebServerStarted = true;
				Log.d(TAG, "startWebServer(" + WEB_PORT + ", " + WEB_BIND_IP + ") done");
			}
			else
				Log.e(TAG, "startWebServer(" + WEB_PORT + ", " + WEB_BIND_IP + ") FAILED!");
		}	
	}
	

	void setCredentials(String user, String passwd) {
		if (target != null) {
			// Hands the current parameter block to target first, because onBackPressed may have
			// replaced mMBP.
			target.mMBP = mMBP;
			target.setCredentials(user, passwd);
		}
	}
	

	void setSbcPassword(String passwd, URL soap_url) {
		if (target != null) {
			target.setSbcPassword(passwd, soap_url);
		}
	}
	

	public static int clearCacheFolder(final File dir, final int maxDays) {
		int numDeletedFiles = 0;
		if (dir != null && dir.isDirectory()) {
			try {
				for (File child : dir.listFiles()) {

					if (child.isDirectory()) {
						numDeletedFiles += clearCacheFolder(child, maxDays);
					}
					
					// maxDays 0 deletes everything; otherwise the cutoff is maxDays times
					// 86,400,000 ms before now, for example 7 days gives 604,800,000 ms.
					// Directories are cleared before their own delete is tried. An exception, such
					// as from a failed listing, ends the scan and keeps the count so far.
					if (maxDays == 0 || child.lastModified() < new Date().getTime() - maxDays * (long) 86400000) {  			
						if (child.delete()) {
							if (verbose) Log.v(TAG, "Delete: " + child);
							numDeletedFiles++;						
						}
					}
				}
				
			} catch (Exception e) {
				Log.e(TAG, "Failed clean cache!");
			}
		}
		return numDeletedFiles;
	}
	

	public static int clearCacheDir(Context context, int iOlderThanDays) {
		File cacheDir = context.getCacheDir();
		int count = 0;
		if (verbose) Log.v(TAG, "Clear cache dir (Files older than " + iOlderThanDays + " days)");
		count = clearCacheFolder(cacheDir, iOlderThanDays);
		if (verbose) Log.v(TAG, " " + count + " Files deleted.");
		return count;
	}

	private void checkUsbPath() {
		// Only with a configured USB path. The current USB or download directory is pushed to
		// native code only when it differs from the last one seen.
		if (mUSBPath != null && !isLite) {
			File path = getUsbPath();
			if (path == null)
				path = getDownloadDirectory(getAppName());
			
			String currentPath = path.getAbsolutePath();
			if (!currentPath.equals(lastUsbPath)) {
				setStorageDirectory(path.getAbsolutePath());
			}
			lastUsbPath = currentPath;
		}
	}

	
	private File getUsbPath() {
		if (mUSBPath == null || isLite)
			return null;
		
		File path;
		
		// 1. Try absolute path.
		path = new File(mUSBPath);
		if (path.exists() && path.isDirectory())
			return path;
		
		// 2. Try with DEFAULT_NAME.
		path = new File("/mnt/usb_storage");
		if (path.exists() && path.isDirectory())
			return path;
		
		// 3. Try the secondary external storage (USB stick)
		File[] paths = ContextCompat.getExternalFilesDirs(getContext(), "");
		
		if (paths.length > 0) {
			path = null;
			if (paths.length > 1 && paths[1] != null) {
				path = paths[1];
				if (!path.exists())
					path.mkdirs();
				
			}
		}
		
		return path;
	}
	
	
	public File getDownloadDirectory(String appName) {
		File dir;
		// From target SDK 29, the app-specific external directory is used, the second one when a
		// USB path is configured. Getting one turns off the static subfolder flag for the rest of
		// the process.
		if (getTargetSdkVersion() >= 29) {
			File[] dirs = ContextCompat.getExternalFilesDirs(getContext(), "");
			if (dirs.length > 0) {
				if (mUSBPath != null && dirs.length > 1 && dirs[1] != null)
					dir = dirs[1];
				else
					dir = dirs[0];
			}
			else
				dir = null;
			if (dir == null) {
				dir = new File(Environment.getExternalStorageDirectory(), "Download");
			}
			else {
				bStorageSubfolder = false;
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		}
		else {
			dir = new File(Environment.getExternalStorageDirectory(), "Download");
		}
		
		// The subfolder name is the app name with all whitespace removed, for example "My App"
		// becomes "MyApp".
		if (bStorageSubfolder)
			dir = new File(dir, appName.replaceAll("\\s",""));
		
		if (!dir.exists())
			dir.mkdirs();
		
		return dir;
	}
	
	
	public File getStorageDirectory(String appName) {
		// A reachable USB directory wins over the download directory.
		File dir = getUsbPath();
		if (dir == null)
			dir = getDownloadDirectory(appName);
		dir.mkdirs();
		return dir;
	}
	

	public static File getStorageDirectory(Context context, String appName) {
		// Builds a throwaway view, which also runs native setup, only to resolve the directory for
		// the app name.
		MicroBrowser tmp = new MicroBrowser(context, null);
		tmp.setAppName(appName);
		return tmp.getStorageDirectory(appName);
	}
	

	public void setStorageDir() {
		// The lite edition gives native code no storage directory. The fallback branch forgets
		// lastUsbPath, so the next USB check pushes its path again.
		if (isLite) {
			setStorageDir(null);
		}
		else if (getUsbPath() != null) {
			checkUsbPath();
		}
		else {
			File path = getStorageDirectory(getAppName());
			if (path != null)
				setStorageDirectory(path.toString());
			else
				setStorageDirectory(null);
			lastUsbPath = null;
		}
	}
	
	
	void setStorageDirectory(final String path) {
		Log.v(TAG, "Storage directory is " + path);
		setStorageDir(path);
	}
	
	protected void requestPermission(int reqCode) {
		if (activity == null || activity.isFinishing())
			return;
		
		String permission = null;
		// Only the two known codes map to a permission, and the request is made only if the
		// permission is not yet granted.
		switch (reqCode) {
			case REQ_READ_PERMISSION:	permission = Manifest.permission.READ_EXTERNAL_STORAGE; break;
			case REQ_WRITE_PERMISSION:	permission = Manifest.permission.WRITE_EXTERNAL_STORAGE; break;
		}
		
		Log.d(TAG, "request for " + permission);
		if (permission != null) {
			if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(activity, new String[] { permission }, reqCode);
			}
		}
		
	}
	
	
	public void onRequestPermissionsResult(int reqCode, boolean granted) {
		Log.d(TAG, "Permissions Result for " + reqCode + ": " + granted);
		
		// Set as "SYSTEM" variable: buffer it here
		switch (reqCode) {
			case REQ_READ_PERMISSION: 
						writeVal(T_SPECIAL_VAR, "READ_EXTERNAL_STORAGE", granted ? "1" : "0");
						break;
			case REQ_WRITE_PERMISSION: 
						writeVal(T_SPECIAL_VAR, "WRITE_EXTERNAL_STORAGE", granted ? "1" : "0");
						break;
		}
		
	}
	

	@Override
	public boolean isVerbose() {
		return verbose;
	}


	@Override
	public Activity getMyActivity() {
		return activity;
	}
	
	public void cleanupSince(long keepSinceDays) 
	{
		target.cleanupSince(keepSinceDays);
	}
	
	public void startUrlJump() 
	{
		if (isFinishing())
			return;
		
		wantClose = false;
		Log.v(TAG, "URL " + mMBP.sHref);
		// A start URL marked as done skips the target round trip: native code loads it directly
		// and the loading state ends at once.
		if (bUrlDone) {
			bUrlDone = false;
			target.lastConfirmedUrl = mMBP.sHref;
			setNewURL(mMBP.sHref, mMBP);
			setLoadingState(false);
		}
		else {
			// Otherwise the target first reads the saved SSL bypass preference for the URL and
			// then starts the jump; its result arrives later in onUrlJumpDone.
			target.readUserPreferenceForSSLBypass(mMBP.sHref);
		
			target.startUrlJump(mMBP);
			setLoadingState(true);
		}
	}
	
	@Override
	public void onReloadUrl() 
	{
		if (isFinishing())
			return;
		
		Log.v(TAG, "  > " + mMBP.sHref);
		wantClose = false;
		target.startUrlJump(mMBP) ;
		setLoadingState(true);
	}

	
	@Override
	public void onUserAbortUrlJump() {
		setLoadingState(false);
		// After an abort, the referer falls back to the last URL that completed a jump.
		mMBP.sRefererUrl = target.lastConfirmedUrl;
		if (isWebVisu()) {
			if (verbose) Log.v(TAG, "User abort url jump from webvisu");
		}
	}
	
	
	@Override
	public void onHtmlFileDone() 
	{
		// Deletes every file in the cache (age limit 0).
		clearCacheDir(getContext(), 0);
	}
	
	
	@Override
	public void onUrlJumpDone(int resultCode) 
	{
		if (isFinishing())
			return;
		
		// On error the loading state stays on; it ends only when the user confirms the dialog,
		// through exitOnLoadingFailed.
		if (mMBP.errMessage != null) {
			showErrorMessageOnUrlJump(mMBP.errMessage);
			mMBP.sRefererUrl = target.lastConfirmedUrl;
		}
		else {
			setLoadingState(false);
			// On success, a page the engine can show is loaded natively with a fresh bitmap. Other
			// content opens in a WebView when the Android UI is enabled and the activity accepts
			// START_WEBVIEW; otherwise an error is shown. A result of 0 or less only ends loading.
			if (resultCode > 0) {
				if (isWebVisu()) 
				{
					resetBitmap();
					target.lastConfirmedUrl = mMBP.sHref;
					setNewURL(mMBP.sHref, mMBP);
				}
				else
				{
					if (useAndroidUI) {
						if (isVerbose()) Log.v(TAG, "Start WebView with URL: " + mMBP.sHref);							
						if (sendMicroBrowserEvent(START_WEBVIEW))
							return;
					}
					showErrorMessageOnUrlJump(HttpReq.errNoWebVisu);
				}
			}
		}
	}
	
	public boolean isWebVisu() {
		return mMBP.isWebVisu > 0;
	}
	
	public void showErrorMessageOnUrlJump(final String errMsg) 
	{	
		if (isFinishing())
			return;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showExitDialog(R.mipmap.alert, errMsg, getAppName());
			}
		});
	}
	
	private void exitOnLoadingFailed() 
	{
		setLoadingState(false);
	}
	
	private void showExitDialog(int iconId, String msg, String title) 
	{
		if (isFinishing())
			return;
		
		// The dialog cannot be cancelled, so only the OK button dismisses it and clears the
		// loading state.
		AlertDialog dlg = new AlertDialog.Builder(getContext())
		.setTitle(title)
		.setMessage(msg)
		.setCancelable(false)
		.setIcon(iconId)
		.setPositiveButton(s_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				exitOnLoadingFailed();
			}
		}).create();
		
		dlg.show();
	}
	
	
    static { 
        // The library must load before any native method runs; nativeInit then runs once per class
        // load.
        System.loadLibrary("spcmb"); 
        nativeInit();
    }            

}
