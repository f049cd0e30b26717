package org.lanvira.kel.tools;

// object to perform a reverse name mapping (from logical name to engine)
public interface ReverseNameMapper {
  public String getSourceName(String name);

  public class Identity implements ReverseNameMapper {
    /**
     * The logical name is used unchanged as the engine name.
     */
    public String getSourceName(String name) {
      return name;
    }
  };
}
