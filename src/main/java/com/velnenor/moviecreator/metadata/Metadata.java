/*
 * Copies a set of flags metadata from a source MP4 to a destination MP4 through
 * Mp4MetadataManager. addSOMDFlagsInDestination resolves the source Uri to a file path with a
 * MediaStore query and reads the first SomcFlags entry from that file. If none is found, it builds
 * new flags whose SOURCE_CAMERA value is the result of PathChecker.isValid() for the source Uri.
 * The flags are then committed to the destination path. Every failure is logged and swallowed, so
 * the caller gets no signal whether anything was written.
 */
package com.velnenor.moviecreator.metadata;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.velnenor.moviecreator.checker.PathChecker;
import com.velnenor.moviecreator.util.LogUtil;
import com.velnenor.mp4metadatamanager.Mp4MetadataManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Metadata {

    private static final String TAG = Metadata.class.getSimpleName();

    private Uri mSrcUri;
    private String mDestPath;
    private Context mContext;

    /**
     * Only stores the arguments; all reading and writing happens in addSOMDFlagsInDestination.
     */
    public Metadata (Uri srcUri, String destPath, Context context) {
        mSrcUri = srcUri;
        mDestPath = destPath;
        mContext = context;
    }

    public void addSOMDFlagsInDestination() {
        String srcPath = getPathFromUri(mSrcUri);
        // Without a source path nothing is written to the destination.
        if (srcPath != null) {
            Mp4MetadataManager.SomcFlags somcFlags = readSomcFlags(srcPath);
            // Null means the source had no flags entry or could not be read; the new flags set
            // only SOURCE_CAMERA.
            if (somcFlags == null) {
                PathChecker checker = new PathChecker(1, mContext,
                        mSrcUri);
                boolean isSrcSomcDir = checker.isValid();
                somcFlags = new Mp4MetadataManager.SomcFlags();
                somcFlags.setFlag(Mp4MetadataManager.FlagValues.SOURCE_CAMERA, isSrcSomcDir);
            }
            // Written whether the flags were copied from the source or newly built.
            writeSomcFlags(mDestPath, somcFlags);
        }
    }

    private Mp4MetadataManager.SomcFlags readSomcFlags(String inFilePath) {
        Mp4MetadataManager manager = null;
        try {
            // If create throws, manager stays null and the finally block skips release.
            manager = Mp4MetadataManager.create(inFilePath);
            List<Mp4MetadataManager.SomcMetadata> somdList = manager.getSomcMetadata();
            if (somdList != null) {
                // Only the first SomcFlags entry is used; other metadata types in the list are
                // ignored.
                for (Mp4MetadataManager.SomcMetadata somd : somdList) {
                    if (somd instanceof Mp4MetadataManager.SomcFlags) {
                        Mp4MetadataManager.SomcFlags flags = (Mp4MetadataManager.SomcFlags) somd;
                        LogUtil.logV(TAG, "Found SomcFlags box in " + inFilePath
                                + " SOURCE_CAMERA=" + flags.getFlag(Mp4MetadataManager.FlagValues.SOURCE_CAMERA));
                        // Returning here still runs the finally block, so the manager is released
                        // before the caller writes these flags.
                        return flags;
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            LogUtil.printStackTrace(e);
        } catch (FileNotFoundException e) {
            LogUtil.printStackTrace(e);
        } catch (IOException e) {
            LogUtil.printStackTrace(e);
        } finally {
            if (manager != null) {
                manager.release();
            }
        }
        // Reached for a null list, a list without flags, or any caught exception.
        LogUtil.logV(TAG, "No SomcFlags box in " + inFilePath);
        return null;
    }

    private void writeSomcFlags(String outFilePath, Mp4MetadataManager.SomcFlags somcFlags) {
        Mp4MetadataManager manager = null;
        try {
            manager = Mp4MetadataManager.create(outFilePath);
            // The destination receives a one-element list holding just these flags.
            ArrayList<Mp4MetadataManager.SomcMetadata> somdList = new ArrayList<Mp4MetadataManager.SomcMetadata>();
            somdList.add(somcFlags);
            manager.setSomcMetadata(somdList);
            // commit runs before release in the finally block; an exception from setSomcMetadata
            // or commit skips the success log.
            manager.commit();
            LogUtil.logV(TAG, "Successfully commited SOMD metadata to " + outFilePath);
        } catch (IllegalArgumentException e) {
            LogUtil.printStackTrace(e);
        } catch (FileNotFoundException e) {
            LogUtil.printStackTrace(e);
        } catch (IOException e) {
            LogUtil.printStackTrace(e);
        } finally {
            if (manager != null) {
                manager.release();
            }
        }
    }

    private String getPathFromUri(Uri uri) {
        Cursor cursor = null;
        try {
            // A single-column projection, so column 0 below is the DATA path.
            cursor = mContext.getContentResolver().query(
                    uri, new String[] {MediaStore.Video.VideoColumns.DATA},
                    null, null, null);
            // A null cursor or an empty result falls through to the error log and a null return.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        LogUtil.logE(TAG, "Failed to get source video path from Uri: " + uri);
        return null;
    }
}
