/*
 * Loads every start-up asset in four stages while Engine.loading is true, raising Engine.progress
 * by 25 after each stage. The stages are the loading sheet and its animation, then the font sheet
 * and font, then the arrow, softkey and title images, then the pages. Engine.openPage needs the
 * title image, the text width and the font from the earlier stages, so the stages must stay in
 * this order.
 */
import javax.microedition.lcdui.Image;

final class Assets {
    static GlyphSource map;
    static GlyphSource loadingMap;
    static GlyphSet font;
    static int firstFrame;
    static int frameCount;
    static int frameStep;
    static boolean looping;
    static int animX;
    static int animY;

    // loads with the loading screen up, then shows the first page
    static void init() {
        Engine.progress = 0;
        Engine.showProgress = true;
        Engine.loading = true;

        try {
            loadingMap = new GlyphSource( "/loading" );
            // The animation settings are set only once the loading sheet has loaded, and before
            // showAnimation is turned on.
            firstFrame = 1;
            frameCount = 4;
            frameStep = 1;
            looping = true;
            // The animation sits at the screen centre, so Engine.screenWidth and screenHeight must
            // already be set when init runs.
            animX = Engine.screenWidth / 2;
            animY = Engine.screenHeight / 2;
            Engine.showAnimation = true;
            Engine.progress = 25;

            map = new GlyphSource( "/font" );
            font = new GlyphSet( map, 0 );
            Engine.progress = 50;

            Engine.arrowLeft = Image.createImage( "/left.png" );
            Engine.arrowRight = Image.createImage( "/right.png" );
            Engine.arrowUp = Image.createImage( "/up.png" );
            Engine.arrowDown = Image.createImage( "/down.png" );
            Engine.softkeyLeft = Image.createImage( "/softleft.png" );
            Engine.softkeyRight = Image.createImage( "/softright.png" );
            Engine.titleImage = Image.createImage( "/title.png" );
            // Leaves room for an arrow plus 4 pixels on each side: a 176-pixel screen with 8-pixel
            // arrows gives 176 - 2 * 12 = 152.
            Engine.textWidth = Engine.screenWidth - 2 * ( 4 + Engine.arrowLeft.getWidth() );
            Engine.progress = 75;

            Engine.loadPages();
            Engine.openPage( 0 );
            Engine.progress = 100;
            Engine.showPages = true;
        } catch( Exception e ) {
            e.printStackTrace();
        }

        Engine.loading = false;
    }
}
