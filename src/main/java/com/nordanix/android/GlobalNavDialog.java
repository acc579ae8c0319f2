/*
 * Builds and drives a dialog with a header, a web content area and a tab bar. The constructor
 * reads the upsell property, loads icons, recomputes the static layout sizes and picks the first
 * tab; initialize then assembles the views once, after which selectTab, showDialog and hideDialog
 * work on them. Positions in the bar map to real tab ids through tabView.tabIndices, and those ids
 * choose the icon, label and URL.
 */
package com.nordanix.android;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nordanix.android.gunbros_free.R;

import java.io.File;
import java.util.Vector;

public class GlobalNavDialog extends Dialog {

	/**
	 * Sizes in units of a 320-pixel baseline. computeLayoutSizes overwrites all of them through
	 * GameUtils.scaleFor320 each time a dialog is built, so these values only hold before that.
	 */
	public static int iconSize = 60;
	public static int buttonSize = 40;
	public static int smallPadding = 25;
	public static int tinyPadding = 8;
	public static int textPadding = 12;
	public static int cellSize = 40;
	public static int wideSize = 150;
	public static int rowHeight = 50;
	public static int tallSize = 100;
	public static int gapSize = 30;
	public static int thinLine = 5;
	public static int itemSize = 40;
	public static int headerHeight = 50;
	public static int tabBarHeight = 55;
	public static int contentHeight = 448;
	public static int contentWidth = 288;
	

	/**
	 * Four-stop colour sets that TabBarView passes to GameUtils.drawGradientRect for normal,
	 * selected and pressed tabs.
	 */
	public final static int[] tabColorsPrimary  = new int[] { 0xFF404040, 0xFF303030, 0xFF282828, 0xFF181818 };
	public final static int[] tabColorsNormal   = new int[] { 0xFF606060, 0xFF505050, 0xFF484848, 0xFF383838 };
	public final static int[] tabColorsSelected = new int[] { 0xFF808080, 0xFF707070, 0xFF686868, 0xFF585858 };
	public final static int[] tabColorsPressed  = new int[] { 0xFFFFBA40, 0xFFEFAA3C, 0xFFE7A334, 0xFFD79330 };
	

	public static GlobalNavDialog instance = null;
	public FrameLayout.LayoutParams layoutParams = null;
	public LinearLayout container = null;
	public GlobalNavHeaderView headerView = null;
	public GlobalNavMainView webView = null;
	public TabBarView tabView = null;
	public int selectedTab = 1;
	public boolean initialized = false;
	/**
	 * Indices 0 to 8 follow the order in loadIcons; tabIcons and tabLabels are indexed by real tab
	 * id 0 to 4.
	 */
	public Drawable[] icons = new Drawable[9];
	public Drawable[] tabIcons = new Drawable[5];
	public String[] tabLabels = new String[5];
	public String sourceId = null;
	public File cacheFile = null;
	public boolean urlLoaded = false;
	public String upsellUrl = null;
	
	

	public GlobalNavDialog() {
		super(GlobalNavActivity.instance);
		instance = this;
		
		upsellUrl = (String)GameLet.instance.properties.get("Glu-Upsell-URL");
		if (upsellUrl != null && upsellUrl.trim().equals(""))
		{
			upsellUrl = null;
		}
		
		loadIcons();		
		computeLayoutSizes();
		loadTabLabels();
		
		headerView = new GlobalNavHeaderView(this);
		tabView = new TabBarView(this);
	}

	private void loadIcons() {
		icons[0] = GameUtils.getCachedDrawable(R.drawable.gns_about);
		icons[1] = GameUtils.getCachedDrawable(R.drawable.icon);
		icons[2] = GameUtils.getCachedDrawable(R.drawable.gns_blog);
		icons[3] = GameUtils.getCachedDrawable(R.drawable.gns_button_bg);
		icons[4] = GameUtils.getCachedDrawable(R.drawable.gns_feedback);
		icons[5] = GameUtils.getCachedDrawable(R.drawable.gns_games);
		icons[6] = GameUtils.getCachedDrawable(R.drawable.gns_highscore);
		icons[7] = GameUtils.getCachedDrawable(R.drawable.gns_settings);
		icons[8] = GameUtils.getCachedDrawable(R.drawable.gns_settings_bg_large);
	}	

	private void computeLayoutSizes()
	{		
		iconSize = GameUtils.scaleFor320(60);
		buttonSize = GameUtils.scaleFor320(40);
		smallPadding = GameUtils.scaleFor320(25);
		tinyPadding = GameUtils.scaleFor320(8);
		textPadding = GameUtils.scaleFor320(12);
		cellSize = GameUtils.scaleFor320(40);
		wideSize = GameUtils.scaleFor320(150);
		rowHeight = GameUtils.scaleFor320(50);
		tallSize = GameUtils.scaleFor320(100);
		gapSize = GameUtils.scaleFor320(30);
		thinLine = GameUtils.scaleFor320(5);
		itemSize = GameUtils.scaleFor320(40);
		headerHeight = GameUtils.scaleFor320(50);
		tabBarHeight = GameUtils.scaleFor320(55);
		// Portrait uses 288 wide by 448 tall and landscape swaps them, both scaled; then each side
		// is capped at the screen size minus 30, so a scaled width of 448 on a 400-pixel-wide
		// screen becomes 370.
		contentWidth = GameUtils.scaleFor320(GameUtils.isPortrait() ?  288 : 448);
		contentHeight = GameUtils.scaleFor320(GameUtils.isPortrait() ? 448 : 288);
		contentWidth = Math.min(contentWidth, GameUtils.getScreenWidth() - 30);
		contentHeight = Math.min(contentHeight, GameUtils.getScreenHeight() - 30);
	}

	private void loadTabLabels()
	{
		// Tab 0 is Settings when the settings menu exists and is available, otherwise About, and
		// the same test picks its label below. showDialog reruns this, so the choice follows the
		// menu's availability at the time the dialog is shown.
		if (Layout.settingsMenu != null && Layout.settingsMenu.isAvailable())
		{
			tabIcons[0] = icons[7];
		}
		else
		{
			tabIcons[0] = icons[0];
		}
		tabIcons[1] = icons[6];
		tabIcons[2] = icons[2];
		tabIcons[3] = icons[5];
		tabIcons[4] = icons[4];

		if (Layout.settingsMenu != null && Layout.settingsMenu.isAvailable())
		{
			tabLabels[0] = GameUtils.getResourceString(R.string.IDS_GNS_SETTINGS);
		}
		else
		{
			tabLabels[0] = GameUtils.getResourceString(R.string.IDS_GNS_ABOUT);
		}
		tabLabels[1] = GameUtils.getResourceString(R.string.IDS_GNS_HIGH_SCORES);
		tabLabels[2] = GameUtils.getResourceString(R.string.IDS_GNS_BLOG);
		tabLabels[3] = GameUtils.getResourceString(R.string.IDS_GNS_GLU_GAMES);
		tabLabels[4] = GameUtils.getResourceString(R.string.IDS_GNS_FEEDBACK);
	}
	
	public void initialize()
	{
		// Runs once per dialog. It replaces the header and tab views made in the constructor, so
		// any enabled tabs set before this are lost and setEnabledTabs must come after it.
		if (!initialized)
		{
			initialized = true;
			
			Log.debug("~~ GlobalNav.init()");
			
			layoutParams = new FrameLayout.LayoutParams(contentWidth, contentHeight);
            // Android requires window features to be requested before content is added, so this
            // must come before addContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

			container = new LinearLayout(GameLet.instance);
			container.setOrientation(LinearLayout.VERTICAL);
			container.setBackgroundColor(0xFFFFFFFF);
			
			headerView = new GlobalNavHeaderView(this);
			container.addView(headerView, contentWidth, headerHeight);
			
			webView = new GlobalNavMainView();
			// The web view gets the height the header and tab bar leave over; at the unscaled
			// portrait sizes that is 448 - 55 - 50 = 343.
			container.addView(webView, contentWidth, contentHeight - tabBarHeight - headerHeight);
			
			tabView = new TabBarView(this);
			container.addView(tabView, contentWidth, tabBarHeight);
			
			addContentView(container, layoutParams);
		}
	}

	public void selectTab(int tabId) {
		tabView.setSelectedTab(tabId);
		urlLoaded = true;
		// tabId is a position in the bar, not a real tab id. Position 0 shows an empty page; any
		// other position loads getCurrentTabUrl, which reads the selection set just above.
		if(tabId != 0)
			webView.loadUrl(getCurrentTabUrl());
		else
			webView.loadData("<html><body></body></html>", "text/html", "utf-8");
		webView.invalidate();
	}

	public void showHtml(String html) {
		Vector<String> list = new Vector<String>();
		list.add("<html><head></head><body>");
		list.add(html);
		list.add("</body></html>");
		webView.setMessage(html);
	}

	public void setEnabledTabs(boolean[] enabledTabs) {
		tabView.setEnabledTabs(enabledTabs);
	}

	public void showDialog() {
		Log.debug("~~ GlobalNav.showGlobalNavDialog()  " +
			"w=" + layoutParams.width + "  " +
			"h=" + layoutParams.height + "  " +
			"w2=" + contentWidth + "  " +
			"h2=" + contentHeight);
		
		loadTabLabels();
		show();
	}

	public void setSource(String sourceId) {
		this.sourceId = sourceId;
	}

	public void hideDialog() {
		dismiss();
		webView.onDialogHidden();
	}

	public void handleBack() 
	{
		// A true result from the web view's back handling is passed on to the game's global-nav
		// back handler.
		if(webView.handleBackKey())
		{
			GameLet.instance.onGlobalNavBack();
		}
	}
	
	public String getCurrentTabUrl() {
		// Maps the selected bar position to a real tab id. Real tab 1 returns a fixed page. Tabs 2
		// to 4 append a path to the base and then the query, so the result reads as base, path,
		// then ?&src=..., and a null sourceId is formatted as the text null. Any other id,
		// including 0, is logged and gets the fallback home page.
		int realTabId = tabView.tabIndices[tabView.getSelectedTab()];
		String mobileId = GameLet.instance.mobileId;
		String base = new String("http://apps.acmegames.example/");
		String url;
			
		if(realTabId == 1)
			return "http://www.test-market.example/yt_market_test.htm";
		else if(realTabId == 2)					
			url = base + "gnav/content/blog/?";
		else if(realTabId == 3)
			url = base + "gnav/content/game/?";
		else if(realTabId == 4)
			url = base + "gnav/feedback/?";
		else
		{
			Log.debug("Warning: getCurrentTabURL() called in invalid tab.");
			return "http://www.acmegames.example";
		}
		
		url += String.format("&src=%s&p=android&n=facebook&l=en_US&mobid=%s", sourceId, mobileId);
		
		Log.debug( "GNS URL: " + url );
		
		return url;
	}

	public String getCurrentTabLabel() {
		int realTabId = tabView.tabIndices[tabView.getSelectedTab()];
		// Labels are stored by real tab id, so the bar position goes through tabIndices first.
		return tabLabels[realTabId];
	}

	@Override
	public void onStop() {
		super.onStop();
		if (GlobalNavActivity.instance != null){ 
			GlobalNavActivity.instance.onDialogStopped();
		}
	}

}
