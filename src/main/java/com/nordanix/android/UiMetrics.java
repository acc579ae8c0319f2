/*
 * A dialog offering payment vendors for an in-app purchase, with an item information view on top
 * and a paged group of vendor image buttons below. initLayout must run before
 * showPaymentSelection, which fills the item text and shows the dialog only once the container
 * exists. Choosing a vendor dismisses the dialog and loads the service URL, with that vendor's id,
 * in the web view. Constructing one also rescales the shared static text and spacing sizes and
 * makes it the static instance.
 */
package com.nordanix.android;

import android.app.Dialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nordanix.android.gunbros_free.R;

public class UiMetrics extends Dialog
{
    /**
     * These are defaults before scaling; the constructor replaces them with values from
     * scaleFor320.
     */
    public static int largeTextSize = 32;
    public static int textSize = 18;
    public static int smallSpacing = 10;
    public static int spacing = 4;

    public static UiMetrics instance = null;
    public static final int[] colors =
    {
            0xFF7DC7ED,
            0xFF3488C2,
    };

    public FrameLayout.LayoutParams layoutParams = null;
    public LinearLayout container = null;
    public ImageButton checkoutButton = null;
    public ImageButton paypalButton = null;
    public PagedGroup buttonLayout = null;
    public ItemInfoView selectionView = null;
    public int offsetY = 1;
    public Paint paint = null;
    public String serviceUrl = null;
    public String subtitle = null;
    public String description = null;
    public String price = null;
    /**
     * A redraw countdown read by the image buttons: 2 makes the next button draw lay the buttons
     * out, each draw then decrements it, and at 0 they paint.
     */
    public int state = 0;

    public UiMetrics()
    {
        super(GameLet.instance);
        paint = new Paint();
        paint.setAntiAlias(false);
        paint.setColor(0xffffffff);
        paint.setStrokeWidth(1);
        initSizes();
        instance = this;
    }
    
    final void launchVendor(int vendor)
    {
        Log.debug("~~serviceEvent(" + vendor + ")");
        dismiss();
        String builtUrl = new String(serviceUrl);
        String tag = "paymentVendorId=";
        int index = builtUrl.indexOf(tag);
        if(index != -1)
        {
            index += tag.length();
            // Only the one character after the tag is replaced: with vendor 2,
            // ...paymentVendorId=0&x becomes ...paymentVendorId=2&x. Without the tag, the URL
            // loads unchanged.
            builtUrl = builtUrl.substring(0, index) + vendor + builtUrl.substring(index + 1);
        }
        Log.debug("Launching: " + builtUrl);
        GluWebView.webView.loadUrl(builtUrl);
        GameLet.instance.onIapLaunched();
    }

    private void initSizes()
    {
        largeTextSize = GameUtils.scaleFor320(32);
        textSize = GameUtils.scaleFor320(18);
        smallSpacing = GameUtils.scaleFor320(10);
        spacing = GameUtils.scaleFor320(4);
    }

    public int getWidth()
    {
        return layoutParams.width;
    }

    public int getHeight()
    {
        return layoutParams.height;
    }

    public int getOffsetY()
    {
        return offsetY;
    }

    public int getButtonWidth()
    {
        // A button cell is the full dialog width in portrait and half of it in landscape.
        return (GameUtils.isPortrait() ? getWidth() : (getWidth() >> 1));
    }

    public void layoutButtons()
    {
        selectionView.invalidate();
        // Buttons get the height left below the information view. For example, with a dialog 260
        // high and an information view 130 high, 130 remain, and offsetY is 65 in portrait or 130
        // in landscape.
        final int totalHeight = getHeight() - selectionView.getLayoutParams().height;
        if(GameUtils.isPortrait())
        {
            offsetY = totalHeight / 2;
        }
        else
        {
            offsetY = totalHeight / 1;
        }

        // The button group is built and added to the container only once; later calls only show it
        // again and request a new layout.
        if(buttonLayout == null)
        {
            buttonLayout = new PagedGroup(this, GameLet.instance);

            final int width = getButtonWidth();
            final int height = getOffsetY();

            if(checkoutButton == null)
            {
                checkoutButton = new ImageButton(this, 2, R.drawable.google_checkout);
            }
            else
            {
                // An existing button is detached before being added to the new group, since a view
                // can belong to only one parent.
                buttonLayout.removeView(checkoutButton);
            }
            buttonLayout.addView(checkoutButton, width, height);

            if(paypalButton == null)
            {
                paypalButton = new ImageButton(this, 1, R.drawable.paypal_up, R.drawable.paypal_down);
            }
            else
            {
                buttonLayout.removeView(paypalButton);
            }
            buttonLayout.addView(paypalButton, width, height);

            container.addView(buttonLayout, getWidth(), totalHeight);
        }
        else
        {
            buttonLayout.setVisibility(View.VISIBLE);
            buttonLayout.forceLayout();
        }
    }

    public void initLayout()
    {
        Log.debug("~~ GluWebIAP.init()");
        int deviceWidth = 420;
        int deviceHeight = 260;
        if(GameUtils.isPortrait())
        {
            deviceWidth = 260;
            deviceHeight = 420;
        }

        // The base size is 420x260 in landscape or 260x420 in portrait, scaled for the screen and
        // capped at the screen size less 30 pixels.
        int screenWidth = Math.min(GameUtils.scaleFor320(deviceWidth), GameUtils.getScreenWidth() - 30);
        int screenHeight = Math.min(GameUtils.scaleFor320(deviceHeight), GameUtils.getScreenHeight() - 30);
        layoutParams = new FrameLayout.LayoutParams(screenWidth, screenHeight);
        // Android requires window features to be requested before content is added, so this comes
        // before addContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); // remove the title
        container = new LinearLayout(GameLet.instance);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(0xffffff);
        selectionView = new ItemInfoView(this, getContext());
        // The information view takes half the dialog height, and layoutButtons then sizes the
        // buttons from what remains.
        container.addView(selectionView, getWidth(), getHeight() * 50 / 100);
        layoutButtons();
        addContentView(container, layoutParams);
    }

    public void showPaymentSelection()
    {
        Log.debug("~~ GluWebIAP.showPaymentSelectionDialog()" + (DummyOverlay.instance == null ? "null" : ""));
        if(DummyOverlay.instance != null)
        {
            selectionView.setPrice("$" + GameUtils.nullToText(price));
            selectionView.setName(GameUtils.nullToText(subtitle));
            String desc = (GameUtils.isNullString(description) ? "" : (GameUtils.nullToText(description) + "\n")) + GameUtils.getResourceString(R.string.IDS_IAP_MULTIPLE_SERVICES);
            selectionView.setDescription(desc);
            // container stays null until initLayout has run; in that case the view text is set but
            // nothing is shown.
            if(container != null)
            {
                DummyOverlay.instance.onViewClick(paypalButton);
                selectionView.setDescription(desc);
                // Setting state to 2 makes the buttons lay themselves out again on their next
                // draws after show.
                state = 2;
                show();
            }
        }
    }

    public void close()
    {
        dismiss();
    }

    @Override
    protected void onCreate(Bundle unusedBundle)
    {
        super.onCreate(unusedBundle);
        Log.debug("~~ GluWebIAP.onCreate()");
    }
}
