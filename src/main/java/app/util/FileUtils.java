/*
 * Splits file names into a base, a trailing number and an extension, and copies or deletes files
 * on disk. Stream copying runs saveStream, writeStreamToFile and then copyStream, which truncates
 * the target and moves the input through a 4 KB buffer. deletePath runs deleteFile and then
 * deleteRecursive to remove a file or a whole directory tree. Failures are logged and reported as
 * false or null rather than thrown, and the input stream is left open for the caller to close.
 */
package app.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;

/** File I/O helpers for copying streams to files, deleting paths and splitting file names. */
public final class FileUtils {

	public static final class FileNameParts {
		public final String name;
		public final String extension;
		public final int number;

		/**
		 * Example: img007).png gives the extension ).png, because a trailing closing bracket moves
		 * into the extension, plus the name img and the number 7. Without trailing digits the
		 * number is -1. The base comes from getPathWithSuffix, so any directory part stays in
		 * name.
		 */
		public FileNameParts(String filename) {
			if (TextUtil.isEmpty(filename)) {
				this.name = "";
				this.number = -1;
				this.extension = "";
				return;
			}

			String ext = FileUtils.getExtension(filename);
			String baseName = FileUtils.getPathWithSuffix(filename, null, "");

			if (baseName.length() > 0) {
				char ch = baseName.charAt(baseName.length() - 1);
				if (ch == ')' || ch == ']' || ch == '}') {
					ext = ch + ext;
					baseName = baseName.substring(0, baseName.length() - 1);
				}
			}

			// count up to 9 trailing digits
			int digitCount = 0;
			// Stopping at nine digits keeps the value below 1,000,000,000, which Integer.parseInt
			// can always hold.
			while (digitCount < 9 && digitCount < baseName.length()) {
				if (Character.isDigit(baseName.charAt(baseName.length() - digitCount - 1))) {
					++digitCount;
				} else {
					break;
				}
			}

			if (digitCount > 0) {
				this.name = baseName.substring(0, baseName.length() - digitCount);
				this.number = Integer.parseInt(baseName.substring(baseName.length() - digitCount, baseName.length()));
			} else {
				this.name = baseName;
				this.number = -1;
			}

			this.extension = ext;
		}

	}

	private static Logger log = Logger.get("DzCommon");
	public static final Comparator<String> NATURAL_ORDER;

	static {
		new FileComparator();
		NATURAL_ORDER = new LabelComparator();
	}

	/**
	 * Returns the text from the last dot of the final path segment, dot included: a/b.tar.gz gives
	 * .gz and a name without a dot gives the empty string. Null or empty input comes back
	 * unchanged.
	 */
	public static String getExtension(String path) {
		String fileName = getFileName(path);
		if (TextUtil.isEmpty(fileName)) {
			return fileName;
		}

		int dotIndex = fileName.lastIndexOf('.');
		if (dotIndex < 0) {
			return "";
		}

		fileName = fileName.substring(dotIndex);

		return fileName;
	}

	/**
	 * Replaces the extension of the last segment with suffix and keeps the directory: d/a.txt with
	 * suffix .bak gives d/a.bak, and d/a with an empty suffix gives d/a.
	 */
	public static String getPathWithSuffix(String filePath, String unused, String suffix) {
		if (filePath == null) {
			return null;
		}

		String dirPath;
		if (TextUtil.isEmpty(filePath)) {
			dirPath = filePath;
		} else {
			int dirEnd = filePath.lastIndexOf(File.separator);
			if (dirEnd < 0) {
				dirPath = "";
			} else {
				++dirEnd;
				dirPath = filePath.substring(0, dirEnd);
			}
		}

		String baseName = getFileName(filePath);
		if (!TextUtil.isEmpty(baseName)) {
			int dotIndex = baseName.lastIndexOf('.');
			if (dotIndex >= 0) {
				baseName = baseName.substring(0, dotIndex);
			}
		}

		filePath = dirPath + baseName + suffix;

		return filePath;
	}

	private static boolean fileExists(File file) {
		try {
			return file.exists() && file.isFile();
		} catch (Exception e) {
			String errorMsg = e.toString();
			log.errorFormat("DzFile.exists(%s) failed for %s", file.getName(), errorMsg);
			return false;
		}
	}

	/**
	 * Returns false for a missing path. A non-empty directory is refused when recursive is false.
	 * Otherwise children are deleted depth first, and the first failure stops the walk, leaving
	 * the rest in place.
	 */
	private static boolean deleteRecursive(File target, boolean recursive) {
		try {
			if (!target.exists()) {
				return false;
			}
			if (target.isFile()) {
				return target.delete();
			}
			if (target.isDirectory()) {
				File[] children = target.listFiles();
				if (children != null && children.length != 0) {
					if (children.length > 0 && !recursive) {
						return false;
					}

					for (File child : children) {
						if (!deleteRecursive(child, recursive)) {
							return false;
						}
					}

					return target.delete();
				}

				return target.delete();
			}
		} catch (Exception e) {
			log.errorFormat("DzFile.delete(%s) failed for %s", target.getPath(), e.toString());
		}
		return false;
	}

	private static boolean copyStream(InputStream in, OutputStream out) {
		if (in == null) {
			return false;
		}

		try {
			int bytesRead;
			byte[] buffer = new byte[4096];
			while (true) {
				bytesRead = in.read(buffer);
				// A read of 0 bytes also ends the copy, not only end of stream.
				if (bytesRead <= 0) {
					break;
				}
				out.write(buffer, 0, bytesRead);
			}
			out.flush();
			return true;
		} catch (IOException e) {
			log.errorFormat("DzFile.copy(.., ..) failed for %s", e.toString());
			return false;
		}
	}

	public static boolean saveStream(InputStream in, String outputPath) {
		return writeStreamToFile(in, outputPath, true);
	}

	private static boolean writeStreamToFile(InputStream in, String outputPath, boolean overwrite) {
		if (in == null) {
			return false;
		}
		if (TextUtil.isEmpty(outputPath)) {
			return false;
		}

		FileOutputStream out = null;
		try {
			// Opening with FileOutputStream creates or truncates the file. The output is closed in
			// finally whether or not the copy succeeds, but the input stream is not closed here.
			out = new FileOutputStream(outputPath);
			boolean result = copyStream(in, out);
			return result;
		} catch (FileNotFoundException e) {
			log.errorFormat("DzFile.copy(.., %s) failed for %s", outputPath, e.toString());
			return false;

		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static boolean deleteFile(File file) {
		try {
			boolean result = deleteRecursive(file, true);
			return result;
		} catch (Exception e) {
			log.errorFormat("DzFile.delete(%s) failed for %s", file.getName(), e.toString());
			return false;
		}
	}

	/**
	 * True only for an existing regular file, so a directory gives false.
	 */
	public static boolean isFile(String filePath) {
		if (TextUtil.isEmpty(filePath)) {
			return false;
		}

		File f = new File(filePath);
		boolean exists = fileExists(f);

		return exists;
	}

	public static boolean deletePath(String targetPath) {
		if (TextUtil.isEmpty(targetPath)) {
			return false;
		}

		try {
			File target = new File(targetPath);
			boolean deleted = deleteFile(target);
			return deleted;
		} catch (Exception e) {
			log.errorFormat("DzFile.delete(%s) failed for %s", targetPath, e.toString());
			return false;
		}
	}

	private static String getFileName(String path) {
		if (TextUtil.isEmpty(path)) {
			return path;
		}

		int separatorIndex = path.lastIndexOf(File.separator);
		if (separatorIndex < 0) {
			return path;
		}

		path = path.substring(separatorIndex + 1);

		return path;
	}
}
