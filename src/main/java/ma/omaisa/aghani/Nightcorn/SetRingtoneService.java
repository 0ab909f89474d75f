/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * asset folder and sound type and passes them to setSound. setSound picks the shared folder,
 * builds the file name and MediaStore values, opens the track through open(), copies it, registers
 * it and sets it as the default sound. Any exception or false result ends in the ERROR broadcast
 * instead of RINGTONE_SET.
 */
package ma.omaisa.aghani.Nightcorn;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track to external storage, registers it in MediaStore and makes it the default
 * ringtone, notification sound or alarm. Reports RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false when setSound throws, so an exception is reported as ERROR.
        boolean set = false;
        try {
            // A missing type extra gives 0, which is none of RingtoneManager's TYPE_RINGTONE,
            // TYPE_NOTIFICATION or TYPE_ALARM, so setSound returns false.
            set = setSound((AudioItem) intent.getParcelableExtra("ma.omaisa.aghani.Nightcorn.SetRingtoneService.AUDIO_ITEM"),
                    intent.getStringExtra("ma.omaisa.aghani.Nightcorn.SetRingtoneService.AUDIO_FOLDER"),
                    intent.getIntExtra("ma.omaisa.aghani.Nightcorn.SetRingtoneService.RINGTONE_TYPE", 0));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(set ? "ma.omaisa.aghani.Nightcorn.SetRingtoneService.RINGTONE_SET"
                : "ma.omaisa.aghani.Nightcorn.SetRingtoneService.ERROR");
        // Intent filter matching requires every category of the intent to be in the filter, so
        // receivers must add CATEGORY_DEFAULT to their filters.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // The type picks the public folder. Any other value returns before any stream or file is
        // opened.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        // A live stream has no end, so it cannot be copied
        if (item == null || item.uri == null || item.type == null || item.type.isLiveStream()) {
            return false;
        }

        // The file is named after the title (or the uri's last segment) with the uri's extension
        String segment = Uri.parse(item.uri).getLastPathSegment();
        segment = segment != null ? segment : "";
        int dot = segment.lastIndexOf('.');
        String extension = dot >= 0 ? segment.substring(dot + 1).toLowerCase() : "";
        String name = item.title != null && item.title.trim().length() > 0 ? item.title.trim()
                : (dot >= 0 ? segment.substring(0, dot) : segment);
        // Replaces characters that file systems reject, so "AC/DC" becomes "AC_DC".
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        // A blank title with a segment such as ".mp3" gives dot 0 and an empty name, so nothing is
        // created.
        if (name.length() == 0) {
            return false;
        }
        String fileName = extension.length() > 0 ? name + "." + extension : name;
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Only the flag for the chosen type is true, so the sound appears only in that system
        // picker.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // The track is opened first, so a failed download leaves nothing behind
        InputStream in = open(item, folder);
        try {
            Uri uri = null;
            File file = null;
            OutputStream out;
            // On Q and later, the MediaStore row exists before the copy. Before Q, the copy is
            // written first and the row is inserted after it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore creates the file in the shared folder of that type
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
                out = getContentResolver().openOutputStream(uri);
            } else {
                // Before Q, the DATA column carries the file's absolute path, which the insert
                // after the copy uses.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                file = new File(dir, fileName);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
            }
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // Closing here flushes the output before the row is inserted or the default is
                // set.
                out.close();
            } catch (IOException e) {
                // A partial copy is not left behind
                out.close();
                if (file != null) {
                    file.delete();
                } else {
                    // On Q and later, file stays null, so the row inserted before the copy is
                    // deleted instead.
                    getContentResolver().delete(uri, null, null);
                }
                throw e;
            }
            // Only the pre-Q path reaches this insert. Its uri replaces the null left by that
            // branch.
            if (file != null) {
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri == null) {
                return false;
            }
            // uri is the row from whichever insert ran for this SDK level.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } finally {
            // Runs on every exit, including the early false returns and rethrown copy errors.
            in.close();
        }
    }

    /**
     * The asset at folder/uri, or the remote file's download.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Example: folder "tones" and uri "a.mp3" open the asset "tones/a.mp3". A null or empty
        // folder opens the uri as the asset path.
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // getResponseCode sends the request. Any status but 200 disconnects and throws before
        // setSound creates a row or file.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }
}
