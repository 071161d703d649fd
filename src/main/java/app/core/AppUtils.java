package app.core;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.psapp_ReebokClub.R;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Helpers shared by the screens: the centre's custom images and texts downloaded at start-up,
 * small conversions and device checks.
 *
 * Custom images are numbered (0 logo, 1-20 backgrounds, 90-99 partners, 100-129 icons, ...).
 * saveImage keeps each one as a file in getFilesDir(); getBackground gives it back as a
 * BitmapDrawable, or a plain square of a colour picked by the number while none is saved.
 */
public class AppUtils {

    static final String IMAGE_FILE = "imagen_";
    static final String STRINGS_FILE = "strings_";

    /** Colours of the placeholders, picked by image number so screens tell them apart. */
    static final int[] PLACEHOLDER_COLORS = {
            0xFF90A4AE, 0xFF4FC3F7, 0xFF81C784, 0xFFFFB74D, 0xFFE57373, 0xFFBA68C8,
            0xFF4DB6AC, 0xFFFFF176, 0xFF7986CB, 0xFFA1887F, 0xFFF06292, 0xFFAED581};
    static final int PLACEHOLDER_SIZE = 48;

    /** Images already decoded, by number; dropped when an image is saved again. */
    private static final HashMap<Integer, Bitmap> bitmaps = new HashMap<>();

    // -- Custom images ----------------------------------------------------------------------------

    /**
     * The saved image with this number as a BitmapDrawable; while none is saved (or it cannot be
     * decoded), a square of the placeholder colour of that number.
     */
    public static Drawable getBackground(int code, Resources resources, Context context) {
        Bitmap bitmap = loadBitmap(code, context);
        if (bitmap == null) {
            bitmap = placeholder(PLACEHOLDER_COLORS[Math.abs(code) % PLACEHOLDER_COLORS.length]);
        }
        return new BitmapDrawable(resources, bitmap);
    }

    /**
     * The app drawable with that name (e.g. a menu icon); when the app has none, a placeholder
     * square whose colour depends on the name.
     */
    public static Drawable getDrawableByName(String name, Resources resources, Context context) {
        if (name != null && !name.isEmpty()) {
            int id = resources.getIdentifier(name, "drawable", context.getPackageName());
            if (id != 0) {
                try {
                    Drawable drawable = resources.getDrawable(id, context.getTheme());
                    if (drawable != null) {
                        return drawable;
                    }
                } catch (Resources.NotFoundException ignored) {
                    // falls back to the placeholder
                }
            }
        }
        int index = name == null ? 0 : Math.abs(name.hashCode() % PLACEHOLDER_COLORS.length);
        return new BitmapDrawable(resources, placeholder(PLACEHOLDER_COLORS[index]));
    }

    /**
     * Stores image number code from the body of GetImagenPersonalizada: Base64 image bytes,
     * possibly as a JSON string or a "data:...;base64," URI. Returns false, keeping the image
     * saved before, when the body is empty, "null", "KO" or not Base64.
     */
    public static boolean saveImage(String base64, int code, Context context) {
        byte[] bytes = decodeBase64Image(base64);
        if (bytes == null) {
            return false;
        }
        boolean saved = writeFile(new File(context.getFilesDir(), IMAGE_FILE + code), bytes);
        if (saved) {
            synchronized (bitmaps) {
                bitmaps.remove(code);
            }
        }
        return saved;
    }

    /**
     * Decodes an image body as the image endpoints send it (Base64 text, possibly JSON-quoted or
     * as a data URI); null for an empty or sentinel body or text that is not Base64.
     */
    public static byte[] decodeBase64Image(String body) {
        if (body == null) {
            return null;
        }
        String text = body.trim();
        if (text.startsWith("\"")) {
            try {
                Object value = new JSONTokener(text).nextValue();
                text = value instanceof String ? ((String) value).trim() : "";
            } catch (Exception e) {
                return null;
            }
        }
        if (text.startsWith("data:") && text.contains(",")) {
            text = text.substring(text.indexOf(',') + 1);
        }
        if (text.isEmpty() || text.equalsIgnoreCase("null") || text.equalsIgnoreCase("KO")) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(text, Base64.DEFAULT);
            return bytes.length > 0 ? bytes : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Drops the decoded images so the screen shows the files saved last: all of them for group
     * 0, otherwise only the image of that number.
     */
    public static void initBackgrounds(int group, Context context) {
        synchronized (bitmaps) {
            if (group == 0) {
                bitmaps.clear();
            } else {
                bitmaps.remove(group);
            }
        }
    }

    private static Bitmap loadBitmap(int code, Context context) {
        synchronized (bitmaps) {
            Bitmap cached = bitmaps.get(code);
            if (cached != null) {
                return cached;
            }
        }
        File file = new File(context.getFilesDir(), IMAGE_FILE + code);
        if (!file.exists()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            synchronized (bitmaps) {
                bitmaps.put(code, bitmap);
            }
            return bitmap;
        }
        return null;
    }

    private static Bitmap placeholder(int color) {
        Bitmap bitmap = Bitmap.createBitmap(PLACEHOLDER_SIZE, PLACEHOLDER_SIZE, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    // -- Texts ------------------------------------------------------------------------------------

    /**
     * Stores the translations of language lang from strings.json, a flat JSON object
     * {"code": "text"}. Returns false, keeping the texts saved before, when it is not one.
     */
    public static boolean saveStrings(String json, int lang, Context context) {
        if (json == null) {
            return false;
        }
        try {
            Object value = new JSONTokener(json.trim()).nextValue();
            if (value instanceof String) {
                value = new JSONObject((String) value);
            }
            if (!(value instanceof JSONObject)) {
                return false;
            }
            byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
            return writeFile(new File(context.getFilesDir(), STRINGS_FILE + lang + ".json"), bytes);
        } catch (Exception e) {
            return false;
        }
    }

    /** The saved translations of language lang, code to text; empty when none are saved. */
    public static HashMap<String, String> getTranslations(int lang, Context context) {
        HashMap<String, String> texts = new HashMap<>();
        byte[] bytes = readFile(new File(context.getFilesDir(), STRINGS_FILE + lang + ".json"));
        if (bytes == null) {
            return texts;
        }
        try {
            JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!json.isNull(key)) {
                    texts.put(key, json.getString(key));
                }
            }
        } catch (Exception ignored) {
            // a damaged file counts as no translations
        }
        return texts;
    }

    /** The text of code in the translations, or null when it has none. */
    public static String getText(String code, HashMap<String, String> texts) {
        if (texts == null || code == null) {
            return null;
        }
        return texts.get(code);
    }

    /** The text without accents or other marks, e.g. "Ávila" gives "Avila"; null gives "". */
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "");
    }

    /** Name of month "01".."12" from the app strings; "" for anything else. */
    public static String getMonthName(Context context, String month) {
        if (month == null) {
            return "";
        }
        switch (month) {
            case "01":
                return context.getString(R.string.Enero);
            case "02":
                return context.getString(R.string.Febrero);
            case "03":
                return context.getString(R.string.Marzo);
            case "04":
                return context.getString(R.string.Abril);
            case "05":
                return context.getString(R.string.Mayo);
            case "06":
                return context.getString(R.string.Junio);
            case "07":
                return context.getString(R.string.Julio);
            case "08":
                return context.getString(R.string.Agosto);
            case "09":
                return context.getString(R.string.Septiembre);
            case "10":
                return context.getString(R.string.Octubre);
            case "11":
                return context.getString(R.string.Noviembre);
            case "12":
                return context.getString(R.string.Diciembre);
            default:
                return "";
        }
    }

    // -- Conversions and device -------------------------------------------------------------------

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** The device has a fingerprint sensor with at least one fingerprint enrolled. */
    @SuppressWarnings("deprecation")
    public static boolean isFingerprintAvailable(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        try {
            FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
        } catch (Exception e) {
            // no permission or no service
            return false;
        }
    }

    /** MIME type of a content URI, or of a file URI by its extension; any type when unknown. */
    public static String getMimeType(Uri uri, Context context) {
        String type = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            type = context.getContentResolver().getType(uri);
        } else {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (extension != null && !extension.isEmpty()) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
            }
        }
        return type != null ? type : "*/*";
    }

    // -- Session and start-up ---------------------------------------------------------------------

    /**
     * Leaves the session: forgets the person, the password and what was loaded for them, and
     * turns off the automatic login (remembered credentials and fingerprint consent) and the
     * stored chosen-centre name. The remembered user and password stay for the login form.
     */
    public static void clearSession(Context context) {
        AppSession.Sesion = null;
        AppSession.password = null;
        AppSession.datosInstalacion = null;
        AppSession.menuItems = new ArrayList<>();
        SharedPreferences.Editor editor = context.getSharedPreferences(AppSession.PREFS, Context.MODE_PRIVATE).edit();
        editor.putBoolean("recordarAuto", false);
        editor.putBoolean("consentimientoUsarHuella", false);
        editor.remove(AppSession.KEY_CENTRE_NAME);
        editor.remove(AppSession.KEY_PERSON);
        editor.apply();
    }

    /**
     * Start of the configuration download: makes sure the folder of the images and texts exists
     * and drops the decoded images, which the download may replace.
     */
    public static void prepare(Context context) {
        context.getFilesDir().mkdirs();
        initBackgrounds(0, context);
    }

    /**
     * Applies the colours of the current configuration to the screen's system bars (status and
     * navigation bar take the navigation background colour).
     */
    public static void applyTheme(Context context) {
        if (AppSession.ApiConfig == null || !(context instanceof Activity)
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Activity activity = (Activity) context;
        int color = AppSession.ApiConfig.getNavigationBackgroundColor();
        activity.getWindow().setStatusBarColor(color);
        activity.getWindow().setNavigationBarColor(color);
    }

    // -- Files ------------------------------------------------------------------------------------

    /** Writes the bytes to the file; false when it could not. */
    public static boolean writeFile(File file, byte[] bytes) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] readFile(File file) {
        if (!file.exists()) {
            return null;
        }
        try {
            return readAll(new FileInputStream(file));
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }
}
