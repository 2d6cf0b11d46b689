package com.zenrevik.tskit.utils;

import java.io.File;
import java.util.Comparator;

final class KwFileUtils$1 implements Comparator
{
    /**
     * Puts directories before files. Any other pair, including entries that are neither, falls
     * back to abstract path order.
     */
    public int compareFilesDirsFirst(File f1, File f2) {
        if(f1.isDirectory()&&f2.isFile()) {
            return -1;
        }else if(f1.isFile()&&f2.isDirectory()) {
            return 1;
        }else {
            return f1.compareTo(f2);
        }
    }
    
    @Override
    public int compare(Object o1, Object o2) {
        return compareFilesDirsFirst((File)o1, (File)o2);
    }
}
