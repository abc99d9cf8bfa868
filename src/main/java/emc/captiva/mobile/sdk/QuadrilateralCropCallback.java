package emc.captiva.mobile.sdk;

/**
 * 
 * QuadrilateralCropCallback API for providing the callback to complete the cropping operation in the QuadrilateralCropActivity.
 * 
 */
public interface QuadrilateralCropCallback {
        
    /**
     * Called with true after the perspective filter is applied, and with false on cancel or back.
     */
    void cropComplete(boolean cropExecuted);
}
