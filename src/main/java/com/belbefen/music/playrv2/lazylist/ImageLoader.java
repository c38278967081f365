/*
 * Loads bitmaps into ImageViews from web URLs, content URIs or bundled assets, doing the slow work
 * on a pool of five threads and handing results back to the main thread. Each Display method
 * records the latest URL wanted for its view in imageViews, serves a memory-cache hit at once, and
 * otherwise queues a loader. The loaders fetch the bitmap (getBitmap through the file cache and
 * HTTP, or getAlbumImage through the ContentResolver), cache it, blur it if asked, and post a
 * BitmapDisplayer. imageViewReused compares a job's URL with the view's latest URL so that results
 * for a view rebound to another URL are dropped.
 */
package com.belbefen.music.playrv2.lazylist;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.belbefen.music.playrv2.AppData.DataHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
	MemoryCache memoryCache=new MemoryCache();
	FileCache fileCache;
	/**
	 * Maps each view to the last URL asked for it; weak keys let discarded views be collected, and
	 * the map is synchronized because pool threads read it while callers write it.
	 */
	private Map<ImageView, String> imageViews=Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	ExecutorService executorService;
	Handler handler=new Handler(Looper.getMainLooper());//handler to display images in UI thread
	final String stub_id = "placeholder1_small.png";
	/**
	 * Byte limit: a cached file of 60000 bytes or more is refused, while a download is refused
	 * only when its reported length exceeds 60000.
	 */
	final int maxFileSize = 60000;

	public ImageLoader(Context context){
		fileCache=new FileCache(context);
		// Five worker threads; further requests wait in the executor's queue.
		executorService=Executors.newFixedThreadPool(5);
	}
	
	public void DisplayBluredImage(String url, ImageView imageView, String defaultImage)
	{
		// With no URL, the default asset is blurred and shown synchronously; it is cached already
		// blurred under the asset name, so later calls skip the blur.
		if(url==null||url.isEmpty())
		{
			try
			{
			try {
				String assetName = (defaultImage.isEmpty()? stub_id:defaultImage);
				Bitmap bitmap = memoryCache.get(assetName);
				if(bitmap == null)
				{
					bitmap = BlurBuilder.fastblur(getBitmapFromAsset(DataHolder.getAppContext(), assetName));
					memoryCache.put(assetName, bitmap);
				}
				imageView.setImageBitmap(bitmap);
			} 
			catch(Exception e) 
			{
				e.printStackTrace();
			}
			}
			catch(Throwable th)
			{
				
			}
			return;
		}
		
		// Recorded before the cache check so that any loader still running for an older URL on
		// this view sees that its result is stale.
		imageViews.put(imageView, url);
		Bitmap bitmap=memoryCache.get(url);
		
		// URL entries in the memory cache hold the unblurred bitmap, so a hit is blurred again on
		// each display.
		if(bitmap!=null)
			imageView.setImageBitmap(BlurBuilder.fastblur(bitmap));
		else
			queueBluredPhoto(url, imageView);
	}

	public static Bitmap CreateShadowBitmap(Bitmap sourceBitmap)
	{
	    // Define extent of the blur effect from edge of shadowed art.
	    final BlurMaskFilter blurFilter = new BlurMaskFilter(5, BlurMaskFilter.Blur.OUTER);
	    final Paint shadowPaint = new Paint();
	    shadowPaint.setMaskFilter(blurFilter);
	    
	    int[] offXY = new int[2];
	    // The outer blur makes the alpha mask larger than the source; offXY receives the mask's
	    // origin relative to the source, and drawing at the negated offset centres the art over
	    // its shadow.
	    Bitmap resultBitmap = sourceBitmap.extractAlpha(shadowPaint, offXY);
	    // extractAlpha gives an alpha-only bitmap; the mutable ARGB_8888 copy is what lets the
	    // Canvas below paint the coloured source onto it.
	    resultBitmap = resultBitmap.copy(Bitmap.Config.ARGB_8888, true);
		
		// setPremultiplied exists only from KITKAT onward, hence the version guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !resultBitmap.isPremultiplied()) {
			resultBitmap.setPremultiplied(true);
		}
	    
	    final Canvas holoCanvas = new Canvas(resultBitmap);
	    holoCanvas.drawBitmap(sourceBitmap, -offXY[0], -offXY[1], null);

	    return resultBitmap;
	}
	
	public void DisplayImage(String url, ImageView imageView){
		try {
			// The placeholder goes in first so that a recycled view does not keep showing its
			// previous image while the new one loads.
			imageView.setImageDrawable(com.belbefen.music.playrv2.Common.Utils.getAssetImage(DataHolder.getAppContext(), stub_id));
		} 
		catch(IOException e) 
		{ 
  			e.printStackTrace();
		}
		
		if(url==null||url.isEmpty())
			return;
		
		imageViews.put(imageView, url);
		Bitmap bitmap=memoryCache.get(url);
		if(bitmap!=null)
			imageView.setImageBitmap(bitmap);
		else
		{
			queuePhoto(url, imageView);
		}
	}
	
	
	public void DisplayImage(String url, ImageView imageView, String defaultImage)
	{
		try {
			imageView.setImageDrawable(com.belbefen.music.playrv2.Common.Utils.getAssetImage(DataHolder.getAppContext(), defaultImage));
		} 
		catch(IOException e) 
		{ 
  			e.printStackTrace();
		}
		catch(OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		
		if(url==null||url.isEmpty())
			return;
		
		imageViews.put(imageView, url);
		Bitmap bitmap=memoryCache.get(url);
		if(bitmap!=null)
			imageView.setImageBitmap(bitmap);
		else
		{
			queuePhoto(url, imageView);
		}
	}
		
	/**
	 * Here url is a content URI string, loaded through the ContentResolver rather than over HTTP.
	 */
	public void DisplayLocalAlbumImage(String url, ImageView imageView, String defaultImage)
	{
		try {
			if(defaultImage.isEmpty())
				imageView.setImageDrawable(com.belbefen.music.playrv2.Common.Utils.getAssetImage(DataHolder.getAppContext(), stub_id));
			else
				imageView.setImageDrawable(com.belbefen.music.playrv2.Common.Utils.getAssetImage(DataHolder.getAppContext(), defaultImage));
		} 
		catch(IOException e) 
		{ 
  			e.printStackTrace();
		}
		
		if(url==null||url.isEmpty())
				return;
		
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if(bitmap!=null)
			imageView.setImageBitmap(bitmap);
		else
		{
			queueAlbumPhoto(url, imageView);
		}
	}
	
	public void DisplayLocalBluredImage(String url, ImageView imageView, String defaultImage)
	{
		// Sets no placeholder; on a cache miss the loader falls back to the blurred defaultImage
		// when the URI yields no bitmap, and does nothing when url is null.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if(bitmap!=null)
		{
			try {
				imageView.setImageBitmap(BlurBuilder.fastblur(bitmap));
			} 
			catch(Exception e) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			queueBluredAlbumPhoto(url, imageView, defaultImage);
		}
	}
	
	private void queueAlbumPhoto(String url, ImageView imageView)
	{
		PhotoToLoad p=new PhotoToLoad(url, imageView);
		// AlbumsPhotosLoader skips the early reuse checks, so BitmapDisplayer's check on the main
		// thread is the only place stale album results are dropped.
		executorService.submit(new AlbumsPhotosLoader(p));
	}
	
	
	private void queuePhoto(String url, ImageView imageView)
	{
		PhotoToLoad p=new PhotoToLoad(url, imageView);
		executorService.submit(new PhotosLoader(p));
	}
	
	private void queueBluredAlbumPhoto(String url, ImageView imageView, String defaultImage)
	{
		PhotoToLoad p=new PhotoToLoad(url, imageView);
			AlbumsPhotosLoader bpl = new AlbumsPhotosLoader(p);
			// These fields are set before submit, which makes them visible to the worker thread
			// that runs the loader.
			bpl.isBlured = true;
			bpl.assetFile = defaultImage;
		executorService.submit(bpl);
	}
	
	private void queueBluredPhoto(String url, ImageView imageView)
	{
		PhotoToLoad p=new PhotoToLoad(url, imageView);
			PhotosLoader bpl = new PhotosLoader(p);
			bpl.isBlured = true;
		executorService.submit(bpl);
	}
	
	//decodes image file using RGB_565 config to reduce memory consumption
    private Bitmap decodeFile(File f){
        if(f == null)
            return null;
        try {
            if(!f.exists())
                return null;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = false;
            o.inPreferredConfig=Bitmap.Config.RGB_565;
            FileInputStream stream = new FileInputStream(f);
            try {
                return BitmapFactory.decodeFileDescriptor(stream.getFD(), null, o);
            } finally {
                stream.close();
            }
        }
        catch(Exception ex){
        	ex.printStackTrace();
        }
        catch(OutOfMemoryError err){
        	// Clearing the memory cache frees room after an out-of-memory error; the caller still
        	// receives null.
        	memoryCache.clear();
        }
        
        return null;
    }

    private Bitmap getAlbumImage(String url)
    {
    	Uri uri = Uri.parse(url);
    	ContentResolver res = DataHolder.getAppContext().getContentResolver();
    	Bitmap  a=null;
		try {
			InputStream stream = res.openInputStream(uri );
			try {
				a = BitmapFactory.decodeStream(stream);
			} finally {
				// The resolver gives null for a provider that just crashed.
				if(stream != null)
					stream.close();
			}
			if(a != null)
				a = Bitmap.createScaledBitmap(a, 150, 150, true);
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return a;
    }

    private Bitmap getBitmap(String url) 
    {
        if(url == null || url.isEmpty())
            return null;
        File f= fileCache.getFile(url);
        Bitmap b=null;
        //from SD cache
        if((f!=null) && f.exists())
        {
        	// An oversized cached file returns null at once, without any attempt to download
        	// again.
        	if(f.length() >= maxFileSize)
        		return null;
	        b=decodeFile(f);
	        if(b!=null)
	            return b;
        }
            
        //from web
        HttpURLConnection httpConn = null;
        try {
        	httpConn = (HttpURLConnection) new URL(url).openConnection();
        	httpConn.setConnectTimeout(3000);
        	httpConn.setReadTimeout(3000);
        	httpConn.setDefaultUseCaches(false);
        	httpConn.setUseCaches(false);
        	httpConn.setInstanceFollowRedirects(true);
        	httpConn.connect();
        	int resCode = httpConn.getResponseCode();
        	// Only 404 returns here; other error codes make getInputStream throw below, which the
        	// outer catch turns into null.
        	if (resCode == HttpURLConnection.HTTP_NOT_FOUND) 
        		return null;

        	try {
        		// getContentLength gives -1 when the server sends no length, and that passes this
        		// check.
        		int contentLength = httpConn.getContentLength();
	        	if (contentLength>maxFileSize) {
					Log.d("too_big_file", String.valueOf(contentLength));
					return null;
	        	}

        	}
        	catch(Exception ex){
        		ex.getMessage();
        	}
        	 InputStream is = httpConn.getInputStream();
             OutputStream os = new FileOutputStream(f);
             try {
                 Utils.CopyStream(is, os);
             } catch (IOException e) {
                 // A partial download is not kept in the file cache.
                 f.delete();
                 throw e;
             } finally {
                 is.close();
                 os.close();
             }

            // Decoding from the file just written means the bitmap shown is the same one a later
            // call will read from the file cache.
            b = decodeFile(f);
        }
        catch(Throwable ex){
           ex.printStackTrace();
           // Throwable is caught so that out-of-memory errors also end in null after the memory
           // cache is cleared.
           if(ex instanceof OutOfMemoryError)
               memoryCache.clear();
            return null;
        }
        finally {
            // Also on the early returns and a failed copy, so the connection is let go.
            if(httpConn != null)
                httpConn.disconnect();
        }
        
        return b;
    }
	
	//Task for the queue
	private class PhotoToLoad
	{
		public String url;
		public ImageView imageView;
		
		public PhotoToLoad(String u, ImageView i){
			url=u; 
			imageView=i;
		}
	}
	
	//Used to display bitmap in the UI thread
	class BitmapDisplayer implements Runnable
	{
		Bitmap bitmap;
		PhotoToLoad photoToLoad;
		public BitmapDisplayer(Bitmap b, PhotoToLoad p){bitmap=b;photoToLoad=p;}
		public void run()
		{
			// Checked again on the main thread because the view may have been rebound between the
			// post and this run.
			if(!imageViewReused(photoToLoad)&&bitmap!=null)
				photoToLoad.imageView.setImageBitmap(bitmap);
		}
	}

	
	class PhotosLoader implements Runnable {
		PhotoToLoad photoToLoad;
		public boolean isBlured = false;
		PhotosLoader(PhotoToLoad photoToLoad){
			this.photoToLoad=photoToLoad;
		}
		
		@Override
		public void run() 
		{
			try
			{
				// Skips the download when the view was rebound before this job started.
				if(imageViewReused(photoToLoad))
					return;
				if(photoToLoad.url == null || photoToLoad.url.isEmpty())
					return;
				Bitmap bmp=getBitmap(photoToLoad.url);
				// Cached before the second reuse check, so a later request for the same URL still
				// hits the cache even if this view has moved on.
				memoryCache.put(photoToLoad.url, bmp);
				if(imageViewReused(photoToLoad))
					return;
					// Blurring happens after caching, so the cache keeps the unblurred original.
					if(isBlured)
					{
						bmp = BlurBuilder.fastblur(bmp);
					}
				BitmapDisplayer bd=new BitmapDisplayer(bmp, photoToLoad);
				handler.post(bd);

			}
	   			catch(Throwable th)
			{
				th.printStackTrace();
			}
		}	
	}
	
	class AlbumsPhotosLoader implements Runnable {
		public String assetFile = "";
		public boolean isBlured = false;
		PhotoToLoad photoToLoad;
		AlbumsPhotosLoader(PhotoToLoad photoToLoad){
			this.photoToLoad=photoToLoad;
		}
		
		@Override
		public void run() {
			Bitmap bmp = null;
			if(photoToLoad.url != null)
			{
				bmp = getAlbumImage(photoToLoad.url);
				if(bmp!=null)
				{
					memoryCache.put(photoToLoad.url, bmp);
					if(isBlured)
					{
						bmp = BlurBuilder.fastblur(bmp);
					}
					BitmapDisplayer bd=new BitmapDisplayer(bmp, photoToLoad);
					handler.post(bd);
				}
				else if(isBlured)
				{
					// Falls back to the default asset, cached already blurred under its asset
					// name, which is the same entry DisplayBluredImage uses.
					bmp = memoryCache.get(assetFile);
					if(bmp == null)
					{
						bmp = BlurBuilder.fastblur(getBitmapFromAsset(DataHolder.getAppContext(), assetFile));
						memoryCache.put(assetFile, bmp);
					}
					BitmapDisplayer bd=new BitmapDisplayer(bmp, photoToLoad);
					handler.post(bd);
				}
			}
		}
	}
	
	   public static Bitmap getBitmapFromAsset(Context context, String filePath) {
		   InputStream istr = null;
		   Bitmap bitmap = null;
		   try {
			   try {
		      AssetManager assetManager = context.getAssets();
		      // Asset names are resolved under the drawable folder; an open or decode failure
		      // leaves the result null.
		      istr = assetManager.open("drawable/" + filePath);
		      bitmap = BitmapFactory.decodeStream(istr);
			   } catch (IOException e) {
				   e.printStackTrace();
			} finally {
				   if (istr != null)
					   istr.close();
			}
		   }
		   catch(Throwable th)
		   {
			   
		   }
		   return bitmap;
	   }
	
	boolean imageViewReused(PhotoToLoad photoToLoad){
		String tag=imageViews.get(photoToLoad.imageView);
		// For example, a view bound to URL A and then to B has tag B, so the job for A counts as
		// reused; a null tag also counts as reused.
		if(tag==null || !tag.equals(photoToLoad.url))
			return true;
		return false;
	}
	
	public void clearCache() {
		memoryCache.clear();
	}
	
	public void clearFileCache() {
		fileCache.clear();
	}
	
	/**
	 * Runs synchronously on the calling thread: on a memory miss it may read the file cache or
	 * download, and the result is not put into the memory cache.
	 */
	public Bitmap getImageFromCache(String url)
	{
		if(url ==null || url.isEmpty())
			return null;
		Bitmap bmp = memoryCache.get(url); 
		if(bmp == null)
		{
			bmp = getBitmap(url);
		}
		return bmp;
	}
	
	
}
