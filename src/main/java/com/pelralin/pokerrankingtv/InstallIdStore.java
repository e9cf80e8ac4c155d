/*
 * Returns the stored install ID when it is already a canonical lowercase UUID string. Otherwise it
 * asks the generator for a new ID, checks it the same way, saves it and returns it. Any
 * RuntimeException from the store or generator is rethrown as IllegalStateException without the
 * original cause.
 */
package com.pelralin.pokerrankingtv;

import java.util.Locale;
import java.util.UUID;

/** Stable per-install identity stored as a canonical lowercase UUID. */
public final class InstallIdStore {
  public static final String PREFERENCE_FILE = "ranking_tv_install";
  public static final String INSTALL_ID_KEY = "install_id_v1";

  public interface Store {
    String get();
    void put(String id);
  }

  public interface IdGenerator {
    String generate();
  }

  public static String getOrCreate(Store store, IdGenerator generator) {
    if (store == null) throw new IllegalArgumentException("store is required");
    if (generator == null) throw new IllegalArgumentException("generator is required");
    String stored;
    try {
      stored = store.get();
    } catch (RuntimeException exception) {
      throw new IllegalStateException("could not read installation ID");
    }
    String normalized = canonicalLowercase(stored);
    // A stored value that differs only in case, such as an uppercase UUID, normalizes but fails
    // equals, so a new ID replaces it.
    if (normalized != null && normalized.equals(stored)) return stored;
    String generated;
    try {
      generated = generator.generate();
    } catch (RuntimeException exception) {
      throw new IllegalStateException("could not generate a canonical installation ID");
    }
    String replacement = canonicalLowercase(generated);
    if (replacement == null) {
      throw new IllegalStateException("could not generate a canonical installation ID");
    }
    try {
      store.put(replacement);
    } catch (RuntimeException exception) {
      throw new IllegalStateException("could not persist installation ID");
    }
    return replacement;
  }

  /**
   * UUID.fromString accepts shortened groups, so the round trip rejects them. For example,
   * "1-1-1-1-1" parses but prints as "00000001-0001-0001-0001-000000000001", giving null.
   */
  private static String canonicalLowercase(String raw) {
    if (raw == null) return null;
    String lower = raw.toLowerCase(Locale.US);
    try {
      String canonical = UUID.fromString(lower).toString();
      return canonical.equals(lower) ? canonical : null;
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  private InstallIdStore() {}
}
