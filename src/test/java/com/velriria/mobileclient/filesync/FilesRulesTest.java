package com.velriria.mobileclient.filesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.squareup.tape.QueueFile;
import com.velriria.mobileclient.Utils;
import com.velriria.mobileclient.clientcommunication.JavaWebAPIHelper;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.CommServer;

@RunWith(RobolectricTestRunner.class)
public class FilesRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] entry(String fileId, File file) throws Exception {
        return new JSONObject().put("fileId", fileId).put("sourceFilePath", "file://" + file.getPath()).put("activityId", "A1")
                .toString().getBytes();
    }

    @Test
    public void failedUploadMovesBehindTheOthersAndAMissingFileIsDropped() throws Exception {
        CommServer comm = new CommServer();
        try {
            JavaWebAPIHelper helper = new JavaWebAPIHelper();
            helper.initialize(comm.getBaseUrl(), 5000);
            // Tape keeps the entries in this file; peek reads the head, so the order of add is the
            // order of handling.
            QueueFile queue = new QueueFile(new File(folder.getRoot(), "files"));
            File first = folder.newFile("first.jpg");
            Files.write(first.toPath(), "1".getBytes());
            // The entry whose file does not exist sits at the head, ahead of two entries that
            // point at the same real file.
            queue.add(entry("missing", new File(folder.getRoot(), "gone.jpg")));
            queue.add(entry("first", first));
            queue.add(entry("second", first));

            // This call removes only the missing-file entry and returns true, leaving both real
            // entries: 3 - 1 = 2.
            assertTrue(helper.sendFile("7", queue));
            assertEquals(2, queue.size());

            // While the server refuses with 500, sendFile throws. The failed head entry "first"
            // moves to the tail, so "second" becomes the head and the size stays 2.
            comm.setRefusedStatus(500);
            try {
                helper.sendFile("7", queue);
                fail("a refused upload is an error");
            } catch (Exception expected) {
                assertEquals(2, queue.size());
                assertEquals("second", new JSONObject(new String(queue.peek())).getString("fileId"));
            }
            // Nothing was recorded for user 7: the first call only dropped the missing entry and
            // the second was refused.
            assertTrue(comm.uploads("7").isEmpty());
        } finally {
            comm.stop();
        }
    }

    @Test
    public void rootPathTogglesBetweenUrlAndFileAndMapsTheOldFolder() throws Exception {
        // The file is written into the folder Utils reports, so toggleRootPath and fileExists work
        // on a real file.
        String appFolder = Utils.getSDCardVelririaFolder(RuntimeEnvironment.getApplication());
        File file = new File(appFolder, "a.txt");
        Files.write(file.toPath(), "a".getBytes());

        assertEquals("file://" + file.getPath(), Utils.toggleRootPath(file.getPath(), true));
        assertEquals(file.getPath(), Utils.toggleRootPath("file://" + file.getPath(), false));
        // A path in the old folder on external storage maps to the same name in the current app
        // folder, e.g. <external>/FMP360/a.txt becomes appFolder/a.txt.
        String oldPath = new File(Environment.getExternalStorageDirectory(), "FMP360/a.txt").getPath();
        assertEquals(file.getPath(), Utils.toggleRootPath(oldPath, false));
        assertTrue(Utils.fileExists("file://" + file.getPath()));
        // fileExists applies the same mapping, so the old path counts as existing while a name
        // never written does not.
        assertTrue(Utils.fileExists(oldPath));
        assertFalse(Utils.fileExists(appFolder + "/b.txt"));
    }
}
