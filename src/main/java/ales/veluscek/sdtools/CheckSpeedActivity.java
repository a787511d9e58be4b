/*
 * Measures how fast external storage can be written and then read, and shows the result on two
 * animated gauges. Worker threads call the native library to move data to and from a temp file one
 * step at a time, add each step's bytes and milliseconds to shared totals, and post a message. The
 * main-thread handler then decides whether to write again, switch to reading, or finish, and
 * starts the next worker, so at most one worker of this chain runs at a time. A SurfaceView panel
 * redraws from those shared totals on its own render thread, easing needles toward the measured
 * speeds and filling progress bars. When reading ends, a dialog shows both speeds and offers to
 * save the screen image on the card or submit the results with the card's sysfs identity to a web
 * report.
 */
package ales.veluscek.sdtools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.Html;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class CheckSpeedActivity extends Activity {
	public static String MY_PREFS = "sdtoolsoptions";
	/**
	 * Divisor that turns the byte totals into whole units for the progress bars and the read
	 * offset, and the base of the write-phase target: 3*1048576 + 100*1024 = 3,248,128, so
	 * FILEBUFLENGTH*MAXREADS is 97,443,840 bytes.
	 */
	int FILEBUFLENGTH = 1024*1024*3+100*1024;
	/**
	 * Units that fill one half of the progress bar, and the multiplier for the write-phase byte
	 * target.
	 */
	int MAXREADS=30;
	Panel MyPanel;
	Paint p;
	Paint p1a;
	Paint p30;
	Paint p1a30;
	Paint p2;
	Paint p3;
	Paint p4;
	byte [] BufferForSpeedCheck;
	
	/**
	 * Divisor applied to every fixed pixel size and coordinate in Panel; it stays 1 until the
	 * Panel constructor picks it from the exact screen resolution, and larger values draw
	 * everything smaller.
	 */
	float razmerjeDraw;
	
	/**
	 * Sum of per-step elapsed milliseconds from the native writes; worker threads add to it, and
	 * the handler and the render thread read it. WriteBytes is the matching byte sum.
	 */
	long WriteTime=0;
	long WriteBytes=0;
	/**
	 * Byte total captured when the write phase ends; the read phase continues until ReadBytes
	 * reaches it.
	 */
	long WritenBytes = 0;
	long ReadTime=0;
	long ReadBytes=0;
	
	
	/**
	 * Test phase: 0 writing, 1 write finished, 2 reading, 99 done (also set when the surface is
	 * destroyed), 98 shown as a write error, 97 shown as a read error. The handler advances it and
	 * DrawBitmap picks its status text from it. Any value other than 0, 1 or 2 stops the chain,
	 * because no handler case then starts another worker.
	 */
	int CheckType =0;
	
	long [] ReadResults;
	static long [] MaxReads;
	/**
	 * Current needle rotations in degrees; updatePhysics moves them a little each frame toward the
	 * angle derived from the measured speed.
	 */
	float CurrentFPSWrite;
	float CurrentFPSRead;
	
	/**
	 * Last computed speeds in bytes per millisecond. fps is scratch space; fpsWrite and fpsRead
	 * are also read by the results dialog.
	 */
	static float fps = 0;
	static float fpsWrite = 0;
	static float fpsRead = 0;
	static float fpsRead2 = 0;
	
	boolean dataSend;
	 Bitmap OffscreenBitmap;
	 Canvas OffscreenCanvas;
	 /**
	  * Handshake between the Save button and the render thread: 1 asks the render thread to pause,
	  * 2 means it has paused inside onDraw, and 0 releases it. It is volatile so that each
	  * thread's spin loop sees the other thread's write.
	  */
	 volatile int StopWrite;
	 boolean SaveImageToSD;
	 String ToastText;
	 long ToastTextTime;
	 
	 /**
	  * Temp file path chosen once in onCreate and used by the native calls and the 20 MB pass.
	  * DeleteTempFile works the path out again on its own.
	  */
	 String SDCardFile;
	 String SDCardFileNative;
	/**
	 * Resets the counters, builds the handler that drives the test, removes any leftover temp file
	 * and starts the first write before the panel exists. That order works because the handler
	 * runs on the main thread, so no message is handled until onCreate has returned and MyPanel is
	 * set.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Resolving the path reads preferences and scans storage mounts through SDCardRoot, so it
        // is done once here and kept.
        SDCardFile = GetSDCardTempFileName();
        SDCardFileNative = SDCardFile;
        
        razmerjeDraw = 1;
        
        StopWrite = 0;
        
        ReadResults = new long [200];
        for (int i =0;i<200;i++) ReadResults[i]=0;
        
        MaxReads = new long [12];
        for (int i =0;i<12;i++) MaxReads[i]=0;
        
        CurrentFPSWrite = 0;
        CurrentFPSRead = 0;
        
        dataSend = false;
        
        OffscreenBitmap = null;
        OffscreenCanvas = null;
        
        SaveImageToSD = false;
        
        // Receives one message per finished worker step (1 for a write, 2 for a read) or per
        // failure (99 for a write, 98 for a read). Workers are started only here and in onCreate,
        // so the next step begins only after the previous step's result has been counted.
        messageHandler = new Handler() { 
            @Override
            public void handleMessage(Message msg) {
            	// State 50 swallows any message, turning into the read-error state 97 without
            	// starting another worker.
            	if(CheckType == 50) {
            		CheckType = 97;
            		return;
            	}
            	
            	switch(msg.what) {
            		// Ends the write phase by size or by time. For example, 30 steps of 3,248,128
            		// bytes bring WriteBytes to 97,443,840, which meets the target; slower media
            		// are cut short by the time check.
            		case 1:
            			// stop writing after enough data or after a minute
            			if(WriteBytes>=FILEBUFLENGTH*MAXREADS) {
            				WritenBytes = WriteBytes;
            				CheckType = 1;
            			}
            			// Integer division: 60,999 ms gives 60 and writing goes on, while 61,000
            			// ms gives 61 and ends the phase, so the limit is in effect 61 seconds of
            			// summed write time.
            			if(WriteTime/1000>60) {
            				WritenBytes = WriteBytes;
            				CheckType = 1;
            			}
            			// Writes again only while still in phase 0. A phase changed by the checks
            			// above, by an error or by surface teardown starts nothing.
            			if(CheckType==0) {
            				WriteOnce();
            			}
            			
            			if(CheckType==1) {
            				// Runs on the main thread and holds it while 20 MB are written and
            				// removed, before any read begins.
            				Create20MBAndDeleteIt();
            				// Read counters start at zero so that the read speed covers only the
            				// read pass.
            				ReadTime=0;
            				ReadBytes=0;
            				
            				CheckType = 2;
            				ReadOnce();
            			}
					break;
            		case 2:
            			if(CheckType == 2) {
            					// The read phase is finished once the reads cover as many bytes as
            					// were written; otherwise one more read step starts.
            					if(ReadBytes >= WritenBytes ) {
            						CheckType = 99;
            						
            						// The temp file is removed before the dialog opens; the dialog
            						// uses only the speed statics.
            						DeleteTempFile();
            						MyPanel.PokaziRezultate();
            					} else
            						ReadOnce();
            			}
					break;
					// A failed read step moves to state 97, which DrawBitmap shows as a read
					// error, and no further worker starts.
					case 98:
							CheckType = 97;
							Toast.makeText(getApplicationContext(), "Error reading buffer", Toast.LENGTH_SHORT).show();
					break;
					// A failed write step moves to state 98, which DrawBitmap shows as a write
					// error.
					case 99:
							CheckType = 98;
							Toast.makeText(getApplicationContext(), "Error writing buffer", Toast.LENGTH_SHORT).show();
					break;
            	}
            }
            };
            // Removes a file left by an earlier run, so the first native write starts without it.
            DeleteTempFile();
            WriteTime = 0;
            WriteBytes = 0;
            
            // Starts the first write worker; from here the chain continues through the handler.
            WriteOnce();
            
            
            ToastTextTime = 0;
            ToastText = "";
            
        // p and p30 draw yellow text at two sizes, p1a and p1a30 draw blue text for the device
        // line, p2 draws the translucent bar track, and p3 and p4 draw the leading-edge markers of
        // the write and read bars. The 18-point versions are used only when razmerjeDraw is 3.
        p = new Paint();
        p.setColor(Color.argb(255, 237, 202, 0));
        p.setTextSize(26f);
        p.setAntiAlias(true);
        
        p30 = new Paint();
        p30.setColor(Color.argb(255, 237, 202, 0));
        p30.setTextSize(18f);
        p30.setAntiAlias(true);
        
        p1a = new Paint();
        p1a.setColor(Color.argb(255,0, 173, 248));
        p1a.setTextSize(26f);
        p1a.setAntiAlias(true);

        p1a30 = new Paint();
        p1a30.setColor(Color.argb(255,0, 173, 248));
        p1a30.setTextSize(18f);
        p1a30.setAntiAlias(true);
        
        p2 = new Paint();
        p2.setColor(Color.DKGRAY);
        p2.setAlpha(130);
        
        p3 = new Paint();
        p3.setColor(Color.argb(255,255,204,0));
        p3.setAlpha(255);
        
        p4 = new Paint();
        p4.setColor(Color.argb(255,255,128,0));
        p4.setAlpha(255);
        // The panel's constructor reads display metrics from the window and sets razmerjeDraw,
        // replacing the 1 set above.
        MyPanel = new Panel(this);
        setContentView(MyPanel);
        MyPanel.setKeepScreenOn(true);
	}

	private Handler messageHandler;
	
    /**
     * Called by the Send button; returns 1 when the report request completed without an exception,
     * 0 otherwise.
     */
    public int SendDataToInternet(String SD, String sdClass,String SPW,String SPR ) {
    	return LoadStringFromWebOperations( SD,  sdClass, SPW, SPR );
    }
    /**
     * Builds a report URL from the device, the user's card label and class, both speed digit
     * strings and the card's sysfs fields, then posts it with no body. Any exception gives 0. The
     * request runs on the calling thread, which for the Send button is the main thread.
     */
    public int LoadStringFromWebOperations(String SD,String sdClass,String SPW,String SPR) {
    	boolean result = false;
    	
    	
    	SDCardInfo sd = GetSDCardInfo();
    	// No card info means external storage is not mounted read-write, so nothing is sent.
    	if(sd == null) return 0;
    	
    	String Model = Build.MANUFACTURER + " " + Build.MODEL;
    	String Version = "" + Build.VERSION.RELEASE;
    	String sdOEM = sd.sd_oemid;
    	// A six-character OEM id is read as a two-character prefix followed by two hex bytes,
    	// which become characters, with the raw id kept in brackets; for example 0x4142 gives
    	// AB(0x4142). If either pair is not hex, sdOEM stays the raw id, because the assignments
    	// come after both parses.
    	if(sdOEM.length()==6) {
	    	int c1, c2;

	    	try {
	    		c1 = Integer.parseInt(sd.sd_oemid.substring(2,4),16);
	    	    c2 = Integer.parseInt(sd.sd_oemid.substring(4,6),16);
	    	    sdOEM = ""+((char) c1)+((char) c2);
	    	    sdOEM = sdOEM + "(" + sd.sd_oemid + ")";
	    	} 
	    	catch(NumberFormatException nfe) {
	    	}
    	} else {
    		sdOEM = sd.sd_oemid;
    	}
    	
	    // Each value is URL-encoded as UTF-8 into the query string.
	    try {
			String path ="http://reports.example/sdreport.asp?an="+URLEncoder.encode(Model,"UTF-8")
			+"&ve="+ URLEncoder.encode(Version, "UTF-8") 
			+"&sd=" +URLEncoder.encode(SD, "UTF-8")
			+"&sdc="+URLEncoder.encode(sdClass, "UTF-8")
			+"&spw="+URLEncoder.encode(SPW, "UTF-8")
			+"&spr="+URLEncoder.encode(SPR, "UTF-8")
			+"&na="+URLEncoder.encode(sd.sd_name, "UTF-8")
			+"&oemid="+URLEncoder.encode(sdOEM, "UTF-8")
			+"&mid="+URLEncoder.encode(sd.sd_manfid, "UTF-8")
			+"&da="+URLEncoder.encode(sd.sd_date, "UTF-8")
			+"&se="+URLEncoder.encode(sd.sd_serial, "UTF-8")
			+"&csd="+URLEncoder.encode(sd.sd_csd, "UTF-8")
			+"&cid="+URLEncoder.encode(sd.sd_cid, "UTF-8")
			+"&ver="+URLEncoder.encode("3.5", "UTF-8")
			+"&scr="+URLEncoder.encode(sd.sd_scr, "UTF-8")
			;
			
	        DefaultHttpClient httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost(path);
	        
	        // The response is not read; reaching the next line without an exception counts as
	        // success.
	        httpclient.execute(httppost);
	        result = true;
	        
	    }catch(Exception e){
	    	result = false;
	    }		        
	    if(result==true) {
	    			return 1;

	    } else
		{
	    	return 0;
	    }
		
	}

/**
 * Reads the whole stream as UTF-8 text and appends a newline after every line, including the last.
 * The stream is closed even when reading fails, and a null stream gives an empty string.
 */
public String convertStreamToString(java.io.InputStream is) throws IOException
{
    if (is != null) {
        String ENCODING = "UTF-8";
        StringBuilder sb = new StringBuilder();

        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is, ENCODING));

            String line;
            while ((line = reader.readLine()) != null) {
            	sb.append(line).append("\n");
            }
        } finally {
            is.close();
        }
        return sb.toString();
    }
    else {        
        return "";
    }

}

	/**
	 * Holds the card's sysfs attributes. Every field starts as an empty string and stays that way
	 * when its file can't be read.
	 */
	class SDCardInfo {
		 public String sd_cid = "";
		 public String sd_csd = "";
		 public String sd_date = "";
		 public String sd_fwrev = "";
		 public String sd_hwrev = "";
		 public String sd_manfid = "";
		 public String sd_name = "";
		 public String sd_oemid = "";
		 public String sd_scr = "";
		 public String sd_serial = "";
	}
    /**
     * Returns null unless external storage is mounted read-write. Otherwise it looks among mmcblk0
     * to mmcblk2 for a device whose type file reads sd and fills SDCardInfo from that device's
     * files, one line each; with no matching device, every field stays empty. Each call reads
     * several sysfs files, and DrawBitmap calls it on every frame in state 99.
     */
    public SDCardInfo GetSDCardInfo()
    {
    	SDCardInfo sdinfo=null;
    	String state = Environment.getExternalStorageState();

    	boolean mExternalStorageAvailable = false;
    	boolean mExternalStorageWriteable = false;
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    	    // We can read and write the media
    	    mExternalStorageAvailable = mExternalStorageWriteable = true;
    	} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
    	    // We can only read the media
    	    mExternalStorageAvailable = true;
    	    mExternalStorageWriteable = false;
    	} else {
    	    // Something else is wrong. It may be one of many other states, but all we need
    	    //  to know is we can neither read nor write
    	    mExternalStorageAvailable = mExternalStorageWriteable = false;
    	}    	
    	
    	if(mExternalStorageAvailable == true && mExternalStorageWriteable ==true) {
        	File SDCardRoot = SDCardRoot();
        	
        	if(SDCardRoot!= null)   {
        		// find the mmc block device that reports itself as an SD card
        		String sdcard = "";
        					
        		// The devices are checked in order and each match overwrites sdcard, so when
        		// several report sd the highest-numbered one wins. A missing file or an empty
        		// first line lands in the empty catch.
        		try {
        			BufferedReader input = new BufferedReader(
        					new FileReader("/sys/block/mmcblk0/device/type"));
        			String sd_type = input.readLine();
        			input.close();
        			if(sd_type.toLowerCase().contentEquals("sd") ) 
        			{ sdcard = "/sys/block/mmcblk0/device/";}
        		}
        		catch (Exception e) {
        			//nothing here
        		}			

        		try {
        			BufferedReader input = new BufferedReader(
        					new FileReader("/sys/block/mmcblk1/device/type"));
        			String sd_type = input.readLine();
        			input.close();
        			if(sd_type.toLowerCase().contentEquals("sd") ) 
        			{ sdcard = "/sys/block/mmcblk1/device/";}
        		}
        		catch (Exception e) {
        			//nothing here
        		}			
        						
        		try {
        			BufferedReader input = new BufferedReader(
        					new FileReader("/sys/block/mmcblk2/device/type"));
        			String sd_type = input.readLine();
        			input.close();
        			if(sd_type.toLowerCase().contentEquals("sd") ) { sdcard = "/sys/block/mmcblk2/device/";}
        		}
        		catch (Exception e) {
        			//nothing here
        		}	
        							
        		sdinfo = new SDCardInfo();
        		// sdcard still refers to the initial empty literal unless a check assigned a path,
        		// so this reference comparison tells whether any device matched.
        		if(sdcard != "") {
        			// Each attribute is read in its own try, so an unreadable file affects only
        			// its own field.
        			try {
        				BufferedReader input = new BufferedReader(
        						new FileReader(sdcard+"name"));
        				String s = input.readLine();
        				input.close();
        				sdinfo.sd_name = s;
        			}
        			catch (Exception e) {
        				//nothing here
        			}
        							
	        		try {
	        			BufferedReader input = new BufferedReader(
	        					new FileReader(sdcard+"cid"));
	        			String s = input.readLine();
	        			input.close();
	        			sdinfo.sd_cid = s;
	        		}
	        		catch (Exception e) {
	        			//nothing here
	        		}		
	        		try {
	        			BufferedReader input = new BufferedReader(
	        					new FileReader(sdcard+"csd"));
	        			String s = input.readLine();
	        			input.close();
	        			sdinfo.sd_csd = s;
	        		}
	        		catch (Exception e) {
	        			//nothing here
	        		}			
	        		try {
	        			BufferedReader input = new BufferedReader(
	        					new FileReader(sdcard+"fwrev"));
	        			String s = input.readLine();
	        			input.close();
	        			sdinfo.sd_fwrev = s;
	        		}
	        		catch (Exception e) {
	        			//nothing here
	        		}	
	        		try {
	        			BufferedReader input = new BufferedReader(
	        					new FileReader(sdcard+"hwrev"));
	        			String s = input.readLine();
	        			input.close();
	        			sdinfo.sd_hwrev = s;
	        		}
	        		catch (Exception e) {
	        			//nothing here
	        		}			
	        		try {
	        			BufferedReader input = new BufferedReader(
	        					new FileReader(sdcard+"manfid"));
	        			String s = input.readLine();
	        			input.close();
	        			sdinfo.sd_manfid = s;
	        		}
	        		catch (Exception e) {
	        			//nothing here
	        		}		
	        		try {
	        			BufferedReader input = new BufferedReader(
	        					new FileReader(sdcard+"oemid"));
	        			String s = input.readLine();
	        			input.close();
	        			sdinfo.sd_oemid = s;
	        		}
	        		catch (Exception e) {
	        			//nothing here
	        		}			
	        		try {
	        			BufferedReader input = new BufferedReader(
	        					new FileReader(sdcard+"scr"));
	        			String s = input.readLine();
	        			input.close();
	        			sdinfo.sd_scr = s;
	        		}
	        		catch (Exception e) {
	        			//nothing here
	        		}		
	        		try {
	        			BufferedReader input = new BufferedReader(
	        					new FileReader(sdcard+"serial"));
	        			String s = input.readLine();
	        			input.close();
	        			sdinfo.sd_serial = s;
	        		}
	        		catch (Exception e) {
	        			//nothing here
	        		}	
	        							
	        		try {
	        			BufferedReader input = new BufferedReader(
	        					new FileReader(sdcard+"date"));
	        			String s = input.readLine();
	        			input.close();
	        			sdinfo.sd_date = s;
	        		}
	        		catch (Exception e) {
	        			//nothing here
	        		}	
        		}
        	}	        		
    	}
    	return sdinfo;
    }
    public int CreateTemporaryFolder() {
    	return 0;
    }

    public BufferedInputStream CreateReadFile() {
    			
    		return null;
    }
    
    /**
     * Deletes the temp file at the path worked out now, which can differ from SDCardFile if the
     * custom path preference or the mounts changed since onCreate. Returns false when there was no
     * file, when deletion failed, or on a SecurityException.
     */
    public boolean DeleteTempFile() {
		File file;
		String filename = GetSDCardTempFileName();
		boolean deleted = false;
		
		try {
			file=new File(filename);
		    deleted = file.delete();
		} catch(SecurityException se) {
			
		}
    	
    	return deleted;
    }
    
    void Create2MBAndDeleteIt() {
    }
   
    /**
     * Writes a 20 MB file beside the temp file and deletes it, between the write and the read
     * phase. Write failures are ignored.
     */
    void Create20MBAndDeleteIt() {
    	// The file sits in the temp file's directory, so it goes to the same storage being
    	// measured; the buffer holds only zero bytes.
    	File file = new File(new File(SDCardFile).getParentFile(), "sdtools20.tmp");
    	byte [] buffer = new byte [1024*1024];
    	try {
    		OutputStream os = new FileOutputStream(file);
    		for (int i = 0; i < 20; i++) os.write(buffer);
    		os.close();
    	} catch(IOException e) {
    	}
    	// The file is deleted even when writing stopped part way.
    	file.delete();
    }
    
    /**
     * Writes FILEBUFLENGTH bytes of BufferForSpeedCheck to the temp file through a 512-byte buffer
     * and closes it. The returned stream is already closed; only whether it is null tells the
     * caller if the write went through.
     */
    public BufferedOutputStream CreateWriteFile() {
    	BufferedOutputStream outstream;
		if(SDCardFile.length()>0)
		{
		    try {
			    outstream = new BufferedOutputStream(new FileOutputStream(SDCardFile), 512);	    	    
			    outstream.write(BufferForSpeedCheck, 0, FILEBUFLENGTH);  
	            outstream.flush();
	            outstream.close(); 
		    } catch (IOException iox) {
		    	outstream = null;
		    }

		} else outstream = null;
		
		return  outstream;
	}
    /**
     * Native write and read of the temp file from the readwrite library. Callers treat null as
     * failure, index 0 as the bytes moved (-1 marks a failed write) and index 2 as the elapsed
     * time.
     */
    private native int [] NWriteFile(String FileName);
    private native int [] NReadFile(String FileName,long sz);
    public int [] WriteNative() {
    	int [] l;
    	l= NWriteFile(SDCardFile);
    	return l;
    }
    /**
     * Passes the number of whole FILEBUFLENGTH units read so far; for example, 6,496,256 bytes
     * gives 2.
     */
    public int [] ReadNative() {
    	int [] l;
    	l= NReadFile(SDCardFile,ReadBytes/FILEBUFLENGTH);
    	return l;
    }
    
    /**
     * Runs one native write on a new thread and reports back through the handler. On success it
     * adds the step's milliseconds and bytes to the totals and posts 1; a null result or a byte
     * count of -1 posts 99. The totals are updated before the message is posted, so the handler
     * sees this step's values.
     */
    public void WriteOnce() {
			Thread t = new Thread() {
			public void run() {
	        	int [] ll = WriteNative();
	        	if(ll == null) {
	        		messageHandler.sendMessage(Message.obtain(messageHandler, 99));
	        	} else {
	        		long nrr = ll[0];
	        		if(nrr!=-1) {
	        			int dt;
	        			// ll[2] is the elapsed time in nanoseconds, wrapped at one second
		        		if(ll[2]>0)
		        			dt = ll[2]/1000000;
		        		else
		        			dt = (1000000000+ll[2])/1000000;
			        		// Example: ll[2] of 250,000,000 gives 250 ms, and a wrapped value of
			        		// -200,000,000 gives (1,000,000,000 - 200,000,000) / 1,000,000 = 800
			        		// ms. A value of exactly 0 takes the second branch and counts as 1000
			        		// ms.
			        		WriteTime+= dt;
	        	        	WriteBytes += nrr;
	        	            	messageHandler.sendMessage(Message.obtain(messageHandler, 1));          	
	        		} else 	messageHandler.sendMessage(Message.obtain(messageHandler, 99));
	        	}
            }
          };
          t.start();    
      }
    /**
     * Read counterpart of WriteOnce: on a new thread it adds the read step's milliseconds and
     * bytes to the read totals and posts 2, or posts 98 when the native call returns null.
     */
    public void ReadOnce() {
		Thread t = new Thread() {
			public void run() {
				int [] ll = ReadNative();
	        	if(ll == null) {
	        		messageHandler.sendMessage(Message.obtain(messageHandler, 98));
	        	} else {
	        		long nrr = ll[0];
	        		int dt;
	        		// Same wrap handling as the write step, so a zero value here also counts as
	        		// 1000 ms.
	        		if(ll[2]>0)
	        			dt = ll[2]/1000000;
	        		else
	        			dt = (1000000000+ll[2])/1000000;
	        		ReadTime+= dt;
	        		ReadBytes += nrr;
	   		  		messageHandler.sendMessage(Message.obtain(messageHandler, 2));
	        	}
            }
          };
          t.start();  
	}
    /**
     * Puts sdtools.tmp in the custom folder when the CustomPath preference is 1, or else in the
     * directory SDCardRoot finds. SDCardRoot is called in both cases, so the storage scan runs
     * even when the custom folder is used.
     */
    public String GetSDCardTempFileName() {
	    SharedPreferences mySharedPreferences = getSharedPreferences(MY_PREFS, Activity.MODE_PRIVATE); 
	    int cf = mySharedPreferences.getInt("CustomPath", 0); 

	    File SDCardRoot = SDCardRoot();
    	if(cf == 1) {
    		String cfpath = mySharedPreferences.getString("CustomPathString", "");
    		SDCardRoot = new File(cfpath);
    	}
		// The empty result applies only to a null root; CreateWriteFile treats an empty name as
		// failure.
		return SDCardRoot!=null ?(SDCardRoot.getAbsolutePath()+"/sdtools.tmp"):"";    	
    }
    /**
     * Looks for a card mounted apart from the primary external storage by comparing free and total
     * space in GiB. It first checks subdirectories of the primary storage, then top-level
     * directories of the first root whose names contain a card-like word, and returns the first
     * path whose figures differ from the primary's and are both nonzero. If neither pass finds
     * one, it returns the primary storage path.
     */
    public String SDCardRootString() {
		String s = Environment.getExternalStorageDirectory().getAbsolutePath();
		StatFs stat = new StatFs(s);
		
		// Sizes are floats in GiB; for example, 4,096-byte blocks times 2,621,440 blocks is 10
		// GiB. Two paths with equal free and total figures are treated as the same filesystem.
		float bytesAvailable = (float)stat.getBlockSize() * (long)stat.getAvailableBlocks();
		float gigAvailable = (float)(bytesAvailable / (1024*1024) / 1024.0);
		
		
		float bytesTotalAvailable = (long)stat.getBlockSize() * (long)stat.getBlockCount();
		float gigTotalAvailable = (float)(bytesTotalAvailable / (1024*1024) / 1024.0);
    	
    	File internalStorage = Environment.getExternalStorageDirectory();
    	
    	// a subfolder with a different size is a separately mounted card
		File [] f = internalStorage.listFiles();
		// A subfolder on the same filesystem reports the same figures and is skipped; the first
		// one with different, nonzero figures is returned at once.
		for (File onef : f) {
			if (onef.isDirectory()) {
				s = onef.getAbsolutePath();
				
				  stat = new StatFs(s);
				
				float bytesAvailableTemp = (float)stat.getBlockSize() * (long)stat.getAvailableBlocks();
				float gigAvailableTemp = (float)(bytesAvailableTemp / (1024*1024) / 1024.0);
				
				
				float bytesTotalAvailableTemp = (long)stat.getBlockSize() * (long)stat.getBlockCount();
				float gigTotalAvailableTemp = (float)(bytesTotalAvailableTemp / (1024*1024) / 1024.0);
				
				if(gigAvailable != gigAvailableTemp || gigTotalAvailable != gigTotalAvailableTemp) {
					if(gigTotalAvailableTemp != 0 && gigAvailableTemp != 0) {
						return s;
					}
				}
			}
		}

		// Second pass over the first filesystem root; here a StatFs failure is caught and that
		// entry skipped.
		f = File.listRoots()[0].listFiles();
		for (File onef : f) {
			if (onef.isDirectory()) {
				s = onef.getAbsolutePath();
				// Only directories whose names contain one of these substrings are measured, and
				// they are compared with the primary storage as in the first pass.
				if(s.contains("sdcard") ||s.contains("MicroSD") || s.contains("ext_sdcard") || s.contains("extSdCard")) 
					try {
						StatFs statTemp = new StatFs(s);
    								
    								
						float bytesAvailableTemp = (float)statTemp.getBlockSize() * (long)statTemp.getAvailableBlocks();
						float gigAvailableTemp = (float)(bytesAvailableTemp / (1024*1024) / 1024.0);
    								
    								
						float bytesTotalAvailableTemp = (long)statTemp.getBlockSize() * (long)statTemp.getBlockCount();
						float gigTotalAvailableTemp = (float)(bytesTotalAvailableTemp / (1024*1024) / 1024.0);
    								
						if(gigAvailable != gigAvailableTemp || gigTotalAvailable != gigTotalAvailableTemp) {
							if(gigTotalAvailableTemp != 0 && gigAvailableTemp != 0) {
								return s;
							}
						}
					}
				catch(Exception e) {
				}
			}
		}
			
			// No separate card was found, so the primary external storage is used.
			s = Environment.getExternalStorageDirectory().getAbsolutePath();
			return s;
		}
    /**
     * Wraps the chosen path in a new File on each call; the result is never null.
     */
    public File SDCardRoot() {

    	File SDCardRoot = new File(SDCardRootString());
        return SDCardRoot;
    }


    /**
     * On the first Back press, stops keeping the screen on and removes the temp file before the
     * normal Back handling; auto-repeated presses go straight to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount()==0)
        {	 
        	MyPanel.setKeepScreenOn(false);
        	DeleteTempFile();        	
           	return super.onKeyDown(keyCode, event);
        } else  return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Cleans up and then ends the whole process, so this screen cannot be resumed and any worker
     * still running ends with it.
     */
    @Override 
    protected void onStop() 
    { 
    	MyPanel.setKeepScreenOn(false);
    	DeleteTempFile();        	
		super.onStop(); 
    	System.exit(0);
    	
    } 
    
    /**
     * Pausing also exits the process, so leaving the screen in any way ends the test and discards
     * its results. The temp file is deleted first because nothing runs after the exit.
     */
    @Override
    protected void onPause() {
    	MyPanel.setKeepScreenOn(false);
    	DeleteTempFile();        	
    	super.onPause();
    	System.exit(0); 
    }
    

	/**
	 * Loads the native library that provides NWriteFile and NReadFile when the class is first
	 * loaded.
	 */
	static
    {
        System.loadLibrary("readwrite");
        
    }
	/**
	 * Decoding options shared by every loadBitmap call; the Panel constructor sets ARGB_8888
	 * before the first load.
	 */
	private static BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
	
    /**
     * Full-screen surface that shows the two gauges and the progress bar. Its constructor loads
     * and scales every image once; after that, the render thread calls updatePhysics and onDraw
     * each frame. PokaziRezultate builds the results dialog from the handler.
     */
    class Panel extends SurfaceView implements SurfaceHolder.Callback {
           private TutorialThread _thread; 
           long mAnimationTime; 
           /**
            * Frame counter, raised by 2 each frame, used to scroll the bar texture.
            */
           long counterBar;
           long mLastTime; 
           private Bitmap Background;
           long lastTime;
           private Bitmap Needle;
           int NeedleSize,CounterSize;
           private Bitmap CounterWrite;
           private Bitmap CounterRead;
           private Bitmap Stevilke;
           private Bitmap ReadSpeed;
           private Bitmap WriteSpeed;
           private Bitmap Pika;
           private Bitmap MPS;
           private Bitmap bar_write;
           private Bitmap bar_read;
           private Bitmap IconSD;
           /**
            * Registers itself for surface callbacks so the render thread starts once the surface
            * exists, then picks the scale and prepares every bitmap.
            */
           public Panel(Context context) { 
                super(context);
                getHolder().addCallback(this); 
                _thread = new TutorialThread(getHolder(), this); 
                setFocusable(true); 
				sBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				
				// Exact resolutions map to a divisor, and any other size uses 1. For 1080x1920 the
				// divisor is 0.7, so the needle becomes (int)(268/0.7) = 382 pixels and the dial
				// 490.
				if(dm.widthPixels ==1080 && dm.heightPixels == 1920) {
					razmerjeDraw = (float)0.7;
				}  else if(dm.widthPixels ==768 && dm.heightPixels == 1184) {
					razmerjeDraw = (float)0.7;
				} else if(dm.widthPixels ==480 && dm.heightPixels == 800) {
					razmerjeDraw = (float)1;
				} else if(dm.widthPixels ==480 && dm.heightPixels == 854) {
					razmerjeDraw = (float)1;
				} else if(dm.widthPixels ==320 && dm.heightPixels == 480) {
					razmerjeDraw = (float)1.7;
				} else if(dm.widthPixels ==240 && dm.heightPixels == 320) {
					razmerjeDraw = (float)3;
				} else  if (dm.widthPixels ==240 && dm.heightPixels == 400) {
					razmerjeDraw = (float)2.2;
				} else if (dm.widthPixels ==240 && dm.heightPixels == 432) {
					razmerjeDraw = (float)2;
				}  else {
					razmerjeDraw = (float)1;
				}
				
				Background = loadBitmap(getApplicationContext(), R.drawable.background);
				// The background is stretched to the full display size whatever razmerjeDraw is.
				Background = Bitmap.createScaledBitmap(Background, dm.widthPixels, dm.heightPixels, true);				
				NeedleSize = (int)(268/razmerjeDraw);
				CounterSize = (int)(343/razmerjeDraw);
				Needle = loadBitmap(getApplicationContext(), R.drawable.stevec_kazalec);
				Needle = Bitmap.createScaledBitmap(Needle, NeedleSize, NeedleSize, true);
				CounterWrite = loadBitmap(getApplicationContext(), R.drawable.stevec_write);
				CounterWrite = Bitmap.createScaledBitmap(CounterWrite, CounterSize, CounterSize, true);
				CounterRead = loadBitmap(getApplicationContext(), R.drawable.stevec_read);
				CounterRead = Bitmap.createScaledBitmap(CounterRead, CounterSize, CounterSize, true);
						
				Bitmap tmp = loadBitmap(getApplicationContext(), R.drawable.stevec_stevilke);
				// The digit strip keeps its decoded size; DrawBitmap scales each digit cell when
				// drawing.
				Stevilke = Bitmap.createScaledBitmap(tmp, tmp.getWidth(), tmp.getHeight(), true);
						
				ReadSpeed = loadBitmap(getApplicationContext(), R.drawable.stevec_read_speed);
				tmp = ReadSpeed;
				ReadSpeed = Bitmap.createScaledBitmap(ReadSpeed, (int)(tmp.getWidth()/razmerjeDraw), (int)(tmp.getHeight()/razmerjeDraw), true);
						
				WriteSpeed = loadBitmap(getApplicationContext(), R.drawable.stevec_write_speed);
				tmp = WriteSpeed;
				WriteSpeed = Bitmap.createScaledBitmap(WriteSpeed, (int)(tmp.getWidth()/razmerjeDraw), (int)(tmp.getHeight()/razmerjeDraw), true);
						
				Pika = loadBitmap(getApplicationContext(), R.drawable.stevec_pika);
				tmp = Pika;
				Pika = Bitmap.createScaledBitmap(Pika, (int)(tmp.getWidth()/razmerjeDraw), (int)(tmp.getHeight()/razmerjeDraw), true);
						
				MPS = loadBitmap(getApplicationContext(), R.drawable.stevec_mpg);
				tmp = MPS;
				MPS = Bitmap.createScaledBitmap(MPS, (int)(tmp.getWidth()/razmerjeDraw), (int)(tmp.getHeight()/razmerjeDraw), true);
						
				bar_write = loadBitmap(getApplicationContext(), R.drawable.bar_wr);
				tmp = bar_write;
				bar_write = Bitmap.createScaledBitmap(bar_write, (int)(tmp.getWidth()/razmerjeDraw), (int)(tmp.getHeight()/razmerjeDraw), true);
						
				bar_read = loadBitmap(getApplicationContext(), R.drawable.bar_rd);
				tmp = bar_read;
				bar_read = Bitmap.createScaledBitmap(bar_read, (int)(tmp.getWidth()/razmerjeDraw), (int)(tmp.getHeight()/razmerjeDraw), true);
						
				IconSD = loadBitmap(getApplicationContext(), R.drawable.icon);
				tmp = IconSD;
				// The icon is forced to 50/razmerjeDraw pixels square, whatever its source size.
				IconSD = Bitmap.createScaledBitmap(tmp, (int)(50/razmerjeDraw), (int)(50/razmerjeDraw), true);
						
				counterBar = 0;
           }
	            /**
	             * Decodes a raw resource with the shared options and closes the stream even if
	             * decoding fails; a null context gives null.
	             */
	            protected Bitmap loadBitmap(Context context, int resourceId) {
		            Bitmap bitmap = null;
			
			            if (context != null) {
			                InputStream is = context.getResources().openRawResource(resourceId);
			       
			                            try {
			                                bitmap = BitmapFactory.decodeStream(is, null, sBitmapOptions);
		                            } finally {
		                                try {
		                                    is.close();
		                                } catch (IOException e) {
		                                    // Ignore.
		                                }
		                            }
		                        }
			
			            return bitmap;
		     }

            /**
             * Called once per frame before drawing. Converts the byte and millisecond totals into
             * speeds and eases each needle toward a target angle: it moves 2 degrees per frame
             * while more than 5 degrees away, then in smaller steps, and is clamped so it stops
             * exactly on the target.
             */
            public void updatePhysics() {
            	counterBar++;
                counterBar++;
                float ff = 0; 
                float ff2 = 0;
                for(int i =0;i<12;i++) if(MaxReads[i]!=0) { ff++; 
                	ff2 += (float)MaxReads[i];
                }
                
                fps=0;
    			// Bytes per millisecond; after the division by 1000 below, the value reads as MB/s
    			// in decimal units. Until some time has been counted, the speed stays 0.
    			if(WriteTime!=0) fps =  (float)WriteBytes/(float)WriteTime;
    			fpsWrite = fps;
    			
    			// needle angle for the write gauge
    			int nr =  (int)(19.958333333333332*(fps/1000)) -29;
    			// Example: 5,000 bytes/ms is 5 MB/s, which gives (int)(99.79) - 29 = 70 degrees. A
    			// speed of 0 gives -29, and anything above 12 MB/s pins the needle at 210.
    			if(fps/1000>12) nr = 210;
    			if(CurrentFPSWrite!=nr) {
    				 if(CurrentFPSWrite>nr) {
    					 // A falling write needle moves 2 degrees when far from the target and 0.2
    					 // when near; a rising one moves 0.5 when near.
    					 if(CurrentFPSWrite-5>nr) CurrentFPSWrite-=2;
    					 else
    					 CurrentFPSWrite-=0.2;
    					 if(CurrentFPSWrite< nr) CurrentFPSWrite = nr;
    					 
    				 } else {    
    					 if(CurrentFPSWrite+5<nr) CurrentFPSWrite+=2;
    					 else
    					 CurrentFPSWrite+=0.5;
    					 if(CurrentFPSWrite> nr) CurrentFPSWrite = nr;
    					
    				 }
    			
    			}
                
                fps=0;
    			if(ReadTime!=0) fps =  (float)ReadBytes/(float)ReadTime;
    			fpsRead = fps;
    			// needle angle for the read gauge
    			nr =  (int)(12*((fpsRead)/1000)) -30;
    			// The read gauge uses a different scale: 10 MB/s gives 12*10 - 30 = 90 degrees,
    			// and anything above 20 MB/s pins the needle at 210.
    			if(fpsRead/1000>20) nr = 210;
    			if(CurrentFPSRead!=nr) {
	           			
    				 if(CurrentFPSRead>nr) {
    					 // The near-target steps are the reverse of the write needle's: 0.5 going
    					 // down and 0.2 going up.
    					 if(CurrentFPSRead-5>nr) CurrentFPSRead-=2;
    					 else
    					 CurrentFPSRead-=0.5;
    					 if(CurrentFPSRead< nr) CurrentFPSRead = nr;
    					 
    				 } else {
    					 if(CurrentFPSRead+5<nr) CurrentFPSRead+=2;
    					 else
    					 CurrentFPSRead+=0.2;
    					 if(CurrentFPSRead> nr) CurrentFPSRead = nr;
    				 }
	    			
    			}
            }
			/**
			 * Draws the frame into the offscreen bitmap and copies it to the surface, so a saved
			 * image matches what is shown. Nothing is drawn until surfaceChanged has created the
			 * bitmap.
			 */
			@Override
			public void onDraw(Canvas canvas) {
				if(OffscreenBitmap!=null && OffscreenCanvas!= null) { 
					DrawBitmap(OffscreenCanvas);
					canvas.drawBitmap(OffscreenBitmap,0,0,p);
					// hold the drawing thread while the image is being saved
					if(StopWrite == 1) {
						// Pause point for saving: reports 2 to the Save button and spins here,
						// with the surface canvas still locked, until the button sets StopWrite
						// back to 0. This way the bitmap is not redrawn while it is being
						// compressed.
						StopWrite = 2;
						while(StopWrite!=0) {
						}
					}
				}
			}
            /**
             * Paints one full frame: the background, the two-part progress bar on the right edge,
             * the status text for the current phase, then the write and read gauges with their
             * numeric speeds, and finally the card icon.
             */
            public void DrawBitmap (Canvas canvas) { 
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(Background, 0, 0, null);
                
                // progress bars on the right: writing in the upper half, reading in the lower half
                float nr = WriteBytes/FILEBUFLENGTH;
                // Whole units only: the byte totals are divided as longs before conversion, so
                // 5,000,000 bytes counts as 1. The sum reaches 30 after a full write phase and 60
                // after the matching read.
                nr += (float)(ReadBytes/FILEBUFLENGTH);
                long wh = canvas.getWidth();
                long w = canvas.getHeight()/2;
                // Length of the write bar. With an 800-pixel-high canvas, w is 400, and 15 units
                // give w2 = 400*15/30 = 200.
                long w2 = (long)(w*nr/MAXREADS);
                canvas.drawRect(wh-(int)(28/razmerjeDraw), 0, wh-(int)(18/razmerjeDraw), w-1, p2);
                int sy = 0;
                if(nr<MAXREADS) {
                	// While the bar is filling, its source window shifts by counterBar mod 11 rows
                	// each frame so the texture appears to move; once full, it is drawn still at
                	// the full half height.
                	sy = (int)counterBar % 11;
                } else {
                	w2 = w;
                }
                Rect src = new Rect(0, sy, bar_write.getWidth(), (int)(sy+w2));
                Rect dst = new Rect((int)wh-(int)(28/razmerjeDraw), 0, (int)wh-(int)(28/razmerjeDraw)+bar_write.getWidth(), (int)w2);
                canvas.drawBitmap(bar_write, src, dst, p);
                if(nr<MAXREADS) {
                	// Small marker at the bar's leading edge, drawn only while the write half is
                	// still filling.
                	canvas.drawRect(wh-(int)(28/razmerjeDraw), w2-(int)(5/razmerjeDraw), wh-(int)(18/razmerjeDraw), w2, p3);
                	// A divisor of exactly 3 means the 240x320 layout, which uses the smaller
                	// paint and moves the text 10 pixels down.
                	if(razmerjeDraw == 3.0) {
                		canvas.drawText("Writing...", (int)(70/razmerjeDraw), (int)(700/razmerjeDraw)+10, p30);
                	} else {
                		canvas.drawText("Writing...", (int)(70/razmerjeDraw), (int)(700/razmerjeDraw), p);
                	}
                }
                canvas.drawRect(wh-(int)(28/razmerjeDraw), 1+w, wh-(int)(18/razmerjeDraw), 2*w, p2);
                // Shown only at exactly 30 units, which is the gap between a full write phase and
                // the first finished read step.
                if(nr==MAXREADS) {
                	if(razmerjeDraw == 3.0) {
                		canvas.drawText("Waiting...", (int)(70/razmerjeDraw), (int)(700/razmerjeDraw)+10, p30);
                	} else {
                		canvas.drawText("Waiting...", (int)(70/razmerjeDraw), (int)(700/razmerjeDraw), p);
                	}
                }
                if(nr>MAXREADS) {
                	w = canvas.getHeight()/2;
                	// The read bar uses the same ratio over the combined units and spans from w to
                	// w2. For example, 45 units on a 400-pixel half give w2 = 600, a bar from 400
                	// to 600.
                	w2 = (long)(w*nr/MAXREADS);
                	sy = 1;
                	if(nr<MAXREADS*2) {
                		sy = (int)counterBar % 11;
                	} else {
                		w2 = w*2;
                	}
                	// The source height w2-w equals the bar's drawn length; the destination width
                	// reuses the write bar image's width.
                	Rect src1 = new Rect(0, sy, bar_write.getWidth(), (int)(sy+w2-w));
                	Rect dst1 = new Rect((int)wh-(int)(28/razmerjeDraw), (int)w, (int)wh-(int)(28/razmerjeDraw)+bar_write.getWidth(), (int)w2);
                	canvas.drawBitmap(bar_read, src1, dst1, p);
                	if(nr<MAXREADS*2) {
                		canvas.drawRect(wh-(int)(28/razmerjeDraw), w2-(int)(5/razmerjeDraw), wh-(int)(18/razmerjeDraw), w2, p4);
                		if(razmerjeDraw == 3.0) {
                			canvas.drawText("Reading...", (int)(70/razmerjeDraw), (int)(700/razmerjeDraw)+10, p30);
                		} else {
                			canvas.drawText("Reading...", (int)(70/razmerjeDraw), (int)(700/razmerjeDraw), p);
                		}
                	}
                }
                // Error states set by the handler, drawn further right than the phase text.
                if(CheckType == 97) {
                	canvas.drawText("Error Reading...", (int)(280/razmerjeDraw), (int)(700/razmerjeDraw), p);
                }
                if(CheckType == 98) {
                	canvas.drawText("Error Writing...", (int)(280/razmerjeDraw), (int)(700/razmerjeDraw), p);
                }
                if(CheckType == 99) {
                	// The finished state shows the device and the card name, reading the card's
                	// sysfs files again on every frame; a null result leaves the name blank.
                	SDCardInfo sd = GetSDCardInfo();
                	String Model = Build.MANUFACTURER + " " + Build.MODEL + " - " + (sd != null ? sd.sd_name : "");
                	if(razmerjeDraw == 3.0) {
                		canvas.drawText(Model, (int)(70/razmerjeDraw), (int)(700/razmerjeDraw)+10, p1a30);
                	} else {
                		canvas.drawText(Model, (int)(70/razmerjeDraw), (int)(700/razmerjeDraw), p1a);
                	}
                }
                
                // write gauge
                int x = (int)(100/razmerjeDraw);
                int y = (int)(50/razmerjeDraw);
                Matrix aMatrix = new Matrix();
                // Rotates the needle about its own center by the current angle; createBitmap
                // returns a larger bitmap whose bounds fit the rotated image.
                aMatrix.setRotate(CurrentFPSWrite, Needle.getWidth()/2, Needle.getHeight()/2);
                Bitmap flippedBmp = Bitmap.createBitmap(Needle, 0, 0, Needle.getWidth(), Needle.getHeight(), aMatrix, true);
                // The dial and the rotated needle are both centered on the unrotated needle's box
                // at (x, y). At divisor 1, the 343-pixel dial is drawn (343-268)/2 = 37 pixels up
                // and to the left; a needle turned 45 degrees grows to about 379 pixels and is
                // shifted 55 pixels.
                canvas.drawBitmap(CounterWrite, x-(CounterWrite.getWidth()-Needle.getWidth())/2, y-(CounterWrite.getHeight()-Needle.getHeight())/2, p);
                canvas.drawBitmap(flippedBmp, x-(flippedBmp.getWidth()-Needle.getWidth())/2, y-(flippedBmp.getHeight()-Needle.getHeight())/2, p);
                
                // speed digits are cut out of the Stevilke strip (ten digits side by side)
                float fpsT = fpsWrite / 1000;
                // The digit string is the whole MB/s followed by one decimal digit; for example,
                // 12.37 gives 123. The last digit is drawn right of the dot image and the loop
                // below draws the rest leftwards. Zero becomes 00, so it shows 0.0.
                String s = ""+(int)fpsT;
                s+=(int)((fpsT - (int)fpsT)*10);
                if(fpsT==0) s="00";
                // The strip holds ten equal digit cells, and digit d uses the columns from d/10 to
                // (d+1)/10 of its width; for example, 3 on a 400-pixel strip covers 120 to 160.
                int sx = (int)(Stevilke.getWidth()/10.0*(s.charAt(s.length()-1)-'0'));
                int sxe = (int)(Stevilke.getWidth()/10.0*(s.charAt(s.length()-1)-'0'+1));
                int dy = (int)(280/razmerjeDraw);
                int dx = (int)(220/razmerjeDraw);
                Rect src1 = new Rect(sx, 0, sxe, Stevilke.getHeight());
                Rect dst1 = new Rect(dx, dy, (int)(dx+Stevilke.getWidth()/10/razmerjeDraw), (int)(dy+Stevilke.getHeight()/razmerjeDraw));
                canvas.drawBitmap(Stevilke, src1, dst1, p);
                
                dy = (int)(280/razmerjeDraw);
                // Unit label placed just right of the fractional digit.
                dx = (int)(240/razmerjeDraw)+Stevilke.getWidth()/10;
                Rect src2 = new Rect(0, 0, MPS.getWidth(), MPS.getHeight());
                Rect dst2 = new Rect(dx, dy, MPS.getWidth()+dx, MPS.getHeight()+dy);
                canvas.drawBitmap(MPS, src2, dst2, p);
                
                dy = (int)(280/razmerjeDraw);
                // Decimal point placed just left of the fractional digit.
                dx = (int)(220/razmerjeDraw)-Pika.getWidth();
                Rect src3 = new Rect(0, 0, Pika.getWidth(), Pika.getHeight());
                Rect dst3 = new Rect(dx, dy, Pika.getWidth()+dx, Pika.getHeight()+dy);
                canvas.drawBitmap(Pika, src3, dst3, p);
                
                // Draws the remaining digits from the units digit outward, one cell further left
                // per step; these cell offsets use integer division, unlike the fractional
                // digit's.
                for(int i2=1;i2<s.length();i2++) {
                	int sx1 = Stevilke.getWidth()/10*(s.charAt(s.length()-i2-1)-'0');
                	int sxe1 = Stevilke.getWidth()/10*(s.charAt(s.length()-i2-1)-'0'+1);
                	int dy1 = (int)(280/razmerjeDraw);
                	int dx1 = (int)(220/razmerjeDraw-Pika.getWidth()-Stevilke.getWidth()/10/razmerjeDraw*i2);
                	Rect src4 = new Rect(sx1, 0, sxe1, Stevilke.getHeight());
                	Rect dst4 = new Rect(dx1, dy1, (int)(dx1+Stevilke.getWidth()/10/razmerjeDraw), (int)(dy1+Stevilke.getHeight()/razmerjeDraw));
                	canvas.drawBitmap(Stevilke, src4, dst4, p);
                }
                
                dy = (int)(280/razmerjeDraw);
                dx = (int)(10/razmerjeDraw);
                Rect src4 = new Rect(0, 0, WriteSpeed.getWidth(), WriteSpeed.getHeight());
                Rect dst4 = new Rect(dx, dy, WriteSpeed.getWidth()+dx, WriteSpeed.getHeight()+dy);
                canvas.drawBitmap(WriteSpeed, src4, dst4, p);
                
                // read gauge
                x = (int)(100/razmerjeDraw);
                // The read gauge sits 340 scaled pixels below the write gauge with the same
                // layout, and its digits 230 scaled pixels below its top.
                y = (int)(390/razmerjeDraw);
                Matrix aMatrix1 = new Matrix();
                aMatrix1.setRotate(CurrentFPSRead, Needle.getWidth()/2, Needle.getHeight()/2);
                // Rotated without bitmap filtering, unlike the write needle.
                flippedBmp = Bitmap.createBitmap(Needle, 0, 0, Needle.getWidth(), Needle.getHeight(), aMatrix1, false);
                // Positioned with CounterWrite's size; both dials were scaled to CounterSize, so
                // the offsets are the same.
                canvas.drawBitmap(CounterRead, x-(CounterWrite.getWidth()-Needle.getWidth())/2, y-(CounterWrite.getHeight()-Needle.getHeight())/2, p);
                canvas.drawBitmap(flippedBmp, x-(flippedBmp.getWidth()-Needle.getWidth())/2, y-(flippedBmp.getHeight()-Needle.getHeight())/2, p);
                
                fpsT = fpsRead / 1000;
                s = ""+(int)fpsT;
                s+=(int)((fpsT - (int)fpsT)*10);
                if(fpsT==0) s="00";
                sx = (int)(Stevilke.getWidth()/10.0*(s.charAt(s.length()-1)-'0'));
                sxe = (int)(Stevilke.getWidth()/10.0*(s.charAt(s.length()-1)-'0'+1));
                dy = y+(int)(230/razmerjeDraw);
                dx = (int)(220/razmerjeDraw);
                Rect src5 = new Rect(sx, 0, sxe, Stevilke.getHeight());
                Rect dst5 = new Rect(dx, dy, (int)(dx+Stevilke.getWidth()/10/razmerjeDraw), (int)(dy+Stevilke.getHeight()/razmerjeDraw));
                canvas.drawBitmap(Stevilke, src5, dst5, p);
                
                dy = y+(int)(230/razmerjeDraw);
                dx = (int)(240/razmerjeDraw)+Stevilke.getWidth()/10;
                Rect src6 = new Rect(0, 0, MPS.getWidth(), MPS.getHeight());
                Rect dst6 = new Rect(dx, dy, MPS.getWidth()+dx, MPS.getHeight()+dy);
                canvas.drawBitmap(MPS, src6, dst6, p);
                
                dy = y+(int)(230/razmerjeDraw);
                dx = (int)(220/razmerjeDraw)-Pika.getWidth();
                Rect src7 = new Rect(0, 0, Pika.getWidth(), Pika.getHeight());
                Rect dst7 = new Rect(dx, dy, Pika.getWidth()+dx, Pika.getHeight()+dy);
                canvas.drawBitmap(Pika, src7, dst7, p);
                
                for(int i2=1;i2<s.length();i2++) {
                	int sx1 = Stevilke.getWidth()/10*(s.charAt(s.length()-i2-1)-'0');
                	int sxe1 = Stevilke.getWidth()/10*(s.charAt(s.length()-i2-1)-'0'+1);
                	int dy1 = y+(int)(230/razmerjeDraw);
                	int dx1 = (int)(220/razmerjeDraw-Pika.getWidth()-Stevilke.getWidth()/10/razmerjeDraw*i2);
                	Rect src8 = new Rect(sx1, 0, sxe1, Stevilke.getHeight());
                	Rect dst8 = new Rect(dx1, dy1, (int)(dx1+Stevilke.getWidth()/10/razmerjeDraw), (int)(dy1+Stevilke.getHeight()/razmerjeDraw));
                	canvas.drawBitmap(Stevilke, src8, dst8, p);
                }
                
                dy = y+(int)(230/razmerjeDraw);
                dx = (int)(10/razmerjeDraw);
                Rect src8 = new Rect(0, 0, ReadSpeed.getWidth(), ReadSpeed.getHeight());
                Rect dst8 = new Rect(dx, dy, ReadSpeed.getWidth()+dx, ReadSpeed.getHeight()+dy);
                canvas.drawBitmap(ReadSpeed, src8, dst8, p);
                
                // The icon sits beside the status text and is shifted down like the text on the
                // 240x320 layout.
                if(razmerjeDraw == 3.0) {
                	canvas.drawBitmap(IconSD, (int)(10/razmerjeDraw), (int)(665/razmerjeDraw)+10, p);
                } else {
                	canvas.drawBitmap(IconSD, (int)(10/razmerjeDraw), (int)(665/razmerjeDraw), p);
                }
            }
                          
			/**
			 * Replaces the offscreen bitmap and canvas at the new surface size each time the
			 * surface changes; onDraw draws nothing before the first call.
			 */
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		    	

		    	OffscreenBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		    	OffscreenCanvas = new Canvas(OffscreenBitmap);
			}



			/**
			 * Starts the render loop once the surface exists.
			 */
			@Override
			public void surfaceCreated(SurfaceHolder arg0) {
		        _thread.setRunning(true); 
                _thread.start(); 			
           }

			/**
			 * Marks the test finished first, so a handler message that arrives later starts no
			 * further worker. It then stops the render loop and waits for it, retrying the join if
			 * interrupted.
			 */
			@Override
			public void surfaceDestroyed(SurfaceHolder arg0) {
			          boolean retry = true; 
			           CheckType = 99;
			           _thread.setRunning(false); 
			          while (retry) { 
			            try { 
			                _thread.join(); 
			                retry = false; 
			                } catch (InterruptedException e) { 
			               // we will try it again and again... 
			               } 
				}
			}
			
			/**
			 * Writes the bitmap as a PNG named from the manufacturer, model and local time,
			 * lowercased, into an SDTools folder under the detected card, creating the folder if
			 * needed. Returns the message for the dialog; the exact text Image saved. is what the
			 * caller treats as success.
			 */
			public String SaveImage(Bitmap cs) {
				String tmz = Time.getCurrentTimezone();
				Time timeNow = new Time();
				timeNow.setToNow();
				timeNow.switchTimezone(tmz);
				// The time part uses hyphens rather than colons, so it can go into a file name.
				String formattedDate = timeNow.format("%Y-%m-%d %H-%M-%S");
				String SaveImageFileName = Build.MANUFACTURER + " " + Build.MODEL + " " + formattedDate;
				// This local message hides the ToastText field; the caller stores the returned
				// value in that field.
				String ToastText = "Image saved.";
				boolean mFolderAvailable = false;
				String state = Environment.getExternalStorageState();
				
				boolean mExternalStorageAvailable = false;
				boolean mExternalStorageWriteable = false;
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					mExternalStorageAvailable = mExternalStorageWriteable = true;
				} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					mExternalStorageAvailable = true;
					mExternalStorageWriteable = false;
				} else {
					mExternalStorageAvailable = mExternalStorageWriteable = false;
				}
				
				if(mExternalStorageAvailable == true && mExternalStorageWriteable == true) {
					File SDCardRoot = SDCardRoot();
					if(SDCardRoot != null) {
						String sdcard = SDCardRoot.getAbsolutePath();
						File sddir = new File("/" + sdcard + "/SDTools");
						if(!sddir.isDirectory()) {
							// If mkdirs fails, the folder error is returned and no file is
							// written.
							if(!sddir.mkdirs()) {
								ToastText = "Image not saved. Can't make folder on SD card.";
							} else {
								mFolderAvailable = true;
							}
						} else {
							mFolderAvailable = true;
						}
						if(mFolderAvailable) {
							SaveImageFileName = "/" + sdcard + "/SDTools/" + SaveImageFileName.toLowerCase() + ".png";
							try {
								OutputStream os = new FileOutputStream(SaveImageFileName);
								cs.compress(Bitmap.CompressFormat.PNG, 100, os);
								os.close();
							} catch (IOException e) {
								ToastText = "Image not saved.";
							}
						}
					} else {
						ToastText = "Image not saved. No SD card.";
					}
				} else {
					ToastText = "Image not saved. No external storage available.";
				}
				return ToastText;
			}
			
			/**
			 * Builds and shows the results dialog: both speeds to one decimal, a card label field,
			 * and Save, Send and Close buttons. The handler calls it on the main thread once the
			 * read pass ends.
			 */
			public void PokaziRezultate() {
				
				 dialog = new Dialog(getContext());
				 dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				 DisplayMetrics dm = new DisplayMetrics();
				 getWindowManager().getDefaultDisplay().getMetrics(dm);
				 // The three 240-pixel-wide resolutions share a compact layout; all others use the
				 // standard one.
				 if(dm.widthPixels == 240 && dm.heightPixels == 320) {
					 dialog.setContentView(R.layout.result2432);
				 } else	  if(dm.widthPixels == 240 && dm.heightPixels == 400) {
					 dialog.setContentView(R.layout.result2432);
				 } else	  if(dm.widthPixels == 240 && dm.heightPixels == 432) {
					 dialog.setContentView(R.layout.result2432);
				 } else
					dialog.setContentView(R.layout.result);
				 dialog.setCancelable(true); 
				 ImageView img = (ImageView) dialog.findViewById(R.id.ImageView01);
				 img.setImageResource(R.drawable.icon);
			        
				 TextView text = (TextView) dialog.findViewById(R.id.Naslov);
				 String s = "<font color=\"#00adf8\">"+"Results"+"</font>";
				 text.setText(Html.fromHtml(s));
				 
				 text = (TextView) dialog.findViewById(R.id.Model);
		 		 String Model = Build.MANUFACTURER + " " + Build.MODEL ;
		 		 	s = "<font color=\"#00adf8\">"+Model+"</font>";
	
		        	    text.setText(Html.fromHtml(s));


	        	    text = (TextView) dialog.findViewById(R.id.wspeed);
		        	    
		        	    // Formats the speed as a whole number plus one decimal in MB/s: 12.37
		        	    // gives 12.3 MB/s, and 0 gives 0.0 MB/s.
		        	    float fpsT = fpsWrite / 1000;
		             String s2 = (int)fpsT +".";
		             			s2+=(int)((fpsT - (int)fpsT)*10);
		             			if(fpsT==0) s2="0.0";
				        s2+= " MB/s";
				        s = "<font color=\"#00adf8\">"+s2+"</font>";
		        	    text.setText(Html.fromHtml(s));
		        	    	        	    	
	
		        	    text = (TextView) dialog.findViewById(R.id.rspeed);
		        	    
		        	    	fpsT = fpsRead / 1000;
				        s2 = (int)fpsT +".";
				        			s2+=(int)((fpsT - (int)fpsT)*10);
				        			if(fpsT==0) s2="0.0";
				        s2+= " MB/s";
				        s = "<font color=\"#00adf8\">"+s2+"</font>";
		        	    text.setText(Html.fromHtml(s));
		        		
		        	    text = (TextView) dialog.findViewById(R.id.explainSave);
		        	    String ss = "You can save your result image to sdcard (SDTools folder). ";
		        	    text.setText(Html.fromHtml(ss));
		        		
		        	    EditText etm = (EditText) dialog.findViewById(R.id.CardMan);
		        	    SDCardInfo sd = GetSDCardInfo();
		        	    Model = Build.MANUFACTURER + " " + Build.MODEL ;
		        	    
		        	    SharedPreferences mySharedPreferences = getSharedPreferences(MY_PREFS, Activity.MODE_PRIVATE); 
		        	    int cf = mySharedPreferences.getInt("CustomPath", 0); 
		        		    
		        	    new File(SDCardRootString());
		        	    // With the default path, the label is filled in: one specific model gets
		        	    // External, and all others get the card's sysfs name. With a custom path,
		        	    // it starts empty.
		        	    if(cf == 0) {
		        	    		if(Model.contentEquals("samsung GT-I9000") ) {
		        		    		etm.setText("External");
		        	    		} else 
		        	    		etm.setText(sd.sd_name);
		        	    	} else {
		        	    		etm.setText("");
		        	    	}
		        	    
		        	    text = (TextView) dialog.findViewById(R.id.explainInternet);
		        	    s = "Please submit result to our internet database. There will be results on internet, when we collect enough data. <br/>(http://reports.example/sdtools)";
		        	    text.setText(Html.fromHtml(s));
		    	        // Close only dismisses the dialog; the screen stays on the finished
		    	        // gauges.
		    	        Button buttonClose = (Button) dialog.findViewById(R.id.ButtonClose);
		    			buttonClose.setOnClickListener(new View.OnClickListener() {
		    				@Override
		    				public void onClick(View v) {
		    					dialog.dismiss();
		    				}
		    			});
		    			Button buttonSave = (Button) dialog.findViewById(R.id.ButtonSave);
		    			// Saves the current frame. It sets StopWrite to 1 and spins on the main
		    			// thread until the render thread parks at 2 inside onDraw, saves the
		    			// offscreen bitmap, then sets 0 to let drawing resume.
		    			buttonSave.setOnClickListener(new View.OnClickListener() {
		    				@Override
		    				public void onClick(View v) {
		    				    // wait until the drawing thread has paused
		    				    StopWrite = 1;	
		    				    while(StopWrite!= 2) {
		    				    	
		    				    }
		    				    ToastText = MyPanel.SaveImage(OffscreenBitmap);
		    					StopWrite = 0;
		    					SaveImageToSD = false;
	
		    					    
		    					// On success Save is disabled, so the same result is saved only
		    					// once; on failure the error text is shown and Save stays enabled
		    					// for another try.
		    					if(ToastText.equals("Image saved.")) {
			        	        	TextView text = (TextView) dialog.findViewById(R.id.explainThanks);
			        	        	text.setVisibility(View.VISIBLE);
			        	        	String s = "<font color=\"#00adf8\">"+ToastText+"</font>";
			        	        	text.setText(Html.fromHtml(s));
			        	        	
			        	        	Button buttonSave = (Button) dialog.findViewById(R.id.ButtonSave);
			        	        	buttonSave.setEnabled(false);
		    						
		    					} else {
			        	        	TextView text = (TextView) dialog.findViewById(R.id.explainThanks);
			        	        	text.setVisibility(View.VISIBLE);
			        	        	
			        	        	String s = "<font color=\"#00adf8\">"+ToastText+"</font>";
			        	        	text.setText(Html.fromHtml(s));
		    						
		    					}
		    				}
		    			});
		    			// Sends the label, class and both speeds, and shows the outcome in the
		    			// dialog.
		    			Button buttonSend = (Button) dialog.findViewById(R.id.ButtonSend);
		    			buttonSend.setOnClickListener(new View.OnClickListener() {
		    				@Override
		    				public void onClick(View v) {
		    					EditText etm = (EditText) dialog.findViewById(R.id.CardMan);
		    					String sm = etm.getText().toString();
		    					
		    			        // The speeds are sent as digit strings without the dot: 12.37 MB/s
		    			        // is sent as 123, and zero as 00.
		    			        float fpsT = fpsWrite / 1000;
		    		             String s2 = ""+(int)fpsT;
		    		             			s2+=(int)((fpsT - (int)fpsT)*10);
		    		             			if(fpsT==0) s2="00";
		    		             			String w = s2;
		    		             			

		    		        	    	fpsT = fpsRead / 1000;
		    					         s2 = ""+(int)fpsT;
		    					        			s2+=(int)((fpsT - (int)fpsT)*10);
		    					        			if(fpsT==0) s2="00";	
		    					        			String r = s2;
		    					        			
		    					        RadioButton myOption2 = (RadioButton)dialog.findViewById(R.id.radio_2);
		    					      
		    					     RadioButton myOption4 = (RadioButton)dialog.findViewById(R.id.radio_4);
		    				      
		    					      RadioButton myOption6 = (RadioButton)dialog.findViewById(R.id.radio_6);
		    	
		    					      		RadioButton myOption10 = (RadioButton)dialog.findViewById(R.id.radio_10);
		    					        			// Card class comes from the first checked radio
		    					        			// button in the order 2, 4, 6, 10, or ? when none is
		    					        			// checked.
		    					        			String Cl = "?";
		    					        			if(myOption2.isChecked()) {
		    					        				Cl = "2";
		    					        			} else if (myOption4.isChecked()) {
		    					        				Cl = "4";
		    					        			} else if (myOption6.isChecked()) {
		    					        				Cl = "6";
		    	        			} else if (myOption10.isChecked()) {
		    					        				Cl = "10";
		    					        			}
		    					               	    // On success the Send button is disabled and
		    					               	    // dataSend set, so a result is submitted once; on
		    					               	    // failure the button stays enabled.
		    					               	    if(SendDataToInternet(sm,Cl,w,r) == 1) {
		    						        	        
		    					                	    	TextView text = (TextView) dialog.findViewById(R.id.explainInternet);
			        	        	text.setVisibility(View.GONE);
		    					        	        	text = (TextView) dialog.findViewById(R.id.explainThanks);
		    					        	        	text.setVisibility(View.VISIBLE);
		    					        	        	String s = "<font color=\"#00adf8\">Thank you for submiting data.</font>";
		    					        	        	text.setText(Html.fromHtml(s));
		    					        	    		Button buttonSend = (Button) dialog.findViewById(R.id.ButtonSend);
		    					        	    		buttonSend.setEnabled(false);
		    					        	    		dataSend = true;
		    					               	    } else {
		    					               	    	TextView text = (TextView) dialog.findViewById(R.id.explainThanks);
		    					        	        	text.setVisibility(View.VISIBLE);
		    					        	        	String s = "<font color=\"#00adf8\">Can not send data.</font>";
		    					        	        	text.setText(Html.fromHtml(s));
		    					               	    }
		    				}
		    			});
				 dialog.show();  
				 
			}
    }
    
    
    /**
     * The results dialog is held in a field so that the button listeners can reach its views.
     */
    Dialog dialog,dialogNiPodatkov;

    /**
     * Render loop: each pass locks the surface canvas, updates the needles and draws under the
     * holder's lock, then posts the canvas in finally so the surface is unlocked even if drawing
     * throws.
     */
    class TutorialThread extends Thread { 
         private SurfaceHolder _surfaceHolder; 
         private Panel _panel; 
         private boolean _run = false; 
         
         public TutorialThread(SurfaceHolder surfaceHolder, Panel panel) { 
              _surfaceHolder = surfaceHolder; 
              _panel = panel; 
         } 
         
         /**
          * Clearing the flag ends the loop after the current frame; surfaceDestroyed then joins
          * the thread.
          */
         public void setRunning(boolean run) { //Allow us to stop the thread 
              _run = run; 
         } 

         public SurfaceHolder getSurfaceHolder() { 
              return _surfaceHolder; 
         } 

         @Override 
         public void run() { 
              Canvas c; 
               
              while (_run) {     //When setRunning(false) occurs, _run is  
                  c = null;     //set to false and loop ends, stopping thread 

                  try { 
                       // A null dirty rectangle asks for the whole surface, since every frame is
                       // fully redrawn.
                       c = _surfaceHolder.lockCanvas(null); 
                       synchronized (_surfaceHolder) {                                // Update the game state 
                    	   _panel.updatePhysics();// Draw the frame 
                    	   _panel.onDraw(c); 
                       } 
                  } finally {         // Do this in a finally so that if an exception is thrown 
                                       // during the above, we don't leave the Surface in an 
                                       // inconsistent state 
                       if (c != null) { 
                            _surfaceHolder.unlockCanvasAndPost(c); 
                       } 
                  } 
             } 
         } 
    }

}
