/*
 * Loads a native library by its system name and, if that fails, extracts lib<name>.so from the
 * app's own APK into a given directory and loads it from there by absolute path. The APK is opened
 * as a zip, and the entry is found by a fixed armeabi path or by a suffix search. An existing
 * extracted copy is kept when its MD5 matches the entry, so the file is rewritten only when it is
 * absent, different or unreadable. The private stream helpers do the copying, hashing and closing
 * for loadLibraryWithUnzip.
 */
package jp.co.dalvozo.mecl;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LibraryUtils {
    
	/**
	 * Tries the exact path lib/armeabi/<fileName> first. Otherwise it takes the first entry, in
	 * the zip's enumeration order, whose full name ends with fileName, and returns null when no
	 * entry does.
	 */
	private static ZipEntry findLibraryEntry( final ZipFile file, final String fileName ) {
	    
	    ZipEntry entry = file.getEntry( "lib/armeabi/" + fileName );
	    if ( entry == null ) {
	        
	        Enumeration<? extends ZipEntry> entries = file.entries();
	        for ( ; entries.hasMoreElements() ; ) {
	            
	            final ZipEntry e = entries.nextElement();
	            if ( e.getName().endsWith( fileName ) ) {
	                entry = e;
	                break;
	            }
	        }
	    }
	    
	    return entry;
	}
	
	/**
	 * Ignores null and only prints an IOException, so it can sit in finally blocks on streams that
	 * may never have been opened without replacing the outcome of the try block.
	 */
	private static void closeQuietly( final Closeable closeable ) {

        if ( closeable != null ) {

            try {
                closeable.close();
            }
            catch ( IOException e ) {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Copies in 8 KB chunks until read returns -1; neither stream is closed here, which is left to
	 * the caller.
	 */
	private static void copyStream( final InputStream in, final OutputStream out ) throws IOException {
		
		final byte[] buffer = new byte[8192];
		int length;
		while ( ( length = in.read( buffer ) ) != -1 ) {
		    out.write( buffer, 0, length );
		}
	}
	
	/**
	 * Both streams are read to their end and closed by computeMd5, so neither can be reused
	 * afterwards.
	 */
	private static boolean isSameContent( final InputStream in1, final InputStream in2 ) {
	    
	    return Arrays.equals( computeMd5( in1 ), computeMd5( in2 ) );
	}
	
	/**
	 * Returns null when the MD5 algorithm is unavailable or a read fails.
	 */
	private static byte[] computeMd5( final InputStream in ) {
	    
        MessageDigest messageDigest;
        
        try {
            messageDigest = MessageDigest.getInstance( "MD5" );
        }
        catch ( NoSuchAlgorithmException e ) {
            return null;
        }
        
        DigestInputStream digestInputStream = null;
        try {

            // Every byte read through the wrapper updates the digest, so draining the stream with
            // an empty loop body is all the hashing needs.
            digestInputStream = new DigestInputStream( in, messageDigest );
            final byte[] buffer = new byte[8192];
            while ( digestInputStream.read( buffer ) != -1 );
        
            return messageDigest.digest();
        }
        catch ( IOException e ) {
        }
        finally {
            
            // Closing the wrapper also closes the stream it wraps.
            closeQuietly( digestInputStream );
        }
        
        return null;
	}
	
	/**
	 * Returns true only when the library was copied out of the APK during this call. A null libDir
	 * or an APK that cannot be opened gives false without attempting the fallback load.
	 */
	public static boolean loadLibraryWithUnzip( final Context context, final String libName, final File libDir ) {
	    
	    // ライブラリのロードを試みます
        try {
            System.loadLibrary( libName );
            
            // 戻り値は APK からライブラリを展開した場合のみ true となります
            return false;
        }
        catch ( UnsatisfiedLinkError e ) {
        }
	    
	    // 展開先のディレクトリが指定されていない場合は何もしません
	    if ( libDir == null ) {
	        
	        return false;
	    }
		
		// For libName "foo" this gives libfoo.so, the name searched for in the APK and written
		// under libDir.
		final String fileName = "lib" + libName + ".so";
		final File libFile = new File( libDir, fileName );
		
		// APK ファイルを開きます
		final String apkPath = context.getPackageResourcePath();

		ZipFile apkFile;
        try {
            apkFile = new ZipFile( apkPath );
        }
        catch ( IOException e ) {

            // ロードに失敗しているので何もせずに終了します
            return false;
        }
        
        boolean copied = false;
        
        // ライブラリエントリを取得します
        final ZipEntry libraryEntry = findLibraryEntry( apkFile, fileName );
        if ( libraryEntry != null ) {
            
            // 同名ファイルが存在しているか否か
            boolean copiesToLocal = ! libFile.exists();
            // An existing file is compared with the APK entry by MD5. If either stream cannot be
            // opened, the file is treated as stale and overwritten.
            if ( libFile.exists() ) {

                InputStream inApk = null;
                InputStream inLocal = null;
                try {
                    
                    inApk = apkFile.getInputStream( libraryEntry );
                    inLocal = new FileInputStream( libFile );

                    if ( ! isSameContent( inApk, inLocal ) ) {
                        
                        copiesToLocal = true;
                    }
                }
                catch ( IOException e ) {
                    
                    copiesToLocal = true;
                }
                finally {

                    closeQuietly( inApk );
                    closeQuietly( inLocal );
                }
            }
            
            if ( copiesToLocal ) {
                
                final File parent = libFile.getParentFile();
                
                // Creates libDir and any missing ancestors first, because FileOutputStream does
                // not create directories.
                if ( ( parent != null ) && ( ! parent.exists() ) ) {

                    parent.mkdirs();
                }
                
                InputStream in = null;
                OutputStream out = null;
                try {
                    
                    in = apkFile.getInputStream( libraryEntry );
                    out = new FileOutputStream( libFile );
                    copyStream( in, out );
                    // Set only after the whole entry was written; a failed or partial write leaves
                    // it false, but the load still runs.
                    copied = true;
                }
                catch ( IOException e ) {

                    // 展開に失敗した場合もロードは行います
                }
                finally {
                    
                    closeQuietly( in );
                    closeQuietly( out );
                }
            }
        }

        // 必要であれば新規コピーが行われているので ロードを行います
        System.load( libFile.getAbsolutePath() );
        
        // The System.load above runs whenever libDir and the APK were usable, even when no entry
        // was found or the copy failed. It loads whatever file sits at libFile, and throws
        // UnsatisfiedLinkError if nothing loadable is there.
        return copied;
	}
}
