package ma.omaisa.aghani.Nightcorn;

import android.widget.Toast;

final class Audio552394$19
        implements Runnable {
    final Audio552394 this$0;

    Audio552394$19(Audio552394 audio552394) {
        this$0 = audio552394;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
