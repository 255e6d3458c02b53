package com.velnenor.moviecreator.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Utility class for checking storage
 *
 */
public class StorageUtil {
    // This class uses hidden method in StorageManager. These methods are obtained by Reflection API.

    /** Types of storage which can be interpreted by this utility. */
    public enum StorageType {
        /** internal storage */
        INTERNAL,
        /** external SD card */
        EXTERNAL_CARD,
        /** external usb storage */
        EXTERNAL_USB,
        /** unknown storage type */
        UNKNOWN,
    };
    private static final String TAG = "StorageUtil";

    /**
     * These stay null when the hidden class or method cannot be found. getVolumePath then always
     * throws FileNotFoundException.
     */
    private static Class<?> sStorageTypeClass = null;
    private static Method sMethodGetVolumePath = null;
    private static HashMap<StorageType, Object> sStorageTypeMap = null;

    /**
     * Structure java class to get hidden data.
     */
    static {
        Class<?> storageManager = StorageManager.class;
        // Setup hidden class
        try {
            // Each StorageType is matched by name to the hidden enum constant of the same name,
            // and that constant is later passed to getVolumePath.
            sStorageTypeClass = Class.forName("android.os.storage.StorageManager$StorageType");
            // Setup hidden method
            sMethodGetVolumePath = storageManager.getMethod("getVolumePath", sStorageTypeClass);

            Object[] storageTypeList = sStorageTypeClass.getEnumConstants();
            if (storageTypeList != null) {
                for (Object storageType : storageTypeList) {
                    for (StorageType def : StorageType.values()) {
                        if (def.name().equals(storageType.toString())) {
                            // The map is created only when the first name matches, so it stays
                            // null if no constant matches.
                            if (sStorageTypeMap == null) {
                                sStorageTypeMap = new HashMap<StorageUtil.StorageType, Object>();
                            }
                            sStorageTypeMap.put(def, storageType);
                            break;
                        }
                    }
                }
                // The map is kept only if every StorageType found a counterpart. Otherwise it is
                // dropped, so getVolumePath never looks up a missing type.
                if ((sStorageTypeMap != null)
                        && (sStorageTypeMap.size() != StorageType.values().length)) {
                    LogUtil.logD(TAG, "Fetched type is incorrect.");
                    sStorageTypeMap = null;
                }
            }
        } catch (ClassNotFoundException e) {
            // Do nothing. Place holder.
        } catch (NoSuchMethodException e) {
            // Do nothing. Place holder.
        }
    }

    /**
     * Avoid creating instance
     */
    private StorageUtil() {
    }

    /**
     * Returns the DATA column of the first row, or null when the query gives no cursor or no row.
     */
    public static String getAbsolutePathFromUri(Context context, Uri uri) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = MediaStore.Video.query(cr, uri, null);
        String absolutePath = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                absolutePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
            }
            cursor.close();
        }
        return absolutePath;
    }

    /**
     * Get volume path for external SD card.
     * @param context {@link Context} this method can access {@link StorageManager}
     * @return path of SD Card. If no available volume is present, null is returned.
     */
    public static String getSdCardPath(Context context) {
        String volumepath = null;
        try {
            volumepath = getVolumePath(context, StorageType.EXTERNAL_CARD);
            //add the handling to be sure end with "/"
            if (volumepath != null && !volumepath.endsWith("/")) {
                volumepath = volumepath + "/";
            }
        } catch (FileNotFoundException e) {
            LogUtil.logD(TAG, "Could not read path to external sdcard.");
        }

        return volumepath;
    }

    /**
     * Get volume path for specified storage.
     * @param context {@link Context} this method can access {@link StorageManager}
     * @param type {@link StorageType} required storage type.
     * @return path of the volume.
     * @throws FileNotFoundException if volumePath is not able to fetch.
     */
    public static String getVolumePath(Context context, StorageType type)
            throws FileNotFoundException {
        // The map is set only when it holds every StorageType, so the lookup below always finds a
        // constant.
        if (sStorageTypeMap != null) {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            try {
                return (String) sMethodGetVolumePath.invoke(sm,
                        sStorageTypeClass.cast(sStorageTypeMap.get(type)));
            } catch (IllegalAccessException e) {
                // fall through to the exception below
            } catch (InvocationTargetException e) {
                // fall through to the exception below
            }
        }
        // Reached when the map was not built or the reflective call failed.
        throw new FileNotFoundException("No such storage volume");
    }
}
