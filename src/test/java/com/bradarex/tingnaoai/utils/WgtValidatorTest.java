/*
 * Checks WgtValidator against zip packages built on the fly in a temporary folder. One holds
 * exactly the minimal core files, one lacks the last of them, and one is plain text. The complete
 * package must pass both quick checks and a full validation that extracts it; the other two must
 * be refused.
 */
package com.bradarex.tingnaoai.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WgtValidatorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each entry gets a short text body naming itself, so no entry is empty. With no names the
     * result is a valid zip with no entries.
     */
    private File wgt(String name, String... entries) throws Exception {
        File file = tmp.newFile(name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(("// " + entry).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void completePackageIsAcceptedAndBrokenOnesRefused() throws Exception {
        String[] core = WgtValidator.getMinimalCoreFiles();
        // Built from getMinimalCoreFiles(), so the package holds exactly the required names and
        // nothing else.
        File complete = wgt("ok.wgt", core);
        assertTrue(WgtValidator.quickValidateWithZipFile(complete.getPath(), core));
        assertTrue(WgtValidator.quickValidateUniAppCore(complete.getPath()));
        File extracted = tmp.newFolder("run");
        assertTrue(WgtValidator.validateWgtFile(complete.getPath(), extracted.getPath()));
        // manifest.json must be among the extracted files.
        assertTrue(new File(extracted, "manifest.json").isFile());

        // Copies all but the last core name, so exactly one required file is missing.
        String[] missing = new String[core.length - 1];
        System.arraycopy(core, 0, missing, 0, missing.length);
        File incomplete = wgt("missing.wgt", missing);
        assertFalse(WgtValidator.quickValidateWithZipFile(incomplete.getPath(), core));
        assertFalse(WgtValidator.quickValidateUniAppCore(incomplete.getPath()));

        File notZip = tmp.newFile("plain.wgt");
        Files.write(notZip.toPath(), "not a zip archive".getBytes(StandardCharsets.UTF_8));
        assertFalse(WgtValidator.quickValidateWithZipFile(notZip.getPath(), core));
        // The one-argument validateWgtFile also refuses the non-zip file.
        assertFalse(WgtValidator.validateWgtFile(notZip.getPath()));
    }
}
