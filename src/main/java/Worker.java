/*
 * Polls every 100 ms while CGame.running holds. While the pages are shown, it reads action flags 0
 * to 3 to turn pages and scroll, flag 5 to hide the pages and flag 6 to stop, then zeroes flags 0
 * to 6. While loading, it only asks the canvas to repaint.
 */
import javax.microedition.lcdui.Canvas;

// serves the pages' keys, and the loading screen, which is shown before the frame loop starts
final class Worker extends Thread {
    private Canvas canvas;

    Worker( Canvas canvas ) {
        this.canvas = canvas;
    }

    public void run() {
        while( CGame.running ) {
            if( Engine.showPages ) {
                byte[] keys = MainCanvas.activeFlags;
                int line = Assets.font.getLineHeight();

                // Page turns stop at the first and last page, and openPage resets the scroll to
                // the top.
                if( keys[ 0 ] != 0 && Engine.pageIndex > 0 ) Engine.openPage( Engine.pageIndex - 1 );
                if( keys[ 1 ] != 0 && Engine.pageIndex < Engine.pageCount - 1 ) Engine.openPage( Engine.pageIndex + 1 );
                // Scrolling moves by one font line and clamps to the range 0 to maxScrollY: with
                // maxScrollY 10 and 12-pixel lines, one step down from 0 gives 10.
                if( keys[ 2 ] != 0 ) Engine.scrollY = Math.max( 0, Engine.scrollY - line );
                if( keys[ 3 ] != 0 ) Engine.scrollY = Math.min( Engine.maxScrollY, Engine.scrollY + line );
                if( keys[ 5 ] != 0 ) Engine.showPages = false;
                if( keys[ 6 ] != 0 ) CGame.running = false;

                for( int i = 0; i < 7; ++i ) keys[ i ] = 0;
            } else if( Engine.loading ) {
                canvas.repaint();
            }

            try {
                Thread.sleep( 100L );
            } catch( InterruptedException ignored ) {}
        }
    }
}
