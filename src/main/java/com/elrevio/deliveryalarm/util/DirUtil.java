/*
 * Static file helpers that create and empty directories, copy bundled assets into app-private,
 * database and external-files locations, and write bytes or appended log lines to a path or to the
 * external storage root. Most asset copies read the whole asset into one buffer sized by
 * available(). The two single-file asset copies return true at once if the target already exists.
 * Caught I/O errors come back as false or null, with a printed stack trace.
 */
package com.elrevio.deliveryalarm.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class DirUtil {
	private static final String TAG = "DirUtil";
	
	/// sPath 가 파일경로인 경우 bHasFileName = true, 디렉토리인 경우 bHasFileName = false
	public static boolean MakeDirectory(Context context, String sPath, boolean bHasFileName) {
		boolean bRet = false;
		String sDirPath = null;
		File file = null;
		try {
			if(bHasFileName) {
				int nIndex = sPath.lastIndexOf("/");
				sDirPath = sPath.substring(0, nIndex);
			} else {
				sDirPath = sPath;
			}
			
			file = new File(sDirPath);
			bRet = file.mkdirs();
		} catch (NullPointerException e) {
			e.printStackTrace();
			bRet = false;
		} catch (SecurityException e) {
			e.printStackTrace();
			bRet = false;
		}
		return bRet;
	}

	/**
	 * A path not starting with "/" is resolved under getFilesDir(), so "cache" becomes
	 * "<filesDir>/cache". Only direct entries are deleted, and File.delete() removes a
	 * subdirectory only if it is already empty.
	 */
	public static void ClearDirectory(Context context, String sPath) {
		File Dir = null;
		String sDirPath = null;
		if(false == sPath.startsWith("/")) {
			Dir = context.getFilesDir();
			sDirPath = String.format("%s/%s", Dir.getAbsoluteFile(), sPath);
		} else {
			sDirPath = sPath;
		}
		
		Dir = new File(sDirPath);
		File[] arFile = Dir.listFiles();
		if(null != arFile && arFile.length > 0) {
			for(File file : arFile) {
				file.delete();
			}
		}

	}
	
	/**
	 * Clears sAbsPath recursively and keeps only files whose plain name is in arRemain, at any
	 * depth. Each subdirectory is emptied before it is deleted, and that delete succeeds only if
	 * nothing was kept inside it. The top directory stays in place.
	 */
	public static void ClearDirectoryPersistent(Context context, String sAbsPath, ArrayList<String> arRemain) {
		String sFileName = null;
		File Dir = new File(sAbsPath);
		File[] arFile = Dir.listFiles();
		if(null != arFile && arFile.length > 0) {
			for(File file : arFile) {
				if(file.isDirectory()) {
					ClearDirectoryPersistent(context, file.getAbsolutePath(), arRemain);
					file.delete();
				} else {
					sFileName = file.getName();
					if(!arRemain.contains(sFileName))
						if(false == file.delete())
							Log.d(TAG, "ClearDirectoryPersistent. delete file fail. " + file.getName());

				}
			}
		}
	}

	/**
	 * Assets 에서 파일을 읽어온다.
	 * @param context
	 * @param sFileName - 확장자를 포함한 파일명을 의미한다.
	 * @return
	 */
	public static byte[] GetDataFromASSET(Context context, String sFileName) {
		if(null == sFileName) return null;
		AssetManager assetManager = context.getAssets();
		try (InputStream inStream = assetManager.open(sFileName)) {
			// One read fills a buffer sized by available(). A missing asset raises IOException, so
			// the method returns null.
			int nSize = inStream.available();
			byte[] byteBuffer = new byte[nSize];
			inStream.read(byteBuffer);
			
			return byteBuffer;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Assets에 있는 파일들을 앱전용 디렉토리로 카피한다.
	 * @param context
	 * @param sAssetPath - assets 부터 경로명
	 * @param sTargetDirectory - 복사하려는 디스토리, 절대경로명
	 * @return
	 */
	public static boolean MoveAssetFilesToDirectory(Context context, 
			String sAssetPath, String sTargetDirectory) {
		
		// Copies each asset listed under sAssetPath into sTargetDirectory under the same name and
		// overwrites existing files. The target directory must already exist. An IOException
		// returns false and leaves the files copied so far.
		AssetManager assetManager = context.getResources().getAssets();
		String[] fileNames = null;
		try {
			fileNames = assetManager.list(sAssetPath);
			if(null == fileNames) return false;

			File outfile = null;
			for (int i=0; i<fileNames.length; ++i) {
				
				outfile = new File(sTargetDirectory + "/" + fileNames[i]);
				
				InputStream inStream = assetManager.open(sAssetPath + "/" + fileNames[i], AssetManager.ACCESS_BUFFER);
				byte[] buffer = new byte[inStream.available()];
				inStream.read(buffer);
				inStream.close();

				outfile.createNewFile();
				FileOutputStream fo = new FileOutputStream(outfile);
				fo.write(buffer);
				fo.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns the full path written at the external storage root, or null when the data is null,
	 * storage is not mounted, or the write fails.
	 */
	public static String WriteToSDCard(String sFileName, byte[] btBinary) {
		if(null == btBinary) return null;
		
		String sFilePath = null;
		FileOutputStream foStream = null;
		try {
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				sFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + sFileName;
				foStream = new FileOutputStream(sFilePath);
				foStream.write(btBinary, 0, btBinary.length);
				foStream.flush();
				foStream.close();
			} else {
				return null;
			}
			
		} catch (FileNotFoundException e) {
			sFilePath = null;
			e.printStackTrace();
		} catch (IOException e) {
			sFilePath = null;
			e.printStackTrace();
		}
		
		return sFilePath;
	}
	
	/**
	 * Appends one line, "<date-time>\t<log>\n", as UTF-8. The true flag opens the file in append
	 * mode, so earlier lines are kept.
	 */
	public static boolean WriteLogToSDCard(String sFileName, String sLog) {
		if(null == sFileName || null == sLog)
			return false;
		if(false == Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return false;
		
		boolean bRet = false;
		String sDatetime = StringUtil.getCurrentDateTime() + '\t';
		String sFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + sFileName;

		try (FileOutputStream fos = new FileOutputStream(sFilePath, true)) {
			fos.write(sDatetime.getBytes(Charset.forName("utf-8")));
			fos.write(sLog.getBytes(Charset.forName("utf-8")));
			fos.write('\n');
			fos.flush();
			bRet = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bRet;
	}
	
	public static boolean WriteToFile(String sFilePath, byte[] btBinary) {
		if(null == btBinary) return false;
		boolean bRet = false;
		try (FileOutputStream foStream = new FileOutputStream(sFilePath)) {
			foStream.write(btBinary, 0, btBinary.length);
			foStream.flush();
			bRet = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bRet;
	}

	/** DB 복사용
	 * @param ctx
	 * @param sAssetPath - assets 폴더로부터 상대경로명
	 * @param sDBFileName - DB파일명
	 * @return
	 */
	public static boolean CopyAssetFileToDatabaseFolder(Context ctx, String sAssetPath, String sDBFileName) {
		File file = ctx.getDatabasePath(sDBFileName);
		if(file.exists()) return true;
		String sPath = file.getAbsolutePath();
		// The result is ignored because mkdirs() also returns false when the databases folder
		// already exists.
		MakeDirectory(ctx, sPath, true);
		
		boolean bRet = false;
		try {
			AssetManager asset = ctx.getAssets();
			InputStream is = asset.open(sAssetPath, AssetManager.ACCESS_BUFFER);
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			
			// 압축파일이라면 압축을 해제한다.
			if(true == IsCompressFileName(sAssetPath))
				buffer = CompressUtil.DecompressZip_SingleFile(buffer);
			if(null == buffer)
				throw new IOException("decompress fail. " + sAssetPath);
			
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(buffer);
			fos.close();
			
			bRet = true;

		} catch (IOException e) {
			e.printStackTrace();
			// An empty or partly written file would pass the exists() check above from then on.
			file.delete();
		}
		return bRet;
	}
	
	public static boolean CopyAssetFileToExternalFilesFolder(Context ctx, 
			String sAssetPath,
			String sFolderName,
			String sFileName,
			boolean bDecompressIfCompressed) {
		
		File fFolder = ctx.getExternalFilesDir(sFolderName);
		File file = new File(fFolder, sFileName);
		if(file.exists()) return true;
		
		boolean bRet = false;
		
		AssetManager asset = ctx.getAssets();
		// Opening the FileOutputStream creates the target file before any byte is copied.
		try (InputStream is = asset.open(sAssetPath, AssetManager.ACCESS_BUFFER);
				FileOutputStream fos = new FileOutputStream(file)) {
			// 압축해제하지 않는 경우 
			if(false == bDecompressIfCompressed || false == IsCompressFileName(sAssetPath)) {
				// The plain copy streams in 1 MiB chunks until read() returns -1, so memory use
				// does not grow with asset size.
				int nAllocSize = 1024 * 1024;	// 1M
				byte[] buffer = new byte[nAllocSize];
				int nRead = 0;
				nRead = is.read(buffer, 0, nAllocSize - 1);
				while(-1 != nRead){
					fos.write(buffer, 0, nRead);
					nRead = is.read(buffer, 0, nAllocSize - 1);
				}
			
			} else {	// 압축해제하는 경우
				// This branch loads the whole asset into memory, because DecompressZip_SingleFile
				// takes a byte array.
				byte[] buffer = new byte[is.available()];
				is.read(buffer);
				buffer = CompressUtil.DecompressZip_SingleFile(buffer);
				if(null == buffer)
					throw new IOException("decompress fail. " + sAssetPath);
				fos.write(buffer);
			}
			
			bRet = true;
		
		} catch (IOException e) {
			e.printStackTrace();
			// An empty or partly written file would pass the exists() check above from then on.
			file.delete();
		}
		
		
		return bRet;
		
	}
	
	/**
	 * True only when the first ".zip" ends the path. "db.zip" gives nPos 2, and 2 + 4 = 6 equals
	 * the length, so true. "x.zip.bak" gives 5, not 9, so false.
	 */
	public static boolean IsCompressFileName(String sPath) {
		if(null == sPath) return false;
		if(sPath.length() < 5) return false;
		
		int nPos = sPath.indexOf(".zip");
		if(nPos + 4 == sPath.length()) return true;
		
		return false;
	}

	/**
	 * DB 덤프용
	 * @param ctx
	 * @param sDBFileName - DB 파일의 경로 없이 파일명 자체만을 의미한다. ("geolocation.db")
	 * @return
	 */
	public static boolean CopyDatabaseFolderFileToSDCard(Context ctx, String sDBFileName) {
		File file = ctx.getDatabasePath(sDBFileName);
		if(!file.exists())
			return false;
		
		boolean bRet = false;
		int nSize = (int)file.length();
		byte[] buffer;
		try {
			buffer = new byte[nSize];
			InputStream is = new FileInputStream(file);
			is.read(buffer);
			is.close();
			bRet = (null != WriteToSDCard(sDBFileName, buffer));
		} catch (FileNotFoundException e) {
			bRet = false;
			e.printStackTrace();
		} catch (IOException e) {
			bRet = false;
			e.printStackTrace();
		}
		
		return bRet;
	}	

}
