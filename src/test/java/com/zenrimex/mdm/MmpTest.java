/*
 * Checks that Mmp.upload succeeds only when the stored config matches the measured fields mSpkVol,
 * mVideoTh1 and mVideoTh2. Each failed check is reported by name along with the version still in
 * effect.
 */
package com.zenrimex.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zenrimex.justvt.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MmpTest {

    @Test
    public void uploadSendsOnlyAProfileThatMatchesTheMeasuredValues() throws Exception {
        Host.launch();
        assertEquals("ok", Mmp.simpleUpload(4000000, false));
        // Setting the measured fields to the config values from simpleUpload, 4000000 and 4400000,
        // makes every check pass.
        Mmp.CfgSetIntParam(Mmp.EN_MDM_MMP_LOCAL, "SpkVol", Mmp.mSpkVol);
        Mmp.mVideoTh1 = 4000000;
        Mmp.mVideoTh2 = 4400000;
        assertEquals("ok\n version=31", Mmp.upload(false));

        // A mismatch skips the upload; the last one checked is the one reported.
        Mmp.CfgSetIntParam(Mmp.EN_MDM_MMP_LOCAL, "Version", 32);
        Mmp.mSpkVol++;
        Mmp.mVideoTh2++;
        assertEquals("VideoTh2 error\n version=31", Mmp.upload(false));
        // A failed upload leaves the profile marked as not completed.
        assertFalse(Mmp.completed());
        Mmp.mVideoTh2--;
        assertEquals("SpkVol error\n version=31", Mmp.upload(false));
        Mmp.mSpkVol--;
        // Only a successful upload moves the reported version from 31 to the 32 set above.
        assertEquals("ok\n version=32", Mmp.upload(false));
    }
}
