// Stand-in for androidx.exifinterface (an AAR that no reachable registry serves): every call is
// handed on to Android's own android.media.ExifInterface; only setGpsInfo, getRotationDegrees,
// isFlipped and the tag names the app uses are added here.
package androidx.exifinterface.media;

import android.location.Location;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ExifInterface {
    public static final String TAG_ARTIST = android.media.ExifInterface.TAG_ARTIST;
    public static final String TAG_COPYRIGHT = android.media.ExifInterface.TAG_COPYRIGHT;
    public static final String TAG_DATETIME = android.media.ExifInterface.TAG_DATETIME;
    public static final String TAG_DATETIME_DIGITIZED = android.media.ExifInterface.TAG_DATETIME_DIGITIZED;
    public static final String TAG_DATETIME_ORIGINAL = android.media.ExifInterface.TAG_DATETIME_ORIGINAL;
    public static final String TAG_GPS_ALTITUDE = android.media.ExifInterface.TAG_GPS_ALTITUDE;
    public static final String TAG_GPS_ALTITUDE_REF = android.media.ExifInterface.TAG_GPS_ALTITUDE_REF;
    public static final String TAG_GPS_DATESTAMP = android.media.ExifInterface.TAG_GPS_DATESTAMP;
    public static final String TAG_GPS_H_POSITIONING_ERROR = "GPSHPositioningError";
    public static final String TAG_GPS_IMG_DIRECTION = android.media.ExifInterface.TAG_GPS_IMG_DIRECTION;
    public static final String TAG_GPS_IMG_DIRECTION_REF = android.media.ExifInterface.TAG_GPS_IMG_DIRECTION_REF;
    public static final String TAG_GPS_LATITUDE = android.media.ExifInterface.TAG_GPS_LATITUDE;
    public static final String TAG_GPS_LATITUDE_REF = android.media.ExifInterface.TAG_GPS_LATITUDE_REF;
    public static final String TAG_GPS_LONGITUDE = android.media.ExifInterface.TAG_GPS_LONGITUDE;
    public static final String TAG_GPS_LONGITUDE_REF = android.media.ExifInterface.TAG_GPS_LONGITUDE_REF;
    public static final String TAG_GPS_TIMESTAMP = android.media.ExifInterface.TAG_GPS_TIMESTAMP;
    public static final String TAG_IMAGE_DESCRIPTION = android.media.ExifInterface.TAG_IMAGE_DESCRIPTION;
    public static final String TAG_IMAGE_LENGTH = android.media.ExifInterface.TAG_IMAGE_LENGTH;
    public static final String TAG_IMAGE_WIDTH = android.media.ExifInterface.TAG_IMAGE_WIDTH;
    public static final String TAG_MAKE = android.media.ExifInterface.TAG_MAKE;
    public static final String TAG_MODEL = android.media.ExifInterface.TAG_MODEL;
    public static final String TAG_OFFSET_TIME = android.media.ExifInterface.TAG_OFFSET_TIME;
    public static final String TAG_OFFSET_TIME_DIGITIZED = android.media.ExifInterface.TAG_OFFSET_TIME_DIGITIZED;
    public static final String TAG_OFFSET_TIME_ORIGINAL = android.media.ExifInterface.TAG_OFFSET_TIME_ORIGINAL;
    public static final String TAG_ORIENTATION = android.media.ExifInterface.TAG_ORIENTATION;
    public static final String TAG_PIXEL_X_DIMENSION = android.media.ExifInterface.TAG_PIXEL_X_DIMENSION;
    public static final String TAG_PIXEL_Y_DIMENSION = android.media.ExifInterface.TAG_PIXEL_Y_DIMENSION;
    public static final String TAG_SOFTWARE = android.media.ExifInterface.TAG_SOFTWARE;
    public static final String TAG_SUBSEC_TIME_ORIGINAL = android.media.ExifInterface.TAG_SUBSEC_TIME_ORIGINAL;
    public static final String TAG_USER_COMMENT = android.media.ExifInterface.TAG_USER_COMMENT;
    public static final String TAG_XMP = android.media.ExifInterface.TAG_XMP;

    public static final int ORIENTATION_NORMAL = android.media.ExifInterface.ORIENTATION_NORMAL;
    public static final int ORIENTATION_FLIP_HORIZONTAL = android.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL;
    public static final int ORIENTATION_ROTATE_180 = android.media.ExifInterface.ORIENTATION_ROTATE_180;
    public static final int ORIENTATION_FLIP_VERTICAL = android.media.ExifInterface.ORIENTATION_FLIP_VERTICAL;
    public static final int ORIENTATION_TRANSPOSE = android.media.ExifInterface.ORIENTATION_TRANSPOSE;
    public static final int ORIENTATION_ROTATE_90 = android.media.ExifInterface.ORIENTATION_ROTATE_90;
    public static final int ORIENTATION_TRANSVERSE = android.media.ExifInterface.ORIENTATION_TRANSVERSE;
    public static final int ORIENTATION_ROTATE_270 = android.media.ExifInterface.ORIENTATION_ROTATE_270;

    private final android.media.ExifInterface exif;

    public ExifInterface(File archivo) throws IOException {
        exif = new android.media.ExifInterface(archivo);
    }

    public String getAttribute(String etiqueta) {
        return exif.getAttribute(etiqueta);
    }

    public int getAttributeInt(String etiqueta, int porDefecto) {
        return exif.getAttributeInt(etiqueta, porDefecto);
    }

    public void setAttribute(String etiqueta, String valor) {
        exif.setAttribute(etiqueta, valor);
    }

    public void saveAttributes() throws IOException {
        exif.saveAttributes();
    }

    /** Writes the location's latitude, longitude, altitude (when it has one) and UTC fix time. */
    public void setGpsInfo(Location ubicacion) {
        if (ubicacion == null) return;
        // Unlike androidx, which also writes the provider as the GPS processing method and the
        // speed in km/h and always writes the altitude, this stub writes neither the provider nor
        // the speed, and it writes the altitude only when the location has one.
        setAttribute(TAG_GPS_LATITUDE, grados(Math.abs(ubicacion.getLatitude())));
        setAttribute(TAG_GPS_LATITUDE_REF, ubicacion.getLatitude() >= 0 ? "N" : "S");
        setAttribute(TAG_GPS_LONGITUDE, grados(Math.abs(ubicacion.getLongitude())));
        setAttribute(TAG_GPS_LONGITUDE_REF, ubicacion.getLongitude() >= 0 ? "E" : "W");
        if (ubicacion.hasAltitude()) {
            setAttribute(TAG_GPS_ALTITUDE, Math.round(Math.abs(ubicacion.getAltitude()) * 1000) + "/1000");
            setAttribute(TAG_GPS_ALTITUDE_REF, ubicacion.getAltitude() >= 0 ? "0" : "1");
        }
        SimpleDateFormat formato = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        formato.setTimeZone(TimeZone.getTimeZone("UTC"));
        String[] fecha = formato.format(new Date(ubicacion.getTime())).split(" ");
        setAttribute(TAG_GPS_DATESTAMP, fecha[0]);
        setAttribute(TAG_GPS_TIMESTAMP, fecha[1]);
    }

    private static String grados(double valor) {
        long diezMilesimas = Math.round(valor * 3600 * 10000);
        long g = diezMilesimas / (3600 * 10000);
        long m = diezMilesimas / (60 * 10000) % 60;
        long s = diezMilesimas % (60 * 10000);
        return g + "/1," + m + "/1," + s + "/10000";
    }

    /** Degrees the stored image must turn clockwise to stand upright, after the flip that isFlipped tells of. */
    public int getRotationDegrees() {
        switch (getAttributeInt(TAG_ORIENTATION, ORIENTATION_NORMAL)) {
            case ORIENTATION_ROTATE_90: case ORIENTATION_TRANSVERSE: return 90;
            case ORIENTATION_ROTATE_180: case ORIENTATION_FLIP_VERTICAL: return 180;
            case ORIENTATION_ROTATE_270: case ORIENTATION_TRANSPOSE: return 270;
            default: return 0;
        }
    }

    /** Whether the stored image is mirrored as well as turned. */
    public boolean isFlipped() {
        int valor = getAttributeInt(TAG_ORIENTATION, ORIENTATION_NORMAL);
        return valor == ORIENTATION_FLIP_HORIZONTAL || valor == ORIENTATION_FLIP_VERTICAL
            || valor == ORIENTATION_TRANSPOSE || valor == ORIENTATION_TRANSVERSE;
    }
}
