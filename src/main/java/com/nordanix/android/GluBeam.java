package com.nordanix.android;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.provider.Settings;

import com.nordanix.platform.android.GluPlatformActivity;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Glu's Android Beam implementation.
 */
public class GluBeam {
	private static final int BEAM_EVENT_DEBUG_BIG_MESSAGE = 1000;
	private static final int BEAM_EVENT_DEBUG_UDID = 1001;
	private static final int BEAM_EVENT_DEBUG_ANYSIZE = 1002;
	
	private static final int BEAM_EVENT_QUEUE_PAYLOAD = 1;
	private static final int BEAM_EVENT_REMOVE_PAYLOAD = 2;
	private static final int BEAM_EVENT_REMOVE_ALL_PAYLOADS = 3;
	private static final int BEAM_EVENT_TICK = 4;
	private static final int BEAM_EVENT_DESTROY = 5;
	private static final int BEAM_EVENT_IS_DISABLED_BY_USER = 6;
	private static final int BEAM_EVENT_INIT_OUTGOING_DOMAIN_INFO = 7;
	
	/** Only a single outgoing record (stored under key 0) is kept at a time. */
	private static final boolean FIX_MULTIPLE_MESSAGE_BUG = true;
		
	static {
		try { System.loadLibrary("glubeam"); } catch(Throwable t) { }
		try { System.loadLibrary("glubeam_at"); } catch(Throwable t) { }
	}
	
	private static GluBeam instance = null;
	private static NdefMessage[] m_pendingMessages = null;
	
	//---------------------------------------

	private Activity m_activity = null;
	private NfcAdapter m_adapter = null;
	
	private Hashtable<Integer, NdefRecord> m_trueRecords = new Hashtable<Integer, NdefRecord>();
	private Vector<byte[]> m_incomingMessages = new Vector<byte[]>();
	private NdefRecord[] m_outgoingRecords = null;
	private int m_outgoingSize = 0;
	private String m_overrideNDEFType = null;
	private NFCListener m_listener = new NFCListener();

	//Incoming payloads starting with this prefix are skipped
	private static final byte[] IGNORE_MSG = new byte[] { 'c','o','m','.','n','o','r','d','a','n','i','x','.' };
	
	/**
	 * Private constructor.
	 */
	private GluBeam() {
		log("Instance created...");
		// Messages that arrived while no instance existed are queued here once and then cleared,
		// so they are never delivered twice.
		if(m_pendingMessages != null) {
			onMessagesReceivedI(m_pendingMessages);
			m_pendingMessages = null;
		}
	}
	
	/**
	 * Adds a packet to be queued for broadcast.
	 * @param packetHash Packet hash.
	 * @param payload payload
	 */
	private void addOutgoingRecord(int packetHash, byte[] payload) {		
		if(payload == null) return;
		
		if(m_overrideNDEFType == null) {
			m_overrideNDEFType = m_activity.getApplication().getPackageName();
			// Derived from the package name when not set by the init-domain event, e.g.
			// "com.example.game" becomes "nordanix.com:game". Computed once, then reused for every
			// later record.
			m_overrideNDEFType = "nordanix.com:" + m_overrideNDEFType.substring(m_overrideNDEFType.lastIndexOf('.') + 1);
		}
		final NdefRecord record = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, stringToByteArray(m_overrideNDEFType), new byte[0], payload);
		// Every record goes under key 0 whatever packetHash is, so a new payload always replaces
		// the previous one and at most one record is queued.
		if(m_trueRecords.containsKey(0)) {
			m_trueRecords.remove(0);
		}
		m_trueRecords.put(0, record);
		// The outgoing array must be rebuilt after every change, since createNdefMessage reads
		// only m_outgoingRecords, never m_trueRecords.
		resetRecordArray();
	}
	
	/**
	 * Returns whether an array starts with the byte array specified.
	 * @param array Array to check.
	 * @param startsWith array which should {@code array} start with
	 * @return true if {@code array} begins with {@code startsWith}.
	 */
	public static boolean baStartsWith(byte[] array, byte[] startsWith) {
		boolean startsWithIt = false;
		if(array.length >= startsWith.length) {
			startsWithIt = true;
			for(int i = 0; i < startsWith.length; i++) {
				if(array[i] != startsWith[i]) {
					startsWithIt = false;
					break;
				}
			}
		}
		return startsWithIt;
	}
	
	/**
	 * Handles a beam event. Events such as payload queuing, payload removal,
	 * and package teardown are passed in here.
	 * @param eventName Event ID.
	 * @param eventInt Primary Integer event data.
	 * @param payload Payload (if one is provided)
	 * @return 1 if a payload was queued or NFC is disabled by the user, otherwise 0.
	 */
	public static int beamEvent(final int eventName, final int eventInt, final byte[] payload) {
		int returnValue = 0;
		// Every event is ignored and 0 returned while there is no instance, which is the case
		// below API 14, on devices without NFC, or after destroy.
		if(instance != null) {
			if(eventName == BEAM_EVENT_QUEUE_PAYLOAD) {
				instance.addOutgoingRecord(eventInt, payload);
				returnValue = 1;
			}
			else if(eventName == BEAM_EVENT_REMOVE_PAYLOAD) {
				instance.removeOutgoingRecord(eventInt);
			}
			else if(eventName == BEAM_EVENT_REMOVE_ALL_PAYLOADS) {
				instance.removeAllOutgoingRecords();
			}
			else if(eventName == BEAM_EVENT_TICK) {
				instance.tick(eventInt);
			}
			else if(eventName == BEAM_EVENT_DESTROY) {
				// Unregisters both callbacks before dropping the instance so the adapter stops
				// calling into a discarded listener.
				instance.m_adapter.setNdefPushMessageCallback(null, instance.m_activity);
				instance.m_adapter.setOnNdefPushCompleteCallback(null, instance.m_activity);
				instance = null;
			}
			else if(eventName == BEAM_EVENT_IS_DISABLED_BY_USER) {
				if(!instance.m_adapter.isEnabled()) {
					returnValue = 1;
				}
			}
			else if(eventName == BEAM_EVENT_INIT_OUTGOING_DOMAIN_INFO) {
				if(payload != null) {
					instance.m_overrideNDEFType = new String(payload);
					log("Activity name set to: " + instance.m_overrideNDEFType);
				} else {
					log("Failed to init outgoing domain info: It's null!");
				}
			}
			else if(eventName >= 1000) {
				instance.debugEvent(eventName, eventInt);
			}
		}
		return returnValue;
	}
	
	/**
	 * Converts a char array into a byte array. The transfer is
	 * done on a LSB basis.
	 * @param ca Char array.
	 * @param nullTerminate If true, the resulting byte array will be one
	 *     byte longer and a NULL will be appended at the end.
	 * @return Byte array.
	 */
	public static final byte[] charArrayToByteArray(final char[] ca, final boolean nullTerminate) {
		byte[] ba = new byte[ca.length + (nullTerminate ? 1 : 0)];
		for(int i = 0; i < ca.length; i++) {
			ba[i] = (byte)ca[i];
		}
		if(nullTerminate) {
			ba[ca.length] = (byte)0;
		}
		return ba;		
	}
	
	/**
	 * Creates a random payload of the given length to save into an NFC record.
	 */
	private void createCustomLengthPayload(final int length) {
		try {
			this.m_testPayload = new byte[length];
			final Random random = new Random(System.currentTimeMillis());
			random.nextBytes(this.m_testPayload);
			log("Created payload of size: " + length);
		} catch (Throwable e) {
			log("OOM trying to create custom payload of size: " + length);
		}
	}
	
	/**
	 * Creates a super-huge payload to save into an NFC record.
	 */
	private void createHugePayload() {
		int length = 4 * 1024 * 1024; //4MB starting point.
		// Halves the size after each failed allocation (4 MB, 2 MB, ... 1 byte); if even one byte
		// fails, m_testPayload is left null and nothing is queued.
		do {
			try {
				this.m_testPayload = new byte[length];
				final Random random = new Random(System.currentTimeMillis());
				random.nextBytes(this.m_testPayload);
				log("Created payload of size: " + length);
				break;
			} catch (Throwable e) {
				log("OOM trying to create payload of size: " + length);
				this.m_testPayload = null;
			}
		} while((length >>= 1) > 0);
	}
	
	private void createUDIDPayload() {
		final String udid = Settings.Secure.getString(this.m_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		m_testPayload = stringToByteArray(udid);
	}
	
	private byte[] m_testPayload = null;
	/** Debug exercises. */
	private void debugEvent(final int eventName, final int eventInt) {
		if(eventName == BEAM_EVENT_DEBUG_BIG_MESSAGE) {
			createHugePayload();
		}
		else if(eventName == BEAM_EVENT_DEBUG_UDID) {
			createUDIDPayload();
		} else if(eventName == BEAM_EVENT_DEBUG_ANYSIZE) {
			createCustomLengthPayload(eventInt);
		}
		if(this.m_testPayload != null) {
			// The key is ignored by addOutgoingRecord, so this value has no effect on where the
			// record is stored.
			final int randomIntHash = 0xdeadbeef;
			addOutgoingRecord(randomIntHash, this.m_testPayload);
		}
	}

	/**
	 * Initializes the game with the Activity passed.
	 * @param activity Activity
	 */
	public static void init(final Activity activity) {
		// Creates the instance only on API 14 or higher, and only when the device has an NFC
		// adapter.
		if(Build.VERSION.SDK_INT >= 14) {
			instance = new GluBeam();
			instance.m_activity = activity;
			instance.m_adapter = NfcAdapter.getDefaultAdapter(activity);
			if(instance.m_adapter == null) {
				instance = null;
			} else {
				instance.m_adapter.setNdefPushMessageCallback(instance.m_listener, instance.m_activity);
				instance.m_adapter.setOnNdefPushCompleteCallback(instance.m_listener, instance.m_activity);
			}
		}
	}
	
	public static void log(String msg) {
	}
	
	public static void log(String msg, Throwable t) {
	}
	
	/**
	 * Native method to pass record to the game.
	 * @param payload Payload.
	 * @return True if recognized.
	 */
	public static native boolean onIncomingNFCDataReceived(byte[] payload);
	
	/**
	 * Called from the receiver when messages are received.
	 * @param messages NDEF Messages.
	 * @return true if the messages were handed to a running instance.
	 */
	public static boolean onMessagesReceived(final NdefMessage[] messages) {
		boolean successful = false;
		// With no instance running, the messages are kept for the next constructor call and false
		// is returned, so the receiver launches the game.
		if(instance == null) {
			log(messages.length + " messages received.");
			m_pendingMessages = messages;
			
			//No choice but to pass record to new activity
			for(int i = 0; i < messages.length; i++) {
				final NdefRecord[] records = messages[i].getRecords();
				if(records != null) {
					for(int j = 0; j < records.length; j++) {
						// Reads the record type, not its payload, and treats it as the name of the
						// activity to launch.
						final byte[] payload = records[j].getType();
						if(payload != null) {
							GluBeamReceiver.MAIN_ACTIVITY = new String(payload);
							log("Main activity: " + GluBeamReceiver.MAIN_ACTIVITY);
							break;
						}
					}
					// Returns after the first message that sets a name; later messages are still
					// stored in m_pendingMessages but not scanned.
					if(GluBeamReceiver.MAIN_ACTIVITY != null) {
						return successful;
					}
				}
			}
		}
		else {
			successful = instance.onMessagesReceivedI(messages);
		}
		return successful;
	}
	
	private boolean onMessagesReceivedI(final NdefMessage[] messages) {
		boolean successful = true;
		
		for(int i = 0; i < messages.length; i++) {
			final NdefRecord[] records = messages[i].getRecords();
			if(records != null) {
				for(int j = 0; j < records.length; j++) {
					final byte[] payload = records[j].getPayload();
					if(payload != null) {
						// Payloads starting with "com.nordanix." are dropped and never reach the game.
						if(!baStartsWith(payload, IGNORE_MSG)) {
							log("Adding record of length: " + payload.length);
							GluBeamUtil.printHexDump("Record", payload);
							// Only queued here; the game receives the payload on the next tick.
							m_incomingMessages.addElement(payload);
						}
					}
				}
			}
		}
		return successful;
	}
	
	/**
	 * Removes all outgoing NFC records.
	 */
	private void removeAllOutgoingRecords() {
		m_trueRecords.clear();
		resetRecordArray();
	}
	
	/**
	 * Removes a record from being broadcast.
	 * @param packetHash The unique ID of the packet that is to be stopped broadcasting.
	 */
	private void removeOutgoingRecord(final int packetHash) {
		// Always removes key 0, matching the single-slot storage in addOutgoingRecord; packetHash
		// is not used.
		if(m_trueRecords.remove(0) == null) {
			log("No record to remove: " + 0);
		}
		else {
			log("Removed record at: " + 0);
		}
		resetRecordArray();
	}
	
	/** Regenerates the NdefRecord[] package to be broadcast using the NDEF system. */
	private void resetRecordArray() {
		final int records = m_trueRecords.size();
		if(records <= 0) {
			m_outgoingRecords = null;
		}
		else {
			// One extra slot holds the trailing application record, so a single payload produces
			// two records.
			final NdefRecord[] recordArray = new NdefRecord[records + 1];
			
			int i = 0;
			int outgoingSize = 0;
			for(final int hash : m_trueRecords.keySet()) {				
				recordArray[i] = m_trueRecords.get(hash);
				final int plSize = recordArray[i++].getPayload().length;
				// Counts 3 bytes of assumed header per record on top of the payload, e.g. a
				// 100-byte payload gives 103. The application record is not counted.
				outgoingSize += 3 + plSize;
			}
			//The last record is an application record naming this package.
			recordArray[i] = NdefRecord.createApplicationRecord(m_activity.getApplication().getPackageName());
			m_outgoingRecords = recordArray;
			m_outgoingSize = outgoingSize;
		}
	}
	
	/**
	 * Converts a string to a byte array.
	 * The character's high byte is trimmed (specifically, it converts a Java unicode
	 * String to a ASCII/UTF-8 byte  array)
	 * @param str String.
	 * @return byte array.
	 */
	public static final byte[] stringToByteArray(final String str) {
		return charArrayToByteArray(str.toCharArray(), false);
	}

	/**
	 * Passes queued incoming payloads to the game, dropping those it accepts.
	 * @param elapsedTime Elapsed time since last call.
	 */
	private void tick(final int elapsedTime) {
		synchronized (m_incomingMessages) {
			if(m_incomingMessages.size() > 0) {
				// Removed entries shift later ones down, so i is decremented to avoid skipping the
				// next element. Payloads the game rejects stay queued and are offered again on the
				// next tick.
				for(int i = 0; i < m_incomingMessages.size(); i++) {
					if(onIncomingNFCDataReceived(m_incomingMessages.elementAt(i))) { 
						m_incomingMessages.removeElementAt(i); i--;
					}
				}
			}
		}
	}
	
	// Supplies the outgoing NDEF message and reports when a push completes.
	private final class NFCListener implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback {
		private long m_startTime = 0;
		private int m_mostRecentOutgoingSize = 0;
		
		@Override
		public final NdefMessage createNdefMessage(final NfcEvent event) {
			final NdefMessage message;		
			// Read once, as the game thread may drop every record while this binder thread builds
			// the message.
			final NdefRecord[] outgoingRecords = m_outgoingRecords;
			// Returning null means nothing is pushed, but the timer and size are still reset for
			// the completion log.
			if(outgoingRecords == null || outgoingRecords.length == 0) {
				log("Creating a null ndef message, as there are no records to send.");
				m_startTime = System.currentTimeMillis();
				m_mostRecentOutgoingSize = 0;
				message = null;
			} else {
				log("Prompted to create an Ndef message. Created one of length: " + outgoingRecords.length);
				
				GluPlatformActivity.instance.setUseBeam(true);
				
				m_startTime = System.currentTimeMillis();
				m_mostRecentOutgoingSize = m_outgoingSize;
				message = new NdefMessage(outgoingRecords);
			}
			
			return message;
		}

		@Override
		public final void onNdefPushComplete(final NfcEvent event) {
			log("Ndef push completed.");
			
			final long transTime = System.currentTimeMillis() - m_startTime;
			String bps;
			// Avoids dividing by zero when the push finishes within the same millisecond.
			if(transTime == 0) {
				bps = "That was fast!";
			}
			else {
				final double seconds = (double)transTime * 0.001;
				// The size excludes the application record, so the rate is an estimate; e.g. 103
				// bytes in 500 ms gives 206.0b/s.
				bps = ((double)m_mostRecentOutgoingSize / seconds) + "b/s";
			}
			log(m_mostRecentOutgoingSize + " bytes transmitted in " + transTime + "ms. " + bps);
		}
	}

}
