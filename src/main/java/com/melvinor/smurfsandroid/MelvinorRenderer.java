/*
 * Connects native game code to Android's GL surface. Native code calls the static fromNative_
 * methods to decode images or render text into power-of-two bitmaps, upload them as GL textures
 * and receive a six-int dimension array. Each successful load is recorded in mTextureList with a
 * reference count. Image paths come from the table that addXmlFile fills and grabFileName reads,
 * so XML files must be added before textures are loaded from them. GLSurfaceView drives the three
 * Renderer callbacks; on a repeated onSurfaceCreated, every recorded texture is re-uploaded into
 * its existing name before the native game is created again.
 */
package com.melvinor.smurfsandroid;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cyreria.Log;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MelvinorRenderer implements GLSurfaceView.Renderer 
{
	private static int aWidth, aHeight;
	/**
	 * Current surface size, first from the constructor and then from onSurfaceChanged; used for
	 * the viewport and passed to CreateGame.
	 */
	private static int oWidth, oHeight;
	private static SmurfsAndroid mActivity;
	/**
	 * Becomes true on the first onSurfaceCreated, which lets later calls tell a recreated context
	 * apart. Quitting clears it.
	 */
	public static boolean mCreated = false;
	/**
	 * Set by fromNative_quitGame and acted on at the next onDrawFrame.
	 */
	private static boolean mStopRunning;
	
	/**
	 * Event ids passed to addEvent: lifecycle ids are 1–6, input ids are in the 100s, media is
	 * 200, web view is 300 and tick and resize are in the 400s.
	 */
	public static final int EVENT_NULL				= 0;
	public static final int EVENT_ON_START			= 1;
	public static final int EVENT_ON_STOP			= 2;
	public static final int EVENT_ON_RESUME			= 3;
	public static final int EVENT_ON_PAUSE			= 4;
	public static final int EVENT_ON_CREATE			= 5;
	public static final int EVENT_ON_DESTROY		= 6;
	public static final int EVENT_ON_TOUCH_DOWN 	= 100;
	public static final int EVENT_ON_TOUCH_UP   	= 101;
	public static final int EVENT_ON_TOUCH_MOVE 	= 102;
	public static final int EVENT_ON_TOUCH_CANCEL	= 103;
	public static final int EVENT_ON_KEYUP			= 104;
	public static final int EVENT_ON_KEYDOWN		= 105;
	public static final int EVENT_ON_MEDIA_COMPLETED= 200;
	public static final int EVENT_ON_WEBVIEW_PAGEFINISHED	= 300;
	public static final int EVENT_ON_TICK			= 400;
	public static final int EVENT_ON_RESIZE			= 401;	

	/**
	 * One queued event, made of an id and two integer parameters.
	 */
	private class Events 
	{
		int eventId;
		int wParam;
		int dwParam;
		
		public Events (int eventId, int wParam, int dwParam)
		{
			this.eventId 	= eventId;
			this.wParam		= wParam;
			this.dwParam	= dwParam;
		}
	}
	
	/**
	 * Everything needed to rebuild a texture after the GL context is lost: the source (file path
	 * or text), text size and width, quality, part count and reference count.
	 */
	private class TextureObject
	{
		int		mTextureId;
		String	mTextureString;
		int		mRefCount;
		int		mSize;
		boolean	fromString;
		int		mMaxWidth;
		boolean	mHighQuality;
		int		mMulti;

		TextureObject(int textureId, boolean fromS, int size, int maxWidth, String textureString)
		{
			mTextureId		= textureId;
			mTextureString	= textureString;
			mSize			= size;
			mMaxWidth		= maxWidth;
			mRefCount		= 1;
			fromString		= fromS;
		}

		/**
		 * Redraws the bitmap in the same way as the matching load method, then uploads it into the
		 * existing mTextureId so the id held by native code stays valid. It must run on the GL
		 * thread with a current context.
		 */
		protected void recreateTexture()
		{
			Bitmap image;
			Canvas canvas;

			InputStream is = null;

			if (fromString)
			{
				// create the TextView ...
				TextView view = new TextView(mActivity);
				view.setDrawingCacheEnabled(false);
				view.setText(mTextureString);
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSize);
				view.setTypeface(mCurrentTypeface);
				view.setGravity(Gravity.CENTER);
				
				// assign the UI text the bounds provided
				int desiredW = mMaxWidth;
				// Text height is capped at 256 pixels, the same as in
				// fromNative_loadStringTexture.
				int desiredH = 256;
				int wSpec = View.MeasureSpec.makeMeasureSpec(desiredW, View.MeasureSpec.AT_MOST);
				int hSpec = View.MeasureSpec.makeMeasureSpec(desiredH, View.MeasureSpec.AT_MOST);
				view.layout(0, 0, desiredW, desiredH);
				view.measure(wSpec, hSpec);

				// get the text dimensions and create the bitmap with the text in it
				int realHeight = view.getMeasuredHeight();
				
				// A measured size of 300×40 produces a 512×64 bitmap.
				image = Bitmap.createBitmap(CCNextPO2(view.getMeasuredWidth()), CCNextPO2(realHeight), Bitmap.Config.ALPHA_8);
				canvas = new Canvas(image);
				view.draw(canvas);

				// Upload into the texture name the game already holds
				GLES20.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image, 0);

				// recycle everything
				image.recycle();
				mTextView = null;
			}
			else
			{
				try
				{
					// Multi-part textures are stored as name_0.png, name_1.png and so on. For
					// example, tree.png is read first as tree_0.png.
					String firstFile = mMulti > 1 ? mTextureString.replaceFirst(".png", "_0.png") : mTextureString;
					is = mActivity.GetExpansionAssetIS(firstFile);
					image = BitmapFactory.decodeStream(is);

					int bitmapNPOTwidth = CCNextPO2(image.getWidth());
					int bitmapNPOTheight = CCNextPO2(image.getHeight());

					Bitmap convertedBitmap;
					int parts = mMulti > 1 ? mMulti : 1;
					// High quality loads and the logo keep full colour depth, and everything else
					// is reduced to 4444.
					if (mHighQuality || mTextureString.contains("melvinor_logo"))
					{
						convertedBitmap = Bitmap.createBitmap(bitmapNPOTwidth * parts, bitmapNPOTheight, Bitmap.Config.ARGB_8888);
					}
					else
					{
						convertedBitmap = Bitmap.createBitmap(bitmapNPOTwidth * parts, bitmapNPOTheight, Bitmap.Config.ARGB_4444);
					}
					Canvas drawCanvas = new Canvas(convertedBitmap);
					drawCanvas.drawBitmap(image, 0, 0, new Paint());				

					// Part i is drawn at x = i times the padded part width, which matches
					// fromNative_loadTextureMulti.
					for (int i = 1; i < parts; i++)
					{
						is.close();
						is = mActivity.GetExpansionAssetIS(mTextureString.replaceFirst(".png", "_" + i + ".png"));
						Bitmap part = BitmapFactory.decodeStream(is);
						drawCanvas.drawBitmap(part, bitmapNPOTwidth * i, 0, new Paint());
						part.recycle();
					}

					// Upload
					GLES20.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);
					GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
					GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
					GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, convertedBitmap, 0);

					// recycle everything
					convertedBitmap.recycle();
					image.recycle();
				}
				catch (Exception e)
				{
					e.printStackTrace();

				}
				finally
				{
					try { if (is != null) is.close(); }
					catch (IOException e) {  }
				}
			}
		}
	}	
	
	/**
	 * These lists and tables are static and are created only once, so they outlive any single
	 * renderer instance.
	 */
	private static List<Events> mEventQueue;
	private static List<TextureObject> mTextureList;
	private static TextView mTextView;
	private static Typeface mCurrentTypeface;
	/**
	 * Maps resdir plus an XML Id to a relative asset path.
	 */
	private static Hashtable<String, String> mXmlIdList;

	private static boolean inDraw = false;
	
	/**
	 * The most recently constructed renderer. Static methods need it as the enclosing instance for
	 * the inner Events and TextureObject classes.
	 */
	private static MelvinorRenderer self;
	
	public MelvinorRenderer(SmurfsAndroid activity, int w, int h)
	{
		mStopRunning = false;

		oWidth = w;
		oHeight = h;

		mActivity = activity;            
		self = this;

		// Each collection is created only when null, so a new renderer keeps the existing textures
		// and path table.
		if (mEventQueue == null)
		{
			mEventQueue = new ArrayList<Events>(); 
		}

		if (mTextureList == null)
		{
			mTextureList = new ArrayList<TextureObject>();
		}

		if (mXmlIdList == null)
		{
			mXmlIdList = new Hashtable<String, String>();
		}		
	}

	public static void addEvent(int eventId, int wParam, int dwParam)
	{
		// Events are queued only while inDraw is false; otherwise they are dropped.
		if (!inDraw)
		{
			mEventQueue.add(self.new Events(eventId, wParam, dwParam));
		}
	}

	/**
	 * Records, for each Object or Binary start tag, its Id together with the next text event. For
	 * example, resdir "ui/", Id "12" and text ".\img\a.png" give the key "ui/12" and the value
	 * "img/a.png". A parse error stops the scan, but entries already stored remain.
	 */
	public static void addXmlFile(String resdir, int xmlfile)
	{
		Resources r = mActivity.getResources();
		XmlResourceParser xmlr = r.getXml(xmlfile);
		String previousString = null;
		boolean found = false;
		try 
		{
			while (xmlr.getEventType() != XmlPullParser.END_DOCUMENT) 
			{
				if (xmlr.getEventType() == XmlPullParser.START_TAG) 
				{
					String eventName = xmlr.getName();
					if (eventName.equals("Object") || eventName.equals("Binary")) 
					{
						previousString = xmlr.getAttributeValue(null, "Id");
						found = true;
					}
				}
				else if (xmlr.getEventType() == XmlPullParser.START_DOCUMENT ||
						xmlr.getEventType() == XmlPullParser.TEXT)
				{
					if (found)
					{
						found = false;
						if (xmlr.getEventType() == XmlPullParser.TEXT)
						{
							String text = xmlr.getText();
							text = text.replace('\\', '/');
							if (text.startsWith("./"))
							{
								text = text.replaceFirst("./", "");
							}
							mXmlIdList.put(resdir + previousString, text);
						}
					}
				}

				xmlr.next();
			}

		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		xmlr.close();
	}

	/**
	 * Returns null when no path was registered for that resdir and id.
	 */
	private static String grabFileName(String resdir, int rid)
	{
		return mXmlIdList.get(resdir + String.valueOf(rid));
	}

	/**
	 * Adjusts the count of the first entry with this id; an id that isn't found is ignored.
	 */
	public static void fromNative_incTextureRef(int textureId, int diff)
	{
		for (TextureObject tex : mTextureList)
		{
			if (tex.mTextureId == textureId)
			{
				tex.mRefCount += diff;
				break;
			}
		}
	}

	/**
	 * Rounds up to a power of two by spreading the highest set bit downwards. For example, 100
	 * becomes 99, which fills to 127 and returns 128; 64 stays 64.
	 */
	private static int CCNextPO2( int x )
	{
		x = x - 1;
		x = x | (x >> 1);
		x = x | (x >> 2);
		x = x | (x >> 4);
		x = x | (x >> 8);
		x = x | (x >>16);
		return x + 1;
	}

	/**
	 * Result layout: [0] and [1] are the padded power-of-two size, [2] is 1, [3] is the GL texture
	 * name, and [4] and [5] are the image's own size. On failure every value stays 0.
	 */
	public static int[] fromNative_loadTexture(String resdir, int rid, boolean highQuality)
	{
		String fileName = grabFileName(resdir, rid);
		Bitmap image;

		InputStream is = null;
		int dimensions[] = new int[6];

		try 
		{
			is = mActivity.GetExpansionAssetIS(fileName);
			image = BitmapFactory.decodeStream(is);

			int bitmapNPOTwidth = CCNextPO2(image.getWidth());
			int bitmapNPOTheight = CCNextPO2(image.getHeight());

			dimensions[0] = bitmapNPOTwidth;
			dimensions[1] = bitmapNPOTheight;
			dimensions[2] = 1;
			dimensions[4] = image.getWidth();
			dimensions[5] = image.getHeight();

			Bitmap convertedBitmap;

			// ARGB_4444 uses 16 bits per pixel, half the memory of ARGB_8888.
			if (highQuality)
				convertedBitmap = Bitmap.createBitmap(bitmapNPOTwidth, bitmapNPOTheight, Bitmap.Config.ARGB_8888);
			else
				convertedBitmap = Bitmap.createBitmap(bitmapNPOTwidth, bitmapNPOTheight, Bitmap.Config.ARGB_4444);

			Canvas drawCanvas = new Canvas(convertedBitmap);
			// The image is drawn at the origin, and the padding keeps the fresh bitmap's
			// transparent pixels.
			drawCanvas.drawBitmap(image, 0, 0, new Paint());

			dimensions[3] = generateTexture(convertedBitmap);

			convertedBitmap.recycle();
			image.recycle();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// a failed load is not tracked
			return dimensions;
		} 
		catch (java.lang.OutOfMemoryError ex)
		{
			ex.printStackTrace();
			return dimensions;
		}
		finally
		{
			try { if (is != null) is.close(); }
			catch (IOException e) { e.printStackTrace(); }
		}

		// Recorded only after a successful upload, so that recreateTexture can rebuild it later.
		TextureObject loaded = self.new TextureObject(dimensions[3], false, 0, 0, fileName);
		loaded.mHighQuality = highQuality;
		mTextureList.add(loaded);

		return dimensions;
	}

	/**
	 * Places multi parts side by side in one texture. With 3 parts of 200×100, each part is padded
	 * to 256, the texture is 768×128, parts sit at x = 0, 256 and 512, and [4] reports 600.
	 */
	public static int[] fromNative_loadTextureMulti(String resdir, int rid, boolean highQuality, int multi)
	{
		String fileName = grabFileName(resdir, rid);
		Bitmap image;

		InputStream is = null;
		int dimensions[] = new int[6];

		try 
		{
			String baseFile = fileName.replaceFirst(".png", "_0.png");
			is = mActivity.GetExpansionAssetIS(baseFile);
			image = BitmapFactory.decodeStream(is);

			int bitmapNPOTwidth = CCNextPO2(image.getWidth());
			int bitmapNPOTheight = CCNextPO2(image.getHeight());

			dimensions[0] = bitmapNPOTwidth * multi;
			dimensions[1] = bitmapNPOTheight;
			dimensions[2] = 1;
			dimensions[4] = image.getWidth() * multi;
			dimensions[5] = image.getHeight();

			Bitmap convertedBitmap;

			if (highQuality)
				convertedBitmap = Bitmap.createBitmap(bitmapNPOTwidth * multi, bitmapNPOTheight, Bitmap.Config.ARGB_8888);
			else
				convertedBitmap = Bitmap.createBitmap(bitmapNPOTwidth * multi, bitmapNPOTheight, Bitmap.Config.ARGB_4444);

			Canvas drawCanvas = new Canvas(convertedBitmap);
			drawCanvas.drawBitmap(image, 0, 0, new Paint());

			image.recycle();

			// remaining parts are placed side by side
			for (int i = 1; i < multi; i++)
			{
				String currentFile = fileName.replaceFirst(".png", "_" + i + ".png");
				// The previous part's stream is closed before the next one is opened; the finally
				// block closes the last one.
				is.close();
				is = mActivity.GetExpansionAssetIS(currentFile);
				image = BitmapFactory.decodeStream(is);

				drawCanvas.drawBitmap(image, bitmapNPOTwidth * i, 0, new Paint());

				image.recycle();				
			}

			dimensions[3] = generateTexture(convertedBitmap);
			convertedBitmap.recycle();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// a failed load is not tracked
			return dimensions;
		} 
		catch (java.lang.OutOfMemoryError ex)
		{
			ex.printStackTrace();
			return dimensions;
		}
		finally
		{
			try { if (is != null) is.close(); }
			catch (IOException e) { e.printStackTrace(); }
		}

		TextureObject loaded = self.new TextureObject(dimensions[3], false, 0, 0, fileName);
		loaded.mHighQuality = highQuality;
		loaded.mMulti = multi;
		mTextureList.add(loaded);

		return dimensions;
	}	

	/**
	 * Renders the string passed as text at point_size pixels, centred. The bitmap is ALPHA_8, so
	 * it keeps coverage only, not colour.
	 */
	public static int[] fromNative_loadStringTexture(String text, int point_size, int alignment, int max_width) 
	{
		int dimensions[] = new int[6];

		mTextView = new TextView(mActivity);
		mTextView.setDrawingCacheEnabled(false);
		mTextView.setText(text);
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, point_size);
		mTextView.setTypeface(mCurrentTypeface);
		mTextView.setGravity(Gravity.CENTER);
		
		int desiredW = max_width;
		// Height is capped at 256 pixels, and width at max_width.
		int desiredH = 256;
		int wSpec = View.MeasureSpec.makeMeasureSpec(desiredW, View.MeasureSpec.AT_MOST);
		int hSpec = View.MeasureSpec.makeMeasureSpec(desiredH, View.MeasureSpec.AT_MOST);
		mTextView.layout(0, 0, desiredW, desiredH);
		mTextView.measure(wSpec, hSpec);

		int realHeight = mTextView.getMeasuredHeight();
		int realWidth = mTextView.getMeasuredWidth();
		Bitmap image = Bitmap.createBitmap(CCNextPO2(realWidth), CCNextPO2(realHeight), Bitmap.Config.ALPHA_8);
		Canvas canvas = new Canvas(image);
		mTextView.draw(canvas);

		dimensions[0] = image.getWidth();
		dimensions[1] = image.getHeight();
		dimensions[2] = 1;
		// [4] and [5] hold the measured text size, so the caller can use just the text area within
		// the padded texture.
		dimensions[4] = realWidth;
		dimensions[5] = realHeight;

		dimensions[3] = generateTexture(image);
		image.recycle();
		mTextView = null;

		// Stores the text, point size and max width so that recreateTexture can render the same
		// string again.
		mTextureList.add(self.new TextureObject(dimensions[3], true, point_size, max_width, text));

		return dimensions;
	}

	/**
	 * Lowers the count of the first matching entry and removes the entry once the count reaches 0
	 * or below, after which it is no longer recreated. Returns false when the id is unknown or the
	 * count is still positive.
	 */
	public static boolean fromNative_unloadTexture(int textureId)
	{
		boolean unloaded = false;
		Iterator<TextureObject> itr = mTextureList.iterator();
		while (itr.hasNext())
		{
			TextureObject tex = itr.next();
			if (tex.mTextureId == textureId)
			{
				tex.mRefCount--;
				if (tex.mRefCount <= 0)
				{
					itr.remove();
					unloaded = true;
				}
				break;
			}
		}
		return unloaded;
	}

	/**
	 * Creates a new texture name with linear filtering, uploads the bitmap and leaves that texture
	 * bound.
	 */
	private static int generateTexture(Bitmap image)
	{
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image, 0);

		return textures[0];
	}

	/** Native methods */
	private native static void render();

	private native void CreateGame(Class activity, int width, int height);

	/**
	 * Only sets a flag; the next frame finishes the activity.
	 */
	public static void fromNative_quitGame()
	{
		mStopRunning = true;
	}

	@Override
	public void onDrawFrame(GL10 unused) 
	{    	
		// Don't do anything if we haven't been created yet.
		if (mCreated)
		{
			try
			{
				// Check for stop call
				if (mStopRunning)
				{
					// Stop running the game.
					mStopRunning = false;
					mCreated = false;
					mActivity.finish();		            	
				}
				else
				{
					// The hook runs before native rendering on each frame.
					SmurfsAndroid.runGLThreadHook();
					render();
				}
			}
			catch (Exception e)
			{
			}
		}         
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height)
	{		
		// The viewport is reset only when the size actually changes.
		if (width != oWidth || height != oHeight)
		{
			// must handle with new width and height		
			oWidth = width;
			oHeight = height;

			GLES20.glViewport(0, 0, oWidth, oHeight);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) 
	{
		try
		{
			GLES20.glViewport(0, 0, oWidth, oHeight);

			// This will only happen when we switch context and
			// have recovered from a lost context / onSurfaceCreated.
			// We can't assume it is a lost context 100% of the time.
			if (!mCreated)
			{
				mCreated = true;

			}	
			else
			{
				// Re-uploads every recorded texture into its old name, because the new context
				// holds no texture data.
				for (TextureObject tex : mTextureList)
				{
					tex.recreateTexture();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		Log.d("MelvinorRenderer::onSurfaceCreated CREATE GAME FROM RENDERER!", CC_Android.class.getName());
		// CreateGame is called on every onSurfaceCreated, including after a context recreation,
		// and is given CC_Android's class along with the current size.
		CreateGame(CC_Android.class, oWidth, oHeight);
		Log.d("MelvinorRenderer::onSurfaceCreated", "RETURNED FROM CREATE GAME OR DID IT?");
	}	
	
	int threadCount = 0;	
}
