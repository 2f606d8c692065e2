/*
 * Static Canvas helpers that draw circle outlines and sweep-gradient discs, crop bitmaps into
 * circles with or without a coloured ring, and build a view background from a scaled bitmap. The
 * two getSize methods decode bounds only, and calculateInSampleSize builds on the file variant to
 * return options ready for a real decode of the same path at a power-of-two sample size. No state
 * is shared between calls.
 */
package fr.zaldevex.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.View;

public class BitmapTools {
	
	/**
	 * Get size of a bitmap resource
	 * @param resources
	 * @param resId
	 * @return
	 */
	public static BitmapFactory.Options getSize(Resources resources, int resId) {
	    // First decode with inJustDecodeBounds=true to check dimensions
	    final Options opts = new BitmapFactory.Options();
	    // With inJustDecodeBounds set, the decoder fills outWidth, outHeight and outMimeType
	    // without allocating pixels, so the returned options carry only the size.
	    opts.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(resources, resId, opts);
	    
	    return opts;
	}
	
	public static Bitmap getCircle(int diameter, int color, int thickness) {
        Bitmap output = Bitmap.createBitmap(diameter, 
	            diameter, Config.ARGB_8888);
	        Canvas canvas = new Canvas(output);
	      
	        Paint paint = new Paint();
	        paint.setColor(color);
	        paint.setStrokeWidth(thickness);
	        paint.setStyle(Style.STROKE);
	        paint.setAntiAlias(true);
	        
	        // Pulls the radius in by the full thickness though the stroke extends only half its
	        // width past the path; diameter 100 with thickness 4 gives radius 46, outer edge at
	        // 48, leaving a 2 px margin.
	        int radius = diameter / 2 - thickness;
	        canvas.drawCircle(diameter / 2, diameter / 2, radius, paint);
	        
	        return output;
	}
	
	public static Bitmap getCircleGradient(int diameter, int color1, int color2) {
        Bitmap output = Bitmap.createBitmap(diameter, 
                diameter, Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
          
            final int radius = diameter / 2;
            
            Paint paint = new Paint();
            // The sweep is centred on the disc and turns once from color1 to color2, so the two
            // colours meet along one radius.
            paint.setShader(new SweepGradient(radius, radius, color1, color2));
            paint.setStyle(Style.FILL);
    		paint.setAntiAlias(true);
            
            canvas.drawCircle(radius, radius, radius, paint);     
            
            return output;
	}
	
	/**
	 * Crop into a circle
	 * @param bitmap
	 * @param ringRadiusFactor
	 * @param ringColor
	 * @param scaleFactor
	 * @return
	 */
	public static Bitmap getCroppedBitmap(final Bitmap bitmap, final int ringRadiusFactor, final int ringColor, final float scaleFactor){

		final int w = Math.round(bitmap.getWidth() / scaleFactor);
		final int h = Math.round(bitmap.getHeight() / scaleFactor);
		// Ring width is the scaled width over ringRadiusFactor, and a factor of zero throws
		// ArithmeticException; a 400 px wide source with scaleFactor 2 gives w 200, and factor 10
		// gives shadowRadiusInc 20, shadowRadius 120 and a 240 px square output.
		final int shadowRadiusInc = w / ringRadiusFactor;
		final int shadowRadius = w / 2 + shadowRadiusInc;
		
        Bitmap output = Bitmap.createBitmap(shadowRadius * 2, 
        		shadowRadius * 2, Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
      
        // Draw shadow circle
        Paint mPaint = new Paint();
        mPaint.setColor(ringColor);
        mPaint.setShader(null);
        mPaint.setAntiAlias(true);
        // Fills the whole output with ringColor; the photo disc drawn later covers all but an
        // outer band shadowRadiusInc wide.
        canvas.drawCircle(shadowRadius, shadowRadius, shadowRadius, mPaint);
		
		//Draw bitmap
		final Paint paint = new Paint();
		final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final Rect dest = new Rect(0, 0, w, h);
        Bitmap circleBmp = Bitmap.createBitmap(w, h, Config.ARGB_8888);
        Canvas canvas2 = new Canvas(circleBmp);

		paint.setAntiAlias(true);
        paint.setColor(0xff008202);

		canvas2.drawCircle(w / 2, h / 2, w / 2, paint);
		// The mask disc is drawn before the transfer mode is set, because SRC_IN keeps source
		// pixels only where the destination already has alpha, so the photo shows only inside the
		// disc and the paint colour never appears.
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas2.drawBitmap(bitmap, src, dest, paint);
		
		canvas.drawBitmap(circleBmp, shadowRadiusInc, shadowRadiusInc, null);
        return output;
	}
	
	/**
	 * Crop into a circle w/o color ring
	 * @param bitmap
	 * @param scaleFactor
	 * @return
	 */
	public static Bitmap getCroppedBitmapWithoutRing(final Bitmap bitmap, final float scaleFactor){

		// Width serves as the diameter, so the source rectangle is the top-left width-by-width
		// square; width 300 with scaleFactor 1.5 gives scaledDiameter 200 and radius 100.
		final int diameter = bitmap.getWidth();
		final int scaledDiameter = Math.round(diameter / scaleFactor);
		final int radius = scaledDiameter / 2;
		
        Bitmap output = Bitmap.createBitmap(scaledDiameter, 
        		scaledDiameter, Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
      
		//Draw bitmap
		final Paint paint = new Paint();
		final Rect src = new Rect(0, 0, diameter, diameter);
		final Rect dest = new Rect(0, 0, scaledDiameter, scaledDiameter);

		paint.setAntiAlias(true);
        paint.setColor(0xff008202);

		canvas.drawCircle(radius, radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dest, paint);
        
        return output;

	}
	
    public static void setPlaylistBackground(final View titleGroup, final Bitmap resource, final Drawable background, final int alpha) {
    
		final int targetH = titleGroup.getHeight();
		final int targetW = titleGroup.getWidth();
		
		Log.d("res ready", "> " + targetH + " x " + targetW);
		
		// A view not yet laid out reports zero size; then only a warning is logged and the
		// background is left as is, so call this after layout.
		if(targetW > 0 && targetH > 0) {			
			final Resources res = titleGroup.getContext().getResources();
			
			final float ratio = (float) targetH / targetW;
			
			final int sourceH = resource.getHeight();
			final int sourceW = resource.getWidth();
			
			final Bitmap bk = Bitmap.createBitmap(targetW, targetW, Config.ARGB_8888);
	        final Canvas canvas = new Canvas(bk);
	      
			//Draw bitmap
			final Paint paint = new Paint();
			// The alpha applies while drawing into bk, so the image layer stays translucent over
			// the background layer.
			paint.setAlpha(alpha);
			
			final int yDiff = Math.round(sourceH * ratio);
			
			Log.d("res ready", ">> " + sourceW + " x " + sourceH + " | " + yDiff);
			
			final Rect src = new Rect(0, 0, sourceW, sourceH);
			final Rect dest = new Rect(0, 0, targetW, targetW);
			
			canvas.drawBitmap(resource, src, dest, paint);
			
	        // The source is stretched to a targetW square, ignoring its aspect, then the middle
	        // band of view height is cut out; a 1080 by 540 view keeps rows 270 to 810. A view
	        // taller than wide gives a negative y and createBitmap throws.
	        final Bitmap br = Bitmap.createBitmap(bk, 0, (targetW - targetH) / 2, targetW, targetH);
	        
	        Drawable[] layers;
	        
	        // The background comes first in the array, making it the bottom layer under the image.
	        if(background != null) {
	        	layers = new Drawable[] {
	            		background,
	        			new BitmapDrawable(res, br)
	            };
	        } else {
	        	layers = new Drawable[] {
	        			new BitmapDrawable(res, br)
	            };
	        }
	        
	        final LayerDrawable bkDrw = new LayerDrawable(layers);
	        
	        titleGroup.setBackground(bkDrw);
		} else {
			Log.w("playlist background", "view size is 0");
		}			
    }
	
	/**
	 * Get size of a bitmap file
	 * @param path
	 * @return
	 */
	public static BitmapFactory.Options getSize(String path) {
	    // First decode with inJustDecodeBounds=true to check dimensions
	    final Options opts = new BitmapFactory.Options();
	    opts.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(path, opts);
	    
	    return opts;
	}

	/**
	 * Find value for inSampleSize
	 * @param path
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static BitmapFactory.Options calculateInSampleSize(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = getSize(path);
		
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // A 4000 by 3000 file with a 1000 by 750 request: halves are 2000 and 1500, both exceed
	    // the request at sample 1, so sample becomes 2; at 2, 750 is not above 750, so it stops at
	    // 2 and decodes 2000 by 1500.
	    if (height > reqHeight || width > reqWidth) {

	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight
	                && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }

		// Clearing the flag lets the caller pass these options to a full decode of the same path.
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;

	    return options;
	}
}
