/*
 * Writes image bytes into files under an optional base directory and creates parent folders as
 * needed. When a base directory is set, the canonical target path must fall inside it, so paths
 * using ".." to escape are refused with an IOException before anything is written.
 */
package fr.opensagres.poi.xwpf.converter.core;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.util.IOUtils;

public class FileImageExtractor
  implements IImageExtractor
{
  private final File baseDir;

  public FileImageExtractor(File baseDir)
  {
    this.baseDir = baseDir;
  }

  public void extract(String imagePath, byte[] imageData) throws IOException
  {
    File imageFile = new File(this.baseDir, imagePath);
    if (this.baseDir != null && !isInsideBaseDir(imageFile)) {
      throw new IOException("Image path is outside of the base directory: " + imagePath);
    }

    // Parent folders are created first because FileOutputStream cannot create a file in a missing
    // directory.
    imageFile.getParentFile().mkdirs();

    ByteArrayInputStream in = null;
    FileOutputStream out = null;
    try {
      in = new ByteArrayInputStream(imageData);
      out = new FileOutputStream(imageFile);
      IOUtils.copy(in, out);
    } finally {
      if (in != null) {
        IOUtils.closeQuietly(in);
      }
      if (out != null)
        IOUtils.closeQuietly(out);
    }
  }

  private boolean isInsideBaseDir(File file) throws IOException
  {
    String basePath = this.baseDir.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    // Appending the separator stops a sibling such as /data/imgs2 from passing as inside base
    // /data/imgs.
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return filePath.startsWith(prefix);
  }
}
