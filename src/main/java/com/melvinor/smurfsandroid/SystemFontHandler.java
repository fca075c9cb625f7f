/*
 * Renders text for integer-addressed "canvases" into one shared ARGB bitmap using Android's Paint
 * and Canvas. CreateCanvas registers a canvas record with its pixel size and grows the shared
 * bitmap to fit, and the setters store colors, alignment, typeface, metrics, position and size on
 * that record. RenderCanvasText and QueryCanvasTextSize both go through ProcessText, which splits
 * on newlines, optionally word-wraps, measures and, when rendering, draws into the bitmap that
 * GetBitmap returns. Init must run before any text is processed because it creates the Paint, and
 * DeInit drops the bitmap, canvas and paint while keeping the canvas records.
 */
package com.melvinor.smurfsandroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;

public class SystemFontHandler
{
    /**
     * Per-id record of the layout and style state that ProcessText reads; it holds no pixels of
     * its own.
     */
    private class SystemFontCanvas
    {
        public int              mId;
        
        public int              mPixelWidth;
        public int              mPixelHeight;
        public int              mPosX;
        public int              mPosY;
        public int              mSizeX;
        public int              mSizeY;
        
        public int              mTextColor;
        public int              mBackgroundColor;
        
        public int              mAlignX;
        public int              mAlignY;

        public Typeface         mTypeface;
        public float            mFontSize;
        
        public float            mAscent;
        public float            mDescent;
        public float            mLeading;
        
        public boolean          mFakeBold;
        
        public SystemFontCanvas( int pixelWidth, int pixelHeight )
        {
            // Ids come from a static counter that starts at 1 and only increments, so ids are not
            // reused after DestroyCanvas.
            mId             = sNextCanvasId++;
            
            mPixelWidth     = pixelWidth;
            mPixelHeight    = pixelHeight;
            
            mPosX           = 0;
            mPosY           = 0;
            mSizeX          = 0;
            mSizeY          = 0;
            
            // Defaults are opaque white text on opaque black, stored with red and blue swapped,
            // the same way SetCanvasColors stores its colors.
            mTextColor          = SwapRGB( 0xffffffff );
            mBackgroundColor    = SwapRGB( 0xff000000 );

            mAlignX = 0;
            mAlignY = 0;

            mFontSize   = 10;
            mAscent     = 0;
            mDescent    = 0;
            mLeading    = 0;
        
            mFakeBold   = false;
        }
    }

    public boolean      Init()
    {
        mPaint = new Paint( Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG );
        mPaint.setStyle( Paint.Style.FILL );
        
        // After DeInit has zeroed the buffer size, this regrows the shared bitmap to cover the
        // largest canvas still registered.
        for( int i=0; i<mSystemFontCanvases.size(); ++i )
            AdjustBuffer( mSystemFontCanvases.valueAt(i).mPixelWidth, mSystemFontCanvases.valueAt(i).mPixelHeight );
        
        return true;
    }
    
    public boolean      DeInit()
    {
        // Zeroing the sizes makes the next AdjustBuffer allocate a fresh bitmap rather than return
        // early.
        mBufferSizeX = 0;
        mBufferSizeY = 0;
        
        mBitmap = null;
        mCanvas = null;

        mPaint = null;
        
        return true;
    }
    
    public int          CreateCanvas( final int pixelwidth, final int pixelheight )
    {
        SystemFontCanvas newcanvas = new SystemFontCanvas( pixelwidth, pixelheight );
        
        mSystemFontCanvases.put( newcanvas.mId, newcanvas );
        
        // The shared bitmap only grows, so adding a small canvas after a large one leaves it
        // unchanged.
        AdjustBuffer( pixelwidth, pixelheight );
        
        return newcanvas.mId;
    }
    
    public void         DestroyCanvas( final int id )
    {
        // The bitmap is not shrunk, and SparseArray.remove ignores ids that are not present.
        mSystemFontCanvases.remove( id );
    }
    
    public Object       GetBitmap()
    {
        // The same bitmap serves every canvas; it is replaced by a new instance whenever
        // AdjustBuffer grows it and is null after DeInit.
        return mBitmap;
    }

    // These Android Color structures are ARGB, we need to swap the R and B
    private int         SwapRGB( final int color )
    {
        // Split the color into its channels
        int a = Color.alpha(color);
        // For example 0xFF112233 splits into r 0x11, g 0x22, b 0x33 and comes back as 0xFF332211;
        // applying it twice restores the input.
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        
        // Create the new color
        return Color.argb(a, b, g, r);
    }
    
    public void         SetCanvasColors( final int id, int textcolor, int backgroundcolor )
    {
        SystemFontCanvas canvas = mSystemFontCanvases.get(id);
        // Unknown or destroyed ids are ignored without error, as in each setter below.
        if( canvas == null )
            return;
        
        canvas.mTextColor = SwapRGB(textcolor);
        canvas.mBackgroundColor = SwapRGB(backgroundcolor);
    }
    
    public void         SetCanvasAlignment( final int id, int alignx, int aligny )
    {
        SystemFontCanvas canvas = mSystemFontCanvases.get(id);
        if( canvas == null )
            return;
        
        canvas.mAlignX = alignx;
        canvas.mAlignY = aligny;
    }
    
    public void         SetCanvasStyle( final int id, String faceName, float weight, float fontSize )
    {
        SystemFontCanvas canvas = mSystemFontCanvases.get(id);
        if( canvas == null )
            return;
        
        canvas.mFontSize = fontSize;
        
        int typeface = Typeface.NORMAL;
        // Weights above 600 select the bold style and also turn on fake bold in the Paint, so 700
        // is bold while 600 stays normal.
        if( weight > 600 )
        {
            typeface = Typeface.BOLD;
            canvas.mFakeBold = true;
        }
        else
        {
            typeface = Typeface.NORMAL;
            canvas.mFakeBold = false;
        }
        
        canvas.mTypeface = Typeface.create( faceName, typeface );
    }
    
    public void         SetCanvasMetrics( final int id, float ascent, float descent, float leading )
    {
        SystemFontCanvas canvas = mSystemFontCanvases.get(id);
        if( canvas == null )
            return;
        
        // These metrics come from the caller, not from the Paint; ProcessText uses ascent plus
        // descent as the line height and adds leading between lines.
        canvas.mAscent = ascent;
        canvas.mDescent = descent;
        canvas.mLeading = leading;
    }
    
    public void         SetCanvasPosition( final int id, float posx, float posy )
    {
        SystemFontCanvas canvas = mSystemFontCanvases.get(id);
        if( canvas == null )
            return;
        
        // Fractional positions are truncated toward zero.
        canvas.mPosX = (int)posx;
        canvas.mPosY = (int)posy;
    }
    
    public void         SetCanvasSize( final int id, float sizex, float sizey )
    {
        SystemFontCanvas canvas = mSystemFontCanvases.get(id);
        if( canvas == null )
            return;

        // A size of zero or less makes the text area run from the position to the canvas's pixel
        // edge.
        canvas.mSizeX = (int)sizex;
        canvas.mSizeY = (int)sizey;
    }
    
    public void         RenderCanvasText( final int id, final String text, final int wordwrap, int clear )
    {
        ProcessText( id, text, wordwrap, clear, true );
    }
    
    public float[]      QueryCanvasTextSize( final int id, final String text, final int wordwrap )
    {
        // Passing render false means the bitmap is not touched and the clear flag is unused; the
        // returned width and height match what a render would compute.
        return ProcessText( id, text, wordwrap, 0, false );
    }
    
    private float[]     ProcessText( final int id, final String text, final int wordwrap, int clear, final boolean render )
    {
        SystemFontCanvas canvas = mSystemFontCanvases.get(id);
        // Null is returned only for an unknown id; null or empty text yields a zero width and
        // height.
        if( canvas == null )
            return null;

        float[] result = new float[2];
        result[0] = 0;
        result[1] = 0;

        if( text == null || text.length() == 0 )
            return result;
        
        // One Paint is shared by all canvases, so its style is reset from this canvas on every
        // call.
        mPaint.setAntiAlias( true );
        mPaint.setFakeBoldText( canvas.mFakeBold );
        mPaint.setTypeface( canvas.mTypeface );
        mPaint.setTextSize( canvas.mFontSize );
        
        final float fontSpaceY = canvas.mAscent+canvas.mDescent;
        final float linespacing = canvas.mLeading + fontSpaceY;
        
        // The limit of -1 keeps trailing empty strings, so "a\n" gives two lines; unwrapped, the
        // empty line still adds height, but wrapped it adds none because its inner loop never
        // runs.
        final String[] lines = text.split( "\n", -1 );
        if( lines.length == 0 )
            return result;
        
        // Example: pixelWidth 256, posX 16 and sizeX 0 give an area width of 240.
        final int areasizex = ( canvas.mSizeX <= 0 ) ? ( canvas.mPixelWidth  - canvas.mPosX ) : canvas.mSizeX;
        final int areasizey = ( canvas.mSizeY <= 0 ) ? ( canvas.mPixelHeight - canvas.mPosY ) : canvas.mSizeY;

        ArrayList<String>  renderlines = new ArrayList<String>();
        ArrayList<Float>   renderlinelengths = new ArrayList<Float>();
        
        float textwidth = 0;
        float textheight = 0;
        
        Rect bounds = new Rect();
        
        //  No word wrapping, just break the text based on new lines
        if( wordwrap == 0 )
        {
            renderlines.addAll( Arrays.asList(lines) );
            
            // Compute line lengths (for alignment)
            for( int i=0; i<renderlines.size(); ++i )
            {
                mPaint.getTextBounds( renderlines.get(i), 0, renderlines.get(i).length(), bounds );
                
                // This uses the ink extent from the origin, whereas the wrapping path uses the
                // advance width from measureText.
                float linelength = bounds.right;
                renderlinelengths.add(linelength);
                
                if( textwidth < linelength )
                    textwidth = linelength;
            }
        }
        //  Perform word wrapping and break text based on wrap width and new lines
        else
        {
            // Wrapping uses the area width, so position and size affect where lines break.
            final float wrapwidth = areasizex;
            float[] measuredWidth = new float[1];
            
            for( int L=0; L<lines.length; ++L )
            {
                String line = lines[L];
                int charscount = line.length();
                
                for( int p=0; p<charscount; )
                {
                    // breakText returns a character count starting at p; adding p turns it into an
                    // index into the line.
                    int bi = mPaint.breakText( line, p, charscount, true, wrapwidth, measuredWidth );
                    bi += p;
                    
                    // Only execute a word-break if we -do not- end at the end of the string and if we don't end on a word break already and whether we have any room to safely backup
                    if( bi != charscount && line.charAt(bi) != ' ' && bi > p && line.charAt(bi-1) != ' ' )
                    {
                        // Back up until we hit a word end, or get to the starting point of this word (thus the word is too big to fit, clearly)
                        int bbi = bi-1;
                        // Example: "hello world" with room for 8 characters gives bi 8 on 'r';
                        // backing up stops at the space at 5, so "hello" is emitted and p skips to
                        // 6 for "world".
                        while( bbi > p && line.charAt(bbi) != ' ' )
                            --bbi;
                        
                        // If we couldn't backup, we have a token that is too big to fit, we'll break it anyway
                        if( bbi <= p )
                            bbi = bi;
                        
                        // When the token alone is wider than the area, bi stays where breakText
                        // put it and the word is split mid-word.
                        bi = bbi;
                    }
                    // If we don't need to do the word breaking logic, trim the spaces at the end
                    else
                    {
                        // Reached when the break fell on a space or at the line end; trailing
                        // spaces are dropped so they don't count toward the width.
                        while( bi > p && line.charAt(bi-1) == ' ' )
                            --bi;
                    }
                    
                    // Nothing but spaces remained after trimming, stop processing this line
                    if( bi <= p )
                        break;
                    
                    String wrappedline = line.substring( p, bi );
                    float linetextwidth = mPaint.measureText(wrappedline);

                    renderlines.add(wrappedline);
                    renderlinelengths.add(linetextwidth);
                    
                    if( textwidth < linetextwidth )
                        textwidth = linetextwidth;

                    p = bi;
                    
                    // Leading spaces of the next segment are skipped so wrapped lines don't start
                    // with blanks.
                    while( p < charscount  && line.charAt(p) == ' ' )
                        ++p;
                }
            }
        }
        
        // Leading is counted only between lines: three lines with ascent 12, descent 4 and leading
        // 2 give 3*16 + 2*2 = 52.
        textheight = renderlines.isEmpty() ? 0 : renderlines.size() * fontSpaceY + (renderlines.size()-1) * canvas.mLeading;

        result[0] = textwidth;
        result[1] = textheight;
            
        if( render )
        {
            mPaint.setColor( canvas.mTextColor );
            
            // Limits drawing to this canvas's extent within the shared bitmap, for this render only.
            mCanvas.save();
            // The clip is the canvas's pixel size at the bitmap origin, so every canvas draws into
            // the same top-left region; save and restore keep the clip to this render.
            mCanvas.clipRect( new Rect( 0, 0, canvas.mPixelWidth, canvas.mPixelHeight ) );
            
            if( clear != 0 )
                mCanvas.drawColor( canvas.mBackgroundColor, PorterDuff.Mode.SRC );
            
            float offsetx = 0;
            float offsety = 0;
            
            // Codes are 0 top, 1 center, 2 bottom, and other values act as top; e.g. area height
            // 100 and text height 52 center with an offset of 24.
            if( canvas.mAlignY == 1 )   // CENTER
                offsety = ( areasizey - textheight ) / 2;
            else if( canvas.mAlignY == 2 ) // BOTTOM
                offsety = areasizey - textheight;
            
            // drawText takes a baseline, so the first baseline sits one ascent below the top of
            // the area.
            float y = canvas.mPosY + canvas.mAscent + offsety;
            
            for( int i=0; i<renderlines.size(); ++i )
            {
                float x = canvas.mPosX;

                // Horizontal offset is computed per line from its own width for 1 (center) and 2
                // (right); otherwise it stays 0.
                if( canvas.mAlignX == 1 )
                    offsetx = ( areasizex - renderlinelengths.get(i).floatValue() ) / 2;
                else if( canvas.mAlignX == 2 )
                    offsetx = areasizex - renderlinelengths.get(i).floatValue();
                
                x += offsetx;
                
                mCanvas.drawText( renderlines.get(i), x, y, mPaint );
                y += linespacing;
            }
            mCanvas.restore();
        }
        
        return result;
    }
    
    private void        AdjustBuffer( final int width, final int height )
    {
        // The buffer never shrinks, and growth allocates a new blank bitmap; e.g. a 256x64 buffer
        // asked for 128x128 becomes 256x128.
        if( mBufferSizeX >= width && mBufferSizeY >= height )
            return;
        
        if( width > mBufferSizeX )
            mBufferSizeX = width;
        
        if( height > mBufferSizeY )
            mBufferSizeY = height;
        
        mBitmap = Bitmap.createBitmap( mBufferSizeX, mBufferSizeY, Bitmap.Config.ARGB_8888 );   
        mCanvas = new Canvas( mBitmap );
    }
    
    
    
    private SparseArray< SystemFontCanvas > mSystemFontCanvases = new SparseArray<SystemFontCanvas>();
    
    private int             mBufferSizeX;
    private int             mBufferSizeY;
    private Bitmap          mBitmap;
    private Canvas          mCanvas;
    private Paint           mPaint;
    
    /**
     * Static, so ids are unique across all handler instances in the process.
     */
    private static int      sNextCanvasId = 1;
}
