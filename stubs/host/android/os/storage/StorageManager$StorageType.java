/*
 * Device stand-in, for the tests and the start only: the storage types of the maker's framework,
 * which StorageUtil finds by reflection as StorageManager's hidden enum StorageType (binary name
 * android.os.storage.StorageManager$StorageType). Stock Android and Robolectric have none.
 */
package android.os.storage;

public enum StorageManager$StorageType {
    INTERNAL,
    EXTERNAL_CARD,
    EXTERNAL_USB,
    UNKNOWN,
}
