/*
 * Bridges calls for sound effects, music, device information, text input, screen flushes, image
 * decoding and text drawing to a single EventListener that the app registers through setListener.
 * Each forwarding method reads the shared listener field and passes its arguments through
 * unchanged. Until a listener is set, setters do nothing and getters return a fixed default such
 * as 0, -1, 1, false or null. The two volume setters also keep their own caches, so a repeated
 * identical volume reaches the listener only once.
 */
package com.garvivia.openface;

import android.graphics.Bitmap;

public class Natives
{
	/**
	 * Callbacks the host implements, one per forwarding method below; return values reach the
	 * caller as-is, except that IsCmwap turns OnIsCmwap's boolean into 1 or 0.
	 */
	public interface EventListener
    {
        
		void OnAudioOpen();
		void OnAudioClose();
		
		int OnAudioPlay(String path);
		int OnAudioStop();
		
		void OnAudioSetVolume(int vol);
		int OnAudioGetVolume();
		
		void OnMixerClose();
		int OnMixerLoad(String path);
		boolean OnMixerOpen(int maxChannels);
		void OnMixerPause(int channelID);
		int OnMixerPlay(int soundID, int priority, int loop, float rate);
		void OnMixerResume(int channelID);
		void OnMixerSetloop(int channelID, int loop);
		void OnMixerSetMixerVol(float leftVol, float rightVol);
		void OnMixerSetPriority(int channelID, int priority);
		void OnMixerSetRate(int channelID, float rate);
		void OnMixerSetVol(int channelID, int leftVol, int rightVol);
		void OnMixerStop(int channelID);
		boolean OnMixerUnload(int soundID);
		void OnMixerPauseMixer();
		void OnMixerResumeMixer();
	
		void OnMusicOpen();
		void OnMusicClose();
		
		int OnMusicPlay(String path);
		int OnMusicStop();
		int OnMusicPause();
		int OnMusicResume();
		
		void OnMusicSetVol(int vol);
		int OnMusicGetVol();
		void OnMusicSetMute();
		
		int OnMusicGetDur();
		int OnMusicGetCurPos();
		void OnMusicSeekTo(int ms);
		
		int OnGetStatusbar();
		void OnSetStatusbar(int status);
		void OnOpenFbrowser();
		void OnStartIm(String defaultTxt,int  maxWords, int imMode, int isMulLine, int isPwd, int leftTopX, int leftTopY, int inputDialogWidth, int inputDialogHeight ,int fontSize);
		void OnShowDialog(String text);
		void OnOpenUrl( String url);
		void OnSendSms( String msg);
		byte[] OnGetImei();
		byte[] OnGetImsi();
		boolean OnHasInternet();
		void OnOpenfaceExit();
		
		byte[] OnGetPhoneModel();
		byte[] OnGetChannelId();
		
		int OnGetVersionCode();
		
		void OnRegionFlush(int x, int y, int w, int h);
		void OnFullFlush();
		
		void OnSetRotate(int degree);
		
		void OnNotifyAppwh(int swidth, int sheight);
		
		int OnCheckUpdate();
		
		byte[] OnGetAppId();
		byte[] OnGetAppUrl();
		byte[] OnGetAppDir();
		byte[] OnGetPackageName();
		byte[] OnGetVerName();
		
		boolean OnIsCmwap();
		
		void OnDealIM();
		Bitmap OnDecodeByfile(String full, int ar);
		Bitmap OnDecodeBybuf(byte[] buf, int size, int ar);
		
		int OnGetTextWH(String font, int sizei);
		Bitmap OnGetTxtPixels(String font, int sizei,  int size,  int width);
		
		void OnShowDomobAD(int show);
    }

    /**
     * Replaces the listener used by every forwarding method; passing null turns them back into
     * no-ops that return defaults. The volume caches are not reset here, so a new listener is not
     * sent a volume equal to the last one forwarded until a different value has been set first.
     */
    public static void setListener(EventListener l)
    {
        listener = l;
    }

    /**
     * Static and shared by all methods; null means no listener has been registered yet.
     */
    private static EventListener listener = null;
    /**
     * The last volume that AudioSetVolume passed on; -1 until the first, so any first volume is
     * passed on.
     */
    private static int lastAudioVol = -1;
    /** The same for MusicSetVol. */
    private static int lastMusicVol = -1;
    /****************************************************Music&抽象接口*********************************************************/
    
    private static void AudioOpen()
	{
		if (listener != null)
		{
			listener.OnAudioOpen();
		}
	}
	private static void AudioClose()
	{
		if (listener != null)
		{
			listener.OnAudioClose();
		}
	}
	
	private static int AudioPlay(String path)
	{
		// Without a listener, AudioPlay returns 1 while AudioStop returns -1, so the no-listener
		// results differ between play and stop.
		int nRet = 1;
		if (listener != null)
		{
			nRet = listener.OnAudioPlay(path);
		}
		
		return nRet;
	}
	private static int AudioStop()
	{
		int nRet = -1;
		if (listener != null)
		{
			nRet = listener.OnAudioStop();
		}
		
		
		return nRet;
	}
	
	private static void AudioSetVolume(int vol)
	{
		if (listener != null)
		{
			// Skips the listener when the volume is unchanged.
			if (lastAudioVol != vol)
			{
				// The cache is written only while a listener exists. Example: AudioSetVolume(50)
				// with no listener leaves lastAudioVol at -1, so after setListener another
				// AudioSetVolume(50) still reaches OnAudioSetVolume.
				lastAudioVol = vol;
				listener.OnAudioSetVolume(vol);
			}

		}
	}
	private static int AudioGetVolume()
	{
		
		// Reads from the listener every time and never from lastAudioVol; with no listener it
		// returns 0.
		int nRet = 0;
		if (listener != null)
		{
			nRet = listener.OnAudioGetVolume();
		}
		
		return nRet;
	}
	
    
    /****************************************************Music&抽象接口*********************************************************/
    
    /****************************************************声音接口*********************************************************/
	private static void MixerClose()
	{
		if (listener != null)
		{
			listener.OnMixerClose();
		}
	}
	
	private static int MixerLoad(String path)
	{
		// Returns whatever OnMixerLoad gives, or 0 when no listener is set.
		int nRet = 0;
		if (listener != null)
		{
			nRet = listener.OnMixerLoad(path);
		}
		return nRet;
	}
	
	private static boolean MixerOpen(int maxChannels)
	{
		// Returns false with no listener, which looks the same to a caller as the listener
		// refusing to open.
		boolean bRet = false;
		if (listener != null)
		{
			bRet = listener.OnMixerOpen(maxChannels);
		}
		return bRet;
	}
	
	private static void  MixerPause(int channelID)
	{
		if (listener != null)
		{
			listener.OnMixerPause(channelID);
		}
	}
	
	private static int MixerPlay(int soundID, int priority,int loop, float rate)
	{
		// soundID, priority, loop and the float rate go through as given; 0 comes back without a
		// listener.
		int nRet = 0;
		if (listener != null)
		{
			nRet = listener.OnMixerPlay(soundID, priority,loop, rate);
		}
		return nRet;
	}
	
	private static void  MixerResume(int channelID)
	{
		if (listener != null)
		{
			listener.OnMixerResume(channelID);
		}
	}
	
	private static void  MixerSetloop(int channelID, int  loop)
	{
		if (listener != null)
		{
			listener.OnMixerSetloop(channelID, loop);
		}
	}
	
	/**
	 * Takes float volumes for the whole mixer, while MixerSetVol takes int volumes for one
	 * channel.
	 */
	private static void  MixerSetMixerVol(float leftVol,float rightVol)
	{
		if (listener != null)
		{
			listener.OnMixerSetMixerVol(leftVol, rightVol);
		}
	}
	
	private static void  MixerSetPriority(int channelID, int priority)
	{
		if (listener != null)
		{
			listener.OnMixerSetPriority(channelID, priority);
		}
	}
	
	private static void  MixerSetRate(int channelID, float rate)
	{
		if (listener != null)
		{
			listener.OnMixerSetRate(channelID, rate);
		}
	}
	
	private static void  MixerSetVol(int channelID, int leftVol,int rightVol)
	{
		if (listener != null)
		{
			listener.OnMixerSetVol(channelID, leftVol, rightVol);
		}
	}
	
	private static void  MixerStop(int channelID)
	{
		if (listener != null)
		{
			listener.OnMixerStop(channelID);
		}
	}
	
	private static boolean MixerUnload(int soundID)
	{
		// Returns false when no listener is set.
		boolean bRet = false;
		if (listener != null)
		{
			bRet = listener.OnMixerUnload(soundID);
		}
		return bRet;
	}
	
	private static void MixerPauseMixer()
	{
		// Acts on the whole mixer, unlike MixerPause and MixerResume, which take one channel ID.
		if (listener != null)
		{
			listener.OnMixerPauseMixer();
		}
	}
	private static void MixerResumeMixer()
	{
		if (listener != null)
		{
			listener.OnMixerResumeMixer();
		}
	}
	
    
    /****************************************************声音接口*********************************************************/
    
    /****************************************************音乐接口*********************************************************/
    
    private static void MusicOpen()
	{
		if (listener != null)
		{
			listener.OnMusicOpen();
		}
	}
	private static void MusicClose()
	{
		if (listener != null)
		{
			listener.OnMusicClose();
		}
	}
	
	private static int MusicPlay(String path)
	{
		// MusicPlay, MusicStop, MusicPause and MusicResume all return -1 with no listener, unlike
		// AudioPlay's 1.
		int nRet = -1;
		if (listener != null)
		{
			nRet = listener.OnMusicPlay(path);
		}
		
		return nRet;
	}
	private static int MusicStop()
	{
		int nRet = -1;
		if (listener != null)
		{
			nRet = listener.OnMusicStop();
		}
		
		return nRet;
	}
	private static int MusicPause()
	{
		int nRet = -1;
		if (listener != null)
		{
			nRet = listener.OnMusicPause();
		}
		
		return nRet;
	}
	private static int MusicResume()
	{
		int nRet = -1;
		if (listener != null)
		{
			nRet = listener.OnMusicResume();
		}
		
		return nRet;
	}
	
	private static void MusicSetVol(int vol)
	{
		if (listener != null)
		{
			// Has its own cache, so an equal AudioSetVolume call does not hide this one.
			if (lastMusicVol != vol)
			{
				// Same rule as AudioSetVolume: lastMusicVol changes only while a listener is
				// present.
				lastMusicVol = vol;
				listener.OnMusicSetVol(vol);
			}

		}
	}
	
	private static int MusicGetVol()
	{
		
		int nRet = 0;
		if (listener != null)
		{
			nRet = listener.OnMusicGetVol();
		}
		
		return nRet;
		
	}

	/**
	 * Leaves lastMusicVol untouched, so after muting, a MusicSetVol with the last forwarded volume
	 * is still skipped by the cache.
	 */
	private static void MusicSetMute()
	{
		if (listener != null)
		{
			listener.OnMusicSetMute();
		}
	}
	
	private static int MusicGetDur()
	{
		// Duration and current position both default to 0 with no listener.
		int nRet = 0;
		if (listener != null)
		{
			nRet = listener.OnMusicGetDur();
		}
		
		return nRet;
	}
	private static int MusicGetCurPos()
	{
		int nRet = 0;
		if (listener != null)
		{
			nRet = listener.OnMusicGetCurPos();
		}
		return nRet;
	}
	private static void MusicSeekTo(int ms)
	{
		// The position in milliseconds is passed as given, with no range check here.
		if (listener != null)
		{
			listener.OnMusicSeekTo(ms);
		}
	}
	
  
    /****************************************************音乐接口*********************************************************/
    
    /****************************************************其它接口*********************************************************/
    	private static int GetStatusbar()
    	{
    		// Defaults to 1 with no listener, not 0.
    		int nRet = 1;
    		if (listener != null)
    		{
    			nRet = listener.OnGetStatusbar();
    		}
    		return nRet;
    	}
    	private static void SetStatusbar(int status)
    	{
    		
    		if (listener != null)
    		{
    			listener.OnSetStatusbar(status);
    		}
    	}
    	
    	public static void OpenFbrowser()
    	{
    		if (listener != null)
    		{
    			listener.OnOpenFbrowser();
    		}
    	}
    	
    	/**
    	 * All ten arguments pass through positionally to OnStartIm; since nine of them are ints, a
    	 * swapped order would still compile, so the order must match the interface exactly.
    	 */
    	public static void StartIm(String defaultTxt,int  maxWords, int imMode, int isMulLine, int isPwd, int leftTopX, int leftTopY, int inputDialogWidth, int inputDialogHeight ,int fontSize)
    	{
    		if (listener != null)
			{
				listener.OnStartIm(defaultTxt, maxWords, imMode, isMulLine, isPwd, leftTopX, leftTopY, inputDialogWidth, inputDialogHeight, fontSize);
			}
    	}
    	
    	public static void ShowDialog(String text)
    	{
    		if (listener != null)
			{
				listener.OnShowDialog(text);
			}
    	}
    	public static void OpenUrl( String url)
    	{
    		if (listener != null)
			{
				listener.OnOpenUrl(url);
			}
    	}
    	public static void SendSms( String msg)
    	{
    		if (listener != null)
			{
				listener.OnSendSms(msg);
			}
    	}
    	
    	public static byte[] GetImei()      //IMEI
    	{
    		// These byte-array getters return null when no listener is set, so their callers have
    		// to handle null.
    		byte[] bRet = null;
			if (listener != null)
			{
				bRet =  listener.OnGetImei();
			}
			return bRet;
    	}
    	
    	public static byte[] GetImsi()      //IMSI
    	{
    		byte[] bRet = null;
			if (listener != null)
			{
				bRet =  listener.OnGetImsi();
			}
			return bRet;
    	}
    	
    	public static boolean HasInternet()
    	{
    		// Reports false with no listener, the same as when the listener reports no connection.
    		boolean bRet = false;
			if (listener != null)
			{
				bRet =  listener.OnHasInternet();
			}
			return bRet;
    	}
    	
    	public static void GetHostbyName(String hostname )
    	{
    		
    	}
    	
    	public static void OpenfaceExit()
    	{
    		if (listener != null)
			{
				listener.OnOpenfaceExit();
			}
    	}
    	
    	public static byte[] PhoneModel()
    	{
    		byte[] bRet = null;
			if (listener != null)
			{
				bRet =  listener.OnGetPhoneModel();
			}
			return bRet;
    	}
    	public static byte[] GetChannelId()
    	{
    		byte[] bRet = null;
			if (listener != null)
			{
				bRet =  listener.OnGetChannelId();
			}
			return bRet;
    	}
    	
    	public static int GetVersionCode()
    	{
    		// Returns 0 with no listener.
    		int nRet = 0;
			if (listener != null)
			{
				nRet =  listener.OnGetVersionCode();
			}
			return nRet;
    	}
    	public static void RegionFlush(int x, int y, int w, int h)
    	{
    		if (listener != null)
			{
				 // The rectangle goes through unchanged, with no clipping or validation here.
				 listener.OnRegionFlush( x,  y,  w,  h);
			}
    	}
    	public static void FullFlush()
    	{
    		if (listener != null)
			{
				 listener.OnFullFlush();
			}
    	}
    	public static void SetRotate(int degree)
    	{
    		if (listener != null)
			{
				// The degree value is forwarded as given, with no range check.
				listener.OnSetRotate( degree);
			}
    	}
    	
    	public static void NotifyAppwh(int swidth, int sheight)
    	{
    		if (listener != null)
			{
				listener.OnNotifyAppwh(swidth, sheight);
			}
    	}
    	
    	public static int CheckUpdate()
    	{
    		// Returns 0 with no listener.
    		int nRet = 0;
			if (listener != null)
			{
				nRet =  listener.OnCheckUpdate();
			}
			return nRet;
    	}
    	
    	public static byte[] GetAppId()
    	{
    		byte[] bRet = null;
			if (listener != null)
			{
				bRet =  listener.OnGetAppId();
			}
			return bRet;
    	}
    	public static byte[] GetAppUrl()
    	{
    		byte[] bRet = null;
			if (listener != null)
			{
				bRet =  listener.OnGetAppUrl();
			}
			return bRet;
    	}
    	public static byte[] GetAppDir()
    	{
    		byte[] bRet = null;
			if (listener != null)
			{
				bRet =  listener.OnGetAppDir();
			}
			return bRet;
    	}
    	public static byte[] GetPackageName()
    	{
    		byte[] bRet = null;
			if (listener != null)
			{
				bRet =  listener.OnGetPackageName();
			}
			return bRet;
    	}
    	public static byte[] GetVerName()
    	{
    		byte[] bRet = null;
			if (listener != null)
			{
				bRet =  listener.OnGetVerName();
			}
			return bRet;
    	}
    	
    	public static int IsCmwap()
    	{
    		int nRet = 0;
			if (listener != null)
			{
				// Converts the listener's boolean into an int: true gives 1, and false or a
				// missing listener gives 0.
				nRet =  listener.OnIsCmwap() ? 1 : 0;
			}
			return nRet;
    	}
    	public static void  DealIM()
    	{
    		if (listener != null)
			{
				listener.OnDealIM();
			}
    	}
    	
    	public static Bitmap DecodeByfile(String full, int ar)
    	{
    		// Returns null with no listener; ar is passed through without being read here.
    		Bitmap bmp = null;
    		if (listener != null)
			{
				bmp =   listener.OnDecodeByfile(full, ar);
			}
    		return bmp;
    		
    	}
    	public static Bitmap DecodeBybuf(byte[] buf, int size, int ar)
    	{
    		// size travels beside buf and is never checked against buf.length here.
    		Bitmap bmp = null;
    		if (listener != null)
			{
				bmp =   listener.OnDecodeBybuf(buf, size, ar);
			}
    		return bmp;
    	}
    	
    	public static int GetTextWH( String font, int sizei)
    	{
    		// A single int comes back from OnGetTextWH unchanged, or 0 with no listener.
    		int nRet = 0;
			if (listener != null)
			{
				nRet =   listener.OnGetTextWH(font, sizei);
			}
			return nRet;
    	}
    	 public static Bitmap GetTxtPixels( String font, int sizei,  int size,  int width)
    	 {
    		 // Returns null with no listener, as the decode methods do.
    		 Bitmap bmp = null;
    		 if (listener != null)
 			{
 				bmp =   listener.OnGetTxtPixels(font, sizei,  size, width);
 			}
     		 return bmp;
    	 }
    	 
    	 public static void ShowDomobAD(int show)
    	 {
    		 if (listener != null)
  			{
    			// The show flag is forwarded as given.
    			listener.OnShowDomobAD(show);
  			}
      		 
    	 }
    
    /****************************************************其它接口*********************************************************/
}
