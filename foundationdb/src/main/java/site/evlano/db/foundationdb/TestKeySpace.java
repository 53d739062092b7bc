package site.evlano.db.foundationdb;

import com.apple.foundationdb.record.provider.foundationdb.keyspace.KeySpace;
import com.apple.foundationdb.record.provider.foundationdb.keyspace.KeySpaceDirectory;
import com.apple.foundationdb.record.provider.foundationdb.keyspace.KeySpacePath;

/**
 * The key space of RecordLayerWorkload: a directory per user, each holding that user's record store.
 */
public final class TestKeySpace {
  /**
   * Two levels: a fixed STRING root "evlano", then a LONG "user" directory, so each user number
   * gets its own subpath under the same root.
   */
  private static final KeySpace KEY_SPACE = new KeySpace(
      new KeySpaceDirectory("evlano", KeySpaceDirectory.KeyType.STRING, "evlano")
          .addSubdirectory(new KeySpaceDirectory("user", KeySpaceDirectory.KeyType.LONG)));

  private TestKeySpace() {
  }

  public static KeySpacePath getUserKeySpacePath(int user) {
    // The cast widens the int to long, the key type declared for the user directory.
    return KEY_SPACE.path("evlano").add("user", (long) user);
  }
}
