/*
 * Builds a centered layout size from a display size and passes it to the current view. The width
 * is either taken from the display size or replaced by a screen-based value from ScreenInfo.
 * applySize either pins the view to the origin and applies the size, or applies it without
 * resizing.
 */
package io.presage;

import android.content.Context;
import android.view.Gravity;

public final class BleudesCausses {

    private final Context context;

    private final ScreenInfo screenInfo;

    /**
     * Not final: setView can swap it, and applySize always acts on whichever view was set last.
     */
    private AbbayeduMontdesCats view;

    public BleudesCausses(AbbayeduMontdesCats abbayeduMontdesCats, Context context) {
        this(abbayeduMontdesCats, context, new ScreenInfo(context));
    }

    private BleudesCausses(AbbayeduMontdesCats abbayeduMontdesCats, Context context,
                           ScreenInfo screenInfo) {
        this.view = abbayeduMontdesCats;
        this.context = context;
        this.screenInfo = screenInfo;
    }

    public final void setView(AbbayeduMontdesCats abbayeduMontdesCats) {
        this.view = abbayeduMontdesCats;
    }

    /**
     * With useScreenWidth false the given width is returned unchanged; with it true the given
     * width is ignored and replaced by -1 or the screen width.
     */
    private final int resolveWidth(int width, boolean useScreenWidth) {
        int width1;
        if (useScreenWidth) {
            // -1 lets the view fill its parent's width
            if (this.screenInfo.shouldMatchParent()) {
                width1 = -1;
            } else {
                width1 = this.screenInfo.getScreenWidth();
            }
        } else {
            width1 = width;
        }
        return width1;
    }

    public final void applySize(OlivetauPoivre displaySize, boolean useScreenWidth, boolean resize) {
        // Only the width is resolved; the height from displaySize is always kept as it is.
        LayoutSize layoutSize = new LayoutSize(resolveWidth(displaySize.getWidth(), useScreenWidth), displaySize.getHeight());
        layoutSize.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // With resize true, left and top are set to 0 before setInitialSize, so the size is
        // applied from the origin.
        if (resize) {
            view.setLeft(0);
            view.setTop(0);
            view.setInitialSize(layoutSize);
        } else {
            view.setInitialSizeWithoutResizing(layoutSize);
        }
    }
}
