package com.alralia.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.psapp_ReebokClub.R;

import app.core.AppSession;
import app.data.model.Person;
import app.menu.ToolbarActivity;

import java.util.EnumMap;
import java.util.Map;

/**
 * "Código QR" menu entry: shows the logged-in person's code as a QR image, to be read at the
 * centre's access control. The code is the person's idPersona, the id every request of the app
 * sends for the person. Without a logged-in person it goes back to the login screen.
 */
public class QRCode extends ToolbarActivity {

    ImageView qrImage;
    TextView codeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Person person = AppSession.Sesion;
        if (person == null || person.getIdPersona() <= 0) {
            Intent intent = new Intent(this, FullLoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_qrcode);
        resetTitle();
        setTitle(getString(R.string.qrcode_titulo));

        qrImage = (ImageView) findViewById(R.id.imagen_qr);
        codeText = (TextView) findViewById(R.id.texto_codigo_qr);
        findViewById(R.id.panel_qr).setBackgroundColor(AppSession.ApiConfig.getBackgroundColor());
        codeText.setTextColor(AppSession.ApiConfig.getTextColor());
        ((TextView) findViewById(R.id.indicacion_qr)).setTextColor(AppSession.ApiConfig.getTextColor());

        String code = Integer.toString(person.getIdPersona());
        codeText.setText(code);

        // The square takes three quarters of the shorter side of the screen.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int size = Math.min(metrics.widthPixels, metrics.heightPixels) * 3 / 4;
        if (size <= 0) {
            size = 512;
        }
        try {
            qrImage.setImageBitmap(createQrBitmap(code, size));
        } catch (WriterException | IllegalArgumentException e) {
            Toast.makeText(this, R.string.qrcode_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Encodes the text as a QR code of size x size pixels: black modules on white, with a one
     * module quiet zone.
     */
    public static Bitmap createQrBitmap(String contents, int size) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, size, size, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppSession.onActivityResumed(this);
    }
}
