package com.rennevan.xfvpn.common;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.rennevan.xfvpn.App;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.SocketTimeoutException;

public class FileUtil {
	private static final String TAG = "FileUtil";
	private static final String UTF_8 = "UTF-8";
	private static final int BUFFER_SIZE = 2048;

	/**
	 * Get assets file content
	 */
	public static String getAssetsFileContent(String filename) {
		String result = null;
		InputStream in = null;
		try {
			in = App.getInstance().getAssets().open(filename);
			result = inputStreamTocontent(in);
		} catch (IOException e) {
			LogUtil.e("FileUtil-getAssetsFile-IOException-e>", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogUtil.e("FileUtil-getAssetsFile-IOException-e>", e);
				}
			}
		}
		return result;
	}

	/**
	 * Get the data root path
	 * 
	 * @param sd
	 *            whether to use the SD card when it is mounted
	 * @return String type path
	 */
	public static String getDataRootDir(boolean sd) {
		String rootDir = null;
		// Internal cache is the fallback whenever the SD card was not requested or isSDCardMounted
		// reports it unusable.
		if (!sd || !isSDCardMounted()) {
			rootDir = App.getInstance().getCacheDir().getAbsolutePath();
		} else {
			rootDir = getSDCardDir();
		}
		return rootDir;
	}

	/**
	 * At the absolute path to create directory File (can create multi-level:
	 * parent directory)
	 * 
	 * @param path
	 *            the absolute path of the folder to be generated
	 * @param isDelete
	 *            whether the folder has been deleted before the generation of
	 * @return File handle
	 */
	public static File getFile(String path, boolean... isDelete) {
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		} else if (isDelete != null && isDelete.length > 0 && isDelete[0]) {
			// deleteDir removes a non-empty directory with its contents, so mkdirs makes it fresh.
			deleteDir(file);
			file.mkdirs();
		}
		return file;
	}

	/**
	 * File name to save the contents of a file, the default encoding UTF-8
	 * 
	 * @param file
	 * @param content
	 *            the main content of the document
	 * @param append
	 *            whether appended
	 * @return whether the save succeeded
	 */
	public static boolean saveFile(File file, String content, boolean append) {
		boolean rs = true;
		BufferedWriter writer = null;
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, append), UTF_8));
			writer.write(content);
			writer.flush();
		} catch (FileNotFoundException e) {
			LogUtil.e("FileUtil-saveFile-FileNotFoundException-e>", e);
			rs = false;
		} catch (IOException e) {
			LogUtil.e("FileUtil-saveFile-IOException-e>", e);
			rs = false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					LogUtil.e("FileUtil-saveFile-IOException-e>", e);
				}
			}
		}
		return rs;
	}

	public static boolean saveFile(File file, byte[] contentBytes, boolean append) {
		boolean rs = true;
		FileOutputStream fops = null;
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			fops = new FileOutputStream(file, append);
			fops.write(contentBytes);
			fops.flush();
		} catch (FileNotFoundException e) {
			LogUtil.e("FileUtil-saveFile-FileNotFoundException-e>", e);
			rs = false;
		} catch (IOException e) {
			LogUtil.e("FileUtil-saveFile-IOException-e>", e);
			rs = false;
		} finally {
			if (fops != null) {
				try {
					fops.close();
				} catch (IOException e) {
					LogUtil.e("FileUtil-saveFile-IOException-e>", e);
				}
			}
		}
		return rs;
	}

	/**
	 * File name to save the contents of a file, the default encoding UTF-8;
	 * The absolute path of the named file
	 */
	public static boolean saveFile(String filepath, String content, boolean append) {
		File file = new File(filepath);
		return saveFile(file, content, append);
	}

	/**
	 * Judgment on whether there are any files
	 * 
	 * @param filepath
	 *            Absolute path of the file to be determined
	 * @return the result of judgment
	 */
	public static boolean isFileExit(String filepath) {
		File file = new File(filepath);
		return file.exists();
	}

	/**
	 * Transformation file storage unit
	 * 
	 * @param size
	 *            the file size (unit: byte)
	 * @return the converted file size
	 */
	public static String formetFileSize(long size) {
		BigDecimal rs = null;
		// Divided as a double, so the fraction stays: 1536 bytes gives 1.5. Anything under 1024
		// bytes returns "0K".
		final double kiloByte = size / 1024d;
		if (kiloByte < 1) {
			return "0K";
		}

		final double megaByte = kiloByte / 1024;
		if (megaByte < 1) {
			rs = new BigDecimal(Double.toString(kiloByte));
			return rs.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
		}

		final double gigaByte = megaByte / 1024;
		if (gigaByte < 1) {
			rs = new BigDecimal(Double.toString(megaByte));
			return rs.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
		}

		final double teraBytes = gigaByte / 1024;
		if (teraBytes < 1) {
			rs = new BigDecimal(Double.toString(gigaByte));
			return rs.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
		}
		// Unlike the smaller units this passes the double straight to BigDecimal, so the binary
		// value of the double is what gets rounded to two places.
		rs = new BigDecimal(teraBytes);
		return rs.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
	}

	/**
	 * Read the input stream contents are converted to string (default UTF-8
	 * encoding)
	 * 
	 * @param in
	 *            preserves the original contents of a file input stream
	 * @return the original contents of the file string
	 * @throws SocketTimeoutException
	 *             read timeout exception
	 */
	public static String inputStreamTocontent(InputStream in) throws SocketTimeoutException {
		ByteArrayOutputStream outStream = null;
		String content = "";
		try {
			outStream = new ByteArrayOutputStream();
			byte[] data = new byte[BUFFER_SIZE];
			int count = -1;
			while ((count = in.read(data, 0, BUFFER_SIZE)) != -1) {
				outStream.write(data, 0, count);
			}
			// The whole stream is buffered in memory before decoding, so a multibyte UTF-8
			// character split across two reads is still decoded correctly.
			content = new String(outStream.toByteArray(), UTF_8);
		} catch (SocketTimeoutException e) {
			// A read timeout is rethrown as a new exception so callers can tell it apart; every
			// other IOException is logged and yields whatever content was assigned, which is the
			// empty string when reading failed.
			throw new SocketTimeoutException("SocketTimeoutException");
		} catch (IOException e) {
			LogUtil.e("FileUtil-inputStreamTocontent-IOException-e>", e);
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					LogUtil.e("FileUtil-getInputStreamContent-IOException-e>", e);
				}
			}
		}
		return content;
	}

	/**
	 * Get the external storage card available storage capacity
	 * 
	 * @return the external storage card available space capacity (unit: byte)
	 */
	public static long getAvailableExternalMemorySize() {
		StatFs sf = new StatFs(getSDCardDir());
		// The cast to long happens before the multiply so that block count times block size cannot
		// overflow int on large volumes.
		return (long) sf.getAvailableBlocks() * sf.getBlockSize();
	}

	/**
	 * Get the external storage card total storage capacity
	 * 
	 * @return SD card total storage capacity (unit: byte)
	 */
	public static long getTotalExternalMemorySize() {
		StatFs sf = new StatFs(getSDCardDir());
		return (long) sf.getBlockCount() * sf.getBlockSize();
	}

	/**
	 * Get the internal storage card available storage capacity
	 * 
	 * @return the internal storage card available space capacity (unit: byte)
	 */
	public static long getAvailableInternalMemorySize() {
		StatFs sf = new StatFs(Environment.getDataDirectory().getPath());
		return (long) sf.getAvailableBlocks() * sf.getBlockSize();
	}

	/**
	 * Get the internal storage card total storage capacity
	 * 
	 * @return the internal storage card total storage capacity (unit: byte)
	 */
	public static long getTotalInternalMemorySize() {
		StatFs sf = new StatFs(Environment.getDataDirectory().getPath());
		return (long) sf.getBlockCount() * sf.getBlockSize();
	}

	/**
	 * Delete files at the absolute path
	 * 
	 * @param filePath
	 *            The deleted file paths
	 * @return True if deleted successfully, false if the path is empty, the file is not found or the deletion fails
	 */
	public static boolean deleteFile(String filePath) {
		boolean rs = false;
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			if (file.exists()) {
				rs = file.delete();
			}
		}
		return rs;
	}

	/**
	 * Delete the file path
	 * 
	 * @param fileDir
	 *            The deleted file path
	 * @return True if deleted successfully, false if it is null or the deletion fails.
	 */
	public static boolean deleteDir(final File fileDir) {
		boolean rs = false;
		if (fileDir != null) {
			if (fileDir.isDirectory()) {
				String[] strChildren = fileDir.list();
				if (strChildren != null) {
					for (String strChild : strChildren) {
						boolean bs = deleteDir(new File(fileDir, strChild));
						// Stops at the first child that cannot be removed and returns false,
						// leaving the remaining children and the directory itself in place.
						if (!bs) {
							return rs;
						}
					}
				}
			}
			// Reached for a plain file, for an empty directory, or after every child was deleted;
			// a directory is removed only once it is empty.
			rs = fileDir.delete();
		}
		return rs;
	}

	/**
	 * Obtain the path to the SD card
	 * 
	 * @return SD card path
	 */
	public static String getSDCardDir() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * The absolute path to build file (if the file is created failure to
	 * determine the specific reason, this method can not be judged)
	 * 
	 * @param path
	 *            the path to create the file name
	 * @return file is created successfully Or has been created; false when creating it failed
	 *         (logged)
	 */
	public static boolean createFile(final String path) {
		File file = new File(path);
		if (!file.exists()) {
			try {
				return file.createNewFile();
			} catch (IOException e) {
				LogUtil.e("FileUtil-createFile-IOException-e>", e);
				return false;
			}
		}
		// Returns true when the file already exists.
		return true;
	}

	/**
	 * Create a file at the time of judging
	 * 
	 * @param file
	 *            the file belongs to the file
	 * @return file is created successfully Or if the file has been created; false when creating it
	 *         failed (logged)
	 */
	public static boolean createFile(final File file) {
		if (!file.exists()) {
			try {
				return file.createNewFile();
			} catch (IOException e) {
				LogUtil.e("FileUtil-createFile-IOException-e>", e);
				return false;
			}
		}
		// Same rule as the path overload: an existing file returns true.
		return true;
	}

	/**
	 * Create a directory based on the path
	 * 
	 * @param path
	 *            the path to create the directory file
	 * @return sets up the directory is created successfully
	 */
	public static boolean createDir(final String path) {
		File file = new File(path);
		return createDir(file);
	}

	/**
	 * Create a directory according to the file belongs
	 * 
	 * @param file
	 *            the file ownership directory document
	 * @return sets up the directory is created successfully
	 */
	public static boolean createDir(final File file) {
		boolean rs = true;
		if (!file.exists()) {
			// An already existing path counts as success even if it is a plain file rather than a
			// directory.
			rs = file.mkdirs();
		}
		return rs;
	}

	/**
	 * Judgment of the memory card is mounted, if it has been loaded and can be operated simultaneously.
	 * 
	 * @return boolean type true for mounted, false not mounted
	 */
	public static boolean isSDCardMounted() {
		boolean canRead = Environment.getExternalStorageDirectory().canRead();
		boolean readOnly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		// Requires a readable, writable mount; a read-only card is treated as not mounted.
		return canRead && !readOnly && mounted;
	}

	/**
	 * Determine if there is sufficient default storage space
	 */
	public static boolean isNeededSpace(long neededSpace) {
		// Measures the external card, not the internal data partition, and needs strictly more
		// than the requested bytes.
		return getAvailableExternalMemorySize() > neededSpace;
	}

	/**
	 * Under the same path file rename
	 * 
	 * @param oldPath
	 *            the original path
	 * @param newPath
	 *            the new path
	 */
	public static boolean renameFileName(String newPath, String oldPath) {
		File file = new File(oldPath);
		if (file.exists()) {
			return file.renameTo(new File(newPath));
		} else {
			return false;
		}
	}

	/**
	 * Get the size of the Folder (not a folder size)
	 * 
	 * @param file
	 *            ownership folder
	 * @return bytes the size of file folder
	 */
	public static long getFileSize(File file) {
		long size = 0;
		if (file.exists()) {
			File flist[] = file.listFiles();
			if (flist != null) {
				for (File f : flist) {
					// Only regular files add their length; directories are walked recursively, and
					// a path that is a plain file returns 0 because listFiles gives null for it.
					if (!f.isDirectory()) {
						size += f.length();
					} else {
						size += getFileSize(f);
					}
				}
			}
		}
		return size;
	}

	/**
	 * Document copy
	 * 
	 * @param in
	 *            the original file input stream
	 * @param outPath
	 *            the target file root path
	 * @return true if copying is successful, false otherwise.
	 */
	public static boolean copyFile(InputStream in, String outPath) throws IOException {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		boolean rs = false;
		try {
			bis = new BufferedInputStream(in);
			bos = new BufferedOutputStream(new FileOutputStream(new File(outPath)));
			byte[] data = new byte[BUFFER_SIZE];
			int count = -1;
			while ((count = bis.read(data)) != -1) {
				bos.write(data, 0, count);
			}
			bos.flush();
			// Set only after the final flush, so any IOException during reading or writing leaves
			// the result false.
			rs = true;
		} catch (IOException e) {
			LogUtil.e("FileUtil-copyFile-IOException-e>", e);
		} finally {
			// Closing the buffered stream also closes the caller's stream, so the input cannot be
			// reused after this call.
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					LogUtil.e("FileUtil-copyFile-in-IOException-e>", e);
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					LogUtil.e("FileUtil-copyFile-out-IOException-e>", e);
				}
			}
		}
		return rs;
	}

	/**
	 * Document copy
	 * 
	 * @param intPath
	 *            the original file directory
	 * @param outPath
	 *            the target file root path
	 * @return true if copying is successful, false otherwise.
	 */
	public static boolean copyFile(String intPath, String outPath) throws IOException {
		// The FileInputStream is opened here, so a missing source throws FileNotFoundException to
		// the caller instead of returning false.
		return copyFile(new FileInputStream(new File(intPath)), outPath);
	}

	public static File isFileExists(String filepath) {
		if (!TextUtils.isEmpty(filepath)) {
			File f = new File(filepath);
			if (f.exists()) {
				return f;
			}
		}
		return null;
	}

	public String getCachePath(){
		final String cachePath;
		// External cache is used when the card is mounted or when storage is built in and cannot
		// be removed.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
			cachePath = App.getInstance().getExternalCacheDir().getPath();
		} else {
			cachePath = App.getInstance().getCacheDir().getPath();
		}
		return cachePath;
	}
}
