/*
 * Host stand-in, for the tests and the start only: on a device a TextureView's surface becomes
 * available once the view is attached to a window, and getBitmap copies what it shows. Here the
 * surface comes on attach, and getBitmap gives a black bitmap of the size asked, since the
 * device's renderer draws the video.
 */
package com.velnenor.moviecreator.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class ShadowHostTextureView extends ShadowTextureView {

    @RealObject
    private TextureView mRealView;
    private SurfaceTexture mSurface;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, mRealView).onAttachedToWindow();
        TextureView.SurfaceTextureListener listener = mRealView.getSurfaceTextureListener();
        if (mSurface == null && listener != null) {
            mSurface = new SurfaceTexture(0);
            listener.onSurfaceTextureAvailable(mSurface,
                    Math.max(1, mRealView.getWidth()), Math.max(1, mRealView.getHeight()));
        }
    }

    @Implementation
    protected SurfaceTexture getSurfaceTexture() {
        return mSurface;
    }

    @Implementation
    protected Bitmap getBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();
    }
}
