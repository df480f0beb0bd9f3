/*
 * Drives the game through the headless emulator, with tests run in name order so they share one
 * running game. start launches the game only when it is not running, then waits for the first
 * page. press sends a press and a release and then waits. hasPixel checks rendered colours, and
 * assertQuit waits for the emulator to drop the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// the game as the emulator starts it, shared by the tests; one that ends it has the next start it again
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class GameTest {
    @Before
    public void start() throws Exception {
        if( CGame.running ) return;
        // Cleared first so that a page flag left from an earlier run cannot satisfy the wait
        // below.
        Engine.showPages = false;
        Headless.main( new String[]{ "--usesystemclassloader", "CGame" } );
        // Waits up to 100 polls of 100 ms, ten seconds in all, for the pages to show with loading
        // done.
        for( int i = 0; i < 100 && !( Engine.showPages && !Engine.loading ); ++i ) Thread.sleep( 100 );
        assertTrue( "start-up", Engine.showPages && !Engine.loading );
    }

    static void press( int keyCode ) throws InterruptedException {
        CGame.canvas.keyPressed( keyCode );
        CGame.canvas.keyReleased( keyCode );
        // 250 ms covers at least two of Worker's 100 ms polls, so the action is handled before the
        // caller checks the state.
        Thread.sleep( 250 );
    }

    static void pressTimes( int keyCode, int times ) throws InterruptedException {
        for( int i = 0; i < times; ++i ) press( keyCode );
    }

    static void assertQuit() throws InterruptedException {
        assertFalse( CGame.running );
        // Gives the emulator up to five seconds to replace the current MIDlet after the game ends.
        for( int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == CGame.midlet; ++i ) Thread.sleep( 100 );
        assertNotSame( CGame.midlet, MIDletBridge.getCurrentMIDlet() );
    }

    static boolean hasPixel( Image image, int rgb, int x, int y, int w, int h ) {
        int[] pixels = new int[ w * h ];
        image.getRGB( pixels, 0, w, x, y, w, h );
        for( int i = 0; i < pixels.length; ++i ) {
            // getRGB gives ARGB values, so the alpha byte is masked off before comparing.
            if( ( pixels[ i ] & 0xFFFFFF ) == rgb ) return true;
        }
        return false;
    }

    @Test
    public void a_startsOnTheFirstPageOfTheMatchedDevice() {
        assertSame( CGame.canvas, Display.getDisplay( CGame.midlet ).getCurrent() );
        assertEquals( 0, Engine.pageIndex );
        assertEquals( 3, Engine.pageCount );
        assertEquals( 16, Device.depth );
    }

    @Test
    public void b_keysSetTheirActions() throws Exception {
        MainCanvas.clearKeys( false );
        CGame.canvas.keyPressed( -5 );
        assertEquals( 1, MainCanvas.pressedFlags[ 4 ] );
        assertEquals( 1, MainCanvas.pressedFlags[ 30 ] );
        // Releasing a key moves its action from the pressed flags to the released ones; '4' maps
        // to action 0, while '9' sets none of the 32 flags.
        CGame.canvas.keyReleased( -5 );
        assertEquals( 0, MainCanvas.pressedFlags[ 4 ] );
        assertEquals( 1, MainCanvas.releasedFlags[ 4 ] );

        CGame.canvas.keyPressed( '4' );
        assertEquals( 1, MainCanvas.pressedFlags[ 0 ] );
        CGame.canvas.keyReleased( '4' );

        MainCanvas.clearKeys( false );
        CGame.canvas.keyPressed( '9' );
        CGame.canvas.keyReleased( '9' );
        for( int i = 0; i < 32; ++i ) assertEquals( 0, MainCanvas.pressedFlags[ i ] + MainCanvas.releasedFlags[ i ] );
    }

    @Test
    public void c_resetPendingResetsTheEngine() throws Exception {
        Engine.renderEnabled = false;
        // The flag must clear within 20 sleeps of 100 ms, and renderEnabled turning true again
        // shows that the reset ran setup.
        MainCanvas.resetPending = true;
        for( int i = 0; i < 20 && MainCanvas.resetPending; ++i ) Thread.sleep( 100 );
        assertFalse( MainCanvas.resetPending );
        assertTrue( Engine.renderEnabled );
    }

    @Test
    public void d_fontWidthsComeFromTheFrames() {
        GlyphSet font = Assets.font;
        int a = GlyphSet.charIndex( 'A' );
        // A glyph's width is its frame width less 1, and glyph 0 is two thirds of that less 1: a
        // 10-pixel 'A' frame gives 9, then 18 / 3 - 1 = 5.
        assertEquals( Assets.map.width( a ) - 1, font.widths[ a ] );
        assertEquals( ( font.widths[ a ] << 1 ) / 3 - 1, font.widths[ 0 ] );
        assertEquals( font.widths[ a ] + Engine.letterSpacing, font.advance( 'A' ) );

        Graphics g = Image.createImage( 100, 20 ).getGraphics();
        byte[] text = { 'i', 'A' };
        // drawText returns the x after the last glyph. From x 10 it adds each glyph's advance, or,
        // with the last argument true, a fixed widths[16] + letterSpacing per glyph.
        assertEquals( 10 + font.advance( 'i' ) + font.advance( 'A' ), font.drawText( g, text, 0, 2, 10, 0, false ) );
        assertEquals( 10 + 2 * ( font.widths[ 16 ] + Engine.letterSpacing ), font.drawText( g, text, 0, 2, 10, 0, true ) );
    }

    @Test
    public void e_drawTextWrapsAtWidthAndNewline() {
        int line = Assets.font.getLineHeight();
        byte[] words = "aaa bbb".getBytes();
        int word = 3 * Assets.font.advance( 'a' );
        assertEquals( line, Engine.drawText( null, words, 0, 0, 0, 0, 1000, -999999 ) );
        // A width of exactly one word still breaks at the space, because the space's advance is
        // added before the check.
        assertEquals( 2 * line, Engine.drawText( null, words, 0, 0, 0, 0, word, -999999 ) );
        assertEquals( 2 * line, Engine.drawText( null, "a\nb".getBytes(), 0, 0, 0, 0, 1000, -999999 ) );
    }

    @Test
    public void f_loadingScreenPaintsBarAndAnimation() {
        Image image = Image.createImage( Engine.screenWidth, Engine.screenHeight );
        Engine.progress = 50;
        Engine.loading = true;
        CGame.canvas.paint( image.getGraphics() );
        Engine.loading = false;

        int barY = Engine.screenHeight - 14;
        // The bar starts at x 11 and fills (width - 22) * progress / 100 pixels. On a 176-pixel
        // screen, 50% fills 77 columns, 11 to 87, leaving column 88 black.
        int fill = ( Engine.screenWidth - 22 ) * 50 / 100;
        assertTrue( hasPixel( image, 0x294DBD, 11 + fill - 1, barY + 1, 1, 1 ) );
        assertTrue( hasPixel( image, 0x000000, 11 + fill, barY + 1, 1, 1 ) );
        assertTrue( hasPixel( image, 0x294DBD, Assets.animX - 16, Assets.animY, 32, 1 ) );
    }

    @Test
    public void g_pagesTurnScrollAndClose() throws Exception {
        // Three presses back stay on page 0 and three forward stop at the last page, which shows
        // that both ends are clamped.
        pressTimes( -3, 3 );
        assertEquals( 0, Engine.pageIndex );
        pressTimes( -4, 3 );
        assertEquals( Engine.pageCount - 1, Engine.pageIndex );
        press( -3 );
        assertEquals( 1, Engine.pageIndex );
        java.lang.reflect.Field queued = MainCanvas.class.getDeclaredField( "repaintQueued" );
        queued.setAccessible( true );
        // Waits up to a second for MainCanvas's private repaintQueued to clear after the page
        // turn.
        for( int i = 0; i < 20 && queued.getBoolean( null ); ++i ) Thread.sleep( 50 );
        assertFalse( "the frame loop repaints the pages", queued.getBoolean( null ) );

        // Two presses beyond the line count of maxScrollY make sure scrolling reaches the clamp in
        // each direction.
        int lines = Engine.maxScrollY / Assets.font.getLineHeight() + 2;
        assertTrue( lines > 2 );
        pressTimes( -2, lines );
        assertEquals( Engine.maxScrollY, Engine.scrollY );
        pressTimes( -1, lines );
        assertEquals( 0, Engine.scrollY );

        // The second press comes while the pages are hidden, when Worker ignores the flags, so
        // Engine.render is what sets showPages again.
        press( -6 );
        assertFalse( Engine.showPages );
        press( -6 );
        assertTrue( Engine.showPages );
    }

    @Test
    public void h_hideAndShowStopAndRestoreTheMusic() throws Exception {
        Player player = CGame.music.player;
        assertEquals( Player.STARTED, player.getState() );
        CGame.canvas.hideNotify();
        assertFalse( CGame.soundOn );
        // Stopping a started player leaves it PREFETCHED, so hiding is expected to stop the music
        // and showing to start it again.
        assertEquals( Player.PREFETCHED, player.getState() );
        CGame.canvas.showNotify();
        assertTrue( CGame.soundOn );
        assertEquals( Player.STARTED, player.getState() );

        CGame.canvas.playerUpdate( player, "deviceUnavailable", null );
        assertTrue( CGame.soundOn );
        assertEquals( Player.STARTED, player.getState() );
    }

    @Test
    public void i_noConnectionNoticeAndAKeyEndTheGame() throws Exception {
        Image image = Image.createImage( Engine.screenWidth, Engine.screenHeight );
        Engine.noConnection = true;
        try {
            CGame.canvas.paint( image.getGraphics() );
            assertTrue( hasPixel( image, 0x000000, 0, 0, 1, 1 ) );
            assertTrue( hasPixel( image, 0xFFFFFF, 0, 0, Engine.screenWidth, Engine.screenHeight ) );
            CGame.canvas.keyPressed( -5 );
        } finally {
            // Cleared in finally so that a failed check cannot leave the notice on for later
            // tests.
            Engine.noConnection = false;
        }
        assertQuit();
    }

    @Test
    public void j_rightSoftKeyQuits() throws Exception {
        press( -7 );
        assertQuit();
    }
}
