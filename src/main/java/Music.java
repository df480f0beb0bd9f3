import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// the looping MIDI player of one resource; the game stays silent where none can be made
final class Music {
    Player player;

    Music( String name ) {
        try {
            player = Manager.createPlayer( Engine.openResource( name ), "audio/midi" );
            // CGame.canvas must already exist, or events go to a null listener.
            player.addPlayerListener( CGame.canvas );
            // -1 loops without end.
            player.setLoopCount( -1 );
        } catch( Exception e ) {
            player = null;
        }
    }

    void refresh() {
        if( player == null ) return;
        try {
            // A failed start or stop is ignored and the sound flag keeps its value.
            if( CGame.soundOn ) player.start();
            else player.stop();
        } catch( Exception ignored ) {}
    }
}
