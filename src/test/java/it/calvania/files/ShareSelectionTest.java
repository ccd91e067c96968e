/*
 * Checks ShareSelection's path normalizing and its round trip through TransferDatabase. Each
 * change is made on one instance and read back through reload, which builds a new instance from
 * the database, so the assertions see what was stored and not the in-memory lists.
 */
package it.calvania.files;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.calvania.android.TransferDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareSelectionTest
{
    TransferDatabase db = new TransferDatabase(RuntimeEnvironment.getApplication());

    ShareSelection reload()
    {
        ShareSelection stored = new ShareSelection(db);
        stored.loadPaths();
        return stored;
    }

    @Test
    public void normalizePathsKeepsOnlyTheOutermostInclusionsAndTheExclusionsInsideThem()
    {
        ShareSelection s = new ShareSelection(db);
        s.addIncluded("/s/a/b");
        s.addIncluded("/s/a");
        s.addIncluded("/s/ab");
        s.addExcluded("/s/a/x/y");
        s.addExcluded("/s/a/x");
        s.addExcluded("/s/z");
        // /s/a/b lies inside /s/a and drops out, but /s/ab stays because only whole folder names
        // count; the exclusion /s/a/x/y lies inside /s/a/x and goes, and /s/z goes because no
        // inclusion holds it.
        s.normalizePaths();

        ShareSelection stored = reload();
        // Inclusions are stored with a trailing slash, which keeps /s/a from covering /s/ab or
        // /s/abc, as the isUnlisted check shows.
        assertEquals(asList("/s/a/", "/s/ab/"), stored.getIncludedPaths());
        assertTrue(stored.containsExcluded("/s/a/x"));
        assertFalse(stored.containsExcluded("/s/a/x/y"));
        assertFalse(stored.containsExcluded("/s/z"));
        assertTrue(stored.isIncluded("/s/a/b"));
        // A path inside an exclusion is not included, even though an inclusion holds it.
        assertFalse(stored.isIncluded("/s/a/x/y"));
        assertTrue(stored.isUnlisted("/s/abc"));

        // Unsharing /s/a leaves its exclusion outside every inclusion: it goes too, and the
        // table is replaced.
        s.removeIncluded("/s/a");
        s.normalizePaths();
        stored = reload();
        assertEquals(asList("/s/ab/"), stored.getIncludedPaths());
        assertFalse(stored.containsExcluded("/s/a/x"));
        db.close();
    }
}
