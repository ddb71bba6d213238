/*
 * Checks HintActivity's static helpers under Robolectric: DoSmth's toasts and its one-time restore
 * of saves into the app data directory, and ll's deferred library load.
 */
package com.cyravan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Rows 23-24 of the jobs: HintActivity's helpers. */
@RunWith(RobolectricTestRunner.class)
public class HintActivityTest {
    @Test
    public void doSmthShowsItsToastsAndRestoresTheSavesOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File data = new File(context.getApplicationInfo().dataDir);
        HintActivity.DoSmth(context);
        // One call must show exactly five toasts.
        assertEquals(5, ShadowToast.shownToastCount());
        File slot = new File(data, "slot1.sav");
        assertEquals("level=3\n", Files.readString(slot.toPath()));
        assertEquals("coins=120\n", Files.readString(new File(data, "files/progress.dat").toPath()));

        // After a local edit, a second call must leave the slot as edited, proving the restore ran
        // only once.
        Files.writeString(slot.toPath(), "level=9\n");
        HintActivity.DoSmth(context);
        assertEquals("level=9\n", Files.readString(slot.toPath()));
    }

    @Test
    public void llLoadsItsLibraryOnTheLooper() {
        HintActivity.ll();
        // ll itself returns normally; the load runs when the main looper is idled, and it throws
        // there.
        assertThrows(UnsatisfiedLinkError.class, () -> shadowOf(getMainLooper()).idle());
    }
}
