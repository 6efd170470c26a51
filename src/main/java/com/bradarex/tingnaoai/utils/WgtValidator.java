/*
 * Validates and unpacks zip-based WGT packages by checking that named files are present, either by
 * scanning entry names or by extracting to disk and checking paths there. The public checks all
 * start with the same guards: a non-empty path and a readable file, plus a non-empty required list
 * where one is taken. Entry names are then read with ZipInputStream or ZipFile. The extracting
 * paths first delete and recreate the target directory, then normalise each entry name, skip
 * suspicious or oversized entries and cap how much is written. The convenience methods only pass
 * the manifest name or the six-name core list into these checks.
 */
package com.bradarex.tingnaoai.utils;

import android.text.TextUtils;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class WgtValidator {
    /**
     * Prefix passed as the tag to every log call in this class.
     */
    private static final String TAG = "SimpleWgtValidator ";

    /**
     * Extracts the whole archive into a freshly emptied directory and then checks each required
     * name as a path under that directory. Any failed guard, extraction or missing file returns
     * false.
     */
    public static boolean extractAndValidate(String wgtFilePath, String extractPath, String... requiredFiles) {
        if (TextUtils.isEmpty(wgtFilePath) || TextUtils.isEmpty(extractPath)) {
            TnLogUtil.eDebug(TAG, "文件路径或解压路径为空");
            return false;
        }

        if (requiredFiles == null || requiredFiles.length == 0) {
            TnLogUtil.eDebug(TAG, "必须文件列表为空");
            return false;
        }

        File wgtFile = new File(wgtFilePath);
        if (!wgtFile.exists() || !wgtFile.canRead()) {
            TnLogUtil.eDebug(TAG, "WGT文件不存在或无法读取: " + wgtFilePath);
            return false;
        }

        // 清理并创建解压目录
        File extractDir = new File(extractPath);
        if (extractDir.exists()) {
            // The result of the deletion is ignored here. If anything is left behind, the
            // directory still exists, so mkdirs below returns false and the method stops.
            deleteDirectory(extractDir);
        }

        if (!extractDir.mkdirs()) {
            TnLogUtil.eDebug(TAG, "无法创建解压目录: " + extractPath);
            return false;
        }

        // 解压文件
        boolean extractSuccess = extractZipFile(wgtFile, extractDir);
        if (!extractSuccess) {
            TnLogUtil.eDebug(TAG, "解压失败");
            return false;
        }

        // 验证必须文件是否存在
        for (String requiredFile : requiredFiles) {
            // Each name is resolved as an exact relative path, so a file stored as
            // "www/manifest.json" must be asked for with its folder. quickValidate, by contrast,
            // also accepts it under any folder.
            File file = new File(extractDir, requiredFile);
            if (!file.exists()) {
                TnLogUtil.eDebug(TAG, "缺少必须文件: " + requiredFile);
                return false;
            }
        }

        // 所有必须文件都存在，无需打开解压后的文件
        return true;
    }

    /**
     * - 只查找必须文件是否存在
     * - 找到所有必须文件后立即结束遍历
     */

    public static boolean quickValidate(String wgtFilePath, String... requiredFiles) {
        // Streams the archive with ZipInputStream and matches entry names against the required
        // list without writing anything to disk.
        if (TextUtils.isEmpty(wgtFilePath)) {
            TnLogUtil.eDebug(TAG, "WGT文件路径为空");
            return false;
        }

        if (requiredFiles == null || requiredFiles.length == 0) {
            TnLogUtil.eDebug(TAG, "必须文件列表为空");
            return false;
        }

        File wgtFile = new File(wgtFilePath);
        if (!wgtFile.exists() || !wgtFile.canRead()) {
            TnLogUtil.eDebug(TAG, "WGT文件不存在或无法读取: " + wgtFilePath);
            return false;
        }

        // Parallel to requiredFiles: found[i] becomes true once some entry matches
        // requiredFiles[i], and stays true.
        boolean[] found = new boolean[requiredFiles.length];

        try (FileInputStream fis = new FileInputStream(wgtFile);
             ZipInputStream zis = new ZipInputStream(fis)) {

            ZipEntry entry;
            byte[] buffer = new byte[8192];

            // 遍历ZIP条目，但不解压内容
            while ((entry = zis.getNextEntry()) != null) {
                // The entry data is read to its end before matching, so an entry whose data cannot
                // be inflated throws and the whole check returns false.
                String fileName = entry.getName();

                // 必须跳过条目数据，否则无法读取下一个条目
                while (zis.read(buffer) != -1) {
                    // 跳过数据
                }

                // 检查是否匹配必须文件
                for (int i = 0; i < requiredFiles.length; i++) {
                    // A name matches when it is equal, or ends with "/" plus the required name.
                    // For "manifest.json", both "manifest.json" and "www/manifest.json" match, but
                    // "mymanifest.json" does not, because of the slash.
                    if (fileName.equals(requiredFiles[i]) ||
                            fileName.endsWith("/" + requiredFiles[i])) {
                        found[i] = true;
                        TnLogUtil.debug(TAG, "找到必须文件: " + requiredFiles[i]);
                    }
                }

                // 如果所有文件都已找到，提前结束遍历
                if (allFilesFound(found)) {
                    // Leaving the loop here skips closeEntry; the try-with-resources block closes
                    // both streams on the way out.
                    break;
                }

                zis.closeEntry();
            }

            // 检查结果
            for (int i = 0; i < requiredFiles.length; i++) {
                // Only the first missing name in list order is logged before returning.
                if (!found[i]) {
                    TnLogUtil.eDebug(TAG, "缺少必须文件: " + requiredFiles[i]);
                    return false;
                }
            }

            TnLogUtil.debug(TAG, "快速验证通过，所有必须文件都存在");
            return true;

        } catch (Exception e) {
            // Any exception while opening or reading the stream ends up here, and the check fails
            // rather than propagating.
            TnLogUtil.eDebug(TAG, "快速验证失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 通过ZIP文件的目录索引检查必须文件是否存在
     * - 不解压任何数据
     * - 找到所有必须文件后提前结束
     */

    public static boolean quickValidateWithZipFile(String wgtFilePath, String... requiredFiles) {
        // Same matching rule as quickValidate, but entries come from the ZipFile central
        // directory, so no entry data is read at all.
        if (TextUtils.isEmpty(wgtFilePath)) {
            TnLogUtil.eDebug(TAG, "WGT文件路径为空");
            return false;
        }

        if (requiredFiles == null || requiredFiles.length == 0) {
            TnLogUtil.eDebug(TAG, "必须文件列表为空");
            return false;
        }

        File wgtFile = new File(wgtFilePath);
        if (!wgtFile.exists() || !wgtFile.canRead()) {
            TnLogUtil.eDebug(TAG, "WGT文件不存在或无法读取: " + wgtFilePath);
            return false;
        }

        ZipFile zipFile = null;
        try {
            // ZipFile opens the archive through its central directory; a file that is not a valid
            // zip throws here and lands in the catch below.
            zipFile = new ZipFile(wgtFile);

            boolean[] found = new boolean[requiredFiles.length];
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();

                // 跳过目录条目
                if (entry.isDirectory()) {
                    // Directory entries are never matched, so a required name can only be
                    // satisfied by a file entry.
                    continue;
                }

                String fileName = entry.getName();

                // 检查是否匹配必须文件
                for (int i = 0; i < requiredFiles.length; i++) {
                    // The !found[i] guard stops a later duplicate match from logging the same
                    // required name again.
                    if (!found[i] && (fileName.equals(requiredFiles[i]) ||
                            fileName.endsWith("/" + requiredFiles[i]))) {
                        found[i] = true;
                        TnLogUtil.debug(TAG, "找到必须文件: " + requiredFiles[i]);
                    }
                }

                // 如果所有文件都已找到，提前结束
                if (allFilesFound(found)) {
                    TnLogUtil.debug(TAG, "所有必须文件都已找到，提前结束验证");
                    // Returning from inside the try still runs the finally block, so the ZipFile
                    // is closed on this early exit too.
                    return true;
                }
            }

            // 检查所有必须文件是否都找到
            for (int i = 0; i < requiredFiles.length; i++) {
                if (!found[i]) {
                    TnLogUtil.eDebug(TAG, "缺少必须文件: " + requiredFiles[i]);
                    return false;
                }
            }

            TnLogUtil.debug(TAG, "快速验证通过，所有必须文件都存在");
            return true;

        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "WGT文件损坏或无法读取: " + e.getMessage());
            return false;
        } finally {
            // The close happens on every path, including the early return and the catch; close
            // errors are swallowed.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                    // 忽略关闭错误
                }
            }
        }
    }

    // ============ 私有辅助方法 ============

    /**
     * 解压ZIP文件
     */
    private static boolean extractZipFile(File zipFile, File destDir) {
        // Streams every entry into destDir under several limits and reports success only if at
        // least one file entry was written. The caller has already created destDir.
        if (zipFile == null || !zipFile.exists() || !zipFile.canRead()) {
            TnLogUtil.eDebug(TAG, "ZIP文件无效或无法读取: " +
                    (zipFile != null ? zipFile.getAbsolutePath() : "null"));
            return false;
        }

        if (destDir == null) {
            TnLogUtil.eDebug(TAG, "解压目录不能为null");
            return false;
        }

        // 安全限制
        final int MAX_FILES = 10000;          // 最大文件数量
        // 100 * 1024 * 1024 = 104,857,600 bytes. This fits in an int before being widened to long.
        final long MAX_FILE_SIZE = 100 * 1024 * 1024; // 单文件最大100MB
        try (FileInputStream fis = new FileInputStream(zipFile);
             ZipInputStream zis = new ZipInputStream(fis)) {

            ZipEntry entry;
            byte[] buffer = new byte[8192];
            int len;
            // Counts only file entries whose write loop finished without an exception; directories
            // and skipped entries are not counted.
            int fileCount = 0;
            // Sums the bytes read from every entry, including entries that were skipped and only
            // drained. It is used only in the final log line.
            long totalSize = 0;

            TnLogUtil.debug(TAG, "开始解压文件: " + zipFile.getAbsolutePath() + " 到: " + destDir.getAbsolutePath());

            while ((entry = zis.getNextEntry()) != null) {
                String entryName = entry.getName();

                // 1. 规范化路径：统一使用/分隔符并去掉开头的/
                entryName = entryName.replace("\\", "/");
                // Example: "\\www\\app.css" becomes "/www/app.css" after the replace, then
                // "www/app.css" after the leading slash is removed.
                if (entryName.startsWith("/")) {
                    entryName = entryName.substring(1);
                }

                // 2. 安全检查：防止路径遍历
                if (entryName.contains("..") || entryName.contains("../") ||
                        entryName.contains("..\\")) {
                    // Any name containing two consecutive dots is skipped, whichever separator
                    // follows them.
                    TnLogUtil.wDebug(TAG, "跳过可疑路径: " + entryName);
                    // 读完跳过的条目数据
                    while ((len = zis.read(buffer)) != -1) {
                        // The skipped entry's data is drained so the byte total still reflects it
                        // before the next getNextEntry.
                        totalSize += len;
                    }
                    continue;
                }

                // Whitespace-only names are skipped as well, after their data is drained.
                if (entryName.trim().isEmpty()) {
                    TnLogUtil.wDebug(TAG, "跳过空路径");
                    while ((len = zis.read(buffer)) != -1) {
                        totalSize += len;
                    }
                    continue;
                }

                File destFile = new File(destDir, entryName);

                // 3. 验证路径在目标目录内
                String canonicalDestDir = destDir.getCanonicalPath();
                String canonicalFile = destFile.getCanonicalPath();
                // Appending the separator keeps a sibling path from passing. With a target of
                // "/data/x", the path "/data/xy/a" starts with "/data/x" but not with "/data/x/",
                // so it is rejected. getCanonicalPath also resolves symbolic links before the
                // comparison.
                if (!canonicalFile.startsWith(canonicalDestDir + File.separator) &&
                        !canonicalFile.equals(canonicalDestDir)) {
                    TnLogUtil.wDebug(TAG, "跳过目录外的路径: " + entryName);
                    while ((len = zis.read(buffer)) != -1) {
                        totalSize += len;
                    }
                    continue;
                }

                // A directory entry is created if it is missing and its data drained; it never
                // counts toward fileCount.
                if (entry.isDirectory()) {
                    // 目录条目
                    if (!destFile.exists()) {
                        destFile.mkdirs();
                    }
                    while ((len = zis.read(buffer)) != -1) {
                        totalSize += len;
                    }
                } else {
                    // 文件条目：创建父目录
                    File parentDir = destFile.getParentFile();
                    if (parentDir != null && !parentDir.exists()) {
                        if (!parentDir.mkdirs()) {
                            TnLogUtil.wDebug(TAG, "无法创建父目录: " + parentDir.getAbsolutePath());
                            while ((len = zis.read(buffer)) != -1) {
                                totalSize += len;
                            }
                            continue;
                        }
                    }

                    // 4. 安全检查：文件大小限制
                    long size = entry.getSize();
                    // ZipInputStream reports -1 for entries whose header does not carry the size.
                    // This check therefore applies only when the size is known; otherwise the byte
                    // limit in the write loop is the only cap.
                    if (size > MAX_FILE_SIZE) {
                        TnLogUtil.wDebug(TAG, "文件过大，跳过: " + entryName + " (" + size + " bytes)");
                        while ((len = zis.read(buffer)) != -1) {
                            totalSize += len;
                        }
                        continue;
                    }

                    // 解压文件内容
                    try (FileOutputStream fos = new FileOutputStream(destFile)) {
                        long writtenBytes = 0;

                        while ((len = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                            writtenBytes += len;
                            totalSize += len;

                            // 限制总写入量
                            if (writtenBytes > MAX_FILE_SIZE) {
                                TnLogUtil.wDebug(TAG, "文件写入超出限制，停止: " + entryName);
                                break;
                            }
                        }
                        fileCount++;
                    } catch (Exception e) {
                        TnLogUtil.eDebug(TAG, "解压单个文件失败: " + entryName + " - " + e.getMessage());

                        // 删除部分写入的文件
                        if (destFile.exists()) {
                            // The partial file is deleted. The continue skips closeEntry, and the
                            // following getNextEntry moves past whatever data is left in the
                            // entry.
                            destFile.delete();
                        }
                        continue; // 跳过这个文件，继续解压其他文件
                    }
                }

                zis.closeEntry();

                // 5. 安全检查：限制文件数量
                if (fileCount > MAX_FILES) {
                    TnLogUtil.wDebug(TAG, "解压文件数量过多，停止解压");
                    break;
                }
            }

            // Integer division: a total of 2,560,000 bytes is logged as 2500 KB.
            TnLogUtil.debug(TAG, "解压完成: 共解压 " + fileCount + " 个文件，总大小: " +
                    (totalSize / 1024) + " KB");

            if (fileCount == 0) {
                TnLogUtil.eDebug(TAG, "没有解压任何文件，可能ZIP文件为空或损坏");
                return false;
            }

            return true;

        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "解压文件失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 检查所有文件是否都已找到
     */
    private static boolean allFilesFound(boolean[] found) {
        // An empty array yields true, but every caller has already rejected an empty required
        // list.
        for (boolean b : found) {
            if (!b){
                return false;
            }
        }
        return true;
    }

    /**
     * 递归删除目录
     */
    private static boolean deleteDirectory(File dir) {
        // A null or missing path counts as already deleted.
        if (dir == null || !dir.exists()) {
            return true;
        }
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            // listFiles returns null on an I/O error or for a non-directory; either case is
            // treated as having no children.
            if (files != null) {
                for (File file : files) {
                    // Children are deleted depth first, and the first failure aborts the walk,
                    // leaving the rest in place.
                    if (!deleteDirectory(file)) {
                        return false;
                    }
                }
            }
        }
        // The directory itself can only be removed once it is empty, which is why the children go
        // first.
        return dir.delete();
    }

    // ========== 便捷方法 ==========

    /**
     * 只验证manifest.json是否存在
     */
    public static boolean validateManifest(String wgtFilePath) {
        // Because of the suffix match, this passes whether manifest.json sits at the root or
        // inside any folder.
        return quickValidate(wgtFilePath, "manifest.json");
    }

    /**
     * 解压WGT并验证manifest.json
     * @param wgtFilePath WGT文件路径
     * @param extractPath 解压目录路径
     * @return 验证是否成功
     */
    public static boolean extractAndValidateManifest(String wgtFilePath, String extractPath) {
        // Here manifest.json must sit directly in the extraction root.
        return extractAndValidate(wgtFilePath, extractPath, "manifest.json");
    }

    /**
     * 获取uni-app最小核心文件列表
     */
    public static String[] getMinimalCoreFiles() {
        // A fresh array is built on each call, and its order decides which missing name gets
        // logged first.
        return new String[]{
                "manifest.json",              // 必须存在：应用配置
                "__uniappview.html",             // 必须存在：视图入口HTML
                "app-service.js",             // 必须存在：逻辑层
                "app-renderjs.js",            // 必须存在：渲染层
                "uni-app-view.umd.js",        // 必须存在：视图框架
                "app.css"                     // 重要：应用样式
        };
    }


    /**
     * 便捷方法：使用最小核心文件验证（快速验证）
     */
    public static boolean quickValidateUniAppCore(String wgtFilePath) {
        // Delegates with the same six names as quickValidateMinimalCore below.
        return quickValidate(wgtFilePath, getMinimalCoreFiles());
    }

    /**
     * 便捷方法：使用最小核心文件验证（快速验证）
     */

    public static boolean quickValidateMinimalCore(String wgtFilePath) {
        // Behaves the same as quickValidateUniAppCore.
        return quickValidate(wgtFilePath, getMinimalCoreFiles());
    }


    /**
     * 验证解压目录中的核心文件是否存在
     *
     * @param extractPath 解压目录路径
     * @return true 如果所有核心文件都存在
     */
    public static boolean validateExtractedCoreFiles(String extractPath) {
        if (TextUtils.isEmpty(extractPath)) {
            TnLogUtil.eDebug(TAG, "解压目录路径为空");
            return false;
        }

        // Checks each of its own six names as an exact path directly under the directory; the
        // archive is not involved.
        File extractDir = new File(extractPath);
        if (!extractDir.exists() || !extractDir.isDirectory()) {
            TnLogUtil.eDebug(TAG, "解压目录不存在或不是目录: " + extractPath);
            return false;
        }

        // 核心文件列表
        String[] coreFiles = {
                "manifest.json",
                "__uniappview.html",
                "app-service.js",
                "app-renderjs.js",
                "uni-app-view.umd.js",
                "app.css"
        };

        // 检查每个文件
        for (String coreFile : coreFiles) {
            File file = new File(extractDir, coreFile);
            if (!file.exists()) {
                TnLogUtil.eDebug(TAG, "缺少核心文件: " + coreFile +
                        " (完整路径: " + file.getAbsolutePath() + ")");
                return false;
            }
        }

        TnLogUtil.debug(TAG, "所有核心文件检查通过");
        return true;
    }

    /**
     * 解压并验证uni-app核心文件
     */
    public static boolean extractAndValidateUniAppCore(String wgtFilePath, String extractPath) {
        return extractAndValidate(wgtFilePath, extractPath, getMinimalCoreFiles());
    }

    /**
     * 解压并验证最小核心文件
     */

    public static boolean extractAndValidateMinimalCore(String wgtFilePath, String extractPath) {
        return extractAndValidate(wgtFilePath, extractPath, getMinimalCoreFiles());
    }

    /**
     * 验证并解压WGT文件
     * 先验证文件完整性，然后解压到指定目录
     *
     * @param filePath 要验证的WGT文件路径
     * @param extractPath 解压目录路径，为空时只验证不解压
     * @return true 表示验证通过且解压成功，false 表示验证失败或解压失败
     */
    public static boolean validateWgtFile(String filePath,  String extractPath) {

        // Walks the central directory, optionally extracting each entry into extractPath,
        // otherwise reading its data through. Passing a null or empty extractPath means check
        // only.
        if (TextUtils.isEmpty(filePath)) {

            TnLogUtil.eDebug(TAG, "WGT文件路径为空");
            return false;
        }


        File wgtFile = new File(filePath);

        if (!wgtFile.exists() || !wgtFile.canRead()) {

            TnLogUtil.eDebug(TAG, "WGT文件不存在或无法读取: " + filePath);
            return false;
        }

        // 准备解压目录
        File extractDir = null;
        // Every disk write below depends on this flag; extractDir stays null when it is false.
        boolean needExtract = !TextUtils.isEmpty(extractPath);
        if (needExtract) {

            extractDir = new File(extractPath);

            TnLogUtil.debug(TAG, "准备创建解压目录: " + extractPath);

            // 如果解压目录已存在，先清空
            TnLogUtil.debug(TAG, "解压目录是否已存在: " + extractDir.exists());

            if (extractDir.exists()) {
                // 删除已存在的目录内容
                TnLogUtil.debug(TAG, "删除旧的解压目录");

                // The deletion result is ignored here, as in extractAndValidate.
                deleteDirectory(extractDir);

            }

            // 创建解压目录

            boolean mkdirsResult = extractDir.mkdirs();

            TnLogUtil.debug(TAG, "创建解压目录结果: " + mkdirsResult + ", 最终是否存在: " + extractDir.exists());

            // Existence is tested rather than the mkdirs result. If the deletion left the
            // directory in place, mkdirs returns false but processing still continues into that
            // existing directory.
            if (!extractDir.exists()) {

                TnLogUtil.eDebug(TAG, "无法创建解压目录: " + extractPath);


                // 检查父目录

                File parentDir = extractDir.getParentFile();
                // The parent's existence and write flag are logged to help explain why creation
                // failed.
                if (parentDir != null) {

                    TnLogUtil.debug(TAG, "父目录: " + parentDir.getAbsolutePath() +

                            ", 存在=" + parentDir.exists() + ", 可写=" + parentDir.canWrite());
                }
                return false;
            } else {

                // 检查目录权限
                TnLogUtil.debug(TAG, "解压目录创建成功，可写=" + extractDir.canWrite());
            }
        }

        ZipFile zipFile = null;
        try {

            // A file that is not a valid zip throws here and is handled by the outer catch.
            zipFile = new ZipFile(wgtFile);

            TnLogUtil.debug(TAG, "开始验证WGT文件: " + wgtFile.getAbsolutePath() +

                    (needExtract ? " (实际解压到: " + extractPath + ")" : " (仅验证)"));

            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            // One buffer is reused by every entry's read loop.
            byte[] buffer = new byte[8192];

            int fileCount = 0;

            int dirCount = 0;

            long totalSize = 0;



            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();

                // 获取相对路径，处理可能的路径问题

                String entryName = entry.getName();
                // 规范化路径：统一使用/分隔符
                entryName = entryName.replace("\\", "/");
                // 移除开头的/（如果有）
                if (entryName.startsWith("/")) {
                    entryName = entryName.substring(1);
                }

                // 跳过无效路径

                if (entryName.contains("..") || entryName.trim().isEmpty()) {

                    TnLogUtil.wDebug(TAG, "跳过可疑路径: " + entryName);

                    continue;

                }

                if (entry.isDirectory()) {

                    // 如果是目录且需要解压，创建该目录

                    if (needExtract) {

                        File newDir = new File(extractDir, entryName);

                        if (!newDir.exists()) {

                            newDir.mkdirs();

                        }
                    }

                    // Directory entries are counted whether or not they are extracted.
                    dirCount++;

                } else {

                    // 检查文件大小，防止过大的文件
                    if (entry.getSize() > 1024 * 1024 * 100) { // 100MB限制
                        TnLogUtil.wDebug(TAG, "文件过大，跳过: " + entryName);
                        continue;
                    }

                    // 解压文件内容（如果需要）
                    if (needExtract) {
                        File destFile = new File(extractDir, entryName);
                        // 确保父目录存在
                        File parentDir = destFile.getParentFile();
                        if (parentDir != null && !parentDir.exists()) {
                            if (!parentDir.mkdirs()) {
                                TnLogUtil.wDebug(TAG, "无法创建父目录: " + parentDir.getAbsolutePath());
                                // A file whose parent directory cannot be made is skipped without
                                // counting and without failing the call.
                                continue; // 跳过这个文件，继续处理其他文件
                            }
                        }

                        // 解压文件内容
                        try (InputStream is = zipFile.getInputStream(entry);
                             FileOutputStream fos = new FileOutputStream(destFile)) {

                            int len;
                            long writtenBytes = 0;
                            final long MAX_FILE_SIZE = 100 * 1024 * 1024; // 100MB限制

                            // Same per-file cap as in extractZipFile: the loop stops after the
                            // limit is first exceeded, at most one buffer over.
                            while ((len = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                                writtenBytes += len;
                                totalSize += len;

                                // 限制总写入量，防止无限写入
                                if (writtenBytes > MAX_FILE_SIZE) {
                                    TnLogUtil.wDebug(TAG, "文件写入超出限制，停止: " + entryName);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // In extract mode, one failed entry fails the whole call at once; the
                            // finally block still closes the ZipFile.
                            TnLogUtil.eDebug(TAG, "解压文件失败: " + entryName + " - " + e.getMessage());
                            // 记录详细错误信息
                            e.printStackTrace();
                            // 解压失败，返回false
                            return false;
                        }
                    } else {
                        // 不需要解压，只要读取验证
                        try (InputStream is = zipFile.getInputStream(entry)) {
                            int len;
                            long readBytes = 0;
                            final long MAX_READ_SIZE = 100 * 1024 * 1024;

                            while ((len = is.read(buffer)) != -1) {
                                readBytes += len;
                                totalSize += len;

                                if (readBytes > MAX_READ_SIZE) {
                                    TnLogUtil.wDebug(TAG, "文件读取超出限制，停止: " + entryName);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // In check-only mode a read error is only logged, and the entry is
                            // still counted at fileCount below.
                            TnLogUtil.eDebug(TAG, "读取文件失败: " + entryName + " - " + e.getMessage());
                        }
                    }

                    fileCount++;
                }

                // 检查文件数量，防止过多的文件
                if (fileCount + dirCount > 10000) {
                    TnLogUtil.wDebug( TAG, "处理文件数量过多，停止验证");
                    break;
                }
            }

            TnLogUtil.debug(TAG, "WGT文件验证完成: 共处理 " + dirCount +

                    " 个目录 + " + fileCount +

                    " 个文件，总大小: " + (totalSize / 1024) + " KB");



            // 遍历解压结果

            if (needExtract && extractDir != null && extractDir.exists()) {
                // Walks the extracted tree's subdirectories after processing.
                listDirectoryContents(extractDir, "");
            }

            // 如果没有处理任何条目，可能是ZIP文件为空或无效
            if (fileCount == 0 && dirCount == 0) {

                // Success needs at least one counted entry, of either kind.
                TnLogUtil.eDebug(TAG, "没有处理任何文件，可能ZIP文件为空或损坏");
                return false;
            }

            return true;

        } catch (Exception e) {

            TnLogUtil.eDebug(TAG, "WGT文件验证失败: " + e.getMessage());

            e.printStackTrace();

            return false;

        } finally {

            if (zipFile != null) {

                try {

                    zipFile.close();
                } catch (Exception e) {

                    TnLogUtil.wDebug(TAG, "关闭ZipFile失败: " + e.getMessage());
                }
            }
        }
    }

    /**
     * 递归遍历目录中的子目录
     */
    private static void listDirectoryContents(File dir, String indent) {
        // Recurses depth first into subdirectories only, adding two spaces of indent per level. It
        // returns at once for a missing, unreadable or empty directory.
        if (dir == null || !dir.exists()) {
            return;
        }

        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }


        for (File file : files) {
            if (file.isDirectory()) {
                listDirectoryContents(file, indent + "  ");
            }
        }
    }

    /**
     * 仅验证WGT文件，不解压
     *
     * @param filePath 要验证的WGT文件路径
     * @return 验证是否通过
     */
    public static boolean validateWgtFile(String filePath) {
        // A null extractPath turns off extraction, so each entry's data is read through but
        // nothing is written.
        return validateWgtFile( filePath, null);
    }


    /**
     * 获取WGT文件信息（不进行完整验证）
     *
     * @param filePath WGT文件路径
     * @return 文件信息，如果文件无效则返回null
     */

    public static WgtFileInfo getWgtFileInfo(String filePath) {
        // Returns null for an empty path, an unreadable file or any failure opening the archive;
        // otherwise it counts entries from the central directory.
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        File wgtFile = new File(filePath);
        if (!wgtFile.exists() || !wgtFile.canRead()) {
            return null;
        }

        WgtFileInfo info = new WgtFileInfo();
        info.filePath = filePath;
        // The compressed size of the archive on disk, taken before the archive is opened.
        info.fileSize = wgtFile.length();

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(wgtFile);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    info.directoryCount++;
                } else {
                    info.fileCount++;
                    // Adds each file entry's declared uncompressed size; no data is read to
                    // confirm it.
                    info.uncompressedSize += entry.getSize();
                }
            }

            return info;

        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "获取WGT文件信息失败: " + e.getMessage());
            return null;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                    // 忽略异常
                }
            }
        }
    }

    /**
     * WGT文件信息类
     */
    public static class WgtFileInfo {
        public String filePath;
        /**
         * Bytes of the archive file itself.
         */
        public long fileSize;           // 文件大小（字节）
        /**
         * Sum of the declared sizes of file entries only; directories are not included.
         */
        public long uncompressedSize;   // 解压后总大小（字节）
        public int fileCount;            // 文件数量
        public int directoryCount;       // 目录数量

        @Override
        public String toString() {
            // Sizes are shown in whole kilobytes using integer division, so 1536 bytes prints as
            // 1KB.
            return "WgtFileInfo{" +
                    "filePath='" + filePath + '\'' +
                    ", fileSize=" + (fileSize / 1024) + "KB" +
                    ", uncompressedSize=" + (uncompressedSize / 1024) + "KB" +
                    ", fileCount=" + fileCount +
                    ", directoryCount=" + directoryCount +
                    '}';
        }
    }

    public static void listWgtEntries(String wgtFilePath) {
        // Applies the same path and readability guards as the other entry points before opening
        // the archive.
        if (TextUtils.isEmpty(wgtFilePath)) {
            TnLogUtil.eDebug( TAG, "WGT文件路径为空");
            return;
        }

        File wgtFile = new File(wgtFilePath);
        if (!wgtFile.exists() || !wgtFile.canRead()) {
            TnLogUtil.eDebug( TAG, "WGT文件不存在或无法读取: " + wgtFilePath);
            return;
        }

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(wgtFile);

            // 遍历所有entries
            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();

            // Steps through every entry of the central directory; open or read failures are logged
            // with a stack trace, and the archive is closed in finally.
            while (enumeration.hasMoreElements()) {
                ZipEntry entry = enumeration.nextElement();
            }

        }  catch (Exception e) {
                    TnLogUtil.eDebug(TAG, "列出WGT entries失败: " + e.getMessage());
                    e.printStackTrace();
                } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                    // 忽略关闭错误
                }
            }
        }
    }


}
