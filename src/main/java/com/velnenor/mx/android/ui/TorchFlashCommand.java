package com.velnenor.mx.android.ui;

import android.hardware.Camera;

import com.velnenor.mx.android.CCApplication;
import com.velnenor.mx.android.util.MxGaUtil;

/**
 * A FlashCommand that turns on the backside camera flash light.
 */
public class TorchFlashCommand implements Flasher.FlashCommand {

    private Torch mTorch;

    /**
     * Instantiate the camera so flash commands work.
     */
    @Override
    public void start() {
        // Ensure we are stopped.
        stop();
        try {
          mTorch = new Torch();
        }
        catch (RuntimeException re) {
          MxGaUtil.sendException(CCApplication.getApplication(), re);
          mTorch = null;
        }
    }

    /**
     * Stops the flash command system releasing the camera device.
     */
    @Override
    public void stop() {
        if (mTorch != null) {
            mTorch.release();
            mTorch = null;
        }
    }

    /**
     * Turn flashlight on.
     */
    @Override
    public void on() {
        if (mTorch != null) {
            mTorch.setEnabled(true);
        }
    }

    /**
     * Turn flashlight off.
     */
    @Override
    public void off() {
        if (mTorch != null) {
            mTorch.setEnabled(false);
        }
    }

    /**
     * Simple Torch class wrapping the camera so that we can turn on flashlight.
     */
    private static class Torch {

        private Camera.Parameters mParams;
        private Camera mCamera;

        /**
         * Creates/opens the camera device ready to be turned on and off.
         */
        public Torch() {
            // Camera.open() returns null when there is no back-facing camera, which is why every
            // method checks mCamera.
            mCamera = Camera.open();
        }

        /**
         * Release the camera device.
         */
        public void release() {
            if (mCamera != null) {
                mCamera.release();
            }
        }

        /**
         * Sets the flash of the camera on/off depending on the parameter.
         * @param enabled If true turn on torch, otherwise it is turned off.
         */
        public void setEnabled(boolean enabled) {
            if (mCamera != null) {
                // Parameters are read fresh on each call, so other settings on the camera are
                // kept.
                mParams = mCamera.getParameters();
                if (!enabled) {
                    mParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                } else {
                    mParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                }
                mCamera.setParameters(mParams);
            }
        }
    }
}
