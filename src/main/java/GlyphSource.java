/*
 * Keeps the sheet image and each frame's six shorts in one flat array, so field k of frame n sits
 * at n * 6 + k; the accessors and draw all index it that way.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// a sprite sheet: name.png and its frame table name.dat (a short count, then x, y, width, height, offsetX, offsetY a frame)
final class GlyphSource {
    private Image image;
    private short[] frames;

    GlyphSource( String name ) throws IOException {
        image = Image.createImage( name + ".png" );
        DataInputStream in = new DataInputStream( Engine.openResource( name + ".dat" ) );
        // DataInputStream reads big-endian shorts, with the frame count first.
        frames = new short[ in.readShort() * 6 ];
        for( int i = 0; i < frames.length; ++i ) frames[ i ] = in.readShort();
        in.close();
    }

    int offsetX( int frame ) {
        return frames[ frame * 6 + 4 ];
    }

    int width( int frame ) {
        return frames[ frame * 6 + 2 ];
    }

    int height( int frame ) {
        return frames[ frame * 6 + 3 ];
    }

    void draw( Graphics g, int frame, int x, int y ) {
        int f = frame * 6;
        if( frames[ f + 2 ] == 0 || frames[ f + 3 ] == 0 ) return;
        // Copies the region untransformed, using anchor 0, which MIDP treats as top-left, at the
        // position plus the frame's offsets; frame 2, for example, uses entries 12 to 17.
        g.drawRegion( image, frames[ f ], frames[ f + 1 ], frames[ f + 2 ], frames[ f + 3 ], 0, x + frames[ f + 4 ], y + frames[ f + 5 ], 0 );
    }
}
