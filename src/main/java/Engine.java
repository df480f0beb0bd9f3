/*
 * Holds the page viewer's shared static state and its text routines. loadPages splits one text
 * resource into pages. openPage selects a page and finds its scroll limit by running drawText as a
 * measuring pass with no Graphics, and Worker turns pages and scrolls within that limit. render
 * fills the view rectangle inside the borders and reacts to action flags 5 and 6 from MainCanvas.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Engine {
    static byte[] byteBuffer;
    static int pendingIndex;
    static boolean noConnection = false;
    static boolean ignoreNotify = false;
    static boolean loading;
    static boolean showAnimation;
    static int progress;
    static boolean showProgress;
    static boolean showPages;
    static int screenWidth;
    static int screenHeight;
    static int viewWidth;
    static int viewHeight;
    static Image arrowLeft;
    static Image arrowRight;
    static Image arrowUp;
    static Image arrowDown;
    static Image softkeyLeft;
    static Image softkeyRight;
    static Image titleImage;
    static byte[][] pages;
    static byte[] pageText;
    static int pageIndex;
    static int pageCount;
    static int scrollY;
    static int maxScrollY;
    static int textWidth;
    static int backgroundColor;
    static boolean borderDirty;
    static int borderRed;
    static int borderGreen;
    static int borderBlue;
    static int borderTop;
    static int borderLeft;
    static int borderRight;
    static int borderBottom;
    static boolean renderEnabled;
    static byte letterSpacing;

    static InputStream openResource( String name ) {
        return Engine.class.getResourceAsStream( name );
    }

    /**
     * Reads a big-endian 32-bit value from four bytes: 0x00 0x00 0x01 0x02 gives 258.
     */
    static int readInt( InputStream in ) throws IOException {
        return ( in.read() << 24 ) | ( in.read() << 16 ) | ( in.read() << 8 ) | in.read();
    }

    /**
     * Restores the drawing defaults; reset runs it after clearing MainCanvas.resetPending.
     */
    static void setup() {
        renderEnabled = true;
        borderDirty = true;
        letterSpacing = 1;
        backgroundColor = 0x102040;
        borderRed = borderGreen = borderBlue = 0;
    }

    static void reset() {
        MainCanvas.resetPending = false;
        setup();
    }

    static void render( Graphics g ) {
        g.setClip( borderLeft, borderTop, viewWidth, viewHeight );
        g.setColor( backgroundColor );
        g.fillRect( borderLeft, borderTop, viewWidth, viewHeight );

        // Flag 5 is needed here to bring the pages back, because Worker reads the flags only while
        // the pages are shown; flag 6 clears running so the polling loops end.
        if( MainCanvas.activeFlags[ 5 ] != 0 ) showPages = true;
        if( MainCanvas.activeFlags[ 6 ] != 0 ) CGame.running = false;
        MainCanvas.clearKeys( false );
    }

    static void loadPages() throws IOException {
        InputStream in = openResource( "/pages.txt" );
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for( int b; ( b = in.read() ) != -1; ) all.write( b );
        in.close();

        byte[] bytes = all.toByteArray();
        Vector lines = new Vector();
        int start = 0;
        // Runs one index past the end so that a last line without a trailing newline is still
        // kept. Empty lines are dropped, so "ab", two newlines and "cd" give two pages.
        for( int i = 0; i <= bytes.length; ++i ) {
            if( i == bytes.length || bytes[ i ] == '\n' ) {
                if( i > start ) {
                    byte[] line = new byte[ i - start ];
                    System.arraycopy( bytes, start, line, 0, line.length );
                    lines.addElement( line );
                }
                start = i + 1;
            }
        }

        pages = new byte[ lines.size() ][];
        lines.copyInto( pages );
        pageCount = pages.length;
    }

    static void openPage( int index ) {
        pageIndex = index;
        pageText = pages[ index ];
        scrollY = 0;
        // The scroll limit is how far the title height, a 10-pixel gap and the measured text
        // exceed the screen. A 40-pixel title and 120 pixels of text on a 160-pixel screen give 40
        // + 10 + 120 - 160 = 10; shorter pages clamp to 0.
        maxScrollY = titleImage.getHeight() + 10 + drawText( null, pageText, 0, 0, 0, 0, textWidth, -999999 ) - screenHeight;
        if( maxScrollY < 0 ) maxScrollY = 0;
    }

    // lays the text out in lines no wider than width, broken at spaces and '\n'; returns its height
    static int drawText( Graphics g, byte[] text, int x, int y, int start, int length, int width, int minY ) {
        GlyphSet font = Assets.font;
        int lineHeight = font.getLineHeight();
        // A length of 0 means the rest of the array, and the scan below ends the text at its first
        // zero byte.
        int end = length == 0 ? text.length : start + length;
        for( int i = start; i < end; ++i ) {
            if( text[ i ] == 0 ) end = i;
        }

        int top = y;
        int pos = start;
        while( pos < end ) {
            int i = pos;
            int lineEnd = -1;
            int lineWidth = 0;
            while( i < end && text[ i ] != '\n' ) {
                // Remembers the last space so an overlong line breaks there; until a space is
                // seen, the line runs on past width up to a newline or the end.
                if( text[ i ] == ' ' ) lineEnd = i;
                lineWidth += font.advance( text[ i ] );
                if( lineWidth > width && lineEnd >= 0 ) {
                    // Resuming at pos = lineEnd + 1 drops the space. For "aaa bbb" at a width of
                    // three 'a' advances, the space's advance pushes the width over, so "aaa" and
                    // "bbb" take two lines.
                    i = lineEnd;
                    break;
                }
                ++i;
            }

            // Lines above minY, empty lines and every line of a measuring pass with null Graphics
            // draw nothing, but they still add lineHeight, so the returned height counts all of
            // them.
            if( g != null && y >= minY && i > pos ) font.drawText( g, text, pos, i - pos, x, y, false );
            y += lineHeight;
            pos = i + 1;
        }

        return y - top;
    }
}
