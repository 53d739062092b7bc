package site.evlano.generator;

/**
 * A source of numbers, such as key numbers, field indexes or field lengths.
 */
@FunctionalInterface
public interface NumberGenerator {
  /**
   * Callers take longValue or intValue of the result, as CoreWorkload does.
   */
  Number nextValue();
}
