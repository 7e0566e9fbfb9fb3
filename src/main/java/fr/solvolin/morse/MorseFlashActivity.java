package fr.solvolin.morse;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Reads the typed text, converts it to dots, dashes and separators, and flashes it with the camera
 * torch on a background thread.
 */
public class MorseFlashActivity extends Activity {
	/**
	 * Written in place of each typed space; the thread waits four units for it.
	 */
	public static final char INTER_WORD_TOKEN = '/';
    /** The space character */
    public static final char INTER_LETTER_TOKEN = ' ';

	/** 
	 * The emission of a single dot is taken as the basic unit of time,
	 * and dash is three units. The space between symbols (dots and dashes)
	 * of the same letter is one unit. The space between letters is three times
	 * long, and the space between words is seven times long.
	 */
    public static final int UNIT_DURATION = 400;//milliseconds

    /**
	 * Translate this Morse Code:
	 * <code>
	 * A • −
	 * B − • • •
	 * C − • − •
	 * D − • •
	 * E •
	 * F • • − •
	 * G − − •
	 * H • • • •
	 * I • •
	 * J • − − − 
	 * K − • −
	 * L • − • •
	 * M − −
	 * N − •
	 * O − − −
	 * P • − − •
	 * Q − − • −
	 * R • − •
	 * S • • •
	 * T −
	 * U • • −
	 * V • • • −
	 * W • − −
	 * X − • • −
	 * Y − • − −
	 * Z − − • •
	 * 1 • − − − −
	 * 2 • • − − −
	 * 3 • • • − −
	 * 4 • • • • −
	 * 5 • • • • •
	 * 6 − • • • •
	 * 7  − − • • •
	 * 8  − − − • •
	 * 9 − − − − •
	 * 0 − − − − −
	 * </code>
	 */
	public static final String[] char2morse = new String[] {
		".-",
		"-...",
		"-.-.",
		"-..",
		".",
		"..-.",
		"--.",
		"....",
		"..",
		".---",

		"-.-",
		".-..",
		"--",
		"-.",
		"---",
		".--.",
		"--.-",
		".-.",
		"...",
		"-",
		"..-",

		"...-",
		".--",
		"-..-",
		"-.--",
		"--..",

		"-----",
		".----",
		"..---",
		"...--",
		"....-",

		".....",
		"-....",
		"--...",
		"---..",
		"----."		
	};
		
	/////////////////////////
	// GUI 
	
	private ProgressBar progressBar;
	private Button play;
	private Button pause;
	private Button stop;
	
    /** Unique handler used so that the creating thread can update the GUI. */
	private final Handler myHandler = new Handler();
	
	/** single thread to call the Morse processing */
	private FlashThread thread = null;

	/** Held by each run of the Morse processing, so that one run at a time uses the camera. */
	private static final ReentrantLock torch = new ReentrantLock();

	/**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        play = findViewById(R.id.play);
        pause = findViewById(R.id.pause);
        stop = findViewById(R.id.stop);
        progressBar = findViewById(R.id.progress);

        initGui();

        // Without a camera flash the play button is disabled, so a flashing session cannot be
        // started from it.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
        {
            // I assume the camera is not ready if the feature doesn't exist.
    		play.setEnabled(false);
        	Toast.makeText(this, "No camera installed", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Easy way to manage the flash even when the application is {@link #onPause() paused}
     */
    public void finish() {
        // Lets the loop end after the current symbol, so flashing does not go on once the activity
        // is closed.
        if (thread != null) thread.setEmit(false);
    	super.finish();
    }
 
    public void initGui() {
        progressBar.setProgress(0);
		play.setEnabled(true);
		pause.setEnabled(false);
		stop.setEnabled(false);
    }

    /**
     * Get the text that the user has typed in.
     */
    public String getText() {
        final EditText message = findViewById(R.id.message);
        return message.getText().toString();
    }
    
    /**
     * @param s English text to translate into Morse Code
     * @return The same text where each character is translated to its Morse 
     * equivalent.
     */
    public static String getMorse(final String s) {
    	String morse = "";
    	int index = -1;
		for (char c: s.toCharArray()) {
			if (c >= 'A' && c <= 'Z') {
				index = c - 'A';
			} else
			if (c >= 'a' && c <= 'z') {
				index = c - 'a';
			} else
			if (c >= '0' && c <= '9') {
				// Digits follow the 26 letters in char2morse, so '0' maps to index 26 and '7' to
				// 33, "--...".
				index = c - '0' + ('Z' - 'A') + 1;
			} else
			if (c == INTER_LETTER_TOKEN) {
				// A space adds only the word token; the letter before it already added its
				// trailing space, so "A B" gives ".- /-... ".
				morse += INTER_WORD_TOKEN;
			}
			// Characters other than letters, digits and space leave index at -1 and are dropped.
			if (index != -1) {
				morse += char2morse[index] + INTER_LETTER_TOKEN;
				index = -1;
			}
		}
    	return morse;
    }
    
    /**
     * Flashes the text 'message' in Morse Code.
     */
    public void play(View target) {
    	// A Thread can be started only once: a new one is made after the previous one was cleared
    	// by stop or by finishing the message, and a paused one runs again on a new Thread from pos.
    	if (thread == null) {
    		thread = new FlashThread(this);
            thread.start();
    	} else {
    		new Thread(thread).start();
    	}
    }
    
    /**
     * Pause the flashing session.
     * 
     * <b>Synchronizing threads</b> is a tricky business, but in this trivial example, 
     * this should be sufficient.
     */
    public synchronized void pause(View target) {
    	if (thread != null) thread.setEmit(false);
    	initGui();
    }
    
    /**
     * Stop the flashing session. If the play button is clicked after this method
     * is called, then the flashing session re-starts.
     */
    public synchronized void stop(View target) {
    	// Stops emission first, then drops the reference so the next play builds a new thread from
    	// the start of the message.
    	pause(null);
    	thread = null;
    }

    /**
     * Turns the camera flash on in torch mode for the given duration,
     * then turns it back off.
     * 
     * @throws InterruptedException 
     */
    public void flash(final int duration) throws InterruptedException {
    	Camera camera = null;
    	try {
			// The camera is opened and released for every symbol, and the finally block releases
			// it even if the sleep is interrupted.
			camera = Camera.open();
			if (camera != null){
				Camera.Parameters parameters = camera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(parameters);
				camera.startPreview();
				Thread.sleep(duration);
			}
				
		} finally {
			if (camera != null) {
				camera.stopPreview();
				camera.release();
			}
        }
    }
    
    public void gap(final int duration) throws InterruptedException {
		Thread.sleep(duration);
    }
    
    /**
     * A separate thread so as not to interfere with the GUI processing when we 
     * need to flash the light. 
     * <p>
     * The purpose is to process a '-' or '.' really quick, and initiate the necessary
     * pauses to have readable Morse code.
     * </p>
     * <p>
     * The processing is interrupted as soon as the pause button is pushed.
     * </p>
     */
    public class FlashThread extends Thread {

    	/** current location in 'message' */
    	private int pos = 0;
    	
    	/** Are we currently flashing or not */
    	private boolean emit = true;
    	
        private final char[] message;

    	/** What context do we have */
        private final Context context;
        
        /**
         * Sets up the process of flashing the phone's light
         * @param ctx the activity that created this process
         */
    	public FlashThread(final Context ctx) {
    		context = ctx;
        	// The message is converted once here; edits made while playing do not change it.
        	message = getMorse(getText()).toCharArray();
        	myHandler.post(new Runnable() {
        		public void run() {
                    // The maximum is the number of Morse symbols, which matches the range of pos.
                    progressBar.setMax(message.length);
        		}
        	});
    	}
    	
    	public void setEmit(boolean state) {
    		emit = state;
    	}
    	
    	public void run() {
    		// Waits while a run that Pause or Stop ended still flashes its current symbol.
    		torch.lock();
    		// Reset on each run, before Pause is enabled, so a paused thread that Play runs again
    		// goes on from pos.
    		emit = true;
    		myHandler.post(new Runnable() {      
        		public void run() {
        			play.setEnabled(false);
        			pause.setEnabled(true);
        			stop.setEnabled(true);
        		}
    		});
    		
    		try {
    			// The flag is checked only between symbols, so pause or stop takes effect only
    			// after the current flash and gap end.
    			while (pos < message.length && emit) {
        			char symb = message[pos];
	        		switch (symb) {
	        		case '.':
	                    flash(UNIT_DURATION);
	                    gap(UNIT_DURATION);
	        	    	break;
	        		case '-':
	                    flash(3*UNIT_DURATION);
	        			gap(UNIT_DURATION);
	        	    	break;
	        		case INTER_LETTER_TOKEN:
		        		// Each dot or dash already ends with a one-unit gap, so 1 + 2 gives the
		        		// three-unit gap between letters.
		        		gap(2*UNIT_DURATION);
	        	    	break;
	        		case INTER_WORD_TOKEN:
		        		// After a letter this follows its trailing space, so 1 + 2 + 4 gives the
		        		// seven-unit gap between words.
		        		gap(4*UNIT_DURATION);
	        	    	break;
	        		default:
	        			Log.d("Parsing", "Bad char: " + symb);
	        		}

                    // update the progress bar of the activity
                	myHandler.post(new Runnable() {      
                    	public void run() {
                            progressBar.setProgress(pos);
                    	}
                	});
	        		
        			// ... then move on to the next symbol
        			pos++;
    	    	}
    		} catch (Exception e) {
        		myHandler.post(new Runnable() {      
            		public void run() {
    	    			Log.e("Flash Morse", e.getLocalizedMessage());
    		            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            		}
        		});	
			} finally {
        		myHandler.post(new Runnable() {      
            		public void run() {
    		            Toast.makeText(context, context.getString(R.string.done), Toast.LENGTH_SHORT).show();
    					initGui();
    					// After a pause the thread is kept, with pos where it stopped; it is
    					// cleared only once the whole message was sent, unless Stop and Play
    					// already put a new one in its place.
    					if (pos >= message.length && thread == FlashThread.this) {
    						thread = null;
    					}
            		}
        		});	
        		torch.unlock();
			} // EO try
    	} // EO run	
    }
}
