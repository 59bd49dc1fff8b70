package net.rim.ide.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.rim.bigjar.BigJar;
import net.rim.bigjar.BigJarEntry;

/**
 * A jar (or BigJar) named by a bundle line that holds debug files, sources or module jars, looked
 * up by file name under the bundle's root folder. The jar is opened on the first lookup, reading
 * only the entries with the given extensions.
 */
public class DebugJar
{
  private final String jar;
  private final String root;
  private final String originalName;
  private String[] extensions;
  private BigJar bigJar;

  public DebugJar(String jar, String root, String originalName) {
    this.jar = jar;
    // A null root is kept as "", and find then looks only at the top of the jar.
    this.root = root == null ? "" : root;
    this.originalName = originalName;
  }

  public void setExtensions(String[] extensions) {
    // Set this before the first lookup; once the jar is open, later changes have no effect.
    this.extensions = extensions;
  }

  /** The jar's file name (no folder), e.g. "net_rim_os.debug.jar". */
  public String getFileName() {
    return new File(jar).getName();
  }

  public String getRoot() {
    return root;
  }

  public String getOriginalName() {
    return originalName;
  }

  /** The entry for a file name, under the root folder first, then at the top; null if none. */
  public BigJarEntry find(String name) {
    try {
      // If opening fails, bigJar stays null, so the next lookup tries again.
      if (bigJar == null) bigJar = new BigJar(jar, extensions);
    } catch (IOException e) {
      return null;
    }
    BigJarEntry e = null;
    // E.g. with root "src", "a/B.java" is looked for as "src/a/B.java" first and then as
    // "a/B.java".
    if (root.length() != 0) e = bigJar.getEntry(root + "/" + name);
    if (e == null) e = bigJar.getEntry(name);
    return e;
  }

  public InputStream getInputStream(BigJarEntry entry) throws IOException {
    // Unlike find, this throws when the jar can't be opened.
    if (bigJar == null) bigJar = new BigJar(jar, extensions);
    return bigJar.getInputStream(entry);
  }
}
