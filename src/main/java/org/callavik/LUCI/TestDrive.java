/*
 * Reads a model family from a fixed relative path, generates its output text into an in-memory
 * buffer, then writes that text plus a trailing newline to a second fixed file.
 */
package org.callavik.LUCI;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import org.callavik.HIPIE.HIPIEOutputString;

public class TestDrive {
public static void main(String []arg) throws IOException {
 System.out.println("Reading Model Family");
 Family f = new Family("luci/Fam1.mff");
 System.out.println("Generating");
 HIPIEOutputString h = new HIPIEOutputString();
 f.generate(h);
 
 try {
  BufferedWriter out = new BufferedWriter(new FileWriter("luci/mff.mod"));
  out.write(h.toString());
  out.newLine();
  out.close();
} catch (IOException e)
{
  throw e;
}
 
}
}
