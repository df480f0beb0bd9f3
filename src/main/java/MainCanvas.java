/*
 * Full-screen game canvas that owns the main loop, key input and pausing. Its constructor starts a
 * thread on run, which waits until paint first reaches the game stage. It then sets up the engine,
 * a Worker, device keys from /id.ent and /k.map and the game, and loops repaints at about 100 ms a
 * frame until CGame.running turns false. Key events are turned into three flag arrays through
 * keyTable, and paint picks a no-connection message, loading screen, text pages or the engine
 * render.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * While this time lies in the future, key events wipe the flags instead of being recorded.
     */
    public static long pauseUntil = 0;
    /**
     * Thirty groups of three key codes, where group n belongs to action n; slots left at 0 never
     * match because key 0 is ignored.
     */
    private static short[] keyTable;
    /**
     * The three flag arrays share one layout: 0–29 are actions, 30 is set along with any action,
     * and 31 is set by suspend and resume.
     */
    public static byte[] activeFlags;
    public static byte[] releasedFlags;
    public static byte[] pressedFlags;
    public static int lastKeyIndex;
    public static int counter = 0;
    private static int frameBudget;
    private Thread gameThread;
    public static boolean resetPending = false;
    private long fpsWindowStart = 0;
    private long frameTime = 0;
    private long frameCount = 0;
    private static int fps;
    private int fpsSum;
    private long lastFpsTime = 0;
    private long lastPaintTime = 0;
    private long paintCount = 0;
    /**
     * Ten device key codes; when no /id.ent entry matches, slots 0–4 take the platform's LEFT,
     * RIGHT, UP, DOWN and FIRE codes, and slots 4–6 stand in for keys -20, -21 and -22.
     */
    private static int[] keyCodes = new int[ 10 ];
    private static boolean firstPaint = true;
    public static long startTime = 0L;
    private static int animFrame = 0;
    private static int lastFirstFrame = 0;
    private static int animOffset = 0;
    private boolean initialized = false;
    private Worker worker;
    /**
     * Sound setting saved by suspend as 1 or 0, where -1 means nothing is saved.
     */
    private static byte savedSoundState = -1;
    private static boolean inHide = false;
    private static boolean painting = false;
    /**
     * painting blocks a second render from starting, and repaintQueued stops run asking for a
     * repaint until paint has finished.
     */
    private static boolean repaintQueued = false;
    private boolean runReady = false;
    private static boolean paused = false;
    private static long lastLoopTime = 0L;

    /**
     * Ring of the last 16 fps samples, whose total is kept in fpsSum.
     */
    private int[] frameTimes = new int[ 16 ];
    private int frameIndex = 0;

    /**
     * Scans /id.ent for an entry whose screen size equals this canvas and whose first four codes
     * give LEFT, RIGHT, UP and DOWN, then keeps its codes and colour depth. With onFail true the
     * first entry is taken whatever it holds. Returns whether a match was found; a read error
     * returns the result so far.
     */
    private boolean checkIdent( boolean onFail ) {
        int viewportW = getWidth();
        int viewportH = getHeight();
        boolean matched = false;

        try {
            InputStream ids = Engine.openResource( "/id.ent" );
            // The stream holds one count byte, then for each entry a skipped int, width, height
            // and ten key codes, followed by bytes read only for the chosen entry.
            int count = ids.read();

            for( int i = 0; i < count; ++i ) {
                Engine.readInt( ids );
                int w = Engine.readInt( ids );
                int h = Engine.readInt( ids );

                for( int k = 0; k < 10; ++k ) keyCodes[ k ] = Engine.readInt( ids );

                // getGameAction throws IllegalArgumentException for codes that are not valid keys,
                // and that counts as no match.
                try {
                    if( w == viewportW && h == viewportH
                        && getGameAction( keyCodes[ 0 ] ) == Canvas.LEFT
                        && getGameAction( keyCodes[ 1 ] ) == Canvas.RIGHT
                        && getGameAction( keyCodes[ 2 ] ) == Canvas.UP
                        && getGameAction( keyCodes[ 3 ] ) == Canvas.DOWN ) {
                        matched = true;
                    }
                } catch( IllegalArgumentException ignored ) {}

                if( !matched && !onFail ) {
                    ids.skip( 8L );
                } else {
                    if( !matched ) {
                        keyCodes[ 0 ] = getKeyCode( Canvas.LEFT );
                        keyCodes[ 1 ] = getKeyCode( Canvas.RIGHT );
                        keyCodes[ 2 ] = getKeyCode( Canvas.UP );
                        keyCodes[ 3 ] = getKeyCode( Canvas.DOWN );
                        keyCodes[ 4 ] = getKeyCode( Canvas.FIRE );
                    }
                    int depth = ids.read();
                    Device.setDepth( depth );
                    ids.read(); ids.read(); ids.read(); ids.read(); ids.read(); ids.read();
                    break;
                }
            }

            ids.close();
            return matched;
        } catch( Exception ignored ) {
            return matched;
        }
    }

    /**
     * /k.map holds records made of an id byte and 81 key bytes. The record whose id equals
     * deviceIndex fills the first 81 keyTable slots, so 27 actions get codes and groups 27–29 stay
     * 0. Returns false if the id is missing or reading fails.
     */
    private static boolean loadKeyMap( int deviceIndex ) {
        int lastIdx = -1;
        int count = 0;

        try {
            InputStream mapStream = Engine.openResource( "/k.map" );

            while( lastIdx != deviceIndex ) {
                if( ( lastIdx = mapStream.read() ) == -1 ) return false;
                if( deviceIndex != lastIdx ) mapStream.skip( 81L );
            }

            for( int i = 0; i < 81; ++i ) {
                int code;
                // Bytes 1 to 19 are one-based positions in keyCodes, so 3 means keyCodes[2]; 0,
                // and values of 20 or more, are stored as raw codes.
                if( ( code = mapStream.read() ) < 20 && code != 0 ) {
                    code = keyCodes[ code - 1 ];
                }
                keyTable[ i ] = ( short )code;
            }

            mapStream.close();
            return true;
        } catch( Exception e ) {
            return false;
        }
    }

    /**
     * The arrays are allocated before the thread starts, since run and the key callbacks use them.
     */
    public MainCanvas() {
        setFullScreenMode( true );
        Engine.byteBuffer = new byte[ 60 ];
        Engine.pendingIndex = -1;
        keyTable = new short[ 90 ];
        pressedFlags = new byte[ 33 ];
        activeFlags = new byte[ 33 ];
        releasedFlags = new byte[ 33 ];
        gameThread = new Thread( this );
        gameThread.start();
    }

    /**
     * Updates every action whose group holds key, so several actions may share one key. A press
     * sets the pressed and active flags; a release clears pressed and sets released, leaving
     * active set.
     */
    private static void setKeyState( int key, byte state ) {
        int idx = 0;

        // The three negative codes are redirected to keyCodes slots 4, 5 and 6, and a result of 0
        // is dropped.
        if( key == -20 ) key = keyCodes[ 4 ];
        else if( key == -21 ) key = keyCodes[ 5 ];
        else if( key == -22 ) key = keyCodes[ 6 ];

        if( key == 0 ) return;

        if( state != 0 ) {
            for( int i = 0; i < keyTable.length; i += 3 ) {
                if( keyTable[ i ] == key || keyTable[ i + 1 ] == key || keyTable[ i + 2 ] == key ) {
                    pressedFlags[ idx ] = 1;
                    pressedFlags[ 30 ] = 1;
                    activeFlags[ idx ] = 1;
                    activeFlags[ 30 ] = 1;
                    // lastKeyIndex records only actions 0–12.
                    if( idx < 13 ) lastKeyIndex = idx;
                }
                ++idx;
            }
        } else {
            for( int i = 0; i < keyTable.length; i += 3 ) {
                if( keyTable[ i ] == key || keyTable[ i + 1 ] == key || keyTable[ i + 2 ] == key ) {
                    pressedFlags[ idx ] = 0;
                    pressedFlags[ 30 ] = 0;
                    releasedFlags[ idx ] = 1;
                    releasedFlags[ 30 ] = 1;
                }
                ++idx;
            }
        }
    }

    public final void keyPressed( int keyCode ) {
        // With no connection, any key ends the main loop, after which run calls CGame.quit.
        if( Engine.noConnection ) {
            CGame.running = false;
        } else if( pauseUntil > System.currentTimeMillis() ) {
            clearKeys( false );
        } else {
            setKeyState( keyCode, ( byte )1 );
        }
    }

    public final void keyReleased( int keyCode ) {
        if( pauseUntil > System.currentTimeMillis() ) {
            clearKeys( false );
        } else {
            setKeyState( keyCode, ( byte )0 );
        }
    }

    /**
     * preserveLast keeps slot 31 in all three arrays, and slot 32 is never touched.
     */
    public static void clearKeys( boolean preserveLast ) {
        for( int i = 0; i < 32; ++i ) {
            if( i != 31 || !preserveLast ) {
                activeFlags[ i ] = pressedFlags[ i ] = releasedFlags[ i ] = 0;
            }
        }
    }

    /**
     * Clears input except slot 31 and marks slots 30 and 31 as released. It then restores any
     * saved sound setting, refreshes music and clears painting and repaintQueued so run can queue
     * the next repaint.
     */
    public static void resume() {
        paused = false;
        clearKeys( true );
        releasedFlags[ 31 ] = 1;
        releasedFlags[ 30 ] = 1;

        if( savedSoundState != -1 ) CGame.soundOn = ( savedSoundState != 0 );
        savedSoundState = -1;
        if( CGame.music != null ) CGame.music.refresh();

        painting = false;
        repaintQueued = false;
        paused = false;
    }

    /**
     * Clears input except slot 31 and marks slots 30 and 31 as active before the pause steps run.
     */
    public static void suspend() {
        clearKeys( true );
        activeFlags[ 31 ] = 1;
        activeFlags[ 30 ] = 1;

        paused = true;

        // Running resume here clears a stuck painting or repaintQueued flag, and inHide limits it
        // to one pass.
        if( !inHide ) {
            inHide = true;
            resume();
            inHide = false;
        }

        // resume has already put back any earlier saved setting, so the value saved here is the
        // one from before the first suspend; sound is then muted.
        if( savedSoundState == -1 ) {
            savedSoundState = ( byte )( CGame.soundOn ? 1 : 0 );
            CGame.soundOn = false;
        }

        if( CGame.music != null ) CGame.music.refresh();
    }

    /**
     * Visibility changes map to resume and suspend unless Engine.ignoreNotify is set.
     */
    protected final void showNotify() {
        if( Engine.ignoreNotify ) return;
        resume();
    }

    protected final void hideNotify() {
        if( Engine.ignoreNotify ) return;
        suspend();
    }

    /**
     * Checks its screens in order: no-connection message, loading screen, text pages, then game
     * render. Any exception is swallowed.
     */
    public final void paint( Graphics g ) {
        try {
            if( Engine.noConnection ) {
                String errMsg = "There is no internet connection available.\nLeaving now.";
                Font f = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
                g.setFont( f );
                // One slot for each font line that fits the screen height, with the last slot kept
                // for the remaining text.
                String[] lines = new String[ getHeight() / f.getHeight() ];
                String remaining = errMsg;
                char[] chars = errMsg.toCharArray();
                int count = 0;
                int ptr = 0;

                // wrap the message at spaces or line breaks to fit the screen width
                while( true ) {
                    ++ptr;
                    int lineWidth = f.charsWidth( chars, 0, ptr ) + 30;
                    // The end test comes before charAt so ptr never reads past the text, and
                    // reaching the last slot stops wrapping. Width includes a 30 px margin.
                    if( ptr >= remaining.length() || count == lines.length - 1 ) break;
                    if( lineWidth <= getWidth() && remaining.charAt( ptr ) != '\n' ) continue;

                    // Cuts at the last space or line break at or before ptr; when none is found,
                    // ptr just keeps growing.
                    for( int i = ptr; i > 0; --i ) {
                        if( remaining.charAt( i ) == ' ' || remaining.charAt( i ) == '\n' ) {
                            lines[ count++ ] = remaining.substring( 0, i );
                            remaining = remaining.substring( i + 1 );
                            chars = remaining.toCharArray();
                            ptr = 0;
                            break;
                        }
                    }
                }

                lines[ count++ ] = remaining;
                g.setClip( 0, 0, getWidth(), getHeight() );
                g.setColor( 0, 0, 0 );
                g.fillRect( 0, 0, getWidth(), getHeight() );
                g.setColor( 255, 255, 255 );
                // Starts half a block of count+1 lines above the centre, and yPos grows by one
                // line before each draw.
                int yPos = getHeight() / 2 - f.getHeight() * ( count + 1 ) / 2;

                for( int i = 0; i < count; ++i ) {
                    char[] line = lines[ i ].toCharArray();
                    int xPos = getWidth() / 2 - f.charsWidth( line, 0, line.length ) / 2;
                    yPos += f.getHeight();
                    g.drawChars( line, 0, line.length, xPos, yPos, 0 );
                }
                return;
            }

            if( firstPaint ) {
                g.setClip( 0, 0, getWidth(), getHeight() );
                g.setColor( 255, 255, 255 );
                g.fillRect( 0, 0, getWidth(), getHeight() );
                firstPaint = false;
            }

            if( CGame.running ) {
                if( Engine.loading ) {
                    if( Engine.showAnimation ) {
                        if( Assets.loadingMap != null ) {
                            int firstFrame = Assets.firstFrame;
                            int frames = Assets.frameCount;
                            int step = Assets.frameStep;

                            // In looping mode, each paint moves animOffset by frameStep, wrapping
                            // at frames*step, and a new firstFrame restarts it: firstFrame 5,
                            // frames 4, step 2 gives 5, 7, 9, 11, 5.
                            if( Assets.looping ) {
                                if( firstFrame != lastFirstFrame ) {
                                    animOffset = 0;
                                }
                                lastFirstFrame = firstFrame;
                                animFrame = animOffset + firstFrame;
                                animOffset += step;

                                if( animOffset >= frames * step ) animOffset = 0;
                                if( animOffset < 0 ) animOffset = ( frames - 1 ) * step;
                            } else {
                                // Otherwise the frame follows progress, so firstFrame 10, frames 8
                                // and progress 50 give 10 + 8*50/100 = 14.
                                animFrame = firstFrame + frames * Engine.progress / 100;
                                if( animFrame == 0 ) animFrame = firstFrame;
                                if( animFrame >= frames * step ) animFrame = firstFrame;
                            }

                            g.setClip( 0, 0, getWidth(), getHeight() );

                            int xPos = Assets.animX;
                            int yPos = Assets.animY;

                            // Draws frameStep consecutive frames starting at animFrame, skipping
                            // frame 0.
                            for( int i = 0; i < Assets.frameStep; ++i ) {
                                if( animFrame == 0 ) ++animFrame;
                                Assets.loadingMap.draw( g, animFrame, xPos, yPos );
                                ++animFrame;
                            }
                        }
                    }

                    if( Engine.showProgress ) {
                        // The bar spans the width less 10 px on each side and sits 14 px above the
                        // bottom. A 176 px screen at 25 % progress gives barW 156 and fillW
                        // 154*25/100 = 38.
                        int barW = Engine.screenWidth - 10 - 10;
                        int barY = Engine.screenHeight - 10 - 4;
                        int fillW = ( barW - 2 ) * Engine.progress / 100;

                        g.setClip( 0, 0, Engine.screenWidth, Engine.screenHeight );
                        g.setColor( 0, 0, 0 );
                        g.fillRect( 10, barY, barW, 8 );
                        g.setColor( 255, 255, 255 );
                        g.drawRect( 10 - 1, barY - 1, barW + 1, 8 + 1 );
                        g.setColor( 0, 0, 0 );
                        g.fillRect( 10 + 1, barY + 1, barW - 2, 8 - 2 );
                        g.setColor( 41, 77, 189 );
                        g.fillRect( 10 + 1, barY + 1, fillW, 8 - 2 );
                    }

                    repaintQueued = false;
                    return;
                }

                // The page view shows the title and text scrolled up by scrollY, with arrows when
                // there is a previous or next page or more to scroll, and softkey images in the
                // bottom corners.
                if( Engine.showPages ) {
                    int inset = 4 + Engine.arrowLeft.getWidth();
                    int menuY = -Engine.scrollY;
                    int w = getWidth();
                    int h = getHeight();
                    g.setColor( Engine.backgroundColor );
                    g.setClip( 0, 0, w, h );
                    g.fillRect( 0, 0, w, h );

                    int logoX = Engine.screenWidth / 2 - Engine.titleImage.getWidth() / 2;
                    g.drawImage( Engine.titleImage, logoX, menuY, 0 );
                    Engine.drawText( g, Engine.pageText, inset, menuY + Engine.titleImage.getHeight() + 10, 0, 0, Engine.textWidth, -999999 );
                    g.setClip( 0, 0, w, h );

                    if( Engine.pageIndex > 0 ) {
                        int arrowY = Engine.screenHeight / 2 - Engine.arrowLeft.getHeight() / 2;
                        g.drawImage( Engine.arrowLeft, 2, arrowY, 0 );
                    }
                    if( Engine.pageIndex < Engine.pageCount - 1 ) {
                        int arrowY = Engine.screenHeight / 2 - Engine.arrowRight.getHeight() / 2;
                        int arrowX = Engine.screenWidth - Engine.arrowRight.getWidth() - 2;
                        g.drawImage( Engine.arrowRight, arrowX, arrowY, 0 );
                    }
                    if( Engine.scrollY > 0 ) {
                        g.fillRect( 0, 0, Engine.screenWidth, 0 );
                        int upX = Engine.screenWidth / 2 - Engine.arrowUp.getWidth() / 2;
                        g.drawImage( Engine.arrowUp, upX, 2, 0 );
                    }
                    if( Engine.scrollY < Engine.maxScrollY ) {
                        g.fillRect( 0, Engine.screenHeight, Engine.screenWidth, 0 );
                        int downY = Engine.screenHeight - Engine.arrowDown.getHeight() - 2;
                        int downX = Engine.screenWidth / 2 - Engine.arrowDown.getWidth() / 2;
                        g.drawImage( Engine.arrowDown, downX, downY, 0 );
                    }

                    int funcY = Engine.screenHeight - Engine.softkeyLeft.getHeight() - 2;
                    g.drawImage( Engine.softkeyLeft, 2, funcY, 0 );

                    int menuY2 = Engine.screenHeight - Engine.softkeyRight.getHeight() - 2;
                    int menuX = Engine.screenWidth - Engine.softkeyRight.getWidth() - 2;
                    g.drawImage( Engine.softkeyRight, menuX, menuY2, 0 );
                    repaintQueued = false;
                    return;
                }

                // Reaching this point releases run, which waits on runReady before its setup.
                runReady = true;
                // initialized holds off rendering until run has finished setup, and painting
                // blocks a second render while one is running.
                if( initialized && !painting ) {
                    painting = true;
                    try {
                        if( Engine.borderDirty ) {
                            g.setColor( Engine.borderRed, Engine.borderGreen, Engine.borderBlue );
                            g.setClip( 0, 0, Engine.screenWidth, Engine.screenHeight );
                            g.fillRect( 0, 0, Engine.screenWidth, Engine.borderTop );
                            g.fillRect( 0, Engine.borderTop, Engine.borderLeft, Engine.screenHeight );
                            g.fillRect( Engine.screenWidth - Engine.borderRight, Engine.borderTop, Engine.borderRight, Engine.screenHeight );
                            g.fillRect( Engine.borderLeft, Engine.screenHeight - Engine.borderBottom, Engine.screenWidth, Engine.borderBottom );
                            Engine.borderDirty = false;
                        }
                        if( Engine.renderEnabled ) Engine.render( g );

                        lastPaintTime = System.currentTimeMillis();
                        ++paintCount;
                        if( lastPaintTime - lastFpsTime > 999L ) {
                            paintCount = 0L;
                            lastFpsTime = System.currentTimeMillis();
                        }

                        painting = false;
                        repaintQueued = false;
                        return;
                    } catch( Exception e ) {
                        e.printStackTrace();
                        painting = false;
                        repaintQueued = false;
                    }
                }
            }
        } catch( Exception e ) {
            // ignore paint exceptions
        }
    }

    /**
     * Sets up once, then drives frames until CGame.running is false or an exception escapes, and
     * finally suspends and calls CGame.quit.
     */
    public final void run() {
        if( !initialized ) {
            setFullScreenMode( true );

            // Blocks until paint sets runReady, which happens only when paint runs with
            // CGame.running set and neither loading nor pages showing.
            try {
                while( !runReady ) Thread.sleep( 10L );
            } catch( InterruptedException ignored ) {}

            Engine.setup();
            CGame.running = true;
            startTime = System.currentTimeMillis();
            worker = new Worker( this );
            worker.setPriority( Thread.MAX_PRIORITY );
            worker.start();

            // If no entry matches, the scan runs again with onFail true, which takes the first
            // entry with the platform's direction and fire codes.
            if( !checkIdent( false ) ) {
                System.err.println( "ident failed" );
                checkIdent( true );
            }

            // Record 0 of /k.map is loaded after keyCodes is filled, because its entries refer to
            // those codes.
            loadKeyMap( 0 );
            CGame.init();
            Engine.screenWidth = getWidth();
            Engine.screenHeight = getHeight();
            Engine.viewWidth = Engine.screenWidth;
            Engine.viewHeight = Engine.screenHeight;
            frameBudget = 100;
            clearKeys( false );
            Assets.init();
            initialized = true;
        }

        try {
            do {
                long frameStart = System.currentTimeMillis();

                // While paused and visible, waits a second and then resumes as if shown again.
                if( paused && CGame.canvas.isShown() ) {
                    try { Thread.sleep( 1000L ); } catch( InterruptedException ignored ) {}
                    showNotify();
                }

                if( resetPending ) Engine.reset();

                frameTime = System.currentTimeMillis();
                ++frameCount;

                // fps is the frame count of the last window longer than 999 ms.
                if( frameTime - fpsWindowStart > 999L ) {
                    fps = ( int )frameCount;
                    frameCount = 0L;
                    fpsWindowStart = System.currentTimeMillis();
                }

                // frameIndex wraps through 0–15; the sample being overwritten leaves fpsSum and
                // the new one joins it.
                frameIndex = ( frameIndex + 1 ) & 15;
                fpsSum = fpsSum - frameTimes[ frameIndex ] + fps;
                frameTimes[ frameIndex ] = fps;

                // A repaint is requested only when none is pending, and serviceRepaints waits for
                // paint to run.
                if( !repaintQueued ) {
                    repaintQueued = true;
                    repaint();
                    serviceRepaints();
                }

                lastLoopTime = System.currentTimeMillis();
                long elapsed = lastLoopTime - frameStart;
                long remaining = frameBudget - elapsed;
                // Waits out what is left of the 100 ms budget, at least 5 ms, yielding instead of
                // sleeping: 30 ms of work leaves 70 ms, and 98 ms leaves 5 ms.
                if( remaining <= 5L ) remaining = 5L;

                long deadline = System.currentTimeMillis() + remaining;
                do {
                    Thread.yield();
                } while( System.currentTimeMillis() <= deadline );
            } while( CGame.running );
        } catch( Exception e ) {
            e.printStackTrace();
        }

        suspend();
        CGame.quit();
    }

    /**
     * When the audio device is lost, suspends, waits 100 ms and resumes, which restores the saved
     * sound setting and refreshes music.
     */
    public final void playerUpdate( Player player, String event, Object data ) {
        if( event.equals( PlayerListener.DEVICE_UNAVAILABLE ) ) {
            try {
                suspend();
                Thread.sleep( 100L );
                resume();
            } catch( InterruptedException ignored ) {}
        }
    }
}
