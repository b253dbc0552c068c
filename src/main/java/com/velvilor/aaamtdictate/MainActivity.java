/*
 * Records a WAV file to external storage, plays it back from a chosen position, and edits it by
 * recording a new chunk that is inserted into it or written over part of it. onClick drives a
 * State machine. Playback runs in PlayWavFileTask, which streams from the data start plus
 * currentSeekPositionBytes until the end of the file or until state becomes PLAYING_PAUSED. An
 * edit stops the recorder and picks an EditMode from the seek position and the chunk size. It then
 * runs SplitFileTask to cut the recording into split files and MergeFilesTask to join pieces and
 * the chunk into merged.wav, which replaces the recording. loadUIForRecordOrPlay rereads the
 * header after each change and resets the controls and the seek position.
 */
package com.velvilor.aaamtdictate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * currentWaveHeader, the seek fields, state, currentEditMode and pd are shared between the UI
 * thread and the background tasks. The tasks read them when they run, so an edit depends on these
 * values staying as onClick set them until the split and merge chain ends.
 */
public class MainActivity extends Activity implements View.OnClickListener 
{

	private WavAudioRecorder mRecorder;
	private final static String mSplitChunkPrefix="split";
	/**
	 * Every working file sits at the root of external storage. The split files are built from
	 * mExternalStoragePath and from getExternalStorageDirectory directly, and both name the same
	 * directory.
	 */
	private final static String mRecordFilePath=Environment.getExternalStorageDirectory()+"/testwave1.wav";
	private final static String mRecordedChunkPath=Environment.getExternalStorageDirectory()+"/recordedChunk.wav";
	private final static String mergedFilePath=Environment.getExternalStorageDirectory()+"/merged.wav";
	private final static String mExternalStoragePath=Environment.getExternalStorageDirectory().toString();
	/**
	 * Shown when an insert or overwrite is stopped. It is dismissed by the step that ends the
	 * edit: MergeFilesTask, SplitFileTask when the split fails, or the overwrite-from-start
	 * overflow branch directly.
	 */
	ProgressDialog pd;

	/**
	 * Written by MergeFilesTask from the header of its last input file, and then used for the
	 * sample rate and byte rate of the merged header.
	 */
	public int RECORDER_SAMPLERATE;

	/**
	 * Of these values, only PLAYING, PLAYING_PAUSED, BEFORE_RECORDING, RECORDING, RECORDING_INSERT
	 * and RECORDING_OVERWRITE are ever assigned. onClick tests the state to decide what each
	 * button does.
	 */
	private enum State {PLAYING,PLAYING_PAUSED,RESUMING_PLAYBACK, BEFORE_RECORDING,RECORDING,RECORDING_PAUSED,RESUMING_RECORDING,RECORDING_INSERT,RECORDING_OVERWRITE}

	/**
	 * Set in onClick before the split or merge starts. It is read in both onPostExecute methods to
	 * choose which files to join and which temporary files to delete.
	 */
	private enum EditMode {
		INSERT_BEFORE, INSERT_MIDDLE, INSERT_AFTER,
		OVERWRITE_FROM_0_OVERFLOW,OVERWRITE_FROM_0_UNDERFLOW,
		OVERWRITE_FROM_NONZERO_OVERFLOW,OVERWRITE_FROM_NONZERO_UNDERFLOW}

	private enum OverwriteMode {OVERWRITE_BEFORE,OVERWRITE_MIDDLE,OVERWRITE_AFTER}

	private WaveHeader currentWaveHeader;

	private SeekBar seekBar;
	private TextView textViewSeekBar, textViewSeekBar2;
	private Button btnControl, btnReset, btnInsert, btnOverwrite;
	/**
	 * Written on the UI thread by the Pause click and read by the playback loop on a background
	 * thread. Being volatile lets the loop see the pause.
	 */
	volatile State state;
	EditMode currentEditMode; 
	OverwriteMode overwriteMode;

	private float currentSeekPositionSeconds;
	/**
	 * Counts bytes after the 44-byte header, not from the file start. It is kept even so that it
	 * falls on a 16-bit sample boundary.
	 */
	private long currentSeekPositionBytes;
	private float totalSeconds;
	/**
	 * The playback file handle. It is opened only when null, then closed and set back to null at
	 * the end of each playback, so the next play opens it again.
	 */
	RandomAccessFile raf=null;
	String[] chunkFileNames= {};


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wave_recorder);

		seekBar = (SeekBar)findViewById(R.id.recordProgressBar);
		textViewSeekBar = (TextView)findViewById(R.id.songCurrentDurationLabel);
		textViewSeekBar2 = (TextView)findViewById(R.id.songTotalDurationLabel);
		btnControl=(Button)findViewById(R.id.btnControl);
		btnControl.setText("Record");
		btnReset=(Button)findViewById(R.id.btnReset);
		btnReset.setText("Reset");
		btnInsert=(Button)findViewById(R.id.btnInsert);
		btnInsert.setText("Insert");
		btnOverwrite=(Button)findViewById(R.id.btnOverwrite);
		btnOverwrite.setText("Overwrite");		

		// Called before the listeners are attached. It picks record mode or play mode by whether
		// the recording file exists.
		loadUIForRecordOrPlay();

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			int progress=0;
			@Override
			public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
				// Only a drag by the user moves the byte position. Progress set by playback leaves
				// it alone, because onProgressUpdate already sets currentSeekPositionBytes itself.
				if(fromUser){
					System.out.println("seekbar progress "+progressValue + " out of "+seekBar.getMax()+" by USER");	
					progress=progressValue;
					//Compute seekPositionByte as percentage into the totalByte count
					currentSeekPositionBytes=(long)((progress/1000.0) * (currentWaveHeader.getNumBytes()- 44));
					// An odd result is moved up to the next even byte so that playback and splits
					// start on a whole 16-bit sample. In the example, 333 becomes 334.
					if((currentSeekPositionBytes %2)!=0){
						currentSeekPositionBytes+=1;
					}
				}else{
					System.out.println("seekbar progress "+progressValue + " out of "+seekBar.getMax()+" NOT BY USER");	
				}
				//Use the same ratio to calculate the currentPositionSeconds
				currentSeekPositionSeconds=(float)((progressValue/1000.0) * (totalSeconds));

				textViewSeekBar.setText(currentSeekPositionSeconds+"/"+totalSeconds+" sec");
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
	     	}
		});

		btnControl.setOnClickListener(this);
		btnReset.setOnClickListener(this);
		btnInsert.setOnClickListener(this);
		btnOverwrite.setOnClickListener(this);
	}//onCreate() ends 


	/**
	 * Decides the mode by whether the recording exists. If it does, the header is read, the length
	 * in seconds is computed, the seek position goes back to 0, and every control is enabled with
	 * state PLAYING_PAUSED. If not, only Record stays usable and a recorder instance is fetched.
	 */
	public void loadUIForRecordOrPlay(){
		File file=new File (mRecordFilePath);
		if(file.exists()){
			extractAndDisplayHeaderInfo();
			// Assumes 2 bytes per frame. For example, a 88244-byte file holds 88200 data bytes,
			// which is 44100 frames, or 1.0 s at 44100 Hz.
			long totalNumOfFrames=(currentWaveHeader.getNumBytes()-44)/2;
			totalSeconds=(float)totalNumOfFrames/currentWaveHeader.getSampleRate();
			currentSeekPositionSeconds=0;
			currentSeekPositionBytes=0;
			textViewSeekBar.setText(seekBar.getProgress()+"/"+totalSeconds+" sec");			
			btnControl.setText("Play");
			btnControl.setEnabled(true);
			btnReset.setEnabled(true);
			btnInsert.setEnabled(true);
			btnOverwrite.setEnabled(true);
			seekBar.setEnabled(true);
			state=State.PLAYING_PAUSED;
		}else{
			btnControl.setText("Record");
			btnReset.setEnabled(false);
			btnInsert.setEnabled(false);
			btnOverwrite.setEnabled(false);
			seekBar.setEnabled(false);
			state=State.BEFORE_RECORDING;
			// Fetched here so that the first Record click has a recorder to start. The stop branch
			// sets the field to null after release.
			mRecorder = WavAudioRecorder.getInstance();
		}
	}//loadUIForRecordOrPlay() ends

	@Override
	public void onClick(View v) {
		System.out.println("Button Clicked");
		switch(v.getId())
		{
		case R.id.btnControl:
			System.out.println("Button Clicked was Play button");
			if(state==State.PLAYING_PAUSED){
				System.out.println("Before playWav()");
				// Playback runs off the UI thread. The seek bar and the edit buttons are disabled
				// so that the position and the file stay fixed while it plays.
				new PlayWavFileTask().execute();
				seekBar.setEnabled(false);
				btnControl.setText("Pause");
				btnReset.setEnabled(false);
				btnInsert.setEnabled(false);
				btnOverwrite.setEnabled(false);
				
			}else if(state==State.PLAYING){
				// Setting PLAYING_PAUSED ends the loop in PlayWavFileTask, which then stops and
				// releases the track. Its onPostExecute restores these same controls.
				state=State.PLAYING_PAUSED;
				btnControl.setText("Play");
				btnReset.setEnabled(true);
				btnInsert.setEnabled(true);
				btnOverwrite.setEnabled(true);
				seekBar.setEnabled(true);
			}else if(state==State.BEFORE_RECORDING)			{
				if(mRecorder!=null){
					Log.w("@@Recorder Initialized","@@Recorder Initialized");
					
					mRecorder.setOutputFile(mRecordFilePath);
					// The recorder is started only from INITIALIZING. In ERROR, the instance is
					// released and replaced, and nothing starts until the user clicks again.
					if(WavAudioRecorder.State.INITIALIZING == mRecorder.getState()){
						mRecorder.prepare();
						mRecorder.start();
						btnControl.setText("Stop");
						state=State.RECORDING;
					}else if(WavAudioRecorder.State.ERROR ==mRecorder.getState()){
						mRecorder.release();
						mRecorder=WavAudioRecorder.getInstance();
						mRecorder.setOutputFile(mRecordFilePath);
						Log.w("@@Recorder Not Intialized","@@Recorder Not Intialized");
					}
				}else{
					Log.w("@@Recorder Not Created","@@Recorder Not Created");
				}
			}else if(state==State.RECORDING)			{
				// The recorder is stopped before it is released and then dropped. Reloading finds
				// the new file and switches to play mode.
				mRecorder.stop();
				mRecorder.release();
				mRecorder = null;
				loadUIForRecordOrPlay();
			}else if(state==State.RECORDING_PAUSED)			{

			}
			break;
		case R.id.btnReset:
			// Deleting the file and reloading returns the screen to record mode, with a fresh
			// recorder instance.
			File file=new File (mRecordFilePath);
			if(file.exists()){
				file.delete();
			}
			currentSeekPositionSeconds=0;
			currentSeekPositionBytes=0;
			totalSeconds=0;
			seekBar.setProgress(0);
			textViewSeekBar.setText(currentSeekPositionSeconds+"/"+totalSeconds+" sec");			
			loadUIForRecordOrPlay();
			break;
		case R.id.btnInsert:
			if(state==State.PLAYING_PAUSED){
					// The new audio goes to recordedChunk.wav, so the recording itself is
					// untouched until the merge. All other controls are locked while it records.
					mRecorder=WavAudioRecorder.getInstance();
				mRecorder.setOutputFile(mRecordedChunkPath);
				if(WavAudioRecorder.State.INITIALIZING == mRecorder.getState()){
					mRecorder.prepare();
					mRecorder.start();
					btnInsert.setText("Stop Insert");
					state=State.RECORDING_INSERT;
					seekBar.setEnabled(false);
					btnReset.setEnabled(false);
					btnControl.setEnabled(false);
					btnOverwrite.setEnabled(false);

				}else if(WavAudioRecorder.State.ERROR ==mRecorder.getState()){
					mRecorder.release();
					mRecorder=WavAudioRecorder.getInstance();
					mRecorder.setOutputFile(mRecordedChunkPath);
					Log.w("@@Recorder Not Intialized","@@Recorder Not Intialized");
				}
			}else if(state==State.RECORDING_INSERT){
				// Uses the indeterminate, non-cancelable form of the dialog. It stays up until the
				// chain of tasks started below dismisses it.
				pd=ProgressDialog.show(MainActivity.this, "Insert", "Processing...", true,
						false);
				mRecorder.stop();
				mRecorder.release();
				mRecorder = null;
				btnInsert.setText("Insert");
				btnInsert.setEnabled(false);
				//Logic for insert starts here
				if(currentSeekPositionBytes==0){
					currentEditMode=EditMode.INSERT_BEFORE;
					String[] arr={"recordedChunk.wav","testwave1.wav"};
					new MergeFilesTask().execute(arr);
				}else if(currentSeekPositionBytes>= currentWaveHeader.getNumBytes()-44){
					currentEditMode=EditMode.INSERT_AFTER;
					String[] arr={"testwave1.wav","recordedChunk.wav"};
					new MergeFilesTask().execute(arr);
				}else{ //Do middle operation
					currentEditMode=EditMode.INSERT_MIDDLE;					
					//use	currentSeekPositionBytes to split the file into two files split0, split1
					Long[] splitMarkerBytePositions ={(long) 44,44+currentSeekPositionBytes,
							(long)currentWaveHeader.getNumBytes()};
					// Markers are absolute file offsets. The first split holds the data before the
					// seek point and the second holds the rest, and the chunk is placed between
					// them once the split completes.
					new SplitFileTask().execute(splitMarkerBytePositions);
				}
			}
			break;
		case R.id.btnOverwrite:
			if(state==State.PLAYING_PAUSED){
				mRecorder=WavAudioRecorder.getInstance();
				mRecorder.setOutputFile(mRecordedChunkPath);
				if(WavAudioRecorder.State.INITIALIZING == mRecorder.getState()){
					mRecorder.prepare();
					mRecorder.start();
					btnOverwrite.setText("Stop Overwrite");
					state=State.RECORDING_OVERWRITE;
					seekBar.setEnabled(false);
					btnReset.setEnabled(false);
					btnControl.setEnabled(false);
					btnInsert.setEnabled(false);
				}else if(WavAudioRecorder.State.ERROR ==mRecorder.getState()){
					mRecorder.release();
					mRecorder=WavAudioRecorder.getInstance();
					mRecorder.setOutputFile(mRecordedChunkPath);
					Log.w("@@Recorder Not Intialized","@@Recorder Not Intialized");
				}
			}else if(state==State.RECORDING_OVERWRITE){
				pd=ProgressDialog.show(MainActivity.this, "Overwrite", "Processing...", true,
						false);
				mRecorder.stop();
				mRecorder.release();
				mRecorder = null;
				btnOverwrite.setText("Overwrite");
				btnOverwrite.setEnabled(false);
				
				File recordedChunkFile=new File(mRecordedChunkPath);				
				// Only the data bytes count, so the chunk's own 44-byte header is left out of the
				// comparison.
				long recordedChunkByteSize= recordedChunkFile.length()-44;
				long remainingOriginalFileSize=currentWaveHeader.getNumBytes()-44-currentSeekPositionBytes;
				
				
				System.out.println("recordedChunkByteSize="+recordedChunkByteSize+"\n"+
													"remainingOriginalFileSize="+remainingOriginalFileSize+"\n"
												+"currentWaveHeader.getNumBytes()="+currentWaveHeader.getNumBytes()+
												"\n"+	"currentSeekPositionBytes="+currentSeekPositionBytes);

				// Four cases depend on whether the seek is at the start and whether the chunk is
				// shorter than the data left after the seek (underflow) or at least as long
				// (overflow).
				if(currentSeekPositionBytes==0){
					if(remainingOriginalFileSize>recordedChunkByteSize){//underflow
						//Do a file split at recordedChunkByteSize and then a merge then Delete the original and rename new file
						currentEditMode=EditMode.OVERWRITE_FROM_0_UNDERFLOW;
						// Example: 10000 data bytes and a 3000-byte chunk give markers 44, 3044,
						// 10044. split0 is the first 3000 bytes, which get replaced. split1 is the
						// tail, which is later appended after the chunk.
						Long[] splitMarkerBytePositions ={(long) 44,44+currentSeekPositionBytes+recordedChunkByteSize,
								(long)currentWaveHeader.getNumBytes()};
						new SplitFileTask().execute(splitMarkerBytePositions);
					}else{//overflow
						//Delete the original and rename new file
						currentEditMode=EditMode.OVERWRITE_FROM_0_OVERFLOW;
						// The chunk covers all of the old audio, so it simply takes the
						// recording's name. No task runs, so the UI is reloaded and the dialog
						// dismissed here.
						File originalFile=new File(mRecordFilePath);
						if(originalFile.exists()){
							originalFile.delete();
						}
						if(recordedChunkFile.exists()){
							recordedChunkFile.renameTo(originalFile);
						}
						loadUIForRecordOrPlay();
						pd.dismiss();
						
					}
				}else{
					if(remainingOriginalFileSize>recordedChunkByteSize){//underflow
						//OVERWRITE_FROM_NONZERO_UNDERFLOW
						currentEditMode=EditMode.OVERWRITE_FROM_NONZERO_UNDERFLOW;
						// Example: 10000 data bytes, seek 4000 and a 2000-byte chunk give markers
						// 44, 4044, 6044, 10044. split1 is the 2000 bytes being replaced, and
						// split0 and split2 are kept around the chunk.
						Long[] splitMarkerBytePositions ={(long) 44,44+currentSeekPositionBytes,44+currentSeekPositionBytes+recordedChunkByteSize,
								(long)currentWaveHeader.getNumBytes()};
						new SplitFileTask().execute(splitMarkerBytePositions);
					}else{//overflow
						//OVERWRITE_FROM_NONZERO_OVERFLOW
						currentEditMode=EditMode.OVERWRITE_FROM_NONZERO_OVERFLOW;
						// Example: seek 4000 and an 8000-byte chunk with 6000 bytes left give
						// markers 44, 4044, 10044. Only split0 is kept, followed by the chunk.
						Long[] splitMarkerBytePositions ={(long) 44,44+currentSeekPositionBytes,
								(long)currentWaveHeader.getNumBytes()};
						new SplitFileTask().execute(splitMarkerBytePositions);
					}
				}
			}
			break;

		}
	}



	/**
	 * Replaces currentWaveHeader with a new WaveHeader filled from the start of the recording. If
	 * opening or reading fails, the stack trace is printed and the field keeps the new object.
	 */
	public void extractAndDisplayHeaderInfo(){

		currentWaveHeader=new WaveHeader();

		System.out.println("Inside extractAndDisplayHeaderInfo ");
		try (FileInputStream fin = new FileInputStream(mRecordFilePath);
				DataInputStream din = new DataInputStream(fin)) {

			currentWaveHeader.read(din);

			System.out.println("WAVE_HEADER "+currentWaveHeader);

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Does the same streaming as PlayWavFileTask, but on the caller's thread. It blocks until the
	 * end of the file or until state stops being PLAYING, and it publishes no progress.
	 */
	public void playWav(){
		System.out.println("Inside playWave()");

		AudioTrack at;
		int bufSize;

		if (currentWaveHeader.getNumChannels() == 1) {

			int minBufSize = AudioTrack.getMinBufferSize(currentWaveHeader.getSampleRate(),
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			bufSize=512;
			at = new AudioTrack(AudioManager.STREAM_MUSIC,
					currentWaveHeader.getSampleRate(),
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					minBufSize, AudioTrack.MODE_STREAM);

		} else {

			int minBufSize = AudioTrack.getMinBufferSize(currentWaveHeader.getSampleRate(),
					AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
			bufSize=1024;
			at = new AudioTrack(AudioManager.STREAM_MUSIC,
					currentWaveHeader.getSampleRate(),
					AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT,
					minBufSize, AudioTrack.MODE_STREAM);

		}		
		byte s[] = new byte[bufSize];
		try {
			if(raf==null){
				raf = new RandomAccessFile(mRecordFilePath, "r");
			}
			raf.seek(44+currentSeekPositionBytes);
			at.play();
			state=State.PLAYING;
			int i = 0;

			while( (i = raf.read(s, 0, bufSize) ) > -1 && state==State.PLAYING){
				at.write(s, 0, i);
			}
			/*
			 * Forcefully stop the playback by calling at.stop();
			 */
			at.stop();
			at.release();
			raf.close();
			raf=null;
			state=State.PLAYING_PAUSED;
		} catch (FileNotFoundException e) {
			state=State.PLAYING_PAUSED;
			e.printStackTrace();
		} catch (IOException e) {
			state=State.PLAYING_PAUSED;
			e.printStackTrace();
		}


	}


	@Override
	public void onDestroy(){
		super.onDestroy();
		// Releases a recorder still held from a recording or edit that was never stopped.
		if (mRecorder != null){
			mRecorder.release();
		}
	}


	/**
	 * Streams PCM data from the recording to an AudioTrack on a background thread and moves the
	 * seek bar as it goes. Pausing is done by changing the shared state field.
	 */
	private class PlayWavFileTask extends AsyncTask<String, Long, String> {

		@Override
		protected String doInBackground(final String... args) {
			System.out.println("Inside playWave()");

			AudioTrack at;
			int bufSize;			

			// Output is mono or stereo to match the header. Each read moves 512 bytes for mono or
			// 1024 for stereo, and the track's own buffer is the platform minimum for that format.
			if (currentWaveHeader.getNumChannels() == 1) {

				int minBufSize = AudioTrack.getMinBufferSize(currentWaveHeader.getSampleRate(),
						AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
				bufSize=512;
				at = new AudioTrack(AudioManager.STREAM_MUSIC,
						currentWaveHeader.getSampleRate(),
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						minBufSize, AudioTrack.MODE_STREAM);

			} else {

				int minBufSize = AudioTrack.getMinBufferSize(currentWaveHeader.getSampleRate(),
						AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
				bufSize=1024;
				at = new AudioTrack(AudioManager.STREAM_MUSIC,
						currentWaveHeader.getSampleRate(),
						AudioFormat.CHANNEL_OUT_STEREO,
						AudioFormat.ENCODING_PCM_16BIT,
						minBufSize, AudioTrack.MODE_STREAM);

			}
			byte s[] = new byte[bufSize];
			try {
				if(raf==null){
					System.out.println("Raf was null. created new raf object");
					raf = new RandomAccessFile(mRecordFilePath, "r");
				}
				// Starts at the data start plus the saved offset, so playback resumes where the
				// seek bar or the last pause left it.
				raf.seek(44+currentSeekPositionBytes);
				at.play();
				System.out.println("after at.play()");
				state=State.PLAYING;
				int i = 0;

				// Stops when read returns -1 at the end of the file, or when the UI thread has set
				// PLAYING_PAUSED. The check happens once per buffer, so a pause takes effect after
				// the current write.
				while( (i = raf.read(s, 0, bufSize) ) > -1 && state!=State.PLAYING_PAUSED){
					System.out.println("Inside while loop");
					at.write(s, 0, i);
					// The file pointer includes the header, and onProgressUpdate removes those 44
					// bytes on the UI thread.
					publishProgress(raf.getFilePointer());
				}
				/*
				 * Forcefully stop the playback by calling at.stop();
				 */
				at.stop();
				// The track is released and the file closed and nulled, so the next play opens a
				// new handle and seeks again.
				at.release();
				raf.close();
				raf=null;
				state=State.PLAYING_PAUSED;
			} catch (FileNotFoundException e) {
				state=State.PLAYING_PAUSED;
				at.release();
				e.printStackTrace();
			} catch (IOException e) {
				state=State.PLAYING_PAUSED;
				// A failed read or seek must not leave the track and the file open.
				at.release();
				try {
					raf.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				raf=null;
				e.printStackTrace();
			}


			return "emptyResultStr";
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			System.out.println("Inside onProgressUpdate with progress "+progress[0]);

			long currentBytePosition=progress[0];			
			// Example: pointer 22094 with getNumBytes 88244 gives (22050 / 88244) * 1000, which is
			// 249.87 and truncates to 249.
			int seekBarCurrentValue=(int)(((currentBytePosition - 44)/((float)currentWaveHeader.getNumBytes())) * 1000);

			// Keeps the resume point in sync, counted from the first sample as the seek bar counts
			// it, so a pause continues from here.
			currentSeekPositionBytes=currentBytePosition - 44;
			seekBar.setProgress(seekBarCurrentValue);


		}

		@Override
		protected void onPostExecute(final String results) {

			System.out.println("Inside onPostExecute of PlayWavFileTask");
			// Runs on the UI thread whether the loop ended at the end of the file or on a pause,
			// and puts the screen back in play mode.
			state=State.PLAYING_PAUSED;
			btnControl.setText("Play");
			btnReset.setEnabled(true);
			btnInsert.setEnabled(true);
			btnOverwrite.setEnabled(true);
			seekBar.setEnabled(true);

		}
	}//PlayWavFileTask {} ends	


	/**
	 * Cuts the recording's data into the pieces split0.wav, split1.wav and so on between
	 * consecutive markers. Each piece is given its own 44-byte header, and then the merge for the
	 * current EditMode is started.
	 */
	private class SplitFileTask extends AsyncTask<Long,Void, Integer>
	{

		@Override
		protected Integer doInBackground(Long... splitMarkersInBytes) {

			DataInputStream dis=null;
			DataOutputStream amplifyOutputStream=null;
			try {
				dis=new DataInputStream(new BufferedInputStream(new FileInputStream(mRecordFilePath)));
				//Now skip the wav header;
				dis.skip(44);

				// The input is read only forward. The markers must therefore rise, and the first
				// one must be 44, which is where the skip leaves the stream.
				for(int i=0;(i<splitMarkersInBytes.length-1);i++){

					// Example: markers 44, 4044 and 10044 give pieces of 4000 and 6000 bytes,
					// which are 2000 and 3000 samples.
					long size = splitMarkersInBytes[i+1]-splitMarkersInBytes[i];
					byte[] dataBytes = new byte[2];
					float dataInFloat=0;
					short outputSample;


					// Piece i goes to split<i>.wav under the storage root, replacing any earlier
					// file of that name.
					amplifyOutputStream=new DataOutputStream(new BufferedOutputStream(new FileOutputStream(Environment.getExternalStorageDirectory()+"/"+mSplitChunkPrefix+i+".wav")));
					// Room for the header, written over it below.
					amplifyOutputStream.write(new byte[44]);

					// Copies one 16-bit sample, which is 2 bytes, per pass. A piece of odd size
					// drops its last byte.
					for(int b=0;(b<(size/2));b++){
						try {
							dataBytes[0] = dis.readByte();
							dataBytes[1] = dis.readByte();
						} catch (EOFException eof) {
							amplifyOutputStream.close();
						}
						// Divides by a constant and then multiplies by the same constant with
						// rounding, so the sample written equals the sample read.
						dataInFloat = ByteBuffer.wrap(dataBytes).order(ByteOrder.LITTLE_ENDIAN).getShort() / 37268.0f;
						outputSample=(short) Math.round(dataInFloat * 37268.0f);

						//write data to output file
						byte[] dataFin = new byte[2];
						// Writes the low byte first, keeping the little-endian sample order of WAV
						// data.
						dataFin[0] = (byte)(outputSample & 0xFF);
						dataFin[1] = (byte)((outputSample >> 8) & 0xFF);
						amplifyOutputStream.write(dataFin, 0, 2);
					}

					// Closing flushes the buffered bytes, so the size read next is the full length
					// before the header is rewritten in place.
					amplifyOutputStream.close();

					//Write the header shit
					/**
					 * Start Writing the wav Header here
					 */
					long fileSize=0;

					try {
						FileInputStream fin=new FileInputStream(mExternalStoragePath+"/"+mSplitChunkPrefix+i+".wav");
						// This length includes the 44 placeholder bytes, and it is stored as the
						// data size.
						fileSize=fin.getChannel().size();
						fin.close();
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
						return 0;
					} catch (IOException e1) {
						e1.printStackTrace();
						return 0;
					}

					int RECORDER_SAMPLERATE=currentWaveHeader.getSampleRate();
					final int RECORDER_BPP=16;
					long totalAudioLen = fileSize;
					// The data-size field is the whole file length, header included, as the recorder
					// writes it, and the RIFF size field is 36 more. For example, 88244 gives 88280.
					long totalDataLen = totalAudioLen + 36;
					long longSampleRate = RECORDER_SAMPLERATE;
					// The header always declares mono with a block align of 2, whatever the
					// source's channel count.
					int channels = 1;
					// Example: 16 * 44100 * 1 / 8 = 88200 bytes per second.
					long byteRate = RECORDER_BPP * RECORDER_SAMPLERATE * channels/8;

					byte[] temp_head = new byte[44];

					temp_head[0] = 'R'; // RIFF/WAVE header
					temp_head[1] = 'I';
					temp_head[2] = 'F';
					temp_head[3] = 'F';
					temp_head[4] = (byte) (totalDataLen & 0xff);
					temp_head[5] = (byte) ((totalDataLen >> 8) & 0xff);
					temp_head[6] = (byte) ((totalDataLen >> 16) & 0xff);
					temp_head[7] = (byte) ((totalDataLen >> 24) & 0xff);
					temp_head[8] = 'W';
					temp_head[9] = 'A';
					temp_head[10] = 'V';
					temp_head[11] = 'E';
					temp_head[12] = 'f'; // 'fmt ' chunk
					temp_head[13] = 'm';
					temp_head[14] = 't';
					temp_head[15] = ' ';
					temp_head[16] = 16; // 4 bytes: size of 'fmt ' chunk
					temp_head[17] = 0;
					temp_head[18] = 0;
					temp_head[19] = 0;
					temp_head[20] = 1; // format = 1
					temp_head[21] = 0;
					temp_head[22] = (byte) channels;
					temp_head[23] = 0;
					temp_head[24] = (byte) (longSampleRate & 0xff);
					temp_head[25] = (byte) ((longSampleRate >> 8) & 0xff);
					temp_head[26] = (byte) ((longSampleRate >> 16) & 0xff);
					temp_head[27] = (byte) ((longSampleRate >> 24) & 0xff);
					temp_head[28] = (byte) (byteRate & 0xff);
					temp_head[29] = (byte) ((byteRate >> 8) & 0xff);
					temp_head[30] = (byte) ((byteRate >> 16) & 0xff);
					temp_head[31] = (byte) ((byteRate >> 24) & 0xff);
					temp_head[32] = 2; // block align
					temp_head[33] = 0;
					temp_head[34] = RECORDER_BPP; // bits per sample
					temp_head[35] = 0;
					temp_head[36] = 'd';
					temp_head[37] = 'a';
					temp_head[38] = 't';
					temp_head[39] = 'a';
					temp_head[40] = (byte) (totalAudioLen & 0xff);
					temp_head[41] = (byte) ((totalAudioLen >> 8) & 0xff);
					temp_head[42] = (byte) ((totalAudioLen >> 16) & 0xff);
					temp_head[43] = (byte) ((totalAudioLen >> 24) & 0xff);

					try {
						//Open RandomAccessFileDescriptor
						RandomAccessFile rFile=new RandomAccessFile(Environment.getExternalStorageDirectory()+"/"+mSplitChunkPrefix+i+".wav", "rw");
						//Start writing header			      
						rFile.seek(0);
						// Writes over the 44 zero bytes at the start of the piece, leaving the
						// samples after them as they are.
						rFile.write(temp_head);
						//Close RandomAccessFileDescriptor
						rFile.close();			        		
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return 0;
					} catch (IOException e) {
						e.printStackTrace();
						return 0;
					}  
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return 0;
			} catch (IOException e) {
				e.printStackTrace();
				return 0;
			} finally {
				// Closes what an error left open.
				try {
					if(dis!=null) dis.close();
					if(amplifyOutputStream!=null) amplifyOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// The number of pieces is one less than the number of markers. onPostExecute treats 0
			// as failure.
			return splitMarkersInBytes.length-1;
		}		


		/**
		 * The UI Thread(Event dispatching thread)
		 */
		@Override
		protected void onPostExecute(Integer  numOfSplitFiles) {
			// Each mode joins the pieces it keeps with recordedChunk.wav in playback order. The
			// pieces left out are the audio being overwritten.
			System.out.println("Inside onPostExecute of SplitFileTask with numOfSplitFiles "+numOfSplitFiles);
			// The files merged here depend on currentEditMode, which was set when the edit was
			// started. No pieces means the split failed, and the recording is kept as it was.
			if(numOfSplitFiles==0){
				loadUIForRecordOrPlay();
				pd.dismiss();
			}else if(currentEditMode==EditMode.INSERT_MIDDLE){
				//now fire the merge task to merge splitFile+numOfSplitFiles
				String[] arr={(mSplitChunkPrefix+0+".wav"), ("recordedChunk.wav"), (mSplitChunkPrefix+1+".wav")};
				new MergeFilesTask().execute(arr);
			}else if(currentEditMode==EditMode.OVERWRITE_FROM_0_UNDERFLOW){
				// split0, the overwritten prefix, is left out, and the chunk is followed by the
				// old tail.
				String[] arr={("recordedChunk.wav"), (mSplitChunkPrefix+1+".wav")};
				new MergeFilesTask().execute(arr);
			}else if(currentEditMode==EditMode.OVERWRITE_FROM_NONZERO_UNDERFLOW){
				// split1 is the stretch the chunk replaces, so it is skipped.
				String[] arr={(mSplitChunkPrefix+0+".wav"),("recordedChunk.wav"), (mSplitChunkPrefix+2+".wav")};
				new MergeFilesTask().execute(arr);
			}else if(currentEditMode==EditMode.OVERWRITE_FROM_NONZERO_OVERFLOW){
				// Everything after the seek point is dropped, because the chunk runs past the old
				// end.
				String[] arr={(mSplitChunkPrefix+0+".wav"),("recordedChunk.wav")};
				new MergeFilesTask().execute(arr);
			}
		}
	}//SplitFileTask {} ends	


	/**
	 * Joins the data of the named files from the storage root, in the order given, into merged.wav
	 * under a new mono 16-bit header. It then replaces the recording with the result and deletes
	 * the temporary files for the current EditMode.
	 */
	private class MergeFilesTask extends AsyncTask<String,Void, Integer>
	{
		@Override
		protected Integer doInBackground(String... selection) {

			//Copy the first dataOutputStream from the first file
			//And then the for loop does the additional stuff from the other files.

			try {
				//Instantiate One or More DataInputStream
				DataOutputStream amplifyOutputStream=new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mergedFilePath)));
				// Room for the header, written over it below.
				amplifyOutputStream.write(new byte[44]);
				// One input stream per file, each positioned at that file's data before copying
				// starts.
				DataInputStream[] mergeFilesStream=new DataInputStream[selection.length];

				long[] sizes=new long[selection.length];
				//compute the number of 16-bit samples of each file
				for(int i=0;i<selection.length;i++){
					// Example: an 88244-byte file gives (88244 - 44) / 2 = 44100 samples.
					sizes[i] = (new File(mExternalStoragePath+"/"+selection[i]).length()- 44)/2;
				}


				//Now connect the file input streams of each of the splitFiles 
				for(int i=0;i<selection.length;i++){
					mergeFilesStream[i]=new DataInputStream(new BufferedInputStream(new FileInputStream(mExternalStoragePath+"/"+selection[i])));
					// The last file's header is parsed as it is skipped. Skipping 24 bytes,
					// reading 4 and skipping 16 more passes exactly 44 bytes, so every stream ends
					// up at its data.
					if(i==(selection.length-1)){
						//the last file's header supplies the sample rate of the merged file
						mergeFilesStream[i].skip(24);
						byte[] sampleRt=new byte[4];
						mergeFilesStream[i].read(sampleRt);
						ByteBuffer bbInt = ByteBuffer.wrap(sampleRt).order(ByteOrder.LITTLE_ENDIAN);
						// Reads the 4-byte little-endian sample rate found at header offset 24.
						RECORDER_SAMPLERATE=bbInt.getInt();
						mergeFilesStream[i].skip(16);
					}
					else{
						mergeFilesStream[i].skip(44);
					}

				}

				byte[] dataBytes = new byte[2];
				short outputSample;
				float dataInFloat;

				//Append the samples of each file in order
				for(int b=0;b<selection.length;b++){
					// Copies each file's samples one after another, so the output holds the files
					// back to back with no gap.
					for(int i=0;i<(int)sizes[b];i++){

						try {
							dataBytes[0] = mergeFilesStream[b].readByte();
							dataBytes[1] = mergeFilesStream[b].readByte();
						} catch (EOFException eof) {
							amplifyOutputStream.close();
						}
						dataInFloat = ByteBuffer.wrap(dataBytes).order(ByteOrder.LITTLE_ENDIAN).getShort() / 37268.0f;
						outputSample=(short) Math.round(dataInFloat * 37268.0f);

						//write data to output file
						byte[] dataFin = new byte[2];
						dataFin[0] = (byte)(outputSample & 0xFF);
						dataFin[1] = (byte)((outputSample >> 8) & 0xFF);
						amplifyOutputStream.write(dataFin, 0, 2);


					}
				}

				// Closing flushes the output before its length is taken for the header.
				amplifyOutputStream.close();
				for(int i=0;i<selection.length;i++){
					mergeFilesStream[i].close();
				}	        	        	
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return 0;
			} catch (IOException e) {
				e.printStackTrace();
				return 0;
			}

			/**
			 * Start Writing the wav Header here
			 */
			long fileSize=0;

			try {
				FileInputStream fin=new FileInputStream(mergedFilePath);
				fileSize=fin.getChannel().size();
				fin.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return 0;
			} catch (IOException e1) {
				e1.printStackTrace();
				return 0;
			}

			final int RECORDER_BPP=16;
			// As in SplitFileTask, the data size is the whole file length, and the RIFF size is 36
			// more.
			long totalAudioLen = fileSize;
			long totalDataLen = totalAudioLen + 36;
			long longSampleRate = RECORDER_SAMPLERATE;
			int channels = 1;
			long byteRate = RECORDER_BPP * RECORDER_SAMPLERATE * channels/8;

			byte[] temp_head = new byte[44];

			temp_head[0] = 'R'; // RIFF/WAVE header
			temp_head[1] = 'I';
			temp_head[2] = 'F';
			temp_head[3] = 'F';
			temp_head[4] = (byte) (totalDataLen & 0xff);
			temp_head[5] = (byte) ((totalDataLen >> 8) & 0xff);
			temp_head[6] = (byte) ((totalDataLen >> 16) & 0xff);
			temp_head[7] = (byte) ((totalDataLen >> 24) & 0xff);
			temp_head[8] = 'W';
			temp_head[9] = 'A';
			temp_head[10] = 'V';
			temp_head[11] = 'E';
			temp_head[12] = 'f'; // 'fmt ' chunk
			temp_head[13] = 'm';
			temp_head[14] = 't';
			temp_head[15] = ' ';
			temp_head[16] = 16; // 4 bytes: size of 'fmt ' chunk
			temp_head[17] = 0;
			temp_head[18] = 0;
			temp_head[19] = 0;
			temp_head[20] = 1; // format = 1
			temp_head[21] = 0;
			temp_head[22] = (byte) channels;
			temp_head[23] = 0;
			temp_head[24] = (byte) (longSampleRate & 0xff);
			temp_head[25] = (byte) ((longSampleRate >> 8) & 0xff);
			temp_head[26] = (byte) ((longSampleRate >> 16) & 0xff);
			temp_head[27] = (byte) ((longSampleRate >> 24) & 0xff);
			temp_head[28] = (byte) (byteRate & 0xff);
			temp_head[29] = (byte) ((byteRate >> 8) & 0xff);
			temp_head[30] = (byte) ((byteRate >> 16) & 0xff);
			temp_head[31] = (byte) ((byteRate >> 24) & 0xff);
			temp_head[32] = 2; // block align
			temp_head[33] = 0;
			temp_head[34] = RECORDER_BPP; // bits per sample
			temp_head[35] = 0;
			temp_head[36] = 'd';
			temp_head[37] = 'a';
			temp_head[38] = 't';
			temp_head[39] = 'a';
			temp_head[40] = (byte) (totalAudioLen & 0xff);
			temp_head[41] = (byte) ((totalAudioLen >> 8) & 0xff);
			temp_head[42] = (byte) ((totalAudioLen >> 16) & 0xff);
			temp_head[43] = (byte) ((totalAudioLen >> 24) & 0xff);

			try {
				//Open RandomAccessFileDescriptor
				RandomAccessFile rFile=new RandomAccessFile(mergedFilePath, "rw");
				//Start writing header			      
				rFile.seek(0);
				rFile.write(temp_head);
				//Close RandomAccessFileDescriptor
				rFile.close();			        		
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return 0;
			} catch (IOException e) {
				e.printStackTrace();
				return 0;
			}        	        	

			// Returns the number of inputs, while 0 marks failure to onPostExecute.
			return selection.length;
		}		


		/**
		 * The UI Thread(Event dispatching thread)
		 */
		@Override
		protected void onPostExecute(Integer  num_of_filesMerged) {
			// Runs on the UI thread. It is the only place an insert, or an overwrite that went
			// through a split, dismisses the dialog.
			System.out.println("Inside onPostExecute of MergeFilesTask with num_of_filesMerged "+num_of_filesMerged);

			// In each branch the original is deleted first so the merged file can take its name.
			// Temporary files are removed before the UI reloads. No files merged means the merge
			// failed, and the recording is kept as it was.
			if(num_of_filesMerged==0){
				loadUIForRecordOrPlay();
			}else if(currentEditMode==EditMode.INSERT_BEFORE){

				// Inserting at the start or the end makes no split files, so only the chunk and
				// the old recording are removed.
				File recordedChunkFile= new File (mRecordedChunkPath);
				if(recordedChunkFile.exists()){
					recordedChunkFile.delete();
				}

				File originalRecordFile=new File(mRecordFilePath);
				if(originalRecordFile.exists()){
					originalRecordFile.delete();
				}

				File mergedFile=new File(mergedFilePath);
				if(mergedFile.exists()){
					mergedFile.renameTo(originalRecordFile);
				}
				loadUIForRecordOrPlay();

			}else if(currentEditMode==EditMode.INSERT_AFTER){
				File recordedChunkFile= new File (mRecordedChunkPath);
				if(recordedChunkFile.exists()){
					recordedChunkFile.delete();
				}

				File originalRecordFile=new File(mRecordFilePath);
				if(originalRecordFile.exists()){
					originalRecordFile.delete();
				}

				File mergedFile=new File(mergedFilePath);
				if(mergedFile.exists()){
					mergedFile.renameTo(originalRecordFile);
				}
				loadUIForRecordOrPlay();

			}
			else if (currentEditMode==EditMode.INSERT_MIDDLE) {
				File recordedChunkFile= new File (mRecordedChunkPath);
				if(recordedChunkFile.exists()){
					recordedChunkFile.delete();
				}

				File originalRecordFile=new File(mRecordFilePath);
				if(originalRecordFile.exists()){
					originalRecordFile.delete();
				}

				// INSERT_MIDDLE made exactly split0 and split1.
				for(int i=0; i<2; i++){
					File splitFile=new File(mExternalStoragePath+"/"+mSplitChunkPrefix+i+".wav");
					if(splitFile.exists()){
						splitFile.delete();
					}
				}

				File mergedFile=new File(mergedFilePath);
				if(mergedFile.exists()){
					mergedFile.renameTo(originalRecordFile);
				}
				loadUIForRecordOrPlay();

			}else if (currentEditMode==EditMode.OVERWRITE_FROM_0_UNDERFLOW
					||currentEditMode==EditMode.OVERWRITE_FROM_NONZERO_UNDERFLOW
					||currentEditMode==EditMode.OVERWRITE_FROM_NONZERO_OVERFLOW) {
				File recordedChunkFile= new File (mRecordedChunkPath);
				if(recordedChunkFile.exists()){
					recordedChunkFile.delete();
				}

				File originalRecordFile=new File(mRecordFilePath);
				if(originalRecordFile.exists()){
					originalRecordFile.delete();
				}

				// Removes split0, split1 and, after an overwrite from the middle, split2.
				for(int i=0; i<3; i++){
					File splitFile=new File(mExternalStoragePath+"/"+mSplitChunkPrefix+i+".wav");
					if(splitFile.exists()){
						splitFile.delete();
					}
				}

				// A failed rename leaves no recording under the main path, and the reload then
				// falls back to record mode.
				File mergedFile=new File(mergedFilePath);
				if(mergedFile.exists()){
					mergedFile.renameTo(originalRecordFile);
				}
				loadUIForRecordOrPlay();

			}
			//dismiss progressDialog's
			pd.dismiss();

		}
	}//MergeFilesTask {} ends



}
