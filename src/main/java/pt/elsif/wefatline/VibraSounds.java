/*
 * Gives failure feedback by playing the raw sound falha and vibrating for one second. Each is
 * switched on when its static flag equals 1.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

public class VibraSounds {



    public static int TocaSonsAlerta=1;
    public static int VibraAlerta=1;


    public static void Play_Fail(Context ctx)
    {
        if(TocaSonsAlerta==1){
            MediaPlayer _sound;
            _sound = MediaPlayer.create(ctx, R.raw.falha);

            //Nivel do Volume
            _sound.setVolume(1, 1);

            // Each call creates its own player and releases it when playback completes.
            _sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            _sound.start();
        }
        if(VibraAlerta == 1) {

            Vibrator _vibra =  ((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE));
            // The duration is in milliseconds, so this is one second, and it needs the vibrate
            // permission.
            _vibra.vibrate(1000);
        }
    }
}
