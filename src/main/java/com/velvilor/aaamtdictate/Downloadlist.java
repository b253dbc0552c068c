/*
 * Lists the recordings kept in the AAAMTDICTATE folder on external storage, newest first, and
 * shows each one's upload status and expiry date from the "demopref" preferences. getDir rebuilds
 * the parallel name and path lists and the adapter, deleting files whose stored expiry time has
 * passed. onCreate, onResume, the edit toggle, a row delete and a main-thread post all call it.
 * While the activity is resumed, a background HandlerThread runs updateFileStatusFromServer every
 * two minutes, which asks a SOAP FileStatus service about each file, stores the answer as a
 * "<name>uploaded" preference and then posts a list refresh to the main thread. Recording and
 * replay both open MainActivity with a bundle of extras.
 */
package com.velvilor.aaamtdictate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

public class Downloadlist extends ListActivity {

	NetworkInfo mobileInfo;
	NetworkInfo wifiInfo;
	
	/**
	 * Rebuilt for every file in updateFileStatusFromServer, so it is written from the background
	 * thread.
	 */
	SoapObject request;

	private String root;

	Button recordnow; 
	Button btnEdit;
	Button btnLogout;

	Bundle bundle = null;

	private static final String AUDIO_RECORDER_FOLDER = "AAAMTDICTATE";

	String userid; 
	String Recordinglist;
	private RecordManager recManager;
	private OrderAdapter m_adapter;

	Activity curActivity;
	ConnectivityManager connectivityManager;

	/**
	 * item and path are parallel lists filled by getDir: the same position holds a file's name and
	 * its full path, and getView reads both by position.
	 */
	private List<String> item = null;
	private List<String> path = null;

	String shortdesp;
	String shortdesp1;
	String dele;


    SharedPreferences prefs;

	/**
	 * The thread's looper backs handler, so the status poll runs off the main thread where the
	 * network calls are made.
	 */
	HandlerThread hThread;
	Handler handler;

	/**
	 * The string flag is "true" or "false". The edit button toggles it, and getView shows the row
	 * delete buttons only while it is "true".
	 */
	String delete;
	

	BroadcastReceiver mNetworkReceiver = null;
	String Myroot;
	String bundlevalue=null;
	String username=null;
	String networkstr="";
	String siteurl="";
	String resultScoId=null,resultSiteId=null,resultUserId=null;
	Bundle loadingbundle = null; 
	
	
	// File status web service
	private static final String SOAP_ACTION = "http://tempuri.org/FileStatus";
	/**
	 * The namespace, method name and action together address the FileStatus operation at URL.
	 */
	private static final String METHOD_NAME = "FileStatus";
	private static final String NAMESPACE = "http://tempuri.org/";
    private static final String URL = "https://www.dictation-service.example/UserClass.asmx";
	 
	@Override
	public void onBackPressed() {
	    // Moves the task to the background instead of finishing, so the list stays alive. Only
	    // logout finishes this activity.
	    moveTaskToBack(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Starts outside edit mode, so no row shows a delete button until Edit is tapped.
        delete = "false";

		try {	
			   // Username and user id are read from this app's "demopref", which Login writes.
				prefs = getSharedPreferences("demopref", Context.MODE_PRIVATE);

				 // The defaults "not found" and "-1" apply when no value has been stored under
				 // these keys.
				 username = prefs.getString("username", "not found");
				 userid = prefs.getString("userid", "-1");

		} catch (Exception e) {

			Log.d("Exception", e.getMessage());
		}

		setContentView(R.layout.recordlist);

		recordnow = (Button) findViewById(R.id.trash);
		btnEdit = (Button) findViewById(R.id.Editbtn);
		btnLogout = (Button) findViewById(R.id.LogoutBtn);

		bundle = new Bundle();

		bundle = getIntent().getExtras();

		 root="";

		try {

			// Scans once during creation so the list is filled before any button is used.
			getDir(root);

		} catch (Exception e) {

			Log.d("Rootonload", e.getMessage());
		}

		// The button with id trash starts a new recording: it asks for a patient name and then
		// opens MainActivity.
		recordnow.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				AlertDialog.Builder alert = new AlertDialog.Builder(Downloadlist.this);

				alert.setTitle("Patient Name");
				alert.setMessage("Enter Patient Name");

				// Set an EditText view to get user input
				final EditText input = new EditText(Downloadlist.this);
				// The filter rejects the whole inserted chunk if any character is not a letter,
				// digit, whitespace, ignorable character or hyphen. Returning "" drops the chunk
				// and null keeps it unchanged, so pasting "Ann/B" inserts nothing while "Ann-B" is
				// accepted.
				InputFilter iFilter = new InputFilter(){
				    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,int dstart,int dend){
				        for(int i=start;i<end;i++){
				            if(!Character.isLetterOrDigit(source.charAt(i))&&!Character.isWhitespace(source.charAt(i)) 
				            		&& !Character.isIdentifierIgnorable(source.charAt(i)) && !(source.charAt(i)=='-')){ 
				        		return ""; 
				            }
				        }
				        return null; 
				    }
				};
				input.setFilters(new InputFilter [] {iFilter});
				input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS
						| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				alert.setView(input);
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String strValue = input.getText().toString();
						// The name is only trimmed, so an empty name is still passed on.
						strValue = strValue.trim();
						loadingbundle=new Bundle();
						loadingbundle.putString("ussername", "1000");
						loadingbundle.putString("password", "1000");
						loadingbundle.putString("patient", strValue);
						// Unlike the row's load button, this bundle carries a patient name and no
						// path or title.
						loadingbundle.putString("uploaded", "false");

						Intent i1 = new Intent(Downloadlist.this, MainActivity.class);
						i1.putExtras(loadingbundle);
						// Coming back from MainActivity runs onResume, which rescans the folder.
						startActivityForResult(i1, 0);

					}
				});
				alert.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						});
				alert.show();

			}
		});

		btnEdit.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {

				if(delete.equals("true")){
				btnEdit.setText("Edit List");
				delete = "false";
				}
				else{
					btnEdit.setText("Cancel");
				delete = "true";
					
				}

				// Rebuilding the adapter re-renders every row, so the delete buttons appear or
				// disappear together.
				getDir(root);

			}

			
			
		});
		
		btnLogout.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				
				
				SharedPreferences pref = getSharedPreferences("demopref", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("loginstatus", "loggedout");
				// commit writes synchronously, so the logged-out status is stored before finish
				// runs.
				editor.commit();
				
				finish();
				
			}
		});

		 hThread = new HandlerThread("HandlerThread");
		    hThread.start();
		    handler = new Handler(hThread.getLooper());
	}
	
	
	
	private void updateFileStatusFromServer()
	{
		// Runs on hThread: it works on a copy of the list that getDir builds on the main thread, and
		// on its own preferences reference.
		List<String> item;
		synchronized (this) {
			item = new ArrayList<String>(this.item);
		}
		SharedPreferences prefs = null;
		try {
			prefs = getSharedPreferences("demopref", Context.MODE_PRIVATE);
		} catch (Exception e) {
			Log.d("Exception", e.getMessage());
		}
		// Makes one SOAP call per file, one after another, on the background thread.
		for(int i=0;i< item.size();i++)
		{
			String fileNameWithExtension =  item.get(i);

			String lastUploadedFileNameWithExtension = fileNameWithExtension;
			
			// Expects space-separated names in which the fourth token is a sequence number.
			String strSplitvalues[] = fileNameWithExtension.split(" ");

			String addzeros = "000";
			// Pads the decremented sequence number back to four digits: 5 becomes "0004", 12
			// becomes "0011", 124 becomes "0123". Assumes the fourth space-separated token is
			// numeric; a name with fewer than four tokens or a non-numeric fourth token throws here,
			// outside the try.
			if (Long.valueOf(strSplitvalues[3])-1 > 999) {
				addzeros = "";
			} else if (Long.valueOf(strSplitvalues[3])-1 > 99) {
				addzeros = "0";
			} else if (Long.valueOf(strSplitvalues[3])-1 > 9) {
				addzeros = "00";
			}
			
			// Rebuild the name with the sequence number decremented by one
			if (Long.valueOf(strSplitvalues[3])>0) {
				lastUploadedFileNameWithExtension = strSplitvalues[0] + " " + strSplitvalues[1] + " "	+ strSplitvalues[2] + " " + addzeros +  (Long.valueOf(strSplitvalues[3])-1) + " ";
				
				for(int k=4;k<strSplitvalues.length;k++)
				{
					lastUploadedFileNameWithExtension += strSplitvalues[k] + " ";
				}
				lastUploadedFileNameWithExtension = lastUploadedFileNameWithExtension.substring(0, lastUploadedFileNameWithExtension.length()-1);
			}

			// The year comes from the "<name>FileYear" preference and defaults to "1970".
			String fileYear =  prefs.getString(fileNameWithExtension+"FileYear", "1970");
			// replaceAll takes a regular expression, so the dot matches any character before
			// "wav".
			lastUploadedFileNameWithExtension = lastUploadedFileNameWithExtension.replaceAll(".wav", ".aac");
			
			// Create request for Web Method
			request = new SoapObject(NAMESPACE, METHOD_NAME);
			// Property which holds input parameters
			request.addProperty("FileName", lastUploadedFileNameWithExtension);
			request.addProperty("FileYear", fileYear);
			Log.d("FileStatus requesttt", request.toString());

			// Create envelope
		    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					 SoapEnvelope.VER11);
			// Sets the envelope's dotNet flag and uses SOAP 1.1.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			// Create HTTP call object
			AndroidHttpTransport transport = new AndroidHttpTransport(URL);
			transport.debug = true;

			try {
				// Invoke web service
				transport.call(SOAP_ACTION, envelope);
				// Get the response
				 if(envelope.getResponse() != null)
					 {
				SoapObject result = (SoapObject) envelope.bodyIn;
				 Log.d("FileStatus service resulttttt", result.toString());
				 
				 String responseString = result.toString();
							
							// The status is stored under the current file's name, not under the
							// decremented name that was sent.
							SharedPreferences.Editor editor = prefs.edit();
							// Matches substrings of the whole response text in the order 0, 1, 2.
							// Text that contains both "1" and "0" therefore counts as Pending.
							if(responseString.contains("0"))
							{
								//status = pending
								editor.putString(fileNameWithExtension+"uploaded", "Pending");
								
							}
							else if(responseString.contains("1"))
							{
								//status = transcribed
								editor.putString(fileNameWithExtension+"uploaded", "Transcribed");
								
							}
							else if(responseString.contains("2"))
							{
								// "Not Uploaded" renders the same way as "false" in getView.
								editor.putString(fileNameWithExtension+"uploaded", "Not Uploaded");
								 
								
							}
							else 
							{
								//status = not uploaded
								editor.putString(fileNameWithExtension+"uploaded", "false");
								 
								
							}
							// Commits once per file, so a main-thread refresh made later reads the
							// new values.
							editor.commit();
							
					 }
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	 }
	  	
	
	

	/**
	 * Synchronized on the activity, the same lock updateFileStatusFromServer takes to copy item,
	 * so that copy never sees a half-built list.
	 */
	private synchronized void getDir(String dirPath) {
		
		item = new ArrayList<String>();
		
		path = new ArrayList<String>();

		try {

			String filepath = Environment.getExternalStorageDirectory().getPath();

			File recordingsFolder = new File(filepath, AUDIO_RECORDER_FOLDER);
			// A missing folder or a null listing leaves both lists empty, and the adapter shows no
			// rows.
			if(recordingsFolder.exists()){
			File[] fileslist = recordingsFolder.listFiles();


			if (fileslist != null) {
				
				prefs = getSharedPreferences("demopref", Context.MODE_PRIVATE);

				for (int i = 0; i < fileslist.length; i++) {
					
					
					Log.d("name", fileslist[i].getName());
					Log.d("path", fileslist[i].getPath());
					Log.d("value", String.valueOf(prefs.getLong(fileslist[i].getName(),0)));
					Log.d("pathvalue", String.valueOf( System.currentTimeMillis()));
					// Recordings whose stored expiry time has passed are deleted
					if(prefs.getLong(fileslist[i].getName(),0) <= System.currentTimeMillis() ){
						Log.d("list","failed");
						fileslist[i].delete();
						
					}else{
					Log.d("list", fileslist[i].getName());
					Log.d("path", fileslist[i].getPath());
					
					   Log.d("modified Date", (new Long(fileslist[i].lastModified())).toString());
					  
						item.add(fileslist[i].getName());
						path.add(fileslist[i].getPath());
					
				}}
				
				
			}
		    
		    }

		} catch (Exception e) {
			// Logs the failure and still sorts and shows whatever was collected before it.
			Log.d("Expception", e.getMessage());
			
		}
		
		

		 // Sorts by file modification time, newest first, rebuilding each path from the folder
		 // plus the name.
		 Collections.sort(item, new Comparator<String>() {
		        public int compare(String obj1, String obj2) {
		            // Newest first

		    		String itemParentDirPath = Environment.getExternalStorageDirectory() + "/" + AUDIO_RECORDER_FOLDER + "/";  
		    		File file1 = new File(itemParentDirPath + obj1);			       
		    		File file2 = new File(itemParentDirPath + obj2);
		    		
		    		Long timestamp1 = new Long(file1.lastModified());
		    		Long timestamp2 = new Long(file2.lastModified());

		    		return timestamp2.compareTo(timestamp1);
		        }
		    }); 
		 
		 // Uses the same key as the name sort. Collections.sort is stable and both lists start in
		 // the same order, so even equal times keep item and path aligned by position.
		 Collections.sort(path, new Comparator<String>() {
		        public int compare(String obj1, String obj2) {
		            // Newest first

		    		File file1 = new File(obj1);			       
		    		File file2 = new File(obj2);
		    		
		    		Long timestamp1 = new Long(file1.lastModified());
		    		Long timestamp2 = new Long(file2.lastModified());

		    		return timestamp2.compareTo(timestamp1);
		        }
		    }); 

		// Creates a new adapter on every scan and replaces the old one.
		m_adapter = new OrderAdapter(this, R.layout.rowrecord, item);
		setListAdapter(m_adapter);

	}

	@Override
	public void onResume() {
		super.onResume();
	
			 getDir(root);
		 
		 	// The poll re-posts itself every 120000 ms, which is two minutes, and the first run
		 	// comes two minutes after resume.
		 	Runnable statusPoll = new Runnable()
	        {
	               @Override
	               public void run()
	               {
	             	  updateFileStatusFromServer();
	             	 Handler mainHandler = new Handler(Looper.getMainLooper());
	             	 // getDir touches the adapter and views, so the refresh is posted to the main
	             	 // looper instead of running on the poll thread.
	             	 mainHandler.post(updateListRunnable);
	                  Log.d("filestatus handler run","Each minute task executing");
	                  handler.postDelayed(this, 120000);
	               }
	        };
            // Each resume starts a new poll chain. onPause clears pending posts so that chains do
            // not pile up.
            handler.postDelayed(statusPoll,120000);
	
            
	}
	
	/**
	 * Runs on the main thread when posted by the poll.
	 */
	Runnable updateListRunnable = new Runnable()
    {
           @Override
           public void run()
           {
           System.out.println("updateListRunnable called");
        	   getDir(root);
           }
    };
	
	public void onPause() {
		super.onPause();
		Log.w("downloadlist", "activityPaused");
			// A null token removes every queued runnable and message on the poll thread.
			handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the poll thread's looper; any work still queued there never runs.
		hThread.quit();
	}
	
	

	/**
	 * Reads the activity's path list and delete flag along with its own reference to the name
	 * list.
	 */
	private class OrderAdapter extends ArrayAdapter<String> {

		private List<String> item;
		TextView title = null;
		TextView expiresdate = null;
		Button deletebtn;
		Button loadbtn;
		List_adapter.ViewHolder holder = null;

		public OrderAdapter(Context context, int textViewResourceId,
		List<String> items) {
			super(context, textViewResourceId, items);
			this.item = items;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Inflates a row only when no recycled view is supplied. Otherwise it reuses
			// convertView and resets every field below.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.rowrecord, null);

				holder = new List_adapter.ViewHolder();

			}

			if (item.get(position) != null) {

				title = (TextView) v.findViewById(R.id.rowtext);
				expiresdate = (TextView) v.findViewById(R.id.rowtext1);
				deletebtn = (Button) v.findViewById(R.id.btndelete);
				loadbtn = (Button) v.findViewById(R.id.button1);
				
				// Relies on path staying aligned with the name list position by position.
				final String filePath = path.get(position);
				final String fileName =  item.get(position);
				String strSplitvalues[] = fileName.split(" ");

				String paddedNumber = "";
				// Pads the sequence number to at least two digits: "0004" shows as "04" and "0012"
				// as "12".
				if (Long.valueOf(strSplitvalues[3]) > 9)
					paddedNumber += Long.valueOf(strSplitvalues[3]);
				else
					paddedNumber += "0" + Long.valueOf(strSplitvalues[3]);

				// Keeps tokens 0, 1 and 4 around the padded number and drops token 2 and anything
				// after token 4. For example, "A B C 0004 X.wav" shows as "A B 04 X".
				String titleText = strSplitvalues[0] + " " + strSplitvalues[1] + " "	+ paddedNumber + " " + strSplitvalues[4];

					title.setText(titleText.replaceAll(".wav", ""));
				
				try
		        {
					prefs = getSharedPreferences("demopref", Context.MODE_PRIVATE);
		        }
		        catch(Exception e)
		        {
		            Log.d("Exception",e.getMessage());
		        }

				// A missing status reads as "false", which renders as not uploaded.
				String uploadStatus= prefs.getString(fileName+"uploaded", "false");
				
				String strexpire = "";
				
				SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");

				// Formats as MM/dd/yyyy the same expiry time that getDir compares against the
				// current time.
				String dateString = formatter.format(new Date(prefs.getLong(fileName,0)));
				
				
				
				
				// A status that matches none of these branches leaves the expiry text empty. Rows
				// are reused, so every branch sets its text color; not uploaded takes the title's.
				if(uploadStatus.equals("false") || uploadStatus.equals("Not Uploaded") ){
					
					expiresdate.setTextColor(title.getTextColors());
					strexpire = "Not Uploaded, Expires on:"+dateString;
				}else if(uploadStatus.equals("Pending")){
					
					expiresdate.setTextColor(Color.argb(255, 255, 153, 0));
					strexpire = "Pending, Expires on:"+dateString;
				}else if(uploadStatus.equals("Transcribed")){
					
					expiresdate.setTextColor(Color.argb(255, 0, 153, 0));
					strexpire = "Transcribed, Expires on:"+dateString ;
				}else if(uploadStatus.equals("true")){
					
					expiresdate.setTextColor(Color.argb(255, 0, 0, 51));
					strexpire = "Uploaded, Expires on:"+dateString;
				}
				
				expiresdate.setText(strexpire);
				
				
				// Rows are recycled, so the delete button's visibility is set in both cases.
				if(delete.equals("true")){
					deletebtn.setVisibility(View.VISIBLE);
				}else{
					deletebtn.setVisibility(View.GONE);
					
					
				}
				// Replay passes the file's path and name as extras, unlike the new-recording
				// dialog.
				loadbtn.setOnClickListener(new OnClickListener()
	               {
	                  @Override
	                  public void onClick(View arg0)
	                  {
	                	  loadingbundle=new Bundle();
	                	 
	                	  
						loadingbundle.putString("ussername", "1000");
						loadingbundle.putString("password", "1000");
						loadingbundle.putString("path", filePath);
				        loadingbundle.putString("title", fileName);
						loadingbundle.putString("uploaded", "false");
	                	 Intent i1 = new Intent(Downloadlist.this,MainActivity.class);
	         			i1.putExtras(loadingbundle);
	         			startActivityForResult(i1,0);
	         			
	         			
	                  
	            	   }
	            	   
	         	 });
	               
     
               // Asks for confirmation, then deletes the file and rescans. The file's preference
               // entries are left in place.
               deletebtn.setOnClickListener(new OnClickListener() {

            	   	@Override
            	   	public void onClick(View arg0) {
            	   		AlertDialog.Builder alert = new AlertDialog.Builder(Downloadlist.this);

            	   		alert.setTitle("Are You Sure");
            	   		alert.setMessage("You want to delete patient dicatation.");

            	   		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            	   			public void onClick(DialogInterface dialog, int whichButton) {
            	   				
            	   				
            	   				File file = new File(filePath);
            	   				
            	   				file.delete();
		           	        	 getDir(root);
		           	      
            	   			}
            	   		});
            	   		alert.setNegativeButton("No",
            	   				new DialogInterface.OnClickListener() {
            	   					public void onClick(DialogInterface dialog,
            	   							int whichButton) {
            	   						dialog.cancel();
            	   					}
            	   				});
            	   		alert.show();

            	   	}
            	   });
			}
			
			

				
			return v;
		}

	}

}
