/*
 * Walks a directory tree to gather or count files whose media category matches a requested mode,
 * where getFileType maps images to 0, audio to 1 and videos to 2. GetFileList and GetFileNum first
 * store the mode in filemode, which every recursive step compares against getFileType. GetFileList
 * collects into the single fileList the object owns, then sorts it by file name. The flag argument
 * chooses how deep the walk goes and whether files or their parent folders are recorded. An
 * optional FunAsyncHelper is polled at every entry so that a cancelled task stops the walk.
 */
package com.raltania;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;

public class Listmedia {
    /**
     * Matched case-insensitively as substrings of directory names, so a folder named
     * "MyNavigation" is skipped because it contains "navi".
     */
    private static final String[] map_path={"IGO","Navi","Map","System Volume Information","sygic","data"};
    /**
     * The same list object is returned by every GetFileList call, so each later call clears the
     * list a caller may still hold.
     */
    private ArrayList<String> fileList=null;
    /**
     * Set by the public entry points before any recursion, since searchFiles and SearchFileNum
     * read it on every file.
     */
    private int filemode=0;
    private MediaAsync.FunAsyncHelper mFunAsyncHelper=null;

    public Listmedia(){
        fileList=new ArrayList<String>();
    }
    public Listmedia(MediaAsync.FunAsyncHelper help){
        fileList=new ArrayList<String>();
        mFunAsyncHelper=help;
    }

    /**
     * Without a helper this is false, and the walk runs to the end.
     */
    private boolean onCancelled() {
        if(mFunAsyncHelper!=null) {
            return mFunAsyncHelper.IsCancelled();
        }
        return false;
    }

    private boolean isMapPath(File f) {
        if(f.isDirectory()) {
            String name=f.getName();
            name=name.toLowerCase();
            for(String mappath : map_path) {
                if(name.contains(mappath.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns -1 for unknown or other types, and for videos below the size limit, so such files
     * never equal any mode from 0 to 2.
     */
    private int getFileType(String path) {
        int type=-1;
        String mimeType = RkMediaFile.getMimeTypeForFile(path);
        if (mimeType != null){
            int fileType = RkMediaFile.getFileTypeForMimeType(mimeType);
            if (fileType != 0){
                if(RkMediaFile.isImageFileType(fileType)){
                    type=0;
                } else if(RkMediaFile.isAudioFileType(fileType)){
                    type=1;
                } else if(RkMediaFile.isVideoFileType(fileType)){
                    type=2;
                }
            }
        }
        // videos smaller than 1 MB are ignored
        if(type==2) {
            File f=new File(path);
            if(f.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(f);
                    // The byte count reported by available() is taken as the file's size here; for
                    // example 524288 bytes is below 1024*1024 = 1048576, so the video returns -1.
                    long available=fis.available();
                    fis.close();
                    if(available<1024*1024) {
                        return -1;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        return type;
    }

    /**
     * Flag 0 lists only the given folder, flags 1 and 2 recurse while skipping map folders, and
     * flag 2 records each matching file's parent folder instead of the file.
     */
    private void searchFiles(File pathFile,int flag){
        try{
            File allfile[]=pathFile.listFiles();
            if (allfile == null || allfile.length == 0){
                return;
            }
            for(File f : allfile){
                // Clearing on cancel means no partial result is returned; outer recursion levels
                // hit the same check on their next entry and return too.
                if (onCancelled()){
                    if (fileList != null)
                        fileList.clear();
                    return;
                }
                // Hidden names are skipped for both files and folders, so nothing under a
                // dot-folder is searched.
                if(f.getName().startsWith(".")) {
                    continue;
                }
                if(f.exists()){
                    if(f.isDirectory()){
                        if(flag==0) {
                            continue;
                        }
                        // Any nonzero flag other than 1 or 2 recurses into map folders as well.
                        if((flag==2||flag==1)&&isMapPath(f)) {
                            continue;
                        }
                        searchFiles(f,flag);
                        continue;
                    }
                    String path = f.getPath();
                    if(getFileType(path) == filemode) {
                        if(flag!=2) {
                            fileList.add(path);
                        } else {
                            // The contains check keeps each folder once, even when it holds many
                            // matching files.
                            String getParentpath=f.getParent();
                            if(!fileList.contains(getParentpath)) {
                                fileList.add(getParentpath);
                            }
                        }
                    }
                }
            }
        }catch(Exception e){
            if(fileList!=null) {
                fileList.clear();
            }
        }
    }
    /**
     * Unlike searchFiles, this recurses only for flag 1 and does not skip map folders, so flag 2
     * counts only the top folder. A cancelled level returns 0, and the outer levels return 0 at
     * their next check.
     */
    private int SearchFileNum(File pathFile,int flag){
        int totalNum=0;
        try{
            File allfile[]=pathFile.listFiles();
            if (allfile == null || allfile.length == 0){
                return totalNum;
            }
            for(File f : allfile){
                if (onCancelled()){
                    return 0;
                }
                if(f.getName().startsWith(".")) {
                    continue;
                }
                if(f.exists()){
                    if(f.isDirectory()){
                        if(flag==1) {
                            totalNum+=SearchFileNum(f,flag);
                        }
                        continue;
                    }
                    String path = f.getPath();
                    if(getFileType(path) == filemode) {
                        totalNum++;
                    }
                }
            }
        }catch(Exception e){
            totalNum=0;
        }
        return totalNum;
    }

    /**
     * The list is cleared before the search so earlier results don't mix in, then sorted with
     * StringNameComarator when it is not empty.
     */
    public ArrayList<String> GetFileList(File pathfile, int mode, int flag){
        if(fileList!=null) {
            fileList.clear();
        }
        filemode=mode;
        searchFiles(pathfile,flag);
        if(fileList.size()>0){
            Collections.sort(fileList, new StringNameComarator());
        }
        return fileList;
    }
    /**
     * Leaves fileList untouched; only filemode is changed.
     */
    public int GetFileNum(File pathfile, int mode,int flag){
        filemode=mode;
        return SearchFileNum(pathfile,flag);
    }
}
