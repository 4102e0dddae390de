/*
 * Tests JavaNXPatcher under Robolectric, with ShadowJavaNXPatcher replacing its native callbacks
 * so each test can read back what was reported. setUp builds a three-file source folder (a.txt 3
 * bytes, maps/b.txt 5, maps/c.txt 2, so 10 bytes) and points the config's file root at a "root"
 * folder that does not exist yet. Each test calls checkVersion first, and the later download,
 * resource, build and validate calls are checked against what that check found. Assertions index
 * into the recorded argument arrays, so their positions follow the parameter order of the matching
 * shadow method.
 */
package com.callalin.patcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * shadows registers the recording shadow, and instrumentedPackages makes Robolectric instrument
 * com.callalin.patcher so the patcher's native methods are routed to that shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJavaNXPatcher.class, instrumentedPackages = "com.callalin.patcher")
public class JavaNXPatcherTest {
    /**
     * Gives each test fresh source and root directories, deleted after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per test method, so each test starts with a new patcher and
     * no config left over from another test.
     */
    private final JavaNXPatcher patcher = new JavaNXPatcher();
    private File source;
    private File root;

    @Before
    public void setUp() throws Exception {
        // The shadow's call log and hook are static and outlive a single test; without this reset,
        // last() could return a call made by an earlier test.
        ShadowJavaNXPatcher.calls.clear();
        ShadowJavaNXPatcher.onDownloaded = null;
        source = temp.newFolder("source");
        // Only a path here: the folder is not created, and initReportsSuccess checks that init
        // creates it.
        root = new File(temp.getRoot(), "root");
        write(source, "a.txt", "aaa");
        write(source, "maps/b.txt", "bbbbb");
        write(source, "maps/c.txt", "cc");
        setConfig(root.getPath());
    }

    private static void write(File folder, String path, String text) throws Exception {
        File file = new File(folder, path);
        // Creates intermediate folders such as "maps" so nested paths can be written into source
        // or root.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void setConfig(String fileRoot) {
        // Positional arguments; getConfigGivesWhatSetConfigSetAndEmptyFieldsKeepDefaults reads
        // them back by key, for example "app" as appId, fileRoot, "ko" as language and 1.5f as
        // storageRate.
        patcher.setConfig(false, "app", true, "", "", "", fileRoot, true, "ko", "", 0, 1.5f, true, "");
    }

    /**
     * Returns the arguments of the most recent call with that label, and fails with "no <name>"
     * when there was none, so a missing callback shows up by name instead of as an index error.
     */
    private Object[] last(String name) {
        List<Object[]> calls = ShadowJavaNXPatcher.calls(name);
        assertFalse("no " + name, calls.isEmpty());
        return calls.get(calls.size() - 1);
    }

    @Test
    public void initReportsSuccess() {
        patcher.init(context);
        // Expected: success true, error code 0 and a null message.
        assertArrayEquals(new Object[] {true, 0, null}, last("init"));
        assertTrue(root.isDirectory());
    }

    @Test
    public void getConfigGivesWhatSetConfigSetAndEmptyFieldsKeepDefaults() throws Exception {
        // The empty strings given to setConfig leave their keys out of the JSON entirely instead
        // of storing "".
        JSONObject config = new JSONObject(patcher.getConfig());

        assertEquals("app", config.getString("appId"));
        assertEquals(root.getPath(), config.getString("fileRoot"));
        assertEquals("ko", config.getString("language"));
        assertTrue(config.getBoolean("allowCellular"));
        assertTrue(config.getBoolean("debugMode"));
        assertEquals(1.5, config.getDouble("storageRate"), 0.001);
        assertFalse(config.has("downloadCompletedMessage"));
        assertFalse(config.has("textureFormat"));
        assertFalse(config.has("marketUrl"));
        assertEquals(0, config.getInt("qualityLevel"));
    }

    @Test
    public void checkVersionThenDownloadCopiesTheFilesAndReportsThem() throws Exception {
        patcher.checkVersion(context, source.getPath());
        // total (10 bytes, none in place, 3 files), current (10 to download, 3 files), build, patch
        assertArrayEquals(new Object[] {10L, 0L, 3, 0, 10L, 0L, 3, 0, 0, 1}, last("checkVersionResult"));
        // Progress ends with position equal to target, 3 of 3 for the three source files.
        assertArrayEquals(new Object[] {3, 3}, last("checkVersionProgress"));

        patcher.startDownload(context);

        // One "downloaded" callback per copied file.
        assertEquals(3, ShadowJavaNXPatcher.calls("downloaded").size());
        Object[] complete = last("downloadComplete");
        // Keys are paths relative to the source in the order a.txt, maps/b.txt, maps/c.txt; the
        // second array holds the matching paths under root.
        assertArrayEquals(new String[] {"a.txt", "maps/b.txt", "maps/c.txt"}, (String[]) complete[0]);
        assertArrayEquals(new String[] {new File(root, "a.txt").getPath(), new File(root, "maps/b.txt").getPath(),
                new File(root, "maps/c.txt").getPath()}, (String[]) complete[1]);
        assertEquals("bbbbb", new String(Files.readAllBytes(new File(root, "maps/b.txt").toPath()), StandardCharsets.UTF_8));

        patcher.checkVersion(context, source.getPath());
        // After the copy, all 10 bytes and 3 files are in place, the current-round counts drop to
        // 0 and the last field goes from 1 to 0.
        assertArrayEquals(new Object[] {10L, 10L, 3, 3, 0L, 0L, 0, 0, 0, 0}, last("checkVersionResult"));
    }

    @Test
    public void everyCheckVersionFormAndVerifyReportAResult() throws Exception {
        // Runs the three checkVersion overloads; the two without a source path still produce a
        // result.
        patcher.checkVersion(context, source.getPath(), true);
        patcher.checkVersion(context);
        patcher.checkVersion(context, false);
        patcher.startDownload(context);
        // same size, other bytes: a version check finds it in place, a verify does not
        write(root, "a.txt", "xyz");
        patcher.checkVersion(context);
        // Index 6 is the current file count: 0 means the version check treated the same-size a.txt
        // as up to date.
        assertEquals(0, last("checkVersionResult")[6]);

        patcher.verifyResource(context, source.getPath());
        // verifyResource looks at content, so the altered a.txt counts as 1 file to fetch.
        assertEquals(1, last("checkVersionResult")[6]);
        patcher.verifyResource(context);
        // Six results in all: three overloads, the check after the edit and two verifyResource
        // calls.
        assertEquals(6, ShadowJavaNXPatcher.calls("checkVersionResult").size());
    }

    @Test
    public void unreadableSourceReachesTheErrorCallback() {
        // The source path does not exist, so the check has to fail.
        patcher.checkVersion(context, new File(temp.getRoot(), "missing").getPath());

        Object[] error = last("checkVersionError");
        assertTrue((int) error[0] != 0);
        assertNotNull(error[1]);
        // A failed check reports through the error callback only, never through the result
        // callback.
        assertTrue(ShadowJavaNXPatcher.calls("checkVersionResult").isEmpty());
    }

    @Test
    public void stopThenResumeOnTheVersionCheckPath() {
        // The source is given as a file: URI instead of a plain path.
        patcher.checkVersion(context, source.toURI().toString());
        // The hook stops the download from inside the first per-file callback.
        ShadowJavaNXPatcher.onDownloaded = () -> patcher.stopDownload(context);
        patcher.startDownload(context);

        assertEquals(1, ShadowJavaNXPatcher.calls("downloaded").size());
        assertEquals(1, ShadowJavaNXPatcher.calls("downloadStop").size());

        ShadowJavaNXPatcher.onDownloaded = null;
        patcher.resumeDownload(context);
        // Resume fetches only the two files not copied before the stop, and only those two keys
        // are listed.
        assertArrayEquals(new String[] {"maps/b.txt", "maps/c.txt"}, (String[]) last("downloadComplete")[0]);
        // This download ran on the version-check path, so the callbacks of the newer handler stay
        // unused.
        assertTrue(ShadowJavaNXPatcher.calls("newComplete").isEmpty());
    }

    @Test
    public void failedCopyReportsWhatIsLeft() throws Exception {
        // blocker is a regular file, so a root folder under it cannot be created and every copy
        // fails.
        File blocker = temp.newFile("blocker");
        setConfig(new File(blocker, "root").getPath());
        patcher.checkVersion(context, source.getPath());
        patcher.startDownload(context);

        Object[] error = last("downloadError");
        assertEquals(3, error[2]);
        // All 3 files and 10 bytes are reported as left, since nothing was copied before the
        // failure.
        assertEquals(10L, error[3]);
    }

    @Test
    public void checkResourceQueuesItsKeysForTheNewDownloadPath() {
        patcher.checkVersion(context, source.getPath());
        patcher.checkResource(context, new String[] {"maps"}, true);

        Object[] result = last("checkResource");
        // Index 4 is the current size: maps/b.txt 5 bytes plus maps/c.txt 2 bytes gives 7.
        assertEquals(7L, result[4]);
        assertEquals(1, result[8]);
        assertArrayEquals(new String[] {"maps"}, (String[]) result[9]);
        // One list entry per key: 2 files under "maps".
        assertArrayEquals(new int[] {2}, (int[]) result[10]);
        assertEquals(0, result[12]);

        // the checkResource result switched start, stop and resume to the new handler
        ShadowJavaNXPatcher.onDownloaded = () -> patcher.stopDownload(context);
        patcher.startDownload(context);
        Object[] stopped = last("newComplete");
        assertNull(stopped[0]);
        // A stop on this path ends in newComplete with null keys and a nonzero error code instead
        // of a separate stop callback.
        assertTrue((int) stopped[3] != 0);

        ShadowJavaNXPatcher.onDownloaded = null;
        patcher.resumeDownload(context);
        // Three newDownloaded calls in all: one before the stop and two after resume.
        assertEquals(3, ShadowJavaNXPatcher.calls("newDownloaded").size());
        Object[] complete = last("newComplete");
        // The final completion lists only the two files fetched after resume, with error code 0.
        assertEquals(2, ((String[]) complete[0]).length);
        assertEquals(0, complete[3]);
        assertTrue(ShadowJavaNXPatcher.calls("downloaded").isEmpty());
    }

    @Test
    public void checkResourceOfAMissingKeyIsAnError() {
        patcher.checkVersion(context, source.getPath());
        patcher.checkResource(context, new String[] {"nothing"}, false);

        Object[] result = last("checkResource");
        // An unknown key gives status -1 and a nonzero error code.
        assertEquals(-1, result[8]);
        assertTrue((int) result[12] != 0);
    }

    @Test
    public void checkBuildComparesTheAppWithThePatchsLowestBuild() throws Exception {
        patcher.checkVersion(context, source.getPath());
        patcher.checkBuild(context);
        // Without patch.properties in the source, build status is 0.
        assertArrayEquals(new Object[] {0, 0, null}, last("checkBuild"));

        // Declares build 5 and patch version 7 in the source folder.
        write(source, "patch.properties", "build=5\nversion=7\n");
        patcher.checkBuild(context);
        assertArrayEquals(new Object[] {1, 0, null}, last("checkBuild"));
        patcher.checkResource(context, new String[] {"maps"}, false);
        // Index 11, target_patch_version, takes the 7 written to patch.properties.
        assertEquals(7, last("checkResource")[11]);
    }

    @Test
    public void checkPatchVersionWithAndWithoutKeys() throws Exception {
        patcher.checkVersion(context, source.getPath());
        // Only the maps files are placed in root, with the source's bytes; a.txt stays missing.
        write(root, "maps/b.txt", "bbbbb");
        write(root, "maps/c.txt", "cc");

        patcher.checkPatchVersion(context, new String[] {"maps"});
        assertArrayEquals(new Object[] {0, 0, null}, last("checkPatchVersion"));
        patcher.checkPatchVersion(context, null);
        // With null keys the whole set is checked, and the missing a.txt turns the status to 1.
        assertArrayEquals(new Object[] {1, 0, null}, last("checkPatchVersion"));
    }

    @Test
    public void validateResourceChecksTheGivenConfigsFiles() throws Exception {
        patcher.checkVersion(context, source.getPath());
        patcher.startDownload(context);
        // validateResource takes a full config of its own, and root is passed as its file root.
        patcher.validateResource(context, false, "", false, "", "", "", root.getPath(), false, "", "", 0, 1f, true, "");
        assertArrayEquals(new Object[] {0, null}, last("validate"));
        assertArrayEquals(new Object[] {3, 3}, last("validateProgress"));

        // Same size, other bytes: validation compares content and has to report a nonzero error.
        write(root, "maps/c.txt", "zz");
        patcher.validateResource(context, false, "", false, "", "", "", root.getPath(), false, "", "", 0, 1f, true, "");
        assertTrue((int) last("validate")[0] != 0);
    }
}
