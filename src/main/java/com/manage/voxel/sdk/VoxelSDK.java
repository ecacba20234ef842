package com.manage.voxel.sdk;

/**
 * Entry types of the Voxel SDK.
 */
public class VoxelSDK {

    /**
     * Test hook: a first-frame latency to report instead of the measured one (0 for none).
     */
    public interface InternalTester {
        long getOverrideFirstFrameLatency();
    }
}
