/*
 * Hosts a native engine on a SurfaceView. The engine draws into mBitmap, an off-screen frame of
 * app size that opfSetMainbuf hands over. The view copies that frame to the surface scaled,
 * optionally turned 90 degrees, and centred between filled bands. notifyAppwh sets the scale,
 * rotation, offsets and bitmap, which regionFlush reads to draw and onTouchEvent reads to map
 * touches back into app coordinates for motionEvent. A timer drives opfTimerEvent, text helpers
 * wrap, measure and render plain or masked text for the engine, and static helpers test, create
 * and remove paths.
 */
package com.garvivia.openface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

public class Openface extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * RGB_565 frame of mAppw x mApph pixels, created in notifyAppwh; every flush copies from it
     * rather than from anything drawn straight on the surface.
     */
    private Bitmap mBitmap;
    private SurfaceHolder holder;
    /**
     * 0 means the frame is upright; notifyAppwh sets 1 when the app's orientation differs from the
     * screen's, and every check also treats 2 as upright.
     */
    private int rotDegree = 0;
    /**
     * Index of the first wrapped line DrawText draws; this class never assigns it, so it stays 0.
     */
    private int mCurLine;
    private int mRealLine;
    private int mFontHeight;
    /**
     * Lines that fit in the text box height, rounded to the nearest whole line by GetTextIfon.
     */
    private int mpageLineNum;

    /**
     * notifyAppwh forces scalex and scaley to the same value, so the frame is scaled uniformly and
     * keeps its aspect ratio.
     */
    private float scalex = 1.0f;
    private float scaley = 1.0f;
    /**
     * False when the scale is within 1% of 1, letting flushes and touch mapping skip the matrix
     * and the division.
     */
    private boolean isScale = true;
    private int mAppw = 0;
    private int mApph = 0;
    /**
     * Screen offsets of the centred frame, which are also the widths of the side or top/bottom
     * bands regionFlush fills.
     */
    private int mOffsetx;
    private int mOffsety;
    private Vector<String> mLines;
    private final int W;
    private final int H;
    /**
     * Static, so all instances share it and the constructor creates it only when it is null;
     * elooDestroy clears it, so a later instance makes a new one.
     */
    private static Paint mFtpaint;
    private Paint mRectPaint;
    private final int colorBg = 0xffffb933;
    private final int colorLine = 0xffffffff;
    /**
     * Display density; modifyBitmap2 multiplies font sizes by it before measuring and drawing.
     */
    private float density = 1;
    private final int timeInterval = 10;

    /**
     * Registers itself as the surface callback so surfaceCreated and surfaceChanged repaint the
     * frame; srn_w and srn_h become the fixed screen size W and H.
     */
    public Openface(Context context, int srn_w, int srn_h, float d) {
        super(context);
        setFocusable(true); // necessary for getting the focus
        setFocusableInTouchMode(true);
        if (mFtpaint == null) {
            mFtpaint = new Paint();
            mFtpaint.setAntiAlias(true);
        }
        mRectPaint = new Paint();
        mRectPaint.setAntiAlias(true);
        holder = getHolder();
        holder.addCallback(this);
        W = srn_w;
        H = srn_h;
        density = d;
    }
    
    public float getScaleX()
    {
    	return this.scalex;
    }
    
    public float getScaleY()
    {
    	return this.scaley;
    }
    
    public int getOffsetX()
    {
    	return this.mOffsetx;
    }
    
    public int getOffsetY()
    {
    	return this.mOffsety;
    }
    
    public void stopTimer()
    {
    	tmrEngine.stop();
    }
    
    public void startTimer()
    {
    	tmrEngine.start();
    }
    
    public void start()
    {
    	opfStart(null, W, H);
    	tmrEngine.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
    
    public void setRotDegree(int degree){
    }
    
    public int getRotDegree(){
    	return rotDegree;
    }
    
    /**
     * Fills the TextW x TextH block at (leftTopX, leftTopY) of mBitmap with opaque white, then
     * draws the whole bitmap unscaled at the surface origin. setPixels throws if the block runs
     * outside the bitmap.
     */
    public void modifyBitmap(int leftTopX,int leftTopY,int TextW,int TextH){
        int[] mlineBuf = new int[TextW*TextH];
        Arrays.fill(mlineBuf,0xffffffff);  
        mBitmap.setPixels(mlineBuf, 0, TextW, leftTopX, leftTopY, TextW, TextH);
        // lockCanvas returns null while the surface is not ready; the block then shows at the
        // next flush.
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) return;
        canvas.drawBitmap(mBitmap,0,0,null);    
        holder.unlockCanvasAndPost(canvas);
    }
    
    
    /**
     * Wraps text and draws it over the bitmap on the surface only, not into mBitmap, so the next
     * flush from the bitmap paints over it.
     */
    public void modifyBitmap2(String text,int leftTopX,int leftTopY,int TextW,int TextH,float fontSize,int pwd,int isMulLine){
    	// A fresh vector is needed because GetTextIfon only appends to mLines.
    	mLines = new Vector<String>();
    	fontSize *= density;
        mFtpaint.setTextSize(fontSize);
    	GetTextIfon(text,leftTopX,leftTopY,TextW,TextH,fontSize);
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) return;
        canvas.drawBitmap(mBitmap,0,0,null);
        this.DrawText(canvas,leftTopX,leftTopY,fontSize,pwd,isMulLine);
        holder.unlockCanvasAndPost(canvas);
    }

    /**
     * Splits text into lines no wider than TextW, stores them in mLines, and counts them in
     * mRealLine. An empty string adds no lines.
     */
    public void GetTextIfon(String m_strText,int leftTopX,int leftTopY,int TextW,int TextH,float fontSize){      
        int istart = 0;
        int w = 0;
        float[] widths;
        mRealLine = 0;
        Paint.FontMetrics fm = mFtpaint.getFontMetrics();
        // Line pitch runs from the font's top to its descent, rounded up, less one pixel.
        mFontHeight = (int) Math.ceil(fm.descent - fm.top) - 1;
        // Adding 0.5 rounds to the nearest line; for example TextH 50 and mFontHeight 20 give 2.5
        // + 0.5, so 3 lines.
        mpageLineNum = (int)(TextH / (float)mFontHeight + 0.5f);
        String str;
        for (int i = 0; i < m_strText.length(); i++){
            char ch = m_strText.charAt(i);
            widths = new float[1];
            str = String.valueOf(ch);
            mFtpaint.getTextWidths(str, widths);
            // A newline closes the current line without keeping the newline; a trailing newline
            // adds nothing more, and two in a row add an empty line.
            if(ch == '\n'){
                mRealLine++;
                mLines.addElement(m_strText.substring(istart, i));
                istart = i + 1;
                w = 0;
            }
            else{
                // For example, with TextW 20 and glyphs 8 wide, "abc" reaches 24 at 'c'. That
                // closes "ab", steps back so 'c' is measured again from 0, and the last-character
                // branch then adds "c".
                w += (int) Math.ceil(widths[0]);
                // Once a character pushes the width past TextW, the line is closed before it and i
                // is stepped back so that character starts the next line. A character wider than
                // TextW that starts a line stays on it alone.
                if (w > TextW && i > istart){
                    mRealLine++;
                    mLines.addElement(m_strText.substring(istart, i));
                    istart = i;
                    i--;
                    w = 0;
                }
                else if(i == m_strText.length() - 1){
                    mRealLine++;
                    mLines.addElement(m_strText.substring(istart, m_strText.length()));
                }
            }
        }
    }
    
    
    /**
     * Draws at most mpageLineNum + 1 lines, since j runs up to mpageLineNum inclusive, each one
     * mFontHeight lower. Subtracting the negative ascent puts glyph tops at leftTopY.
     */
    public void DrawText(Canvas canvas,int leftTopX,int leftTopY,float fontSize,int pwd,int isMulLine){
        mFtpaint.setTextSize(fontSize);
        int i = mCurLine;
        Paint.FontMetrics fontMetrics = mFtpaint.getFontMetrics();
        int j;
        for (j = 0; i < mRealLine && j <= mpageLineNum; j++, i++) {
        	 if(isMulLine!=0){
        		 canvas.drawText(mLines.elementAt(i), leftTopX, leftTopY-fontMetrics.ascent+ mFontHeight * j, mFtpaint);
                 continue;
        	 }

        	 // In single-line mode text is drawn only when exactly one line exists. With pwd 1,
        	 // mask glyphs go from leftTopX + 3, each stepping its width plus 5, the same step
        	 // getTextWH and getTxtPixels use.
        	 if(1==this.mRealLine){
        		 if (1==pwd) {
                     String mark = mLines.elementAt(i);
                     int len = mark.length();
                     char[] points = new char[len];
                     Arrays.fill(points,(char) 0x2022);  
                     for(int k=0;k<len;k++){
         				char ch = points[i];
         		        float[] widths = new float[1];
         		        String str = String.valueOf(ch);
         		        mFtpaint.getTextWidths(str, widths);
                         canvas.drawText(String.valueOf(points[i])  , leftTopX+3+k*(widths[0]+5), leftTopY+1-fontMetrics.ascent + mFontHeight * j, mFtpaint);
                      }
                 }
        		 else{
        			 canvas.drawText(mLines.elementAt(i), leftTopX, leftTopY-fontMetrics.ascent+ mFontHeight * j, mFtpaint);
        		 }
             } 
        	 // Leaves after the first pass whenever isMulLine is 0.
        	 break;
       }
    }
    
    /**
     * Maps an app-space region to screen space, locks that part of the surface and redraws the
     * whole frame there. The surface clips drawing to the locked area.
     */
    public void regionFlush(int left,int top,int right,int bottom) {
        if(holder!=null){
            Rect dirty = null;
            Canvas canvas = null;
            try {
                if(!isScale){
                    if(rotDegree == 0 || 2 == rotDegree){
                        dirty = new Rect(mOffsetx + left,mOffsety + top,mOffsetx + right,mOffsety + bottom);

                    }else{
                    	dirty = new Rect(W - bottom - mOffsetx,mOffsety + left,W - top - mOffsetx,mOffsety + right);
                    }
                }else{
                    // Scaled rectangles grow by 4 pixels on each side to cover rounding. For
                    // example, with scale 1.5 and offset (0, 40), region (10, 20, 30, 40) becomes
                    // (11, 66, 49, 104).
                    if(rotDegree == 0 || 2 == rotDegree){
                        int scaledLeft = (int)(left * scalex - 4) + mOffsetx;
                        int scaledTop = (int)(top * scaley - 4) + mOffsety;
                        int scaledRight = (int)(right * scalex + 4) + mOffsetx;
                        int scaledBottom = (int)(bottom * scaley + 4) + mOffsety;
                        dirty = new Rect(scaledLeft,scaledTop,scaledRight,scaledBottom);
                    }else{
                        // Turned frames map app x to screen y and mirror app y onto screen x,
                        // measured from mApph, matching the rotate-then-translate matrix below.
                        int rotLeft = (int)((mApph - bottom) * scaley)-4;		
                        int rotTop = (int)(left * scalex)-4;		
                        int rotRight = (int)((mApph - top) * scaley)+4;	
                        int rotBottom = (int)(right * scalex)+4;
                        dirty = new Rect(mOffsetx + rotLeft, mOffsety + rotTop,mOffsetx + rotRight,mOffsety + rotBottom);
                    }
                }
            	
                canvas = holder.lockCanvas(dirty);
                if(canvas != null)
                {
	                if(rotDegree == 0 || 2 == rotDegree){
	                    if(!isScale){
	                        canvas.drawBitmap(mBitmap,mOffsetx,mOffsety,null);
	                    }else{
	                        Matrix matrix = new Matrix();
	                        matrix.postScale(scalex, scaley);
	                        matrix.postTranslate(mOffsetx,mOffsety);
	                        canvas.drawBitmap(mBitmap, matrix, null);
	                     }
	                }else {
	                    if(!isScale){
	                        Matrix matrix = new Matrix();
	                        // Rotating by 90 sends (x, y) to (-y, x). After scaling and
	                        // translating, app point (x, y) lands at screen (W - mOffsetx - y*s,
	                        // mOffsety + x*s).
	                        matrix.postRotate(90);
	                        matrix.postTranslate(W - mOffsetx,mOffsety);
	                        canvas.drawBitmap(mBitmap, matrix, null);
	                    }else{
	                        Matrix matrix = new Matrix();
	                        matrix.postRotate(90);
	                        matrix.postScale(scalex, scaley);
	                        matrix.postTranslate(W - mOffsetx,mOffsety);
	                        canvas.drawBitmap(mBitmap, matrix, null);
	                     }
	                }
		               
		            // Only one pair of bands is painted: top and bottom when there is vertical
		            // slack, otherwise left and right. Each band gets a 1-pixel line at its inner
		            // edge.
		            if (mOffsety > 0){
		                mRectPaint.setColor(colorBg);
		                mRectPaint.setStyle(Paint.Style.FILL);
		                mRectPaint.setStrokeWidth(0);
		                canvas.drawRect(0, 0, W, mOffsety, mRectPaint);
		                canvas.drawRect(0, H - mOffsety, W, H, mRectPaint);
		                mRectPaint.setColor(colorLine);
		                mRectPaint.setStrokeWidth(1);
		                canvas.drawLine(0, mOffsety -1, W, mOffsety - 1, mRectPaint);
		                canvas.drawLine(0, H - mOffsety -1, W, H - mOffsety - 1, mRectPaint);
		            }
		            else if (mOffsetx > 0){
		                mRectPaint.setColor(colorBg);
		                mRectPaint.setStyle(Paint.Style.FILL);
		                mRectPaint.setStrokeWidth(0);
		                canvas.drawRect(0, 0, mOffsetx, H, mRectPaint);
		                canvas.drawRect(W - mOffsetx, 0, W, H, mRectPaint);
		                mRectPaint.setColor(colorLine);
		                mRectPaint.setStrokeWidth(1);
		                canvas.drawLine(mOffsetx -1, 0, mOffsetx - 1, H, mRectPaint);
		                canvas.drawLine(W - mOffsetx -1, 0, W - mOffsetx - 1, H, mRectPaint);

		            }
                }
            } catch (Exception ex) {

            } finally {
                // Any exception while drawing is dropped, but a locked canvas is still posted,
                // because each lockCanvas must be paired with unlockCanvasAndPost.
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }
    
    
	public void fullFlush() 
    {
		regionFlush(0, 0, W, H);
    }
    
	/**
	 * Chooses rotation by comparing orientations, then takes the smaller scale for both axes. For
	 * example, a 480x800 screen and a 320x480 app give rotDegree 0 and scale min(1.5, 1.667) =
	 * 1.5. The offsets are then (480 - 480)/2 = 0 and (800 - 720)/2 = 40.
	 */
	public void notifyAppwh(int appw,int apph) {    
	    if((W > H && appw > apph) || (W < H && appw < apph)) {
	        rotDegree = 0;
	        scalex = (float)W/appw;
	        scaley = (float)H/apph;
	    }else {
	        rotDegree = 1;
	        scalex = (float)H/appw;
	        scaley = (float)W/apph;
	    }
	    if(scalex < scaley){
	    	scaley = scalex;
	    }else{
	    	scalex = scaley;	
	    }
	    if(scalex > 0.99f && scalex < 1.01f ) {
	    	isScale = false ;
	    	scalex = 1.0f;
	    	scaley =1.0f ;
	    } else {
	     	isScale = true ;
	     }
	    mAppw = appw;
	    mApph = apph;
	    if(rotDegree == 0) {
		      mOffsetx = (W - (int)(mAppw * scalex)) / 2;
		      mOffsety = (H - (int)(mApph * scaley)) / 2;
	    }else {
		      mOffsetx = (W - (int)(mApph * scaley)) / 2;
		      mOffsety = (H - (int)(mAppw * scalex)) / 2;
	    }
	   
	    {
		    // The bitmap is reused when its size still matches and is recreated otherwise.
		    // opfSetMainbuf runs on every call, and updateAll then asks the native side to redraw
		    // it all.
		    if(mBitmap != null)	{
		        if(mAppw != mBitmap.getWidth() || mApph != mBitmap.getHeight()){
		            mBitmap.recycle();
		            mBitmap = Bitmap.createBitmap(mAppw, mApph, Bitmap.Config.RGB_565);
		        }
		    } else {
		        mBitmap = Bitmap.createBitmap(mAppw, mApph, Bitmap.Config.RGB_565);
		    }
		    opfSetMainbuf(mBitmap);
	    }
	    updateAll();
	}
	
	
	/**
	 * Each MyTimer tick, at timeInterval, runs opfTimerEvent; startTimer and stopTimer control it.
	 */
	MyTimer tmrEngine = new MyTimer(timeInterval, new Runnable() {
        public void run() {
            opfTimerEvent();
        }
    });
	
	public void updateAll() {
        opfUpdateAll(); 
    }

    public void onTimerEvent(){
        opfTimerEvent();
    }

    public void postEvent(int msg) {
        opfPostEvent(msg);
    }
    
    public static void postMusicEvent(int msg) {
        opfPostMusicEvent(msg);
    }

    public int postEvent(int event, int p1, byte[] p2){
    	return opfPostEventMsg(event, p1, p2);
    }
    
	public static int back2Table(){
    	return opfBack2Table();
    }
	
	public void onImClose(int isOk,String imStr){
		imClose(isOk, imStr);
	}
	
	public native static void imClose(int isOk, String imStr);
	
	/**
	 * Null, empty or blank paths give false, and surrounding spaces are trimmed first.
	 */
	public static boolean fileExist(String path){	
		if(path == null)
		{	return false;}
		path = path.trim();
		if(path.length()> 0)
		{
			File file = new File(path);
			return file.exists();
		}
		return false;
	}
	
	
	/**
	 * Returns true only when it creates directories. An existing path gives false, as does any
	 * exception, whose stack trace is printed.
	 */
	public static boolean dirMk(String path){
		if(path == null)
		{	return false;}
		boolean bReturn =false;
		try{
			File newPath = new File(path);
			if(!newPath.exists() && !newPath.isDirectory())//如果文件夹不存在  
	         {  
				bReturn=newPath.mkdirs();   
	         } 
		}catch (Exception e) {
			e.printStackTrace();
		}
		return bReturn;
	}
	
	
	/**
	 * Deletes files, recurses into subdirectories, then deletes the directory itself, returning
	 * that last delete's result. A missing path or a plain file gives false and nothing is
	 * removed.
	 */
	public static boolean dirRemove(String path){
		if(path == null)
		{	return false;}
		boolean bresult = false;
		try{
			File file_temp  = new File(path);
			if(file_temp.exists()) //如果文件夹存在  
	        {  
				if(file_temp.isDirectory()){
					String[] tempList = file_temp.list();
					File temp = null;
					for (int i = 0; i < tempList.length; i++) { 
						if (path.endsWith(File.separator)) { 
							temp = new File(path+tempList[i]); 
						} else { 
							temp = new File(path + File.separator + tempList[i]); 
						} 
						if(temp.isFile()) { 
							temp.delete(); 
						}
						if(temp.isDirectory()) { 
							dirRemove(path+"/"+tempList[i]); 
						}
					} 
					bresult=file_temp.delete(); 
				}
	        }
		}catch (Exception e) {
			e.printStackTrace();
		}
        return bresult;
	}

    /**
     * True only when the trimmed path names an existing directory.
     */
    public static boolean dirExist(String path){	
    	if(path == null)
		{	return false;}
    	path = path.trim();
    	try{
    		if(path.length()> 0)
    		{
    			File file = new File(path);
    			return file.isDirectory();
    		}
    	}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
    
    /**
     * Packs width into the high 16 bits and height into the low 16. For example, w 120 and h 30
     * give (120 << 16) | 30 = 7864350, and reading them back needs h below 65536.
     */
    public int getTextWH(String text ,int fontsz){
     mFtpaint.setTextSize(fontsz);
     Paint.FontMetrics fm = mFtpaint.getFontMetrics();
     int h = (int) Math.ceil(fm.descent - fm.ascent);
     int w = 0;
     int len = text.length();
     char[] password = new char[len];
     Arrays.fill(password,(char) 0x2022);   
 	  String dots=new String(password);
 	  boolean allDots= text.equals(dots);
 	  if (allDots) {
 		   String str = "•";
 		   float charW = mFtpaint.measureText(str);
 		   // The cast binds before the multiply, so a glyph 10.4 wide gives 15 * len.
 		   w = (int) (charW+5)*len;
 	  }else{
 		  	w = (int) mFtpaint.measureText(text); // 计算文本所占宽度
 	  }    
     w = ((w<<16) | h );    
     return w ;
  }
    

    public Bitmap getTxtPixels(String text,int width, int height,int fontSize) {
        mFtpaint.setTextSize(fontSize);  
        Paint.FontMetrics fm = mFtpaint.getFontMetrics();
        int len = text.length();
        char[] password = new char[len];
        Arrays.fill(password,(char) 0x2022);   
  	  	String dots=new String(password);
  	  	// The len > 0 test keeps empty text off the masked path, where the bitmap width would be 0
  	  	// and createBitmap would throw.
  	  	boolean allDots= len > 0 && text.equals(dots);
  	  	Bitmap bmp;
  	  	if (allDots) {
  	  		   String str = "•";
  	  		   float charW = mFtpaint.measureText(str);
  	  		   // Masked text sizes its width from the glyph count and ignores the width argument;
  	  		   // ALPHA_8 keeps only coverage, not colour.
  	  		   bmp= Bitmap.createBitmap ((int) (charW+5)*len, height, Bitmap.Config.ALPHA_8 );
  	  		   Canvas canvas = new Canvas(bmp);
  	  		   for(int k=0;k<len;k++){
  	  			 canvas.drawText(str, 3+k*(5+charW),1-fm.ascent,mFtpaint);
  	  		   }
  	  	}else{
  	  		   bmp= Bitmap.createBitmap ( width, height, Bitmap.Config.ALPHA_8 );
  	  		   Canvas canvas = new Canvas(bmp);
  	  		   canvas.drawText(text,0, -fm.ascent , mFtpaint);
  	  	}    
        return bmp;
     }
    
 	/**
 	 * imgType 4 decodes to ARGB_8888 and all other values to RGB_565. decodeFile returns null when
 	 * the file cannot be decoded.
 	 */
 	public Bitmap decodeImgByfile(String path, int imgType) {
    	BitmapFactory.Options opt = new BitmapFactory.Options();
        switch(imgType)
        {
        	case 3:{
        		opt.inPreferredConfig = Bitmap.Config.RGB_565;
        	}
        	break;
        	
        	case 4:{
	             opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        	}
        	break;
        	
        	default:{
                 opt.inPreferredConfig = Bitmap.Config.RGB_565;
        	}
        	break;
        }
        return BitmapFactory.decodeFile(path, opt);
    }
 	
 	public Bitmap decodeImgBybuf(byte[] data, int nBytes, int imgType) {
     	BitmapFactory.Options opt = new BitmapFactory.Options();
         switch(imgType)
         {
         	case 3:
         	{
                 opt.inPreferredConfig = Bitmap.Config.RGB_565;
         	}
         	break;
         	
         	case 4:
         	{
	             opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
         	}
         	break;
         	
         	default:
         	{
                 opt.inPreferredConfig = Bitmap.Config.RGB_565;
         	}
         	break;
         }

        // Decodes only the first nBytes of data, choosing the pixel format by the same imgType
        // rule as decodeImgByfile.
        return BitmapFactory.decodeByteArray(data, 0, nBytes, opt);
      }

    /*缩放图片：参数一 源图片  参数二 目标宽度  参数三目标高度*/
	public static Bitmap zoomBitmap(Bitmap bitmap, int dst_w, int dst_h)
    {
        // Width and height scale independently, so the aspect ratio is not kept; for example,
        // 100x50 to 200x200 uses factors 2 and 4, with filtering.
        int w = bitmap.getWidth();  
        int h = bitmap.getHeight();  
        float scaleWidth = ((float) dst_w) / w;
        float scaleHeight = ((float) dst_h) / h;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

	/**
	 * Inverts the regionFlush mapping. For example, with scale 1.5 and offset (0, 40), a touch at
	 * (300, 140) becomes app (200, 66). Types sent are 1 for up, 2 for down and 3 for move.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {	
		try {
			int app_x = 0, app_y = 0;
			if (!isScale) {
				if (rotDegree != 0 && 2 != rotDegree) {
					app_x = (int) (event.getY() - mOffsety);
					app_y = mApph - (int) (event.getX() - mOffsetx);
				} else {
					app_x = (int) (event.getX()) - mOffsetx;
					app_y = (int) (event.getY()) - mOffsety;
				}
			} else {
				if (rotDegree != 0 && 2 != rotDegree) {
					app_x = (int) (((event.getY() - mOffsety) / scalex));
					app_y = mApph - (int) ((event.getX() - mOffsetx)
							/ scaley);
				} else {
					app_x = (int) (((event.getX() - mOffsetx) / scalex));
					app_y = (int) (((event.getY() - mOffsety) / scaley));
				}
			}		
			// A release clamps negative coordinates to 0 so it is always delivered. A down or move
			// left or above the frame is consumed but not sent, and far-edge coordinates are never
			// clamped.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (app_x < 0) {
					app_x = 0;
				}
				if (app_y < 0) {
					app_y = 0;
				}
				motionEvent(1, app_x, app_y);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Natives.DealIM();
				if (app_x < 0 || app_y < 0) {
					return true;
				}
				motionEvent(2, app_x, app_y);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (app_x < 0 || app_y < 0) {
					return true;
				}
				motionEvent(3, app_x, app_y);
			}
		}catch (UnsatisfiedLinkError e) {
			return false;
		}	
		return true;
	}
	
	/**
	 * Native teardown runs before the bitmap it was given is recycled. Afterwards the timer and
	 * bitmap are null, so startTimer, stopTimer and flushes no longer work on this instance.
	 */
	public void elooDestroy(){
    	opfDestory();
        mBitmap.recycle();
        mBitmap = null;
        mFtpaint = null;
        mRectPaint = null;
    	tmrEngine.stop();
    	tmrEngine = null;
    }
	
	public void onMotionEvent(int t, int x, int y){
		motionEvent(t, x, y);
	}
	
	public String getUpdatestr(){
		return opfGetUpdatestr();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {    
			 fullFlush(); 
	}

	public void surfaceCreated(SurfaceHolder holder) {
		 fullFlush();	
	}

	public void surfaceDestroyed(SurfaceHolder holder) {		
	}

    private static native void opfStart(Bitmap bmp, int w, int h);

    private static native void opfUpdateAll();

    private static native void opfTimerEvent();

    private static native void opfPostEvent(int msg);
    
    private static native void opfPostMusicEvent(int msg);

    private static native void motionEvent(int type, int x, int y);

    private static native void keyEvent(int type, int keyCode);

    private static native void opfSetMainbuf(Bitmap bmp);

    private static native void opfZoom(int ppx, int szx, int szy);
    
    private static native void opfDestory();
    
    private static native int opfBack2Table();
    
    private static native String opfGetUpdatestr();
    
    private static native int opfPostEventMsg(int msg, int p1, byte[] p2);

    static {
        // Loads the native library when the class is first initialized, before any native method
        // here can run.
        System.loadLibrary("jnieloo");
    }
}
