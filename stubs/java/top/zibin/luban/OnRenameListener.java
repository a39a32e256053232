// Stand-in for Luban (top.zibin.luban): names the compressed copy of a source file.
package top.zibin.luban;

public interface OnRenameListener {
    /** Returns the file name (not a path) for the compressed copy of {@code filePath}. */
    String rename(String filePath);
}
