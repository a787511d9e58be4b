/*
 * Shows details about the device's external storage and the SD card behind it, lets the user start
 * a speed test, and lets them choose a custom path. The private preferences file holds two shared
 * keys. CustomPath is 0 or 1 and CustomPathString holds the chosen path. onCreate resets
 * CustomPath to 0, the path dialogs set it to 1 with a path, and SDCardRoot, SDCardCheckExtra,
 * ShowSDCard and the Start button read it. GetSDCardInfo reads card register values from sysfs
 * into an SDCardInfo, which ShowSDCard displays and LoadStringFromWebOperations sends with test
 * results to a remote report page. The folder chooser works through the fields root, curFolder,
 * fileList, buttonUp, currentPath and dialog_ListView, which onCreateDialog must fill before
 * ListDir runs.
 */
package ales.veluscek.sdtools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IzberiMenu extends Activity
{
	/**
	 * Name of the private preferences file that holds CustomPath and CustomPathString; every read
	 * and write in this activity opens it with MODE_PRIVATE.
	 */
	public static String MY_PREFS = "sdtoolsoptions";
	
	/**
	 * Builds one GET request from the device model, the OS release, the five caller-supplied
	 * values and the card record, then returns the response body. It returns null when any step
	 * fails. The card fields come from GetSDCardInfo, so each attribute that could not be read is
	 * sent as an empty string. The request runs on the calling thread.
	 */
	public String LoadStringFromWebOperations(String SD,  String SD2,  String sdClass, String SPW, String SPR )
	{
		SDCardInfo sd =  GetSDCardInfo();
		String Model = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
		String Version = android.os.Build.VERSION.RELEASE + "";
		String sdOEM = sd.sd_oemid;
		// A six-character oemid has the hex pairs at indexes 2–3 and 4–5 turned into two
		// characters, followed by the raw id in parentheses. For example, "0x4142" gives 0x41 and
		// 0x42, which makes "AB(0x4142)".
		if (sd.sd_oemid.length() == 6)
		{
			try {
			int c1 = Integer.parseInt(sd.sd_oemid.substring(2, 4), 16 );
			int c2 = Integer.parseInt(sd.sd_oemid.substring(4, 6), 16 );
			String s = "" + (char)c1 + "" + (char)c2;
			sdOEM = s + "(" + sd.sd_oemid + ")";
			}
			catch (NumberFormatException nfe)
			{
				sdOEM = sd.sd_oemid;
			}
		}
		else
			sdOEM = sd.sd_oemid;

		String response = null;
		try {
			// Each value is URL-encoded as UTF-8, so spaces or ampersands in a model name or a
			// register string cannot split the query into wrong parameters.
			String	page = "http://sdtools.example/sdreport.asp?an="+URLEncoder.encode(Model, "UTF-8")+"&ve="+URLEncoder.encode(Version, "UTF-8")+"&sd="+URLEncoder.encode(SD, "UTF-8")+"&sdm="+URLEncoder.encode(SD2, "UTF-8")+"&sdc="+URLEncoder.encode(sdClass, "UTF-8")+"&spw="+URLEncoder.encode(SPW, "UTF-8")+"&spr="+URLEncoder.encode(SPR, "UTF-8")+
							"&na="+URLEncoder.encode(sd.sd_name, "UTF-8")+"&oemid="+URLEncoder.encode(sdOEM, "UTF-8")+"&mid="+URLEncoder.encode(sd.sd_manfid, "UTF-8")+"&da="+URLEncoder.encode(sd.sd_date, "UTF-8")+
							"&se="+URLEncoder.encode(sd.sd_serial, "UTF-8")+"&csd="+URLEncoder.encode(sd.sd_csd, "UTF-8")+"&cid="+URLEncoder.encode(sd.sd_cid, "UTF-8")+"&scr="+URLEncoder.encode(sd.sd_scr, "UTF-8");
			
			URL url = new URL(page);
			// The cast relies on the URL's content handler returning a stream. Any other type
			// throws, the catch below swallows it, and the method returns null.
			InputStream in = (InputStream) url.getContent();
			response = convertStreamToString(in);
		}
		catch (Exception e) {}

		// null means the request failed at some step, and an empty string means the server
		// answered with no lines; callers must handle both cases.
		return response;
	}
	
	 /**
	  * Reads the stream as UTF-8 lines and adds "\n" after each one, including the last. So
	  * "a\r\nb" becomes "a\nb\n". A null stream gives "". The stream is closed in finally even
	  * when a read fails, and the IOException still reaches the caller.
	  */
	 public String convertStreamToString(InputStream is) throws IOException {
	        if (is != null) {
	        	StringBuilder sb = new StringBuilder();
	            String line;

	            try {
	            	BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	                while ((line = reader.readLine()) != null) {
	                    sb.append(line).append("\n");
	                }
	            } finally {
	                is.close();
	            }
	            return sb.toString();
	        } else {
	            return "";
	        }
	    }

	
	/**
	 * Returns null when storage is not mounted read-write. Otherwise it returns a record whose
	 * fields stay empty unless an mmcblk device reports type "sd". A record full of empty strings
	 * is still non-null, so ShowSDCard treats it as a present card.
	 */
	public SDCardInfo GetSDCardInfo()
	{
		SharedPreferences mySharedPreferences = getSharedPreferences(MY_PREFS, Activity.MODE_PRIVATE);
		
		SDCardInfo sdinfo = null;
        
        String state = Environment.getExternalStorageState();
        
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        
        if (Environment.MEDIA_MOUNTED.equals(state)) 
        {
        	// We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } 
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
        {
        	// We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } 
        else 
        {
        	// Something else is wrong. It may be one of many other states, but all we need
        	//  to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        
        // A read-only mount counts as no card here, because both flags must be true.
        if (mExternalStorageAvailable && mExternalStorageWriteable) 
        {
        	 File SDCardRoot = SDCardRoot();
        	 if (SDCardRoot == null)
        		 		return sdinfo;
        	 
        	 
        	 String sdcard = "";
        	 
        	 	// Probes mmcblk0, mmcblk1 and mmcblk2 in that order, and each one reporting "sd"
        	 	// overwrites sdcard, so the highest-numbered match wins. If mmcblk0 and mmcblk1
        	 	// both read "sd", mmcblk1's directory is used. A missing file, or an empty one
        	 	// whose readLine gives null, throws inside the try and leaves the earlier value.
        	 	try 
             		{
             			BufferedReader input = new BufferedReader(new FileReader("/sys/block/mmcblk0/device/type"));
             			String sd_type;
             			
             			sd_type = input.readLine();
             			input.close();
             			if (sd_type.toLowerCase().contentEquals("sd"))
             			{
             				sdcard = "/sys/block/mmcblk0/device/";
             			}
             			
             		}
             		catch (Exception ex) {}
             		try 
             		{
             			BufferedReader input = new BufferedReader(new FileReader("/sys/block/mmcblk1/device/type"));
             			String sd_type;
             			
             			sd_type = input.readLine();
             			input.close();
             			if (sd_type.toLowerCase().contentEquals("sd"))
             			{
             				sdcard = "/sys/block/mmcblk1/device/";
             			}
             			
             		}
             		catch (Exception ex) {}
             		try 
             		{
             			BufferedReader input = new BufferedReader(new FileReader("/sys/block/mmcblk2/device/type"));
             			String sd_type;
             			
             			sd_type = input.readLine();
             			input.close();
             			if (sd_type.toLowerCase().contentEquals("sd"))
             			{
             				sdcard = "/sys/block/mmcblk2/device/";
             			}
             			
             		}
             		catch (Exception ex) {}

        	 	// The record is created only after probing, and only on the mounted read-write
        	 	// path.
        	 	sdinfo = new SDCardInfo();	
        	 
        	 if (sdcard!="")
            {
            	 	// Each attribute file is read on its own. A failure on one leaves that field
            	 	// at its empty default and does not stop the rest. Only the first line of each
            	 	// file is kept.
            	 	try 
                		{
                			BufferedReader input = new BufferedReader(new FileReader(sdcard +"name"));
                			String s;
                			
                			// An empty attribute file makes readLine return null, which replaces
                			// the "" default with null.
                			s =  input.readLine();
                			input.close();
                 			sdinfo.sd_name = s;
                		}
                		catch (Exception ex) {}
                        	 	
                        	 	
                		try 
                		{
                			BufferedReader input = new BufferedReader(new FileReader(sdcard +"cid"));
                			String s;
                			
                			s =  input.readLine();
                			input.close();
                 			sdinfo.sd_cid = s;
                		}
                		catch (Exception ex) {}
                		try 
                		{
                			BufferedReader input = new BufferedReader(new FileReader(sdcard +"csd"));
                			String s;
                			
                			s =  input.readLine();
                			input.close();
                 			sdinfo.sd_csd = s;
                		}
                		catch (Exception ex) {}
                		
                		try 
                		{
                			BufferedReader input = new BufferedReader(new FileReader(sdcard +"fwrev"));
                			String s;
                			
                			s =  input.readLine();
                			input.close();
                 			sdinfo.sd_fwrev = s;
                		}
                		catch (Exception ex) {}
                		
                		
                		try 
                		{
                			BufferedReader input = new BufferedReader(new FileReader(sdcard +"hwrev"));
                			String s;
                			
                			s =  input.readLine();
                			input.close();
                 			sdinfo.sd_hwrev = s;
                		}
                		catch (Exception ex) {}
                   	 
                		try 
                		{
                			BufferedReader input = new BufferedReader(new FileReader(sdcard +"manfid"));
                			String s;
                			
                			s =  input.readLine();
                			input.close();
                 			sdinfo.sd_manfid = s;
                		}
                		catch (Exception ex) {}
              
				try 
                		{
                			BufferedReader input = new BufferedReader(new FileReader(sdcard +"oemid"));
                			String s;
                			
                			s =  input.readLine();
                			input.close();
                 			sdinfo.sd_oemid = s;
                		}
                		catch (Exception ex) {}
                		
                		try 
                		{
                			BufferedReader input = new BufferedReader(new FileReader(sdcard +"scr"));
                			String s;
                			
                			s =  input.readLine();
                			input.close();
                 			sdinfo.sd_scr = s;
                		}
                		catch (Exception ex) {}
                		
                		try 
                		{
                			BufferedReader input = new BufferedReader(new FileReader(sdcard +"serial"));
                			String s;
                			
                			s =  input.readLine();
                			input.close();
                 			sdinfo.sd_serial = s;
                		}
                		catch (Exception ex) {}
                		
                		
                		
                		try 
                		{
                			BufferedReader input = new BufferedReader(new FileReader(sdcard +"date"));
                			String s;
                			
                			s =  input.readLine();
                			input.close();
                 			sdinfo.sd_date = s;
                		}
                		catch (Exception ex) {}
            }
        }        
		return sdinfo;
	}
	
	/**
	 * Holds the first line of each sysfs attribute file. It is an inner class, so instances belong
	 * to an activity instance. The "" defaults let unread fields display as blank and encode as
	 * empty query values.
	 */
	class SDCardInfo
	{
		/**
		 * Each field stays "" until GetSDCardInfo reads the matching attribute file.
		 */
		public String sd_manfid  = "";
		public String sd_oemid = "";
		public String sd_name = "";
		public String sd_date = "";
		public String sd_serial = "";
		public String sd_fwrev = "";
		public String sd_hwrev = "";
		public String sd_cid = "";
		public String sd_csd ="";
		public String sd_scr = "";
	}
	
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// Layout selection and ShowSDCard come after super.onCreate, because findViewById needs
    	// the content view set here.
    	super.onCreate(savedInstanceState);
    	
    	SharedPreferences mySharedPreferences;
		mySharedPreferences = getSharedPreferences(MY_PREFS, Activity.MODE_PRIVATE);
    	SharedPreferences.Editor editor = mySharedPreferences.edit();
    	// CustomPath is reset on every creation, so a chosen custom path lasts only for this
    	// activity instance. CustomPathString is kept and still pre-fills the advanced path
    	// dialog.
    	editor.putInt("CustomPath", 0);
    	editor.commit();
    	
    	
    	
    	DisplayMetrics dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);

    	
    	// The layout is chosen by exact pixel size only. Any size not listed, including a swapped
    	// 800×480, falls back to main, while 240×432 gets main3248.
    	if (dm.widthPixels == 480 && dm.heightPixels == 800 )
	    	setContentView(R.layout.main);
    	else if (dm.widthPixels == 480 && dm.heightPixels == 854 )
	    	setContentView(R.layout.main);
    	else if (dm.widthPixels == 320 && dm.heightPixels == 480 )
	    	setContentView(R.layout.main3248);
    	else if (dm.widthPixels == 240 && dm.heightPixels == 320 )
	    	setContentView(R.layout.main2432);
    	else if (dm.widthPixels == 240 && dm.heightPixels == 400 )
	    	setContentView(R.layout.main2432);
    	else if (dm.widthPixels == 240 && dm.heightPixels == 432 )
	    	setContentView(R.layout.main3248);
    	else
    		setContentView(R.layout.main);

    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	
    	int width = 320;
    	int height = 52;

    	final float scale = getResources().getDisplayMetrics().density;
    	int pixels_width = (int) (width * scale);
    	int pixels_height = (int) (height * scale);

    	layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

    	LinearLayout l = (LinearLayout) findViewById(R.id.MainLayout);

    	l.setGravity(Gravity.CENTER_HORIZONTAL);
    	l.invalidate();
        
    	
    	
    	
    	// The Start handler needs storage mounted read-write or a custom path (cf == 1). With a
    	// custom path it goes ahead even when no media is mounted, and only the free-space check
    	// below can stop it.
    	StartSDSpeed = (Button) findViewById(R.id.GumbStart);
    	StartSDSpeed.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v)
			{
				String state = Environment.getExternalStorageState();
		        
		        boolean mExternalStorageAvailable = false;
		        boolean mExternalStorageWriteable = false;
		        
		        if (Environment.MEDIA_MOUNTED.equals(state)) 
		        {
		        	// We can read and write the media
		            mExternalStorageAvailable = mExternalStorageWriteable = true;
		        } 
		        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
		        {
		        	// We can only read the media
		            mExternalStorageAvailable = true;
		            mExternalStorageWriteable = false;
		        } 
		        else 
		        {
		        	// Something else is wrong. It may be one of many other states, but all we need
		        	//  to know is we can neither read nor write
		            mExternalStorageAvailable = mExternalStorageWriteable = false;
		        }

				SharedPreferences mySharedPreferences;
				mySharedPreferences = getSharedPreferences(MY_PREFS, Activity.MODE_PRIVATE);
				int cf = mySharedPreferences.getInt("CustomPath", 0);
				
				// The custom path bypasses the mount check, so the StatFs call is the only test
				// that the path exists.
				if ((mExternalStorageAvailable && mExternalStorageWriteable) || cf == 1)
				{
				
					// Size of the sd card
					try
					                    {
					                            StatFs             stat;
					                            
					                            // SDCardRoot gives the custom path when one is set,
					                            // so the 200 MB check runs against the folder the
					                            // test will use. For a path that does not exist,
					                            // StatFs throws, which leads to the "Invalid path."
					                            // toast.
					                            stat = new StatFs(SDCardRoot().getPath());
					                            
					                            // Compares free space in MB: block size times
					                            // available blocks, divided by 1048576. For example,
					                            // 4096-byte blocks × 51200 free blocks = 200 MB,
					                            // which passes.
					                            if ((long)stat.getBlockSize() * (long)stat.getAvailableBlocks()/1048576 < 200)
					                            {
					                            	Toast toast = Toast.makeText(getApplicationContext(),"You need 200MB free space on SD Card", Toast.LENGTH_SHORT);
					            					toast.show();
					            					return;
					                            }
					                            
					                            // start activity 
					                            Intent myIntent = new Intent(IzberiMenu.this, CheckSpeedActivity.class);
					                            // The intent carries no extras, so nothing about the
					                            // chosen path is passed through it.
					                            IzberiMenu.this.startActivity(myIntent);
					                    }
					                    catch (Exception ex)
					                    {
					                    	Toast toast = Toast.makeText(getApplicationContext(),"Invalid path.", Toast.LENGTH_SHORT);
					                    	toast.show();
											return;
					                    }
				}
				else
				{
					Toast toast = Toast.makeText(getApplicationContext(),"No SD Card available.", Toast.LENGTH_SHORT);
					toast.show();
					return;
				}
            }
          
        }
        ); 

    	
    	// The Donate button and the menu's donate item share the same Donate method.
    	DonateButton = (Button) findViewById(R.id.GumbDonate);
    	DonateButton.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v)
			{
				Donate();
            }
        }
        );

    	
    	//ADs
    	AdView adView = (AdView) this.findViewById(R.id.adViewMain);
		// The AdRequest uses default options and is loaded once per activity creation.
		AdRequest re1 = new AdRequest();
		adView.loadAd(re1);
    	
		// Runs after setContentView, so every view lookup resolves. The path dialogs call it again
		// to refresh after a new path is saved.
		ShowSDCard();
    }
    
    
    
    /**
     * Fills the main screen in three stages, each in its own try block. The first stage shows the
     * model, the card name and the root path. The second shows free and total space and a path
     * label. The third shows register values, or swaps TableSD3 for TableSD6. A failure in the
     * first or third stage hides the card tables and shows a path message, while a failure in the
     * second stage returns without changing anything.
     */
    public void ShowSDCard()
    {
    	SharedPreferences mySharedPreferences;
		mySharedPreferences = getSharedPreferences(MY_PREFS, Activity.MODE_PRIVATE);
    	int cf = mySharedPreferences.getInt("CustomPath", 0);
    	
    	
        SDCardInfo sd = GetSDCardInfo();
        
        // With a null record and a custom path set, the method goes on. sd.sd_name then throws
        // inside the first try, and the user sees "No Info for path:" followed by the custom path.
        if (sd==null&&cf!=1)
        {
        	TableLayout tl = (TableLayout) findViewById(R.id.TableSD1);
        	tl.setVisibility(View.GONE);
        	tl = (TableLayout) findViewById(R.id.TableSD2);
        	tl.setVisibility(View.GONE);
        	tl = (TableLayout) findViewById(R.id.TableSD3);
        	tl.setVisibility(View.GONE);
        	TextView tl1 = (TextView)findViewById(R.id.sd_message);
        	tl1.setText("No SD card.");
        	
        	return;
        	
        }
        
        TextView tl;
        String path;
        
        try
        {
	        String Model = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
	 	   	tl = (TextView)findViewById(R.id.Phone);
	 	   	tl.setText(Model);
	    	
	        tl = (TextView)findViewById(R.id.sd_name);
	    	tl.setText(sd.sd_name);
	    	
	    	// Any failure here, including the null record case, hides TableSD1–3 and reveals
	    	// sd_message2.
	    	path = SDCardRoot().getPath();
        }
        catch (Exception ex)
        {
        	TableLayout tbl = (TableLayout) findViewById(R.id.TableSD1);
        	tbl.setVisibility(View.GONE);
        	tbl = (TableLayout) findViewById(R.id.TableSD2);
        	tbl.setVisibility(View.GONE);
        	tbl = (TableLayout) findViewById(R.id.TableSD3);
        	tbl.setVisibility(View.GONE);
        	TextView tl1 = (TextView)findViewById(R.id.sd_message2);
        	tl1.setVisibility(View.VISIBLE);
        	tl1.setText("No Info for path:" + SDCardRoot().getPath());
        	
        	return;
        }
        
        try 
        {
			StatFs stat = new StatFs(path);
			
			
			// Free space is worked out in GB. For example, 4096-byte blocks × 1,000,000 free
			// blocks = 4,096,000,000 bytes, which is 3906.25 MB and 3.8147 GB.
			float bytesAvailable = (float)stat.getBlockSize() *(long)stat.getAvailableBlocks();
			float gigAvailable = (float)(bytesAvailable/1048576.0/1024.0);
			
			tl = (TextView)findViewById(R.id.sd_avsp);
			
			String s;
			// Two decimals, rounded: 3.8147 is shown as "3.81GB", 3.0518 as "3.05GB", 3.999 as "4.00GB".
			s = String.format(Locale.US, "%.2f", gigAvailable) + "GB";
			tl.setText(s);
			
			// The long product keeps large cards from wrapping. For example, 4096 × 2,000,000 =
			// 8,192,000,000 bytes does not fit in an int, and here it becomes 7.6294 GB, shown as
			// "7.63GB".
			gigAvailable = (float)((long)stat.getBlockSize() * (long)stat.getBlockCount()/1048576.0/1024.0);

			s = String.format(Locale.US, "%.2f", gigAvailable) + "GB";
			tl = (TextView)findViewById(R.id.sd_space);
			tl.setText(s);
			
	    	 cf = mySharedPreferences.getInt("CustomPath", 0);
	    	
	    	String cp = SDCardRootString();
	    	File cpf = new File(cp);
	    	cp = "";
	    	
	    	// The label shows the custom path exactly as stored. Otherwise it shows the detected
	    	// root, which runs the directory scan in SDCardRootString once more.
	    	if (cf==1)
	    	{
	    		
		    		String cps = mySharedPreferences.getString("CustomPathString", "");
		    		cp = " (custom path: " + cps + ")";
	    		
	    		
	    	}
	    	else
	    	{
	    		cp = " (" + SDCardRootString() + ")";
	    	}
	    	
	    	tl = (TextView)findViewById(R.id.wsinfo);
	    	s = cp;
	    	tl.setText(s);
		}
		catch (Exception ex)
		{
			// A failure in the space stage returns quietly, so the register stage below is skipped
			// and those views keep their layout text.
			return;
		}
        
		try 
		{
			
			// When SDCardCheckExtra returns 1 (custom path, or a root other than primary storage),
			// the register table is replaced with TableSD6 and no register values are shown.
			if (SDCardCheckExtra()==1)
			{
				TableLayout tbl = (TableLayout) findViewById(R.id.TableSD3);
	        	tbl.setVisibility(View.GONE);
	        	
	        	tbl = (TableLayout) findViewById(R.id.TableSD6);
	        	tbl.setVisibility(View.VISIBLE);
				return;
			}
			
			TableLayout tbl = (TableLayout) findViewById(R.id.TableSD6);
        	tbl.setVisibility(View.GONE);
			
			TextView tl1 = (TextView)findViewById(R.id.sd_manfid);
	    	tl1.setText(sd.sd_manfid);
	    	
	    	tl1 = (TextView)findViewById(R.id.sd_oemid);
	    	// Shows only the two decoded characters, not the "XY(raw)" form used in the report. On
	    	// a parse error this view is left unchanged.
	    	if (sd.sd_oemid.length() == 6)
	    	{
	    		
	    		try
				{
					int c1 = Integer.parseInt(sd.sd_oemid.substring(2, 4), 16 );
					int c2 = Integer.parseInt(sd.sd_oemid.substring(4, 6), 16 );
					
					char t1 = (char) c1;
					char t2 = (char) c2;
					String s = t1+""+t2;
					tl1.setText(s);
				
				}
				catch (NumberFormatException nfe)
				{
				}
	    	}
	    	else
	    		tl1.setText(sd.sd_oemid);
	    	
	    	
	    	
	    	tl1 = (TextView)findViewById(R.id.sd_date);
	    	tl1.setText(sd.sd_date);
	    	
	    	tl1 = (TextView)findViewById(R.id.sd_serial);
	    	tl1.setText(sd.sd_serial);
	    	
	    	tl1 = (TextView)findViewById(R.id.sd_fwrev);
	    	tl1.setText(sd.sd_fwrev);
	    	
	    	tl1 = (TextView)findViewById(R.id.sd_hwrev);
	    	tl1.setText(sd.sd_hwrev);
	    	
	    	tl1 = (TextView)findViewById(R.id.sd_cid);
	    	tl1.setText(sd.sd_cid);
	    	
	    	tl1 = (TextView)findViewById(R.id.sd_csd);
	    	tl1.setText(sd.sd_csd);

	    	tl1 = (TextView)findViewById(R.id.sd_scr);
	    	tl1.setText(sd.sd_scr);
	    	
		}
		catch (Exception ex)
		{
			
			TableLayout tbl = (TableLayout) findViewById(R.id.TableSD1);
        	tbl.setVisibility(View.GONE);
        	tbl = (TableLayout) findViewById(R.id.TableSD2);
        	tbl.setVisibility(View.GONE);
        	tbl = (TableLayout) findViewById(R.id.TableSD3);
        	tbl.setVisibility(View.GONE);
        	TextView tl1 = (TextView)findViewById(R.id.sd_message2);
        	tl1.setVisibility(View.VISIBLE);
        	tl1.setText("No Info for path:" + SDCardRoot().getPath());
        	
        	return;
		}
		
		
    }
    
    
    
    /**
     * System.exit ends the whole process, not just this activity.
     */
    public void Exit()
    {
    	System.exit(0);
    }
    
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menuizberi, menu);
        return true;
    }
    
    /**
     * Dispatches the options menu. "Custom path" opens the folder browser at "/", the advanced
     * entry opens a free-text path dialog, and exit ends the process. It always returns true, so
     * every item counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
	        	case R.id.donate:
	        		Donate();
	        		break;
	        	case R.id.results:
	        		Results();
	        		break;	        		
	        	case R.id.ic_menu_info_details:
	        		About();
	        		break;
	        	case R.id.ic_menu_custom_path:
	        		DialogIzberiPath3();
	        		break;
	        	case R.id.ic_menu_custom_path_advanced:
	        		DialogIzberiPath();
	        		break;
	        	case R.id.ic_menu_exit:
	        		System.exit(0);
	        		break;
        }
        return true;
    }
    
    
    /**
     * Opens a fixed donation page with ACTION_VIEW. startActivity throws ActivityNotFoundException
     * when no app can open the URI.
     */
    public void Donate()
    {
    	Uri uri = Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID");
	    startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
    
    /**
     * Set in onCreate. buttonUp and currentPath are set in onCreateDialog and used by ListDir.
     */
    Button StartSDSpeed;
    Button DonateButton;
    Button buttonUp;
    TextView currentPath;
    
    /**
     * Stores the new dialog in the shared dialog field and shows two fixed result images. The user
     * dismisses it with back, since it is cancelable.
     */
    public void Results()
    {
    	// custom dialog
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.results);
		dialog.setTitle("Results");
		dialog.setCancelable(true);
    	
		ImageView iv = (ImageView) dialog.findViewById(R.id.ImageView01);
		iv.setImageResource(R.drawable.writespeeds);
		
		ImageView iv2 = (ImageView) dialog.findViewById(R.id.ImageView02);
		iv2.setImageResource(R.drawable.readspeeds);
		
  	  	dialog.show();
    }
	
    
    
    /**
     * Builds the About dialog from Html.fromHtml strings, so the font tags become colored text.
     */
    public void About()
    {
    	// custom dialog
    			dialog = new Dialog(this);
    			dialog.setContentView(R.layout.aboutdialog);
    			dialog.setTitle("About/Help");
    			dialog.setCancelable(true);
    	    	TextView tl = (TextView)dialog.findViewById(R.id.AboutDialogNaslov);
    	    	String t = "<font color=\"#00adf8\">SD Tools</font>";
    	    	tl.setText(Html.fromHtml(t));

    	    	tl = (TextView)dialog.findViewById(R.id.AboutDialogVerzija);
    	    	t = "<FONT color=\"#ababab\">Version 3.5</FONT>";
    	    	tl.setText(Html.fromHtml(t));
    	    	
    	    	tl = (TextView)dialog.findViewById(R.id.AboutDialogAuthor);
    	    	t = "<FONT color=\"#c0c0c0\">Author: </FONT><FONT color=\"#00adf8\">John Example</FONT>";
    	    	tl.setText(Html.fromHtml(t));
    	    	
    	    	ImageView iv = (ImageView) dialog.findViewById(R.id.ImageView01);
    	    	iv.setImageResource(R.drawable.icon);
    	    	
    	    	tl = (TextView)dialog.findViewById(R.id.OpisAbout);
    	    	t = "<FONT color=\"#c0c0c0\">This application shows you basic details about your SD Card.<br/><br/>You can also check SD Card writing and reading speeds<br/><br/>After you check writing and reading speeds, please submit your data to internet. Results will be posted at <br/>http://sdtools.example/sdtools<br/><br/>If you get reading speed over 100 MB/s, start test again.<br/><br/><br/>You need about 190MB free space on your SD card.<br/>";
    	    	tl.setText(Html.fromHtml(t));
    	    	
    	        Button b = (Button) dialog.findViewById(R.id.Button01);
    	        b.setOnClickListener(new View.OnClickListener() {  
    	           // The close button reads the dialog field when it is clicked, not the dialog it
    	           // was created for.
    	           public void onClick(View v) {    
    	              dialog.dismiss();      
    	           }	
    	        });    
    	  	
    	  	  dialog.show();
    }
    
    @Override
    protected void onStop() {
        super.onStop();  // Always call the superclass method first
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    

    
    /**
     * The id passed to showDialog, onCreateDialog, onPrepareDialog and dismissDialog for the
     * folder chooser.
     */
    static final int CUSTOM_DIALOG_ID = 0;
    /**
     * The folder chooser disables its up button on root. curFolder is the folder being listed and
     * the one Select saves.
     */
    File root;
    File curFolder;
    
    /**
     * A set custom path is used as stored, even if empty or missing, and is not checked here.
     * SDCardRootString is still called first, so its directory scan runs every time.
     */
    public File SDCardRoot()
    {
    	// A custom path, when set, overrides the detected SD card root
    	SharedPreferences mySharedPreferences;
		mySharedPreferences = getSharedPreferences(MY_PREFS, Activity.MODE_PRIVATE);
    	int cf = mySharedPreferences.getInt("CustomPath", 0);
    	
    	File SDCardRoot = new File(SDCardRootString());
    	
    	if (cf==1)
    	{
    		String cp = mySharedPreferences.getString("CustomPathString", "");
    		
    		SDCardRoot = new File(cp);
    		
    	}
    	
    	return SDCardRoot;
    }
    
    /**
     * The adapter set in ListDir and the dialog's item-click handler share this list, and a
     * clicked position is an index into it.
     */
    private List<String> fileList = new ArrayList<String>();
    
    /**
     * Compares free and total GB of the primary storage with those of each subdirectory inside it.
     * It returns the first subdirectory where either value differs and both are nonzero, which
     * shows another file system is mounted there. The order depends on listFiles. If none matches,
     * it tries the top-level directories of the first file-system root, then falls back to primary
     * storage. A StatFs failure in the first loop is not caught here and reaches the caller.
     */
    public String SDCardRootString()
    {
    	// Looks for a directory whose file system differs in size from the primary external storage
    	String path = Environment.getExternalStorageDirectory().getAbsolutePath();
    	StatFs statfs = new StatFs(path);
    	
    	float bytesAvailable = (float)statfs.getBlockSize() *(long)statfs.getAvailableBlocks();
		float gigAvailable = (float)(bytesAvailable/1048576.0/1024.0);
		
		float bytesTotalAvailable = (long)statfs.getBlockSize() *(long)statfs.getBlockCount();
		float gigTotalAvailable = (float)(bytesTotalAvailable/1048576.0/1024.0);

		
		
		// get default sd card:
		File SDCardRoot = Environment.getExternalStorageDirectory();

		File f[] = SDCardRoot.listFiles();
		
		if (f!=null)
		{
			for(File onef:f)
			{    	  
	            if(onef.isDirectory())
	            {
	          	  path = onef.getAbsolutePath();
	        	  StatFs statfstemp = new StatFs(path);
	        	  
	        	  float bytesAvailableTemp = (float)statfstemp.getBlockSize() *(long)statfstemp.getAvailableBlocks();
	        	  float gigAvailableTemp = (float)(bytesAvailableTemp/1048576.0/1024.0);
	        		
	        	  float bytesTotalAvailableTemp = (long)statfstemp.getBlockSize() *(long)statfstemp.getBlockCount();
	        	  float gigTotalAvailableTemp = (float)(bytesTotalAvailableTemp/1048576.0/1024.0);
	        	  
	        	  // Values are compared as exact floats. A folder on the same file system as
	        	  // primary storage gives identical numbers and is skipped. The nonzero checks
	        	  // skip mounts that report no space.
	        	  if (gigAvailable != gigAvailableTemp || gigTotalAvailable != gigTotalAvailableTemp)
	        		  if (gigTotalAvailableTemp != 0 && gigAvailableTemp != 0)
	        		  return path;
	            }
			}
		}
		
		
		// Only the first entry of File.listRoots() is scanned.
		f = File.listRoots()[0].listFiles();
		for(File onef:f)
		{    	  
            if(onef.isDirectory())
            {
            	path = onef.getAbsolutePath();
            	
            	// The substring match is case-sensitive: "/sdcard" or "/mnt/MicroSD" matches, but
            	// "/SDCARD" does not. Directories whose StatFs fails are skipped.
            	if (path.contains("sdcard") || path.contains("MicroSD"))
            	{
            	
	        		  try
                 		 {
		        		  StatFs statfstemp = new StatFs(path);
		        		  
		        		  float bytesAvailableTemp = (float)statfstemp.getBlockSize() *(long)statfstemp.getAvailableBlocks();
		        		  float gigAvailableTemp = (float)(bytesAvailableTemp/1048576.0/1024.0);
		        			
		        		  float bytesTotalAvailableTemp = (long)statfstemp.getBlockSize() *(long)statfstemp.getBlockCount();
		        		  float gigTotalAvailableTemp = (float)(bytesTotalAvailableTemp/1048576.0/1024.0);
		        		  
		        		  if (gigAvailable != gigAvailableTemp || gigTotalAvailable != gigTotalAvailableTemp)
		        			  if (gigTotalAvailableTemp != 0 && gigAvailableTemp != 0)
		        				  	  	return path;
                 		 }
                 		 catch (Exception ex)
                 		 {
                 			 
                 		 }
            	}
            }
		}
		
    	
    	path = Environment.getExternalStorageDirectory().getAbsolutePath();
    	return path;
    }
    
    /**
     * Returns 1 when a custom path is active. Otherwise it runs the scan again and returns 0 when
     * it fell back to primary storage, or 1 when it found another directory.
     */
    public int SDCardCheckExtra()
    {
    	SharedPreferences mySharedPreferences;
		mySharedPreferences = getSharedPreferences(MY_PREFS, Activity.MODE_PRIVATE);
    	int cf = mySharedPreferences.getInt("CustomPath", 0);
    	
    	if (cf==1)
    	{
    		return 1;
    	}
    	

    	
    	String path = Environment.getExternalStorageDirectory().getAbsolutePath();

    	if (path.equals(SDCardRootString()))
    		return 0;
    	
    	return 1;
		
    }
    
    /**
     * Resets browsing to "/" before every showing, so the reused dialog lists the root again when
     * onPrepareDialog runs.
     */
    public void DialogIzberiPath3()
    {
    	curFolder = new File("/");
    	root = new File("/");
    	showDialog(CUSTOM_DIALOG_ID);
    }
    
    /**
     * Offers every top-level directory of the first root. Picking one stores it as the custom path
     * and commits it, then refreshes the main screen.
     */
    public void DialogIzberiPath2()
    {
    	
    	List<String> posibilities = new ArrayList<String>();
    	
		File f[] = File.listRoots()[0].listFiles();
		for(File onef:f)
		{    	  
            if(onef.isDirectory())
            {
            	posibilities.add(onef.getAbsolutePath());
            }
		}
    	
    	
    	final CharSequence[] items = posibilities.toArray(new CharSequence[posibilities.size()]) ;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Pick SD card path");
    	builder.setItems(items, new DialogInterface.OnClickListener()
    	{
    	    public void onClick(DialogInterface dialog, int item)
    	    {
    	    	Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
    	    	
    			SharedPreferences mySharedPreferences;
    			mySharedPreferences = getSharedPreferences(MY_PREFS, Activity.MODE_PRIVATE);
    	    	SharedPreferences.Editor editor = mySharedPreferences.edit();
    	    	
    	    	editor.putInt("CustomPath", 1);
    	    	editor.putString("CustomPathString", items[item].toString());
    	    	editor.commit();

    	    	
    	        dialog.dismiss();
    	        
    	        ShowSDCard();
    	    }
    	});
    	AlertDialog alert = builder.create();
    	alert.show();


    }
    
    /**
     * A free-text path dialog pre-filled with the saved CustomPathString, or "/" if none is saved.
     * Save stores the text as typed without any check. A path that does not exist shows up later
     * as "Invalid path." from the Start button.
     */
    public void DialogIzberiPath()
    {
    	
    	   // custom dialog
	    	dialog = new Dialog(this);
			dialog.setContentView(R.layout.custompath);
			dialog.setTitle("Custom path");
			dialog.setCancelable(true);
    	    
    	  	SharedPreferences mySharedPreferences;
			mySharedPreferences = getSharedPreferences(MY_PREFS, Activity.MODE_PRIVATE);
	    	String cp = mySharedPreferences.getString("CustomPathString", "/");
	    	EditText etm = (EditText) dialog.findViewById(R.id.CPath);
	    	etm.setText(cp, TextView.BufferType.EDITABLE);
	    
	    	
	    	Button buttonClose;
	    	buttonClose = (Button) dialog.findViewById(R.id.ButtonClose);
	           buttonClose.setOnClickListener
	    	      					(
	            		  		new View.OnClickListener() 
	    	      						{
	    	         		 		public void onClick(View v) 
	    	         		 								{
	    	            							dialog.dismiss();     	            	                     
	    	         										}	
	    	      						}
	    	    				);
	    	    
	    	Button buttonSave;
	    	buttonSave = (Button) dialog.findViewById(R.id.ButtonSave);
	    	buttonSave.setOnClickListener
	    								(
            						 	new View.OnClickListener() 
	    	      							{
	    	        						public void onClick(View v)  
	    	      								{
	    	        							// Looks the field up again through the dialog field
	    	        							// at click time, not through the etm captured when
	    	        							// the dialog was built.
	    	        							EditText etm = (EditText) dialog.findViewById(R.id.CPath);
	    	        					    	String sm = etm.getText().toString();
	    	        					    	
	    	        					    	SharedPreferences mySharedPreferences;
	    	    									mySharedPreferences = getSharedPreferences(MY_PREFS, Activity.MODE_PRIVATE);
	    	        					    	SharedPreferences.Editor editor = mySharedPreferences.edit();
	    	        					    	
	    	        					    	editor.putInt("CustomPath", 1);
	    	        					    	editor.putString("CustomPathString", sm);
	    	        					    	editor.commit();

	    	        					    	
	    	        					    	dialog.dismiss();
	    			     	            		// Refreshes the main screen only after commit, so
	    			     	            		// ShowSDCard reads the new path.
	    			     	            		ShowSDCard();
	    	        								}	
	    	      							}
	    								);
    

    		  		dialog.show();
    	
    }

    
    /**
     * Called by showDialog only the first time an id is shown. It assigns buttonUp, currentPath,
     * buttonSelectFolder and dialog_ListView, which ListDir depends on. onPrepareDialog calls
     * ListDir afterwards, so the order holds.
     */
    @Override
   	 protected Dialog onCreateDialog(int id)
   	 {
   		  Dialog dialog = null;
   		  
   		  switch(id) 
   		  {
   			// The activity creates this dialog once and reuses it, and the listeners read
   			// curFolder at click time, not at creation.
   			case CUSTOM_DIALOG_ID:
	   			 dialog = new Dialog(this);
	   			 dialog.setContentView(R.layout.choosedialog);
	   			 dialog.setTitle("Select Path");
	   			 dialog.setCancelable(true);
	   			 dialog.setCanceledOnTouchOutside(true);
	   			 buttonUp = (Button) dialog.findViewById(R.id.up);
	   			 buttonUp.setOnClickListener
	   			 							(
   			 										new View.OnClickListener() 
	   			 											{
	   			 												public void onClick(View v)  
			     	         		 								{
	   			 													// Goes to the parent of the listed folder.
	   			 													ListDir(curFolder.getParentFile());
	   			 	
			     	         		 								}	
	   			 											}
	   			 								);
	   			 currentPath = (TextView) dialog.findViewById(R.id.currentPath);
	   			 
	   			buttonSelectFolder = (Button) dialog.findViewById(R.id.selectfolder);
		           buttonSelectFolder.setOnClickListener
		    	      					(
		            		  		new View.OnClickListener() 
		    	      						{
		    	         		 		public void onClick(View v) 
		    	         		 								{
		    	            							// save new path
		    	            							SharedPreferences mySharedPreferences;
		    	    									mySharedPreferences = getSharedPreferences(MY_PREFS, Activity.MODE_PRIVATE);
		    	        					    	SharedPreferences.Editor editor = mySharedPreferences.edit();
		    	        					    	
		    	        					    	editor.putInt("CustomPath", 1);
		    	        					    	// Saves curFolder, the folder being listed, not any
		    	        					    	// row. Tapping a row only moves into that folder.
		    	        					    	editor.putString("CustomPathString", curFolder.toString());
		    	        					    	editor.commit();
		    	        					    	
		    	        					        Toast.makeText(IzberiMenu.this, curFolder + " selected",
		    	        					          Toast.LENGTH_LONG).show();  
		    	        					    	
		    	        					        // dismissDialog hides the managed dialog but keeps
		    	        					        // it, so the next showDialog reuses it.
		    	        					        dismissDialog(CUSTOM_DIALOG_ID);  
		    	        					      	
		    	        					      	ShowSDCard();
		    	         										}	
		    	      						}
		    	    				);
	   			 
	   			 
	   			 dialog_ListView = (ListView) dialog.findViewById(R.id.dialoglist);
	   			dialog_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	   				{
	   					 public void onItemClick(  AdapterView<?> parent, View view, int position, long id) 
	   					 {	   
	   						// The position indexes fileList, which holds only directories. The
	   						// check still guards against a folder removed since the list was
	   						// built.
	   						File clickedFile = new File(fileList.get(position));
	   						if(clickedFile.isDirectory())
	   						{
	   							ListDir(clickedFile);
	   						}
	   					 }
	   				});
	   			 
   			 
   			 	break;
   		  }
   		  return dialog;
   		 } 

    
    
    Dialog dialog;
	Button buttonSelectFolder;
	ListView dialog_ListView;

   	 /**
   	  * Runs before every showing of the chooser and lists curFolder again, so the dialog reflects
   	  * the reset done in DialogIzberiPath3.
   	  */
   	 @Override  
   	 protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle)
   	 {  
   	   switch(id) 
   	   {
   	   		case CUSTOM_DIALOG_ID:


   	   			ListDir(curFolder);
   	   			break;
   	   			
   	   }
   	 }
   	 
   	 /**
   	  * Updates the up button, curFolder and the path label, then rebuilds fileList with child
   	  * directories only, leaving files out. For example, listing "/" disables the up button and
   	  * listing "/mnt" enables it. A folder that cannot be read gives a null from listFiles and an
   	  * empty list.
   	  */
   	 void ListDir(File f)
   	 {  
   		 if(f!=null)
   		 {
   			if(f.equals(root))
   			{
   				buttonUp.setEnabled(false);
   			}
   			else
   			{
   				buttonUp.setEnabled(true);
   			}
   			curFolder = f;
   		 }
   		 else
   		 {
   			 buttonUp.setEnabled(false);
   		 }
   		 
   		 currentPath.setText("Selected folder: " + curFolder.toString());

   		
   		File[] files = f.listFiles();
   		// The list is cleared and refilled in place because the adapter wraps this same List
   		// object. A fresh adapter is then set so the ListView picks up the new contents.
   		fileList.clear();
   		if (files!=null)
   		{
   			for (File file : files)
   			{
   				if (file.isDirectory())
   					fileList.add(file.getPath());
   			}
   		}
   		
   		ArrayAdapter<String> directoryList = new ArrayAdapter<String>(this,
   	    		     android.R.layout.simple_list_item_1, fileList);
   		dialog_ListView.setAdapter(directoryList);
   	 }
}
