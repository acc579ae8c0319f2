/*
 * Runs the resource-download flow as a full-screen View driven by an integer state machine,
 * drawing a scaled logo under a list of UiItems. Each frame, onDraw measures the elapsed time and
 * calls onTick. onTick reads the opcode of the item stored by setPendingItem, the input flags and
 * the download flags, then picks a next state. setState rebuilds the item list for that state,
 * starts download or verify threads, and records prevState. init must run before the first draw,
 * because it sets the size, paints and drawables that onDraw and the layout helpers read.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.nordanix.android.gunbros_free.R;

import java.io.File;
import java.util.Vector;

public class ResFileDownloadView extends View {

  /**
   * loadSizes overwrites all three with GameUtils.scaleFor480 of these same numbers during init.
   * They are static, so every instance shares the scaled values.
   */
  public static int    textSize     = 24;
  public static int    margin       = 6;
  public static int    lineGap      = 20;

  /**
   * init assigns the instance being initialized here, so after several inits it holds the latest
   * one.
   */
  public static ResFileDownloadView current   = null;

  /**
   * Drawn in list order and hit-tested by onTouchEvent. setState keeps a TextStrip title at index
   * 0 and the body TextItem usually at index 1, and the progress refresh in onTick relies on that
   * layout.
   */
  public Vector items                     = new Vector();
  public int  width;                  // display width in pixels.
  public int  height;
  /**
   * onTick reads getResult from this item as the tick's opcode and sets it back to null every
   * tick, so each choice is acted on at most once.
   */
  public UiItem pendingItem            = null;
  /**
   * True means files go to phone-memory paths, false means SD-card paths. init chooses it from the
   * existing copies, the storage prompt overrides it with opcode 0 or 1, and state 5 resets it
   * from hasPhoneCopy.
   */
  public boolean useInternal            = false;

  /**
   * checked becomes true after checkDownloadFiles or on entering state 0; special and hasPartial
   * then choose which branch state 0 takes.
   */
  public boolean checked                 = false;
  public boolean special                 = false;
  public boolean hasPartial              = false;

  public Drawable titleBar            = null;
  public Drawable logo                = null;
  public Paint    textPaint           = null;
  public Paint    shadowPaint         = null;
  /// text paint with center alignment
  public Paint    centerTextPaint     = null;
  public Paint    labelPaint          = null;
  public String errorText             = null;
  public String message               = null;
  public String resultText            = null;
  public Drawable aboutIcon           = null;
  public LightingColorFilter logoFilter            = null;
  /**
   * Milliseconds left on the state 4 screen; setState sets it to 10000 and onTick counts it down.
   */
  public int countdown            = 0;
  public boolean enabled               = true;
  public int progress              = 0;

  /**
   * Set at construction, so the first frame's elapsed time is measured from when the view was
   * created.
   */
  public long lastTickMs           = System.currentTimeMillis();
  
  /**
   * cacheLoaded limits the reregister call to one time, and focusHandled limits startGame in state
   * 16 to one call.
   */
  private boolean cacheLoaded = false;
  private boolean focusHandled = false;
  
  public ResFileDownloadView(Context context)
  {
    super(context);
  }

  public void onDraw(Canvas canvas)
  {
    long now = System.currentTimeMillis();

    // onTick runs from onDraw with the milliseconds since the previous frame, so the state
    // machine only advances while the view is being redrawn; the postInvalidateDelayed calls at
    // the end keep that loop alive.
    onTick((int)(now - lastTickMs));
    lastTickMs = now;

    // Portrait: the logo spans the full width and its height follows the drawable's aspect ratio,
    // centred vertically. For example, a 200x100 logo on a 480x800 view becomes 480x240 with top
    // (800-240)>>1 = 280.
    if(height > width) {
      int logoWidth = width;
      int logoHeight = logo.getIntrinsicHeight() * logoWidth / logo.getIntrinsicWidth();

      int top = (height - logoHeight) >> 1;
      logo.setBounds(0, top, logoWidth, top + logoHeight);
    }
    else {
      // Landscape: the logo is 60 pixels shorter than the view, its width follows the aspect
      // ratio, and it is centred both ways. For example, a 100x100 logo on an 800x480 view becomes
      // 420x420 at left 190 and top 30.
      int logoHeight = height - 60;
      int logoWidth = logo.getIntrinsicWidth() * logoHeight / logo.getIntrinsicHeight();

      int left = (width - logoWidth) >> 1;
      int top = (height - logoHeight) >> 1;

      logo.setBounds(left, top, left + logoWidth, top + logoHeight);
    }

    logo.draw(canvas);

    // Items draw after the logo and in list order, so later items paint over earlier ones.
    for(int n = 0; n < items.size(); n++)
      ((UiItem)items.elementAt(n)).draw(canvas);

    // redraw rate depends on the current state and download activity
    if(state == 6)
      postInvalidateDelayed(250);
    else if(ResourceDownloader.instance.downloadThread != null)
      postInvalidateDelayed(100);
    else
      postInvalidateDelayed(10);
  }

  /**
   * Set by onKeyUp for BACK; the next onTick reads it and clears it.
   */
  public boolean backPressed = false;

  /**
   * Returning true reports every key press as handled after logging it.
   */
  public boolean onKeyDown(int KeyCode, KeyEvent msg)
  {
    Log.log("ResFileDownloadView.onKeyDown("+KeyCode+")");

    return true;
  }

  /**
   * Set on ACTION_DOWN and cleared each tick; state 14 treats it as a tap anywhere.
   */
  public boolean touchDown = false;

  /**
   * Only the release of BACK sets a flag; every key release is still reported as handled.
   */
  public boolean onKeyUp(int KeyCode, KeyEvent msg)
  {
    Log.log("ResFileDownloadView.onKeyUp("+KeyCode+")");

    if(KeyCode == KeyEvent.KEYCODE_BACK) {
      backPressed = true;
    }
    return true;
  }

  /**
   * ACTION_DOWN presses every item under the point. ACTION_UP releases the items under the point
   * and cancels every other item, so a press dragged off a button ends as a cancel. Other actions
   * such as moves are ignored, and all events are consumed.
   */
  public boolean onTouchEvent(MotionEvent event)
  {
    int action = event.getAction();
    int x = (int)event.getX();
    int y = (int)event.getY();

    switch(action) {
      case MotionEvent.ACTION_DOWN:
        touchDown = true;
        for(int n = 0; n < items.size(); n++) {
          if(((UiItem)items.elementAt(n)).contains(x, y))
            ((UiItem)items.elementAt(n)).onPress(x, y);
        }
        break;

      case MotionEvent.ACTION_UP:
        for(int n = 0; n < items.size(); n++) {
          if(((UiItem)items.elementAt(n)).contains(x, y)) {
            ((UiItem)items.elementAt(n)).onRelease(x, y);
          }
          else  {
            // released outside the item, so cancel it
            ((UiItem)items.elementAt(n)).onCancel();
          }
        }
        break;
    }

    return true;
  }

  public void onTick(int timeElapsed)
  {
    // -1 means stay in the current state, and setState returns at once on it.
    int newState = -1;
    
    // Runs at most once, on the first tick that finds state 0.
    if(!cacheLoaded && state == 0) {
      PushNotificationManager.instance.reregister();
      cacheLoaded = true;
    }
    
    // Checked on every tick, so showRefusedMessage is called each frame for as long as
    // isInstallRefused stays true.
    if(PushNotificationManager.instance.isInstallRefused()) {
      PushNotificationManager.instance.showRefusedMessage();
    }
    
    // -2 when nothing is pending, which matches no case below. Otherwise it is the item's result
    // code, such as the opcode given to addTwoChoices.
    int opcode = (pendingItem != null ? pendingItem.getResult() : -2);

    // Every item ticks before the switch, whatever the state.
    for(int n = 0; items != null && n < items.size(); n++)
    {
      UiItem item = (UiItem)items.elementAt(n);

      if(item != null)
        item.tick(timeElapsed);
    }

    switch(state)
    {
      case -1:

        // The first tick leaves the initial state -1: to resume prompt 10 if the downloader is
        // ready, otherwise to the checking state 0.
        newState = (ResourceDownloader.instance.ready ? 10 : 0);
        break;

      case 0:

        // Until checked is set, state 0 runs checkDownloadFiles. It runs synchronously inside this
        // tick and sets checked, so the branching below happens on the next tick.
        if(checked)
        {
          if(special && hasPartial)
          {
            // When all files are ready, a first visit from -1 goes to play-or-delete 12 if a phone
            // copy exists, otherwise to 15, which setState forwards to 16. Incomplete files lead
            // to the optional prompt 5.
            newState = ResourceDownloader.instance.allFilesReady() ? (prevState == -1 ? (hasPhoneCopy() ? 12 : 15) : 15) : 5;
          }
          else if(special && ResourceDownloader.instance.hasSpecialFiles())
          {
            newState = 10;
          }
          else if(prevState == -1)
          {
            // On a first visit, any downloaded progress in slot 0 leads to resume prompt 10,
            // otherwise to storage choice 1. initialize runs in both cases, after the progress
            // check.
            int[] downloadProgress = new int[3];
            ResourceDownloader.instance.computeResumeState(downloadProgress);
            
            newState = downloadProgress[0] > 0 ? 10 : 1;
            ResourceDownloader.instance.initialize();
          }
          else if(prevState == 2 || prevState == 3 || prevState == 4 || prevState == 6 || prevState == 7)
          {
            // After returning from a download or optional state, an existing message is kept and
            // only a missing one is filled in. In the non-special case, errorText and message end
            // up holding the same text before the failed screen 9.
            if(special)
              message = (message == null ? GameUtils.getResourceString(R.string.IDS_SPECIAL_DOWNLOAD_FAILED_CHECK) : message);
            else
              message = (errorText = (errorText == null ? GameUtils.getResourceString(R.string.IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE) : errorText));

            newState = 9;
          }
        }
        else if(!checking)
        {
          checkDownloadFiles();
        }

        break;

      case 1:

        // Storage prompt. Opcode 0 picks phone memory; opcode 1 picks the SD card and needs
        // ensureSdCardDirs to succeed, otherwise screen 9 shows the no-SD message. special picks
        // the special-file download 3 over download 2.
        if(backPressed)
          newState = 17;
        else if(opcode == 0)
        {
          useInternal = true;
          newState = special ? 3 : 2;
        }
        else if(opcode == 1)
        {
          boolean dirsMade = GameUtils.ensureSdCardDirs();

          if(!dirsMade)
          {
            message = GameUtils.getResourceString(R.string.IDS_DOWNLOAD_FAILED_NO_SD_CARD);
            newState = 9;
          }
          else
          {
            newState = special ? 3 : 2;
            useInternal = false;
          }
        }
        break;

      case 2:
      case 3:

        // The body TextItem sits at index 1 behind the title strip. After layoutTitle removes the
        // strip it moves to index 0, so both slots are checked.
        if(items.size() > 0)
        {
          UiItem item = (UiItem)items.elementAt(0);
          if(!(item instanceof TextItem))
            item = (UiItem)items.elementAt(1);
          if(item instanceof TextItem)
          {
            String s;

            // waiting, set by back during a download, replaces the progress text with a
            // please-wait notice; back does not stop the download.
            if(waiting)
            {
              s = GameUtils.getResourceString(R.string.IDS_PLEASE_WAIT);
            }
            else if(state == 2 && !ResourceDownloader.instance.hasSpecialFiles())
            {
              s = String.format(GameUtils.getResourceString(R.string.IDS_DOWNLOADING), GameUtils.formatWithCommas(getDownloadedBytes(state)), GameUtils
                  .formatWithCommas(getTotalSize()));
            }
            else if(state == 3 || state == 2)
            {
              s = String.format(GameUtils.getResourceString(R.string.IDS_SPECIAL_DOWNLOADING_PART_1), GameUtils.formatWithCommas(getDownloadedBytes(state)), GameUtils
                  .formatWithCommas(getTotalSize()))
                  + String.format(GameUtils.getResourceString(R.string.IDS_SPECIAL_DOWNLOADING_PART_2), getFileName(state));
            }
            else
              s = "";

            ((TextItem)item).setText(s);
          }
        }
        // A failure takes priority over completion. State 2 does not leave on completion while
        // special files exist. With ads enabled, completion shows state 4 before going back to 0.
        if(downloadFailed)
        {
          newState = 9;
        }
        else if(downloadDone && (state != 2 || !ResourceDownloader.instance.hasSpecialFiles()))
          newState = BuildFlags.adsEnabled ? 4 : 0;
        else if(backPressed)
        {
          waiting = true;
        }
        break;

      case 4:

        // The countdown drops only while GameUtils.isGameStopped is false. 10000 ms at about 16 ms
        // per frame lasts about 625 ticks; back on this screen quits.
        if(countdown <= 0)
          newState = 0;
        else if(!GameUtils.isGameStopped())
        {
          countdown -= timeElapsed;

          if(backPressed)
            GameLet.instance.quit();
        }
        break;

      case 5:

        // Optional prompt: yes (13) starts download 6, using phone memory if a phone copy exists;
        // not now (14) goes on to 15; never (15) asks for confirmation in 8.
        if(backPressed)
        {
          newState = 17;
        }
        else if(opcode == 13)
        {
          useInternal = hasPhoneCopy();
          newState = 6;
        }
        else if(opcode == 14)
        {
          newState = 15;
        }
        else if(opcode == 15)
        {
          newState = 8;
        }
        break;

      case 6:

        if(items.size() > 0)
        {
          UiItem item = (UiItem)items.elementAt(0);
          if(!(item instanceof TextItem))
            item = (UiItem)items.elementAt(1);
          if(item instanceof TextItem)
          {
            String s;

            if(waiting)
            {
              s = GameUtils.getResourceString(R.string.IDS_PLEASE_WAIT);
            } else {
              // Shows resumable bytes against total optional bytes, plus the first incomplete file
              // as a 1-based index out of the file count.
              s = String.format(GameUtils.getResourceString(R.string.IDS_OPTIONAL_DOWNLOADING), GameUtils.formatWithCommas(ResourceDownloader.instance.getResumableSize()), GameUtils
                  .formatWithCommas(GameUtils.getOptionalResourceBytes()), ResourceDownloader.instance.firstIncompleteFile() + 1, ResourceDownloader.instance
                  .getFileCount());
            }
            
            ((TextItem)item).setText(s);
          }
        }
        if(downloadDone)
        {
          // Once done, downloadFailed chooses between retry screen 7 and moving on to 15.
          newState = downloadFailed ? 7 : 15;
        }
        else if(backPressed)
        {
          waiting = true;
        }
        break;

      case 7:

        if(backPressed)
          newState = 17;
        else if(opcode == 16)
          newState = 6;
        else if(opcode == 17)
          newState = 15;
        break;

      case 8:

        if(backPressed)
          newState = 5;
        else if(opcode == 18)
        {
          // Confirming never marks the files pending before moving on; back or no returns to
          // prompt 5.
          ResourceDownloader.instance.markFilesPending();
          newState = 15;
        }
        else if(opcode == 19)
          newState = 5;
        break;

      case 9:

        if(backPressed)
        {
          newState = 17;
        }
        else if(opcode == 6)
        {
          // Retry goes to resume prompt 10 if the downloader is ready, to 0 when the failure
          // followed state 3, and otherwise to storage choice 1. prevState here is the state shown
          // before 9.
          newState = (ResourceDownloader.instance.ready ? 10 : (prevState == 3 ? 0
              : 1));
        }
        else if(opcode == 7)
        {
          newState = 17;
        }
        break;

      case 10:

        if(backPressed)
          newState = 17;
        else if(opcode == 10)
        {
          // Resuming checks the SD directories again only when the SD card is in use.
          if(!useInternal && !GameUtils.ensureSdCardDirs())
          {
            message = GameUtils.getResourceString(R.string.IDS_DOWNLOAD_FAILED_NO_SD_CARD);
            newState = 9;
          }
          else
            newState = special ? 3 : 2;
        }
        else if(opcode == 11)
          newState = 11;
        break;

      case 11:

        if(backPressed)
          newState = 10;
        else if(opcode == 8)
        {
          // Confirmed restart: the special files and the first existing data file are deleted,
          // then ready is cleared and saved before the storage prompt 1 is shown again.
          ResourceDownloader.instance.deleteSpecialFiles();
          deleteDownloadFile();
          ResourceDownloader.instance.ready = false;
          ResourceDownloader.instance.saveStatus();
          newState = 1;
        }
        else if(opcode == 9)
          newState = 10;
        break;

      case 12:
        
        if(backPressed)
          newState = 17;
        else if(opcode == 2) {
          newState = 15;          
        }
        else if(opcode == 3)
          newState = 13;
        
        break;

      case 13:

        if(backPressed)
          newState = 12;
        else if(opcode == 4)
          newState = 14;
        else if(opcode == 5)
          newState = 12;
        break;

      case 14:

        // The delete result screen closes on back or on any touch.
        if(backPressed)
          newState = 17;
        else if(touchDown)
          newState = 17;
        break;

      case 15:

        if(backPressed)
          newState = 17;
        else if(opcode == 20)
          newState = 16;
        else if(opcode == 21)
          newState = 17;
        break;

      case 16: {
        // start the game once the view has window focus
        if(!focusHandled && hasWindowFocus()) {
          focusHandled = true;
          GameLet.instance.startGame();
        }
        
        break;
      }

      default:

        Log.log("onTick() unhandled state: " + state);
        break;
    }

    // Opcode 12 comes from a MessageItem such as the tooltip icon, and its alert is shown whatever
    // the state. The casts rely on pendingItem being a MessageItem whenever it reports 12.
    if(opcode == 12)
      GameUtils.showAlertSimple(((MessageItem)pendingItem).getTitle(), ((MessageItem)pendingItem).getMessage(), GameUtils.getResourceString(R.string.IDS_OK));

    // The per-tick inputs are cleared after the switch, so each press or back is handled on
    // exactly one tick.
    touchDown = false;
    backPressed = false;
    pendingItem = null;

    if(ResDownloadViewGroup.instance != null)
      ResDownloadViewGroup.instance.setState(timeElapsed);

    // Applied last, after the inputs are cleared; -1 leaves the screen unchanged.
    setState(newState);
  }
  
  public void init(int screenWidth, int screenHeight)
  {
    // Must run before the first onDraw, which reads width, height and logo.
    Log.log("~~ init("+screenWidth+", "+screenHeight+")");

    loadSizes();

    current = this;

    width = screenWidth;
    height = screenHeight;
    
    if(!ResourceDownloader.instance.ready)
    {
    }

    // A phone copy takes priority over an SD copy; with neither, the downloader is marked not
    // ready.
    if(hasPhoneCopy())
      useInternal = true;
    else if(hasSdCopy())
      useInternal = false;
    else
      ResourceDownloader.instance.ready = false;

    titleBar = GameUtils.getCachedDrawable(R.drawable.titlebar);
    logo = GameUtils.getCachedDrawable(R.drawable.glu_logo_muted);
    aboutIcon = GameUtils.getCachedDrawable(R.drawable.gns_about);
    logoFilter = new LightingColorFilter(0xFF000000, 0xFFFFF716);

    // The paints differ only in colour, alignment and boldness: textPaint is white, left and
    // fake-bold; shadowPaint is black and centred; centerTextPaint is white and centred;
    // labelPaint is white and left.
    textPaint = new Paint();
    textPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
    textPaint.setColor(0xFFFFFFFF);
    textPaint.setTextSize(textSize);
    textPaint.setTextAlign(Paint.Align.LEFT);
    textPaint.setFilterBitmap(true);
    textPaint.setAntiAlias(true);

    shadowPaint = new Paint();
    shadowPaint.setColor(0xFF000000);
    shadowPaint.setTextSize(textSize);
    shadowPaint.setTextAlign(Paint.Align.CENTER);
    shadowPaint.setFilterBitmap(true);
    shadowPaint.setAntiAlias(true);
    
    centerTextPaint = new Paint();
    centerTextPaint.setColor(0xFFFFFFFF);
    centerTextPaint.setTextSize(textSize);
    centerTextPaint.setTextAlign(Paint.Align.CENTER);
    centerTextPaint.setFilterBitmap(true);
    centerTextPaint.setAntiAlias(true);
    
    labelPaint = new Paint();
    labelPaint.setColor(0xFFFFFFFF);
    labelPaint.setTextSize(textSize);
    labelPaint.setTextAlign(Paint.Align.LEFT);
    labelPaint.setFilterBitmap(true);
    labelPaint.setAntiAlias(true);

    // make the view focusable so it receives key events
    this.setFocusable(true);
    this.setFocusableInTouchMode(true);
  }

  public void setPendingItem(UiItem item)
  {
    // Any other item type is ignored, and pendingItem keeps its previous value.
    if(item instanceof ButtonItem || item instanceof MessageItem)
      pendingItem = item;
  }

  public void addMessage(String s)
  {
    // The body spans from the bottom of the title to the bottom of the view, inset by margin on
    // the left and right.
    int y = getTitleHeight();

    TextItem item = new TextItem(s);
    item.setBounds(margin, y, width - (margin << 1), height - y);
    items.addElement(item);
  }

  public void addTwoChoices(String msg, int opcode1, String label1, int opcode2, String label2)
  {
    int y = getTitleHeight();

    // The message takes two thirds of the space under the title, and the buttons share the row
    // below in halves. With height 800, a title of 60 and width 480: y1 = 60+1480/3 = 553, and the
    // buttons sit at x 6 and 246, each 228 wide.
    int y1 = y + (((height - y) << 1) / 3);
    int x1 = (width >> 1);

    TextItem item = new TextItem(msg);
    item.setBounds(margin, y, width - (margin << 1), y1 - y);
    items.addElement(item);

    ButtonItem btn = new ButtonItem(label1, opcode1);
    btn.setBounds(margin, y1, x1 - (margin << 1), 0);
    items.addElement(btn);

    btn = new ButtonItem(label2, opcode2);
    btn.setBounds(margin + x1, y1, x1 - (margin << 1), 0);
    items.addElement(btn);
  }

  public void addThreeChoices(String msg, int opcode1, String label1, int opcode2, String label2, int opcode3, String label3)
  {
    int y = getTitleHeight();

    int y1 = y + (((height - y) << 1) / 3);
    // Same layout in thirds: with width 480 the buttons sit at x 6, 166 and 326, each 148 wide.
    int x1 = width / 3;
    int x2 = x1 * 2;

    TextItem item = new TextItem(msg);
    item.setBounds(margin, y, width - (margin << 1), y1 - y);
    items.addElement(item);

    ButtonItem btn = new ButtonItem(label1, opcode1);
    btn.setBounds(margin, y1, x1 - (margin << 1), 0);
    items.addElement(btn);

    btn = new ButtonItem(label2, opcode2);
    btn.setBounds(margin + x1, y1, x1 - (margin << 1), 0);
    items.addElement(btn);

    btn = new ButtonItem(label3, opcode3);
    btn.setBounds(margin + x2, y1, x1 - (margin << 1), 0);
    items.addElement(btn);
  }

  public boolean hasPhoneCopy()
  {
    // True only when the player data path names an existing file, not a directory.
    File f = new File(GameUtils.getPlayerDataPath());
    return (f.exists() && !f.isDirectory());
  }

  public void setState(int news)
  {
    // -1 means no state change
    if(news == -1)
      return;

    Log.log("newState=" + news);

    // If the first item is not a TextStrip (for example after layoutTitle replaced it), everything
    // is cleared and a fresh strip is added. Otherwise only the strip is kept.
    if(items.size() > 0 && !(items.elementAt(0) instanceof TextStrip))
      items.removeAllElements();

    if(items.size() == 0)
    {
      TextStrip strip = new TextStrip(GameUtils.getResourceString(R.string.app_name));
      strip.setBounds(0, 0, width, 0);
      items.addElement(strip);
    }
    else
    {
      while(items.size() > 1)
        items.removeElementAt(1);
    }

    switch(news)
    {
      case 0: { // checking files

        // With no progress, entering 0 recurses into state 1 and returns, so the code after the
        // switch runs only in the nested call and state 0 is never recorded. With progress, a
        // passing integrity check enables the downloader; a failing one disables it and deletes
        // the special files if it was enabled.
        special = true;
        checked = true;
        hasPartial = false;

        if(hasPartial == false) {
          int[] downloadProgress = new int[3];
          ResourceDownloader.instance.computeResumeState(downloadProgress);
          if(downloadProgress[0] <= 0) {
            // nothing downloaded yet, ask where to store the files
            setState(1);            
            return;
          }
          else {
            hasPartial = ResourceDownloader.instance.checkSpecialFilesIntegrity();
            if(hasPartial)
              ResourceDownloader.instance.setEnabled(hasPartial);
            else if(!hasPartial && ResourceDownloader.instance.enabled) {
              ResourceDownloader.instance.setEnabled(false);
              ResourceDownloader.instance.deleteSpecialFiles();
            }
          }
        }
        else {
          int[] downloadProgress = new int[3];
          ResourceDownloader.instance.computeResumeState(downloadProgress);
          if(downloadProgress[0] <= 0) {
            hasPartial = false;
            if(ResourceDownloader.instance.enabled) {
              ResourceDownloader.instance.deleteSpecialFiles();
            }
            ResourceDownloader.instance.setEnabled(false);
          }
        }

        break;
      }

      case 1:

/// OPTIONS SCREEN (internal and external memory)
        String text = (prevState == 0 && errorText != null) ? (errorText + "\n") : "";

        if(special)
          text += String.format(GameUtils.getResourceString(R.string.IDS_DOWNLOAD_PROMPT_WITH_SPECIAL), GameUtils.formatKilobytes(getTotalSize()));
        else
          text += String.format(GameUtils.getResourceString(ResourceDownloader.instance.hasSpecialFiles() ? R.string.IDS_DOWNLOAD_PROMPT_WITH_SPECIAL : R.string.IDS_DOWNLOAD_PROMPT), GameUtils.formatKilobytes(getTotalSize()));

        addTwoChoices(text, 0, GameUtils.getResourceString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY), 1, GameUtils.getResourceString(R.string.IDS_DOWNLOAD_OPTION_SD_CARD));
        break;

      case 2:
        // Download resume
        if(ResourceDownloader.instance.ready)
          resumeOffset = getFileSize();
        else
          resumeOffset = 0;

        String s = String.format(GameUtils.getResourceString(R.string.IDS_DOWNLOADING), GameUtils.formatWithCommas(getDownloadedBytes(news)), GameUtils.formatWithCommas(getTotalSize()));

        addMessage(ResourceDownloader.instance.hasSpecialFiles() ? s + String.format(GameUtils.getResourceString(R.string.IDS_SPECIAL_DOWNLOADING_PART_2), getFileName(news)) : s);

        if(useInternal)
        {
          filePath = GameUtils.getPlayerDataPath();
          tempPath = GameUtils.getTempDirPath();
        }
        else
        {
          filePath = GameUtils.getSdcardDataPath();
          tempPath = GameUtils.getSdcardTempDirPath();
        }

        // The result flags are reset before the retry thread starts, so results from an earlier
        // attempt cannot end this state.
        message = null;
        downloadDone = false;
        downloadFailed = false;
        waiting = false;

        ResourceDownloader.instance.startRetryThread();
        break;

      case 3: { // downloading special files

        // Clearing the name makes getFileName show the filler string until a real name is set.
        ResourceDownloader.instance.currentFileName = null;

        String m = String.format(GameUtils.getResourceString(R.string.IDS_SPECIAL_DOWNLOADING_PART_1), GameUtils.formatWithCommas(getDownloadedBytes(state)), GameUtils.formatWithCommas(getTotalSize()));
        String n = String.format(GameUtils.getResourceString(R.string.IDS_SPECIAL_DOWNLOADING_PART_2), getFileName(state));
        
        addMessage(m + n);

        if(useInternal)
        {
          filePath = GameUtils.getPlayerDataPath();
          tempPath = GameUtils.getTempDirPath();
        }
        else
        {
          filePath = GameUtils.getSdcardDataPath();
          tempPath = GameUtils.getSdcardTempDirPath();
        }

        // The placeholder at filePath is created before the verify thread starts.
        ResourceDownloader.instance.createPlaceholderFile(filePath);

        message = null;
        downloadDone = false;
        downloadFailed = false;
        waiting = false;

        ResourceDownloader.instance.startVerifyThread();
        break;
      }

      case 4: // preparing ads

        countdown = 10000;
        addMessage(GameUtils.getResourceString(R.string.IDS_PREPARING));
        break;

      case 5: // optional download prompt

        String prompt = String.format(GameUtils.getResourceString(R.string.IDS_OPTIONAL_DOWNLOAD_PROMPT), GameUtils.getResourceString(R.string.app_name), GameUtils
            .getOptionalResourceExtensions(), GameUtils.getOptionalResourceCount(), GameUtils.formatKilobytes(GameUtils.getOptionalResourceBytes()));

        addThreeChoices(prompt, 13, GameUtils.getResourceString(R.string.IDS_YES), 14, GameUtils.getResourceString(R.string.IDS_NOTNOW),
            15, GameUtils.getResourceString(R.string.IDS_NEVER));
        break;

      case 6: // optional download in progress

        addMessage(GameUtils.getResourceString(R.string.IDS_PLEASE_WAIT));

        // The temp path comes from GameUtils.getTempDirFile regardless of useInternal.
        tempPath = GameUtils.getTempDirFile().getAbsolutePath();

        message = null;
        downloadDone = false;
        downloadFailed = false;
        waiting = false;

        ResourceDownloader.instance.resetProgress();

        ResourceDownloader.instance.startDownloadThread();
        break;

      case 7: // optional download failed

        addTwoChoices(message, 16, GameUtils.getResourceString(R.string.IDS_RETRY), 17, GameUtils.getResourceString(R.string.IDS_NOTNOW));
        break;

      case 8: // confirm never downloading optional files

        addTwoChoices(GameUtils.getResourceString(R.string.IDS_OPTIONAL_DOWNLOAD_NEVER_PROMPT), 18, GameUtils.getResourceString(R.string.IDS_YES), 19,
            GameUtils.getResourceString(R.string.IDS_NO));
        break;

      case 9: // download failed

        addTwoChoices(message, 6, GameUtils.getResourceString(R.string.IDS_RETRY), 7, GameUtils.getResourceString(R.string.IDS_EXIT));
        break;

      case 10: // resume prompt

        String location = useInternal ? GameUtils.getResourceString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY)
            : GameUtils.getResourceString(R.string.IDS_DOWNLOAD_OPTION_SD_CARD);

        addTwoChoices(String.format(GameUtils.getResourceString(R.string.IDS_DOWNLOAD_RESUME_PROMPT), location), 10, GameUtils.getResourceString(R.string.IDS_RESUME),
            11, GameUtils.getResourceString(R.string.IDS_RESTART));
        break;

      case 11: // restart confirmation

        addTwoChoices(GameUtils.getResourceString(R.string.IDS_RESTART_CONFIRM), 8, GameUtils.getResourceString(R.string.IDS_YES), 9, GameUtils.getResourceString(R.string.IDS_NO));
        break;

      case 12: // play or delete prompt

        addTwoChoices(GameUtils.getResourceString(R.string.IDS_PLAY_OR_DELETE_PROMPT), 2, GameUtils.getResourceString(R.string.IDS_PLAY), 3,
            GameUtils.getResourceString(R.string.IDS_DELETE));
        break;

      case 13: // delete confirmation

        int optionalBytes = ResourceDownloader.instance.getTotalSize();

        String s1 = String.format(GameUtils.getResourceString(R.string.IDS_DELETE_CONFIRM), GameUtils.formatKilobytes(getTotalSize()));

        // The optional-download note is added only when the downloader reports a nonzero total.
        if(optionalBytes != 0)
          s1 += "\n" + String.format(GameUtils.getResourceString(R.string.IDS_OPTIONAL_DOWNLOAD_DELETE_NOTE), GameUtils.formatKilobytes(optionalBytes));

        addTwoChoices(s1, 4, GameUtils.getResourceString(R.string.IDS_YES), 5, GameUtils.getResourceString(R.string.IDS_NO));
        break;

      case 14: // delete the downloaded files

        // Only the phone-memory data file is deleted here. An exception from either delete leaves
        // ok false, so the failure text is shown.
        ResourceDownloader.instance.deleteSpecialFiles();

        File file = new File(GameUtils.getPlayerDataPath());

        Log.log("Deleting " + file.getAbsolutePath());

        boolean ok = false;

        try
        {
          ResourceDownloader.instance.deleteAllFiles();
          ok = file.delete();
        }
        catch(Exception e)
        {
        }

        resultText = ok ? GameUtils.getResourceString(R.string.IDS_DELETE_SUCCESS) : GameUtils.getResourceString(R.string.IDS_DELETE_FAILED);

        addMessage(resultText);
        break;

      case 15:
      {
        // State 15 forwards straight to 16 and returns, so 15 is never recorded as state, and
        // prevState ends as the state before 15.
        setState(16);
        return;
      }

      case 16: // waiting to start the game

        break;

      case 17: { // exit

        GameLet.instance.quit();
        break;
      }

      default:

        Log.log("newState() unhandled state: " + news);
        break;
    }

    String s = null;

    // The tooltip icon appears on the prompts 1 and 5 and on the downloads 2, 3 and 6, where the
    // text adds an addendum. An sdkVersion below 5 uses the _16 string alone.
    if(news == 1 || news == 5)
    {
      s = (GameLet.instance.sdkVersion < 5 ? GameUtils.getResourceString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP_16) : GameUtils.getResourceString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP));
    }
    else if(news == 2 || news == 6 || news == 3)
    {
      if(GameLet.instance.sdkVersion < 5)
      {
        s = GameUtils.getResourceString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP_16);
      }
      else
      {
        s = GameUtils.getResourceString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP) + " " + GameUtils.getResourceString(R.string.IDS_DOWNLOADING_TOOLTIP_ADDENDUM);
      }
    }

    if(s != null)
    {
      // In busy states with ads there is no title-bar offset and the gap halves; with lineGap 20
      // the icon sits 10 pixels from the top and right edges. This local margin hides the static
      // field.
      int titleBarHeight = (isBusyState(news) && BuildFlags.adsEnabled) ? 0 : titleBar.getIntrinsicHeight();
      
      int margin = (titleBarHeight == 0 ? lineGap >> 1 : lineGap);
      
      MessageItem item = new MessageItem(s);
      item.setBounds(GameUtils.getScreenWidth() - aboutIcon.getIntrinsicWidth() - margin,
          titleBarHeight + margin, aboutIcon.getIntrinsicWidth(), aboutIcon.getIntrinsicHeight());
      items.addElement(item);
    }

    // prevState must be saved before state changes; the transitions in onTick use it to tell
    // where the user came from.
    prevState = state;
    state = news;

    // Busy states pause the view group and switch to the ad layout; all other states resume it.
    if(isBusyState(state))
    {
      ResDownloadViewGroup.instance.pause();
      
      layoutTitle();
    }
    else
    {
      ResDownloadViewGroup.instance.resume();
    }
  }

  /**
   * Busy states are the downloads 2, 3 and 6 and the ad countdown 4.
   */
  private boolean isBusyState(int state) {
    return (state == 2 || state == 4 || 
        state == 6 || state == 3);
  }

  public boolean hasSdCopy()
  {
    File file = new File(GameUtils.getSdcardDataPath());
    
    // fall back to the sd-card backup location
    boolean ok = (file.exists() && !file.isDirectory()) || ((file = new File(GameUtils.getSdcardBackupPath())).exists() && !file.isDirectory());
    
    return ok;
  }

  public void deleteDownloadFile()
  {
    // Only the first existing file among phone, SD and backup is deleted, in that order.
    File file;

    if((file = new File(GameUtils.getPlayerDataPath())).exists())
    {
      file.delete();
    }
    else if((file = new File(GameUtils.getSdcardDataPath())).exists())
    {
      file.delete();
    }
    else if((file = new File(GameUtils.getSdcardBackupPath())).exists())
    {
      file.delete();
    }
  }

  public int getFileSize()
  {
    File file;
    int fileSize = 0;
    // The size of the first existing file in the same order, cast to int; 0 when none exists.
    if((file = new File(GameUtils.getPlayerDataPath())).exists())
    {
      fileSize = (int)file.length();
    }
    else if((file = new File(GameUtils.getSdcardDataPath())).exists())
    {
      fileSize = (int)file.length();
    }
    else if((file = new File(GameUtils.getSdcardBackupPath())).exists())
    {
      fileSize = (int)file.length();
    }
    
    return fileSize;
  }
  
  /**
   * For every state this returns resumeOffset.
   */
  private int getDownloadedBytes(int state) {
    int result = resumeOffset;
    if(ResourceDownloader.instance.hasSpecialFiles()) {
      if(state == 3) {
      }
    }
    return result;
  }
  
  private int getTotalSize() {
      int result = 0;
      // 0 when the downloader has no special files.
      if(ResourceDownloader.instance.hasSpecialFiles()) {
        result += ResourceDownloader.instance.getSpecialFilesSize();
      }
      
      return result;
  }
  
  private String getFileName(int state) {
    String s = "";
    // State 2 shows GameLet.downloadFileName. Other states show the downloader's current file
    // name, or a filler string while it is null.
    if(state == 2)
      s = GameLet.downloadFileName;
    else
      s = (ResourceDownloader.instance.currentFileName == null ? GameUtils.getResourceString(R.string.IDS_SPECIAL_FILLER_FILENAME) : ResourceDownloader.instance.currentFileName);
    return s;
  }

  public int getTitleHeight()
  {
    // The height of item 0, which is the title strip right after setState builds it; 0 for an
    // empty list.
    return items.size() == 0 ? 0 : ((UiItem)items.elementAt(0)).height;
  }
  
  public void layoutTitle()
  {
    // Only with ads enabled and a TextItem at index 1. The body becomes full-height above the ad
    // in portrait or one text line at the top in landscape. The title strip is then removed, so
    // the body moves to index 0, and a notice is appended at the end.
    if(BuildFlags.adsEnabled) {
      if(items.size() < 2 || !(items.elementAt(1) instanceof TextItem))
        return;
      
      TextItem body = (TextItem)items.elementAt(1);
      
      if(GameUtils.isPortrait()) {
        body.setBounds(0, 0, width, height - AdManager.getHeight());
      }
      else {
        body.setBounds(0, 0, width, textSize);
      }
      
      int height = AdManager.getHeight();
      
      items.removeElementAt(0);
      SafeNoticeItem safeNotice = new SafeNoticeItem(GameUtils.getResourceString(R.string.IDS_ADS_TAPPING_IS_SAFE));
      // The notice sits one text line above the ad. For example, a screen height of 800, an ad
      // height of 100 and textSize 24 give y = 676.
      int y = GameUtils.getScreenHeight() - height - textSize;
      safeNotice.setBounds(0, y, GameUtils.getScreenWidth(), textSize);
      items.addElement(safeNotice);
    }
  }
  
  private void loadSizes() {
    textSize = GameUtils.scaleFor480(24); // 24
    margin = GameUtils.scaleFor480(6); // 6
    lineGap = GameUtils.scaleFor480(20); // 20
  }

  /**
   * Set when entering states 2, 3 and 6.
   */
  public String filePath = null;
  public String tempPath = null;

  /**
   * checkDownloadFiles sets this and clears it within one call, so state 0 normally sees it false.
   */
  public boolean checking = false;

  public int resumeOffset = 0;
  
  /**
   * Both start at -1, so the first tick makes the initial choice, and state 0 treats prevState -1
   * as a first visit.
   */
  public int state = -1;
  public int prevState = -1;
  
  public boolean downloadDone = false;
  public boolean downloadFailed = false;

  public boolean waiting = false;
  
  /**
   * Set only when the backup copy passes its checksum; nothing here clears it.
   */
  public boolean foundOnSdCard = false;
  
  public void checkDownloadFiles()
  {
    // Checks the first existing file among phone, SD and backup. A null result from checksumFile
    // means a pass. If no file exists, errorText stays null and found stays false.
    errorText = null;
    checking = true;

    boolean found = false;

    String fullPath;
    File file;

    fullPath = GameUtils.getPlayerDataPath();
    file = new File(fullPath);

    Log.log("testing: " + fullPath + "   exists=" + file.exists());

    if(file.exists())
    {
      errorText = GameUtils.checksumFile(file);
      found = (errorText == null);
    }
    else
    {
      // sd-card location
      fullPath = GameUtils.getSdcardDataPath();
      file = new File(fullPath);

      Log.log("testing: " + fullPath + "   exists=" + file.exists());

      if(file.exists())
      {
        errorText = GameUtils.checksumFile(file);
        found = (errorText == null);
      }

      else {

        Log.check("/sdcard");

        // sd-card backup location
        fullPath = GameUtils.getSdcardBackupPath();
        file = new File(fullPath);

        Log.log("testing: " + fullPath + "   exists=" + file.exists());

        if(file.exists())
        {
          errorText = GameUtils.checksumFile(file);
          found = (errorText == null);

          if(found)
          {
            foundOnSdCard = true;
          }
        }
      }
    }

    // special ends up equal to whether a checksum passed, and hasPartial comes from the
    // special-file integrity check.
    special = found;
    hasPartial = ResourceDownloader.instance.checkSpecialFilesIntegrity();

    checked = true;
    checking = false;
  }
}
