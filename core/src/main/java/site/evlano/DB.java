package site.evlano;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A database binding. The Client makes one for each thread by its class name, hands it the
 * properties of the run, then calls {@link #init()}; {@link #cleanup()} ends it.
 */
public abstract class DB {
  /**
   * Empty until setProperties is called.
   */
  private Properties properties = new Properties();

  public void setProperties(Properties p) {
    // Keeps the reference it is given. The Client hands every DB the same Properties object.
    properties = p;
  }

  public Properties getProperties() {
    return properties;
  }

  /**
   * Does nothing unless overridden. The Client calls it after setProperties and before any thread
   * starts.
   */
  public void init() throws DBException {
  }

  public void cleanup() throws DBException {
  }

  /**
   * Reads a record.
   *
   * @param table  the table name
   * @param key    the record key
   * @param fields the fields to read, or null for all
   * @param result filled with the field values read
   * @return OK, NOT_FOUND or an error
   */
  public abstract Status read(String table, String key, Set<String> fields, Map<String, ByteIterator> result);

  /**
   * Inserts a record.
   *
   * @param table  the table name
   * @param key    the record key
   * @param values the field values to write
   * @return OK or an error
   */
  public abstract Status insert(String table, String key, Map<String, ByteIterator> values);
}
