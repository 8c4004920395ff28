package errors;

/**
 * Thrown for a value of a kind that the code has no branch for.
 */
public class UnexpectedTypeException extends RuntimeException {
}
