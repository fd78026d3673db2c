/*
 * Walks a directory tree and collects the files or directories that match a type code, an optional
 * name regex and an optional day-based modification filter. searchFiles lists one directory, tests
 * each entry through addIfMatches, and recurses into subdirectories. Every level adds to the
 * single result set held by the instance. findFiles turns a simple wildcard pattern into a regex
 * and runs a recursive file-only search.
 */
package app.util2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeSet;

class FileSearcher{

	/**
	 * Shared by every searchFiles call on this instance, including the recursive ones, so repeated
	 * searches on one object return everything collected so far.
	 */
	private TreeSet result = new TreeSet();

	private void addIfMatches(int type, String regex, TreeSet result, File file, int date){
		// type 2: FILE
		// type 3: DIRECTORY
		// other: ALL
		if(2 == type){
			if(!file.isFile()){
				return;
			}
		}else if(3 == type){
			if(!file.isDirectory()){
				return;
			}
		}
		if(null == regex || file.getName().matches(regex)){
			// A positive date keeps files modified on or after the day that lies date days back; a
			// negative one keeps files on or before it. For example, date 3 compares the file's
			// yyyyMMdd against today minus 3 days.
			if(0 != date){
				Date fileDate = new Date(file.lastModified());
				String fileDateString = new SimpleDateFormat("yyyyMMdd").format(fileDate);
				long nDays = (Math.abs(date) * 24L * 60 * 60 * 1000);
				Date standardDate = new Date(System.currentTimeMillis() - nDays);
				String standardDateString = new SimpleDateFormat("yyyyMMdd").format(standardDate);
				// yyyyMMdd strings sort in the same order as the calendar days, so a string
				// compare stands in for a date compare at day granularity.
				int comp = fileDateString.compareTo(standardDateString);
				if(0 < date){
					if(0 > comp){
						return;
					}
				}else{
					if(0 < comp){
						return;
					}
				}
			}
			result.add(file);
		}
	}

	public File[] findFiles(String rootDir, String pattern){
		if(null != pattern){
			// デフォルトでは . はどの文字にもマッチするのでエスケープし、*も変換
			pattern = pattern.replace(".", "\\.");
			pattern = pattern.replace("*", ".*");
		}
		return searchFiles(rootDir, pattern, 2, true, 0);
	}

	public File[] searchFiles(String rootDir, String regex, int type, boolean recursive, int date){
		File dir = new File(rootDir);
		if(!dir.isDirectory()){
			throw new IllegalArgumentException("引数で指定されたパス[" + dir.getAbsolutePath() + "]はディレクトリではありません。");
		}
		File[] files = dir.listFiles();
		// listFiles returns null when the directory cannot be read, and the loop then simply skips
		// it.
		for(int i = 0; null != files && i < files.length; i++){
			File file = files[i];
			addIfMatches(type, regex, result, file, date);
			if(recursive && file.isDirectory()){
				// The recursive call's return value is ignored, because its matches already went
				// into the shared result set.
				searchFiles(file.getAbsolutePath(), regex, type, recursive, date);
			}
		}
		// TreeSet orders Files by their path comparison, so the array comes back sorted by path
		// with no duplicates.
		return (File[])result.toArray(new File[result.size()]);
	}
}
