package com.nordanix.android;

import android.content.Context;
import android.view.View;

/**
 * Placeholder panel that does nothing.
 */
public class BaseView extends NavPanel
{
    private View primaryView = null;
    private View secondaryView = null;
    private View tertiaryView = null;

    /**
     * Constructor. Creates the three empty views.
     *
     */
    public BaseView(Context context)
    {
        // There are zero columns even though the item and row counts report 1.
        columnCount = 0;
        // The views are created once, so createView, createHeader and createFooter return the same
        // objects on every call.
        primaryView = new View(context);
        secondaryView = new View(context);
        tertiaryView = new View(context);
    }

    /**
     * Does nothing.
     */
    @Override
    public void update()
    {
        // Do nothing
    }

    /**
     * Does nothing.
     */
    @Override
    public void reset()
    {

    }

    /**
     * Does nothing.
     */
    @Override
    public void start()
    {

    }

    /**
     * Does nothing.
     */
    @Override
    public void stop()
    {

    }

    /**
     * Does nothing.
     */
    @Override
    public void release()
    {
    }

    /**
     * Returns the secondary view.
     *
     * @return the secondary view.
     */
    @Override
    public View createHeader()
    {
        return secondaryView;
    }

    /**
     * Not supported.
     *
     * @param index Index is ignored.
     */
    @Override
    public void setSelection(int index)
    {
        // Not supported
    }

    /**
     * Not supported.
     *
     * @param columns
     *
     * @return 1.
     */
    @Override
    public int getColumnOffset(int columns)
    {
        return(1);
    }

    @Override
    public void handleTouch() {
        // Do nothing
    }

    /**
     * Returns 0.
     *
     * @param rows Rows are ignored.
     *
     * @return 0.
     */
    @Override
    public int getRowOffset(int rows)
    {
        return(0);
    }

    /**
     * setSpeed, setVisibleRange, setMode, layout and setAlpha all ignore their arguments, because
     * the panel has nothing to move or redraw.
     */
    @Override
    public void setSpeed(int s)		{ /* Unused */ }

    @Override
    public void setVisibleRange(int s)       {}

    @Override
    public void setMode(int s)
    {
      /* Unused */
    }

    /**
     * Returns 1.
     *
     * @return 1.
     */
    @Override
    public int getItemCount()
    {
        return(1);
    }

    /**
     * Returns 1.
     *
     * @return 1.
     */
    @Override
    public int getRowCount()
    {
        return(1);
    }

    /**
     * Returns 1.
     *
     * @return 1.
     */
    @Override
    public int getSelection()
    {
        // "One selectable item"
        return(1);
    }

    /**
     * Returns 0.
     *
     * @return 0.
     */
    @Override
    public int getScrollState()
    {
        return(0);
    }

    /**
     * Returns the primary view.
     *
     * @return the primary view.
     */
    @Override
    public View createView()
    {
        return primaryView;
    }

    /**
     * Returns the tertiary view.
     *
     */
    @Override
    public View createFooter()
    {
        return tertiaryView;
    }

    /**
     * Always true.
     *
     * @return True unconditionally.
     */
    @Override
    public boolean hasPrevious()
    {
        // hasPrevious and hasNext are both fixed at true, so neither end of the list is ever
        // reported.
        return true;
    }

    /**
     * Always true.
     *
     * @return True unconditionally.
     */
    @Override
    public boolean hasNext()
    {
        return true;
    }

    @Override
    public void  layout() {}

    @Override
    public void setAlpha(int a) {}
}
