/*
 * Runs the full-screen flow that finds, checks, downloads, resumes or deletes the game's resource
 * files before play starts, as a state machine drawn with small hand-made widgets. onDraw acts as
 * the tick. It advances the widgets, turns the latched back key (from onKeyUp) and the pressed
 * widget (from onTouchEvent) into a next state, and clears that input. It then calls newState to
 * rebuild the screen and draws the logo and widgets before scheduling the next frame. Most
 * decisions read or write shared state on the GluDownloadResMgr singleton. init must run before
 * any widget is built, because the widget constructors read the static instance and its paints.
 */
package com.nordanix.platform.android.resdl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.nordanix.android.gunbros_free.R;
import com.nordanix.platform.android.GluPlatformActivity;

import java.io.File;
import java.util.Vector;

/**
 * Holds the whole flow in one View: m_state selects both the input handling in onDraw and the
 * layout that newState builds, and m_widgets is the only thing drawn besides the logo.
 */
public class ResFileDownloadView extends View
{
	//
	// Constants
	//

	// States
	private static final int UNDEFINED = -1;
	/**
	 * Start state that onDraw treats exactly like UNDEFINED. The SD card prompt returns here so
	 * that the startup storage check runs again.
	 */
	private static final int NULL = 0;
	private static final int CHECKSUM_LAUNCH = 1;
	private static final int CHECKSUM_WAIT = 2;
	private static final int DOWNLOAD_LOCATION = 3;
	private static final int DOWNLOAD_PROGRESS_1 = 4;
	private static final int DOWNLOAD_PROGRESS_2 = 5;
	private static final int SPECIAL_UPDATES = 6;
	private static final int ERROR = 7;
	private static final int RESUME = 8;
	private static final int RESTART_CONFIRM = 9;
	private static final int PLAY_OR_DELETE = 10;
	private static final int DELETE_CONFIRM = 11;
	private static final int DELETE_ACTION = 12;
	private static final int LAUNCH_GAMELET = 13;
	private static final int PLAY = 14;
	private static final int QUIT = 15;
	/**
	 * Startup prompt shown when the resource is expected on the SD card but the card or file is
	 * not usable; its text and buttons come from m_sdErrorText, m_sdButtonPositive and
	 * m_sdButtonNegative.
	 */
	private static final int SDCARDSTARTUP = 100;

	// Widget IDs
	private static final int WIDGETID_NONE = -2;
	/**
	 * Button IDs compared against the pressed widget in onDraw. WIDGETID_NONE (-2) differs from
	 * the UNDEFINED (-1) ID given to the title bar and text areas, so "nothing pressed" never
	 * matches a widget.
	 */
	private static final int WIDGETID_PHONE_MEMORY = 0;
	private static final int WIDGETID_SD_CARD = 1;
	private static final int WIDGETID_PLAY = 2;
	private static final int WIDGETID_DELETE = 3;
	private static final int WIDGETID_DELETE_YES = 4;
	private static final int WIDGETID_DELETE_NO = 5;
	private static final int WIDGETID_RETRY = 6;
	private static final int WIDGETID_EXIT = 7;
	private static final int WIDGETID_RESTART_YES = 8;
	private static final int WIDGETID_RESTART_NO = 9;
	private static final int WIDGETID_RESUME = 10;
	private static final int WIDGETID_RESTART = 11;
	private static final int WIDGETID_TOOLTIP = 12;
	private static final int WIDGETID_SD_OVERRIDE = 17;
	private static final int WIDGETID_SD_RETRY = 18;
	private static final int WIDGETID_SD_QUIT = 19;

	// Tooltip timing
	private static final int TOOLTIP_PERIOD = 1000;

	// Sizes (scaled in init())
	public static int FONT_SIZE = 24;
	/**
	 * Side gap in pixels around text areas and buttons; doubled when subtracted from a width
	 * because it applies to both sides.
	 */
	public static int MARGIN = 6;
	/**
	 * Gap from the right edge and top offset for the tooltip icon; init overwrites it with a
	 * scaled value.
	 */
	public static int TOOLTIP_PADDING = 20;

	// Widget sizes (scale relative to G1 size)
	private static final int TITLEBAR_HEIGHT = 38;
	/**
	 * Fixed button height before scaling; GluButton.setBounds ignores the height it is given and
	 * uses this instead.
	 */
	private static final int BUTTON_HEIGHT = 61;

	// Tooltip image size (scale relative to G1 size)
	private static final int TOOLTIP_IMG_SIZE = 26;

	/**
	 * Set by init; every widget constructor reads it as its parent, so widgets built before init
	 * would get a null parent.
	 */
	public static ResFileDownloadView instance = null;

	//
	// Members
	//

	public int m_screenHeight;
	public int m_screenWidth;
	/**
	 * After every newState pass, element 0 is the title bar and the current state's text area and
	 * buttons follow it.
	 */
	public Vector<GluWidget> m_widgets = new Vector<GluWidget>();
	/**
	 * Set by onTouchEvent when a button or tooltip is tapped; onDraw reads it once and then clears
	 * it, so each tap acts on one tick only.
	 */
	public GluWidget m_activeWidget = null;
	/**
	 * UNDEFINED doubles as the first state and as the "no change" value passed to newState.
	 */
	public int m_state = UNDEFINED;
	/**
	 * Updated only when newState commits a state, so states chained inside one newState call never
	 * appear here.
	 */
	public int m_prevState = UNDEFINED;
	/**
	 * Latched by onKeyUp and cleared at the end of each onDraw, so one back press is seen by
	 * exactly one tick.
	 */
	public boolean m_backPressed = false;
	/**
	 * Set on any touch down and cleared each tick; DELETE_ACTION uses it as "any touch".
	 */
	public boolean m_pointerLatched = false;
	public boolean m_downloadDone = false;
	public boolean m_downloadFailed = false;
	public boolean m_downloadToDisk = false;
	public boolean m_downloadCancelled = false;
	/**
	 * Main resource bytes already present when a download starts; taken from the partial file's
	 * length when resuming and 0 otherwise.
	 */
	public int m_bytesDownloaded = 0;
	public String m_downloadFilename = null;
	public String m_tempFilename = null;
	/**
	 * Guard for the synchronous checksum in onDraw's CHECKSUM_WAIT case, so it starts only once
	 * per pass.
	 */
	public boolean m_checksumInProgress = false;
	public boolean m_checksumPassed = false;
	public boolean m_specialCheckPassed = false;
	/**
	 * False makes onDraw run the main resource checksum; true makes onDraw act on m_checksumPassed
	 * and m_specialCheckPassed instead.
	 */
	public boolean m_checksumDone = false;
	public boolean m_usesAltSDCardPath = false;
	public Drawable m_mutedLogoImg = null;
	public Paint m_titlebarPaint = null;
	public Paint m_buttonPaint = null;
	public Paint m_textAreaPaint = null;
	public Paint m_marqueePaint = null;

	public String m_checksumError = null;
	public String m_downloadError = null;
	public String m_deleteMessage = null;
	/**
	 * Time of the previous tick; the difference drives widget animation and the SPECIAL_UPDATES
	 * countdown.
	 */
	public long m_lastTickTime;

	public Drawable m_tooltipImg = null;
	public LightingColorFilter m_tooltipColorFilter = null;

	/**
	 * Countdown in milliseconds for SPECIAL_UPDATES, reduced only while the app is not paused.
	 */
	public int m_preparingTimer = 0; // ms
	public boolean m_heightNeedsCorrection = true;
	public int m_annunciatorBarHeight = 0;
	/**
	 * Makes sure startGame runs once, even though PLAY is re-ticked every frame.
	 */
	private boolean gameStarted = false;

	//
	// Methods
	//

	// Ctor
	public ResFileDownloadView(Context context)
	{
		super(context);
		setId(4342351);
		m_lastTickTime = System.currentTimeMillis();
	}

	/**
	 * Sets sizes, paints and drawables and picks the default download location from where a
	 * resource file already exists. Widgets need instance and the paints, so this must run before
	 * the first newState call.
	 */
	public final void init(int screenWidth, int displayHeight)
	{
		Debug.log("~~ init(" + screenWidth + ", " + displayHeight + ")");
		// Stores the height on the activity singleton as well as in this view.
		GluPlatformActivity.instance.displayHeight = displayHeight;

		// Sizes are scaled before the paints are created, because each paint copies FONT_SIZE as
		// its text size.
		FONT_SIZE   = GluUtil.scaleRelativeToDroid(24);
		MARGIN      = GluUtil.scaleRelativeToDroid(6);
		TOOLTIP_PADDING = GluUtil.scaleRelativeToDroid(39);

		// Set before any widget exists, because GluWidget subclasses take their parent from this
		// field.
		instance = this;

		m_screenWidth = screenWidth;
		m_screenHeight = displayHeight;

		// Phone memory wins when both locations hold a file, because only the SD path is checked
		// in the else branch.
		if (resourceIsOnDisk())
		{
			// The resource is in phone memory
			m_downloadToDisk = true;
		}
		else
		{
			File sdFile = new File(GluUtil.getPrimaryResSDCardFilename());
			// With no file at either location, the interrupted flag is cleared, so the startup
			// tick goes to CHECKSUM_LAUNCH and not RESUME.
			if (sdFile.exists() && !sdFile.isDirectory())
			{
				// The resource is on the SD card
				m_downloadToDisk = false;
			}
			else
			{
				// No resource anywhere, so there is nothing to resume
				GluDownloadResMgr.instance.m_mainResFileInterrupted = false;
			}
		}

		// Create all drawables
		m_mutedLogoImg = GluUtil.getDrawable(R.drawable.glu_logo_muted);
		m_tooltipImg = GluUtil.getDrawable(R.drawable.gns_about);
		// Tint applied to the tooltip icon only while it is drawn; GluTooltip.draw removes it
		// afterwards.
		m_tooltipColorFilter = new LightingColorFilter(0xFF000000, 0xFFFFF716);

		// Create all painters
		m_titlebarPaint = new Paint();
		m_titlebarPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
		m_titlebarPaint.setColor(0xFFFFFFFF);
		m_titlebarPaint.setTextSize(FONT_SIZE);
		m_titlebarPaint.setTextAlign(Paint.Align.LEFT);
		m_titlebarPaint.setFilterBitmap(true);
		m_titlebarPaint.setAntiAlias(true);

		m_buttonPaint = new Paint();
		m_buttonPaint.setColor(0xFF000000);
		m_buttonPaint.setTextSize(FONT_SIZE);
		m_buttonPaint.setTextAlign(Paint.Align.CENTER);
		m_buttonPaint.setFilterBitmap(true);
		m_buttonPaint.setAntiAlias(true);

		m_textAreaPaint = new Paint();
		m_textAreaPaint.setColor(0xFFFFFFFF);
		m_textAreaPaint.setTextSize(FONT_SIZE);
		m_textAreaPaint.setTextAlign(Paint.Align.CENTER);
		m_textAreaPaint.setFilterBitmap(true);
		m_textAreaPaint.setAntiAlias(true);

		m_marqueePaint = new Paint();
		m_marqueePaint.setColor(0xFFFFFFFF);
		m_marqueePaint.setTextSize(FONT_SIZE);
		m_marqueePaint.setTextAlign(Paint.Align.LEFT);
		m_marqueePaint.setFilterBitmap(true);
		m_marqueePaint.setAntiAlias(true);

		// Listen for the back button
		setFocusable(true);
		// Focus is required for onKeyUp to receive the back key, including in touch mode.
		setFocusableInTouchMode(true);
	}

	/**
	 * Rebuilds the widgets for the given state. A case may set another state and continue, which
	 * runs the loop again in the same call, and the final break commits only the last state.
	 * Example: from startup, CHECKSUM_LAUNCH can chain to CHECKSUM_WAIT, leaving m_state as
	 * CHECKSUM_WAIT and m_prevState as UNDEFINED. Passing UNDEFINED skips the loop and leaves the
	 * screen and state untouched.
	 */
	public final void newState(int state)
	{
		String tooltip = null;

		// UNDEFINED means "stay in the current state"
		while (state != UNDEFINED)
		{
			Debug.log("newState=" + state);

			// Delete all widgets on the screen except for the title bar
			if (m_widgets.size() > 0 && !(m_widgets.elementAt(0) instanceof GluTitlebar))
			{
				// Something weird happened, so clear everything
				m_widgets.removeAllElements();
			}

			if (m_widgets.size() == 0)
			{
				GluTitlebar title = new GluTitlebar(GluUtil.getString(R.string.app_name));
				// Height 0 is fine because GluTitlebar.setBounds replaces it with the fixed title
				// bar height.
				title.setBounds(0, 0, m_screenWidth, 0);
				m_widgets.addElement(title);
			}
			else
			{
				// Keeps only the title bar, so every pass starts from the same single widget.
				while (m_widgets.size() > 1)
					m_widgets.removeElementAt(1);
			}

			switch (state)
			{
			case CHECKSUM_LAUNCH:
				// If the asynchronous special file check starts, the state chains straight to
				// CHECKSUM_WAIT. Otherwise the checksum text is shown, and onDraw's
				// CHECKSUM_LAUNCH case waits until no special file check is in progress.
				if (GluDownloadResMgr.instance.performSpecialChecksumAsync())
				{
					state = CHECKSUM_WAIT;
					continue;
				}
				createTextOnlyLayout(GluUtil.getString(R.string.IDS_CHECKSUM));

				break;
			case CHECKSUM_WAIT:
				// onDraw checksums the main resource. Without primary tables (size -1) it is only
				// the placeholder that marks the download location, so it passes unchecked.
				m_checksumPassed = GameLet.RES_FILE_SIZE_TO_USE == -1;
				// When the main checksum is not yet known to pass, m_checksumDone stays false, and
				// onDraw's CHECKSUM_WAIT case then runs the main resource checksum on its next
				// tick.
				m_checksumDone = m_checksumPassed;
				m_specialCheckPassed = false;

				if (!m_specialCheckPassed)
				{
					// getSpecialStartPosition fills the array, and a positive first element means
					// some special file data is already on storage.
					int[] startPositions = new int[3];
					GluDownloadResMgr.getSpecialStartPosition(startPositions);

					if (startPositions[0] <= 0) // Nothing downloaded yet
					{
						// With no special data at all there is nothing to verify, so the state
						// chains to the location prompt in this same call.
						state = DOWNLOAD_LOCATION;
						continue;
					}
					// A passing check is recorded on the manager so later runs know the secondary
					// files passed.
					m_specialCheckPassed = GluDownloadResMgr.instance.verifySpecialFileIntegrity();
					if (m_specialCheckPassed)
					{
						GluDownloadResMgr.instance.setSecondaryFilesPassed(m_specialCheckPassed);
					}
					else
					{	// Special files exist but fail the integrity check
						// Files that passed on an earlier run but fail now lose that mark. They
						// are deleted only if they were not yet checksummed, so the next download
						// starts them from scratch.
						if (!m_specialCheckPassed && GluDownloadResMgr.instance.m_secondaryFilesPassedOnce)
						{
							GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
							if (!GluDownloadResMgr.instance.wereSpecialFilesChecksummed())
							{
								GluDownloadResMgr.deleteSpecialFiles();
							}
						}
					}
				}
				else
				{
					int[] startPositions = new int[3];
					GluDownloadResMgr.getSpecialStartPosition(startPositions);

					if (startPositions[0] <= 0) // Nothing downloaded yet
					{
						m_specialCheckPassed = false;
						// Delete the special files if we got here before their checksums were calculated
						if (GluDownloadResMgr.instance.m_secondaryFilesPassedOnce && !GluDownloadResMgr.instance.wereSpecialFilesChecksummed())
						{
							GluDownloadResMgr.deleteSpecialFiles();
						}
						GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
					}
				}

				break;
			case DOWNLOAD_LOCATION:
			{
				String message = "";

				// m_prevState is not yet updated during the switch, so here it names the state
				// before the current one. Example: CHECKSUM_LAUNCH, then CHECKSUM_WAIT, then this
				// prompt puts the main checksum error in front of the prompt text.
				if (m_prevState == CHECKSUM_LAUNCH && m_checksumError != null)
					message += m_checksumError + "\n";

				int res = 0;

				if (m_checksumPassed)
				{
					res = R.string.IDS_DOWNLOAD_PROMPT_WITH_SPECIAL;
				}
				else
				{
					res = GluDownloadResMgr.areThereSpecialFiles() ? R.string.IDS_DOWNLOAD_PROMPT_WITH_SPECIAL : R.string.IDS_DOWNLOAD_PROMPT;
				}

				// The prompt's format string receives the combined size from getAllFilesBytesTotal
				// as a kilobyte string.
				message += String.format(GluUtil.getString(res), GluUtil.getKilobyteString(getAllFilesBytesTotal()));

				createPromptLayout(message,
					WIDGETID_PHONE_MEMORY, GluUtil.getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY),
					WIDGETID_SD_CARD, GluUtil.getString(R.string.IDS_DOWNLOAD_OPTION_SD_CARD));
			}
				break;
			case DOWNLOAD_PROGRESS_1:
				// Warns at most once per view when the user is not on Wi-Fi, before the download
				// starts.
				showWiFiPopup();
			{
				// Start at file pointer position 0 unless we're resuming
				if (GluDownloadResMgr.instance.m_mainResFileInterrupted)
				{
					File downloadFile = new File(GluUtil.getDiskFilename());
					if (downloadFile.exists())
					{
						m_bytesDownloaded = (int)downloadFile.length();
					}
					else
					{
						// The partial resource may be on the SD card instead
						downloadFile = new File(GluUtil.getPrimaryResSDCardFilename());
						if (downloadFile.exists())
						{
							m_bytesDownloaded = (int)downloadFile.length();
						}
						else
						{
							m_bytesDownloaded = 0;
						}
					}
				}
				else
				{
					m_bytesDownloaded = 0;
				}
			}
			{
				// Percentage with the total guarded against zero. Example: 250 of 1000 bytes gives
				// (int)(100.0*250/1000) = 25, shown as "25%"; a total of 0 shows "0%".
				createTextOnlyLayout(String.format(GluUtil.getString(R.string.IDS_DOWNLOADING),
					(getAllFilesBytesTotal() == 0 ? "0%" : (((int)(100.0 * getAllFilesBytesDownloaded() / getAllFilesBytesTotal())) + "%"))));

				// Set the file to download
				if (m_downloadToDisk)
				{
					m_downloadFilename = GluUtil.getDiskFilename();
					m_tempFilename = GluUtil.getTempDiskFilename();
				}
				else
				{
					m_downloadFilename = GluUtil.getPrimaryResSDCardFilename();
					m_tempFilename = GluUtil.getTempSDCardFilename();
				}

				// Reset the download status
				m_downloadError = null;
				m_downloadDone = false;
				m_downloadFailed = false;
				m_downloadCancelled = false;

				// Call for the download
				GluDownloadResMgr.instance.downloadResFile();
			}
				break;
			case DOWNLOAD_PROGRESS_2:
				showWiFiPopup();
			{
				// Clear all special download status data
				GluDownloadResMgr.instance.m_specialCurrentFilename = null;

				// Empty placeholder; onDraw's progress case finds this text area and fills in the
				// percentage on every tick.
				createTextOnlyLayout("");

				String whereToDelete = null;

				// Set next file to download
				if (m_downloadToDisk)
				{
					m_downloadFilename = GluUtil.getDiskFilename();
					m_tempFilename = GluUtil.getTempDiskFilename();

					// The main resource at the other location is removed, so only one copy exists
					// once this download starts.
					whereToDelete = GluUtil.getPrimaryResSDCardFilename();
				}
				else
				{
					m_downloadFilename = GluUtil.getPrimaryResSDCardFilename();
					m_tempFilename = GluUtil.getTempSDCardFilename();

					whereToDelete = GluUtil.getDiskFilename();
				}

				Debug.log("Download filename is: " + m_downloadFilename);

				File sdcardOldFile = new File(whereToDelete);

				// Delete the main resource at the location we are not downloading to
				if (sdcardOldFile.exists())
				{
					sdcardOldFile.delete();
				}

				// Writes the placeholder main resource at the chosen location; the CHECKSUM_WAIT
				// pass lets that placeholder through unchecked.
				GluDownloadResMgr.createDummyPrimaryResource(m_downloadFilename);

				// Reset the download status
				m_downloadError = null;
				m_downloadDone = false;
				m_downloadFailed = false;
				m_downloadCancelled = false;

				// Call for the download
				GluDownloadResMgr.instance.downloadSpecialResFile();
			}
			break;
			case SPECIAL_UPDATES:
				// 10 seconds
				m_preparingTimer = 10000;
				createTextOnlyLayout(GluUtil.getString(R.string.IDS_PREPARING));

				break;
			case ERROR:
				createPromptLayout(m_downloadError,
					WIDGETID_RETRY, GluUtil.getString(R.string.IDS_RETRY),
					WIDGETID_EXIT, GluUtil.getString(R.string.IDS_EXIT));

				break;
			case RESUME:
			{
				String location;
				if (m_downloadToDisk)
				{
					location = GluUtil.getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY);
				}
				else
				{
					location = GluUtil.getString(R.string.IDS_DOWNLOAD_OPTION_SD_CARD);
				}

				int res = R.string.IDS_DOWNLOAD_RESUME_PROMPT;

				// Once the special files have been checksummed, the after-update wording replaces
				// the plain resume prompt; both are formatted with the location name.
				if (GluDownloadResMgr.instance.wereSpecialFilesChecksummed())
				{
					res = R.string.IDS_DOWNLOAD_AFTER_UPDATE;
				}
				createPromptLayout(String.format(GluUtil.getString(res), location),
					WIDGETID_RESUME, GluUtil.getString(R.string.IDS_RESUME),
					WIDGETID_RESTART, GluUtil.getString(R.string.IDS_RESTART));
			}
			break;
			case RESTART_CONFIRM:
				createPromptLayout(GluUtil.getString(R.string.IDS_RESTART_CONFIRM),
					WIDGETID_RESTART_YES, GluUtil.getString(R.string.IDS_YES),
					WIDGETID_RESTART_NO, GluUtil.getString(R.string.IDS_NO));
				break;
			case PLAY_OR_DELETE:
				createPromptLayout(GluUtil.getString(R.string.IDS_PLAY_OR_DELETE_PROMPT),
					WIDGETID_PLAY, GluUtil.getString(R.string.IDS_PLAY),
					WIDGETID_DELETE, GluUtil.getString(R.string.IDS_DELETE));
				break;
			case DELETE_CONFIRM:
				createPromptLayout("" + String.format(GluUtil.getString(R.string.IDS_DELETE_CONFIRM),
						GluUtil.getKilobyteString(getAllFilesBytesTotal())),
					WIDGETID_DELETE_YES, GluUtil.getString(R.string.IDS_YES),
					WIDGETID_DELETE_NO, GluUtil.getString(R.string.IDS_NO));
				break;
			case DELETE_ACTION:
				// Mark that the secondary files didn't pass
				GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
				GluDownloadResMgr.deleteSpecialFiles();

				// Delete the resource in phone memory
				File oldResFile = new File(GluUtil.getDiskFilename());
				Debug.log("Deleting " + oldResFile.getAbsolutePath());
				// File.delete also returns false when the file does not exist, so a missing file
				// shows the failure message.
				if (oldResFile.delete())
				{
					m_deleteMessage = GluUtil.getString(R.string.IDS_DELETE_SUCCESS);
				}
				else
				{
					m_deleteMessage = GluUtil.getString(R.string.IDS_DELETE_FAILED);
				}

				createTextOnlyLayout(m_deleteMessage);

				break;
			case LAUNCH_GAMELET:
				// Chains straight to PLAY, so after newState returns m_state never holds
				// LAUNCH_GAMELET, and onDraw's case for it does nothing.
				state = PLAY;
				continue;
			case PLAY:
				Debug.log("new state play");
				break;
			case QUIT:
				GameLet.instance.finishApp();
				break;
			case SDCARDSTARTUP:
				// Uses the text and button IDs that onDraw's startup check filled in just before
				// choosing this state.
				createPromptLayout(m_sdErrorText,
					m_sdButtonPositive, getSDButtonText(m_sdButtonPositive),
					m_sdButtonNegative, getSDButtonText(m_sdButtonNegative));
				break;
			default:
				Debug.log("newState() unhandled state: " + state);
				break;
			}

			// -----------------
			// Create the tooltip
			// -----------------
			tooltip = null;

			if (state == DOWNLOAD_LOCATION)
			{
				// Platform versions below 5 get the shorter tooltip text, both here and for the
				// progress states.
				if (GameLet.instance.m_platformVersionI < 5) // Older platforms get the short tooltip
				{
					tooltip = GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP_16);
				}
				else
				{
					tooltip = GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP);
				}
			}
			else if (state == DOWNLOAD_PROGRESS_1 || state == DOWNLOAD_PROGRESS_2)
			{
				if (GameLet.instance.m_platformVersionI < 5) // Older platforms get the short tooltip
				{
					tooltip = GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP_16);
				}
				else
				{
					tooltip = GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP) + " " + GluUtil.getString(R.string.IDS_DOWNLOADING_TOOLTIP_ADDENDUM);
				}
			}

			if (tooltip != null)
			{
				// Places the icon below the title bar. If the scaled bar height is 0, the padding
				// is halved instead: for example a padding of 39 becomes 19.
				int TOOLTIP_Y_OFFSET_1 = GluUtil.scaleRelativeToG1(TITLEBAR_HEIGHT); // below the title bar
				int TOOLTIP_Y_OFFSET_2 = TOOLTIP_PADDING;

				if (TOOLTIP_Y_OFFSET_1 == 0)
				{
					TOOLTIP_Y_OFFSET_2	>>= 1;
				}

				GluTooltip gluTooltip = new GluTooltip(tooltip);

				// Right-aligned, with the icon's intrinsic width and TOOLTIP_PADDING kept free at
				// the screen edge; drawing later uses the scaled icon size from these coordinates.
				gluTooltip.setBounds(GluUtil.getScreenWidth() - m_tooltipImg.getIntrinsicWidth() - TOOLTIP_PADDING,
					TOOLTIP_Y_OFFSET_2 + TOOLTIP_Y_OFFSET_1,
					m_tooltipImg.getIntrinsicWidth(),
					m_tooltipImg.getIntrinsicHeight());
				m_widgets.addElement(gluTooltip);
			}

			// -----------------
			// End tooltip code
			// -----------------

			m_prevState = m_state;
			m_state = state;
			break;
		}
	}

	/**
	 * One tick of the flow. It ticks the widgets, works out the next state from m_state and the
	 * latched input, clears that input, and applies the next state through newState. It then draws
	 * and schedules the next frame, so the flow runs only while the view keeps redrawing.
	 */
	@Override
	public void onDraw(Canvas canvas)
	{
		long currentTime = System.currentTimeMillis();
		// Elapsed milliseconds since the previous tick, passed to widgets and used for the
		// SPECIAL_UPDATES countdown.
		int tickTimeMS = (int)(currentTime - m_lastTickTime);
		int pressedButton = WIDGETID_NONE;

		// Only buttons and tooltips are ever set as the active widget, so pressedButton is a
		// button ID, WIDGETID_TOOLTIP or WIDGETID_NONE.
		if (m_activeWidget != null)
			pressedButton = m_activeWidget.m_widgetID;

		// Tick all widgets
		if (m_widgets != null)
		{
			for (int i = 0 ; i < m_widgets.size() ; ++i)
			{
				GluWidget widget = m_widgets.elementAt(i);
				if (widget != null)
					widget.tick(tickTimeMS);
			}
		}

		// Upper level stuff
		int state = UNDEFINED;

		switch (m_state)
		{
		case UNDEFINED:
		case NULL:
			{
				// cleanupOldSDDir reports whether a partial SD download was found; in that case
				// the SD state checks below are skipped.
				boolean foundPartialSD = GluUtil.cleanupOldSDDir();

				// Check whether the SD card holding the resource is missing or unavailable
				m_sdErrorText = null;

				File resFile = new File(GluUtil.getDiskFilename());
				// The SD card is checked only when the secondary files passed on an earlier run
				// and phone memory has no main resource, which suggests the resource lived on the
				// card.
				if (!foundPartialSD && GluDownloadResMgr.instance.m_secondaryFilesPassedOnce && !resFile.exists())
				{
					String sdState = android.os.Environment.getExternalStorageState();
					Debug.log("SD storage state: " + sdState);
					// A card that is shared with a computer or still being checked can recover, so
					// the prompt offers retry. A removed, unmounted or unreadable card offers
					// override, which wipes the download and starts over.
					if (sdState.equals(android.os.Environment.MEDIA_SHARED))
					{
						m_sdErrorText = String.format(GluUtil.getString(R.string.IDS_SD_STARTUP_COMPUTER_ACCESSING), GluUtil.getString(R.string.app_name));
						m_sdButtonPositive = WIDGETID_SD_RETRY;
						m_sdButtonNegative = WIDGETID_SD_QUIT;
					}
					else if (sdState.equals(android.os.Environment.MEDIA_CHECKING))
					{
						m_sdErrorText = String.format(GluUtil.getString(R.string.IDS_SD_STARTUP_CHECKING), GluUtil.getString(R.string.app_name));
						m_sdButtonPositive = WIDGETID_SD_RETRY;
						m_sdButtonNegative = WIDGETID_SD_QUIT;
					}
					else if (sdState.equals(android.os.Environment.MEDIA_REMOVED) || sdState.equals(android.os.Environment.MEDIA_BAD_REMOVAL))
					{
						m_sdErrorText = String.format(GluUtil.getString(R.string.IDS_SD_STARTUP_NO_SD_CARD), GluUtil.getString(R.string.app_name));
						m_sdButtonPositive = WIDGETID_SD_OVERRIDE;
						m_sdButtonNegative = WIDGETID_SD_QUIT;
					}
					else if (sdState.equals(android.os.Environment.MEDIA_NOFS) || sdState.equals(android.os.Environment.MEDIA_UNMOUNTABLE) || sdState.equals(android.os.Environment.MEDIA_UNMOUNTED))
					{
						m_sdErrorText = String.format(GluUtil.getString(R.string.IDS_SD_STARTUP_GENERIC_UNMOUNTED), GluUtil.getString(R.string.app_name));
						m_sdButtonPositive = WIDGETID_SD_OVERRIDE;
						m_sdButtonNegative = WIDGETID_SD_QUIT;
					}
					else
					{
						// A mounted card without the resource file is reported as the wrong card.
						String fileName = GluUtil.getPrimaryResSDCardFilename();
						resFile = new File(fileName);
						if (!resFile.exists())
						{
							m_sdErrorText = String.format(GluUtil.getString(R.string.IDS_SD_STARTUP_WRONG_SD_CARD), GluUtil.getString(R.string.app_name));
							m_sdButtonPositive = WIDGETID_SD_OVERRIDE;
							m_sdButtonNegative = WIDGETID_SD_QUIT;
						}
					}
				}

				// An SD problem takes priority. Otherwise an interrupted main download goes to the
				// resume prompt, and anything else goes to verification.
				if (m_sdErrorText != null)
				{
					state = SDCARDSTARTUP;
				}
				else
				{
					if (GluDownloadResMgr.instance.m_mainResFileInterrupted)
					{
						state = RESUME;
					}
					else
					{
						state = CHECKSUM_LAUNCH;
					}
				}
			}
			break;
		case CHECKSUM_LAUNCH:
			// Wait for the special file checksum to complete
			if (!GluDownloadResMgr.instance.specialFilesChecksumInProgress())
			{
				state = CHECKSUM_WAIT;
			}
			break;
		case CHECKSUM_WAIT:
			if (m_checksumDone)
			{
				if (m_checksumPassed && m_specialCheckPassed)
				{
					// m_prevState UNDEFINED means this state was reached by chaining from the very
					// first tick. A resource in phone memory then offers play or delete, and any
					// other path launches the game directly.
					if (m_prevState == UNDEFINED)
					{
						if (resourceIsOnDisk())
						{
							state = PLAY_OR_DELETE;
						}
						else
						{
							state = LAUNCH_GAMELET;
						}
					}
					else
					{
						state = LAUNCH_GAMELET;
					}
				}
				else
				{
					if (m_checksumPassed)
					{
						// The main resource is good but the special files failed, so existing
						// special files lead to the resume prompt.
						if (GluDownloadResMgr.areThereSpecialFiles())
						{
							state = RESUME;
							break;
						}
					}
					// On the first pass, or after a separate checksum launch, existing special
					// data leads to resume and none leads to the location prompt. initialize runs
					// only on this branch, after the choice is made.
					if (m_prevState == UNDEFINED || m_prevState == CHECKSUM_LAUNCH)
					{
						int[] startPositions = new int[3];
						GluDownloadResMgr.getSpecialStartPosition(startPositions);

						if (startPositions[0] > 0) // Something was already downloaded
						{
							state = RESUME;
						}
						else
						{
							state = DOWNLOAD_LOCATION;
						}
						// Only on the first pass, or after a checksum launch, does this initialize
						// the resource manager, after the resume-or-location choice has been made.
						GluDownloadResMgr.instance.initialize();
					}
					else if (m_prevState == DOWNLOAD_PROGRESS_1 || m_prevState == DOWNLOAD_PROGRESS_2 ||
						m_prevState == SPECIAL_UPDATES) // Error is from a download
					{
						if (m_checksumPassed)
						{
							if (m_downloadError == null)
							{
								m_downloadError = GluUtil.getString(R.string.IDS_SPECIAL_DOWNLOAD_FAILED_CHECK);
							}
						}
						else // By default, display the checksumError
						{
							if (m_checksumError == null)
							{
								m_checksumError =  GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE);
							}

							m_downloadError = m_checksumError;
						}
						state = ERROR;
					}
				}
			}
			else // checksum test
			{
				// The main resource checksum runs inline during this draw call, so the frame waits
				// for performChecksum to return. The in-progress flag stops a second start within
				// the pass.
				if (!m_checksumInProgress)
				{
					boolean checksumPassed = false;
					m_checksumError = null;

					// Only do the checksum the first time!
					m_checksumInProgress = true;

					// Check the resource in phone memory first
					String fileName = GluUtil.getDiskFilename();
					File lastFile = new File(fileName);

					Debug.log("testing: " + fileName + "   exists=" + lastFile.exists());

					// Phone memory is tested first. The SD copy is tested only when no phone copy
					// exists, and a passing SD copy sets m_usesAltSDCardPath.
					if (lastFile.exists())
					{
						m_checksumError = GluUtil.performChecksum(lastFile);
						checksumPassed = (m_checksumError == null);
					}
					else
					{
						// Then the resource on the SD card
						fileName = GluUtil.getPrimaryResSDCardFilename();
						lastFile = new File(fileName);

						Debug.log("testing: " + fileName + "   exists=" + lastFile.exists());

						if (lastFile.exists())
						{
							m_checksumError = GluUtil.performChecksum(lastFile);
							checksumPassed = (m_checksumError == null);

							// Track that the valid resource is on the SD card
							if (checksumPassed)
							{
								m_usesAltSDCardPath = true;
							}
						}
					}

					// A failed checksum without an interrupted download removes the main resource,
					// drops the passed mark and deletes unchecksummed special files, so the next
					// download starts clean.
					if (m_checksumError != null)
					{
						// On a checksum error, if the main resource file is not interrupted, delete everything
						if (!GluDownloadResMgr.instance.m_mainResFileInterrupted)
						{
							if (!GluDownloadResMgr.instance.wereSpecialFilesChecksummed())
							{
								GluDownloadResMgr.deleteSpecialFiles();
							}

							GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
							deleteResFile();
						}
					}

					// Setting m_checksumDone makes the next tick take the decision branch above.
					m_checksumPassed = checksumPassed;
					m_specialCheckPassed =  GluDownloadResMgr.instance.verifySpecialFileIntegrity();
					m_checksumDone = true;
					m_checksumInProgress = false;

				}
			}
			break;
		case ERROR:
			// Back or Exit quits. Retry resumes when the main download was interrupted, or when
			// the failure followed a sequential special download. Otherwise a failed special
			// download repeats verification, and anything else returns to the location prompt.
			if (m_backPressed)
				state = QUIT;
			else if (pressedButton == WIDGETID_RETRY)
			{
				// If interrupted, retry to the same location
				if (GluDownloadResMgr.instance.m_mainResFileInterrupted
					|| (m_prevState == DOWNLOAD_PROGRESS_2 && GluDownloadResMgr.areSpecialFilesSequential()))
				{
					state = RESUME;
				}
				else
					state = (m_prevState == DOWNLOAD_PROGRESS_2) ? CHECKSUM_LAUNCH : DOWNLOAD_LOCATION;
			}
			else if (pressedButton == WIDGETID_EXIT)
				state = QUIT;
			break;
		case RESUME:
			if (m_backPressed)
				state = QUIT;
			else if (pressedButton == WIDGETID_RESUME)
			{
				// Resuming needs phone memory as the target or an available SD directory. A good
				// main resource means only the special files remain, so DOWNLOAD_PROGRESS_2 is
				// used.
				if (m_downloadToDisk || GluUtil.getResourceSDDir() != null)
				{
					state = m_checksumPassed ? DOWNLOAD_PROGRESS_2 : DOWNLOAD_PROGRESS_1;
				}
				else
				{
					// No SD card
					m_downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_NO_SD_CARD);
					state = ERROR;
				}

			}
			else if (pressedButton == WIDGETID_RESTART)
			{
				state = RESTART_CONFIRM;
			}
			break;
		case RESTART_CONFIRM:
			// Back or No returns to the resume prompt. Yes deletes everything, clears the
			// interrupted flag and saves it, so the location prompt appears and a later startup
			// will not offer resume.
			if (m_backPressed)
				state = RESUME;
			else if (pressedButton == WIDGETID_RESTART_YES)
			{
				// Mark that the secondary files didn't pass -- we will eventually redownload everything
				GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
				GluDownloadResMgr.deleteSpecialFiles();

				// Remove the current resource
				deleteResFile();

				// Reset the flag so the location prompt will come up
				GluDownloadResMgr.instance.m_mainResFileInterrupted = false;
				GluDownloadResMgr.instance.saveFile();
				state = DOWNLOAD_LOCATION;
			}
			else if (pressedButton == WIDGETID_RESTART_NO)
			{
				state = RESUME;
			}
			break;
		case DOWNLOAD_LOCATION:
			if (m_backPressed)
				state = QUIT;
			else if (pressedButton == WIDGETID_PHONE_MEMORY)
			{
				m_downloadToDisk = true;
				state = m_checksumPassed ? DOWNLOAD_PROGRESS_2 : DOWNLOAD_PROGRESS_1;
			}
			else if (pressedButton == WIDGETID_SD_CARD)
			{
				// No SD card
				if (GluUtil.getResourceSDDir() == null)
				{
					m_downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_NO_SD_CARD);
					state = ERROR;
				}
				else
				{
					state = m_checksumPassed ? DOWNLOAD_PROGRESS_2 : DOWNLOAD_PROGRESS_1;
					m_downloadToDisk = false;
				}
			}
			break;
		case DOWNLOAD_PROGRESS_1:
		case DOWNLOAD_PROGRESS_2:
			// Element 0 is the title bar, so the progress text area is normally element 1.
			if (m_widgets.size() > 0)
			{
				GluWidget widget = m_widgets.elementAt(0);
				if (!(widget instanceof GluTextArea) && m_widgets.size() > 1)
					widget = m_widgets.elementAt(1);
				if (widget instanceof GluTextArea)
				{
					String str;
					if (m_downloadCancelled)
					{
						str = GluUtil.getString(R.string.IDS_PLEASE_WAIT);
					}
					else
					{
						str = String.format(GluUtil.getString(R.string.IDS_DOWNLOADING),
							(getAllFilesBytesTotal() == 0 ? "0%" : (((int)(100.0 * getAllFilesBytesDownloaded() / getAllFilesBytesTotal())) + "%"))
							);
					}
					GluTextArea textArea = (GluTextArea)widget;
					textArea.m_text = str;
					// Rewrapped with m_dx - m_x, one pixel less than the width setBounds used,
					// since m_dx is the last column and not the width.
					textArea.m_wrappedText = GluUtil.wrapText(textArea.m_text,
						textArea.m_dx - textArea.m_x, textArea.m_paint);
				}
			}
		{
			if (m_downloadFailed)
			{
				state = ERROR;
			}
			else if (m_downloadDone && (m_state != DOWNLOAD_PROGRESS_1 || !GluDownloadResMgr.areThereSpecialFiles()))
			{
				// Verify the downloaded files
				state = CHECKSUM_LAUNCH;
			}
			else if (m_backPressed)
			{
				// Back does not leave the screen during a download; it sets the cancel flag, and
				// the text changes to the please-wait message.
				m_downloadCancelled = true;
			}
		}
		break;
		case SPECIAL_UPDATES:
			// The countdown stops while the app is paused. Back here ends the app directly through
			// finishApp instead of going through QUIT.
			if (m_preparingTimer <= 0)
				state = CHECKSUM_LAUNCH;
			else
			{
				if (!GluUtil.isAppPaused())
				{
					m_preparingTimer -= tickTimeMS;
					if (m_backPressed)
					{
						GameLet.instance.finishApp();
					}
				}
			}
			break;
		case PLAY_OR_DELETE:
			if (m_backPressed)
				state = QUIT;
			else if (pressedButton == WIDGETID_PLAY)
			{
				state = LAUNCH_GAMELET;
			}
			else if (pressedButton == WIDGETID_DELETE)
			{
				state = DELETE_CONFIRM;
			}
			break;
		case DELETE_CONFIRM:
			// Cancel the deletion
			if (m_backPressed)
				state = PLAY_OR_DELETE;
			else if (pressedButton == WIDGETID_DELETE_YES)
			{
				state = DELETE_ACTION;
			}
			else if (pressedButton == WIDGETID_DELETE_NO)
			{
				state = PLAY_OR_DELETE;
			}
			break;
		case DELETE_ACTION:
			// Wait for a key or touch before quitting
			if ((!m_backPressed) && (!m_pointerLatched))
			{
				break;
			}
			state = QUIT;
			break;
		case LAUNCH_GAMELET:
			break;
		case PLAY:
			// startGame waits for window focus and runs once, guarded by gameStarted.
			if (!gameStarted && hasWindowFocus())
			{
				gameStarted = true;
				GameLet.instance.startGame();
			}
			break;
		case SDCARDSTARTUP:
			// Override wipes the download and returns to NULL, where the startup check runs again;
			// retry returns there without wiping. With no input, the state stays UNDEFINED, so the
			// prompt remains.
			if (pressedButton == WIDGETID_SD_OVERRIDE)
			{
				// Mark that the secondary files didn't pass
				GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
				GluDownloadResMgr.deleteSpecialFiles();

				// Remove the current resource
				deleteResFile();

				// Reset the flag so the location prompt will come up
				GluDownloadResMgr.instance.m_mainResFileInterrupted = false;
				GluDownloadResMgr.instance.saveFile();
				state = NULL;
			}
			else if (pressedButton == WIDGETID_SD_RETRY)
			{
				state = NULL;
			}
			else if ((pressedButton == WIDGETID_SD_QUIT) || (m_backPressed))
			{
				state = QUIT;
			}
			else
			{
				state = UNDEFINED;// Stay in loop
				break;
			}
			break;
		default:
			Debug.log("onTick() unhandled state: " + m_state);
			break;
		}

		// A tooltip tap opens a modal dialog with the title and text stored on that tooltip.
		if (pressedButton == WIDGETID_TOOLTIP)
			GluUtil.openModalDialog(((GluTooltip)m_activeWidget).m_popupTitle, ((GluTooltip)m_activeWidget).m_popupText, GluUtil.getString(R.string.IDS_OK));

		// Reset input
		m_pointerLatched = false;
		m_backPressed = false;
		m_activeWidget = null;

		if (ResDownloadViewGroup.instance != null)
		{
			ResDownloadViewGroup.tick();
		}

		// Passing UNDEFINED keeps the current widgets, so the layout is rebuilt only on a state
		// change.
		newState(state);

		m_lastTickTime = currentTime;

		// Portrait or landscape?
		if (m_screenHeight > m_screenWidth)
		{
			int iw = m_screenWidth;
			int ih = iw * m_mutedLogoImg.getIntrinsicHeight() / m_mutedLogoImg.getIntrinsicWidth();
			int ix = 0;
			int iy = (m_screenHeight - ih) >> 1;
			m_mutedLogoImg.setBounds(ix, iy, ix + iw, iy + ih);
		}
		else
		{
			// Landscape fits the logo to the screen height minus 60 pixels and centres it both
			// ways.
			int ih = m_screenHeight - 60;
			int iw = ih * m_mutedLogoImg.getIntrinsicWidth() / m_mutedLogoImg.getIntrinsicHeight();
			int ix = (m_screenWidth - iw) >> 1;
			int iy = (m_screenHeight - ih) >> 1;
			m_mutedLogoImg.setBounds(ix, iy, ix + iw, iy + ih);
		}
		m_mutedLogoImg.draw(canvas);

		// Draw all widgets
		for (int i = 0 ; i < m_widgets.size() ; ++i)
		{
			GluWidget widget = m_widgets.elementAt(i);
			widget.draw(canvas);
		}

		// Continue onTick() loop
		if(GluDownloadResMgr.instance.m_downloadThread != null){
            postInvalidateDelayed(100);
        }
		else{
            postInvalidateDelayed(10);
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Debug.log("ResFileDownloadView.onKeyDown(" + keyCode + ")");
		// Consumes every key down, so only onKeyUp acts on keys.
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		Debug.log("ResFileDownloadView.onKeyUp(" + keyCode + ")");
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// Only the back key is recorded, and it takes effect on the next tick.
			m_backPressed = true;
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int x = (int)event.getX();
		int y = (int)event.getY();

		GluWidget activeWidget;

		switch (event.getAction())
		{
		// Touch down arms every widget under the pointer; pointerActive also makes a button draw
		// as selected.
		case MotionEvent.ACTION_DOWN:
			m_pointerLatched = true;
			// Mark every widget under the pointer as active
			for (int i = 0 ; i < m_widgets.size() ; ++i)
			{
				if (m_widgets.elementAt(i).containsCoords(x, y))
				{
					m_widgets.elementAt(i).pointerActive = true;
				}
			}
			break;
		// A button or tooltip counts as pressed only when both down and up fall inside it. Every
		// widget is disarmed on up, and if hit areas overlap, the last matching widget in the list
		// wins.
		case MotionEvent.ACTION_UP:
			// A widget is pressed if the pointer went down and up inside it
			for (int i = 0 ; i < m_widgets.size() ; ++i)
			{
				if (m_widgets.elementAt(i).containsCoords(x, y))
				{

					activeWidget = m_widgets.elementAt(i);
					if (activeWidget.pointerActive)
					{
						if (activeWidget instanceof GluButton || activeWidget instanceof GluTooltip)
						{
							activeWidget.m_parent.m_activeWidget = activeWidget;
						}
					}

					activeWidget.pointerActive = false;
				}
				else
				{
					m_widgets.elementAt(i).pointerActive = false;
				}
			}
			break;
		default:
			break;
		}

		return true;
	}

	//
	// File size functions
	//

	// Resource file methods

	private static boolean resourceIsOnDisk()
	{
		// A directory at the phone memory path does not count as the resource.
		File resFile = new File(GluUtil.getDiskFilename());

		boolean res = (resFile.exists() && !resFile.isDirectory());
		return res;
	}

	/**
	 * Deletes the phone memory copy if it exists and the SD copy only when it does not, so at most
	 * one file is removed per call.
	 */
	private static void deleteResFile()
	{
		File oldResFile = new File(GluUtil.getDiskFilename());
		if (oldResFile.exists())
		{
			oldResFile.delete();
		}
		else
		{
			oldResFile = new File(GluUtil.getPrimaryResSDCardFilename());
			if (oldResFile.exists())
			{
				oldResFile.delete();
			}
		}
	}

	/**
	 * Before the special files pass their checksum, progress counts special file bytes; afterwards
	 * it counts the main resource bytes in m_bytesDownloaded.
	 */
	private int getAllFilesBytesDownloaded()
	{
		int allFilesCurrent = 0;

		if (!GluDownloadResMgr.instance.specialChecksumPassed())
		{
			allFilesCurrent += GluDownloadResMgr.instance.getSpecialFilePartDownloaded();
		}
		else
		{
			allFilesCurrent += m_bytesDownloaded;
		}

		GluDownloadResMgr.areThereSpecialFiles();

		return allFilesCurrent;
	}

	/**
	 * Before the special checksum passes, the total is the special part total; afterwards it is
	 * the special file size, or 0 when there are none, which makes the progress text show "0%".
	 */
	private static int getAllFilesBytesTotal()
	{
		int allFilesSize = 0;

		if (!GluDownloadResMgr.instance.specialChecksumPassed())
		{
			allFilesSize += GluDownloadResMgr.instance.getSpecialFilePartTotal();
		}
		else
			if (GluDownloadResMgr.areThereSpecialFiles())
			{
				allFilesSize += GluDownloadResMgr.getSpecialFileSize();
			}

		return allFilesSize;
	}

	//
	// Screen-specific methods
	//

	// Layout methods

	private int getUsableY()
	{
		// Content starts at the title bar's last row, m_dy, or at 0 when no widget exists.
		return (m_widgets.size() != 0 ? m_widgets.elementAt(0).m_dy : 0);
	}

	private void createTextOnlyLayout(String str)
	{
		int usableY = getUsableY();

		// The text area takes up the whole usable area, minus the side margins
		GluTextArea textArea = new GluTextArea(str);
		// Fills the rest of the screen below the title bar. Example: on a 320-wide screen with
		// MARGIN 6, the width is 320 - 12 = 308.
		textArea.setBounds(MARGIN, usableY,
			m_screenWidth - (MARGIN << 1), m_screenHeight - usableY);
		m_widgets.addElement(textArea);
	}

	private void createPromptLayout(String str,
									 int wid1, String label1,
									 int wid2, String label2)
	{
		// Splits the space below the title bar: two thirds for text, then two buttons side by
		// side. Example: height 480 and usableY 37 give dy = 443*2/3 + 37 = 332. Width 320 gives
		// each button 160 - 12 = 148 pixels, and the button height is fixed by GluButton.
		int usableY = getUsableY();
		int dy = (m_screenHeight - usableY);

		dy = (dy * 2 / 3) + usableY;

		int halfScreenWidth = m_screenWidth >> 1;

		// The text area takes up the top 66% of the screen with respect to the usable Y area
		GluTextArea textArea = new GluTextArea(str);
		textArea.setBounds(MARGIN, usableY,
			m_screenWidth - (MARGIN << 1), dy - usableY);
		m_widgets.addElement(textArea);

		// The left button goes below the text on the left half
		GluButton button1 = new GluButton(label1, wid1);
		button1.setBounds(MARGIN, dy,
			halfScreenWidth - (MARGIN << 1), m_screenHeight - dy);
		m_widgets.addElement(button1);

		// The right button goes below the text on the right half
		GluButton button2 = new GluButton(label2, wid2);
		button2.setBounds(halfScreenWidth + MARGIN, dy,
			halfScreenWidth - (MARGIN << 1), m_screenHeight - dy);
		m_widgets.addElement(button2);
	}

	// SD Card Startup Screen methods
	private static String getSDButtonText(int id)
	{
		// Maps the SD prompt button IDs chosen by the startup check to their labels.
		if (id == WIDGETID_SD_OVERRIDE)
		{
			return GluUtil.getString(R.string.IDS_SD_STARTUP_OVERRIDE);
		}
		else if (id == WIDGETID_SD_RETRY)
		{
			return GluUtil.getString(R.string.IDS_SD_STARTUP_RETRY);
		}
		else if (id == WIDGETID_SD_QUIT)
		{
			return GluUtil.getString(R.string.IDS_SD_STARTUP_QUIT);
		}

		return "null";
	}

	/**
	 * Null means the startup check found no SD problem; otherwise onDraw shows the SD prompt with
	 * the two button IDs below.
	 */
	private String m_sdErrorText = null;
	private int m_sdButtonPositive = WIDGETID_NONE;
	private int m_sdButtonNegative = WIDGETID_NONE;

	private void showWiFiPopup()
	{
		// Display a dialog box if it hasn't been opened before
		if (!m_showedWiFiPopup && !GluUtil.isUserOnWiFi())
		{
			GluUtil.openModalDialog(
					GluUtil.getString(R.string.IDS_DOWNLOAD_WIFI_POPUP_TITLE),
					GluUtil.getString(R.string.IDS_DOWNLOAD_WIFI_WARNING),
					GluUtil.getString(R.string.IDS_OK));

			m_showedWiFiPopup = true;
		}
	}

	private boolean m_showedWiFiPopup = false;

	//
	// Widgets
	//

	// Abstract base class
	public static abstract class GluWidget
	{
		public int pointerX = 0;
		public int pointerY = 0;
		/**
		 * Armed on touch down inside the widget and cleared on touch up; buttons also use it to
		 * draw as selected.
		 */
		public boolean pointerActive = false;
		/**
		 * m_x and m_y are the top-left corner; m_dx and m_dy are the inclusive bottom-right
		 * corner, not a width and height.
		 */
		public int m_x = 0;
		public int m_y = 0;
		public int m_dx = 0;
		public int m_dy = 0;
		/**
		 * Values above 1 grow the touch area around the centre without changing what is drawn.
		 */
		public float m_boundsOverreachFactor = 1.0f;
		/**
		 * Receives the tapped widget in its m_activeWidget field from onTouchEvent.
		 */
		public ResFileDownloadView m_parent;
		public int m_widgetID;

		public abstract void tick(int tickTimeMS);
		public abstract void draw(Canvas canvas);

		public GluWidget(ResFileDownloadView parent, int widgetID)
		{
			m_parent = parent;
			m_widgetID = widgetID;
		}

		// With an overreach factor, the hit area is enlarged around the center of the bounds
		public final boolean containsCoords(int x, int y)
		{
			// Edges are inclusive. With overreach, each side grows by half the extra span.
			// Example: a span of 25 with factor 2 adds (50>>1) - (25>>1) = 13 pixels on each side.
			if (m_boundsOverreachFactor == 1.0f)
			{
				return (x >= m_x) && (x <= m_dx) && (y >= m_y) && (y <= m_dy);
			}
			else
			{
				int overreachX = (((int)((m_dx - m_x) * m_boundsOverreachFactor)) >> 1) - ((m_dx - m_x) >> 1);
				int overreachY = (((int)((m_dy - m_y) * m_boundsOverreachFactor)) >> 1) - ((m_dy - m_y) >> 1);

				return (x >= m_x - overreachX) && (x <= (m_dx + overreachX)) && (y >= m_y - overreachY) && (y <= m_dy + overreachY);
			}
		}

		/**
		 * Converts width and height to the inclusive corner. Example: x 6 and width 308 give m_dx
		 * = 313.
		 */
		public void setBounds(int dx, int dy, int width, int height)
		{
			m_x = dx;
			m_y = dy;
			m_dx = dx + width  - 1;
			m_dy = dy + height - 1;
		}
	}

	// Tooltip
	public static final class GluTooltip extends GluWidget
	{
		public int m_elapsedTime = 0;
		public float m_scaleFactor = 1.0f;
		public String m_popupTitle = GluUtil.getString(R.string.IDS_TOOLTIP_TITLE);
		public String m_popupText = null;

		public GluTooltip(String popupText)
		{
			// Takes its parent from the static instance, so it must be built after init.
			super(ResFileDownloadView.instance, WIDGETID_TOOLTIP);
			m_popupText = popupText;
			// Doubles the touch area so the small icon is easier to hit.
			m_boundsOverreachFactor = 2.0f;
		}

		// Pulse the icon size over each period
		@Override
		public final void tick(int tickTimeMS)
		{
			// Pulses the icon once per TOOLTIP_PERIOD as a triangle wave. Scale rises to 1 +
			// 250/2000 = 1.125 at 250 ms, returns to 1 at 500 ms, drops to 0.875 at 750 ms and
			// returns to 1 at 1000 ms.
			m_elapsedTime += tickTimeMS;
			m_elapsedTime %= TOOLTIP_PERIOD;

			if (m_elapsedTime < (TOOLTIP_PERIOD >> 1))
			{
				int timeStamp = m_elapsedTime > (TOOLTIP_PERIOD >> 2) ? (TOOLTIP_PERIOD >> 1) - m_elapsedTime : m_elapsedTime;
				m_scaleFactor = 1.0f + (timeStamp / (float)(TOOLTIP_PERIOD << 1));
			}
			else
			{
				int timeStamp = m_elapsedTime - (TOOLTIP_PERIOD >> 1);
				timeStamp = timeStamp > (TOOLTIP_PERIOD >> 2) ? (TOOLTIP_PERIOD >> 1) - timeStamp : timeStamp;
				m_scaleFactor = 1.0f - (timeStamp / (float)(TOOLTIP_PERIOD << 1));
			}
		}

		@Override
		public final void draw(Canvas canvas)
		{
			Drawable tooltipImg = ResFileDownloadView.instance.m_tooltipImg;

			tooltipImg.setColorFilter(ResFileDownloadView.instance.m_tooltipColorFilter);
			// The icon's size comes from the scaled constant, not from the widget bounds; only m_x
			// and m_y place it.
			int tooltipSize = GluUtil.scaleRelativeToG1(TOOLTIP_IMG_SIZE);

			int ix = (int)(tooltipSize * m_scaleFactor);
			int iy = (int)(tooltipSize * m_scaleFactor);

			// Turns the scale into a per-side growth. Example: size 26 at scale 1.125 gives 29,
			// and (29>>1) - (26>>1) = 1 pixel added on each side.
			ix = (ix >> 1) - (tooltipSize >> 1);
			iy = (iy >> 1) - (tooltipSize >> 1);

			tooltipImg.setBounds(m_x - (ix), m_y - (iy), m_x + tooltipSize - 1 + (ix), m_y + tooltipSize - 1 + (iy));

			tooltipImg.draw(canvas);
			// The tint is removed after drawing, so the shared drawable is left without a filter.
			tooltipImg.setColorFilter(null);
		}
	}

	// Titlebar
	public static final class GluTitlebar extends GluWidget
	{
		public String m_label;
		public Paint m_paint;

		public GluTitlebar(String label)
		{
			// Gets UNDEFINED as its ID, so it can never match a button ID.
			super(ResFileDownloadView.instance, UNDEFINED);
			m_label = label;
			m_paint = m_parent.m_titlebarPaint;
		}

		// The title bar always has a fixed height
		@Override
		public final void setBounds(int x, int y, int width, int height)
		{
			// The height argument is ignored; the bar height is the scaled constant.
			super.setBounds(x, y, width, GluUtil.scaleRelativeToG1(TITLEBAR_HEIGHT));
		}

		@Override
		public final void tick(int elapsedTime) { }

		@Override
		public final void draw(Canvas canvas)
		{
			// Tiles the bar image across the width in scaled segments; the last tile can extend
			// past m_dx.
			Drawable bar = GluUtil.getDrawable(R.drawable.titlebar);

			int barHeight = GluUtil.scaleRelativeToG1(TITLEBAR_HEIGHT);
			int barSegment = GluUtil.scaleRelativeToG1(32);
			for (int x = m_x; x < m_dx; x += barSegment)
			{
				bar.setBounds(x, m_y, x + barSegment, m_y + barHeight);
				bar.draw(canvas);
			}

			// Now draw the text
			canvas.drawText(m_label, m_x + 10, m_y + ((m_dy - m_y) / 2) + (m_paint.getTextSize() / 2.0f), m_paint);
		}
	}

	// Button
	public static final class GluButton extends GluWidget
	{
		public Vector<String> m_wrappedLabel;
		public Rect m_rectBounds = new Rect();
		public String m_label;
		public Paint m_paint;

		public GluButton(String label, int buttonID)
		{
			// The ID passed here is what onDraw compares against the WIDGETID constants.
			super(ResFileDownloadView.instance, buttonID);
			m_label = label;
			m_paint = m_parent.m_buttonPaint;
		}

		@Override
		public final void setBounds(int x, int y, int width, int height)
		{
			// Buttons always have a fixed height
			super.setBounds(x, y, width, GluUtil.scaleRelativeToG1(BUTTON_HEIGHT));

			// Set the rect style bounds as well
			m_rectBounds.left = m_x;
			m_rectBounds.top = m_y;
			m_rectBounds.right = m_dx;
			m_rectBounds.bottom = m_dy;

			// Set the wrapped label
			m_wrappedLabel = GluUtil.wrapText(m_label, width, m_paint);
		}

		@Override
		public final void tick(int elapsedTime) { }

		@Override
		public final void draw(Canvas canvas)
		{
			// Draws with the selected colour filter while the pointer is held down inside the
			// button.
			GluUtil.paintButton(canvas,
				m_rectBounds,
				(pointerActive ? GluUtil.CF_BUTTON_SELECTED : GluUtil.CF_BUTTON_DEFAULT),
				m_wrappedLabel,
				m_paint);
		}
	}

	// Text area
	public static final class GluTextArea extends GluWidget
	{
		public Vector<String> m_wrappedText;
		public String m_text;
		public Paint m_paint;

		public GluTextArea(String text)
		{
			// Gets UNDEFINED as its ID; text areas are never made active by touch.
			super(ResFileDownloadView.instance, UNDEFINED);
			m_text = text;
			m_paint = m_parent.m_textAreaPaint;
		}

		@Override
		public final void setBounds(int x, int y, int width, int height)
		{
			super.setBounds(x, y, width, height);

			// Create the wrapped text
			m_wrappedText = GluUtil.wrapText(m_text, width, m_paint);
		}

		@Override
		public final void tick(int elapsedTime) { }

		@Override
		public final void draw(Canvas canvas)
		{
			float textSize = m_paint.getTextSize();
			int maxLines = m_wrappedText.size();
			// Lines start at the vertical center of the area
			float startY = m_y + ((m_dy - m_y) / 2);
			for (int i = 0 ; i < maxLines ; ++i)
			{
				canvas.drawText(m_wrappedText.elementAt(i),
					m_x + ((m_dx - m_x) / 2), startY + (textSize * i) + textSize / 2.0f,
					m_paint);
			}
		}
	}
}
